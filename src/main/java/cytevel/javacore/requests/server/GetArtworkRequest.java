/*
 * Asks "get_artwork" for artwork of a list of song server IDs. After a successful execute, it
 * holds a map from each group of song IDs to that group's artwork URLs. getUrlMap and getArtworks
 * return the same map, which stays empty until readData runs. The read timeout is raised to five
 * minutes for this call.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.Song;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class GetArtworkRequest extends AbstractHttpRequest {
	
	/**
	 * Keys are lists compared by content, so two groups with the same IDs overwrite each other,
	 * and changing a key list after insertion breaks lookup.
	 */
	private final HashMap<ArrayList<String>, ArrayList<String>>
		mUrlMap;
	private final ArrayList<String>
		mSongsWithoutArtworks;
	
	/**
	 * Keeps the caller's list itself, which writeData overwrites with nulls.
	 */
	public GetArtworkRequest(ArrayList<String> songsWithoutArtworks, JavaCore javaCore) {
		super(javaCore);
		mSongsWithoutArtworks = songsWithoutArtworks;
		mUrlMap = new HashMap<ArrayList<String>, ArrayList<String>>();
	}
	
	public GetArtworkRequest(Song song, JavaCore javaCore) {
		super(javaCore);
		mSongsWithoutArtworks = new ArrayList<String>();
		mSongsWithoutArtworks.add(song.getServerId());
		mUrlMap = new HashMap<ArrayList<String>, ArrayList<String>>();
	}
	
	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		final JSONArray artworks = resultObject.getJSONArray("artworks");
		final int len = artworks.length();
		for(int i = 0; i < len; i++) {
			final JSONObject songObject = artworks.getJSONObject(i);
			final JSONArray songIdsList = songObject.getJSONArray("songIds");
			final JSONArray urlsList = songObject.getJSONArray("urls");
			final int urlsLength = urlsList.length();
			final int idLength = songIdsList.length();
			// If a later entry lacks a field, readData throws partway, so the map may already hold
			// the earlier groups while execute returns false.
			final ArrayList<String> urls = new ArrayList<String>(urlsLength);
			final ArrayList<String> ids = new ArrayList<String>(idLength);
			int j;
			for(j = 0; j < urlsLength; j++) {
				urls.add(urlsList.getJSONObject(j).getString("url"));
			}
			for(j = 0; j < idLength; j++) {
				ids.add(songIdsList.getString(j));
			}
			mUrlMap.put(ids, urls);
		}
	}
	
	public HashMap<ArrayList<String>, ArrayList<String>> getUrlMap() {
		return mUrlMap;
	}
	
	@Override
	protected void writeData(Writer writer) throws IOException, JSONException {
		final int count = mSongsWithoutArtworks.size();
		writer.write(',');
		JSONDataAdapter.writeValue(writer, "songs");
		writer.write(":[");
		// For three IDs this writes "a","b","c", with commas after indices 0 and 1 only.
		for(int i = 0; i < count; i++) {
			JSONDataAdapter.writeValue(writer, mSongsWithoutArtworks.get(i));
			if(i < count - 1) {
				writer.write(",");
			}
			// After writing, each slot is set to null, so the list keeps its size but a second
			// execute would send nulls.
			mSongsWithoutArtworks.set(i, null);
		}
		writer.write("]");
	}
	
	public HashMap<ArrayList<String>, ArrayList<String>> getArtworks() {
		return mUrlMap;
	}
	
	@Override
	protected String getMethodName() {
		return "get_artwork";
	}
	
	/**
	 * 5 × 60 × 1000 = 300000 ms, in place of the base 120000 ms.
	 */
	@Override
	protected int getConnectionTimeout() {
		return 5 * 60 * 1000; // 5 minutes
	}
	
}
