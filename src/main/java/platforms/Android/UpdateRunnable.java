/*
 * Runnable that calls updateLayout on the given game when run.
 */
package platforms.Android;

class UpdateRunnable implements Runnable {
	final SolonGame game;

	UpdateRunnable(SolonGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		game.updateLayout();
	}
}
