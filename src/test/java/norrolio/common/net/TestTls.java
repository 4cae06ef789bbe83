/*
 * Builds two TLS contexts in the constructor from one key pair that the JDK's keytool generates
 * into dir. The server context presents the key, and the client context's trust store holds just
 * that certificate. serve starts an HttpsServer with the server context on a free loopback port
 * for one path, and url builds the https address from that port. Callers stop the returned server
 * themselves.
 */
package norrolio.common.net;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * An https server on 127.0.0.1 with a key made by keytool for this run; only the client context
 * made here trusts its certificate.
 */
public final class TestTls
{
	public final SSLContext client;
	private final SSLContext server;

	public TestTls(File dir) throws Exception
	{
		File store = new File(dir, "server.p12");
		char[] password = "secret".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1",
				"-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
				.redirectErrorStream(true).start();
		// The output is read to the end before waitFor, so keytool cannot block on a full pipe.
		keytool.getInputStream().readAllBytes();
		if (keytool.waitFor() != 0)
		{
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store))
		{
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		server = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source fall back to the provider's defaults.
		server.init(kmf.getKeyManagers(), null, null);

		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty store, so the one certificate entry is all it holds.
		trusted.load(null, null);
		trusted.setCertificateEntry("server", keys.getCertificate("server"));
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		client = SSLContext.getInstance("TLS");
		client.init(null, tmf.getTrustManagers(), null);
	}

	public HttpsServer serve(String path, HttpHandler handler) throws Exception
	{
		// Port 0 picks a free port, read back by url.
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(server));
		https.createContext(path, handler);
		https.start();
		return https;
	}

	public static String url(HttpsServer https, String path)
	{
		return "https://127.0.0.1:" + https.getAddress().getPort() + path;
	}
}
