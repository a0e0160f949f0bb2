package com.up.ads.analysis.network.monitor;

/**
 * Told by NetWorkMonitor of each network change: whether it is connected and whether it is Wi-Fi.
 */
public interface ALYNetWorkCallback {
	public void onNetWorkChanged(boolean connected, boolean isWifi);
}
