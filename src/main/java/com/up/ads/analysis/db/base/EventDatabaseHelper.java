/*
 * Creates the event storage schema through Android's SQLiteOpenHelper. The main table has an
 * autoincrement ID. The second table has the same columns, keyed by a plain dataid column in place
 * of ID and without failtime. Creating a new database and upgrading an old one run the same
 * statements.
 */
package com.up.ads.analysis.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库对象处理类
 *
 * 只负责创建表，升级表的操作
 */
public class EventDatabaseHelper extends SQLiteOpenHelper {
	public EventDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades from version 4 or later change nothing. Older ones only gain missing tables,
		// since IF NOT EXISTS leaves existing tables and rows untouched.
		if (oldVersion < 4) {
			createTables(db);
		}
	}

	/**
	 * 创建数据库表
	 *
	 * @param db db
	 */
	private void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE if NOT EXISTS EventTable2 ( "
				+ "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "date INTEGER DEFAULT 0, "
				+ "failtime INTEGER DEFAULT 0, "
				+ "key TEXT, "
				+ "sendState INTEGER DEFAULT 0, "
				+ "value TEXT, "
				+ "msgKey TEXT, "
				+ "extra_int INTEGER DEFAULT 0, "
				+ "extra_text TEXT, "
				+ "level INTEGER DEFAULT 3)"
		);
		db.execSQL("CREATE TABLE if NOT EXISTS EventTable2_Temp ( "
				+ "dataid INTEGER DEFAULT 0, "
				+ "date INTEGER DEFAULT 0, "
				+ "key TEXT, "
				+ "sendState INTEGER DEFAULT 0, "
				+ "value TEXT, "
				+ "msgKey TEXT, "
				+ "extra_int INTEGER DEFAULT 0, "
				+ "extra_text TEXT, "
				+ "level INTEGER DEFAULT 3)"
		);
	}

	@Override
	public void close() {
		super.close();
	}

}
