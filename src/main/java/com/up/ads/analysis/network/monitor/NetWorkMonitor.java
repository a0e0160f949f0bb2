/*
 * Keeps one process-wide list of callbacks and, once registered, tells every one of them about
 * each connectivity broadcast. The connected and Wi-Fi state is read afresh at each broadcast.
 */
package com.up.ads.analysis.network.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.up.ads.analysis.util.ALYDeviceUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 网络状态监听：系统网络变化广播到来时通知所有回调
 */
public class NetWorkMonitor {

	private static final NetWorkMonitor instance = new NetWorkMonitor();

	/**
	 * A copy-on-write list lets callbacks be added while a broadcast is iterating it.
	 */
	private final List<ALYNetWorkCallback> callbacks = new CopyOnWriteArrayList<ALYNetWorkCallback>();
	private boolean registered;

	public static NetWorkMonitor getInstance() {
		return instance;
	}

	public void addCallback(ALYNetWorkCallback callback) {
		callbacks.add(callback);
	}

	public boolean isRegistered() {
		return registered;
	}

	public synchronized void register(Context context) {
		// A second register returns at once, so the receiver is registered only once.
		if (registered) {
			return;
		}
		// The receiver is bound to the application context rather than the one passed in.
		final Context appContext = context.getApplicationContext();
		appContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// State comes from the active network, not from the intent, and both values are
				// read once per broadcast, so every callback gets the same pair.
				boolean connected = ALYDeviceUtils.isNetworkConnected(appContext);
				boolean wifi = ALYDeviceUtils.isWifi(appContext);
				for (ALYNetWorkCallback callback : callbacks) {
					callback.onNetWorkChanged(connected, wifi);
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registered = true;
	}
}
