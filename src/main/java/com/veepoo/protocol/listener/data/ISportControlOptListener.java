/*
 * Callbacks for a sport control command: success, failure, and changes to the sport data.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.SportControlDataInfo;

public interface ISportControlOptListener {
    void onSportControlOptSuccess();

    void onSportControlOptFail();

    void onSportControlDataChange(SportControlDataInfo info);
}
