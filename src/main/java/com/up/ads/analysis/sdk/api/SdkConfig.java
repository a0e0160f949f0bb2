package com.up.ads.analysis.sdk.api;

import com.up.ads.analysis.flags.Flags;

/**
 * The SDK's switches: the debug flags follow the build switch, logEnabled turns on when log.txt
 * is in the data dir, and serverUrl is set by the host app before init.
 */
public class SdkConfig {
	public static boolean debug = Flags.enabled;
	public static boolean debugInfo = Flags.enabled;
	public static boolean debugWarn = Flags.enabled;
	public static boolean debugNetwork = Flags.enabled;
	public static boolean debugEnabled = Flags.enabled;
	public static boolean debugLog = Flags.enabled;

	public static boolean logEnabled = false;
	public static boolean online;

	/**
	 * 数据收集服务器地址
	 */
	public static String serverUrl;
}
