package com.yahoo.player.host;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cytevel.javacore.hash.MurmurHash;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the product's web service, which cannot be had here, and for the outside hosts the
 * app names itself (the artist web API of ArtistInfo, the tracker of TrackerBeacon). One local HTTP
 * server (the JDK's com.sun.net.httpserver) on a free loopback port; runs reach it through the JVM
 * proxy setting (useAsProxy), so requests arrive naming the original hosts, and it dispatches on
 * host and path, answering as the request classes of cytevel.javacore.requests.server, the uploads,
 * CrashReporter, TrackerBeacon and ArtistInfo read it. It works on the catalogue stubs/catalogue.json:
 * accounts and challenges it checks, server ids it assigns (by title and artist, else new ones
 * whose audio it asks for), mood map and hot songs from the catalogue and the listens received,
 * artwork it paints, recognition by comparing per-window pitch signatures of the uploaded sample
 * with the songs' audio, venues, posts, reports and tracker events it keeps.
 */
public final class ServiceStandIn {

	public static final String API = "api.musicapp.example", ARTISTS = "wsapi1-pp.music.mud.yahoo.com",
			NEWS = "wsapi.us.music.yahoo.com", IMAGES = "d.yimg.com", TRACKER = "analytics.query.yahoo.com";
	private static final int CHALLENGE_SEED = 0x1a2b3c4d, PASSWORD_SEED = 439041101;
	/** The partner id and secret ArtistInfo signs its requests with. */
	private static final String PARTNER_ID = "YOUR_PARTNER_ID", PARTNER_SECRET = "YOUR_PARTNER_SECRET";
	private static final List<String> NETWORKS = List.of("facebook", "twitter", "foursquare", "lastfm");
	/** Signature: semitone bins from 110 Hz; at least MIN_WINDOWS tonal windows, MIN_SCORE of them matching. */
	private static final int BINS = 49, MIN_WINDOWS = 8;
	private static final double MIN_SCORE = 0.6, VENUE_RADIUS_M = 5000;

	private final JSONObject mCatalogue;
	private final Map<String, Song> mSongs = new LinkedHashMap<>();
	private final Map<String, String> mSongKeys = new HashMap<>(); // "title|artist" -> server id
	private final Map<String, User> mUsers = new LinkedHashMap<>();
	private final Map<String, JSONObject> mAccounts = new LinkedHashMap<>();
	private final Map<String, String[]> mUploadIds = new HashMap<>(); // upload id -> {user id, server id}
	private final Map<String, Integer> mCalls = new HashMap<>();
	private final List<JSONObject> mListens = new ArrayList<>(), mArtPrefs = new ArrayList<>(), mPosts = new ArrayList<>(),
			mEvents = new ArrayList<>(), mOptIns = new ArrayList<>(), mFiles = new ArrayList<>();
	private final List<Map<String, String>> mReports = new ArrayList<>();
	private final Random mRandom = new Random();
	private int mNextSongId = 1001, mNextUploadId = 1, mNextUserId = 1;
	private HttpServer mServer;
	private ExecutorService mPool;

	/** Starts the stand-in on stubs/catalogue.json (relative to the working folder). */
	public static ServiceStandIn start() throws IOException {
		return start(new File("stubs/catalogue.json"));
	}

	public static ServiceStandIn start(File catalogue) throws IOException {
		ServiceStandIn s = new ServiceStandIn(catalogue);
		s.mPool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "ServiceStandIn");
			t.setDaemon(true);
			return t;
		});
		s.mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.mServer.createContext("/", s::handle);
		s.mServer.setExecutor(s.mPool);
		// started from a daemon thread, so its dispatcher thread is a daemon too and never holds the JVM open
		Thread starter = new Thread(s.mServer::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return s;
	}

	private ServiceStandIn(File catalogue) throws IOException {
		File base = catalogue.getAbsoluteFile().getParentFile();
		try {
			mCatalogue = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), UTF_8));
			Map<String, JSONArray> art = new HashMap<>();
			for (JSONObject a : each(mCatalogue.getJSONArray("albums")))
				art.put(a.getString("title").toLowerCase(Locale.ROOT), a.getJSONArray("art"));
			for (JSONObject j : each(mCatalogue.getJSONArray("songs"))) {
				Song s = add(j.getString("id"), j.getString("title"), j.getString("artist"), j.getString("album"));
				s.genre = j.optString("genre");
				s.popularity = j.optDouble("popularity", 0);
				s.audio = j.has("audio") ? new File(base, j.getString("audio")) : null;
				s.tones = j.optString("tones", null);
				for (String m : strings(j.optJSONArray("moods")))
					s.moods.add(m);
				JSONArray colours = art.get(s.album.toLowerCase(Locale.ROOT));
				for (int i = 0; colours != null && i < colours.length(); i++)
					s.art.add("http://" + API + "/art/" + slug(s.album) + "-" + (i + 1) + ".png");
			}
			for (JSONObject a : each(mCatalogue.optJSONArray("accounts")))
				mAccounts.put(a.getString("account"), obj("password", MurmurHash.hash(a.getString("password").getBytes(UTF_8),
						PASSWORD_SEED), "e-mail", a.optString("e-mail")));
		} catch (JSONException e) {
			throw new IOException("bad catalogue " + catalogue + ": " + e.getMessage(), e);
		}
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** Points the JVM's HttpURLConnection at this server for every host but loopback. */
	public ServiceStandIn useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
		return this;
	}

	public void stop() {
		if (String.valueOf(port()).equals(System.getProperty("http.proxyPort"))) {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		mServer.stop(0);
		mPool.shutdownNow();
	}

	// ---- what it recorded, for tests

	/** How often a JSON-RPC method, or "upload:ACTION", "error", "tracker", "artist", "news", "image", "art", was asked. */
	public synchronized int calls(String what) {
		return mCalls.getOrDefault(what, 0);
	}

	/** Every listen received, as sent, plus "userId". */
	public synchronized List<JSONObject> listens() {
		return new ArrayList<>(mListens);
	}

	/** Every accepted artwork preference: userId, songId, url. */
	public synchronized List<JSONObject> artworkPreferences() {
		return new ArrayList<>(mArtPrefs);
	}

	/** The playlists a user last uploaded. */
	public synchronized JSONArray playlists(String userId) {
		User u = mUsers.get(userId);
		return u == null ? new JSONArray() : u.playlists;
	}

	/** Social posts kept: userId, socialNetwork, socialMsg, songs. */
	public synchronized List<JSONObject> posts() {
		return new ArrayList<>(mPosts);
	}

	/** Crash report forms received (product, product_version, api_version, source_code_revision, bug_report). */
	public synchronized List<Map<String, String>> crashReports() {
		return new ArrayList<>(mReports);
	}

	/** Tracker beacons received: time (seconds), space, page, action. */
	public synchronized List<JSONObject> trackerEvents() {
		return new ArrayList<>(mEvents);
	}

	/** send_email opt-ins: userId, account, e-mail, emailId. */
	public synchronized List<JSONObject> emailOptIns() {
		return new ArrayList<>(mOptIns);
	}

	/** File uploads received (previews, fingerprints, recognition samples): user, action, song, upload_id, bytes. */
	public synchronized List<JSONObject> fileUploads() {
		return new ArrayList<>(mFiles);
	}

	/** Account names and their e-mail addresses. */
	public synchronized Map<String, String> accounts() {
		Map<String, String> m = new LinkedHashMap<>();
		mAccounts.forEach((k, v) -> m.put(k, v.optString("e-mail")));
		return m;
	}

	/** The account a user id is signed in to, or null. */
	public synchronized String accountOf(String userId) {
		User u = mUsers.get(userId);
		return u == null ? null : u.account;
	}

	/** User ids that answered their challenge. */
	public synchronized List<String> users() {
		List<String> l = new ArrayList<>();
		mUsers.values().forEach(u -> { if (u.verified) l.add(u.id); });
		return l;
	}

	// ---- dispatch

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			java.net.URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			if (host.equals("127.0.0.1") || host.equals("localhost") || host.equals("null"))
				host = API;
			String url = "http://" + host + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
			byte[] body = ex.getRequestBody().readAllBytes();
			synchronized (this) {
				r = route(host, uri.getRawPath(), form(uri.getRawQuery()), body, ex.getRequestHeaders(), url);
			}
		} catch (Exception e) {
			r = text(500, "stand-in failed: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(r.body);
		}
	}

	private Reply route(String host, String path, Map<String, String> query, byte[] body, Headers headers, String url)
			throws Exception {
		switch (host) {
			case API:
				switch (path) {
					case "/json-rpc": return rpc(body, null);
					case "/service.php": return rpc(body, "send_email");
					case "/share": return rpc(body, "social");
					case "/upload": return upload(headers.getFirst("Content-Type"), body);
					case "/error": return report(body);
					case "/social/connect": return connect(query);
					default:
						if (path.startsWith("/art/"))
							return artwork(path.substring(5));
				}
				break;
			case ARTISTS:
			case NEWS:
				if (!signed(url, headers))
					return text(403, "missing or wrong partner signature");
				return host.equals(ARTISTS) ? artist(path, query) : news(path);
			case IMAGES:
				return artistImage(path, query);
			case TRACKER:
				if (path.equals("/v1/public/yql"))
					return beacons(query.get("q"));
				break;
		}
		return text(404, "nothing at http://" + host + path);
	}

	// ---- JSON-RPC: service_urls, share_urls, the e-mail URL

	private Reply rpc(byte[] body, String only) {
		Object id = null;
		try {
			JSONObject req = new JSONObject(new String(body, UTF_8));
			id = req.opt("id");
			String method = req.getString("method");
			JSONObject p = req.optJSONObject("params") != null ? req.getJSONObject("params") : new JSONObject();
			count(method);
			if (only != null ? !only.equals(method) : method.equals("send_email") || method.equals("social"))
				throw new Fault(-32601, "method " + method + " is not served at this address", null);
			User u = mUsers.get(p.optString("userId", ""));
			if (!method.equals("login") && (u == null || !u.verified))
				throw new Fault(1001, "unknown user id", null);
			JSONObject result = call(method, p, u);
			if (u != null && u.reassign.length() > 0) {
				result.put("reassign", u.reassign);
				u.reassign = new JSONArray();
			}
			return json(obj("jsonrpc", "2.0", "id", id, "result", result));
		} catch (Fault f) {
			JSONObject e = obj("code", f.code, "message", f.getMessage());
			if (f.data != null)
				put(e, "data", f.data);
			return json(obj("jsonrpc", "2.0", "id", id, "error", e));
		} catch (JSONException e) {
			return json(obj("jsonrpc", "2.0", "id", id, "error", obj("code", -32600, "message", "invalid request: " + e.getMessage())));
		}
	}

	private JSONObject call(String method, JSONObject p, User u) throws JSONException {
		switch (method) {
			case "login": return login(p, u);
			case "upload_songs": return uploadSongs(p.getJSONArray("songs"), u);
			case "get_mood_map": return moodMap(strings(p.optJSONArray("songs")));
			case "account_get_hot_songs": return hotSongs(u, p.optInt("hotSongsLimit", 50));
			case "get_artwork": return artworks(strings(p.optJSONArray("songs")), u);
			case "song_recognize": return recognize(p, u);
			case "social": return social(p, u);
			case "upload_playlists":
				u.playlists = p.getJSONArray("playlists");
				return new JSONObject();
			case "artwork_preference": {
				for (JSONObject pref : each(p.getJSONArray("preferences"))) {
					Song s = mSongs.get(pref.optString("songId"));
					if (s == null || !s.art.contains(pref.optString("url")))
						throw new Fault(-32602, "no artwork " + pref.optString("url") + " for song " + pref.optString("songId"), null);
					u.artPrefs.put(s.id, pref.getString("url"));
					mArtPrefs.add(obj("userId", u.id, "songId", s.id, "url", pref.getString("url")));
				}
				return new JSONObject();
			}
			case "upload_listens":
				for (JSONObject l : each(p.getJSONArray("listens"))) {
					mListens.add(put(new JSONObject(l.toString()), "userId", u.id));
					Song s = mSongs.get(l.optString("songId"));
					if (s != null) // a complete listen counts one, a skip takes half off
						s.listened += "complete".equals(l.optString("action")) ? 1 : "skip".equals(l.optString("action")) ? -0.5 : 0;
				}
				return new JSONObject();
			case "get_tags": {
				JSONObject tags = new JSONObject();
				for (String sid : strings(p.optJSONArray("songs")))
					if (mSongs.containsKey(sid))
						put(tags, sid, mSongs.get(sid).tags());
				return obj("songs", tags);
			}
			case "account_register": {
				String name = p.optString("account").trim();
				int password = p.getInt("password");
				JSONObject account = mAccounts.get(name);
				if (name.isEmpty())
					throw new Fault(3004, "an account name is needed", null);
				if (p.optBoolean("login")) {
					if (account == null)
						throw new Fault(3002, "no account " + name, null);
					if (account.getInt("password") != password)
						throw new Fault(3003, "wrong password", null);
				} else if (account != null) {
					throw new Fault(3001, "the account name " + name + " is taken", null);
				} else {
					mAccounts.put(name, obj("password", password, "e-mail", p.optString("e-mail")));
				}
				u.account = name;
				return obj("account", name);
			}
			case "account_change_password": {
				JSONObject account = u.account == null ? null : mAccounts.get(u.account);
				if (account == null)
					throw new Fault(3002, "not signed in to an account", null);
				if (account.getInt("password") != p.getInt("oldPassword"))
					throw new Fault(3003, "wrong password", null);
				account.put("password", p.getInt("newPassword"));
				return new JSONObject();
			}
			case "get_account_online_peers":
				if (u.account == null)
					throw new Fault(3002, "not signed in to an account", null);
				if (u.session == null)
					u.session = Long.toHexString(mRandom.nextLong());
				return obj("p2pSessionId", u.session, "peers", new JSONArray()); // no device peers here
			case "account_get_features":
				return new JSONObject();
			case "send_email":
				mOptIns.add(obj("userId", u.id, "account", u.account, "e-mail",
						u.account == null ? null : mAccounts.get(u.account).optString("e-mail"),
						"emailId", p.getString("emailId"), "service", p.optString("service")));
				return new JSONObject();
			default:
				throw new Fault(-32601, "no method " + method, null);
		}
	}

	private JSONObject login(JSONObject p, User u) throws JSONException {
		if (p.has("response")) {
			if (u == null || u.challenge == null)
				throw new Fault(1001, "unknown user id", null);
			boolean ok = p.getInt("response") == MurmurHash.hash(u.challenge.getBytes(UTF_8), CHALLENGE_SEED);
			u.challenge = null;
			if (!ok)
				throw new Fault(1002, "the response does not answer the challenge", null);
			u.verified = true;
			return obj("userId", u.id);
		}
		if (u == null) {
			u = new User("user-" + mNextUserId++ + "-" + Integer.toHexString(mRandom.nextInt(0x10000)));
			mUsers.put(u.id, u);
		}
		u.challenge = Long.toHexString(mRandom.nextLong());
		return obj("challenge", u.challenge, "userId", u.id);
	}

	/** Catalogue songs keep their ids; others get new ones, and their audio is asked for (full file at offset 0). */
	private JSONObject uploadSongs(JSONArray songs, User u) throws JSONException {
		JSONObject ids = new JSONObject(), uploads = new JSONObject();
		JSONArray wanted = new JSONArray();
		for (JSONObject j : each(songs)) {
			String key = key(j.optString("title"), j.optString("artist"));
			Song s = mSongs.get(mSongKeys.get(key));
			if (s == null)
				s = add(String.valueOf(mNextSongId++), j.optString("title"), j.optString("artist"), j.optString("album"));
			String up = "up-" + mNextUploadId++;
			mUploadIds.put(up, new String[] { u.id, s.id });
			u.library.add(s.id);
			put(ids, j.getString("localId"), s.id);
			put(uploads, j.getString("localId"), up);
			if (!s.hasAudio())
				wanted.put(up);
		}
		JSONObject r = obj("songsIds", ids, "songsUploadIds", uploads);
		if (wanted.length() > 0)
			put(r, "fingerprint", obj("part", wanted, "offset", 0, "length", 30));
		return r;
	}

	/** Moods holding any asked song; relations are distances in (valence, energy), keyed by index in the answer. */
	private JSONObject moodMap(List<String> asked) throws JSONException {
		List<JSONObject> moods = new ArrayList<>();
		List<JSONArray> members = new ArrayList<>();
		for (JSONObject m : each(mCatalogue.getJSONArray("moods"))) {
			JSONArray in = new JSONArray();
			mSongs.values().stream().filter(s -> asked.contains(s.id) && s.moods.contains(m.optString("name")))
					.sorted(Comparator.comparingDouble((Song s) -> -s.listened)).forEach(s -> in.put(s.id));
			if (in.length() > 0) {
				moods.add(m);
				members.add(in);
			}
		}
		JSONArray out = new JSONArray();
		for (int i = 0; i < moods.size(); i++) {
			JSONArray relations = new JSONArray();
			for (int j = 0; j < moods.size(); j++)
				relations.put(obj("mood", j, "relation", String.format(Locale.ROOT, "%.3f",
						Math.hypot(moods.get(i).getDouble("valence") - moods.get(j).getDouble("valence"),
								moods.get(i).getDouble("energy") - moods.get(j).getDouble("energy")))));
			out.put(obj("relations", relations, "songs", members.get(i)));
		}
		return obj("moods", out);
	}

	/** The user's own songs ranked by catalogue popularity plus the listens everyone sent. */
	private JSONObject hotSongs(User u, int limit) throws JSONException {
		List<Song> hot = new ArrayList<>();
		for (String id : u.library)
			if (mSongs.containsKey(id) && mSongs.get(id).heat() > 0)
				hot.add(mSongs.get(id));
		hot.sort(Comparator.comparingDouble((Song s) -> -s.heat()));
		JSONArray ids = new JSONArray(), weights = new JSONArray();
		for (Song s : hot.subList(0, Math.min(Math.max(limit, 0), hot.size()))) {
			ids.put(s.id);
			weights.put(s.heat() / hot.get(0).heat());
		}
		return obj("hotSongs", ids, "weights", weights);
	}

	/** Groups the asked songs by their artwork URLs, the user's preferred one first. */
	private JSONObject artworks(List<String> asked, User u) throws JSONException {
		Map<List<String>, JSONArray> groups = new LinkedHashMap<>();
		for (String id : asked) {
			Song s = mSongs.get(id);
			if (s == null || s.art.isEmpty())
				continue;
			List<String> urls = new ArrayList<>(s.art);
			String pref = u.artPrefs.get(id);
			if (pref != null && urls.remove(pref))
				urls.add(0, pref);
			groups.computeIfAbsent(urls, k -> new JSONArray()).put(id);
		}
		JSONArray out = new JSONArray();
		for (Map.Entry<List<String>, JSONArray> g : groups.entrySet()) {
			JSONArray urls = new JSONArray();
			g.getKey().forEach(url -> urls.put(obj("url", url)));
			out.put(obj("songIds", g.getValue(), "urls", urls));
		}
		return obj("artworks", out);
	}

	private JSONObject recognize(JSONObject p, User u) throws JSONException {
		Sample sample = u.samples.get(p.getString("songId"));
		if (sample == null)
			throw new Fault(2004, "no sample was uploaded as " + p.getString("songId"), null);
		int rate = p.optInt("frequency", sample.rate);
		boolean big = !"L".equalsIgnoreCase(p.optString("endian", sample.endian));
		short[] pcm = new short[sample.pcm.length / 2];
		for (int i = 0; i < pcm.length; i++) {
			int a = sample.pcm[2 * i] & 0xff, b = sample.pcm[2 * i + 1] & 0xff;
			pcm[i] = (short) (big ? a << 8 | b : b << 8 | a);
		}
		Song s = match(signature(pcm, rate), null);
		return s == null ? new JSONObject() : obj("song", s.tags());
	}

	private JSONObject social(JSONObject p, User u) throws JSONException {
		String network = p.optString("socialNetwork"), method = p.optString("method");
		if (!NETWORKS.contains(network))
			throw new Fault(400, "unknown social network " + network, null);
		JSONObject link = obj("url", "http://" + API + "/social/connect?network=" + network + "&user=" + u.id);
		boolean linked = u.linked.contains(network);
		switch (method) {
			case "getCredentials":
				if (!linked)
					throw new Fault(300, "sign in to " + network + " first", link);
				return obj("socialNetwork", network);
			case "getVenues": {
				if (!linked)
					return obj("code", 100, "data", link);
				double lat = p.getDouble("geolat"), lon = p.getDouble("geolong");
				Map<String, List<JSONObject>> byType = new LinkedHashMap<>();
				List<JSONObject> near = new ArrayList<>();
				for (JSONObject v : each(mCatalogue.optJSONArray("venues"))) {
					double d = metres(lat, lon, v.getDouble("lat"), v.getDouble("lon"));
					if (d <= VENUE_RADIUS_M)
						near.add(obj("id", v.getInt("id"), "name", v.getString("name"), "distance", (int) Math.round(d), "type", v.getString("type")));
				}
				near.sort(Comparator.comparingInt(v -> v.optInt("distance")));
				near.forEach(v -> byType.computeIfAbsent(v.optString("type"), k -> new ArrayList<>()).add(v));
				JSONArray groups = new JSONArray();
				byType.forEach((type, vs) -> groups.put(obj("type", type, "venues", new JSONArray(vs))));
				return obj("code", 200, "data", obj("groups", groups));
			}
			case "share": {
				if (!linked)
					throw new Fault(300, "sign in to " + network + " first", link);
				JSONArray songs = p.optJSONArray("songs");
				if (songs == null || songs.length() == 0)
					throw new Fault(400, "nothing to share", null);
				if (network.equals("twitter") && p.optString("socialMsg").length() > 140)
					throw new Fault(400, "the message is longer than 140 characters", null);
				for (JSONObject s : each(songs))
					if (network.equals("foursquare") && venue(s.optInt("vid", -1)) == null)
						throw new Fault(400, "no venue " + s.opt("vid"), null);
				mPosts.add(obj("userId", u.id, "socialNetwork", network, "socialMsg", p.optString("socialMsg", null), "songs", songs));
				return obj("posted", songs.length());
			}
			default:
				throw new Fault(400, "unknown social method " + method, null);
		}
	}

	/** The page a share's sign-in link opens: it links the network for that user. */
	private Reply connect(Map<String, String> q) {
		User u = mUsers.get(q.get("user"));
		if (u == null || !NETWORKS.contains(q.get("network")))
			return text(404, "unknown user or network");
		u.linked.add(q.get("network"));
		count("connect");
		return new Reply(200, "text/html; charset=utf-8", ("<html><body>" + q.get("network") + " is connected.</body></html>").getBytes(UTF_8));
	}

	// ---- upload_urls, error_urls

	private Reply upload(String contentType, byte[] body) throws Exception {
		Map<String, byte[]> f = multipart(contentType, body);
		if (f == null)
			return text(400, "expected multipart/form-data");
		String action = str(f, "action"), songId = str(f, "song");
		User u = mUsers.get(str(f, "user"));
		count("upload:" + action);
		if (u == null || !u.verified)
			return text(403, "unknown user");
		byte[] data = f.getOrDefault("data", new byte[0]);
		mFiles.add(obj("user", u.id, "action", action, "song", songId, "upload_id", str(f, "upload_id"), "bytes", data.length));
		if (action.equals("recognize")) {
			if (str(f, "media_type").equals("raw.gz"))
				data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
			u.samples.put(songId, new Sample(data, parse(str(f, "frequency"), 11025), str(f, "endian")));
			return text(200, "sample " + songId + " stored");
		}
		if (!action.equals("preview") && !action.equals("fingerprint"))
			return text(400, "unknown action " + action);
		Song s = mSongs.get(songId);
		if (s == null)
			return text(404, "no song " + songId);
		Audio a = decodeMp3(new ByteArrayInputStream(data));
		if (a == null)
			return text(400, "not MPEG audio");
		int[] sig = signature(a.pcm, a.rate);
		if (!s.hasAudio()) { // the first audio of a new song: a known song under other tags, or its own
			Song same = match(sig, s);
			if (same != null)
				merge(s, same);
			else
				s.sig = sig;
		}
		return text(200, action + " of " + songId + " stored");
	}

	/** A new song whose audio is a known song's: every upload of it is reassigned to the known id. */
	private void merge(Song from, Song to) {
		mUploadIds.forEach((up, owner) -> {
			if (owner[1].equals(from.id)) {
				owner[1] = to.id;
				User u = mUsers.get(owner[0]);
				u.reassign.put(obj("uploadId", up, "newId", to.id));
				u.library.remove(from.id);
				u.library.add(to.id);
			}
		});
		mSongKeys.replaceAll((k, v) -> v.equals(from.id) ? to.id : v);
		mSongs.remove(from.id);
	}

	private Reply report(byte[] body) {
		Map<String, String> f = form(new String(body, UTF_8));
		count("error");
		if (!f.containsKey("bug_report") || !f.containsKey("product"))
			return text(400, "a report needs product and bug_report");
		mReports.add(f);
		return text(200, "report " + mReports.size() + " received");
	}

	private Reply artwork(String name) throws JSONException {
		count("art");
		Matcher m = Pattern.compile("(.+)-(\\d+)\\.png").matcher(name);
		if (m.matches())
			for (JSONObject a : each(mCatalogue.getJSONArray("albums"))) {
				JSONArray art = a.getJSONArray("art");
				int n = Integer.parseInt(m.group(2));
				if (slug(a.getString("title")).equals(m.group(1)) && n >= 1 && n <= art.length())
					return new Reply(200, "image/png", png(200, 200, colour(art.getString(n - 1))));
			}
		return text(404, "no artwork " + name);
	}

	// ---- the artist web API and the tracker

	private boolean signed(String url, Headers h) throws Exception {
		Matcher m = Pattern.compile("\\.sig=([0-9a-fA-F]+)&\\.ts=(\\d+)").matcher(String.valueOf(h.getFirst("X-Yahoo-Music-Sig")));
		if (!(".pid=" + PARTNER_ID).equals(h.getFirst("X-Yahoo-Music")) || !m.matches())
			return false;
		byte[] md5 = MessageDigest.getInstance("MD5").digest((url + m.group(2) + PARTNER_ID + PARTNER_SECRET).getBytes());
		return new BigInteger(m.group(1), 16).equals(new BigInteger(1, md5));
	}

	private Reply artist(String path, Map<String, String> q) throws Exception {
		count("artist");
		Matcher byName = Pattern.compile("/artist/v1/item/urlname/([^/]+)").matcher(path);
		Matcher byId = Pattern.compile("/artist/v1/item/(\\d+)").matcher(path);
		if (byName.matches()) {
			String name = URLDecoder.decode(byName.group(1), "UTF-8");
			JSONObject found = new JSONObject();
			for (JSONObject a : each(mCatalogue.getJSONArray("artists")))
				if (slug(a.getString("name")).equals(name))
					put(found, "Artist", obj("id", a.getInt("id"), "name", a.getString("name")));
			return json(obj("Artists", found));
		}
		JSONObject a = byId.matches() ? artist(Integer.parseInt(byId.group(1))) : null;
		if (a == null)
			return text(404, "no artist at " + path);
		JSONObject out = obj("id", a.getInt("id"), "name", a.getString("name"));
		String response = q.getOrDefault("response", "main");
		if (response.equals("fullbio"))
			put(out, "FullBio", a.getJSONObject("bio"));
		if (response.equals("shortbio"))
			put(out, "ShortBio", obj("content", a.optString("shortBio")));
		return json(obj("Artists", obj("Artist", out)));
	}

	/** News as the service gave it: an array, a single object for one article, nothing for none. */
	private Reply news(String path) throws JSONException {
		count("news");
		Matcher m = Pattern.compile("/editorial/v1/news/list/artist/(\\d+)").matcher(path);
		JSONObject a = m.matches() ? artist(Integer.parseInt(m.group(1))) : null;
		if (a == null)
			return text(404, "no artist at " + path);
		JSONArray list = new JSONArray();
		for (JSONObject n : each(a.optJSONArray("news")))
			list.put(obj("id", n.getString("id"), "title", n.getString("title"), "source", n.getString("source"),
					"publishDate", n.getString("date") + "T09:00:00Z", "Html", obj("content", n.getString("content"))));
		JSONObject articles = new JSONObject();
		if (list.length() > 0)
			put(articles, "NewsArticle", list.length() == 1 ? list.get(0) : list);
		return json(obj("NewsArticles", articles));
	}

	private Reply artistImage(String path, Map<String, String> q) throws JSONException {
		count("image");
		Matcher m = Pattern.compile("/ec/image/v1/artist/(\\d+)").matcher(path);
		JSONObject a = m.matches() ? artist(Integer.parseInt(m.group(1))) : null;
		if (a == null)
			return text(404, "no artist image at " + path);
		Matcher size = Pattern.compile("(\\d+)x(\\d+)").matcher(q.getOrDefault("size", ""));
		int w = size.matches() ? Integer.parseInt(size.group(1)) : 0, h = size.matches() ? Integer.parseInt(size.group(2)) : 0;
		return new Reply(200, "image/png", png(w > 0 ? Math.min(w, 800) : 120, h > 0 ? Math.min(h, 800) : 120, colour(a.getString("color"))));
	}

	/** TrackerBeacon's statement: insert into appgw.tracking (beacons) values ('hexTime:0:space:page:action\n...'). */
	private Reply beacons(String q) {
		count("tracker");
		Matcher m = Pattern.compile("(?s)insert into appgw\\.tracking \\(beacons\\) values \\('(.*)'\\)").matcher(String.valueOf(q));
		if (!m.matches())
			return text(400, "not a beacon statement");
		int n = 0;
		for (String line : m.group(1).split("\n")) {
			String[] f = line.split(":", 5);
			if (f.length == 5 && f[0].matches("[0-9a-f]+")) {
				mEvents.add(obj("time", Long.parseLong(f[0], 16), "space", f[2], "page", f[3], "action", f[4]));
				n++;
			}
		}
		return json(obj("query", obj("count", n, "results", obj("result", "processed " + n + " beacons"))));
	}

	// ---- audio: per-window pitch signatures

	/** One value per 0.1 s (0.2 s windows): the strongest semitone bin, or -1 for silence and noise. */
	static int[] signature(short[] pcm, int rate) {
		int w = rate / 5, hop = rate / 10, n = pcm.length < w ? 0 : (pcm.length - w) / hop + 1;
		double[] coeff = new double[BINS], hann = new double[w];
		for (int k = 0; k < BINS; k++)
			coeff[k] = 2 * Math.cos(2 * Math.PI * 110 * Math.pow(2, k / 12.0) / rate);
		for (int j = 0; j < w; j++)
			hann[j] = 0.5 - 0.5 * Math.cos(2 * Math.PI * j / (w - 1));
		int[] sig = new int[n];
		for (int i = 0; i < n; i++) {
			double energy = 0, total = 0, best = 0;
			int bin = -1;
			for (int j = 0; j < w; j++)
				energy += (double) pcm[i * hop + j] * pcm[i * hop + j];
			for (int k = 0; k < BINS; k++) {
				double s1 = 0, s2 = 0;
				for (int j = 0; j < w; j++) {
					double s0 = pcm[i * hop + j] * hann[j] + coeff[k] * s1 - s2;
					s2 = s1;
					s1 = s0;
				}
				double power = s1 * s1 + s2 * s2 - coeff[k] * s1 * s2;
				total += power;
				if (power > best) {
					best = power;
					bin = k;
				}
			}
			// tonal: loud enough, and the strongest bin stands well above the others' mean
			sig[i] = Math.sqrt(energy / w) >= 100 && best >= 8 * (total - best) / (BINS - 1) ? bin : -1;
		}
		return sig;
	}

	/** The song whose signature best covers the sample's tonal windows at some offset, or null. */
	private Song match(int[] sample, Song exclude) {
		int tonal = 0;
		for (int v : sample)
			if (v >= 0)
				tonal++;
		Song found = null;
		double bestScore = 0;
		if (tonal < MIN_WINDOWS)
			return null;
		for (Song c : new ArrayList<>(mSongs.values())) {
			int[] t = c == exclude ? null : c.sig();
			for (int o = -sample.length + 1; t != null && o < t.length; o++) {
				int hits = 0;
				for (int i = Math.max(0, -o); i < sample.length && o + i < t.length; i++)
					if (sample[i] >= 0 && t[o + i] >= 0 && Math.abs(sample[i] - t[o + i]) <= 1)
						hits++;
				if (hits >= MIN_WINDOWS && (double) hits / tonal > bestScore) {
					bestScore = (double) hits / tonal;
					found = c;
				}
			}
		}
		return bestScore >= MIN_SCORE ? found : null;
	}

	static Audio decodeMp3(InputStream in) {
		try {
			Bitstream bs = new Bitstream(in);
			Decoder dec = new Decoder();
			short[] out = new short[1 << 16];
			int n = 0, rate = 0;
			for (Header h; (h = bs.readFrame()) != null; bs.closeFrame()) {
				SampleBuffer b = (SampleBuffer) dec.decodeFrame(h, bs);
				int ch = dec.getOutputChannels();
				rate = dec.getOutputFrequency();
				for (int i = 0; i < b.getBufferLength(); i += ch) {
					if (n == out.length)
						out = java.util.Arrays.copyOf(out, n * 2);
					out[n++] = b.getBuffer()[i];
				}
			}
			bs.close();
			return n == 0 ? null : new Audio(java.util.Arrays.copyOf(out, n), rate);
		} catch (Exception e) {
			return null;
		}
	}

	/** "Hz:seconds,..." as 22050 Hz PCM. */
	static Audio synth(String tones) {
		int rate = 22050;
		List<Short> l = new ArrayList<>();
		for (String step : tones.split(",")) {
			String[] f = step.trim().split(":");
			double hz = Double.parseDouble(f[0]);
			for (int i = 0; i < Double.parseDouble(f[1]) * rate; i++)
				l.add((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
		}
		short[] pcm = new short[l.size()];
		for (int i = 0; i < pcm.length; i++)
			pcm[i] = l.get(i);
		return new Audio(pcm, rate);
	}

	// ---- small helpers

	private Song add(String id, String title, String artist, String album) {
		Song s = new Song(id, title, artist, album);
		mSongs.put(id, s);
		mSongKeys.putIfAbsent(key(title, artist), id);
		return s;
	}

	private JSONObject artist(int id) throws JSONException {
		for (JSONObject a : each(mCatalogue.getJSONArray("artists")))
			if (a.getInt("id") == id)
				return a;
		return null;
	}

	private JSONObject venue(int id) throws JSONException {
		for (JSONObject v : each(mCatalogue.optJSONArray("venues")))
			if (v.getInt("id") == id)
				return v;
		return null;
	}

	private void count(String what) {
		mCalls.merge(what, 1, Integer::sum);
	}

	private static String key(String title, String artist) {
		return title.trim().toLowerCase(Locale.ROOT) + "|" + artist.trim().toLowerCase(Locale.ROOT);
	}

	/** As ArtistInfo names an artist: lower case, runs of blanks as one hyphen. */
	private static String slug(String name) {
		return name.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", "-");
	}

	private static double metres(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static int colour(String hex) {
		return Integer.parseInt(hex.replace("#", ""), 16);
	}

	private static int parse(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONObject put(JSONObject o, String k, Object v) {
		try {
			return o.put(k, v);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static List<JSONObject> each(JSONArray a) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(a.getJSONObject(i));
		return l;
	}

	private static List<String> strings(JSONArray a) {
		List<String> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			if (!a.isNull(i))
				l.add(a.optString(i));
		return l;
	}

	private static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : s == null ? new String[0] : s.split("&"))
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		return m;
	}

	/** The parts of a multipart/form-data body by name, or null if it is not one. */
	private static Map<String, byte[]> multipart(String contentType, byte[] body) {
		Matcher b = Pattern.compile("multipart/form-data;\\s*boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
		if (!b.find())
			return null;
		byte[] delimiter = ("--" + b.group(1)).getBytes(UTF_8), next = ("\r\n--" + b.group(1)).getBytes(UTF_8);
		Map<String, byte[]> parts = new HashMap<>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 2 <= body.length && body[at + delimiter.length] != '-') {
			int head = at + delimiter.length + 2, start = indexOf(body, "\r\n\r\n".getBytes(UTF_8), head), end;
			if (start < 0 || (end = indexOf(body, next, start + 4)) < 0)
				return null;
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, head, start - head, UTF_8));
			if (name.find())
				parts.put(name.group(1), java.util.Arrays.copyOfRange(body, start + 4, end));
			at = end + 2;
		}
		return parts;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static String str(Map<String, byte[]> form, String name) {
		return form.containsKey(name) ? new String(form.get(name), UTF_8) : "";
	}

	/** A w x h PNG of diagonal stripes in the colour and a darker shade of it. */
	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
			int dark = (rgb >> 1) & 0x7f7f7f;
			for (int y = 0; y < h; y++) {
				raw.write(0);
				for (int x = 0; x < w; x++) {
					int c = (x + y) / 16 % 2 == 0 ? rgb : dark;
					raw.write(c >> 16);
					raw.write(c >> 8);
					raw.write(c);
				}
			}
			ByteArrayOutputStream z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				raw.writeTo(d);
			}
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(UTF_8));
		crc.update(data);
		d.writeInt(data.length);
		d.write(type.getBytes(UTF_8));
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private static Reply json(JSONObject o) {
		return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(UTF_8));
	}

	private static Reply text(int status, String s) {
		return new Reply(status, "text/plain; charset=utf-8", (s + "\n").getBytes(UTF_8));
	}

	private record Reply(int status, String type, byte[] body) {}

	record Audio(short[] pcm, int rate) {}

	private record Sample(byte[] pcm, int rate, String endian) {}

	private static final class Fault extends RuntimeException {
		final int code;
		final JSONObject data;

		Fault(int code, String message, JSONObject data) {
			super(message);
			this.code = code;
			this.data = data;
		}
	}

	private static final class User {
		final String id;
		boolean verified;
		String challenge, account, session;
		final Set<String> library = new LinkedHashSet<>(), linked = new HashSet<>();
		final Map<String, String> artPrefs = new HashMap<>();
		final Map<String, Sample> samples = new HashMap<>();
		JSONArray playlists = new JSONArray(), reassign = new JSONArray();

		User(String id) {
			this.id = id;
		}
	}

	private static final class Song {
		final String id, title, artist, album;
		final List<String> moods = new ArrayList<>(), art = new ArrayList<>();
		String genre = "", tones;
		File audio;
		double popularity, listened;
		int[] sig;

		Song(String id, String title, String artist, String album) {
			this.id = id;
			this.title = title;
			this.artist = artist;
			this.album = album;
		}

		boolean hasAudio() {
			return sig != null || audio != null || tones != null;
		}

		/** Worked out from the audio once, when first compared. */
		int[] sig() {
			if (sig == null && (audio != null || tones != null)) {
				Audio a = null;
				if (tones != null)
					a = synth(tones);
				else
					try (InputStream in = new FileInputStream(audio)) {
						a = decodeMp3(in);
					} catch (IOException e) {
						// an unreadable file leaves the song without a signature
					}
				sig = a == null ? new int[0] : signature(a.pcm, a.rate);
			}
			return sig;
		}

		double heat() {
			return popularity + listened;
		}

		JSONObject tags() {
			return obj("title", title, "songId", id, "artist", artist, "album", album);
		}
	}
}
