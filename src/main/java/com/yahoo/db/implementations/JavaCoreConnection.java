/*
 * Exposes the application's Android SQLite database through the IJavaCoreConnection interface,
 * fetching the database from the application on each call. Every statement it creates, and every
 * transaction from beginTransaction to endTransaction, holds one permit of a shared fair semaphore
 * of 100. lock() therefore waits until all of them have finished and holds off new ones until
 * release().
 */
package com.yahoo.db.implementations;

import android.util.Log;

import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.db.interfaces.IJavaCoreStatement;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

public class JavaCoreConnection implements IJavaCoreConnection {

	private final CytevelApplication mApplication;
	private final static int PERMITS = 100; 
	/**
	 * Fair, so once lock() is waiting, later single-permit requests queue behind it instead of
	 * overtaking it.
	 */
	private final Semaphore semaphore = new Semaphore(PERMITS, true);
	
	public JavaCoreConnection(CytevelApplication application) {
		mApplication = application;
	}
	
	public void beginTransaction() throws SQLException {
		try {
    		semaphore.acquire();
		} catch (InterruptedException e) {
			Log.e("JavaCoreConnection", e.getMessage(), e);
		}
		mApplication.getDatabase().beginTransaction();
	}

	public void close() throws SQLException {
		mApplication.getDatabase().close();
	}

	public void commit() throws SQLException {
		// Only marks the transaction successful; Android commits the changes when endTransaction
		// runs.
		mApplication.getDatabase().setTransactionSuccessful();
	}

	public IJavaCoreStatement createStatement() throws SQLException {
		return new JavaCoreStatement(mApplication, semaphore);
	}

	public void endTransaction() throws SQLException {
		mApplication.getDatabase().endTransaction();
        // Gives back the permit taken in beginTransaction, so the two calls must always be paired.
        semaphore.release();
	}

	public boolean isClosed() throws SQLException {
		return !mApplication.getDatabase().isOpen();
	}
	
	public IJavaCorePreparedStatement prepareStatement(String sql) throws SQLException {
		return new JavaCorePreparedStatement(mApplication, sql, semaphore);
	}

	public void rollback() throws SQLException {
	}
	
	/** Takes all permits, blocking every statement and transaction until {@link #release()}. */
	public void lock() throws InterruptedException {
	
		semaphore.acquire(PERMITS);
	}
	
	public void release() { 
		semaphore.release(PERMITS);
	}
	
	public Semaphore getSemaphore() {
		return semaphore;
	}
}
