/*
 * Uploads an MP3 time range of a song with the action "fingerprint", on top of the offset, length
 * and song fields that AbstractMPEGFile sets.
 */
package cytevel.javacore.uploads;

import cytevel.javacore.http.ClientHttpRequest;
import cytevel.javacore.models.Song;

import java.io.IOException;

public class FingerPrintFIle extends AbstractMPEGFile {

	public FingerPrintFIle(Song song, long start, long end) throws IOException {
		super(song, start, end);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see cytevel.javacore.uploads.AbstractMPEGFile#setAdditionalParams(cytevel.javacore.http.ClientHttpRequest)
	 */
	@Override
	public void setAdditionalParams(ClientHttpRequest request) throws IOException {
		// Added before the superclass fields, so every fingerprint request carries its action.
		request.setParameter(JSON_ACTION, "fingerprint");
		super.setAdditionalParams(request);
	}
}
