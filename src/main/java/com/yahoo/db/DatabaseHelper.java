package com.yahoo.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.yahoo.db.implementations.JavaCoreConnection;
import com.yahoo.player.app.CytevelApplication;
import com.yahoo.util.CytevelRuntimeException;

import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.utils.IOUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Opens the application database, creating it from the schema.sql asset when it does not exist yet.
 */
public class DatabaseHelper {

	private static final String SCHEMA_FILE = "schema.sql";

	/**
	 * Shared by every helper of the application, so the semaphore that guards all statements
	 * survives CytevelApplication.reconnect().
	 */
	private static JavaCoreConnection mJavaCoreConnection;

	private static CytevelApplication mConnectionOwner;

	private final CytevelApplication mApplication;

	private final String mPath;

	private SQLiteDatabase mDataBase;

	public DatabaseHelper(final Context context) {
		mApplication = (CytevelApplication) context;
		mPath = mApplication.getApplicationDatabaseFilePath();
	}

	/**
	 * Does nothing when the file exists. Otherwise runs every statement of the schema in one
	 * transaction; on failure the file is removed, so the next start tries again.
	 */
	public void createDataBase() {
		final File file = new File(mPath);
		if (file.exists())
			return;
		file.getParentFile().mkdirs();
		final String schema = readSchema();
		final SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		boolean created = false;
		try {
			db.beginTransaction();
			for (final String statement : schema.split(";\\s*\n"))
				if (statement.trim().length() > 0)
					db.execSQL(statement);
			db.setTransactionSuccessful();
			created = true;
		} finally {
			db.endTransaction();
			db.close();
			if (!created)
				file.delete();
		}
	}

	private String readSchema() {
		InputStream stream = null;
		try {
			stream = mApplication.getAssets().open(SCHEMA_FILE);
			return IOUtil.readResponseAsString(new InputStreamReader(stream, "UTF-8"));
		} catch (final IOException e) {
			throw new CytevelRuntimeException("unable to read " + SCHEMA_FILE, e);
		} finally {
			IOUtil.close(stream);
		}
	}

	public synchronized void openDataBase() throws SQLException {
		mDataBase = SQLiteDatabase.openDatabase(mPath, null, SQLiteDatabase.OPEN_READWRITE);
	}

	public synchronized SQLiteDatabase getDatabase() {
		return mDataBase;
	}

	public IJavaCoreConnection getJavaCoreConnection() {
		synchronized (DatabaseHelper.class) {
			if (mConnectionOwner != mApplication) {
				mJavaCoreConnection = new JavaCoreConnection(mApplication);
				mConnectionOwner = mApplication;
			}
			return mJavaCoreConnection;
		}
	}

	public synchronized void close() {
		if (mDataBase != null && mDataBase.isOpen())
			mDataBase.close();
	}
}
