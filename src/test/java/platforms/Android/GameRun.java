package platforms.Android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.CupidGameScreen;
import app.cache.IntList;
import app.cache.MapSection;
import app.engine.SpriteManager;
import app.Services;
import app.screens.Component;
import platforms.render.ResourceManager;
import norrolio.gameconsole.services.SocialService;

/**
 * The device's part of a run of the game under Robolectric, as Android starts it: the manifest's
 * launcher activity first, then every activity of the game it starts. The game loop runs in real
 * time on its own thread; this host idles the main looper as time passes, gives the Canvas its
 * surface, and turns taps into touch events and BACK into a key. It records (and, verbose,
 * prints) each screen the game enters, each layer on top, each game event and each link opened.
 */
public class GameRun
{
	/**
	 * Names printed after a screen number; a number outside 0..6 is printed bare.
	 */
	private static final String[] SCREENS = { "loading", "splash", "main menu", "store", "level select", "play", "last room" };
	/** The companion app's package, and its page of the game (what its launch hand-off opens). */
	public static final String COMPANION = "playscape.norrolio.gameconsole.com";
	/**
	 * The component as Android writes it, package then "/" then class; installCompanion cuts the
	 * class back out of it.
	 */
	public static final String COMPANION_GAME_PAGE = COMPANION + "/norrolio.gameconsole.activities.GamePageActivity";

	/**
	 * Each change of activeState in order, so a screen left and entered again appears twice. Only
	 * report on the test thread adds to it.
	 */
	public final List<Integer> screens = new ArrayList<>();
	/**
	 * Also filled by the social service watcher, which runs on whatever thread the game calls the
	 * service from, hence synchronized.
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> opened = Collections.synchronizedList(new ArrayList<String>());
	private final boolean verbose;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private Application app;
	/**
	 * Wall time up to which the main looper has been idled.
	 */
	private long clock;
	/**
	 * -1 until the engine reports its first state.
	 */
	private int screen = -1;
	private Component layer;
	private int hits;
	/**
	 * Set once. gameExited needs it, so a game not yet created does not count as exited.
	 */
	private boolean surfaceGiven;

	public GameRun(boolean verbose)
	{
		this.verbose = verbose;
		// analytics hits of earlier runs in this JVM are not this run's events
		hits = com.google.android.apps.analytics.GoogleAnalyticsTracker.hits.size();
	}

	private void print(String line)
	{
		if (verbose)
			System.out.println(line);
	}

	/**
	 * Installs the companion app (version 14, with its page of the game) on the device. As on a
	 * device, the game's own unbind at its end is then no disconnect.
	 */
	public static void installCompanion()
	{
		PackageInfo companion = new PackageInfo();
		companion.packageName = COMPANION;
		companion.versionCode = 14;
		companion.applicationInfo = new ApplicationInfo();
		companion.applicationInfo.packageName = COMPANION;
		ActivityInfo page = new ActivityInfo();
		page.packageName = COMPANION;
		// Cutting COMPANION plus "/" off the full name leaves
		// "norrolio.gameconsole.activities.GamePageActivity".
		page.name = COMPANION_GAME_PAGE.substring(COMPANION.length() + 1);
		page.applicationInfo = companion.applicationInfo;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(companion);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(page);
		// Without this, Robolectric would call onServiceDisconnected when the game unbinds.
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
	}

	/**
	 * Starts the launcher activity as the companion app's page of the game does (with its launch
	 * source), so the game starts instead of handing off to that page.
	 */
	public void launchFromCompanion() throws Exception
	{
		Bundle fromCompanion = new Bundle();
		fromCompanion.putString("game.launch.source", COMPANION);
		launch(fromCompanion);
	}

	/**
	 * Starts the launcher activity as Android does and runs until the game has its surface.
	 */
	public void launch() throws Exception
	{
		launch(new Bundle());
	}

