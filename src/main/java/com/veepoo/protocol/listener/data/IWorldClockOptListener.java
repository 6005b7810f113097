/*
 * Callbacks for world clock operations: success with an id, or failure, for the operation named by
 * WorldClockOpt; and a read's clocks together with a crc.
 */
package com.veepoo.protocol.listener.data;

import com.veepoo.protocol.model.datas.WorldClock;

import java.util.List;

public interface IWorldClockOptListener {
    enum WorldClockOpt {
        ADD, READ, MOVE, DELETE, DELETE_BY_DEVICE
    }

    void onWorldClockOptSuccess(WorldClockOpt opt, int id);

    void onWorldClockOptFailed(WorldClockOpt opt);

    void onWorldClockReadSuccess(List<WorldClock> worldClocks, int crc);
}
