/*
 * Moves stored events from the database to an HTTP session in batches and settles each batch when
 * its upload finishes. A request adds a timestamped item to the pending list and posts the drain
 * run if none is active or scheduled. Once a user id is ready, the run asks the callback to
 * execute a database order whose hook selects up to 200 sendable rows, marks them in flight and
 * queues them for upload. Completion deletes sent rows or requeues failed ones, and may request
 * the next query.
 */
package com.up.ads.analysis.datasession.session.dbsend;

import android.database.sqlite.SQLiteDatabase;

import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.datasession.ALYDBSessionCallback;
import com.up.ads.analysis.datasession.ALYDBSessionProxy;
import com.up.ads.analysis.datasession.session.BaseSessionQueue;
import com.up.ads.analysis.datasession.session.httpsession.ALYHttpSessionCallback;
import com.up.ads.analysis.datasession.session.httpsession.HttpRequest;
import com.up.ads.analysis.datasession.session.httpsession.HttpSession;
import com.up.ads.analysis.db.helper.QueryResult;
import com.up.ads.analysis.db.order.ALYDBOrder;
import com.up.ads.analysis.db.order.ALYDBOrderCallback;
import com.up.ads.analysis.sdk.api.SdkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 数据库事件发送
 */

public class DbEventSender extends BaseSessionQueue<TimedItem> implements ALYDBSessionProxy, ALYHttpSessionCallback{

    /**
     * Number of selection passes made. Its value before each increment picks the cleanup steps: 0,
     * 5, 10… purge rows that failed too often, and 0, 10, 20… also cap the table size.
     */
    private int sendCount;

    private HttpSession httpSession;

    /**
     * Executes database orders and reports user-id and network state. While it is null, the drain
     * run discards its items without querying.
     */
    private ALYDBSessionCallback dbCallback;

    /**
     * Wall-clock time of the most recent order request, or 0 before the first one.
     */
    private long lastSendTime;

    private boolean userIdReady;
    /**
     * Set when a run found no user id. While it is set, runs stop asking the callback, and
     * notifyUserIdGot clears it.
     */
    private boolean waitingUserId;

    /**
     * Set when the last selection left sendable rows beyond its batch; requestComplete reads it.
     */
    private boolean hasMoreData; //是否需要继续处理

    /**
     * Registers this sender as the HTTP session's completion callback, so requestComplete runs
     * after each upload.
     */
    public DbEventSender() {
        httpSession = new HttpSession();
        httpSession.setCallback(this);
    }

    @Override
    public void requestQueryEventForSending() {
        // The request is dropped outright while the HTTP session holds more than 16 pending
        // requests. A later completion can issue a new one.
        if (httpSession != null && httpSession.getPendingCount() > 16) {
            return;
        }
        boolean running = false;
        boolean scheduled = false;
        //添加request
        lockWrite();
        {
            //添加
            pending.add(TimedItem.now());

            //是否正在运行
            running = this.running;
            //是否正在被调度
            scheduled = this.scheduled;
        }
        unlockWrite();
        // Only a request arriving while idle posts a run. Later requests just add items, which the
        // active or scheduled run consumes.
        if (!running && !scheduled) {
            this.scheduled = true;
            handler.postDelayed(queryRunnable, 10);
        }
    }

    private Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            lockRead();
            {
                scheduled = false;
                running = true;
            }
            unlockRead();

