package com.yahoo.player.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Holds the installed package's version for static access; the values are valid only after
 * initAppInfo has run.
 */
public final class ApplicationInfo {

	public static final String REV = "14395";

	private static int productVersion;
	private static String productVersionName;

	static {
		final PackageInfo info = new PackageInfo();
		productVersion = info.versionCode;
		productVersionName = info.versionName;
	}

	private ApplicationInfo() {
	}

	/**
	 * Returns the product version.
	 * 
	 * @return the product version.
	 */
	public static int getProductVersion() {
		return productVersion;
	}

	/**
	 * Returns the product version name.
	 * 
	 * @return the product version name.
	 */
	public static String getProductVersionName() {
		return productVersionName;
	}

	/**
	 * If the package lookup fails, the previous values are kept.
	 */
	public static void initAppInfo(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			productVersion = info.versionCode;
			productVersionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns whether or not the media storage is writable.
	 * 
	 * @return whether or not the media storage is writable.
	 */
	public static boolean isMemoryCardPresent() {
		return CytevelApplication.isStorageMounted();
	}
}
