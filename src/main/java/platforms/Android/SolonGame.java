package platforms.Android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.CupidGameScreen;
import app.GameLoop;
import app.Services;
import norrolio.gameconsole.services.ServiceHelper;
import norrolio.gameconsole.services.SocialService;
import norrolio.gameconsole.services.SocialServiceProxy;

/**
 * The game activity. Once the social service is connected (the companion app's, or
 * StubSocialService when the app is absent) it builds the views; the Canvas then starts the engine
 * when its surface exists. Pause, resume and exit are passed on to the engine.
 */
public class SolonGame extends Activity {
	public static SolonGame instance;
	public static final Audio audio = new Audio();
	public static final VariableReporter variableReporter = new VariableReporter();
	/**
	 * Set while the game activity is up; CrashHandler calls it after an uncaught exception.
	 */
	public static CrashListener crashListener;

	private static int latestMajor, latestMinor, latestPatch;
	private static boolean updateMandatory;

	boolean viewsInitialized;
	Canvas canvas;
	RelativeLayout overlayLayout;
	int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
	boolean layoutVisible;
	Overlay overlay;
	ExecutorService services;
	CupidGameScreen engine;
	SocialService socialService;

	private Handler handler;
	private boolean active;
	private int interstitials;

	/**
	 * The game's music as the pause menu sees it: whether it plays, stop and resume.
	 */
	public static final class Audio {
		/**
		 * Locked because the game thread and the UI thread may both call these.
		 */
		private boolean playing;

		public synchronized boolean isPlaying() {
			return playing;
		}

		public synchronized void stop() {
			playing = false;
		}

		public synchronized void resume() {
			playing = true;
		}
	}

	/**
	 * Hands the persistent variables to the social service (operation 9, put float); the values
	 * are in 1/2880 units, as callWithLabel reads them back.
	 */
	public static final class VariableReporter {
		/**
		 * Only Integer values are sent; others are skipped.
		 */
		public void report(Hashtable variables, boolean now) {
			for (Enumeration keys = variables.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				Object value = variables.get(key);
				if (value instanceof Integer) {
					// Example: 5760 is sent as 2.0F.
					Services.request(0, 9, new Object[] { key, Float.valueOf(((Integer) value).intValue() / 2880.0F) }, null, now);
				}
			}
		}
	}

	public interface CrashListener {
		void onCrash();
	}

	/**
	 * The overlay above the canvas (the ad banner's place); shown and hidden by the layout
	 * runnables.
	 */
	static final class Overlay {
		final View view;

		Overlay(View view) {
			this.view = view;
		}

		void show() {
			view.setVisibility(View.VISIBLE);
		}

		void hide() {
			view.setVisibility(View.GONE);
		}
	}

	static Overlay createOverlay(SolonGame game, RelativeLayout layout) {
		View view = new View(game);
		// Starts hidden; updateLayout shows it when layoutVisible is set.
		view.setVisibility(View.GONE);
		layout.addView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		return new Overlay(view);
	}

	public static final InputStream openAsset(String path) throws IOException {
		return GameApplication.openAsset(path);
	}

