/*
 * Marks the layout visible, applies the game's current gravity to the overlay layout, creates the
 * overlay through SolonGame.createOverlay on first use, and shows it. overlayLayout must already
 * exist, as built by InitViewsRunnable.
 */
package platforms.Android;

class ShowLayoutRunnable implements Runnable {
	final SolonGame game;

	ShowLayoutRunnable(SolonGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		game.layoutVisible = true;
		game.overlayLayout.setGravity(game.gravity);
		if (game.overlay == null) {
			game.overlay = SolonGame.createOverlay(game, game.overlayLayout);
		}
		game.overlay.show();
	}
}
