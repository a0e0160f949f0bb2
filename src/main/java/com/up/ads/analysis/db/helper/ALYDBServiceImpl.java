/*
 * Runs database tasks in order on one background thread. Callers queue tasks through addOrder,
 * which posts the drain runnable with a 50 ms delay only when no run is scheduled or active. The
 * runnable opens the database on first use, then keeps taking work from the head of the shared
 * queue until it is empty: either a run of consecutive inserts, executed in one transaction, or a
 * single task of another type. The isScheduled and isProcessing flags decide whether a new post is
 * needed. initDBWith must run before any other method, since it creates the lock, the queue and
 * the handler.
 */
package com.up.ads.analysis.db.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.up.ads.analysis.util.Logger;
import com.up.ads.analysis.db.base.ALYDBObserver;
import com.up.ads.analysis.db.base.EventDatabaseHelper;
import com.up.ads.analysis.db.order.ALYDBOrder;
import com.up.ads.analysis.db.order.ALYDBOrderType;
import com.up.ads.analysis.sdk.api.SdkConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ALYDBServiceImpl implements ALYDBService {

    //数据库操作句柄
    private EventDatabaseHelper dbOpenHelper;

    /**
     * Opened lazily by the first successful run of dbTask, not in initDBWith, and kept for later
     * runs.
     */
    private SQLiteDatabase database;

    //处理器
    private Handler  workHandler;

    //锁
    private ReadWriteLock rwLock;
    /**
     * Both locks guard pendingOrders: addOrder takes writeLock to append, and the worker takes
     * readLock while it picks and removes tasks.
     */
    private Lock readLock;
    private Lock writeLock;

    //存放任务的队列
    private List<ALYDBOrder> pendingOrders;
    /**
     * Holds one observer per table name; a later registration for the same table replaces the
     * earlier one. Null until the first registration, and while it is null no table names are
     * gathered.
     */
    private Map<String, ALYDBObserver> insertObservers;

    /**
     * Stays false after a failed open, so the next run tries to open again.
     */
    private boolean isDbReady;
    /**
     * True while dbTask drains the queue; addOrder does not post then, because the loop reaches
     * the new task anyway.
     */
    private boolean isProcessing;
    /**
     * True from the post in addOrder until dbTask starts, so several quick addOrder calls share
     * one post.
     */
    private boolean isScheduled;

    @Override
    public void initDBWith(Context context, String dbName, int dbVersion){

        // Only builds the helper; the database itself is not opened here.
        dbOpenHelper = new EventDatabaseHelper(context, dbName, null, dbVersion);
        // Passing true makes the lock fair, so waiting threads get it in arrival order.
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();

        pendingOrders = new ArrayList<ALYDBOrder>();

        // Every task runs on this single looper thread, so two tasks never run at the same time.
        HandlerThread handlerThread = new HandlerThread("channelSDK");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void addOrder(ALYDBOrder order){

        writeLock.lock();

        // ALYDBOrder declares no equals, so this skips only the same instance queued twice, not a
        // different order with equal fields.
        if (!pendingOrders.contains(order)){
            pendingOrders.add(order);
        }

        // The flags are read under the lock, so the decision below matches the state the worker
        // clears under its own lock.
        boolean processing = isProcessing;
        boolean scheduled = isScheduled;

        writeLock.unlock();

        // Example: three orders added within 50 ms cause one post; the first sets isScheduled, and
        // the other two see it already set.
        if (!processing && !scheduled){
            isScheduled = true;
            workHandler.postDelayed(dbTask, 50);
        }

    }

    @Override
    public void addDBInsertObserver(String tableName, ALYDBObserver observer){

        // Null arguments are ignored without notice.
        if (null == tableName || null == observer){
            return;
        }

        if (null == insertObservers){
            insertObservers = new ConcurrentHashMap<String, ALYDBObserver>();
        }
        insertObservers.put(tableName, observer);
    }

    private Runnable dbTask = new Runnable() {
        public void run() {

            // Cleared at the start, so once the drain loop ends, a new addOrder schedules a fresh
            // run.
            isScheduled = false;

            if (!isDbReady){
                try{
                    // On failure the queued orders stay untouched, and the next posted run retries
                    // the open.
                    database = dbOpenHelper.getWritableDatabase();
                    isDbReady = (null != database && database.isOpen());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            if (!isDbReady){
                return;
            }

            ArrayList<ALYDBOrder> orderList = new ArrayList<ALYDBOrder>();
            boolean isSuc = false;
            isProcessing = true;

            boolean foundData = true;
            ALYDBOrder order = null;
            ArrayList<String> observeTables;

            // Each pass takes one unit of work from the head. For a queue [insert A, insert B,
            // query Q, insert C], the passes take [A, B], then Q, then [C], and a fourth pass
            // finds the queue empty and ends the loop.
            while (foundData){

                order = null;
                orderList.clear();

                //处理调度信息
                readLock.lock();

                if (pendingOrders.size() > 0) {
                    order = pendingOrders.get(0);

                    // Collects the leading run of inserts and stops at the first non-insert, which
                    // stays queued for the next pass.
                    while (order.type == ALYDBOrderType.ALYDBOrderTypeInsertData) {

                        orderList.add(order);
                        pendingOrders.remove(order);
                        order = null;

                        if (pendingOrders.size() > 0) {
                            order = pendingOrders.get(0);
                        } else {
                            break;
                        }
                    }

                    // When there are no inserts at the head, order is the head task of another
                    // type; it is removed here and run alone below.
                    if (orderList.size() == 0) {
                        pendingOrders.remove(order);
                    }

                } else {
                    foundData = false;
                    // Cleared under the lock, so an order added from here on posts a new run.
                    isProcessing = false;
                }

                readLock.unlock();

                // A throwable from one task is printed by the outer catch, and the loop goes on
                // with the next pass.
                try {
                    if (!foundData) {
                        break;
                    }

                    if (orderList.size() > 0) {
                        observeTables = null;
                        if (null != insertObservers) {
                            observeTables = new ArrayList<String>();
                        }

                        //批量处理插入操作
                        isSuc = false;

                        // All inserts of the batch share one transaction, so they commit together.
                        database.beginTransaction();
                        try {
                            if (SdkConfig.debugEnabled) {
                                Logger.log("开始插入数据：" + orderList.size());
                            }
                            for(ALYDBOrder oneOrder : orderList){

                                // An order with empty SQL still counts its table for notification.
                                if (!TextUtils.isEmpty(oneOrder.sql)){
                                    database.execSQL(oneOrder.sql);
                                }

                                if (null != insertObservers && !TextUtils.isEmpty(oneOrder.table)){
                                    // Each table is listed once, so its observer hears once per
                                    // batch, however many orders named that table.
                                    if (null != observeTables && !observeTables.contains(oneOrder.table)){
                                        observeTables.add(oneOrder.table);
                                    }
                                }
                            }

                            // isSuc is set only after endTransaction, so the catch below knows
                            // whether the transaction is still open.
                            database.setTransactionSuccessful();
                            database.endTransaction();
                            isSuc = true;

                            if (SdkConfig.debugEnabled) {
                                Logger.log("完成插入数据：" + orderList.size());
                            }

                            // Observers are called only after the commit, on this worker thread.
                            if (null != observeTables && observeTables.size() > 0){

                                for (String tableName: observeTables){
                                    ALYDBObserver observer = insertObservers.get(tableName);
                                    if (null != observer){
                                        observer.onDBInserted(tableName);
                                    }
                                }
                            }

                            if (SdkConfig.debugEnabled) {
                                Logger.log("====数据插入运行完成===");
                            }
                        } catch (Throwable throwable) {

                            // An exception from execSQL leaves the transaction without the success
                            // mark, so ending it here rolls back the whole batch. Those orders are
                            // already off the queue and are not retried.
                            if (!isSuc) {
                                try {
                                    database.endTransaction();
                                } catch (Throwable throwable2) {
                                }
                            }
                            throwable.printStackTrace();
                        } finally {
                            // The batch is dropped whether it committed or not.
                            orderList.clear();
                        }
                        //批量处理插入操作--end
                    } else if (null != order) {

                        //非插入操作
                        if (!TextUtils.isEmpty(order.sql) && order.type == ALYDBOrderType.ALYDBOrderTypeQueryData){

                            Cursor cursor = null;
                            try {
                                cursor = database.rawQuery(order.sql, null);

                                QueryResult queryResult = new QueryResult();
                                queryResult.setCursor(cursor);

                                // The callback gets the cursor inside a QueryResult and takes
                                // charge of closing it; without a callback the cursor is closed
                                // right here.
                                if (null != order.callback) {
                                    order.callback.onQueryFinish(order, queryResult);
                                } else if (null != cursor) {
                                    cursor.close();
                                }
                            } catch (Exception dataBaseException) {
                                dataBaseException.printStackTrace();
                                // When the query fails, the callback is not called and any cursor
                                // is closed.
                                if (null != cursor) {
                                    cursor.close();
                                    cursor = null;
                                }
                            }
                        }else if (order.type == ALYDBOrderType.ALYDBOrderTypeExeVoidCall){
                            if (null != order.callback){
                                order.callback.onExeVoidCall(order, database);
                            }
                        }else if (!TextUtils.isEmpty(order.sql)
                                && (order.type == ALYDBOrderType.ALYDBOrderTypeUpdateData
                                    || order.type == ALYDBOrderType.ALYDBOrderTypeResetSendState
                                    || order.type == ALYDBOrderType.ALYDBOrderTypeDeleteData)){

                            //其他更新操作
                            boolean isSucUpdate = false;
                            // A failed statement is swallowed; the callback learns of it only
                            // through the false flag, and the order is not retried.
                            try{
                                database.execSQL(order.sql);
                                isSucUpdate = true;
                            }catch (Exception e){}

                            if (null != order.callback){
                                order.callback.onExeSqlFinish(order, isSucUpdate);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            isProcessing = false;
        }
    };


}
