/*
 * Calls the "social" method at the share URL to get credentials for the named network. The outcome
 * is summed up in getCode. CODE_OK means a result came back. CODE_FOLLOW_LINK, with a URL in the
 * params, means server code 300. CODE_FAIL, with the error message in the params, means code 400,
 * 401 or 500. Other outcomes leave the code at 0. getParams is meant to be read after execute.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;

public class GetCredentialsRequest extends AbstractHttpRequest {
	
	private int _code;
	public String _network;
	
	private HashMap<Object, Object> _params;
	
	public final static String FACEBOOK = "facebook";
	public final static String TWITTER = "twitter";
	public final static String LASTFM = "lastfm";
	public final static String URL_KEY = "url";
	public final static String ERROR_KEY = "error";
	
	public final static int CODE_OK = 1;
	public final static int CODE_FAIL = 2;
	public final static int CODE_FOLLOW_LINK = 4;
	
	public GetCredentialsRequest(String network, JavaCore javaCore) {
		super(javaCore);
		_params = new HashMap<Object, Object>();
		_network = network;
	}
	
	@Override
	protected void writeData(Writer writer) throws IOException, JSONException {
		writer.write(',');
		
		// The social fields are written only when a network name was given.
		if(_network != null) {
			JSONDataAdapter.writeParam(writer, "socialNetwork", _network);
			
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "method", "getCredentials");
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "socialMsg", "");
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "songs", ":[]");
			writer.write(',');
			JSONDataAdapter.writeParam(writer, "mobile", Boolean.valueOf(true));
		}
		
	}
	
	@Override
	protected void readData(JSONObject resultObject) throws IOException, JSONException {
		_code = CODE_OK;
	}
	
	@Override
	protected void onError(JSONObject errorObject) throws JSONException {
		// The base handler runs first, reading "code" with getInt, so a missing code throws there
		// before this switch is reached.
		super.onError(errorObject);
		Integer
			code = errorObject.optInt("code");
		
		if(code != null) {
			switch(code.intValue()) {
				case 300:
					_code = CODE_FOLLOW_LINK;
					JSONObject
						data = errorObject.getJSONObject("data");
					_params.put(URL_KEY, data.getString("url").replace("\\", ""));
					break;
				case 400:
				case 401:
				case 500:
					_code = CODE_FAIL;
					// getString throws when "message" is missing, which ends error handling with
					// execute returning false.
					_params.put(ERROR_KEY, errorObject.getString("message"));
					break;
				default:
					break;
			}
		}
	}
	
	@Override
	protected String getUrl() {
		return JCProperties.getShareUrl();
	}
	
	@Override
	protected String getMethodName() {
		return "social";
	}
	
	public int getCode() {
		return _code;
	}
	
	public HashMap<Object, Object> getParams() {
		return _params;
	}
	
}
