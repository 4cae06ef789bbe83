/*
 * Checks that a sync fetches remote variables into GameData. A plain HTTP server on loopback
 * serves a fixed catalog holding one variable. The test points the adapter's catalog URL at it and
 * takes the ACTION_SYNC intent the application started. It then runs the sync service's handler
 * directly on the test thread, so the fetch is done when the call returns, and checks the query
 * sent and the value GameData loads.
 */
package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.GameData;
import norrolio.common.services.sync.impl.SyncIntentService;

/**
 * The remote-variables job as the application sets it up: GameApplication registers the adapter
 * and asks for a sync; the sync service runs the adapter, which fetches the catalog from a server
 * on 127.0.0.1, and the variables reach GameData.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteVariablesTest
{
	private HttpServer server;
	/**
	 * Written on the server's thread and read by the test thread.
	 */
	private volatile String query;

	@Before
	public void serve() throws Exception
	{
		// Port 0 lets the system pick a free port, read back later through getAddress.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/vars", exchange -> {
			query = exchange.getRequestURI().getQuery();
			byte[] body = "{\"d\":[{\"Name\":\"interstitial_probability\",\"Value\":75}]}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.getResponseHeaders().set("ETag", "\"v1\"");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	@Test
	public void syncBringsTheInterstitialProbabilityToGameData() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Must be set before the sync runs, since the adapter fetches from this URL during it.
		RemotelyControlledVarsSyncAdapter.catalogUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/vars?catalogName=Playscape_Launch";

		Intent sync = shadowOf(app).getNextStartedService();
		assertNotNull(sync);
		assertEquals(Intent.ACTION_SYNC, sync.getAction());
		SyncIntentService service = Robolectric.buildService(SyncIntentService.class, sync).create().get();
		// onHandleIntent is protected in IntentService, so it is reached by reflection and runs
		// synchronously instead of on the service's worker thread.
		Method handle = SyncIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(service, sync);

		assertTrue(query, query.contains("catalogName=Playscape_Launch&timestamp="));
		assertTrue(query, query.contains("&gameId="));
		GameData.loadInterstitialConfig();
		// The served value is kept scaled by 2880: 75 becomes 216000.
		assertEquals(75 * 2880, GameData.interstitialProbability[0]);
	}
}
