/*
 * Shuts the game down in a fixed order: it stops services, releases resources, requests an engine
 * stop and releases the wake lock, then kills its own process.
 */
package platforms.Android;

import android.os.Process;

import platforms.render.ResourceManager;

class ExitRunnable implements Runnable {
	final SolonGame game;

	ExitRunnable(SolonGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		game.services.shutdown();
		game.releaseResources();
		game.engine.requestStop();
		ResourceManager.releaseWakeLock();

		Process.killProcess(Process.myPid());
	}
}
