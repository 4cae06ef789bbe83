package platforms.Android;

/**
 * Finishes the launcher activity, typically posted to the UI thread.
 */
class LauncherFinishRunnable implements Runnable {
	final LauncherActivity activity;

	LauncherFinishRunnable(LauncherActivity gameLoadingV2) {
		this.activity = gameLoadingV2;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
