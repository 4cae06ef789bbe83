/*
 * A full-area text viewer with a left command that closes the screen. Lines are drawn one below
 * another, each wrapped to the width left beside the scrollbar margin and shifted by scrollOffset.
 * In auto-scroll mode onTick moves the text up at a fixed rate and wraps it back when it runs out.
 * Otherwise drags and page keys move it within bounds, showing an up arrow once scrolled and a
 * scrollbar while dragging. The instance is its own command listener.
 */
package app.screens;

import app.GameLoop;
import app.cache.Callback;
import app.cache.Label;
import app.cache.value.DrawPoolItem;
import platforms.Android.CanvasGraphics;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

public class MarqueeText extends Component implements Callback {

    private String[] lines;
    /**
     * Initializers run after Component's constructor has set font; lineStep is one line plus a
     * quarter-line gap.
     */
    final int lineGap = this.font.getLineHeight() / 4,
            lineHeight = this.font.getLineHeight(),
            lineStep = lineHeight + lineGap;
    /**
     * scrollTop is reset to 0 in the constructor; scrollBottom keeps one lineStep reserved below
     * the text area.
     */
    public int scrollTop = lineStep, scrollBottom = lineStep;
    private int scrollOffset, scrollCarry;
    int lastPointerY;
    private Label actionLabel = new Label(ResourceManager.strings[173], 2);
    private boolean autoScroll;
    private int scrollbarHeight = 20, textWidth, viewHeight, totalHeight;
    /**
     * Fractional scroll progress carried between onTick calls, in thousandths of a pixel.
     */
    private long elapsedRemainder;
    int textAlign;
    private final int margin = 4; // space for scrollbar
    private boolean dragging = false;
    private int[] arrowCoords;
    private final int pageCount;
    private int currentPage;

    public MarqueeText(int x, int y, int width, int height, String[] lines, GameLoop gameLoop, TextRenderer font, boolean autoScroll) {
        // Flags 7 include 0x01 for initial focus and 0x04 for pointer input.
        super(x, y, width, height, 7, gameLoop, font);
        lastPointerY = -1;
        this.lines = lines;
        this.autoScroll = autoScroll;
        setLeftCommand(actionLabel);
        textWidth = getWidth();
        scrollTop = 0;
        // The text width excludes the margin so the scrollbar does not cover the text.
        textWidth -= margin;
        viewHeight = getHeight() - (scrollTop + scrollBottom);
        // totalHeight must be complete before reset, since scrollBy clamps against it.
        for (int i = 0; i < this.lines.length; i++)
            totalHeight += font.measureHeight(new DrawPoolItem().append(this.lines[i]), 0, textWidth);
        reset();
        this.setListener(this);
        setBackgroundColor(0);
        setBackgroundFilled(true);
        textAlign = (autoScroll) ? 1 : 0;
        if (!autoScroll) {
            // scroll arrows
            int arrowHeight = lineStep * 2 / 5, tx = getWidth() / 2,
                    ty = (lineStep - arrowHeight) / 2;
            arrowCoords = new int[]{tx, ty,
                // left
                tx - arrowHeight / 2, ty + arrowHeight,
                // right
                tx + arrowHeight / 2, arrowHeight + ty

            };

        }
        // Ceiling of totalHeight over viewHeight: 250 over 100 gives 3 pages.
        pageCount = (totalHeight / viewHeight)
                + ((totalHeight % viewHeight != 0) ? 1 : 0);
        currentPage = 1;
        // Empty text has zero height, counted as 1 here; the scrollbar shows only for longer text.
        scrollbarHeight = Math.max(font.getLineHeight() * 2, (viewHeight * viewHeight) / Math.max(totalHeight, 1));
   
    }

// <editor-fold defaultstate="collapsed" desc="Scrolling Implementation">
    private final void scrollBy(long distance) {
        // Positive distances move the text up.
        scrollOffset -= distance;
        if (autoScroll) {
            // Once the text has scrolled past its own height, it restarts one lineStep above the
            // bottom of the component.
            if ((-scrollOffset) + scrollTop >= totalHeight) {
                // wrap
                scrollOffset = getHeight() - lineStep;
            }
        } else {
            // Manual mode clamps between scrollTop at the top and the offset that brings the end
            // of the text to the bottom of the view; text shorter than the view stays at 0.
            if (scrollOffset > scrollTop) {
                scrollOffset = scrollTop;
            } else if (totalHeight - (-scrollOffset) < viewHeight) {
                if (totalHeight > viewHeight) {
                    scrollOffset = -(totalHeight - viewHeight);
                } else {
                    scrollOffset = 0;
                }
            }
        }
        // With lineStep 25, offset -175 and viewHeight 100, (25 + 175) / 100 + 1 gives page 3.
        currentPage = ((lineStep - scrollOffset) / viewHeight) + 1;
    }

