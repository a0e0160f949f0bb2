/*
 * Stand-in for Google Play services' advertising-id client, an ad service that is not rebuilt
 * here. It is compiled with the SDK and left out of the jar, so a host app brings the real one.
 * It answers one random id per process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {

	private static final Info INFO = new Info(UUID.randomUUID().toString());

	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		return INFO;
	}

	public static final class Info {
		private final String id;

		Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
