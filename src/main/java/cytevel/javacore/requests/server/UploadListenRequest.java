/*
 * Sends a batch of recorded listens to the server under the "upload_listens" method, and reads
 * nothing back from the response. The constructor copies the given listens, and writeData streams
 * them as a JSON array with one object per listen.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.Listen;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

public class UploadListenRequest extends AbstractHttpRequest {

	/** To upload */
	private final List<Listen> mSongListened;

	/**
	 * Constructor
	 * 
	 * @param songsListened
	 *            listens to be uploaded
	 * @param javaCore
	 *            core
	 */
	public UploadListenRequest(List<Listen> songsListened, JavaCore javaCore) {
		super(javaCore);
		// Copying keeps later changes to the caller's list out of the upload, and a null list
		// throws a NullPointerException here.
		mSongListened = new ArrayList<Listen>(songsListened);
	}

	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		// Nothing to read
	}

	@Override
	protected void writeData(Writer writer) throws IOException, JSONException {
		// Because of the leading comma, this output forms valid JSON only when it follows an
		// earlier member.
		writer.write(',');
		// Encodes the section name and assign the array to it
		JSONDataAdapter.writeValue(writer, "listens");
		writer.write(":[");

		int size = mSongListened.size();
		for (int i = 0; i < size; ++i) {
			Listen listen = mSongListened.get(i);
			JSONObject listenJSON = new JSONObject();
			listenJSON.put("songId", listen.getListenSong().getServerId());
			listenJSON.put("endTime", listen.getEndTime());
			listenJSON.put("date", listen.getDate());
			listenJSON.put("timeZone", listen.getTimeZone());
			listenJSON.put("sourceType", listen.getSourceType());
			listenJSON.put("action", listen.getAction());
			listenJSON.put("mode", listen.getMode());

			writer.write(listenJSON.toString());

			// Commas go only between objects: with a size of 3, objects 0 and 1 each get one, and
			// an empty list yields "[]".
			if (i != size - 1) {
				writer.write(',');
			}
		}
		writer.write("]");
	}

	@Override
	protected String getMethodName() {
		return "upload_listens";
	}
}
