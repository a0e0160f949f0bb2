/*
 * Single callback through which a caller is handed the user id once the SDK has one.
 */
package com.up.ads.analysis.sdk.api;

public interface GetUerIdListener {
	public void onSuccess(String userId);
}
