package cytevel.javacore.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Delegates to the default hostname verifier in place when this instance was created.
 */
public class AllHostnameVerifier implements HostnameVerifier {

	// captured at construction so that installing this verifier as the default cannot recurse
	private final HostnameVerifier mDefaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	@Override
	public boolean verify(String hostname, SSLSession session) {
		return mDefaultVerifier.verify(hostname, session);
	}

}
