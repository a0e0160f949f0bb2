/*
 * Posts one text batch as a UTF-8 body to SdkConfig.serverUrl and reports whether the server
 * answered 200.
 */
package com.up.ads.analysis.network.http;

import com.up.ads.analysis.sdk.api.SdkConfig;
import com.up.ads.analysis.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 把一批数据 POST 到数据收集服务器
 */
public class NetworkSender {

	/**
	 * True only on HTTP 200; false with no URL, on another status or on an I/O error.
	 */
	public static boolean send(String values) {
		String serverUrl = SdkConfig.serverUrl;
		if (null == serverUrl || serverUrl.isEmpty()) {
			Logger.log("NetworkSender: no server url");
			return false;
		}
		HttpURLConnection conn = null;
		try {
			// The body is encoded before connecting, so its byte length, not its char count, fixes
			// the streamed length and non-ASCII text still matches.
			byte[] body = values.getBytes(StandardCharsets.UTF_8);
			conn = (HttpURLConnection) new URL(serverUrl).openConnection();
			// Both waits are 15 s; a timeout is an IOException, so send returns false instead of
			// blocking the calling thread indefinitely.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
			conn.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body);
			}
			// Any status other than 200, even another 2xx, counts as failure.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			Logger.log("NetworkSender: " + e);
			return false;
		} finally {
			// disconnect runs on every path once a connection was opened, failures included.
			if (null != conn) {
				conn.disconnect();
			}
		}
	}
}
