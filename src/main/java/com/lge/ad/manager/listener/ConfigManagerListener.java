package com.lge.ad.manager.listener;

public interface ConfigManagerListener {
    /**
     * Called once the server configuration has finished loading.
     */
    void onLoadServerConfigComplete();
}
