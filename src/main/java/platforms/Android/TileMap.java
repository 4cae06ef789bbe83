/*
 * Draws a grid of tiles from one ResourceManager sprite group, keeping one QuadGroup mesh per
 * image frame. setTile marks the grid dirty, and draw rebuilds every mesh only when it is dirty,
 * then draws each at its own offset plus the screen offset. Each tile is built from piecesPerTile
 * pieces, which pieceFrames maps to frames and regions.
 */
package platforms.Android;

import app.CupidGameScreen;
import javax.microedition.khronos.opengles.GL11;
import platforms.Android.tools.QuadGroup;
import platforms.Android.tools.Texture;
import platforms.render.Frame;
import platforms.render.ResourceManager;
import platforms.render.SpriteGroup;

public class TileMap {
	private SpriteGroup data;
	/**
	 * Indexed [column][row]; 0 marks an empty cell, and any other value is a tile number plus one.
	 */
	private int[][] tileGrid;
	private int rows, columns;
	private int tileWidth, tileHeight;
	private Texture[] textures;
	private QuadGroup[] meshes;
	private int offsetX, offsetY;
	public int tileCount;
	private boolean dirty = true;
	boolean disposed = false;

	public TileMap(int sourceImage) {
		this(sourceImage, 0, 0);
	}

	/**
	 * A columns or rows value of 0 takes the size from the frame info (props[1] for columns,
	 * props[0] for rows); props[2] and props[3] give the tile size in pixels. Each mesh has room
	 * for every piece of every cell.
	 */
	public TileMap(int sourceImage, int columns, int rows) {
		
		data = ResourceManager.getGroup(sourceImage);
		textures = new Texture[data.frames.length];
		
		int[] props = ResourceManager.getFrameInfo(sourceImage);
		
		int columnCount = columns == 0 ? props[1] : columns;
		int rowCount = rows == 0 ? props[0] : rows;
		int w = props[2];
		int h = props[3];

		meshes = new QuadGroup[data.frames.length];
		for (int i = 0; i < textures.length; i++) {
			textures[i] = ResourceManager.getImage(data.frames[i].imageKey, "images", true);
			meshes[i] = new QuadGroup(columnCount * rowCount * data.piecesPerTile, textures[i]);
		}
		this.tileWidth = w;
		this.tileHeight = h;
		tileGrid = new int[columnCount][];
		for (int i = 0; i < columnCount; i++) {
			tileGrid[i] = new int[rowCount];
		}
		this.columns = columnCount;
		this.rows = rowCount;
		tileCount = 0;
		if (data.frames != null) {
			for (int i = 0; i < data.frames.length; i++) {
				tileCount += data.frames[i].tileCount;
			}
		}

	}

	private void drawTiles() {
		if (dirty)
			rebuildMesh();
		
		for (int i = 0; i < meshes.length; i++) {
			meshes[i].setOffset(CupidGameScreen.offsetX + offsetX, CupidGameScreen.offsetY + offsetY);
			meshes[i].draw();
		}
	}

	/**
	 * Lays each tile's pieces left to right in rows, clipping at the tile edge. With tileWidth 24
	 * and pieceWidth 16, pieces sit at dx 0 (width 16) and dx 16 (width 8), then wrap to dx 0 one
	 * pieceHeight lower.
	 */
	private void rebuildMesh() {
		clearBatches(); // remove old batches.
		int length = data.piecesPerTile; // image set length (items per tile.)
		for (int i = 0; i < tileGrid.length; i++) {
			int[] row = tileGrid[i];
			for (int j = 0; j < row.length; j++) {
				int tileIndex = row[j];
				if (tileIndex != 0) {
					tileIndex -= 1;
					int tx = (i) * tileWidth;
					int ty = (j) * tileHeight;

					int dx = 0, dy = 0;
					int tile_offset = tileIndex * length;

					// add each piece of the tile
					for (int q = 0; q < data.piecesPerTile; q++) {
						int tid = tile_offset + q;
						int idx = data.pieceFrames[tid];
						Frame frame = data.frames[idx];
						QuadGroup batch = meshes[idx];

						if (dx >= tileWidth) {
							dy += data.pieceHeight;
							dx = 0;
						}

						int width = data.pieceWidth;
						int height = data.pieceHeight;
						if ((data.pieceWidth + dx) > tileWidth) {
							width = tileWidth - dx;
						}
						if ((data.pieceHeight + dy) > tileHeight) {
							height = tileHeight - dy;
						}
						int quad = batch.addQuad(tx + dx, ty + dy, width, height);
						// A frame's regions cover only its own pieces, so the global piece id is
						// made relative to firstPiece.
						short[] region = frame.regions[tid - frame.firstPiece];
						batch.setQuadRegion(quad, region[0], region[1], region[2], region[3]);

						dx += data.pieceWidth;
					}
				}
			}
		}
		dirty = false;
	}

	private void clearBatches() {
		for (int i = 0; i < meshes.length; i++) {
			if (meshes[i] != null)
				meshes[i].reset();
		}
	}

	public int getTile(int col, int row) {
		return tileGrid[col][row];
	}

	/**
	 * The disposed flag makes repeated calls release the images only once.
	 */
	public void dispose() {
		if (!disposed) {
			if (meshes != null) {
				for (int i = 0; i < meshes.length; i++) {
					if (meshes[i] != null)
						meshes[i].reset();
				}
				meshes = null;
			}
			for (int i = 0; i < data.frames.length; i++) {
				ResourceManager.releaseImage(data.frames[i].imageKey);
			}
			disposed = true;
		}
	}

	public void setTile(int col, int row, int tile) {
		int[] column = tileGrid[col];
		// Writing the same value keeps the meshes valid.
		if (column[row] != tile) {
			dirty = true;
			column[row] = tile;
		}
	}

	public void draw(CanvasGraphics canvasGraphics) {
		drawTiles();
	}

	public void setOffset(int dx, int dy) {
		this.offsetX = dx;
		this.offsetY = dy;
	}

}
