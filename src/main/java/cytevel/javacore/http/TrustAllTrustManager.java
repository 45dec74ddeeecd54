/*
 * X509 trust manager that defers every check to the platform's default X509 trust manager. That
 * manager is looked up once at construction from the default TrustManagerFactory. If none is
 * found, the class reports no accepted issuers and rejects every client and server chain.
 */
package cytevel.javacore.http;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllTrustManager implements X509TrustManager {
	
	private final X509TrustManager mDefaultTrustManager;
	
	public TrustAllTrustManager() 
	{
		X509TrustManager found = null;
		try 
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the runtime's default trust store.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers()) 
			{
				if (manager instanceof X509TrustManager) 
				{
					found = (X509TrustManager) manager;
					// The first X509TrustManager the factory returns is the one used.
					break;
				}
			}
		} 
		catch (GeneralSecurityException e) 
		{
			// A failed lookup leaves the delegate null, so both check methods throw
			// CertificateException.
			found = null;
		}
		mDefaultTrustManager = found;
	}
	
	@Override
	public X509Certificate[] getAcceptedIssuers() 
	{
		return mDefaultTrustManager != null ? mDefaultTrustManager.getAcceptedIssuers() : new X509Certificate[0];
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	{
		if (mDefaultTrustManager == null) 
		{
			throw new CertificateException("No default trust manager available");
		}
		mDefaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException 
	{
		if (mDefaultTrustManager == null) 
		{
			throw new CertificateException("No default trust manager available");
		}
		mDefaultTrustManager.checkServerTrusted(chain, authType);
	}	
}
