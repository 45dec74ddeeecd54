/*
 * Asks the server for the account's hot songs, sending a cap on how many to return, and turns the
 * reply into local song ids paired with weights. writeData sends the limit, and readData walks the
 * parallel "hotSongs" and "weights" arrays and keeps only songs known to the local database.
 * getSongs returns null until readData has run.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GetHotSongsRequest extends AbstractHttpRequest {

	/**
	 * Filled by readData; it can be shorter than the reply's arrays because songs with no local id
	 * are left out.
	 */
	private ArrayList<JavaCore.HotSong> mSongs;
	private int mLimit;

	public GetHotSongsRequest(JavaCore javaCore, int limit) {
		super(javaCore);
		mLimit = limit;
	}

	@Override
	protected String getMethodName() {
		return "account_get_hot_songs";
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException,
			JSONException {
		JSONArray songs = resultObject.getJSONArray("hotSongs");
		JSONArray weights = resultObject.getJSONArray("weights");
		int l = songs.length();
		mSongs = new ArrayList<JavaCore.HotSong>(l);

		try {
			// Each song is looked up on its own, so the i-th weight stays with the i-th song
			// when songs unknown here are dropped.
			for (int i = 0; i < l; i++) {
				List<Integer> localIds = getDatabaseAdapter().getSongAdapter()
						.fetchIds(Collections.singletonList(songs.getString(i)));
				if (!localIds.isEmpty())
					mSongs.add(new JavaCore.HotSong(localIds.get(0), weights.getDouble(i)));
			}
		} catch (SQLException e) {
			// A database error stops the loop but keeps the songs added so far, so getSongs
			// returns a partly filled list instead of the request failing.
			Log.e("GetHotSongsRequest", e);
		}
	}

	@Override
	protected void writeData(Writer writer) throws IOException, JSONException {
		// The leading comma separates this parameter from whatever the enclosing request body has
		// already written.
		writer.write(',');
		JSONDataAdapter.writeParam(writer, "hotSongsLimit", mLimit);
	}

	public ArrayList<JavaCore.HotSong> getSongs() {
		return mSongs;
	}
}
