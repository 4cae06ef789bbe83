/*
 * Runs the game under Robolectric with an application subclass that, before the real
 * GameApplication.onCreate, starts a local https server, makes the default HTTPS socket factory
 * the test's TLS client, and points the log upload address at that server. The test waits for the
 * main menu and its "/room/0" event, then acts as the device: it fires the deferred-dump alarm,
 * picks the LoggingService start out of the started services and runs it. It then polls until the
 * server has received one upload and checks the zipped log for that line. The static upload list,
 * server and saved socket factory are shared by onCreate, the test and tearDown.
 */
package platforms.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import norrolio.common.logger.LoggerReset;
import norrolio.common.logger.LoggingService;
import norrolio.common.net.TestTls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Remote log upload from the game: GameApplication.onCreate activates the RemoteLogger with its
 * upload address pointed (GameApplication.logUploadUrl) at an https server on 127.0.0.1 that only
 * this run trusts. The game logs each page it posts ("/room/0" for the main menu) and asks for a
 * deferred dump; when that alarm fires, the log service uploads the zipped log there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", application = LogUploadTest.UploadingApplication.class)
public class LogUploadTest
{
	private static final String PATH = "/services/LoggingService/WriteToLog";
	/**
	 * The server's handler thread adds bodies while the test thread polls isEmpty and size, so a
	 * copy-on-write list is used.
	 */
	static final List<byte[]> uploads = new CopyOnWriteArrayList<byte[]>();
	static HttpsServer server;
	/**
	 * The default factory in place before the swap, kept so tearDown can put it back.
	 */
	static SSLSocketFactory platform;

	/** The game's application, started with its log upload address set to the local server. */
	public static class UploadingApplication extends GameApplication
	{
		@Override
		public void onCreate()
		{
			try
			{
				TestTls tls = new TestTls(Files.createTempDirectory("tls").toFile());
				// Each request body is stored raw, and the answer is a fixed 200 JSON reply.
				server = tls.serve(PATH, exchange -> {
					uploads.add(exchange.getRequestBody().readAllBytes());
					byte[] answer = "{\"d\":true}".getBytes(StandardCharsets.UTF_8);
					exchange.sendResponseHeaders(200, answer.length);
					exchange.getResponseBody().write(answer);
					exchange.close();
				});
				// Saved before the swap below; saving after it would capture the test factory.
				platform = HttpsURLConnection.getDefaultSSLSocketFactory();
				HttpsURLConnection.setDefaultSSLSocketFactory(tls.client.getSocketFactory());
				// Set before super.onCreate, because onCreate activates the remote logger with
				// this address.
				GameApplication.logUploadUrl = TestTls.url(server, PATH);
			}
			catch (Exception e)
			{
				// A failure here aborts application creation, so the test fails at startup instead
				// of uploading to the real address.
				throw new IllegalStateException(e);
			}
			super.onCreate();
		}
	}

	@After
	public void tearDown() throws Exception
	{
		HttpsURLConnection.setDefaultSSLSocketFactory(platform);
		server.stop(0);
		// Undoes the logger activation made in onCreate.
		LoggerReset.deactivate();
	}

	@Test
	public void aLineTheGameLogsIsUploaded() throws Exception
	{
		GameRun run = new GameRun(false);
		run.launch();
		assertTrue(run.waitForScreen(2, 30000));
		// Gives the game a second to post the main menu page.
		run.run(1000);
		assertTrue(run.events.toString(), run.events.contains("/room/0"));

		// The device's part: the deferred-dump alarm fires, Android starts the log service.
		Application app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm dump = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
		{
			// Alarms set with a listener have no PendingIntent, so operation is checked for null
			// before reading its saved intent.
			if (alarm.operation != null && "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				dump = alarm;
		}
		assertTrue("no deferred dump alarm", dump != null);
		alarms.fireAlarm(dump);
		// Lets the main looper deliver what the fired alarm queued, so the service start is
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// The empty body drains started services until the LoggingService intent turns up or the
		// queue is empty.
		while ((started = shadowOf(app).getNextStartedService()) != null && !LoggingService.class.getName().equals(started.getComponent().getClassName()))
			;
		assertTrue("log service not started", started != null);
		// Robolectric does not run started services by itself, so the service is built and given
		// the intent with flags 0 and startId 1.
		Robolectric.buildService(LoggingService.class, started).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 20000;
		// Polls for up to 20 s, advancing the game 50 ms per step while the upload runs.
		while (uploads.isEmpty() && System.currentTimeMillis() < end)
			run.run(50);
		assertEquals(1, uploads.size());

		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(uploads.get(0)));
		assertEquals("log.txt", zip.getNextEntry().getName());
		boolean found = false;
		// The log holds one JSON object per CRLF-ended line.
		for (String line : new String(zip.readAllBytes(), StandardCharsets.UTF_8).split("\r\n"))
			found |= new JSONObject(line).getString("MS").endsWith("/room/0");
		assertTrue("the page line is not in the upload", found);
		run.quit();
	}
}
