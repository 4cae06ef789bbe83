/*
 * Builds the game's view tree once. It creates a full-screen RelativeLayout holding the game
 * Canvas and then a second full-screen overlay layout; because the overlay is added later, it
 * draws on top. The tree is then set as the content view and the game is resumed on the canvas.
 * The viewsInitialized flag turns every later run into a no-op.
 */
package platforms.Android;

import android.widget.RelativeLayout;

class InitViewsRunnable implements  Runnable {
	final SolonGame game;

	InitViewsRunnable(SolonGame game) {
		this.game = game;
	}

	@Override
	public void run() {
		if (!game.viewsInitialized) {
			// Set before any view is built, so a repeated run skips everything.
			game.viewsInitialized = true;

			game.canvas = new Canvas(game);

			RelativeLayout gameLayout = new RelativeLayout(game);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			layoutParams.bottomMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;

			gameLayout.setLayoutParams(layoutParams);
			gameLayout.setPadding(0, 0, 0, 0);

			gameLayout.addView(game.canvas);

			game.overlayLayout = new RelativeLayout(game);
			RelativeLayout.LayoutParams overlayLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			overlayLayoutParams.bottomMargin = 0;
			overlayLayoutParams.topMargin = 0;
			overlayLayoutParams.leftMargin = 0;
			overlayLayoutParams.rightMargin = 0;

			game.overlayLayout.setLayoutParams(overlayLayoutParams);
			game.overlayLayout.setPadding(0, 0, 0, 0);

			gameLayout.addView(game.overlayLayout);

			game.setContentView(gameLayout);

			// Resumed only after setContentView, once the canvas is part of the activity's
			// content.
			game.canvas.resumeGame();
		}
	}
}
