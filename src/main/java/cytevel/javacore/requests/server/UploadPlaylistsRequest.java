/*
 * Uploads every locally stored playlist, with the server ids of its songs, under the
 * "upload_playlists" method. execute first loads the playlists from the database into mPlaylist
 * and attaches each playlist's songs. It then calls the base execute, and writeData serializes the
 * list loaded in that step. Nothing is read from the response.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Playlist;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;

public class UploadPlaylistsRequest extends AbstractHttpRequest {
    /** Debug */
    private static final String TAG = "UploadPlaylistsRequest";

	/**
	 * List of Playlists to upload
	 */
	private ArrayList<Playlist> mPlaylist;

	/**
	 * Constructor
	 *
	 * @param javaCore core
	 */
	public UploadPlaylistsRequest(JavaCore javaCore) {
		super(javaCore);
	}

	@Override
	public void readData(JSONObject resultObject) throws IOException, JSONException {
		// Nothing to do here
	}

	@Override
	public boolean execute() {
		boolean ret;

		try {
			// The playlist adapter is queried with a null filter, NO_OFFSET and NO_LENGTH, and
			// each playlist then gets its songs attached before the base execute runs.
			mPlaylist = mDataBaseAdapter.getPlaylistAdapter().select(null, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
			for (Playlist playlist : mPlaylist)
				playlist.setSongs(mDataBaseAdapter.getPlaylistAdapter().getSongs(playlist, null, DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH));
            // No playlists means nothing to upload, which counts as success
            ret = mPlaylist.isEmpty() ? true : super.execute();
		} catch (SQLException e) {
            // A database failure is logged and returns false, and the base execute is never
            // reached.
            ret = false;
            Log.e(TAG, e);
		}

		return ret;
	}

	@Override
	public void writeData(Writer writer) throws IOException, JSONException {
		writer.write(',');
		// Encodes the section name and assign the array to it
		JSONDataAdapter.writeValue(writer, "playlists");
		writer.write(":[");

		// mPlaylist is only set in execute, so calling writeData first throws a
		// NullPointerException.
		int c = mPlaylist.size();
		for (int i = 0; i < c; ++i) {
			Playlist playlist = mPlaylist.get(i);
			JSONObject jsonPlaylist = new JSONObject();
			jsonPlaylist.put("name", playlist.getName());
			JSONArray jsonSongs = new JSONArray();

			for (Song song: playlist.getSongs()) {
				jsonSongs.put(song.getServerId());
			}

			jsonPlaylist.put("songs", jsonSongs);
			writer.write(jsonPlaylist.toString());

			// The same separator rule applies: with c = 2, only the first playlist is followed by
			// a comma.
			if(i < c - 1) {
				writer.write(',');
			}
		}

		writer.write(']');
	}

	@Override
	protected String getMethodName() {
		return "upload_playlists";
	}
}
