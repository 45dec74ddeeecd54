/*
 * Defines what an upload hands to FileUploader: the bytes to send through getInputStream and any
 * extra request fields through setAdditionalParams. The constants are the field names those
 * requests use, and close() releases whatever stream the implementation opened.
 */
package cytevel.javacore.uploads;

import cytevel.javacore.http.ClientHttpRequest;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

public interface IUploadFile extends Closeable {
	public final static String JSON_ACTION = "action";

	public final static String JSON_LENGTH = "length";

	public final static String JSON_OFFSET = "offset";
	public final static String JSON_SONG = "song";
	public final static String JSON_UPLOADID = "upload_id";
	public final static String JSON_SONG_ID = "songId";
	public final static String JSON_MEDIA_TYPE = "media_type";
	public final static String JSON_FREQUENCY = "frequency";
	public final static String JSON_ENDIAN = "endian";

	public void setAdditionalParams(ClientHttpRequest request) throws IOException;

	public InputStream getInputStream() throws IOException;
}
