/*
 * Static helpers that read device and process facts for the SDK: the app key and device id, the
 * advertising id from PreferenceStore, the current process name, whole-file text I/O and the
 * active network's state. The methods that depend on config call AnalysisManager.getInstance() on
 * each call, so they reflect whatever init has set at that moment.
 */
package com.up.ads.analysis.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.up.ads.analysis.manager.AnalysisManager;
import com.up.ads.analysis.manager.ManagerConfig;
import com.up.ads.analysis.util.store.PreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

public class ALYDeviceUtils {

	// 进程内唯一的会话id
	private static final String SESSION_ID = UUID.randomUUID().toString();

	/**
	 * The app key given to init as a number; 0 before init or when it is not a number.
	 */
	public static int getAppKey(Context context) {
		ManagerConfig config = AnalysisManager.getInstance().getConfig();
		// A null config or an empty key gives 0, the same result as a key that fails to parse.
		if (null == config || TextUtils.isEmpty(config.appKey)) {
			return 0;
		}
		try {
			// Spaces around the key are trimmed first, so " 123 " gives 123, while "12a" or a
			// value past the int range throws and yields 0.
			return Integer.parseInt(config.appKey.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static String getSessionId() {
		return SESSION_ID;
	}

	/**
	 * "" in the main process; "_" and the name after ':' in another one.
	 */
	public static String getFileSuffix(Context context) {
		String name = getProcessName(context);
		// A null name, when the pid is not in the list, is treated as the main process.
		if (null == name || name.equals(context.getPackageName())) {
			return "";
		}
		// For "com.app:push" this gives "_push"; a name without ':' gives "_" plus the whole name,
		// because indexOf returns -1.
		return "_" + name.substring(name.indexOf(':') + 1);
	}

	public static boolean isFirstEnter(Context context) {
		// True in the main process and also when the process name cannot be found, since both give
		// an empty suffix.
		return getFileSuffix(context).isEmpty();
	}

	private static String getProcessName(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = null == am ? null : am.getRunningAppProcesses();
		if (null != processes) {
			for (ActivityManager.RunningAppProcessInfo info : processes) {
				// The running processes are matched by pid to find this process's name.
				if (info.pid == Process.myPid()) {
					return info.processName;
				}
			}
		}
		return null;
	}

	/**
	 * A number made from ANDROID_ID; 0 while the privacy switch is on.
	 */
	public static int getDeviceId(Context context) {
		ManagerConfig config = AnalysisManager.getInstance().getConfig();
		// A null config, as before init, does not block the read; only the switch being set does.
		if (null != config && config.disableAccessPrivacyInfo) {
			return 0;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// The id is the string's hash, so it is stable for one ANDROID_ID, but two ids may share a
		// value, and a hash of 0 looks the same as the switched-off case.
		return null == androidId ? 0 : androidId.hashCode();
	}

	/**
	 * The advertising id that IdentifierFetcher stored; "" when there is none.
	 */
	public static String getGaid(Context context) {
		return PreferenceStore.getString("key_gaid");
	}

	public static String readFile(File file) {
		if (!file.exists()) {
			return null;
		}
		try (InputStream in = new FileInputStream(file)) {
			// The buffer is sized from the file length at the time of reading; the loop stops
			// early at end of stream, and only the bytes actually read are decoded.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new String(data, 0, read, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A read error gives null, the same as a missing file.
			e.printStackTrace();
			return null;
		}
	}

	public static void writeFile(String text, File file) {
		// The file is overwritten, not appended; a write error is only printed, so the caller
		// cannot tell that it failed.
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean isNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// No active network, or no ConnectivityManager, reads as disconnected.
		return null != info && info.isConnected();
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Wi-Fi is judged by type only, so this can be true while isNetworkConnected is false, as
		// with a disconnected Wi-Fi network.
		return null != info && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return null == cm ? null : cm.getActiveNetworkInfo();
	}
}
