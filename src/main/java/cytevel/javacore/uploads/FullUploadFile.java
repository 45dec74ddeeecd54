/*
 * Uploads a song's whole file, with no offset or length, under an action chosen by the caller.
 * UploadFileFactory uses it when no range is given or when cutting out a range fails.
 */
package cytevel.javacore.uploads;

import cytevel.javacore.http.ClientHttpRequest;
import cytevel.javacore.models.Song;
import cytevel.javacore.utils.IOUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FullUploadFile implements IUploadFile {

	private InputStream mInputStream;
	private Song mSong;
	private String mAction;

	public FullUploadFile(Song song, String action) throws IOException{
		this.mSong = song;
		mAction=action;
	}

	/**
	 * (non-Javadoc)
	 *
	 * @see cytevel.javacore.uploads.IUploadFile#getInputStream()
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		// Each call opens a new stream on the file and keeps only the latest one in mInputStream,
		// so close() releases only that one.
		mInputStream = new FileInputStream(mSong.getFileName());
		return mInputStream;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see cytevel.javacore.uploads.IUploadFile#setAdditionalParams(cytevel.javacore.http.ClientHttpRequest)
	 */
	@Override
	public void setAdditionalParams(ClientHttpRequest request) throws IOException {
		// The action is sent as given, so it must be one the server accepts, such as "preview" or
		// "fingerprint".
		request.setParameter(JSON_ACTION, mAction);
		request.setParameter(JSON_SONG, mSong.getServerId());
		request.setParameter(JSON_UPLOADID, mSong.getUploadId());
		request.setParameter(JSON_MEDIA_TYPE, "mp3");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.io.Closeable#close()
	 */
	@Override
	public void close() throws IOException {
		IOUtil.close(mInputStream);
	}

}
