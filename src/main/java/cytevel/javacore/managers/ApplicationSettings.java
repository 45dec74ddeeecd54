/*
 * Static holder that forwards automaticSync to an installed IApplicationSettings;
 * setApplicationSettings must run first, since automaticSync dereferences the field without a
 * check.
 */
package cytevel.javacore.managers;

public class ApplicationSettings {
	private static IApplicationSettings cApplicationSettings;

	private ApplicationSettings() {
	}

	public static void setApplicationSettings(IApplicationSettings appSettings) {
		cApplicationSettings = appSettings;
	}
	
	public static boolean automaticSync() {
		return cApplicationSettings.automaticSync();
	}

	public static void clear() {
		cApplicationSettings = null;
	}
}
