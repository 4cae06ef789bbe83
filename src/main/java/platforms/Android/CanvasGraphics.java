/*
 * Abstract drawing surface in the style of J2ME Graphics. Subclasses supply the color, shape,
 * line, image and clip operations, each in a plain form and in a variant taking degrees and alpha.
 * This class keeps the clip as four public edge fields and derives the x/y/width/height getters
 * from them, so a subclass's setClip and clipRect must keep those fields current. The colour and
 * box helpers only forward to setColorComponents and fillRect.
 */
package platforms.Android;

public abstract class CanvasGraphics {

    public abstract void setColor(int rgb);

    public abstract void setColorComponents(int red, int green, int blue);

    public abstract void fillRect(int x, int y, int w, int h);

    public abstract void setTransform(int m00, int m01, int m10, int m11, int m02, int m12);

    public abstract void drawRect(int x, int y, int w, int h);

    public abstract void drawTransformedRect(int x, int y, int w, int h, int degrees, int alpha);

    public abstract int getFrameCount();

    public abstract int getColorDepth();

    public abstract void clipRect(int x, int y, int w, int h);

    public abstract void clipRectTransformed(int x, int y, int w, int h, int degrees, int alpha);

    /**
     * The clip is held as edges, not as a size, so width is clipRight - clipLeft: left 10 and
     * right 50 give 40.
     */
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;

    public abstract int getWidth();

    public abstract int getHeight();

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawLineTransformed(int x1, int y1, int x2, int y2, int degrees, int alpha);

    public abstract void drawImage(int id, int x, int y, int anchor);

    public abstract void drawImageTransformed(int id, int x, int y, int anchor, int degrees, int alpha);

    public abstract int getTextSize();

    /**
     * Replaces the clip with the given rectangle, as J2ME's setClip.
     */
    public abstract void setClip(int x, int y, int w, int h);

    /**
     * Sets the clip back to bounds read with getClipLeft/Right/Bottom/Top.
     */
    public void restoreClip(int left, int right, int bottom, int top) {
        // Turns edges back into origin and size: left 10, right 50, top 5, bottom 25 gives
        // setClip(10, 5, 40, 20). Note that the parameter order left, right, bottom, top differs
        // from setClip's.
        setClip(left, top, right - left, bottom - top);
    }

    public int getClipLeft() {
        return clipLeft;
    }

    public int getClipTop() {
        return clipTop;
    }

    public int getClipRight() {
        return clipRight;
    }

    public int getClipBottom() {
        return clipBottom;
    }

    /**
     * Same values as getClipLeft and getClipTop, for callers that use the x/y/width/height form.
     */
    public int getClipX() {
        return clipLeft;
    }

    public int getClipY() {
        return clipTop;
    }

    public int getClipWidth() {
        return clipRight - clipLeft;
    }

    public int getClipHeight() {
        return clipBottom - clipTop;
    }

    public abstract int getColor();

    public void setColor(int red, int green, int blue) {
        setColorComponents(red, green, blue);
    }

    public void fillBox(int x, int y, int w, int h) {
        fillRect(x, y, w, h);
    }

    /**
     * Angles in degrees, counter-clockwise from 3 o'clock, as J2ME's fillArc.
     */
    public abstract void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle);

    public abstract void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle);

    /**
     * arcWidth and arcHeight are the corner diameters, as in J2ME.
     */
    public abstract void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight);

    public abstract void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight);

    public abstract void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);
}
