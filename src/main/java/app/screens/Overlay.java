package app.screens;

import app.CupidGameScreen;
import app.GameLoop;
import platforms.render.TextRenderer;

/**
 * Screens laid over the scene. An instance is the score board, a high score table that takes the
 * game's score. The static part keeps the game view: an empty, non-interactive screen
 * that stands on the stack while the loading scene is shown.
 */
public class Overlay extends HighScoreScreen {
	private static Component gameView = null;

	public Overlay(int left, int top, int width, int height,
	        GameLoop gameLoop, TextRenderer defaultFont) {
		super(left, top, width, height, gameLoop, defaultFont);
	}

	public void addGameScore(int score) {
		addScore(score);
	}

	/**
	 * The view covers the whole game area and starts hidden; flags 0 leave pointer input to the
	 * scene below.
	 */
	public static Component createGameView() {
		// Each call makes a new view and replaces the one kept before.
		gameView = new Component(0, 0, GameLoop.viewWidth, GameLoop.viewHeight, 0,
		        CupidGameScreen.instance, TextRenderer.renderers[0]) {
			// Does nothing each tick; it only occupies the stack.
			@Override
			public void onTick(long deltaTick) {
			}
		};
		gameView.setEnabled(false);
		return gameView;
	}

	public static void activate() {
		// Before createGameView both calls do nothing.
		if (gameView != null) {
			gameView.setEnabled(true);
		}
	}

	public static void deactivate() {
		if (gameView != null) {
			gameView.setEnabled(false);
		}
	}
}
