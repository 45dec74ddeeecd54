/*
 * Posts one or more songs to a social network through the share endpoint. The network name and
 * optional message for the whole request come from the first ShareSong. Every song then writes
 * itself into a "songs" array through ShareSong.writeData, and each subclass adds its own fields
 * through writeSongData. The outcome is a code plus a params map, as in the venue request:
 * readData marks success, onError maps 300 to a link to follow, and 400, 401 and 500 to an error
 * message. Every song class stays abstract, so the caller's subclass supplies getMessage.
 */
package cytevel.javacore.requests.server;

import cytevel.javacore.JavaCore;
import cytevel.javacore.JavaCoreRuntimeException;
import cytevel.javacore.json.JSONDataAdapter;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.models.Venue;
import cytevel.javacore.properties.JCProperties;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class PostToSocialNetworkRequest extends AbstractHttpRequest {

    public static final String URL_KEY = "url";
    public static final String ERROR_KEY = "error";

    public static final int CODE_OK = 1;
    public static final int CODE_FAIL = 2;
    public static final int CODE_FOLLOW_LINK = 4;

    /**
     * Holds URL_KEY with the link to follow, or ERROR_KEY with the server's message.
     */
    private HashMap<Object, Object> _params = new HashMap<Object, Object>();
    /**
     * Stays 0, which is none of the codes, until readData or a handled error code sets it.
     */
    private int _code;
    private final ArrayList<ShareSong> _songs;

    public PostToSocialNetworkRequest(ArrayList<ShareSong> songs, JavaCore javaCore) {
        super(javaCore);
        _songs = songs;
        // An empty list throws JavaCoreRuntimeException, and a null list throws
        // NullPointerException from isEmpty, so writeData can always read element 0.
        if (songs.isEmpty()) {
            throw new JavaCoreRuntimeException("songs can not be null");
        }
    }

    @Override
    protected void writeData(Writer writer) throws IOException, JSONException {
        writer.write(',');
        // Only the first song's network name and message are sent, and they apply to the whole
        // batch.
        JSONDataAdapter.writeParam(writer, "socialNetwork", _songs.get(0).getSocialNetworkName());
        writer.write(',');
        JSONDataAdapter.writeParam(writer, "method", "share");
        writer.write(',');
        // When the message is null, socialMsg and its comma are both left out, so the separators
        // stay balanced.
        if (_songs.get(0).getMessage() != null) {
            JSONDataAdapter.writeParam(writer, "socialMsg", _songs.get(0).getMessage());
            writer.write(',');
        }
        // With two songs this produces "songs":[{...},{...}], each object written by the song
        // itself.
        writer.write("\"songs\":[");
        int l = _songs.size();
        for (int i = 0; i < l; i++) {
            ShareSong song = _songs.get(i);
            song.writeData(writer);
            if (i < l - 1) {
                writer.write(',');
            }
        }
        writer.write(']');
    }

    @Override
    protected void readData(JSONObject resultObject) throws IOException, JSONException {
        // Any successful reply counts as CODE_OK; its body is not read.
        _code = CODE_OK;
    }

    @Override
    protected void onError(JSONObject errorObject) throws JSONException {
        super.onError(errorObject);
        // optInt gives 0 when "code" is absent, which matches no case, so _code stays as it was.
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
                    _code = CODE_FAIL;
                    _params.put(ERROR_KEY, errorObject.getString("message"));
                    break;
                }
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

    /**
     * Supplies the song fields every share writes; when getServerId returns null, songId is left
     * out.
     */
    public interface Share {

        public String getArtistName();

        public String getSongName();

        public String getAlbumName();

        public String getServerId();
    }

    /**
     * Template for one entry of the songs array: writeData writes the common fields and then calls
     * writeSongData. The common part ends without a trailing comma, so each extra field must start
     * with its own.
     */
    public static abstract class ShareSong {

        private Share _share;

        public ShareSong(Share share) {
            _share = share;
        }

        /**
         * Writes a braced object with action, artist, album, title, an optional songId, and then
         * the subclass's fields.
         */
        protected void writeData(Writer writer) throws IOException {
            writer.write('{');
            JSONDataAdapter.writeParam(writer, "action", getSocialNetworkAction());
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "artist", _share.getArtistName());
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "album", _share.getAlbumName());
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "title", _share.getSongName());
            if (_share.getServerId() != null) {
                writer.write(',');
                JSONDataAdapter.writeParam(writer, "songId", _share.getServerId());
            }
            writeSongData(writer);
            writer.write('}');
        }

        protected abstract void writeSongData(Writer writer) throws IOException;

        /**
         * Read from the first song only, as the request's socialNetwork value.
         */
        protected abstract String getSocialNetworkName();

        protected abstract String getSocialNetworkAction();

        /**
         * Read from the first song only; a null return leaves socialMsg out of the request.
         */
        protected abstract String getMessage();
    }

    /**
     * Adds no fields of its own; its action is always "share".
     */
    public static abstract class FacebookSong extends ShareSong {

        public FacebookSong(Share share) {
            super(share);
        }

        @Override
        protected void writeSongData(Writer writer) {
        }

        @Override
        protected String getSocialNetworkName() {
            return "facebook";
        }

        @Override
        protected String getSocialNetworkAction() {
            return "share";
        }
    }

    /**
     * Adds no fields of its own; its action is always "share".
     */
    public static abstract class TwitterSong extends ShareSong {

        public TwitterSong(Share share) {
            super(share);
        }

        @Override
        protected void writeSongData(Writer writer) {
        }

        @Override
        protected String getSocialNetworkName() {
            return "twitter";
        }

        @Override
        protected String getSocialNetworkAction() {
            return "share";
        }
    }

    /**
     * Adds the action, start timestamp, length and an optional love flag to the common fields.
     */
    public static abstract class LastfmSong extends ShareSong {

        public static final String ACTION_NOW_PLAYING = "now_playing";
        public static final String ACTION_SCROBBLE = "scrobble";
        private String _action;
        private long _timeStamp;
        private int _length;
        /**
         * Boxed so that unset (null) can be told apart from false; love is written only after
         * setLove has been called.
         */
        private Boolean _love = null;

        public LastfmSong(Share share, String action, long startTimeStamp, int length) {
            super(share);
            _action = action;
            _timeStamp = startTimeStamp;
            _length = length;
        }

        public void setLove(boolean love) {
            _love = love;
        }

        @Override
        protected void writeSongData(Writer writer) throws IOException {
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "action", _action);
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "startTimestamp", _timeStamp);
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "length", _length);
            if (_love != null) {
                writer.write(',');
                JSONDataAdapter.writeParam(writer, "love", _love);
            }
        }

        @Override
        protected String getSocialNetworkName() {
            return "lastfm";
        }

        @Override
        protected String getSocialNetworkAction() {
            // The action given to the constructor, such as ACTION_NOW_PLAYING or ACTION_SCROBBLE,
            // is used as the entry's action.
            return _action;
        }
    }

    /**
     * Adds the venue id and the coordinates to the common fields.
     */
    public static abstract class FourSquare extends ShareSong {

        private Venue _venue;
        private double _lat;
        private double _long;

        public FourSquare(Share share, Venue venue, double latitude, double longtitude) {
            super(share);
            _venue = venue;
            _lat = latitude;
            _long = longtitude;
        }

        @Override
        protected void writeSongData(Writer writer) throws IOException {
            writer.write(',');
            // A null venue is only caught here, at write time, as a NullPointerException; the
            // constructor does not check it.
            JSONDataAdapter.writeParam(writer, "vid", _venue.getId());
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "geolat", _lat);
            writer.write(',');
            JSONDataAdapter.writeParam(writer, "geolong", _long);
        }

        @Override
        protected String getSocialNetworkName() {
            return "foursquare";
        }

        @Override
        protected String getSocialNetworkAction() {
            return "share";
        }
    }
}