	/**
	 * Starts the launcher activity with these extras (as another app would start it) and runs
	 * until the game has its surface or the launcher handed off to another app.
	 */
	public void launch(Bundle extras) throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		// Starts the clock now, so the first run does not idle the looper for the time before
		// launch.
		clock = System.currentTimeMillis();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
		// Takes the first launcher activity; a manifest with none makes get(0) throw.
		main.setClassName(app, launchers.get(0).activityInfo.name);
		start(main.putExtras(extras));
		long end = System.currentTimeMillis() + 10000;
		// Also stops when the launcher hands off to another app. On timeout it returns quietly,
		// and callers check the state themselves.
		while (!surfaceGiven && opened.isEmpty() && System.currentTimeMillis() < end)
			run(20);
	}

	/**
	 * Runs until the game is on screen n (or timeoutMs passes); true if it is.
	 */
	public boolean waitForScreen(int n, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		// An exited game ends the wait at once instead of after the full timeout.
		while (screen != n && System.currentTimeMillis() < end && !gameExited())
			run(20);
		return screen == n;
	}

	public void back() throws Exception
	{
		print("> BACK");
		Activity top = top();
		// A down then an up, as a key press, both sent to the last activity started.
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		run(100);
	}

	/**
	 * Taps x,y, then lets the game run three frames (at most a second, as when its time stands
	 * still under the pause menu): the game takes one touch point a frame and drops a press while
	 * two taps wait, and a finger is not faster than the game.
	 */
	public void tap(float x, float y) throws Exception
	{
		press(x, y);
		long end = System.currentTimeMillis() + 1000;
		// Needs the engine running. Each change of elapsedTotal counts as one frame.
		int last = CupidGameScreen.instance.elapsedTotal;
		for (int frames = 0; frames < 3 && System.currentTimeMillis() < end;)
		{
			run(10);
			if (CupidGameScreen.instance.elapsedTotal != last)
			{
				last = CupidGameScreen.instance.elapsedTotal;
				frames++;
			}
		}
	}

	/**
	 * Taps x,y and goes on at once: for what shows only for a moment.
	 */
	public void press(float x, float y) throws Exception
	{
		print("> tap " + (int) x + "," + (int) y);
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The finger stays down for 80 ms before the up.
		run(80);
		touch(MotionEvent.ACTION_UP, x, y);
		run(100);
	}

	/**
	 * Runs until the condition holds (or timeoutMs passes); true if it does.
	 */
	public boolean waitFor(BooleanSupplier condition, long timeoutMs) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			run(20);
		return condition.getAsBoolean();
	}

	/**
	 * Ends the game as its exit does and runs until the game is gone.
	 */
	public void quit() throws Exception
	{
		// With no engine there is nothing to stop; the loop then only waits.
		if (CupidGameScreen.instance != null)
			CupidGameScreen.instance.requestStop();
		long end = System.currentTimeMillis() + 10000;
		while (!gameExited() && System.currentTimeMillis() < end)
			run(20);
	}

	public int screen()
	{
		return screen;
	}

	public Component layer()
	{
		return layer;
	}

	private void start(Intent intent) throws Exception
	{
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		print("activity " + type.getSimpleName());
		// setup() takes the activity through create, start, resume and visible, as a launch does.
		activities.add(Robolectric.buildActivity(type, intent).setup());
	}

	private Activity top()
	{
		return activities.get(activities.size() - 1).get();
	}

	public boolean gameExited()
	{
		// The game counts as gone only once it had its surface and its instance is cleared again.
		return SolonGame.instance == null && surfaceGiven;
	}

	private void touch(int action, float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now, with no meta state; the event goes back to the
		// pool after dispatch.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		top().dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Lets ms of real time pass: the main looper runs what is due, started activities of the game
	 * are created, the Canvas gets its surface, and screens and events are printed.
	 */
	public void run(long ms) throws Exception
	{
		long end = System.currentTimeMillis() + ms;
		do
		{
			long now = System.currentTimeMillis();
			// Idles for the wall time since the last call; for example, 1000 then 1030 idles 30
			// ms. max(0) keeps a clock that steps back from idling a negative span.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - clock)));
			clock = now;

			Intent next;
			// Drains every start since the last pass. The game's own activities are built;
			// anything else is recorded by its data URI, else its component, else its action.
			while ((next = shadowOf(app).getNextStartedActivity()) != null)
			{
				if (next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName()))
					start(next);
				else
				{
					String target = String.valueOf(next.getData() != null ? next.getData() : next.getComponent() != null ? next.getComponent().flattenToShortString() : next.getAction());
					opened.add(target);
					print("opens " + target);
				}
			}
			for (ActivityController<? extends Activity> c : new ArrayList<>(activities))
			{
				// Finishing activities are taken down as Android would; isDestroyed keeps each
				// from being destroyed twice.
				if (c.get().isFinishing() && !c.get().isDestroyed())
					c.pause().stop().destroy();
			}

			SolonGame game = SolonGame.instance;
			// A width above 0 means the view was laid out; the surface is given only once.
			if (game != null && game.canvas != null && !surfaceGiven && game.canvas.getWidth() > 0)
			{
				// The device's part: the window gives the SurfaceView its surface.
				surfaceGiven = true;
				game.canvas.surfaceCreated(game.canvas.getHolder());
				game.canvas.surfaceChanged(game.canvas.getHolder(), PixelFormat.RGB_565, game.canvas.getWidth(), game.canvas.getHeight());
			}
			report();
			// Yields to the game thread. As a do-while, even run(0) makes one full pass.
			Thread.sleep(10);
		}
		while (System.currentTimeMillis() < end && !gameExited());
	}

	private void report()
	{
		CupidGameScreen engine = CupidGameScreen.instance;
		if (engine != null)
		{
			// Polling sees only the state current at each pass; a state entered and left between
			// two passes is never recorded.
			if (engine.activeState != screen)
			{
				screen = engine.activeState;
				screens.add(screen);
				print("screen " + screen + (screen >= 0 && screen < SCREENS.length ? " (" + SCREENS[screen] + ")" : ""));
			}
			Component current = engine.getScreen();
			// Compared by identity, as the same layer object means no change.
			if (current != layer)
			{
				layer = current;
				print("layer " + layerName(engine, current));
			}
		}
		// SolonGame.postMessage: analytics page views "/game_<name>/<path>"
		List<String> sent = com.google.android.apps.analytics.GoogleAnalyticsTracker.hits;
		synchronized (sent)
		{
			// Continues from the last hit seen, so each hit is reported once.
			for (; hits < sent.size(); hits++)
			{
				String hit = sent.get(hits);
				if (hit.startsWith("pageView:/game_"))
				{
					String page = hit.substring("pageView:/game_".length());
					// For example, "pageView:/game_x/room/0" gives the page "x/room/0" and the
					// event "/room/0".
					events.add(page.substring(page.indexOf('/')));
					print("event " + page.substring(page.indexOf('/')));
				}
			}
		}
		// Services.request: the social service's calls
		SolonGame game = SolonGame.instance;
		// Once wrapped, the service is a proxy and is not wrapped again. If the game installs a
		// new service, that one is wrapped on the next report.
		if (game != null && game.socialService != null && !(Proxy.isProxyClass(game.socialService.getClass())))
			watchSocialService(game);
	}

	/**
	 * Puts a watcher between the game and its social service that prints the events (open) and
	 * links (isAvailable) the game sends it.
	 */
	private void watchSocialService(SolonGame game)
	{
		final SocialService service = game.socialService;
		SocialService watcher = (SocialService) Proxy.newProxyInstance(SocialService.class.getClassLoader(), new Class<?>[] { SocialService.class }, (proxy, method, args) -> {
			if (method.getName().equals("open"))
			{
				events.add(String.valueOf(args[0]));
				print("event " + args[0]);
			}
			else if (method.getName().equals("isAvailable"))
			{
				// the game's links (callBoolean: market page, promotions) go through the service
				opened.add(String.valueOf(args[0]));
				print("link " + args[0]);
			}
			try
			{
				// Forwards after recording. The cause is rethrown so the game sees the service's
				// own exception, not the reflection wrapper.
				return method.invoke(service, args);
			}
			catch (InvocationTargetException e)
			{
				throw e.getCause();
			}
		});
		try
		{
			// Both the static field of Services and the game's own field are replaced, so calls
			// through either pass the watcher.
			Field field = Services.class.getDeclaredField("socialService");
			field.setAccessible(true);
			field.set(null, watcher);
			game.socialService = watcher;
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The name of the CupidGameScreen field that holds the layer, else its class.
	 */
	private static String layerName(CupidGameScreen engine, Component layer)
	{
		if (layer == null)
			return "none";
		// Walks the superclasses too. Static fields are read without an instance, and the first
		// field holding this very object names it.
		for (Class<?> c = engine.getClass(); c != null; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				if (!Component.class.isAssignableFrom(f.getType()))
					continue;
				try
				{
					f.setAccessible(true);
					if (f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : engine) == layer)
						return f.getName();
				}
				catch (IllegalAccessException e)
				{
				}
			}
		}
		return layer.getClass().getName();
	}

	/**
	 * Live sprites of a code's group in the running scene.
	 */
	public static int live(int code)
	{
		// code must index groups. A null group counts 0; -1 entries are empty slots.
		IntList ids = SpriteManager.groups[code];
		int n = 0;
		for (int i = 0; ids != null && i < ids.size; i++)
		{
			MapSection s = ids.data[i] == -1 ? null : CupidGameScreen.instance.hostView.getSprite(ids.data[i]);
			// Counts only sprites that have codes and are not paused.
			if (s != null && s.codes != null && !s.isPaused())
				n++;
		}
		return n;
	}

	/**
	 * The texture of the key, as the game's cache holds it.
	 */
	public static Object texture(int key, String dir)
	{
		Object texture = ResourceManager.getImage(key, dir, false);
		// Released again right away, as the image was looked up only to be returned.
		ResourceManager.releaseImage(key);
		return texture;
	}
}
