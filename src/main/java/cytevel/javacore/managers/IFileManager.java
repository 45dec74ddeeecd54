/*
 * File operations behind the FileManager facade. They cover named input and output streams and
 * their OnFileSystem variants, File lookup and image file checks. They also cover a key-to-string
 * store with a caller-supplied default, and embedded artwork lookup for an Album.
 */
package cytevel.javacore.managers;

import cytevel.javacore.models.Album;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public interface IFileManager {
	public FileInputStream openFileInputStream(String name) throws FileNotFoundException;

	public FileOutputStream openFileOutputStream(String name) throws FileNotFoundException;

	public FileOutputStream openFileOutputStringOnFileSystem(String name) throws FileNotFoundException;

	public FileInputStream openFileInputStreamOnFileSystem(String name) throws FileNotFoundException;

	public File getFile(String filename);

	public boolean checkImageFile(String filePath);

	public boolean checkImageFileOnFileSystems(String filePath);

	public void storeString(String key, String string);

	public String getEmbeddedArtwork(Album album);

	public String readString(String key, String defaultString);
}
