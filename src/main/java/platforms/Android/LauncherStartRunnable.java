/*
 * Decides how the launcher starts. With a game.launch.source extra it calls launchGame directly.
 * Otherwise it tries launchFromLauncher only if the game service reports this package registered,
 * and falls back to launchGame when registration is false, the check throws, or launchFromLauncher
 * returns false.
 */
package platforms.Android;

class LauncherStartRunnable implements Runnable {
	final LauncherActivity activity;

	LauncherStartRunnable(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.getIntent().getStringExtra("game.launch.source") != null) {
			activity.launchGame();
		} else {
			boolean launchResult = false;
			try {
				launchResult = activity.gameService.isRegistered(activity.getPackageName());
			} catch (Exception e) {
				// Swallow
			}
			if (!launchResult || !activity.launchFromLauncher()) {
				activity.launchGame();
			}
		}
	}

}
