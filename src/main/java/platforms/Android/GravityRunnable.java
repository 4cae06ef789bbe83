/*
 * Stores a gravity value on the game before refreshing its layout, so the refresh sees the new
 * gravity.
 */
package platforms.Android;

class GravityRunnable implements Runnable {
	final SolonGame game;
	final int gravity;

	GravityRunnable(SolonGame game, int gravity) {
		this.game = game;
		this.gravity = gravity;
	}

	@Override
	public void run() {
		game.gravity = gravity;
		game.refreshLayout();
	}
}
