/*
 * Defines what the host application must supply to JavaCore: properties, file, connection and
 * settings managers, app info, the database connection and path, and a debug flag.
 */
package cytevel.javacore;

import cytevel.javacore.db.interfaces.IJavaCoreConnection;
import cytevel.javacore.managers.IApplicationInfo;
import cytevel.javacore.managers.IApplicationSettings;
import cytevel.javacore.managers.IConnectionManager;
import cytevel.javacore.managers.IFileManager;

import java.util.Properties;

public interface JavaCoreApplication {
	Properties	 			getProperties();
	IFileManager 			getFileManager();
	IConnectionManager		getConnectionManager();
	IApplicationSettings	getSettings();
	IApplicationInfo 		getJCApplicationInfo();
	IJavaCoreConnection   	getDataBaseConnection();
	String 					getApplicationDatabaseFilePath();
	boolean 				isDebug();
	/**
	 * Called by replaceDatabase after the file swap, while the connection lock is still held.
	 */
	void                    reconnect();
}
