/*
 * A vertical list of ListItem entries drawn over a tiled background frame, with the inherited
 * command labels on top. In selection mode 1 every item is stacked and a tap picks the item under
 * the pointer; in other modes only the selected item is shown. contentHeight tracks the stacked
 * height as items are added. initGrid, called once after the items are in, sizes the component to
 * that height and rounds width and height up to whole background tiles. The static backgroundId
 * picks the tile set for all lists.
 */
package app.screens;

import java.util.Enumeration;
import java.util.Vector;

import app.GameLoop;
import platforms.Android.CanvasGraphics;
import platforms.Android.TileMap;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

public class ItemList extends Component {

    /**
     * Shared by every list and read by initGrid and paint, so it must be set before initGrid runs.
     */
    public static int backgroundId = 0;
    private int rows, columns, cellWidth, cellHeight;
    private Vector items;
    private TileMap backgroundMap;
    /**
     * Field initializers run after the superclass constructor has stored font, so the line height
     * is available here.
     */
    private final int verticalPadding = this.font.getLineHeight() / 3, doublePadding = verticalPadding * 2;
    /**
     * selectedIndex is -1 for no selection. selectableCount counts focusable items. contentHeight
     * is the stacked items' height in mode 1, or the selected item's height plus padding
     * otherwise.
     */
    private int selectedIndex = -1, selectableCount, contentHeight, alignment;
    private boolean layoutInitialized;
    private int selectionMode;

    public ItemList(int x, int y, int width, int height, 
            int alignment, int selectionPolicy, 
            int flags, GameLoop gameLoop, TextRenderer font) {
        super(x, y, width, height, flags, gameLoop, font);
        items = new Vector();
        this.layoutInitialized = false;
        this.rows = 0;
        this.columns = 0;
        this.alignment = alignment;
        this.selectionMode = selectionPolicy;
        contentHeight = 0;
    }

    /**
     * Does nothing for the current index; otherwise it unmarks the old item and marks the new one,
     * and -1 just clears the selection.
     */
    private void updateSelection(int index) {
        if (index != selectedIndex) {

            if (getSelectedItem() != null)
                getSelectedItem().deselect();
            selectedIndex = index;
            if (getSelectedItem() != null)
                getSelectedItem().select();
        }
    }

    /**
     * Vertical step from one item's top to the next: its measured height at full width plus
     * verticalPadding.
     */
    private int getItemSpan(ListItem item) {
        switch (alignment) {
            case 3:
                // Alignment 3 stacks items by their height and padding, as the others do.
                return item.measureHeight(getWidth()) + verticalPadding;
            default:
                return item.measureHeight(getWidth()) + verticalPadding;
        }
    }

    // alignment: 1 top, 2 middle, 3 bottom
    private int getStartY() {
        // Offsets the content inside the component; with y 100, height 300 and contentHeight 200,
        // mode 2 starts at 150 and mode 3 at 200. Any other alignment yields -1.
        switch (alignment) {
            case 1:
                return getY();
            case 2:
                return getY() + (getHeight() - contentHeight) / 2;
            case 3:
                return getY() + getHeight() - contentHeight;
        }
        return -1;
    }

    public void updateContentSize() {
        // Leaves at least doublePadding below the content, or one background tile height once
        // initGrid has set cellHeight and that is larger.
        setHeight(contentHeight + Math.max(doublePadding, cellHeight));
    }

// =========================================================================
    @Override
    public void onTick(long deltaTick) {
    }

    @Override
    protected void onPointer(int pointerX, int pointerY, boolean isPressed) {
        // A pressed event fires the selected item's action; the selection itself changes only on
        // non-pressed events.
        if(isPressed) {
            if (getSelectedItem() != null) {
                getSelectedItem().fireAction();
            }
        } else {
            // Events outside the component leave the selection as it is.
            if (inRect(pointerX, pointerY, getX(), getY(), getWidth(), getHeight())) {
                int offsetY = getStartY();
                int clickedIndex = -1;
                int itemWidth = getWidth();
                if (selectionMode == 1) {
                    for (int i = 0; i < items.size(); i++) {
                        ListItem current = (ListItem) items.elementAt(i);
                        // Non-focusable items cannot be picked but still advance offsetY, so later
                        // hit boxes line up with the painted positions.
                        if (current.isFocusable()) {
                            int itemHeight = current.measureHeight(itemWidth) + verticalPadding;
                            if (inRect(pointerX, pointerY, getX(), offsetY, itemWidth, itemHeight)) {
                                clickedIndex = i;
                                break;
                            }
                        }

                        offsetY += getItemSpan(current);
                    }
                } else {
                    // Only the single shown item can be hit; a tap anywhere else in the component
                    // leaves clickedIndex at -1.
                    ListItem currentItem = getSelectedItem();
                    if (currentItem != null && currentItem.isFocusable()) {
                        int itemHeight = currentItem.measureHeight(itemWidth);
                        if (inRect(pointerX, pointerY, getX(), offsetY, itemWidth, itemHeight)) {
                             clickedIndex = selectedIndex; // single-select keeps current
                        }
                    }
                }
                // A miss passes -1, which clears the current selection.
                updateSelection(clickedIndex);
            }
        }
    }

