/*
 * Fetches artist data from a music web service over HTTP: an artist name is first resolved to a
 * numeric id, and that id then selects JSON details, a filtered news list or a scaled promotional
 * image. Every JSON request is opened through initUrlConnection, which adds a partner header and a
 * signature that getSignature builds from the exact request URL and the current time. Each
 * response is read whole into a string and parsed with org.json. The stream and connection are
 * closed in finally blocks. Name-based lookups return null when the name search finds no artist.
 */
package com.yahoo.yahoo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.yahoo.model.ArtistNewsItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import cytevel.javacore.logger.Log;
import cytevel.javacore.utils.IOUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * This is example about how to use different Yahoo web services to provide
 * artist information
 */
public class ArtistInfo {
	/**
	 * Artist's promotional image. Parameters: artist id, width and height of
	 * the image
	 */
	private static final String ARTIST_IMAGE_URL = "http://d.yimg.com/ec/image/v1/artist/%s?size=%sx%s";

	/** response parameters for artist information requests */
	public static final String PARAMETER_MAIN = "main";
	/**
	 * Values for the response query parameter of the by-id request; getArtistInfo(int, String)
	 * appends them as "&response=<value>".
	 */
	public static final String PARAMETER_FULLTBIO = "fullbio";
	public static final String PARAMETER_SHORTBIO = "shortbio";
	/** specify to add news information to artist information */
	public static final String PARAMETER_NEWS = "news";

	/** get detail information about artist by artist id */
	private static final String ARTIST_BY_ID_URL = "http://wsapi1-pp.music.mud.yahoo.com/artist/v1/item/%d?output=json";

	/** get artist information (id, name, description) by artist name */
	private static final String ARTIST_SEARCH_URL = "http://wsapi1-pp.music.mud.yahoo.com/artist/v1/item/urlname/%s?output=json";

	/**
	 * Get latest artist news
	 */
	private static final String ARTIST_BY_ID_NEWS = "http://wsapi.us.music.yahoo.com/editorial/v1/news/list/artist/%d"
			+ "?response=fulltext&output=json";

	private static final String PARTNER_ID = "YOUR_PARTNER_ID";
	private static final String PARTNER_SECRET = "YOUR_PARTNER_SECRET";

	/**
	 * Entries are lowercase because they are compared with equals against the lowercased source,
	 * so "AP" is accepted and "AP Wire" is not.
	 */
	private static String[] LEGAL_NEWS_PROVIDERS = { "ap", "reuters", "yahoo news", "yahoo" };

	/**
	 * Hex of an MD5 digest over the URL, timestamp, partner id and secret joined in that order,
	 * encoded with the platform default charset; the url must be the same string that is opened,
	 * or the signature will not match the request.
	 */
	private String getSignature(String url, long timeStamp) throws NoSuchAlgorithmException {
		final MessageDigest digest = MessageDigest.getInstance("MD5");
		final byte[] bs = digest.digest(String.format("%s%s%s%s", url, timeStamp, PARTNER_ID, PARTNER_SECRET)
				.getBytes());
		return IOUtil.toHex(bs);
	}

	private HttpURLConnection initUrlConnection(String surl) throws IOException, NoSuchAlgorithmException {
		// Taken once so the signature and the .ts value in the header carry the same timestamp.
		final long timeStamp = System.currentTimeMillis();
		URL url = new URL(surl);
		HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
		urlConn.setRequestMethod("GET");
		urlConn.setDoOutput(true);
		// set header, important
		urlConn.setRequestProperty("X-Yahoo-Music", String.format(".pid=%s", PARTNER_ID));
		// set signature, important. all request must have signature
		final String signature = getSignature(surl, timeStamp);
		urlConn.setRequestProperty("X-Yahoo-Music-Sig", String.format(".sig=%s&.ts=%s", signature, timeStamp));
		return urlConn;
	}

	public JSONObject getArtistInfo(String artist) throws IOException, NoSuchAlgorithmException, JSONException {
		return getArtistInfo(artist, PARAMETER_MAIN);
	}

	/**
	 * Costs two signed requests: the name lookup, then the detail request by id.
	 */
	public JSONObject getArtistInfo(String artist, String parameter) throws IOException, NoSuchAlgorithmException,
			JSONException {
		Integer id = getArtistId(artist);
		if (id != null) {
			return getArtistInfo(id, parameter);
		} else {
			return null;
		}
	}

