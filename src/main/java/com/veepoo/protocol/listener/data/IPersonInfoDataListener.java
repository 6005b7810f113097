/*
 * Receives the success or failure of a personal info operation.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.enums.EOprateStauts;

public interface IPersonInfoDataListener {
    void OnPersoninfoDataChange(EOprateStauts oprateStauts);
}
