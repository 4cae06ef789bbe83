/*
 * Runnable that calls finish on the given LauncherActivity when run.
 */
package platforms.Android;

class LauncherFinishRunnable implements Runnable {
	final LauncherActivity activity;

	LauncherFinishRunnable(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
