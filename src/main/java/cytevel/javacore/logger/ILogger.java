/*
 * Logging contract: info, error and warning levels, each taking a tag plus either a message or a
 * Throwable.
 */
package cytevel.javacore.logger;

public interface ILogger {
	public void LogInfo(String tag, String msg);

	public void LogInfo(String tag, Throwable tr);

	public void LogError(String tag, String msg);

	public void LogError(String tag, Throwable tr);

	public void LogWarning(String tag, String msg);

	public void LogWarning(String tag, Throwable tr);
}
