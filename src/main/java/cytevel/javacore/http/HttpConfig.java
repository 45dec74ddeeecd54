package cytevel.javacore.http;

import cytevel.javacore.JavaCoreRuntimeException;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Installs the trust manager and hostname verifier beside it as the HTTPS defaults.
 */
public final class HttpConfig {

	private HttpConfig() { }

	/**
	 * A failure to set up TLS is thrown as a JavaCoreRuntimeException.
	 */
	public static void init() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new TrustAllTrustManager() }, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			HttpsURLConnection.setDefaultHostnameVerifier(new AllHostnameVerifier());
		} catch (GeneralSecurityException e) {
			throw new JavaCoreRuntimeException("Cannot initialise HTTPS", e);
		}
	}
}
