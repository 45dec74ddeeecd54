/*
 * Wraps an Android Cursor behind IJavaCoreCursor, forwarding each call unchanged to the wrapped
 * cursor. No method catches anything, so Android's runtime exceptions reach the caller as they are
 * despite the declared SQLException.
 */
package com.yahoo.db.implementations;

import android.database.Cursor;

import cytevel.javacore.db.interfaces.IJavaCoreCursor;

import java.sql.SQLException;

public class JavaCoreCursor implements IJavaCoreCursor {
	
	private final Cursor mCursor;
	
	public JavaCoreCursor(Cursor cursor){
		mCursor = cursor;
	}

	public void close() throws SQLException {
		mCursor.close();
	}

	/**
	 * Returns -1 when the result has no column of that name, per Android's Cursor contract.
	 */
	public int getColumnIndex(String columnName) throws SQLException {
		return mCursor.getColumnIndex(columnName);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return mCursor.getDouble(columnIndex);
	}

	public float getFloat(int columnIndex) throws SQLException {
		return mCursor.getFloat(columnIndex);
	}

	public int getInt(int columnIndex) throws SQLException {
		return mCursor.getInt(columnIndex);
	}

	public long getLong(int columnIndex) throws SQLException {
		return mCursor.getLong(columnIndex);
	}

	public String getString(int columnIndex) throws SQLException {
		return mCursor.getString(columnIndex);
	}

	public boolean isAfterLast() throws SQLException {
		return mCursor.isAfterLast();
	}

	public boolean isClosed() throws SQLException {
		return mCursor.isClosed();
	}

	/**
	 * Returns false once it moves past the last row, which is what ends a read loop.
	 */
	public boolean moveToNext() throws SQLException {
		return mCursor.moveToNext();
	}

	public boolean isNull(int columnIndex) throws SQLException {
		return mCursor.isNull(columnIndex);
	}
}