    public void addItem(ListItem item) {
        items.addElement(item);

        // Only focusable items are counted; in mode 2 the first one becomes selected, and every
        // later focusable item starts unselected.
        if (item.isFocusable()) {
            ++selectableCount;
            // first item in first-selection mode defaults to highlighted
            if (selectableCount == 1 && selectionMode == 2) {
                updateSelection(items.size() - 1);
            } else {
                item.deselect();
            }
        }
        // In mode 1, contentHeight grows by each item plus padding between items; with padding 6
        // and items 30 and 40 high, it goes to 30, then 76.
        if (selectionMode == 1) {
            if (contentHeight != 0) {
                contentHeight += verticalPadding;
            }
            contentHeight += item.measureHeight(getWidth());
        } else {
            // Other modes size the content to the selected item alone, or to 0 when none is
            // selected.
            contentHeight = (getSelectedItem() != null ? getSelectedItem().measureHeight(getWidth()) + verticalPadding : 0);
        }

    }
    @Override
    public void paint(CanvasGraphics canvas) {

        // The background exists only after initGrid; its tiles are reassigned on every paint from
        // the tile grid of backgroundId.
        if (layoutInitialized) {
            if (backgroundMap == null)
                backgroundMap = new TileMap(backgroundId, columns, rows);
            // set tiles
            int[][] backgroundFrames = ResourceManager.getTileGrid(backgroundId);
            backgroundMap.setOffset(getX(), getY());
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    // Corners take frames 0 to 3, the left and right edges 4 and 5, the top and
                    // bottom edges 6 and 7, and the interior 8. With one row or one column the
                    // earlier checks win, so corner frames replace edge frames.
                    if (x == 0 && y == rows - 1) {
                        backgroundMap.setTile(x, y, backgroundFrames[0][0]);
                    } else if (x == columns - 1 && y == rows - 1) {
                        backgroundMap.setTile(x, y, backgroundFrames[1][0]);
                    } else if (x == 0 && y == 0) {
                        backgroundMap.setTile(x, y, backgroundFrames[2][0]);
                    } else if (x == columns - 1 && y == 0) {
                        backgroundMap.setTile(x, y, backgroundFrames[3][0]);
                    } else if (x == 0) {
                        backgroundMap.setTile(x, y, backgroundFrames[4][0]);
                    } else if (x == columns - 1) {
                        backgroundMap.setTile(x, y, backgroundFrames[5][0]);
                    } else if (y == 0) {
                        backgroundMap.setTile(x, y, backgroundFrames[6][0]);
                    } else if (y == rows - 1) {
                        backgroundMap.setTile(x, y, backgroundFrames[7][0]);
                    } else {
                        backgroundMap.setTile(x, y, backgroundFrames[8][0]);
                    }
                }
            }

            backgroundMap.draw(canvas);
        }

        // Commands are drawn over the background but under the items.
        super.paint(canvas);
        int clipLeft = canvas.getClipLeft(), clipTop = canvas.getClipTop()
                , clipRight = canvas.getClipRight(), clipBottom = canvas.getClipBottom();
        // The item clip starts verticalPadding below the top, so anything drawn in that top band
        // is cut off.
        canvas.setClip(getX(), getY() + verticalPadding, getWidth(), getHeight() - verticalPadding);
        int y = getStartY();

        if(selectionMode == 1) {
            Enumeration e = items.elements();
            while (e.hasMoreElements()) {
                ListItem current = (ListItem) e.nextElement();
                current.paint(canvas, getX(), y, getWidth());
                y += getItemSpan(current);
            }
        } else if(getSelectedItem() != null) {
            getSelectedItem().paint(canvas, getX(), y, getWidth());
        }
        canvas.restoreClip(clipLeft, clipRight, clipBottom, clipTop);
    }

    /**
     * Resets the selection and content height but keeps the component size and background grid set
     * by initGrid.
     */
    public void clearItems() {
        items.removeAllElements();
        selectableCount = 0;
        contentHeight = 0;
        selectedIndex = -1;
    }
    @Override
    protected void onKey(int keyState) {
        // Bits 0x124 are exactly the events ListItem.dispatchEvent forwards. contentHeight is
        // adjusted by the item's change in height, so a handler that alters the item's measured
        // height keeps the total in step.
        if ((keyState & 0x124) != 0) {
            ListItem current = getSelectedItem();
            if (current != null) {
                contentHeight -= current.measureHeight(getWidth());
                current.dispatchEvent(keyState);
                contentHeight += current.measureHeight(getWidth());
            }
        }
    }

    public ListItem getSelectedItem() {
        // Returns null when nothing is focusable or the index is out of range, including -1.
        return (selectableCount > 0 && selectedIndex >= 0 && selectedIndex < items.size())
                ? (ListItem) items.elementAt(selectedIndex) : null;
    }

    /**
     * Runs only on its first call; later items or size changes do not redo the layout.
     */
    public void initGrid() {
        if (!layoutInitialized) {
            layoutInitialized = true;
            int[] bgFrameInfo = ResourceManager.getFrameInfo(backgroundId);

            // Entries 2 and 3 of the frame info give the tile size used as cell width and height.
            this.cellWidth = bgFrameInfo[2];
            this.cellHeight = bgFrameInfo[3];
            updateContentSize();
            // Rounds up to whole tiles: width 100 with 32 pixel tiles gives 4 columns, and
            // setWidth then makes the list 128 wide.
            this.columns = (this.getWidth() + this.cellWidth - 1) / this.cellWidth;
            this.rows = (this.getHeight() + this.cellHeight - 1) / this.cellHeight;
            setWidth(this.columns * this.cellWidth);
            setHeight(this.rows * this.cellHeight);

        }
    }
}
