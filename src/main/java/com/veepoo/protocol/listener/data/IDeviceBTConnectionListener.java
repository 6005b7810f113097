/*
 * Callbacks for the watch's classic-BT link: connecting, connected, disconnected, or timed out.
 */
package com.veepoo.protocol.listener.data;

public interface IDeviceBTConnectionListener {
    void onDeviceBTConnecting();

    void onDeviceBTConnected();

    void onDeviceBTDisconnected();

    void onDeviceBTConnectTimeout();
}
