/*
 * One queued database task: its type, SQL, target table, callback and payload.
 */
package com.up.ads.analysis.db.order;

/**
 * 数据操作任务
 */
public class ALYDBOrder {

    public ALYDBOrderType type;
    public String table;
    public String sql;
    public ALYDBOrderCallback callback;
    public Object data;//只有在类型为内联执行的类型中存在
}