	/**
	 * Unlike the JSON requests, this one is sent without signature headers. It returns null after
	 * an IOException, and also when BitmapFactory cannot decode the bytes.
	 */
	public Bitmap getArtisImage(Integer artistId, int w, int h) {
		InputStream in = null;
		HttpURLConnection urlConn = null;
		try {
			String url = String.format(ARTIST_IMAGE_URL, artistId, w, h);
			final URL imageUrl = new URL(url);
			urlConn = (HttpURLConnection) imageUrl.openConnection();
			in = urlConn.getInputStream();
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buff = new byte[1024];
			int len;
			// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
			while ((len = in.read(buff)) > 0) {
				bos.write(buff, 0, len);
			}
			byte[] data = bos.toByteArray();

			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
		return null;
	}

	public JSONObject getArtistInfo(int artistId, String parameter) throws IOException, NoSuchAlgorithmException,
			JSONException {
		InputStream in = null;
		HttpURLConnection urlConn = null;
		try {
			String url = String.format(ARTIST_BY_ID_URL, artistId);
			// A null parameter leaves the URL without a response value; "fullbio" appends
			// "&response=fullbio" after "?output=json".
			if (parameter != null) {
				url += String.format("&response=%s", parameter);
			}
			urlConn = initUrlConnection(url);

			in = urlConn.getInputStream();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			final String response = IOUtil.readResponseAsString(reader);
			final JSONObject jobject = new JSONObject(response);
			// optJSONObject yields null rather than throwing, so a response whose Artists object
			// lacks Artist returns null.
			return jobject.optJSONObject("Artists").optJSONObject("Artist");
		} finally {
			if (in != null)
				in.close();

			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
	}

	public Integer getArtistId(String artist) throws IOException, NoSuchAlgorithmException, JSONException {

		InputStream in = null;
		HttpURLConnection urlConn = null;
		try {
			// The name is trimmed, lowercased, and each whitespace run becomes one hyphen before
			// URL encoding, so "  Daft  Punk " becomes "daft-punk".
			urlConn = initUrlConnection(String.format(ARTIST_SEARCH_URL,
					URLEncoder.encode(artist.trim().toLowerCase().replaceAll("\\s+", "-"))));

			in = urlConn.getInputStream();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			final String response = IOUtil.readResponseAsString(reader);
			final JSONObject jobject = new JSONObject(response);
			final JSONObject artistObj = jobject.optJSONObject("Artists").optJSONObject("Artist");
			if (artistObj == null)
				return null;
			// Unlike the opt calls above, getInt throws JSONException when id is missing or not
			// numeric.
			return artistObj.getInt("id");
		} finally {
			if (in != null)
				in.close();
			if (urlConn != null)
				urlConn.disconnect();
		}
	}

	public ArrayList<ArtistNewsItem.ArtistNews> getArtistNews(int id) throws NoSuchAlgorithmException, IOException,
			JSONException {
		InputStream in = null;
		HttpURLConnection urlConn = null;
		try {
			final String url = String.format(ARTIST_BY_ID_NEWS, id);
			urlConn = initUrlConnection(url);
			in = urlConn.getInputStream();
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			final String response = IOUtil.readResponseAsString(reader);
			final JSONObject jsnoObject = new JSONObject(response);

			final ArrayList<ArtistNewsItem.ArtistNews> result = new ArrayList<ArtistNewsItem.ArtistNews>();
			// getJSONObject throws if the response has no NewsArticles object, so the whole call
			// fails instead of returning an empty list.
			final JSONObject news_articles = jsnoObject.getJSONObject("NewsArticles");

			JSONArray news_array = null;
			try {
				// NewsArticle may arrive as an array or as a single object; a single object is
				// wrapped in a one-element array, and if neither form parses, news_array stays
				// null and an empty list is returned.
				news_array = news_articles.getJSONArray("NewsArticle");
			} catch (JSONException e) {
				// try to parse case when we have single article
				try {
					JSONObject o = news_articles.getJSONObject("NewsArticle");
					news_array = new JSONArray();
					news_array.put(o);
				} catch (JSONException e2) {
				}
				;
			}
			;

			// in case we have news result
			if (news_array != null) {
				int count = news_array.length();
				// Only the leading yyyy-MM-dd part of publishDate is parsed, because the substring
				// below keeps the first 10 characters and drops any time portion.
				final SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd");

				for (int i = 0; i < count; ++i) {
					final JSONObject n = news_array.getJSONObject(i);
					final String source = n.getString("source");
					final String lowerSource = source.toLowerCase();

					// we are intrested in legal news sources only
					boolean isLegal = false;
					// ORs the result over every provider, so a single exact match makes the source
					// legal.
					for (int j = 0; j < LEGAL_NEWS_PROVIDERS.length; ++j)
						isLegal |= LEGAL_NEWS_PROVIDERS[j].equals(lowerSource);
					if (!isLegal)
						continue;

					final ArtistNewsItem.ArtistNews artistNews = new ArtistNewsItem.ArtistNews();
					artistNews.setSource(source);
					// These getString calls throw JSONException when a field is missing, ending
					// the whole call rather than skipping the item.
					artistNews.setId(n.getString("id"));
					artistNews.setTitle(n.getString("title"));

					final String date = n.getString("publishDate");

					try {
						// On a ParseException the date stays unset, but the item is still added to
						// the result.
						artistNews.setDate(input.parse(date.substring(0, 10)));
					} catch (ParseException e) {
						// seems to be broken date in provided item. It's not
						// critical to show it. Just skip it
						Log.e("ArtistNewsSource", e);
					}

					// The body comes from the nested Html object's content string.
					final JSONObject content = n.getJSONObject("Html");
					artistNews.setBody(content.getString("content"));

					result.add(artistNews);
				}
			}

			// Returns an empty list when no articles parse or none come from a listed provider.
			return result;
		} finally {
			// Runs on both success and exception paths, so the stream and connection are released
			// even when parsing throws.
			if (in != null)
				in.close();

			if (urlConn != null) {
				urlConn.disconnect();
			}
		}
	}
}
