package app.cache;

/**
 * Converts between a 2880-unit logical space and screen pixels, and between pixels and a factor
 * with 1024 meaning 1.0.
 */
public class Scale {
	private static final int SCALE_BY_PIXEL = 1024;
	private static final int SCALE_BY_UNIT = 2880;
	private static int scaleFactorX = SCALE_BY_PIXEL;
	private static int scaleFactorY = SCALE_BY_PIXEL;

	/**
	 * Truncates toward zero; the normalize flag has no effect.
	 */
	public static int toPixelsX(int sr, boolean normalize) {
		return (sr * AppConstants.NORMALIZED_SCREEN_X) / SCALE_BY_UNIT;
	}

	public static int toPixelsY(int ss, boolean normalize) {
		return (ss * AppConstants.NORMALIZED_SCREEN_Y) / SCALE_BY_UNIT;
	}

	public static int scaleByPixelX(int sp) {
		return (sp * scaleFactorX) / SCALE_BY_PIXEL;
	}

	public static int scaleByPixelY(int sp) {
		return (sp * scaleFactorY) / SCALE_BY_PIXEL;
	}

	/**
	 * Adds half a unit before dividing, so the result rounds to the nearest value instead of
	 * truncating.
	 */
	public static int scaleByUnit(int su) {
		return ((su * AppConstants.NORMALIZED_SCREEN_X) + (SCALE_BY_UNIT / 2)) / SCALE_BY_UNIT;
	}

	public static int scaleByUnitY(int su) {
		return ((su * AppConstants.NORMALIZED_SCREEN_Y) + (SCALE_BY_UNIT / 2)) / SCALE_BY_UNIT;
	}

	public static void updateFactor(int w, int h) {
		// Shifting by 10 bits stores the factor in 1024ths; for example, a width twice the
		// normalized width gives 2048.
		scaleFactorX = (w << 10) / AppConstants.NORMALIZED_SCREEN_X;
		scaleFactorY = (h << 10) / AppConstants.NORMALIZED_SCREEN_Y;
	}
}
