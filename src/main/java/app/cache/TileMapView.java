/*
 * Keeps a fixed grid of tile values in a TileMap canvas in step with a scrolling world position.
 * config supplies rows, columns, tile width and height, and the centered and smooth flags. onMove
 * and scrollTo split the position into a whole tile index, kept in tileX and tileY, and a
 * remainder that onPosition turns into the canvas offset. When the tile index changes, shift moves
 * the surviving cells inside the canvas and wrapRedraw fetches only the newly exposed edge cells
 * from getTileAt.
 */
package app.cache;

import app.engine.SpriteManager;
import platforms.Android.TileMap;
import platforms.render.ResourceManager;

public abstract class TileMapView extends PathFollower implements Timed {
	protected int[] config;
	protected int tileX = -1;
	protected int tileY = -1;
	protected TileMap canvas;
	private int viewWidth;
	private int viewHeight;
	private int panX = 0;
	private int panY = 0;
	private int offsetX = 0;
	private int offsetY = 0;
	private boolean centered;
	private boolean smooth;
	private int stepX2;
	private int stepY2;
	private int maxX;
	private int maxY;

	protected TileMapView(int id) {
		super(false);
		config = ResourceManager.getFrameInfo(id);
		canvas = new TileMap(id);
		viewWidth = getColumns() * getTileWidth();
		viewHeight = getRows() * getTileHeight();
		centered = config[8] != 0;
		smooth = config[9] != 0;
		setRange(Scale.scaleByUnit(viewWidth), Scale.scaleByUnitY(viewHeight));
		setDeltaX(0);
		setDeltaY(0);
		// stepX2 and stepY2 are one tile in the same scaled units as getX and getY, since onMove
		// divides positions by them.
		stepX2 = Scale.scaleByUnit(getTileWidth());
		stepY2 = Scale.scaleByUnitY(getTileHeight());
		setStartX(-stepX2);
		setStartY(-stepY2);
		computeRates();
		maxX = -getTileWidth();
		maxY = -getTileHeight();
	}

	@Override
	public final void onMove(int dx, int dy) {
		// This is the tile index before the move, using the view offset stored by the previous
		// call. offsetX is refreshed only after this line, and only when the view is not centered.
		int offX = (getX() + offsetX) / stepX2;
		int offY = (getY() + offsetY) / stepY2;
		int translateX;
		int translateY;
		if (!centered) {
			offsetX = SpriteManager.viewX;
			offsetY = SpriteManager.viewY;
			translateX = getX() + SpriteManager.viewX;
			translateY = getY() + SpriteManager.viewY;
		} else {
			translateX = getX();
			translateY = getY();
		}
		// A change in whole tiles triggers a shift: with stepX2 of 16, moving from 40 to 50 takes
		// the column index from 2 to 3, so deltaX is 1 and the remainder 2 sets the pan.
		int deltaX = translateX / stepX2 - offX;
		int deltaY = translateY / stepY2 - offY;
		onPosition(translateX % stepX2, translateY % stepY2);
		if (deltaX != 0 || deltaY != 0) {
			shift(deltaX, deltaY);
		}
	}

	public void setTile(int x, int y, int pixelValue) {
		canvas.setTile(x, y, pixelValue);
	}

	protected void redrawAll() {
		for (int y = 0; y < getRows(); y++) {
			for (int x = 0; x < getColumns(); x++) {
				setTile(x, y, getTileAt(tileX + x, tileY + y));
			}
		}
	}

	@Override
	public final void onPosition(int translateX, int translateY) {
		// Subtracts the sub-tile remainder, converted by Scale.toPixelsX, from minus one tile, so
		// the canvas offset lies one tile plus that remainder left of and above the view.
		int x = maxX - Scale.toPixelsX(translateX, false);
		int y = maxY - Scale.toPixelsY(translateY, false);
		storePan(x, y);
	}

	public int getTileHeight() {
		return config[3];
	}

	public abstract void setTileAt(int x, int y);

