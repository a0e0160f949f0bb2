/*
 * Builds tasks in two shapes: an inline call that carries a callback and payload but no SQL, or a
 * SQL statement with a type and no callback.
 */
package com.up.ads.analysis.db.order;

public class ALYDBOrderFactory {

    public static ALYDBOrder createExeVoidOrder(ALYDBOrderCallback callback, Object paramObj){
        ALYDBOrder order = new ALYDBOrder();
        order.type = ALYDBOrderType.ALYDBOrderTypeExeVoidCall;
        order.callback = callback;
        order.data = paramObj;
        return order;
    }

    public static ALYDBOrder createOrder(String sql, ALYDBOrderType type){
        ALYDBOrder order = new ALYDBOrder();
        order.sql = sql;
        order.type = type;
        return order;
    }


}
