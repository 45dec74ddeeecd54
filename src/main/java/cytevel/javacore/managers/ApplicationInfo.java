/*
 * Static holder for an IApplicationInfo: setApplicationInfo installs it, clear removes it, and
 * both getters forward to it. Each getter throws JavaCoreRuntimeException whenever none is
 * installed, both before the first set and after clear.
 */
package cytevel.javacore.managers;

import cytevel.javacore.JavaCoreRuntimeException;

public final class ApplicationInfo {
	private static IApplicationInfo cApplicationInfo;

	private ApplicationInfo() {
	}

	public static void setApplicationInfo(IApplicationInfo appInfo) {
		cApplicationInfo = appInfo;
	}

	public static int getProductVersion() {
		if (cApplicationInfo == null) {
			throw new JavaCoreRuntimeException("app info is not initialized");
		}

		return cApplicationInfo.getProductVersion();
	}

	public static boolean isMediaStorageWritable() {
		if (cApplicationInfo == null) {
			throw new JavaCoreRuntimeException("app info is not initialized");
		}

		return cApplicationInfo.isMediaStorageWritable();
	}

	public static void clear() {
		cApplicationInfo = null;
	}
}
