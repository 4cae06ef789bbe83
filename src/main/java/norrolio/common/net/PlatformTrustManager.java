/*
 * Passes certificate checks to the platform's default X509 trust manager, looked up once when the
 * class loads. If none is found, getAcceptedIssuers returns an empty array and both check methods
 * throw IllegalStateException. A CertificateException from the platform check is rethrown as
 * IllegalArgumentException, because these overrides declare no checked exceptions.
 */
package norrolio.common.net;

import java.security.KeyStore;
import java.security.cert.CertificateException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

//--- Trust manager - for HTTPS, delegates to the platform's default trust store
class PlatformTrustManager implements X509TrustManager
{
	private static final X509TrustManager platformManager = loadPlatformManager();

	private static X509TrustManager loadPlatformManager()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust store.
			factory.init((KeyStore) null);
			// The first X509TrustManager is used; any exception during lookup, or none found,
			// leaves platformManager null.
			for (TrustManager tm : factory.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
				{
					return (X509TrustManager) tm;
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	private static X509TrustManager requirePlatformManager()
	{
		if (platformManager == null)
		{
			throw new IllegalStateException("No default X509TrustManager available");
		}
		return platformManager;
	}

	final TrustOwner owner;
	PlatformTrustManager(TrustOwner owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public java.security.cert.X509Certificate[] getAcceptedIssuers()
	{
		return platformManager != null ? platformManager.getAcceptedIssuers() : new java.security.cert.X509Certificate[0];
	}

	@Override
	public void checkClientTrusted(java.security.cert.X509Certificate[] certs,
			String authType)
	{
		try
		{
			requirePlatformManager().checkClientTrusted(certs, authType);
		}
		catch (CertificateException e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void checkServerTrusted(java.security.cert.X509Certificate[] certs,
			String authType)
	{
		try
		{
			requirePlatformManager().checkServerTrusted(certs, authType);
		}
		catch (CertificateException e)
		{
			throw new IllegalArgumentException(e);
		}
	}
}
