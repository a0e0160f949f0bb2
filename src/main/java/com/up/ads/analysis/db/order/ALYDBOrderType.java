/*
 * Kinds of task; the worker batches consecutive inserts and runs every other kind singly.
 */
package com.up.ads.analysis.db.order;

/**
 * 数据库任务执行类型
 */
public enum ALYDBOrderType {

    ALYDBOrderTypeInsertData,
    ALYDBOrderTypeQueryData,
    ALYDBOrderTypeUpdateData,
    ALYDBOrderTypeDeleteData,
    ALYDBOrderTypeExeVoidCall,
    ALYDBOrderTypeResetSendState;
}
