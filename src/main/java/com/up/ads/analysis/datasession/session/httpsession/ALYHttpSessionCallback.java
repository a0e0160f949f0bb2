package com.up.ads.analysis.datasession.session.httpsession;

/**
 * Implemented by the session's owner. It is asked about the network before each send run and told
 * when each request finishes.
 */
public interface ALYHttpSessionCallback {
	// 网络请求完成的异步回调函数
	public void requestComplete(HttpRequest request, boolean success);

	// 返回当前网络状态（true: 连接,  false: 断开）
	public boolean isNetworkConneted();
}
