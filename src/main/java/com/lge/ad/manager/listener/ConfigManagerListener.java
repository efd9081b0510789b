package com.lge.ad.manager.listener;

public interface ConfigManagerListener {
    /**
     * Called once the server configuration request has finished, also when no valid configuration
     * came back; AdConfig.isServerConfigLoaded() tells whether one is in force.
     */
    void onLoadServerConfigComplete();
}
