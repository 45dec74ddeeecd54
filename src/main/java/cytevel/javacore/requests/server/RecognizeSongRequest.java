/*
 * Sends song recognition parameters to the server and reads back the song it matched. writeData
 * adds the id, sample frequency, endian and a fixed "raw" media type. readData fills a
 * RecognizedSong from whichever reply fields are present. getRecognizedSong returns null before a
 * reply arrives, or when the reply had no "song" object.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.RecognizedSong;
import cytevel.javacore.tasks.RecognizeSongTask;

import java.io.IOException;
import java.io.Writer;

public class RecognizeSongRequest extends AbstractHttpRequest {

	private RecognizedSong mRecognizedSong;
	/**
	 * Sent to the server under the key "songId".
	 */
	private final String mId;
	private final int mFrequency;
	private final String mEndian;

	public RecognizeSongRequest(JavaCore javaCore, String id, int frequency, String endian,
			RecognizeSongTask.RecognizeSongListener listener) {
		super(javaCore);
		mFrequency = frequency;
		mEndian = endian;
		mId = id;
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException,
			JSONException {
		JSONObject song = resultObject.optJSONObject("song");
		// A reply without a song object leaves the result null rather than an empty
		// RecognizedSong.
		if (song != null) {
			mRecognizedSong = new RecognizedSong();
			// Each field is set only when present, so a missing one keeps whatever value
			// RecognizedSong starts with.
			if (song.has("title")) {
				mRecognizedSong.setName(song.getString("title"));
			}
			if (song.has("songId")) {
				mRecognizedSong.setServerId(song.getString("songId"));
			}
			if (song.has("artist")) {
				mRecognizedSong.setArtist(song.getString("artist"));
			}
			if (song.has("album")) {
				mRecognizedSong.setAlbum(song.getString("album"));
			}
		}
	}

	@Override
	protected void writeData(Writer dataWriter) throws IOException,
			JSONException {
		dataWriter.write(",");
		JSONDataAdapter.writeParam(dataWriter, "songId", mId);
		dataWriter.write(",");
		JSONDataAdapter.writeParam(dataWriter, "frequency", mFrequency);
		dataWriter.write(",");
		JSONDataAdapter.writeParam(dataWriter, "endian", mEndian);
		dataWriter.write(",");
		// The media type is fixed, so frequency and endian are the only format details the request
		// carries.
		JSONDataAdapter.writeParam(dataWriter, "media_type", "raw");
	}

	@Override
	protected String getMethodName() {
		return "song_recognize";
	}

	public RecognizedSong getRecognizedSong() {
		return mRecognizedSong;
	}
}
