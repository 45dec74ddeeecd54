/*
 * Static facade whose methods each forward unchanged to the IFileManager installed by
 * setFileManager. There is no default instance, so a manager must be set before any call, and set
 * again after clear. Exceptions such as FileNotFoundException pass straight through from the
 * implementation. SongPlayer's streaming task uses getFile to locate its cache directory.
 */
package cytevel.javacore.managers;

import cytevel.javacore.models.Album;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public final class FileManager {
	private static IFileManager cFileManager;
	
	private FileManager() {
	}
	
	public static void setFileManager(IFileManager fileManager) {
		cFileManager = fileManager;
	}
	
	public static FileInputStream openFileInput(String name) throws FileNotFoundException {
		return cFileManager.openFileInputStream(name);
	}
	
	public static FileOutputStream openFileOutput(String name) throws FileNotFoundException {
		return cFileManager.openFileOutputStream(name);
	}
	
	public static void storeString(String key, String string) {
		cFileManager.storeString(key, string);
	}
	
	public static String readString(String key, String defaultString) {
		return cFileManager.readString(key, defaultString);
	}
	
	public static FileOutputStream openFileOutputStringOnFileSystem(String name) throws FileNotFoundException {
		return cFileManager.openFileOutputStringOnFileSystem(name);
	}
	
	public static FileInputStream openFileInputStreamOnFileSystem(String name) throws FileNotFoundException {
		return cFileManager.openFileInputStreamOnFileSystem(name);
	}
	
	public static File getFile(String filename) {
		return cFileManager.getFile(filename);
	}
	
	public static boolean checkImageFile(String filePath) {
		return cFileManager.checkImageFile(filePath);
	}
	
	/**
	 * Forwards to checkImageFileOnFileSystems, which is the interface's name for this check.
	 */
	public static boolean checkImageFileOnFileSystem(String filePath) {
		return cFileManager.checkImageFileOnFileSystems(filePath);
	}
	
	public static String getEmbeddedArtwork(Album album) {
		return cFileManager.getEmbeddedArtwork(album);
	}
	
	/**
	 * Drops the installed manager; later calls fail until setFileManager runs again.
	 */
	public static void clear() {
		cFileManager = null;
	}
	
}
