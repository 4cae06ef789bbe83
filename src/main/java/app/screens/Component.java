/*
 * Base for on-screen widgets: a rectangle, two optional soft commands (left and right), and a
 * listener that receives them. Input arrives through handlePointer and handleKey. These resolve
 * command presses themselves and pass the rest to the subclass hooks onPointer and onKey. paint
 * fills the background and draws the command labels clipped to the rectangle. Each command's hot
 * zone is the left or right third of a band around the bottom text line, and paint, handlePointer
 * and isCommandHit each compute that same band, so changing it in one means changing it in all
 * three.
 */
package app.screens;

import app.GameLoop;
import app.cache.Callback;
import app.cache.Label;
import app.cache.value.DrawPoolItem;
import platforms.Android.CanvasGraphics;
import platforms.render.TextRenderer;

public abstract class Component {

    /**
     * Commands are drawn and fired only when set; their label widths are cached in leftWidth and
     * rightWidth by the setters.
     */
    private Label leftCommand, rightCommand;
    private Callback listener;
    private boolean focused;
    /**
     * An armed side can become pressed by a pointer event; a side disarms once a non-pressed event
     * misses its zone, and rearms on the next pressed event.
     */
    boolean leftArmed = true, rightArmed = true;
    /**
     * Millisecond time of the last accepted key, used by handleKey to drop repeats within 300 ms;
     * starting at 0 lets the first key through.
     */
    private long lastInputTime = 0;
    private boolean enabled = true, dirty = true;
    private boolean backgroundFilled = false;
    private int backgroundColor = 0;

    private int x, y, height, width;
    private GameLoop gameLoop;
    protected TextRenderer font;
    private int leftWidth, rightWidth;
    private boolean leftPressed, rightPressed;
    int flags; // behavior flags: 0x01 initially focused, 0x04 interactive


    public Component(int x, int y, int width, int height, int behaviorFlags, GameLoop gameLoop, TextRenderer font) {
        // Bit 0x01 of the flags sets the starting focus; bit 0x04 is read later by isInteractive.
        setFocused((behaviorFlags & 0x01) != 0);

        this.x = x;
        this.y = y;
        this.height = height;
        this.width = width;
        this.gameLoop = gameLoop;
        this.font = font;
        leftWidth = 0;
        rightWidth =  0;
        leftPressed = false;
        rightPressed = false;
        this.flags = behaviorFlags;
    }

    /**
     * Half-open test: the left and top edges are inside, the right and bottom edges are not; with
     * rx 10 and rw 5, px 10 to 14 hit and 15 misses.
     */
    public static final boolean inRect(int px, int py
            , int rx, int ry, int rw, int rh) {
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }

    /**
     * Does nothing when no listener or no command is set; the data argument is always null.
     */
    private void fireCommand(Label command) {
        if (listener != null && command != null)
            listener.accept(command, null);
    }
    protected void onPointer(int pointerX, int pointerY, boolean isPressed) {
    }
    public abstract void onTick(long deltaTick);
    public void setListener(Callback callback) {
        this.listener = callback;
    }

    /**
     * The command must be non-null, since its label width is measured at once for layout.
     */
    public void setLeftCommand(Label command) {
        this.leftCommand = command;
        leftWidth = font.measureWidth(new DrawPoolItem().append(leftCommand.getLabel()));
    }

