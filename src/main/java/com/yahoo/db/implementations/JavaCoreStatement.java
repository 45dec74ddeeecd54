/*
 * Runs ad hoc SQL strings against the application's database, turning Android SQL errors and
 * IllegalStateException into SQLException. It takes one permit of the connection's shared
 * semaphore when constructed and returns it in close(), so an unclosed instance keeps
 * JavaCoreConnection.lock() waiting.
 */
package com.yahoo.db.implementations;

import android.database.sqlite.SQLiteStatement;

import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.db.interfaces.IJavaCoreStatement;
import cytevel.javacore.logger.Log;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

public class JavaCoreStatement implements IJavaCoreStatement {
	
	private final CytevelApplication mApplication;
	private final Semaphore semaphore;
	
	public JavaCoreStatement(CytevelApplication app, Semaphore sharedSemaphore) {
		mApplication = app;
		semaphore = sharedSemaphore;
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			Log.e("JavaCoreStatement", e);
		}
	}

	public void close() throws SQLException {
		semaphore.release();
	}

	public void execute(String sql) throws SQLException {
		try{
			mApplication.getDatabase().execSQL(sql);
		}
		catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public int executeQueryFroInt(String sql) throws SQLException {
		try{
			// Compiles a fresh statement per call and closes it after reading the first column of
			// the first row, so nothing stays open between calls.
			SQLiteStatement stmt = mApplication.getDatabase().compileStatement(sql);
			int res = (int) stmt.simpleQueryForLong();
			stmt.close();
			return res;
		}
		catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
