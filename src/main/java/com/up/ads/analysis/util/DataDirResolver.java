package com.up.ads.analysis.util;

import android.content.Context;

import java.io.File;

public class DataDirResolver {

	/**
	 * The app's external files folder, or null when there is none.
	 */
	public static String getDataDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return null == dir ? null : dir.getAbsolutePath();
	}
}