    public void paint(CanvasGraphics canvas) {
        if (!isEnabled())
            return;
        // Saves the caller's clip so that drawing outside this component is unaffected once paint
        // returns.
        int clipLeft = canvas.getClipLeft(), clipTop = canvas.getClipTop()
                , clipRight = canvas.getClipRight(), clipBottom = canvas.getClipBottom();
        canvas.setClip(x, y, width, height);

        // Restores the previous color so the fill does not change the color seen by later drawing.
        if (backgroundFilled) {
            int oldColor = canvas.getColor();
            canvas.setColor(backgroundColor);
            canvas.fillRect(x, y, getWidth(), getHeight());
            canvas.setColor(oldColor);
        }

        if (leftCommand != null) {

            // The label sits one line height above the bottom, 3 pixels in from the left edge.
            int labelX = x + 3 , labelY = y + getHeight() - font.getLineHeight();
            
            if(leftPressed) {
                canvas.setColor(-1);
                // The highlight covers the same left-third band that handlePointer tests, from 10
                // pixels above the label to 10 below its line.
                canvas.fillBox(x, labelY - 10, getWidth() / 3, font.getLineHeight() + 20);
            }
            font.drawSegment(canvas, new DrawPoolItem().append(leftCommand.getLabel()), null, labelX, labelY, false);
        }

        if (rightCommand != null) {
            // Right-aligns the label with a 3 pixel margin, using the width cached by
            // setRightCommand.
            int labelX = x + getWidth() - rightWidth - 3, labelY = y + getHeight() - font.getLineHeight();
            if(rightPressed) {
                canvas.setColor(-1);
                canvas.fillBox(x + getWidth() * 2 / 3, labelY - 10, getWidth() / 3, font.getLineHeight() + 20);
            }
            font.drawSegment(canvas, new DrawPoolItem().append(rightCommand.getLabel()), null, labelX, labelY, false);
        }
        canvas.restoreClip(clipLeft, clipRight, clipBottom, clipTop);
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
    protected void onKey(int keyEvent) {
    }

    /**
     * Drives a two-step command press: a non-pressed event inside an armed zone marks that command
     * as pressed, and the next pressed event fires it instead of reaching onPointer.
     */
    public final void handlePointer(int pointerX, int pointerY, boolean isPressed) {
        if (!isInteractive())
            return;
        if (isPressed) {
            // Every pressed event rearms both sides, so the next sequence of events can press a
            // command again.
            leftArmed = true;
            rightArmed = true;
            if (leftPressed) {
                leftPressed = false;
                fireCommand(leftCommand);
            } else if ( rightPressed) {
                rightPressed = false;
                fireCommand(rightCommand);
            } else {
                onPointer(pointerX, pointerY, isPressed);
            }
        } else {
            // Any earlier pressed mark is cleared first, so moving out of the zone cancels the
            // press.
            leftPressed = false;
            rightPressed = false;
            if(leftArmed && leftCommand != null
                    && inRect(pointerX, pointerY, x, y + getHeight() - font.getLineHeight() - 10, getWidth() / 3, font.getLineHeight() + 20)) {
                leftPressed = true;
                leftArmed = true;
            } else {
                // The left side disarms even when the right zone is then hit, so sliding from the
                // right back to the left cannot press the left command until the next pressed
                // event.
                leftArmed = false;
                if(rightArmed && rightCommand != null
                        && inRect(pointerX, pointerY, x + getWidth() * 2 / 3, y + getHeight() - font.getLineHeight() - 10, getWidth() / 3, font.getLineHeight() + 20)) {
                    rightPressed = true;
                    rightArmed = true;
                } else {
                    // Events that hit no command zone go to the subclass, and both sides stay
                    // disarmed until the next pressed event.
                    rightArmed = false;
                    onPointer(pointerX, pointerY, isPressed);
                }
            }
        }
    }

    
    public void setRightCommand (Label rightCommand) {
        this.rightCommand = rightCommand;
        rightWidth = font.measureWidth(new DrawPoolItem().append(this.rightCommand.getLabel()));
    }

    public void setEnabled(boolean isEnabled) {
        this.enabled = isEnabled;
    }

    protected int getBaseY() {
        return this.y;
    }

    /**
     * Drops keyState 0 and any key within 300 ms of the last accepted one; calls at 1000 and 1200
     * ms keep only the first, while one at 1301 passes.
     */
    public final void handleKey(int keyState) {
        long curTime = System.currentTimeMillis();
        if(curTime - lastInputTime > 300 && keyState != 0) {
            lastInputTime = curTime;
            // The subclass sees the key before any command fires, even when the key carries a
            // command bit.
            onKey(keyState);
            // Bit 0x20000000 fires the right command and takes precedence over bit 0x10000000,
            // which fires the left one.
            if ((keyState & 0x20000000) != 0) {
                fireCommand(rightCommand);
            } else if ((keyState & 0x10000000) != 0) {
                fireCommand(leftCommand);
            }
        }
    }

    public void setDirty(boolean isDirty) {
        this.dirty = isDirty;
    }

    /**
     * Tells, without changing any state, whether handlePointer would treat this event as a command
     * press rather than pass it to onPointer.
     */
    public boolean isCommandHit(int pointerX, int pointerY, boolean isPressed) {
        if (!isInteractive())
            return false;
        if (isPressed && (leftPressed || rightPressed))
            return true;
        if (leftArmed && leftCommand != null)
            if (inRect(pointerX, pointerY, x, y + getHeight() - font.getLineHeight() - 10, getWidth() / 3, font.getLineHeight() + 20))
                return true;
        if (rightArmed && rightCommand != null)
            if (inRect(pointerX, pointerY, x + getWidth() * 2 / 3, y + getHeight() - font.getLineHeight() - 10, getWidth() / 3, font.getLineHeight() + 20))
                return true;
        return false;
    }

    /**
     * Measured from the component's top, unlike paint, which adds y.
     */
    protected int getLabelY() {
        return getHeight() - font.getLineHeight();
    }

    public void setHeight(int height) {
        this.height = height;
    }
    protected void setBackgroundFilled(boolean isFilled) {
        this.backgroundFilled = isFilled;
    }
    public int getX() {
        return x;
    }

    /**
     * @param width the width to set
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * @return the y
     */
    public int getY() {
        return y;
    }

    /**
     * @param x the x to set
     */
    public void setX(int x) {
        this.x = x;
    }

    /**
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * @param y the y to set
     */
    public void setY(int y) {
        this.y = y;
    }

    /**
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    protected void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * @return whether the component is focused
     */
    public boolean isFocused() {
        return focused;
    }
    /**
     * Bit 0x04 of the flags given at construction; without it all pointer input is ignored.
     */
    public boolean isInteractive() {
        return (flags & 0x04) != 0;
    }

    protected GameLoop getGameLoop() {
        return gameLoop;
    }
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDirty() {
        return dirty;
    }

}