            boolean hasPendingRequest = true;
            //这里需要等待userId才可以，如果没有userId，
            // 要等待以后这个消息会重新发出来的，这里要注意
            if(dbCallback != null && !userIdReady) {
                if(!waitingUserId) {
                    userIdReady = dbCallback.isUserIdReady();
                }
                // Items stay in the list, so the run started by notifyUserIdGot handles them.
                if(!userIdReady) {
                    waitingUserId = true;
                    if(SdkConfig.debugWarn) {
                        Logger.log("tryExeQueryRequest, userid，未获取");
                    }
                    hasPendingRequest = false;
                }
            }
            while(hasPendingRequest) {
                TimedItem timedItem = null;
                lockRead();
                {
                    // Items are taken oldest first. An empty list ends the loop.
                    if(pending.size() > 0) {
                        timedItem = pending.remove(0);
                    }else{
                        hasPendingRequest = false;
                        // Cleared under the lock, so a request added from here on posts a new run.
                        running = false;
                    }
                }
                unlockRead();

                // Reached only once the list is empty, so continue exits the loop.
                if(timedItem == null) {
                    continue;
                }
                // Items stamped within 20 ms of the last order are discarded. For example, an item
                // at 1000 after a send at 990 gives 10 and is skipped, so a burst of queued
                // requests collapses into few orders.
                if(lastSendTime > 0 && timedItem.timestamp > 0) {
                    long divTime = timedItem.timestamp - lastSendTime;
                    if(Math.abs(divTime) < 20) {
                        if(SdkConfig.debugInfo) {
                            Logger.log("tryExeQueryRequest, 两次请求的间隔时间太短, dxtime: " + divTime);
                        }
                        continue;
                    }
                }

                if (dbCallback != null){

                    // Stamped when the order is queued, not when the query finishes.
                    lastSendTime = System.currentTimeMillis();

                    dbCallback.requestAddQueryOrderByDbSession(new ALYDBOrderCallback() {
                        @Override
                        public void onQueryFinish(ALYDBOrder order, QueryResult result) {
                        }

                        // The selection runs here, with the database the order supplies. Its
                        // errors are printed and not rethrown.
                        @Override
                        public void onExeVoidCall(ALYDBOrder order, SQLiteDatabase db) {
                            try{
                                queryEventsInDb(db);
                            }
                            catch(Throwable t)
                            {
                                t.printStackTrace();
                            }
                        }

                        @Override
                        public void onExeSqlFinish(ALYDBOrder order, boolean suc) {

                        }
                    }, null);

                }
                else {
                    if(SdkConfig.debugWarn) {
                        Logger.log("tryExeQueryRequest, 未设置_dbSessionCallback，无法查询发送数据");
                    }
                }
            }
            // Also clears running when the user-id wait skipped the loop.
            lockRead();
            {
                running = false;
            }
            unlockRead();
        }
    };

    /**
     * Runs one pass: periodic cleanup, a count of sendable rows, then a batch marked in flight and
     * passed to the HTTP session. A null database returns without advancing sendCount.
     */
    void queryEventsInDb(SQLiteDatabase database) {
        if (database == null) {
            return;
        }
        if (SdkConfig.debugInfo) {
            Logger.log("doQueryEventInDBThread callback");
        }
        boolean shouldDoDbGc = sendCount % 10 == 0;
        if (sendCount % 5 == 0) {
            // resetEventsInDb adds one to extra_int per failed upload, so this purges rows that
            // have failed more than 16 times.
            String delSql = "Delete from EventTable2 WHERE extra_int > 16";
            database.execSQL(delSql);
            if (SdkConfig.debugInfo) {
                Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
            }
        }
        int totalCount = 0;
        long currentTime = System.currentTimeMillis();
        // A row is sendable if it is waiting (sendState '1') and either never failed or last
        // failed over 20 s ago. For example, a row that failed at t is eligible again from t+20001
        // ms.
        String extendWhere = " WHERE sendState='1' AND (failtime=0 OR " + currentTime + "-failtime>20*1000)";

        String findSql = "SELECT count(*) FROM EventTable2" + extendWhere;
        QueryResult countResultSet = new QueryResult();
        countResultSet.setCursor(database.rawQuery(findSql, null));
        // If the count cursor is empty, totalCount stays 0 and no batch is selected.
        if (!countResultSet.isExhausted()) {
            countResultSet.moveToFirst();
            totalCount = countResultSet.getIntAt(0, 0);
            if (SdkConfig.debugWarn) {
                Logger.log("doQueryEventInDBGcd, 当前表中总可发送的数据: " + totalCount);
            }
        } else {
            if (SdkConfig.debugInfo) {
                Logger.log("doQueryEventInDBGcd, 检查统计表当前可发送的数据总量失败: " + findSql);
            }
        }
        countResultSet.close();

        sendCount++;

        if (shouldDoDbGc) {
            // Caps sendable rows at 6000. For example, 6500 rows gives delCount 500, which removes
            // the 500 rows of lowest level and oldest date.
            if (totalCount > 6000) {
                int delCount = totalCount - 6000;
                if (SdkConfig.debugInfo) {
                    Logger.log("doQueryEventInDBGcd, 准备删除 " + delCount + " 条数据");
                }
                String extend = extendWhere + " ORDER  BY level ASC, date ASC LIMIT " + delCount + " OFFSET 0 ";
                String getDelIdSql = "SELECT id FROM EventTable2" + extend;
                String delSql = "Delete from EventTable2 WHERE ID in (" + getDelIdSql + ")";
                database.execSQL(delSql);
                if (SdkConfig.debugInfo) {
                    Logger.log("doQueryEventInDBGcd, 删除数据，delSql: " + delSql);
                }

                // The recount uses the same sendable filter as the first count.
                findSql = "SELECT count(*) FROM EventTable2" + extendWhere;
                countResultSet = new QueryResult();
                countResultSet.setCursor(database.rawQuery(findSql, null));
                if (!countResultSet.isExhausted()) {
                    countResultSet.moveToFirst();
                    totalCount = countResultSet.getIntAt(0, 0);
                    
                    countResultSet.close();
                    if (SdkConfig.debugInfo) {
                        Logger.log("doQueryEventInDBGcd, 删除后，剩余数: " + totalCount);
                    }
                } else {
                    if (SdkConfig.debugInfo) {
                        Logger.log("doQueryEventInDBGcd, 执行删除后查询语句失败: " + findSql);
                    }
                }

            }
        }
        if (totalCount > 0) {
            if (shouldDoDbGc && SdkConfig.debugInfo) {
                Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + totalCount);
            }

            // Picks up to 200 sendable rows: highest level and newest date first, with older
            // failures breaking ties.
            String extend = extendWhere + " ORDER  BY level DESC, date DESC, failtime ASC LIMIT " + 200 + "  OFFSET 0 ";
            String querySql = "SELECT ID,key,value FROM EventTable2" + extend;
            QueryResult querySet = new QueryResult();
            querySet.setCursor(database.rawQuery(querySql, null));
            if (!querySet.isExhausted()) {
                querySet.moveToFirst();
                List<HashMap<String, Object>> dataList = new ArrayList<HashMap<String, Object>>();
                // Builds the selected IDs into a parenthesised list for the update, e.g. " ( 3,7,9
                // ) " once the trailing comma is dropped.
                StringBuilder updateWhereString = new StringBuilder();
                updateWhereString.append(" ( ");
                while (!querySet.isExhausted()) {
                    HashMap<String, Object> dataMap = new HashMap<>();
                    dataMap.put("ID", querySet.getInt("ID"));
                    dataMap.put("key", querySet.getString("key"));
                    dataMap.put("value", querySet.getString("value"));
                    dataList.add(dataMap);
                    updateWhereString.append(querySet.getInt("ID") + ",");
                    querySet.moveToNext();
                }
                querySet.close();


                if (dataList.size() > 0) {
                    updateWhereString.deleteCharAt(updateWhereString.length() - 1);
                    updateWhereString.append(" ) ");
                    if (SdkConfig.debugInfo) {
                        Logger.log("doQueryEventInDBGcd, 当前表中有数据: " + dataList.size());
                        Logger.log("doQueryEventInDBGcd, 更新条件：" + updateWhereString);
                    }

                    // Setting sendState '2' takes these rows out of the sendable filter, so later
                    // passes cannot reselect them while the upload is pending.
                    String updateSql = "UPDATE EventTable2 set sendState='2' WHERE ID IN " + updateWhereString.toString();

                    database.execSQL(updateSql);
                    if (SdkConfig.debugInfo) {
                        Logger.log("doQueryEventInDBGcd, 更新 sendState = 2 成功");
                    }
                    // Leaves the number still sendable after this batch. For example, 450 counted
                    // minus 200 selected gives 250.
                    totalCount -= dataList.size();

                    // Each map carries ID, key and value. The outcome returns through
                    // requestComplete.
                    httpSession.addRequestData(dataList);
                }
                else{
                    if(SdkConfig.debugInfo)
                    {
                        Logger.log("doQueryEventInDBGcd, 当前表中没有符合条件的数据: ");
                    }
                }

                if (SdkConfig.debugInfo) {
                    Logger.log("doQueryEventInDBGcd, 第 " + sendCount + " 次执行查询完毕.");
                }

                // If rows remain and the session is not backlogged, another query is requested 10
                // ms later, but only while the network is connected. Otherwise the next trigger is
                // a completion or an outside request.
                if(totalCount > 0) {
                    hasMoreData = true;
                    if(!httpSession.isBacklogged()) {

                        if(dbCallback.isNetworkConneted()) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestQueryEventForSending();
                                }
                            }, 10);
                        }else{
                            if(SdkConfig.debugWarn) {
                                Logger.log("网络未连接，放弃本次数据库轮循");
                            }
                        }
                    }
                }else{
                    hasMoreData = false;
                }
            }
        }
    }

    /**
     * Restarts draining only if a run had stopped to wait for a user id. The new run asks the
     * callback again.
     */
    @Override
    public void notifyUserIdGot() {
        if(waitingUserId) {
            waitingUserId = false;
            requestQueryEventForSending();
        }
    }

    @Override
    public void setDBSessionCallback(ALYDBSessionCallback dbSessionCallback) {
        this.dbCallback = dbSessionCallback;
    }

    /**
     * The HTTP session calls this when an upload finishes. The row update is queued as a database
     * order that carries the request's ID string as its data.
     */
    @Override
    public void requestComplete(final HttpRequest request, final boolean ok) {

        if(SdkConfig.debugInfo) {
            Logger.log("requestComplete, [Request-" + request.requestId + "-P" + request.getBatchCount() + "] 等待异步执行, success: " + ok);
        }
        if (dbCallback != null) {
            dbCallback.requestAddQueryOrderByDbSession(new ALYDBOrderCallback() {
                @Override
                public void onQueryFinish(ALYDBOrder order, QueryResult result) {

                }

                @Override
                public void onExeVoidCall(ALYDBOrder order, SQLiteDatabase db) {
                    // order.data carries request.getIds(), passed as the order data
                    // below.
                    String ids = (String) order.data;
                    // With no IDs nothing is updated, but the follow-up query check below still
                    // runs.
                    if(request == null || ids == null) {

                    }else{
                        // A failed request rebuilds the ID list from the request itself.
                        if(!ok) {
                            ids = request.buildIdList();
                        }
                        // Strips a trailing comma so the list fits the IN clause, e.g. "4,5,"
                        // becomes "4,5".
                        if(ids.endsWith(",")) {
                            ids = ids.substring(0, ids.length() - 1);
                        }
                        String condition = " WHERE ID IN (" + ids + ")";
                        if(!ok) {
                            resetEventsInDb(db, condition);
                        }else{
                            deleteEventsInDb(db, condition);
                        }
                    }

                    if(SdkConfig.debugInfo) {
                        Logger.log("requestComplete, 是否需要轮询数据：" + (hasMoreData ? "YES" : "NO"));
                    }
                    // Because && binds tighter than ||, a new query runs when more data remains
                    // and the session is not backlogged, or whenever the session queue is empty.
                    if (hasMoreData && !httpSession.isBacklogged() || httpSession.getQueueSize() == 0) {
                        if(SdkConfig.debugInfo) {
                            Logger.log("requestComplete, httpSession不是很繁忙，仍然偿试轮询");
                        }
                        requestQueryEventForSending();
                    }
                }

                @Override
                public void onExeSqlFinish(ALYDBOrder order, boolean suc) {

                }
            }, request.getIds());
        }
    }

    /**
     * Returns rows to sendState '1', adds one to extra_int and stamps failtime. This keeps them
     * out of selection for 20 s and lets the periodic purge remove them once extra_int exceeds 16.
     */
    private void resetEventsInDb(SQLiteDatabase db, String whereClause) {
        if(SdkConfig.debugInfo) {
            Logger.log("doResetEventInDBGcd， 更新条件: " + whereClause);
        }
        // A null clause or one shorter than 3 characters is ignored.
        if(whereClause == null || whereClause.length() < 3) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        String updateSql = "UPDATE  EventTable2 set extra_int = extra_int + 1, sendState='1',failtime= " + currentTime + whereClause;
        db.execSQL(updateSql);
        if(SdkConfig.debugInfo) {
            Logger.log("doResetEventInDBGcd, 更新 sendState = 1 完成");
        }
    }

    /**
     * requestComplete passes a clause of the form " WHERE ID IN (...)".
     */
    private void deleteEventsInDb(SQLiteDatabase db, String whereClause) {
        if (SdkConfig.debugInfo) {
            Logger.log("doDeleteEventInDBGcd， 删除条件：" + whereClause);
        }
        String deleteSql = "DELETE FROM  EventTable2" + whereClause;
        db.execSQL(deleteSql);
        if(SdkConfig.debugInfo) {
            Logger.log("doDeleteEventInDBGcd, 删除 完成");
        }
    }


    /**
     * Delegates to dbCallback, which must be set before this is called.
     */
    @Override
    public boolean isNetworkConneted(){
        return dbCallback.isNetworkConneted();
    }
}
