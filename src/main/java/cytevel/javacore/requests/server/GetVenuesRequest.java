/*
 * Asks the share endpoint for foursquare venues near a coordinate and reports the outcome as a
 * code plus a params map. writeData sends the network, method and coordinates. readData maps the
 * reply's own "code" field and, on success, groups the venues by type, while onError maps error
 * codes 300, 400, 401 and 500. Callers read getCode first, then getParams for a link or an error
 * message, or getVenues when the code is CODE_OK.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import org.json.JSONArray;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.models.Venue;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class GetVenuesRequest extends AbstractHttpRequest {

    public static final String URL_KEY = "url";
    public static final String ERROR_KEY = "error";

    /**
     * Null unless a reply with code 200 was parsed.
     */
    private HashMap<String, ArrayList<Venue>> mVenues;

    /**
     * Each outcome is a distinct bit (1, 2, 4), but only one is assigned at a time.
     */
    public static final int CODE_OK = 1;
    public static final int CODE_FAIL = 2;
    public static final int CODE_FOLLOW_LINK = 4;

    /**
     * Holds URL_KEY with the link to follow, or ERROR_KEY with the failure text.
     */
    private HashMap<Object, Object> _params = new HashMap<Object, Object>();
    /**
     * Stays 0, which matches none of the codes, when neither readData nor onError sets it, for
     * example for an error code with no case.
     */
    private int _code;
    double _geolat;
    double _geolong;

    public GetVenuesRequest(double latitude, double longtitude, JavaCore javaCore) {
        super(javaCore);
        _geolat = latitude;
        _geolong = longtitude;
    }

    @Override
    protected void writeData(Writer writer) throws IOException, JSONException {
        writer.write(',');
        JSONDataAdapter.writeParam(writer, "socialNetwork", "foursquare");
        writer.write(',');
        JSONDataAdapter.writeParam(writer, "method", "getVenues");
        writer.write(',');
        JSONDataAdapter.writeParam(writer, "geolat", _geolat);
        writer.write(',');
        JSONDataAdapter.writeParam(writer, "geolong", _geolong);
    }

    @Override
    protected void readData(JSONObject resultObject) throws IOException, JSONException {
        Integer code = resultObject.getInt("code");
        // 100 means follow a link, 200 means success, and any other value is a failure.
        switch (code) {
            case 100:
                _code = CODE_FOLLOW_LINK;
                JSONObject data = resultObject.getJSONObject("data");
                _params.put(URL_KEY, data.getString("url"));
                break;

            case 200: {
                _code = CODE_OK;
                parseVenues(resultObject.getJSONObject("data"));
                break;
            }

            default:
                _code = CODE_FAIL;
                // This path carries no server message, so the stored error value is the key string
                // itself.
                _params.put(ERROR_KEY, ERROR_KEY);
                break;
        }
    }

    /**
     * Builds a fresh map on every call, keyed by group "type"; two groups with the same type keep
     * only the later list.
     */
    private void parseVenues(JSONObject result) throws JSONException {
        mVenues = new HashMap<String, ArrayList<Venue>>();
        JSONArray groups = result.getJSONArray("groups");
        int l = groups.length();
        for (int i = 0; i < l; i++) {
            JSONObject group = groups.getJSONObject(i);
            JSONArray venues = group.getJSONArray("venues");
            int c = venues.length();
            ArrayList<Venue> venueList = new ArrayList<Venue>(c);
            for (int j = 0; j < c; j++) {
                JSONObject venue = venues.getJSONObject(j);
				Venue v = new Venue();
				v.setId(venue.getInt("id"));
            	v.setName(venue.getString("name"));
                v.setDistance(venue.getInt("distance"));
				venueList.add(v);
			}
			mVenues.put(group.getString("type"), venueList);
		}
	}

    @Override
    protected void onError(JSONObject errorObject) throws JSONException {
        super.onError(errorObject);
        // optInt gives 0 when "code" is absent, which matches no case, so _code keeps its earlier
        // value.
        Integer code = errorObject.optInt("code");
        if (code != null) {
            switch (code) {
                case 300: {
                    _code = CODE_FOLLOW_LINK;
                    JSONObject data = errorObject.getJSONObject("data");
                    // Backslashes are stripped from the link, so a\/b becomes a/b.
                    _params.put(URL_KEY, data.getString("url").replace("\\", ""));
                    break;
                }

                case 400:
                case 401:
                case 500: {
                    Log.e("", " here " + errorObject.getString("message"));
                    _code = CODE_FAIL;
                    _params.put(ERROR_KEY, errorObject.getString("message"));
                    break;
                }
            }
        }
    }

    public HashMap<String, ArrayList<Venue>> getVenues() {
        return mVenues;
    }

    @Override
    protected String getUrl() {
        // Sends this request to the share endpoint from JCProperties instead of the default one.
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