	public int getTileWidth() {
		return config[2];
	}

	public abstract int getTileAt(int x, int y);

	public int getRows() {
		return config[0];
	}

	public int getColumns() {
		return config[1];
	}

	public void scrollTo(int x, int y) {
		if (!centered) {
			x += SpriteManager.viewX;
			y += SpriteManager.viewY;
			offsetX = SpriteManager.viewX;
			offsetY = SpriteManager.viewY;
		}
		tileX = x / stepX2;
		tileY = y / stepY2;
		onPosition(x % stepX2, y % stepY2);
		redrawAll();
	}

	public boolean isSmooth() {
		return smooth;
	}

	public TileMap getCanvas() {
		return canvas;
	}

	public void shift(int deltaX, int deltaY) {
		tileX += deltaX;
		tileY += deltaY;
		// Each branch walks in the direction that reads a cell before it is overwritten. A
		// positive delta copies from higher indices, so it walks upward; a negative delta walks
		// downward.
		if (deltaX >= 0 && deltaY >= 0) {
			for (int y = 0; y < getRows() - deltaY; y++) {
				for (int x = 0; x < getColumns() - deltaX; x++) {
					setTile(x, y, getPixel(x + deltaX, y + deltaY));
				}
			}
		} else if (deltaX >= 0 && deltaY < 0) {
			for (int y = getRows() - 1; y >= -deltaY; y--) {
				for (int x = 0; x < getColumns() - deltaX; x++) {
					setTile(x, y, getPixel(x + deltaX, y + deltaY));
				}
			}
		} else if (deltaX < 0 && deltaY >= 0) {
			for (int y = 0; y < getRows() - deltaY; y++) {
				for (int x = getColumns() - 1; x >= -deltaX; x--) {
					setTile(x, y, getPixel(x + deltaX, y + deltaY));
				}
			}
		} else {
			for (int y = getRows() - 1; y >= -deltaY; y--) {
				for (int x = getColumns() - 1; x >= -deltaX; x--) {
					setTile(x, y, getPixel(x + deltaX, y + deltaY));
				}
			}
		}
		wrapRedraw(deltaX, deltaY);
	}

	/**
	 * A jump of a full grid width or more is cut to the grid, so the edge loops never run past it
	 * and redraw every cell, since shift copied none.
	 */
	public void wrapRedraw(int diffX, int diffY) {
		diffX = Math.max(-getColumns(), Math.min(diffX, getColumns()));
		diffY = Math.max(-getRows(), Math.min(diffY, getRows()));
		setTileAt(diffX, diffY);
		// Refills the rightmost diffX columns over all rows. The row passes below also span every
		// column, so the corner cells of a diagonal move are written by both.
		if (diffX > 0) {
			for (int y = 0; y < getRows(); y++) {
				for (int x = getColumns() - 1; x > getColumns() - 1 - diffX; x--) {
					setTile(x, y, getTileAt(tileX + x, tileY + y));
				}
			}
		} else if (diffX < 0) {
			for (int y = 0; y < getRows(); y++) {
				for (int x = 0; x < -diffX; x++) {
					setTile(x, y, getTileAt(tileX + x, tileY + y));
				}
			}
		}
		if (diffY > 0) {
			for (int x = 0; x < getColumns(); x++) {
				for (int y = getRows() - 1; y > getRows() - 1 - diffY; y--) {
					setTile(x, y, getTileAt(tileX + x, tileY + y));
				}
			}
		} else if (diffY < 0) {
			for (int x = 0; x < getColumns(); x++) {
				for (int y = 0; y < -diffY; y++) {
					setTile(x, y, getTileAt(tileX + x, tileY + y));
				}
			}
		}
	}

	public int getPixel(int x, int y) {
		return canvas.getTile(x, y);
	}

	protected void storePan(int pointX, int pointY) {
		panX = pointX;
		panY = pointY;
		canvas.setOffset(pointX, pointY);
	}

	public void flush() {
		canvas.dispose();
	}
}
