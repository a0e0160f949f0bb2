/*
 * Receives a task's outcome on the worker thread: the query cursor, the open database for inline
 * calls, or the SQL success flag.
 */
package com.up.ads.analysis.db.order;

import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.db.helper.QueryResult;

public interface ALYDBOrderCallback {

    /**
     * 查询结果回调
     */
    void onQueryFinish(ALYDBOrder order, QueryResult result);

    void onExeVoidCall(ALYDBOrder order, SQLiteDatabase db);

    void onExeSqlFinish(ALYDBOrder order, boolean isSuc);

}
