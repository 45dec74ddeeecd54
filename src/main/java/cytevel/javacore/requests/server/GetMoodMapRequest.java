/*
 * Fetches the server's mood map for the songs this device knows by server id, and hands it to the
 * shuffle generator. writeGetMoodMap sends every local song that has a server id and no sp id.
 * readGetMoodMap turns each mood into a map from related mood id to strength, plus the local ids
 * of its songs. If any mood is left, readData initialises a CytevelGenerator with that list and
 * calls serialize on it. Nothing is kept on the instance; a reply's only effect is on the
 * generator.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Song;
import cytevel.javacore.shuffle.CytevelGenerator;
import cytevel.javacore.shuffle.SongGeneratorFactory;
import cytevel.javacore.utils.PSPair;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetMoodMapRequest extends AbstractHttpRequest {

	/**
	 * JSON identifier of the mood's array element.
	 */
	private static final String MOODS_KEY_ID = "moods";

	/**
	 * JSON identifier of the relations's array element.
	 */
	private static final String RELATIONS_KEY_ID = "relations";

	/**
	 * JSON identifier of the relation's object element.
	 */
	private static final String RELATION_KEY_ID = "relation";

	/**
	 * Key of the related mood's id inside each relation object.
	 */
	private final static String MOOD = "mood";
	private static final String TAG = "GetMoodMapRequest";

	public GetMoodMapRequest(JavaCore javaCore) {
		super(javaCore);
	}

	/**
	 * Reads the "moods" array; every mood holds its "relations" to other
	 * moods ({"mood": id, "relation": "0.3"}) and its "songs" server ids.
	 * Moods without any locally known song are skipped.
	 * 
	 * @param resultObject
	 * @throws JSONException
	 */
	private List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> readGetMoodMap(
			JSONObject resultObject) throws JSONException {
		JSONArray moodsArray = resultObject.getJSONArray(MOODS_KEY_ID);
		int vectorCount = moodsArray.length();
		// In each pair, first is the relation map and second is the local song ids, in reply
		// order.
		ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moodmap = new ArrayList<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>>();
		for (int i = 0; i < vectorCount; i++) {
			JSONObject mood = moodsArray.getJSONObject(i);
			JSONArray relations = mood.getJSONArray(RELATIONS_KEY_ID);
			int mapCount = relations.length();
			HashMap<Integer, Float> hashMap = new HashMap<Integer, Float>(
					mapCount);
			for (int j = 0; j < mapCount; j++) {
				JSONObject relation = relations.getJSONObject(j);
				int first = relation.getInt(MOOD);
				// The strength arrives as a string and is parsed, so a non-numeric value throws
				// NumberFormatException, which is not a JSONException, out of readData.
				float second = Float
						.parseFloat(relation.getString(RELATION_KEY_ID));
				// If a mood id repeats within one relations array, the last value wins.
				hashMap.put(first, second);
			}
			JSONArray songs = mood.getJSONArray("songs");
			int songArrayListCount = songs.length();
			ArrayList<Integer> songIdList = new ArrayList<Integer>(
					songArrayListCount);
			for (int j = 0; j < songArrayListCount; j++) {
				String songServerId = songs.getString(j);
				Song song = null;
				try {
					// Single quotes in the server id are doubled before it goes into the SQL
					// literal, so a'b becomes 'a''b'. Only rows with no sp id match, which is the
					// same filter writeGetMoodMap uses to choose the ids it sends.
					ArrayList<Song> matches = mDataBaseAdapter.getSongAdapter()
							.select(String.format("%s = '%s' AND %s IS NULL",
									"song_server_id",
									songServerId.replace("'", "''"),
									"song_sp_id"), DataBaseAdapter.NO_OFFSET, DataBaseAdapter.NO_LENGTH);
					// If several local rows share the server id, only the first is used.
					if (matches.size() > 0) {
						song = matches.get(0);
					}
					if (song != null) {
						songIdList.add(song.getId());
					}
				} catch (SQLException e) {
					// A failed lookup drops only this song; the rest of the mood is still read.
					Log.e(TAG, e);
				}
			}
			// Because empty moods are dropped, positions in moodmap no longer line up with
			// positions in the reply's array.
			if (!songIdList.isEmpty()) {
				PSPair<HashMap<Integer, Float>, ArrayList<Integer>> pair = new PSPair<HashMap<Integer, Float>, ArrayList<Integer>>(
						hashMap, songIdList);
				moodmap.add(pair);
			}
		}
		
		return moodmap;
	}

	@Override
	public void readData(JSONObject rootObject) throws IOException,
			JSONException {
		List<PSPair<HashMap<Integer, Float>, ArrayList<Integer>>> moodmap = readGetMoodMap(rootObject);
		// With an empty map the generator is never created, so its existing state is left as it
		// was.
		if (!moodmap.isEmpty()) {
			// The cast throws ClassCastException if the factory returns any other generator type.
			CytevelGenerator generator = (CytevelGenerator) SongGeneratorFactory
					.newInstinctiveGenerator();
			generator.initShuffleServerMoodMap(moodmap, this.mJavaCore);
			generator.serialize();
		}
	}

	/**
	 * <br>
	 * Example write data: "songs": ["song1", "song2", ... ]
	 * 
	 * @param writer
	 * @throws IOException
	 */
	private void writeGetMoodMap(Writer writer) throws IOException {
		ArrayList<String> songs = new ArrayList<String>();
			// On a database error the list stays empty, and the request still goes out with an
			// empty songs array.
			try {
				songs = mDataBaseAdapter.getSongAdapter()
						.selectServerIds("song_sp_id IS NULL AND song_server_id IS NOT NULL");
			} catch (SQLException e) {
				Log.e(TAG, e);
			}
		JSONDataAdapter.writeValue(writer, "songs");
		// With ids x and y this writes "songs":["x","y"], each id placed between quotes exactly as
		// stored.
		writer.write(":[");
		int c = songs.size();
		for (int i = 0; i < c; i++) {
			writer.write('\"');
			writer.write(songs.get(i));
			writer.write('\"');
			// The comma is written only between items, so the array never ends with one.
			if (i < c - 1) {
				writer.write(',');
			}
		}
		writer.write(']');
	}

	@Override
	public void writeData(Writer dataWriter) throws IOException {
		dataWriter.write(',');
		writeGetMoodMap(dataWriter);
	}

	@Override
	protected String getMethodName() {
		return "get_mood_map";
	}
}
