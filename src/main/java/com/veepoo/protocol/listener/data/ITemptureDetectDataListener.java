/*
 * Receives each temperature measurement update, carrying progress and the reading.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.TemptureDetectData;

public interface ITemptureDetectDataListener {
    void onDataChange(TemptureDetectData temptureDetectData);
}
