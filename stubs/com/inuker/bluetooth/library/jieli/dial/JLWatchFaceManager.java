/*
 * Stand-in for the maker's wrapper of the JieLi chip's watch-face service (not served by any
 * registry): the watch has no online dials to fetch.
 */
package com.inuker.bluetooth.library.jieli.dial;

public class JLWatchFaceManager {
    private static final JLWatchFaceManager INSTANCE = new JLWatchFaceManager();

    public static JLWatchFaceManager getInstance() {
        return INSTANCE;
    }

    public void initWatchServiceDials() {
    }
}
