package com.up.ads.analysis.sdk.api;

/**
 * Given to init by the host app.
 */
public interface ALYInitDelegate {
	/**
	 * 初始化时把已持久化的Referrer和用户id交给接入方在后台处理
	 */
	public void doBackgroundOnInting(String reffer, String userId);

	public boolean isApkPromotion();

	/**
	 * 获取到userid之后调用
	 */
	public void doSomethingAfterInit();
}
