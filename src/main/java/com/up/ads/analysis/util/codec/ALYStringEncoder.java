package com.up.ads.analysis.util.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ALYStringEncoder {

	/**
	 * URL-encodes the text as UTF-8, so it carries none of the record's separators.
	 */
	public static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
