package com.up.ads.analysis.util;

import android.util.Log;

import com.up.ads.analysis.sdk.api.SdkConfig;

/**
 * Writes to the system log only while SdkConfig.logEnabled is on.
 */
public class Logger {
	public static void log(String msg) {
		if (SdkConfig.logEnabled) {
			Log.d("AnalysisSDK", String.valueOf(msg));
		}
	}
}
