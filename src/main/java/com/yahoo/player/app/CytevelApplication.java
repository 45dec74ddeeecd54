/*
 * Sets up the process-wide services that the JavaCore library reads back through the
 * JavaCoreApplication getters. Two native libraries load when the class loads. onCreate then
 * builds the settings, file manager and connection manager, reads the package version, opens the
 * database through reconnect, installs the crash handler and task initializer, and only after that
 * creates JavaCore and starts CytevelService. The database helper is the one piece of shared
 * mutable state. reconnect swaps it, and every accessor that touches it is synchronized on the
 * application instance.
 */
package com.yahoo.player.app;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.yahoo.db.DatabaseHelper;
import com.yahoo.player.service.CytevelService;
import com.yahoo.settings.ConnectionManager;
import com.yahoo.settings.Settings;
import com.yahoo.util.ArtworkManager;
import com.yahoo.util.CrashHandler;
import com.yahoo.util.CytevelRuntimeException;

import cytevel.javacore.JavaCore;
import cytevel.javacore.JavaCoreApplication;
import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.managers.IApplicationInfo;
import cytevel.javacore.managers.IApplicationSettings;
import cytevel.javacore.managers.IConnectionManager;
import cytevel.javacore.managers.IFileManager;
import cytevel.javacore.models.Album;
import cytevel.javacore.tasks.TaskManager;
import cytevel.javacore.utils.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CytevelApplication extends Application implements JavaCoreApplication {

	/**
	 * Asset file that getProperties loads on each call.
	 */
	private static final String PROPERTY_FILE = "javacore.properties";
	
	/**
	 * Private preferences file used only by AndroidFileManager's readString and storeString; the
	 * db_version, show_local and auto_sync values live in the default shared preferences instead.
	 */
	public static final String PREF_FILE_NAME = "instinctivprefs";

	/**
	 * Null until onCreate calls reconnect, and replaced on every later reconnect.
	 */
	private DatabaseHelper mDataBaseHelper;

	private ConnectionManager mConnectionManager;
	
	private IApplicationSettings mSettings;

	private AndroidFileManager mFileManager;

	private JavaCore mJavaCore;

	static {
		// Runs when the class is loaded, before onCreate; if a library cannot be found,
		// loadLibrary throws UnsatisfiedLinkError and the class fails to initialize.
		System.loadLibrary("p2p");
		System.loadLibrary("sync");
	}

	@Override
	public void onCreate() {
		Settings.initialize(this);
		mFileManager = new AndroidFileManager(this);
		mConnectionManager = new ConnectionManager(this);
		mSettings = new AndroidSettings(this);

		// Overwrites the version values with the ones from the package manager; if the package
		// lookup fails, the earlier values stay.
		ApplicationInfo.initAppInfo(this);

		// The database is opened here, before JavaCore is constructed further down.
		reconnect();

		// The handler that was installed before is handed to CrashHandler rather than dropped.
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));

		TaskManager.setTaskInitializer(new TaskManager.ITaskInitializer() {

			public void onTaskEnd() {
			}

			public void onTaskStart() {
				// Gives each task thread a Looper when its task starts; Looper.prepare throws if
				// the thread already has one, so each start must happen on a thread without a
				// Looper.
				Looper.prepare();
			}

		});

		mJavaCore = new JavaCore(this);

		startService(new Intent(this, CytevelService.class));

		super.onCreate();
	}

	public static String getStorageDir() {
		// The returned path has no trailing separator, which is why getAbsolutePath inserts one.
		return Environment.getExternalStorageDirectory().toString();
	}

	public static boolean isStorageMounted() {
		// True only for a read-write mount; a read-only card reports a different state and gives
		// false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public synchronized DatabaseHelper getDataBaseHelper() {
		return mDataBaseHelper;
	}

	public static boolean isLocalOnly(final Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Gives false when the preference was never set.
		return prefs.getBoolean("show_local", false);
	}

	public Integer getDatabaseVersion() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Gives 1 when no version has been stored yet.
		return prefs.getInt("db_version", 1);
	}

	public void setDatabaseVersion(final int version) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("db_version", version);
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();
	}

	public IApplicationInfo getJCApplicationInfo() {
		// A new adapter object is built on each call; it reads through to the static
		// ApplicationInfo values.
		return new IApplicationInfo() {

			public int getProductVersion() {
				return ApplicationInfo.getProductVersion();
			}

			public boolean isMediaStorageWritable() {
				return ApplicationInfo.isMemoryCardPresent();
			}
		};
	}

	public IConnectionManager getConnectionManager() {
		return mConnectionManager;
	}

	public synchronized IJavaCoreConnection getDataBaseConnection() {
		// Synchronized like reconnect, so a caller waits until a helper swap has finished instead
		// of reading mid-swap.
		return mDataBaseHelper.getJavaCoreConnection();
	}

	public synchronized SQLiteDatabase getDatabase() {
		return mDataBaseHelper.getDatabase();
	}

	public IFileManager getFileManager() {
		return mFileManager;
	}

	private class AndroidFileManager implements IFileManager {

		private final Context mContext;

		public AndroidFileManager(final Context context) {
			mContext = context;
		}

		public String readString(final String key, final String defaultvalue) {
			final SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			return prefs.getString(key, defaultvalue);
		}

		public void storeString(final String key, final String value) {
			final SharedPreferences prefs = mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString(key, value);
			editor.commit();
		}

		public FileInputStream openFileInputStream(final String name) throws FileNotFoundException {
			return mContext.openFileInput(name);
		}

		public FileOutputStream openFileOutputStream(final String name) throws FileNotFoundException {
			return mContext.openFileOutput(name, MODE_PRIVATE);
		}

		public FileOutputStream openFileOutputStringOnFileSystem(final String name) throws FileNotFoundException {
			// The name is resolved under external storage, not under the app's private files
			// directory that openFileOutputStream uses.
			return new FileOutputStream(getAbsolutePath(name));
		}

		public FileInputStream openFileInputStreamOnFileSystem(final String name) throws FileNotFoundException {
			return new FileInputStream(getAbsolutePath(name));
		}

		public File getFile(final String name) {
			// The name is appended as given, with no separator added, so it has to start with its
			// own slash.
			return new File(getStorageDir() + name);
		}

		/**
		 * Decodes the whole image from a content URI and returns true only when a bitmap comes
		 * back; a missing resource gives false, and other exceptions propagate.
		 */
		public boolean checkImageFile(final String uri) {
			InputStream stream = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			boolean result = true;
			try {
				final ContentResolver resolver = mContext.getContentResolver();
				stream = resolver.openInputStream(Uri.parse(uri));
				final Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
				if (bitmap == null)
					result = false;
			} catch (final FileNotFoundException e) {
				result = false;
			} finally {
				IOUtil.close(stream);
			}

			return result;
		}

		public boolean checkImageFileOnFileSystems(final String path) {
			InputStream stream = null;
			final BitmapFactory.Options options = new BitmapFactory.Options();
			boolean result = true;
			// In bounds-only mode decodeStream returns null even for a valid image, so the result
			// is judged by outWidth instead.
			options.inJustDecodeBounds = true;
			try {
				stream = new FileInputStream(getAbsolutePath(path));
				BitmapFactory.decodeStream(stream, null, options);
				// A width of zero or less means the header was not recognized as an image.
				if (options.outWidth <= 0)
					result = false;
			} catch (final FileNotFoundException e) {
				result = false;
			} finally {
				IOUtil.close(stream);
			}

			return result;
		}

		/**
		 * For example, with storage at "/sdcard", both "music/a.jpg" and "/music/a.jpg" become
		 * "/sdcard/music/a.jpg".
		 */
		private String getAbsolutePath(final String name) {
			final String storage_dir = getStorageDir();
			String separator;
			if (name.startsWith("/"))
				separator = "";
			else
				separator = "/";
			return storage_dir + separator + name;
		}

		public String getEmbeddedArtwork(final Album album) {
			String result = null;
			try {
				// The album's additional field must hold a numeric id; a non-numeric or null value
				// makes parseInt throw NumberFormatException, and the method returns null.
				final Integer albumd_id = Integer.parseInt(album.getAdditional());
				result = ArtworkManager.getArtwork(CytevelApplication.this, albumd_id);
			} catch (final NumberFormatException e) {
			}
			return result;
		}
	}

	public JavaCore getJavaCore() {
		return mJavaCore;
	}

	@Override
	public void onTerminate() {
		// The core is cleared before the database helper it may use is closed.
		mJavaCore.clear();
		mDataBaseHelper.close();
		super.onTerminate();
	}

	public String getApplicationDatabaseFilePath() {
		// The parent of the files directory is the app data directory, so /data/data/pkg/files
		// becomes /data/data/pkg/databases/cytevel.
		return getFilesDir().getParent() + "/databases/cytevel";
	}

	/**
	 * Builds and opens the new helper first and closes the previous one only afterwards.
	 */
	public synchronized void reconnect() {
		final DatabaseHelper dbhelper = mDataBaseHelper;
		mDataBaseHelper = new DatabaseHelper(this);
		mDataBaseHelper.createDataBase();
		try {
			mDataBaseHelper.openDataBase();
		} catch (final SQLException sqle) {
			throw sqle;
		}
		if (dbhelper != null)
			dbhelper.close();
	}

	/**
	 * Reads the asset on every call into a fresh Properties. An IOException becomes an unchecked
	 * CytevelRuntimeException.
	 */
	public Properties getProperties() {
		final Properties properties = new Properties();
		try {
			properties.load(this.getAssets().open(PROPERTY_FILE));
		} catch (final IOException e) {
			throw new CytevelRuntimeException("unable to open property file", e);
		}
		return properties;
	}

	public IApplicationSettings getSettings() {
		return mSettings;
	}

	public boolean isDebug() {
		// Fixed at false.
		return false;
	}

	private class AndroidSettings implements IApplicationSettings{
		private final Context context;
		
		public AndroidSettings(final Context c) {
			context = c;
		}
		
		@Override
		public boolean automaticSync() {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			// Automatic sync is on unless the user turned it off.
			return sp.getBoolean("auto_sync", true);
		} 
	}
}
