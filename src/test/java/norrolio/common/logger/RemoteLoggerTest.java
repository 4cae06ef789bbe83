/*
 * Drives RemoteLogger end to end against a local https server. Messages logged before activation
 * are queued; the activated logger writes them and a new error to its shippable file; and a
 * deferred dump ships that file through an alarm, its receiver and LoggingService. The server
 * takes one queued answer per upload and stores each request body in uploads, so every ship needs
 * an answer queued first. A second test checks that overlapping service starts leave no wake lock
 * held. The @After hook resets the logger's static state between tests.
 */
package norrolio.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import norrolio.common.net.FilePrefs;
import norrolio.common.net.TestTls;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteLoggerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Concurrent collections, because the server handler runs on the server's threads while the
	 * test thread reads them.
	 */
	private final Queue<String> answers = new ConcurrentLinkedQueue<String>();
	private final List<byte[]> uploads = new CopyOnWriteArrayList<byte[]>();

	@After
	public void deactivate() throws Exception
	{
		LoggerReset.deactivate();
	}

	@Test
	public void logsDumpsAndUploadsUntilTheServerSaysDone() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		TestTls tls = new TestTls(tmp.getRoot());
		// answers.remove throws if nothing was queued, so each upload needs an answer added
		// beforehand.
		HttpsServer server = tls.serve("/services/LoggingService/WriteToLog", exchange -> {
			uploads.add(exchange.getRequestBody().readAllBytes());
			byte[] answer = answers.remove().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Set as the default so that https connections using the default factory accept the test
		// server's certificate; the finally block restores the platform factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.client.getSocketFactory());
		try
		{
			try
			{
				// An http URL must be refused with IllegalArgumentException.
				new HttpLogUploader(app, "http://127.0.0.1/services/LoggingService/WriteToLog");
				fail("plain http accepted");
			}
			catch (IllegalArgumentException expected)
			{
			}

			RemoteLogger logger = RemoteLogger.getInstance();
			// Logged before activate, these two lines must still come first in the upload.
			logger.log(LogLevel.INFO, null, "queued 1", null, false);
			logger.log(LogLevel.INFO, null, "queued 2", null, false);
			logger.activate(app, "game_log", 2048, -1, 2097152, 2048, new HttpLogUploader(app,
					TestTls.url(server, "/services/LoggingService/WriteToLog")));
			logger.log(LogLevel.ERROR, "Crash", "now", Collections.singletonMap("EX", "boom"), false);
			File shippable = app.getFileStreamPath("shippableLog.txt");

			answers.add("{\"d\":false}");
			ship(app, logger);
			// After a refused upload (d false), the stored deferred delay is 100 seconds, kept in
			// milliseconds.
			assertEquals(100 * 1000, deferredDelay(app));
			assertTrue("a refused upload keeps the log", shippable.length() > 0);
			assertNotNull("a refused upload sets the retry alarm", shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

			answers.add("{\"d\":true}");
			ship(app, logger);
			// Once the server answers d true, the shippable file is gone and the delay is back to
			// 10 seconds.
			assertFalse(shippable.exists());
			assertEquals(10 * 1000, deferredDelay(app));

			// The refused first upload kept the log, so the second body still holds all three
			// lines.
			assertEquals(2, uploads.size());
			List<JSONObject> lines = unzipLines(uploads.get(1));
			assertEquals(3, lines.size());
			// Lines keep log order: the two queued before activation, then the error with its
			// extra EX field.
			assertEquals("queued 1", lines.get(0).getString("MS"));
			assertEquals("queued 2", lines.get(1).getString("MS"));
			JSONObject now = lines.get(2);
			assertEquals("now", now.getString("MS"));
			assertEquals("ERROR", now.getString("LL"));
			assertEquals("game_log", now.getString("CI"));
			assertEquals("Katoombaa_Kitchen_Chaos", now.getString("PK"));
			assertEquals("1.0.0", now.getString("AV"));
			assertEquals("boom", now.getString("EX"));
		}
		finally
		{
			HttpsURLConnection.setDefaultSSLSocketFactory(platform);
			server.stop(0);
		}
	}

	@Test
	public void twoStartsBeforeTheFirstUploadLeaveNoWakeLockHeld() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		CountDownLatch go = new CountDownLatch(1);
		AtomicInteger done = new AtomicInteger();
		// The uploader blocks until go opens, so both service starts happen while the first upload
		// is pending.
		RemoteLogger.getInstance().activate(app, "game_log", 2048, -1, 2097152, 2048, file -> {
			try
			{
				go.await();
			}
			catch (InterruptedException e)
			{
			}
			// done counts finished uploads; it is always positive after the increment, so every
			// upload reports success.
			return done.incrementAndGet() > 0;
		});
		ServiceController<LoggingService> service = Robolectric.buildService(LoggingService.class).create().startCommand(0, 1);
		// The wake lock taken by the first start; the second start must not leave it held.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		service.startCommand(0, 2);
		go.countDown();
		long end = System.currentTimeMillis() + 10000;
		// Polls until both uploads have finished and the first lock is released, failing after ten
		// seconds.
		while (done.get() < 2 || first.isHeld())
		{
			assertTrue("the first start's wake lock is still held", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * The way the game ships its log: a deferred dump sets an alarm, the alarm's receiver dumps
	 * and starts LoggingService, whose worker uploads.
	 */
	private static void ship(Application app, RemoteLogger logger) throws Exception
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Order matters: the deferred dump sets the alarm to fire, and idling the main looper
		// after firing lets the receiver run and start the service.
		logger.dumpDeferred();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LoggingService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so a service is built from it and started
		// by hand.
		LoggingService service = Robolectric.buildService(LoggingService.class, started).create().startCommand(0, 1).get();
		// The upload runs on the IntentService's worker thread, which stops the service when done.
		long end = System.currentTimeMillis() + 20000;
		// Polls the shadow for stopSelf, failing after twenty seconds.
		while (!shadowOf(service).isStoppedBySelf())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static int deferredDelay(Application app)
	{
		// Reads the logger's preference file directly; -1 means no delay was stored.
		return new FilePrefs(app, "norrolio.common.logger.RemoteLogger.SHARED_PREFS").getInt("deferredDumpDelayMs", -1);
	}

	private static List<JSONObject> unzipLines(byte[] zip) throws Exception
	{
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		ZipEntry entry = in.getNextEntry();
		assertEquals("log.txt", entry.getName());
		List<JSONObject> lines = new ArrayList<JSONObject>();
		// The zip's single entry, log.txt, holds one JSON object per logged line, separated by
		// CRLF.
		for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\r\n"))
		{
			lines.add(new JSONObject(line));
		}
		return lines;
	}
}
