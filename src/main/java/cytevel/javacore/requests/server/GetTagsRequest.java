/*
 * Asks the server for artist, album and title tags of given songs by server id, and writes them
 * into the local database. writeData sends the ids as a JSON array. readData looks up each id in
 * the reply's "songs" object, stores the artist and album rows and updates the song. It then
 * rebuilds search and schedules a database sync, whether or not anything was updated.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Album;
import cytevel.javacore.models.Artist;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;

public class GetTagsRequest extends AbstractHttpRequest {

	private static final String TAG = "GetTagsRequest";
	/**
	 * Used both to build the request and to pick entries out of the reply, so only the ids asked
	 * for are ever applied.
	 */
	public final ArrayList<String> mSongsForRecovory;

	public GetTagsRequest(JavaCore javaCore, ArrayList<String> serverIds) {
		super(javaCore);
		mSongsForRecovory = serverIds;
	}

	@Override
	protected String getMethodName() {
		return "get_tags";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException,
			JSONException {
		// A missing or non-object "songs" skips every update but still reaches the rebuild and
		// sync below.
		JSONObject songs = resultObject.optJSONObject("songs");
		if (songs != null) {
			try {
				for (String serverid : mSongsForRecovory) {
					JSONObject tags = songs.optJSONObject(serverid);
					if (tags == null) {
						// Ids the server returned no tags for are left unchanged.
						continue;
					}
					String artist_name = tags.optString("artist");
					String album_name = tags.optString("album");
					String song_title = tags.optString("title");

					if (artist_name != null && album_name != null
							&& song_title != null) {
						Song recoveredSong = getDatabaseAdapter()
								.getSongAdapter().selectSingleSong(
										String.format("%s = '%s'",
												"song_server_id",
												serverid.replace("'", "''")));
						Artist artist = new Artist(artist_name);
						// The value returned by insertOrIgnore becomes the artist's id before the
						// song is linked to it; the album below is handled the same way.
						artist.setId(getDatabaseAdapter().getArtistAdapter()
								.insertOrIgnore(artist));
						Album album = new Album(album_name);
						album.setId(getDatabaseAdapter().getAlbumAdapter()
								.insertOrIgnore(album));
						recoveredSong.setAlbum(album);
						recoveredSong.setArtist(artist);
						recoveredSong.setName(song_title);
						getDatabaseAdapter().getSongAdapter().update(
								recoveredSong);
					}
				}
			} catch (SQLException e) {
				// One SQL error ends the loop, so later ids are not processed, yet the rebuild and
				// sync below still run.
				Log.e(TAG, e);
			}
		}

		// rebuild search and schedule database synchronization.
		mJavaCore.rebuildSearch();
		JavaCore.scheduleDbSynchronization();
	}

	@Override
	protected void writeData(Writer writer) throws IOException, JSONException {
		writer.write(',');
		JSONDataAdapter.writeValue(writer, "songs");
		writer.write(":[");
		int c = mSongsForRecovory.size();
		for (int i = 0; i < c; i++) {
			JSONDataAdapter.writeValue(writer, mSongsForRecovory.get(i));
			// The comma goes only between ids, so two ids give "songs":[a,b] with each written
			// through writeValue.
			if (i != c - 1) {
				writer.write(",");
			}
		}
		writer.write("]");
	}
}
