package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.SongAdapter;
import cytevel.javacore.db.UploadSongAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;
import cytevel.javacore.models.UploadSong;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UploadSongRequest extends AbstractHttpRequest {

	private static final String TAG = "UploadSongRequest";

	private static final String JSON_SONG_IDS = "songsIds";

	private static final String JSON_SONG_UPLOAD_IDS = "songsUploadIds";

	private static final String JSON_FINGERPRINT = "fingerprint";

	private static final String JSON_PREVIEW = "preview";

	private static final String JSON_FULL = "full";

	private static final String JSON_PART = "part";

	private static final String JSON_OFFSET = "offset";
	
	private static final String JSON_LENGTH = "length";

	/**
	 * Songs that have not yet been uploaded
	 */
	private ArrayList<Song> mDirtySongs = new ArrayList<Song>();

	/** List of song ids to preview upload */
	private ArrayList<String> mPreviewIdList;

	/** List of song ids to fingerprint upload */
	private ArrayList<String> mFingerprintIdList;

	/** Holds a map: uploadId -> local song id */
	private HashMap<String, Integer> mUploadIds = new HashMap<String, Integer>();

	/**
	 * Constructor
	 * 
	 * @param javaCore
	 *            core
	 */
	public UploadSongRequest(JavaCore javaCore) {
		super(javaCore);
	}

	@Override
	public boolean execute() {
		try {
			mDirtySongs = mDataBaseAdapter.getSongAdapter().select(String.format("%s IS NULL", "song_server_id"),
					512);
		} catch (SQLException e) {
			Log.e(TAG, e);
			return false;
		}
		return mDirtySongs.size() > 0 ? super.execute() : true;
	}

	/**
	 * Songs to preview upload - Read only
	 * 
	 * @return songs
	 */
	public List<String> getPreviewIdList() {
		return mPreviewIdList;
	}

	/**
	 * Songs to fingerprint upload - Read only
	 * 
	 * @return songs
	 */
	public List<String> getFingerprintIdList() {
		return mFingerprintIdList;
	}

	/**
	 * After executing this request, check if the whole local data base was
	 * synced
	 * 
	 * @return True if songs without a server id remain
	 */
	public boolean hasMoreToUpload() {
		boolean ret;
		try {
			ret = mDataBaseAdapter.getSongAdapter().getCount(String.format("%s IS NULL", "song_server_id")) > 0;
		} catch (SQLException e) {
			ret = false;
			Log.e(TAG, e);
		}
		return ret;
	}

	/**
	 * @param previewObject
	 *            List of song ids to be uploaded in preview
	 */
	private void readPreviews(JSONObject previewObject) throws JSONException {
		try {
			if (previewObject != null) {
				UploadSongAdapter adapter = mDataBaseAdapter.getUploadSongAdapter();
				ArrayList<UploadSong> previewUploads = new ArrayList<UploadSong>();

				// Parts
				JSONArray previewSongsPart = previewObject.getJSONArray(JSON_PART);
				int offset = previewObject.getInt(JSON_OFFSET);
				int length = previewObject.getInt(JSON_LENGTH);

				int c = previewSongsPart.length();
				for (int i = 0; i < c; ++i) {
					Song song = new Song(mUploadIds.get(previewSongsPart.getString(i)));
					song.setUploadId(previewSongsPart.getString(i));
					UploadSong uploadSong = new UploadSong(song, offset, length);
					previewUploads.add(uploadSong);
				}

				// Fulls
				JSONArray previewSongsFull = previewObject.optJSONArray(JSON_FULL);
				if (previewSongsFull != null) {
					c = previewSongsFull.length();
					for (int i = 0; i < c; ++i) {
						Song song = new Song(mUploadIds.get(previewSongsFull.getString(i)));
						UploadSong uploadSong = new UploadSong(song, -1, -1);
						previewUploads.add(uploadSong);
					}
				}

				// Insert preview uploads in batches
				int s = 0;
				c = previewUploads.size();
				while (s < c) {
					int e = Math.min(s + 64, c);
					adapter.insertPreview(previewUploads.subList(s, e));
					s = e;
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * @param fingerPrintObject
	 *            List of song ids to be uploaded in fingerprint
	 */
	private void readFingerprints(JSONObject fingerPrintObject) throws JSONException {
		try {
			if (fingerPrintObject != null) {
				UploadSongAdapter adapter = mDataBaseAdapter.getUploadSongAdapter();
				ArrayList<UploadSong> fingerprintUploads = new ArrayList<UploadSong>();
				// Parts
				JSONArray fingerprintSongsPart = fingerPrintObject.getJSONArray(JSON_PART);
				int offset = fingerPrintObject.getInt(JSON_OFFSET);
				int length = fingerPrintObject.getInt(JSON_LENGTH);
				int c = fingerprintSongsPart.length();
				for (int i = 0; i < c; ++i) {
					Song song = new Song(mUploadIds.get(fingerprintSongsPart.getString(i)));
					UploadSong uploadSong = new UploadSong(song, offset, length);
					fingerprintUploads.add(uploadSong);
				}

				// Fulls
				JSONArray fingerprintSongsFull = fingerPrintObject.optJSONArray(JSON_FULL);
				if (fingerprintSongsFull != null) {
					c = fingerprintSongsFull.length();
					for (int i = 0; i < c; ++i) {
						Song song = new Song(mUploadIds.get(fingerprintSongsFull.getString(i)));
						UploadSong uploadSong = new UploadSong(song, -1, -1);
						fingerprintUploads.add(uploadSong);
					}
				}

				Log.e(TAG, fingerprintUploads.toString());
				// Insert fingerprint uploads in batches
				int s = 0;
				c = fingerprintUploads.size();
				while (s < c) {
					int e = Math.min(s + 64, c);
					adapter.insertFingerprint(fingerprintUploads.subList(s, e));
					s = e;
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * @param serverIds
	 *            List of song server ids for the upload.
	 */
	private void readServerIds(JSONObject serverIds, int mode) {
		try {
			if (serverIds != null) {
				HashMap<Integer, String> songs = new HashMap<Integer, String>();
				int c = 0;
				for (Song dirtySong : mDirtySongs) {
					// Iterate over all the responses
					c += 1;
					String serverId = serverIds.optString(dirtySong.getId().toString());
					songs.put(dirtySong.getId(), serverId);

					if (mode == SongAdapter.MODE_UPLOADID) {
						mUploadIds.put(serverId, dirtySong.getId());
					}
					// Break song transaction in smaller steps with small sleep
					// in between
					if (c % 256 == 0) {
						mDataBaseAdapter.getSongAdapter().updateServerIds(songs, mode);
						songs.clear();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.i(TAG, e);
						}
					}
				}

				if (!songs.isEmpty()) {
					// Finish remaining songs update
					mDataBaseAdapter.getSongAdapter().updateServerIds(songs, mode);
				}
			}

		} catch (SQLException e) {
			Log.e(TAG, e);
		}

	}

	@Override
	public void readData(JSONObject resultObject) throws IOException, JSONException {
		JSONObject serverIdsObject = resultObject.getJSONObject(JSON_SONG_IDS);
		JSONObject uploadIdsObject = resultObject.getJSONObject(JSON_SONG_UPLOAD_IDS);
		JSONObject fingerPrintIdsObject = resultObject.optJSONObject(JSON_FINGERPRINT);
		JSONObject previewObject = resultObject.optJSONObject(JSON_PREVIEW);

		readServerIds(serverIdsObject, SongAdapter.MODE_SERVERID);
		readServerIds(uploadIdsObject, SongAdapter.MODE_UPLOADID);
		readFingerprints(fingerPrintIdsObject);
		readPreviews(previewObject);
		// Clean up the list that contains references for all the songs sent to
		// the server
		mDirtySongs.clear();
	}

	@Override
	public void writeData(Writer writer) throws IOException, JSONException {
		// Start handcrafted json string
		writer.write(',');
		// Encodes the section name and assign the array to it
		JSONDataAdapter.writeValue(writer, "songs");
		writer.write(":[");
		int c = mDirtySongs.size();
		for (int i = 0; i < c; ++i) {
			Song song = mDirtySongs.get(i);
			JSONObject jsonSong = new JSONObject();
			jsonSong.put("localId", Long.toString(song.getId().intValue()));
			jsonSong.put("title", song.getName());
			jsonSong.put("artist", song.getArtist() != null ? song.getArtist().getName() : "");
			jsonSong.put("duration", song.getDuration().longValue() / 1000L);
			jsonSong.put("album", song.getAlbum() != null ? song.getAlbum().getName() : "");
			jsonSong.put("genre", "");
			writer.write(jsonSong.toString());

			if (i != c - 1) {
				writer.append(',');
			}
		}
		writer.append(']');
	}

	@Override
	protected String getMethodName() {
		return "upload_songs";
	}

}
