/*
 * Application subclass that sets up process-wide state before any activity runs. It parses the
 * version name, opens preference and file storage, and loads game data and settings. It then
 * configures sync, notifications, remote logging and crash handling, and finally requests a first
 * sync. It also exposes asset access through a static helper and offers initializeGame, which
 * continues at once when the social service is present. Otherwise initializeGame polls for the
 * service behind a cancellable progress dialog for up to two minutes; the dialog lives in a field
 * shared with the inner timer class.
 */
package platforms.Android;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.os.CountDownTimer;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import app.cache.GameData;
import app.cache.GameSettings;
import norrolio.common.logger.HttpLogUploader;
import norrolio.common.logger.RemoteLogger;
import norrolio.common.net.FilePrefs;
import norrolio.common.services.sync.SyncRequester;
import norrolio.common.services.sync.impl.AdapterRegistry;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.common.services.sync.impl.SyncManager;
import norrolio.gameconsole.services.ServiceUnavailableException;
import norrolio.gameconsole.services.SocialServiceException;
import norrolio.gameconsole.services.SocialServiceProxy;
import platforms.Android.notifications.NotificationsManager;
import platforms.Android.tools.CrossAppPrefs;
import platforms.render.PlatformSettings;

public class GameApplication extends Application
{
	public static int versionMajor;
	public static int versionMinor;
	public static int versionPatch;
	/**
	 * Captured at class initialization, before onCreate can install a CrashHandler, so it holds
	 * the handler that was set before.
	 */
	public static Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	public static FilePrefs gamePrefs = null;
	ProgressDialog loadingDialog;

	/**
	 * Assigned in onCreate; until then openAsset dereferences a null field and throws.
	 */
	private static AssetManager assets;

	private SyncRequester syncService;
	private NotificationsManager notifications;
	private CrossAppPrefs crossAppPrefs;

	private RemoteLogger logger = RemoteLogger.getInstance();
	/** The log upload service address; a run can point it at another server. */
	public static String logUploadUrl = "https://logs.example/services/LoggingService/WriteToLog";

	public static final InputStream openAsset(String path) throws IOException
	{
		// A leading slash is dropped because AssetManager paths are relative: "/levels/a.dat"
		// opens "levels/a.dat".
		return assets.open(path.startsWith("/") ? path.substring(1) : path);
	}

	private void configureSync()
	{
		SyncIntentService.configure(2, 1.5f, 300, 0, 60, 2, 1500);
	}

	public NotificationsManager getNotifications()
	{
		return notifications;
	}

	public void initializeGame(final Context context, final SocialServiceProxy socialService, final Runnable onSuccess,
			final Runnable onFailure) throws SocialServiceException, ServiceUnavailableException
	{
		// Exceptions from isServiceInstalled propagate to the caller before any dialog appears.
		boolean serviceInstalled = socialService.isServiceInstalled();
		if (serviceInstalled)
		{
			if (onSuccess != null)
			{
				onSuccess.run();
			}
		}
		else
		{
			final AtomicBoolean canceled = new AtomicBoolean(false);
			final AtomicBoolean finished = new AtomicBoolean(false);
			final long UpdateTime = 120000;

			// The dialog is indeterminate and cancellable; cancelling only sets the canceled flag,
			// which the timer reads when it expires.
			loadingDialog = ProgressDialog.show(context, "", "Initializing Playscape...", true, true,
					new OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							canceled.set(true);
						}
					});

			// Polls every 500 ms for 120000 ms, that is, two minutes.
			new DialogCountDownTimer(UpdateTime, 500, finished, canceled, socialService, onFailure, onSuccess)
					.start();
		}
	}

	/**
	 * Each tick asks whether the service is installed. On success it marks finished, stops the
	 * timer and runs the success callback, while either service exception stops it and runs the
	 * failure callback. When time runs out, failure runs only if neither success nor a user cancel
	 * happened, and the dialog is dismissed either way.
	 */
	private class DialogCountDownTimer extends CountDownTimer
	{
		private AtomicBoolean finished;
		private AtomicBoolean canceled;
		private SocialServiceProxy socialService;
		private Runnable onFailure, onSuccessfulInstallation;

		public DialogCountDownTimer(long millisInFuture, long countDownInterval, AtomicBoolean finished,
				AtomicBoolean canceled, SocialServiceProxy socialService, Runnable onFailure, Runnable onSuccessfulInstallation)
		{
			super(millisInFuture, countDownInterval);
			this.finished = finished;
			this.canceled = canceled;
			this.socialService = socialService;
			this.onFailure = onFailure;
			this.onSuccessfulInstallation = onSuccessfulInstallation;
		}

		@Override
		public void onFinish()
		{
			if ((!finished.get()) && (!canceled.get()))
			{
				onFailure.run();
			}
			loadingDialog.dismiss();
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			try
			{
				if (socialService.isServiceInstalled())
				{
					finished.set(true);
					// CountDownTimer does not call onFinish after cancel, so the dialog must be
					// dismissed here.
					this.cancel();
					loadingDialog.dismiss();
					onSuccessfulInstallation.run();
				}
			}
			catch (SocialServiceException e)
			{
				this.cancel();
				loadingDialog.dismiss();
				onFailure.run();
			}
			catch (ServiceUnavailableException e)
			{
				this.cancel();
				loadingDialog.dismiss();
				onFailure.run();
			}
		}
	}

	@Override
	public void onCreate()
	{
		try
		{
			if (getPackageManager() == null)
			{
				throw new NameNotFoundException();
			}
			PackageInfo self = getPackageManager().getPackageInfo(getPackageName(), 0);
			if (self == null)
			{
				throw new NameNotFoundException();
			}
			String version = self.versionName;
			// Only a three-part name such as "2.5.1" sets the fields, here to 2, 5 and 1. Other
			// shapes leave them at their defaults of zero, and a non-numeric part stops the
			// assignments at that part.
			String[] parts = version.split("\\.");
			if (parts.length == 3)
			{
				try
				{
					versionMajor = Integer.valueOf(parts[0]);
					versionMinor = Integer.valueOf(parts[1]);
					versionPatch = Integer.valueOf(parts[2]);
				}
				catch (NumberFormatException nfe)
				{
				}
			}
		}
		catch (NameNotFoundException nnfe)
		{
		}
		gamePrefs = new FilePrefs(this, "momins.game");

		FileStorage.setContext(this);

		assets = this.getAssets();

		GameData.loadAll(); // the tables, then saved progress (persistent variables) and the remote settings

		try
		{
			// Any failure while loading settings is ignored, so startup continues.
			GameSettings.load();
		}
		catch (Exception e)
		{
		}

		// Sync is configured before the SyncManager is built and handed to PlatformSettings and
		// NotificationsManager.
		configureSync();
		syncService = new SyncManager(this);

		PlatformSettings.initialize(this, syncService);

		crossAppPrefs = new CrossAppPrefs(this);
		notifications = new NotificationsManager(this, crossAppPrefs, syncService);
		if (notifications.isEnabled())
		{
			notifications.start();
		}

		// start remote logger
		logger.activate(this, "game_log", 2048, -1, 2097152, 2048, new HttpLogUploader(this,
				logUploadUrl));
		// The instanceof check avoids installing a second CrashHandler over one already in place.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler))
		{
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
		}

		AnalyticsTracker.setApplication(this);

		AdapterRegistry.getInstance().registerAdapter(new RemotelyControlledVarsSyncAdapter(this));

		syncService.requestSync();
	}

}
