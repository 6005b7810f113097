/*
 * Receives each heart-rate reading as a HeartData, with its status and value.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.HeartData;

public interface IHeartDataListener {
    void onDataChange(HeartData heartData);
}
