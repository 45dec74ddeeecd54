/*
 * Provides the product version and media storage writability for ApplicationInfo.
 */
package cytevel.javacore.managers;

public interface IApplicationInfo {
	public int getProductVersion();

	public boolean isMediaStorageWritable();
}
