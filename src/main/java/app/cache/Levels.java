package app.cache;

/**
 * Scene backgrounds: scene n is drawn on the wrapping tile layer built from resource id n (frame
 * info and group frames n of the resource tables).
 */
public final class Levels {
	private Levels() {
	}

	/**
	 * The level number is passed on unchanged as the resource id.
	 */
	public static TileMapView load(int level) {
		return WrappingGrid.create(level);
	}
}
