/*
 * Chooses how a song is uploaded. A time range becomes a PreviewFile or a FingerPrintFIle, and
 * anything else becomes a FullUploadFile of the whole file.
 */
package cytevel.javacore.uploads;

import cytevel.javacore.models.Song;

import java.io.IOException;

public class UploadFileFactory {
	public static final int PREVIEW = 1;
	public static final int FINGERPRINT = 2;
	public static final int RECORD_SAMPLE = 3;

	public static IUploadFile getUploadFileType(int type, Song song, long start, long end) throws IOException {
		IUploadFile uploadFile = null;
		// Any type other than PREVIEW gets the action "fingerprint".
		String action = type == UploadFileFactory.PREVIEW ? "preview" : "fingerprint";
		switch (type) {
		case PREVIEW:
			try {
				// A range is cut only when start and end are both positive. For example, start 0
				// with end 30000 uploads the whole file.
				if (start > 0 && end > 0) {
					uploadFile = new PreviewFile(song, start, end);
				} else {
					uploadFile = new FullUploadFile(song, action);
				}
			} catch (IOException e) {
				// fall back to uploading the whole file
				uploadFile = new FullUploadFile(song, action);
			}
			break;
		case FINGERPRINT:
			try {
				if (start > 0 && end > 0) {
					uploadFile = new FingerPrintFIle(song, start, end);
				} else {
					uploadFile = new FullUploadFile(song, action);
				}
			} catch (IOException e) {
				// fall back to uploading the whole file
				uploadFile = new FullUploadFile(song, action);
			}
			break;
		}
		return uploadFile;

	}
}
