/*
 * Reads the advertising id and makes a user id on a background thread, holding back any request
 * made before start. fetchIds and start share the started and fetchWaiting flags under the
 * instance lock, so a request made early runs once start is called. fetch is static and
 * synchronized on the class, so two fetch runs never overlap, even when they come from different
 * instances.
 */
package com.up.ads.analysis.basicdata;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.up.ads.analysis.manager.AnalysisManager;
import com.up.ads.analysis.manager.ManagerConfig;
import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.util.store.PreferenceStore;

import java.util.UUID;

/**
 * 获取广告id和用户id；start 之前请求的获取等到 start 时再执行
 */
public class IdentifierFetcher {

	private boolean started;
	private boolean fetchWaiting;

	public synchronized void fetchIds() {
		if (started) {
			runFetch();
		} else {
			// Several early calls only set this one flag, so start launches a single fetch.
			fetchWaiting = true;
		}
	}

	public synchronized void start() {
		started = true;
		if (fetchWaiting) {
			fetchWaiting = false;
			runFetch();
		}
	}

	private void runFetch() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}, "avidlyanalysis_ids").start();
	}

	private static synchronized void fetch() {
		AnalysisManager manager = AnalysisManager.getInstance();
		Context context = manager.getAppContext();
		ManagerConfig config = manager.getConfig();
		// The privacy switch skips only the advertising id; a missing user id is still made below.
		if (!config.disableAccessPrivacyInfo) {
			try {
				String gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
				// An empty id is not stored, so the stored value stays as it was, or reads as ""
				// when it was never set.
				if (!TextUtils.isEmpty(gaid)) {
					PreferenceStore.putString("key_gaid", gaid);
				}
			} catch (Exception e) {
				Logger.log("IdentifierFetcher: no advertising id, " + e);
			}
		}
		// A random UUID is made only when the config holds no user id yet.
		if (TextUtils.isEmpty(config.userId)) {
			manager.setUserId(UUID.randomUUID().toString());
		}
	}
}
