package com.up.ads.analysis.db.base;

/**
 * A single-method observer. Implementers learn of each insertion through onDBInserted.
 */
public interface ALYDBObserver {
	/**
	 * 数据被插入数据库之后的事件
	 * @param tableName 被插入数据的表名
	 */
	public void onDBInserted(String tableName);
}