	/**
	 * The whole asset at path (a leading "/" is dropped).
	 */
	public static byte[] loadResource(String path) throws IOException {
		// Reads the whole stream into memory and closes it even on error.
		InputStream in = GameApplication.openAsset(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Sends a game event ("/custom/...") to analytics, off the game thread.
	 */
	public static void postMessage(final String message) {
		SolonGame game = instance;
		Runnable track = new Runnable() {
			@Override
			public void run() {
				AnalyticsTracker.trackPage(message);
			}
		};
		// Uses the executor while it runs. Before onCreate or after shutdown, the event is sent on
		// the calling thread.
		if (game != null && game.services != null && !game.services.isShutdown()) {
			game.services.execute(track);
		} else {
			track.run();
		}
	}

	public static void setLatestVersion(int major, int minor, int patch) {
		latestMajor = major;
		latestMinor = minor;
		latestPatch = patch;
	}

	/**
	 * Below zero when version a is older than version b, zero when equal, above zero when newer.
	 */
	public static int compareVersion(int majorA, int minorA, int patchA, int majorB, int minorB, int patchB) {
		// Fields are compared as numbers in order: 1.2.0 against 1.10.0 gives -1, since 2 < 10.
		if (majorA != majorB) {
			return majorA < majorB ? -1 : 1;
		}
		if (minorA != minorB) {
			return minorA < minorB ? -1 : 1;
		}
		if (patchA != patchB) {
			return patchA < patchB ? -1 : 1;
		}
		return 0;
	}

	public static void setUpdateMandatory(boolean mandatory) {
		updateMandatory = mandatory;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before connecting, since code reaching for instance may run during the connection.
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		services = Executors.newSingleThreadExecutor();
		// After an uncaught exception the process ends; releaseResources clears this.
		crashListener = new CrashListener() {
			@Override
			public void onCrash() {
				Process.killProcess(Process.myPid());
			}
		};
		// GameLoop's dpi divisor.
		GameLoop.densityDpi = getResources().getDisplayMetrics().densityDpi;
		connectSocialService();
	}

	/**
	 * Binds the companion app's service; without the app the game talks to StubSocialService.
	 */
	private void connectSocialService() {
		SocialServiceConnection connection = new SocialServiceConnection(this);
		boolean bound = false;
		try {
			// An exception from the install check or the bind counts as not bound.
			bound = new SocialServiceProxy(this).isServiceInstalled() && ServiceHelper.bindService(this, connection);
		} catch (Exception e) {
			bound = false;
		}
		// When bound, the game waits for the connection callback before building views.
		if (!bound) {
			// No companion app: the stand-in answers, but the game does not count as connected
			// (Scale.lastFrame stays 0), so it shows its own panels and the companion promotion.
			Services.initializeServices();
			socialService = new StubSocialService(this);
			Services.setSocialService(socialService, getIntent());
			onSocialConnected();
		}
	}

	void onSocialConnected() {
		// Views are built on the main thread, whatever thread the connection callback came on.
		handler.post(new InitViewsRunnable(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		active = true;
		if (canvas != null) {
			// The canvas resumes before the engine.
			canvas.resumeGame();
		}
		// Fetched again each time, since the engine may not exist yet or may have been replaced.
		engine = CupidGameScreen.getInstance();
		if (engine != null) {
			engine.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		active = false;
		engine = CupidGameScreen.getInstance();
		if (engine != null) {
			engine.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		engine = CupidGameScreen.getInstance();
		// A finishing activity with an engine lets ExitRunnable end the game. Otherwise resources
		// go now.
		if (isFinishing() && engine != null) {
			handler.post(new ExitRunnable(this));
		} else {
			releaseResources();
		}
	}

	/**
	 * Called on the game thread when the loop has ended (the player quit).
	 */
	public void onGameThreadEnded() {
		// Runs on the game thread, so finishing is handed to the UI thread.
		runOnUiThread(new FinishRunnable(this));
	}

	void releaseResources() {
		// Cleared first, so a crash during teardown no longer kills the process.
		crashListener = null;
		if (services != null) {
			// Tasks already queued still run; new ones are refused, so postMessage then runs them
			// inline.
			services.shutdown();
		}
		if (Services.isInitialized()) {
			Services.destroyServices();
		}
		ServiceHelper.unbindService(this);
		if (canvas != null) {
			canvas.destroyGame();
		}
		// A newer activity may already have set instance; only our own reference is cleared.
		if (instance == this) {
			instance = null;
		}
	}

	/**
	 * True while the activity is in front: only then can an interstitial be shown.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Shows an interstitial ad. The ad network is a host the game lacks: the stand-in only counts
	 * and logs it.
	 */
	public void showInterstitial() {
		// Counts calls only; no ad is shown.
		interstitials++;
		Log.i("SolonGame", "interstitial #" + interstitials);
	}

	/**
	 * Opens a link (a store page) outside the game.
	 */
	public void openLink(final String url) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A link no app can open is ignored.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// no application for the link
				}
			}
		});
	}

	/**
	 * Opens the game's page in the companion app.
	 */
	public void openGamePage() {
		startCompanion(ServiceHelper.buildGamePageIntent(getPackageName(), null));
	}

	/**
	 * Opens the companion app's catalog of games.
	 */
	public void openCatalog() {
		startCompanion(ServiceHelper.buildCatalogIntent(getPackageName(), null));
	}

	private void startCompanion(final Intent intent) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// the companion app is absent
				}
			}
		});
	}

	/**
	 * The game state changed: the social service refreshes its view of it.
	 */
	public void refresh() {
		if (socialService != null) {
			try {
				// Any failure of the service is ignored here.
				socialService.refresh();
			} catch (Exception e) {
				// the service is gone
			}
		}
	}

	void refreshLayout() {
		// Does nothing before the views are built; the same holds for updateLayout.
		if (overlayLayout != null) {
			overlayLayout.setGravity(gravity);
		}
	}

	void updateLayout() {
		if (overlay != null) {
			if (layoutVisible) {
				overlay.show();
			} else {
				overlay.hide();
			}
		}
	}
}
