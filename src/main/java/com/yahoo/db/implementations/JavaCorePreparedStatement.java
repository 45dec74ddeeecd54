/*
 * Compiles one SQL string into an Android SQLiteStatement and runs it with string arguments as an
 * update, an insert or a single-value query, or reruns the same SQL as a cursor query. Each
 * instance holds one permit of the connection's shared semaphore from construction until close(),
 * so it must be closed before JavaCoreConnection.lock() can proceed. Android SQL errors and
 * IllegalStateException become java.sql.SQLException carrying the message.
 */
package com.yahoo.db.implementations;

import android.database.sqlite.SQLiteStatement;

import com.yahoo.player.app.CytevelApplication;

import cytevel.javacore.db.interfaces.IJavaCoreCursor;
import cytevel.javacore.db.interfaces.IJavaCorePreparedStatement;
import cytevel.javacore.logger.Log;

import java.sql.SQLException;
import java.util.concurrent.Semaphore;

public class JavaCorePreparedStatement implements IJavaCorePreparedStatement {
	
	private final SQLiteStatement mStatement;
	private final String mSql;
	private final CytevelApplication mApplication;
	private final Semaphore semaphore;
	
	public JavaCorePreparedStatement(CytevelApplication app, String sql, Semaphore sharedSemaphore) throws SQLException{
		semaphore = sharedSemaphore;
		mApplication = app;
		
		try {
			sharedSemaphore.acquire();
		} catch (InterruptedException e) {
			Log.e("JavaCorePreparedStatement", e);
		}
		try{
			mStatement = mApplication.getDatabase().compileStatement(sql);
			mSql = sql;
		}
		catch (android.database.SQLException e) {
			// No statement is returned to close, so the permit is given back here.
			semaphore.release();
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			semaphore.release();
			throw new SQLException(e.getMessage());
		}
	}

	public void close() throws SQLException {
		mStatement.close();
		semaphore.release();
	}
	
	public void execute(String[] args) throws SQLException {
		try{
			// SQLite parameters are 1-based: args {"a", null} binds ?1 to 'a' and ?2 to NULL, and
			// a null array binds nothing.
			if(args != null) 
				for(int i = 0; i < args.length; i++)
					if (args[i] != null)
						mStatement.bindString(i+1, args[i]);
					else 
						mStatement.bindNull(i+1);
			mStatement.execute();
		}
		catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public int executeInsert(String[] args) throws SQLException {
		try{
			if(args != null)
				for(int i = 0; i < args.length; i++)
					if (args[i] != null)
						mStatement.bindString(i+1, args[i]);
					else 
						mStatement.bindNull(i+1);
			// Android returns the new row id, or -1 on failure, as a long, narrowed here to int.
			return (int) mStatement.executeInsert();
		}
		catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	public int executeQueryFroInt() throws SQLException {
		try{
			// Reads the first column of the first row; an empty result throws SQLiteDoneException,
			// an android.database.SQLException, so it surfaces as SQLException.
			return (int) mStatement.simpleQueryForLong();
		}
		catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}

	public IJavaCoreCursor executeQuery(String[] args) throws SQLException {
		try{
			// The compiled statement is not used: the SQL runs again through rawQuery with args as
			// selection arguments, and the caller must close the returned cursor.
			return new JavaCoreCursor(mApplication.getDatabase().rawQuery(mSql, args));
		}
		catch (android.database.SQLException e) {
			throw new SQLException(e.getMessage());
		} catch (IllegalStateException e) {
			throw new SQLException(e.getMessage());
		}
	}
}
