/*
 * Holds process-wide settings in public static fields, which initialize fills from a
 * java.util.Properties object and which other code reads directly or through the URL getters.
 * initialize has to run before any reader. Until it does, CLIENT_NAME and the URL fields are null
 * and the numeric and boolean fields keep their Java defaults of zero and false. The same call can
 * also install a logger named by class in the properties.
 */
package cytevel.javacore.properties;

import cytevel.javacore.JavaCoreRuntimeException;
import cytevel.javacore.logger.ILogger;
import cytevel.javacore.logger.Log;

import java.util.Properties;

public final class JCProperties {
	
	public static String
		CLIENT_NAME,
		MOODMAP_FILE = "/cytevel/moods/moodmap3.dat",
		SEARCH_FILE = "/cytevel/search/search.dat",
		CATALOG_FILE = "/cytevel/catalog.json",
		ARTWORK_SAVE_DIR = "/cytevel/artwork/",
		RECOGNIZED_SAVE_DIR = "/cytevel/recognized/";
	
	public static boolean
		DEBUG;
	
	public static int
		PREVIEW_TIMEOUT,
		ARTWORK_TIMEOUT;
	
	private static final String
		CLIENT_NAME_KEY = "client_name",
		DEBUG_KEY = "debug",
		LOGGER_KEY = "logger",
		SERVICE_URLS_KEY = "service_urls",
		ERROR_URLS_KEY = "error_urls",
		UPLOAD_URLS_KEY = "upload_urls",
		SHARE_URL_KEY = "share_urls",
		P2P_URL_KEY = "p2p_url",
		PREVIEW_UPLOAD_TIMEOUT_KEY = "upload_time_out",
		ARTWORK_TIMEOUT_KEY = "download_artwork_timeout",
		ENABLE_INDEX_TABLES_KEY = "index_tables",
		SONG_IMPORT_BATCH_SIZE_KEY = "import_songs_batch_size";
	
	public static int
		SONG_IMPORT_BATCH_SIZE;
	
	public static boolean
		ENABLE_INDEX_TABLE;
	
	private static String
		SERVICE_URLS,
		ERROR_URLS,
		UPLOAD_URLS,
		SHARE_URL,
		P2P_URL;
	
	private JCProperties() { }
	
	public static void initialize(final Properties properties) {
		CLIENT_NAME = properties.getProperty(CLIENT_NAME_KEY);
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing key or any
		// other text leaves debugging off.
		DEBUG = Boolean.valueOf(properties.getProperty(DEBUG_KEY, "false"));
		// parseInt throws NumberFormatException for a non-numeric value, which stops initialize
		// before the URL fields are set; a missing key falls back to 10, and the artwork timeout
		// falls back to 2.
		PREVIEW_TIMEOUT = Integer.parseInt(properties.getProperty(PREVIEW_UPLOAD_TIMEOUT_KEY, "10"));
		ARTWORK_TIMEOUT = Integer.parseInt(properties.getProperty(ARTWORK_TIMEOUT_KEY, "2"));
		SERVICE_URLS = properties.getProperty(SERVICE_URLS_KEY);
		ERROR_URLS = properties.getProperty(ERROR_URLS_KEY);
		UPLOAD_URLS = properties.getProperty(UPLOAD_URLS_KEY);
		SHARE_URL = properties.getProperty(SHARE_URL_KEY);
		P2P_URL = properties.getProperty(P2P_URL_KEY);
		
		// An absent key and any value other than "true" (in any case) both leave index tables
		// disabled.
		if(properties.containsKey(ENABLE_INDEX_TABLES_KEY)) {
			ENABLE_INDEX_TABLE = Boolean.parseBoolean(properties.getProperty(ENABLE_INDEX_TABLES_KEY));
		} else {
			ENABLE_INDEX_TABLE = false;
		}
		// Defaults to 256 when the key is missing; a non-numeric value throws just as the timeouts
		// do.
		SONG_IMPORT_BATCH_SIZE = Integer.parseInt(properties.getProperty(SONG_IMPORT_BATCH_SIZE_KEY, "256"));
		
		String logger = properties.getProperty(LOGGER_KEY);
		
		// Without a logger key, whatever logger Log already holds stays in place.
		if(logger != null) {
			try {
				// The named class needs an accessible no-argument constructor. The three checked
				// failures are rethrown as JavaCoreRuntimeException, while a class that does not
				// implement ILogger fails with ClassCastException at the assignment below.
				Class<ILogger> loggerClass = (Class<ILogger>)Class.forName(logger);
				ILogger log = loggerClass.newInstance();
				Log.setLogger(log);
			} catch(ClassNotFoundException e) {
				throw new JavaCoreRuntimeException("unable to load logger class " + e.getMessage());
			} catch(InstantiationException e) {
				throw new JavaCoreRuntimeException("unable to load logger class " + e.getMessage());
			} catch(IllegalAccessException e) {
				throw new JavaCoreRuntimeException("unable to load logger class " + e.getMessage());
			}
		}
	}
	
	/**
	 * The URL getters return null if initialize has not run or the key was absent.
	 */
	public static String getServiceUrl() {
		return SERVICE_URLS;
	}
	
	public static String getUploadUrl() {
		return UPLOAD_URLS;
	}
	
	public static String getErrorUrl() {
		return ERROR_URLS;
	}
	
	public static String getShareUrl() {
		return SHARE_URL;
	}
	
	public static String getP2PUrl() {
		return P2P_URL;
	}
	
}
