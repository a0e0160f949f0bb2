/*
 * Wraps a query cursor handed to a query callback and reads from it without throwing: with no
 * cursor or an unknown column, getters return null or a fallback value. close() ends the cursor
 * and drops the reference, so every later read behaves as if there were no cursor.
 */
package com.up.ads.analysis.db.helper;

import android.database.Cursor;

public class QueryResult {

    private Cursor cursor;

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean isExhausted() {
        try {
            // True when there is no open cursor, or once the cursor is past its last row. A cursor
            // error closes it and rethrows unchecked.
            return cursor == null || cursor.isClosed() || cursor.isAfterLast();
        } catch (Throwable exception) {
            this.close();
            throw new RuntimeException(exception);
        }
    }

    public void moveToFirst() {
        if (cursor != null) {
            cursor.moveToFirst();
        }
    }

    public void moveToNext() {
        if (null != cursor) {
            cursor.moveToNext();
        }
    }

    public String getString(String columnName) {
        if (cursor != null && columnName != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex >= 0) {
                return cursor.getString(columnIndex);
            }
        }
        return null;
    }

    /**
     * Reads by position; an index outside 0 to columnCount-1 returns defaultValue, for example
     * index 3 when there are 3 columns.
     */
    public int getIntAt(int index, int defaultValue) {
        if (cursor != null && index >= 0 && index < cursor.getColumnCount()) {
            return cursor.getInt(index);
        }
        return defaultValue;
    }

    /**
     * Returns -1 for a missing column or cursor, which looks the same as a stored -1.
     */
    public int getInt(String columnName) {
        return getIntOrDefault(columnName, -1);
    }

    public int getIntOrDefault(String columnName, int defaultValue) {
        if (cursor != null && columnName != null) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex >= 0) {
                return cursor.getInt(columnIndex);
            }
        }
        return defaultValue;
    }

    public void close() {
        if (cursor != null) {
            try {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
            } finally {
                cursor = null;
            }
        }
    }
}
