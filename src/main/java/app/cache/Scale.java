/*
 * Holds global scale state. recomputeScale derives per-axis unit sizes and factors from GameLoop's
 * view size, and scaleByUnit and toPixelsX, with their Y forms, use them to scale values in
 * opposite directions. A static viewport array is filled by the setView methods, and tickCounter
 * numbers MapSection instances.
 */
package app.cache;

import app.CupidGameScreen;
import app.GameLoop;
import platforms.Android.CanvasGraphics;

public final class Scale {
	public static int unitWidth = 0;
	public static int unitHeight = 0;
	public static long widthFactor = 0;
	public static long heightFactor = 0;
	/**
	 * Shared with MapSection.stamp, which pre-increments it for every serial.
	 */
	public static int tickCounter = 0;
	public static boolean enabled = true;
	public static int keyMask = 0;
	public static int nextKeyMask = 0;
	public static CanvasGraphics camera = null;
	/**
	 * Slots 0 and 1 hold a position, 2 and 3 a size, and 4 and 5 the extra values from
	 * setViewRect.
	 */
	public static final int[] viewport = new int[6];
	public static boolean paused = false;
	public static int frameRate = 0;
	public static int lastFrame = 0;
	public static String sessionId = "00000000-0000-0000-0000-000000000000";

	public static final int scaleByUnit(int value) {
		return unitWidth * value;
	}

	public static final int toPixelsX(int value, boolean roundUp) {
		// Adding 2879 before dividing rounds up. With viewWidth 480, recomputeScale gives
		// unitWidth 4800 and widthFactor 1728, so toPixelsX(4800) is 1 and scaleByUnit reverses
		// it.
		return (int) (((roundUp ? value + 2879 : value) * widthFactor) / 8294400);
	}

	// Rounds a value in 1/2880 units to the nearest whole unit, halves away from zero
	public static final int roundToTile(long value) {
		// For example, 4320 gives 2, -4320 gives -2 and 1439 gives 0.
		return (int) ((value > 0 ? value + 1440 : value - 1440) / 2880);
	}

	public static final void recomputeScale() {
		// GameLoop's view size must be set and nonzero before this runs.
		unitWidth = 2304000 / GameLoop.viewWidth;
		unitHeight = 1382400 / GameLoop.viewHeight;
		widthFactor = GameLoop.viewWidth * 8294400L / 2304000;
		heightFactor = GameLoop.viewHeight * 8294400L / 1382400;

	}

	public static final void setViewCenter(int xPos, int yPos, int width, int height) {
		// Without a camera only slots 0 and 1 are zeroed; slots 2 and 3 keep earlier values.
		if (camera == null) {
			viewport[0] = 0;
			viewport[1] = 0;
		} else {
			viewport[0] = xPos;
			viewport[1] = yPos;
			viewport[2] = width;
			viewport[3] = height;
			viewport[0] += camera.clipRight;
			viewport[1] += camera.clipBottom;
		}
	}

	public static final void setViewRect(int xPos, int yPos, int width, int height, int vx, int vy) {
		setViewCenter(xPos, yPos, width, height);
		viewport[4] = vx;
		viewport[5] = vy;
	}

	public static final boolean equalsNullSafe(Object a, Object b) {
		boolean aNull = a == null;
		boolean bNull = b == null;
		// True when both are null, or when both are non-null and a.equals(b).
		return aNull == bNull && (a == null || a.equals(b));
	}


	public static final int scaleByUnitY(int pixels) {
		return unitHeight * pixels;
	}

	public static final int toPixelsY(int value, boolean roundUp) {
		return (int) (((roundUp ? value + 2879 : value) * heightFactor) / 8294400);
	}

	public static final int absModTile(long value) {
		return (int) (Math.abs(value) % 2880L);
	}

	public static final void setViewCenterScaled(int xPos, int yPos, int width, int height) {
		if (camera == null) {
			viewport[0] = 0;
			viewport[1] = 0;
		} else {
			viewport[0] = xPos;
			viewport[1] = yPos;
			// Screen pixels become base pixels (scaleX/scaleY: 2880 = 1.0) less the centring offset,
			// then pixels of the view, which scaleByUnit turns into units.
			viewport[0] = (int) ((viewport[0] * 2880L / CupidGameScreen.scaleX - CupidGameScreen.offsetX) * GameLoop.viewWidth / GameLoop.baseWidth);
			viewport[1] = (int) ((viewport[1] * 2880L / CupidGameScreen.scaleY - CupidGameScreen.offsetY) * GameLoop.viewHeight / GameLoop.baseHeight);
		}
	}

	public static int tilesForWidth(int pixels) {
		// Rounds up; GameLoop.densityDpi must be nonzero.
		return (pixels * 160 + GameLoop.densityDpi - 1) / GameLoop.densityDpi;
	}
}
