/*
 * Contract for the queued database worker: open it once with a name and version, then submit tasks
 * and per-table insert listeners.
 */
package com.up.ads.analysis.db.helper;

import android.content.Context;

import com.up.ads.analysis.db.base.ALYDBObserver;
import com.up.ads.analysis.db.order.ALYDBOrder;

public interface ALYDBService {

    public void initDBWith(Context context, String dbName, int dbVersion);

    public void addOrder(ALYDBOrder order);

    public void addDBInsertObserver(String tableName, ALYDBObserver observer);

}
