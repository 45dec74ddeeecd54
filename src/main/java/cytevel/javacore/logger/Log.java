/*
 * Static logging facade: every e, w and i call forwards to the ILogger held in cLogger. That field
 * starts as a private EmptyLogger that discards everything, so logging is a silent no-op until
 * setLogger installs a real implementation.
 */
package cytevel.javacore.logger;

public class Log {
	private static ILogger cLogger = new EmptyLogger();

	/**
	 * Replaces the sink for every caller at once, since the field is static.
	 */
	public static void setLogger(ILogger logger) {
		cLogger = logger;
	}

	public static void e(String tag, String msg) {
		cLogger.LogError(tag, msg);
	}

	public static void e(String tag, Throwable tr) {
		cLogger.LogError(tag, tr);
	}

	public static void w(String tag, String msg) {
		cLogger.LogWarning(tag, msg);
	}

	public static void w(String tag, Throwable tr) {
		cLogger.LogWarning(tag, tr);
	}

	public static void i(String tag, String msg) {
		cLogger.LogInfo(tag, msg);
	}

	public static void i(String tag, Throwable tr) {
		cLogger.LogInfo(tag, tr);
	}

	/**
	 * Default sink; every method body is empty.
	 */
	private final static class EmptyLogger implements ILogger {

		@Override
		public void LogInfo(String tag, String msg) {
		}

		@Override
		public void LogInfo(String tag, Throwable tr) {
		}

		@Override
		public void LogError(String tag, String msg) {
		}

		@Override
		public void LogError(String tag, Throwable tr) {
		}

		@Override
		public void LogWarning(String tag, String msg) {
		}

		@Override
		public void LogWarning(String tag, Throwable tr) {
		}

	}
}
