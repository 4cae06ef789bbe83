/*
 * Tile map view over an int grid loaded from ResourceManager by id; tile lookups wrap around both
 * grid dimensions, and setTileAt does nothing.
 */
package app.cache;

import platforms.render.ResourceManager;

public final class WrappingGrid extends TileMapView {

    private int[][] grid;

    protected WrappingGrid(int id) {
        super(id);
        grid = ResourceManager.getTileGrid(id);
        scrollTo(getX(), getY());
    }

    public static WrappingGrid create(int id) {
        return new WrappingGrid(id);
    }

    @Override
    public void setTileAt(int x, int y) {
    }

    // indices wrap around the grid in both directions, negative ones included
    @Override
    public int getTileAt(int idx, int where) {
        int rows = grid.length;
        int cols = grid[0].length;
        // For idx -1 with 5 rows this gives (5 - 1) % 5 = 4; for idx -5 the outer % turns 5 into
        // 0.
        int x = idx >= 0 ? (idx % rows) : (rows - (-idx % rows)) % rows;
        int y = where >= 0 ? (where % cols) : (cols - (-where % cols)) % cols;
        return grid[x][y];
    }

}
