/*
 * Entry activity that decides how the game starts each time it resumes. When the social service
 * reports API level 14 or higher, it passes runnables to GameApplication.initializeGame, which
 * continue or finish the launch, and any exception there falls back to starting SolonGame
 * directly. Lower levels always start SolonGame directly.
 */
package platforms.Android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import norrolio.gameconsole.services.ServiceHelper;
import norrolio.gameconsole.services.SocialServiceProxy;

public class LauncherActivity extends Activity
{
	SocialServiceProxy gameService;
	private int apiLevel;
	private GameApplication app;
	/**
	 * Opens the companion app's game page for this package and finishes. It returns false and
	 * stays open when no activity handles the intent.
	 */
	final boolean launchFromLauncher()
	{
		final Intent intent = ServiceHelper.buildGamePageIntent(getPackageName(), "launchEvent_gameFromLauncher");
		try
		{
			startActivity(intent);
			finish();
			return true;
		}
		catch (ActivityNotFoundException anfe)
		{
			return false;
		}
	}

	final void launchGame()
	{
		Intent gameIntent = new Intent();
		gameIntent.setClass(LauncherActivity.this, SolonGame.class);
		startActivity(gameIntent);
		finish();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		app = (GameApplication)getApplication();
		gameService = new SocialServiceProxy(this);
		apiLevel = gameService.getApiLevel();
		Runnable onFailureInitialize;
		Runnable onSuccessfulInitialize;
		if (apiLevel >= 14)
		{
			try
			{
				onSuccessfulInitialize = new LauncherStartRunnable(this);
				onFailureInitialize = new LauncherFinishRunnable(this);
				
				
				app.initializeGame( this, gameService,  onSuccessfulInitialize, onFailureInitialize);
			}
			catch (Exception e)
			{
				launchGame();
				return;
			}
		}
		else
		{
			// just launch the game from this app
			launchGame();
		}
	}
}
