/*
 * Receives the watch's password reply: its status, the device number and the version strings.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.PwdData;

public interface IPwdDataListener {
    void onPwdDataChange(PwdData pwdData);
}