    public final void reset() {
        if (autoScroll) {
            // Auto-scroll starts a third of the way down the component.
            scrollOffset = getHeight() / 3;
        } else {
            scrollOffset = scrollTop;
        }
        scrollCarry = 0;
        elapsedRemainder = 0;
        // Applies the clamp and page count to the starting offset.
        scrollBy(0);
    }

    @Override
    protected final void onPointer(int pointerX, int pointerY, boolean isPressed) {
        // A pressed event ends the drag; the next non-pressed event only records its position.
        if (isPressed) {
            dragging = false;
            lastPointerY = -1;
        } else {
            dragging = true;
            if (lastPointerY == -1) {
                lastPointerY = pointerY;
            } else {
                // Moving the pointer from y 300 to 280 passes 20, scrolling the text up by 20
                // pixels.
                scrollBy(lastPointerY - pointerY);

                lastPointerY = pointerY;
            }
        }
    }
// =========================================================================
    @Override
    public final void onTick(long deltaTick) {
        if (autoScroll) {
            // Caps a single step at 100 so a long pause does not make the text jump.
            if (deltaTick > 100)
                deltaTick = 100;
            long speed = 20;
            // Moves 20 pixels per 1000 ticks, keeping the remainder: two steps of 30 give 600 with
            // no move, then 1200, which moves one pixel and leaves 200.
            elapsedRemainder += (deltaTick * speed);
            int millisPerSecond = 1000;
            scrollBy(elapsedRemainder / millisPerSecond);
            elapsedRemainder %= millisPerSecond;
        }
    }

    @Override
    public void accept(Label command, Object data) {

        // Only the close command is handled; it removes this screen from the game loop.
        if (command == actionLabel) {
            getGameLoop().popScreen();
        }
    }

    // </editor-fold>
    @Override
    public final void paint(CanvasGraphics canvas) {
        if (!isEnabled())
            return;
        super.paint(canvas);
        if (!autoScroll) {


            // The arrow shows whenever the text is scrolled down from its top position.
            if (scrollOffset < scrollTop) {
                // up arrow
                canvas.setColor(-1);
                canvas.fillTriangle(arrowCoords[0], arrowCoords[1],
                        arrowCoords[2], arrowCoords[3],
                        arrowCoords[4], arrowCoords[5]);

            }
            if (dragging) {
                if (totalHeight > viewHeight) {

                    canvas.setColor(-1);
                    // The thumb position scales the offset into the free track: with totalHeight
                    // 800, viewHeight 200, a 50 pixel thumb and offset -300, it sits at 300 * 150
                    // / 600 = 75.
                    canvas.fillRect(GameLoop.viewWidth - margin, (-scrollOffset * (viewHeight - scrollbarHeight)) / (totalHeight - viewHeight), margin, scrollbarHeight);
                }

            }
        }

        // text area
        int clipLeft = canvas.getClipLeft(), clipTop = canvas.getClipTop()
                , clipRight = canvas.getClipRight(), clipBottom = canvas.getClipBottom(),
                scrollX = this.getX(),
                scrollY = getY() + scrollTop;
        canvas.setClip(scrollX, scrollY, textWidth, viewHeight);
        canvas.setColor(0);
        canvas.fillRect(0, 0, textWidth, viewHeight);
        canvas.setColor(0xFFFFFF);
        int offset = 0;
        // Each line starts at the offset plus the wrapped heights of the earlier lines, matching
        // how totalHeight was summed.
        for (int i = 0; i < lines.length; i++) {
            String currentLine = lines[i];
            font.drawAligned(canvas,
                    new DrawPoolItem().append(currentLine), 0, scrollOffset + offset,
                    textWidth, viewHeight, textAlign, true, true);
            // Advances by the line's wrapped height, as measured for totalHeight.
            offset += font.measureHeight(new DrawPoolItem().append(currentLine), 0, textWidth);
        }

        canvas.restoreClip(clipLeft, clipRight, clipBottom, clipTop);

    }

    @Override
    protected final void onKey(int keyState) {
        if (!autoScroll) {
            // Bits 0x140 page the text forward by one view height and bit 2 pages it back; in
            // auto-scroll mode keys are ignored.
            if ((keyState & 0x140) != 0) {
                scrollBy(viewHeight);
            } else if ((keyState & 2) != 0) {
                scrollBy(-viewHeight);
            }
        }
    }

}
