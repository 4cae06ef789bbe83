/*
 * Marks the layout hidden and hides the overlay if one exists. With no overlay created yet, only
 * the flag changes.
 */
package platforms.Android;

class HideLayoutRunnable implements Runnable {
	final SolonGame game;

	HideLayoutRunnable(SolonGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		game.layoutVisible = false;
		if (game.overlay != null) {
			game.overlay.hide();
		}
	}
}
