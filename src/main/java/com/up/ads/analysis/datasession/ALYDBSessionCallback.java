/*
 * Callbacks the database sender uses to queue database orders and check user-id and network state.
 */
package com.up.ads.analysis.datasession;

import com.up.ads.analysis.db.order.ALYDBOrderCallback;

public interface ALYDBSessionCallback {
    public void requestAddQueryOrderByDbSession(ALYDBOrderCallback callback, Object data);

    public boolean isUserIdReady();

    public boolean isNetworkConneted();
}
