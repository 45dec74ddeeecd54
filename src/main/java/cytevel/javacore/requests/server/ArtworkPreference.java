/*
 * Sends "artwork_preference" with a "preferences" array holding one {songId, url} object for each
 * map entry. The array follows the HashMap's iteration order, not insertion order, and the reply
 * is ignored.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ArtworkPreference extends AbstractHttpRequest {
	
	private HashMap<String, String>
		mPreferences;
	
	public ArtworkPreference(HashMap<String, String> preferences, JavaCore javaCore) {
		super(javaCore);
		mPreferences = preferences;
	}
	
	@Override
	protected String getMethodName() {
		return "artwork_preference";
	}
	
	@Override
	protected void writeData(Writer dataWriter) throws IOException, JSONException {
		dataWriter.write(',');
		JSONDataAdapter.writeValue(dataWriter, "preferences");
		dataWriter.write(":[");
		
		Map.Entry<String, String>
			entry;
		Iterator<Map.Entry<String, String>>
			iter = mPreferences.entrySet().iterator();
		while(iter.hasNext()) {
			entry = iter.next();
			dataWriter.write("{");
			JSONDataAdapter.writeParam(dataWriter, "songId", entry.getKey());
			dataWriter.write(",");
			JSONDataAdapter.writeParam(dataWriter, "url", entry.getValue());
			dataWriter.write("}");
			// Commas go only between elements: two entries give [{...},{...}], and an empty map
			// gives "preferences":[].
			if(iter.hasNext()) {
				dataWriter.write(",");
			}
		}
		
		dataWriter.write("]");
	}
	
	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		
	}
	
}
