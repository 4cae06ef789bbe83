/*
 * Runnable that calls finish on the given SolonGame activity when run.
 */
package platforms.Android;

class FinishRunnable implements Runnable {
	final SolonGame game;

	FinishRunnable(SolonGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		game.finish();
	}
}
