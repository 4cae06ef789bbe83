/*
 * Moves an object either at a fixed velocity set through setDelta, setDeltaX or setDeltaY, or
 * along a copied path of five-int records (x, y, x speed, y speed, branch). It reports each move
 * through onMove and each reached point through onPosition. tick and updateScreen call advance:
 * without a path it hands the time to advanceAccum, and with a path it adds time to elapsed until
 * the current segment's duration, remaining, is spent. It then moves index one record on and calls
 * applyStep, which handles the path end according to mode, and updateDeltas, which sets the next
 * velocity and duration. When relative is set, stored coordinates are offset by the view position
 * from SpriteManager.
 */
package app.cache;

import app.GameLoop;
import app.engine.SpriteManager;

public abstract class PathFollower {

    private int startX;
    private int startY;
    private int depth;
    private int rangeX;
    private int rangeY;
    private boolean relative;
    protected int rateX = 0;
    protected int rateY = 0;

    private int[] path = null;
    private int targetIndex = -1;
    private int scale = 0;
    private int stepX = 0;
    private int stepY = 0;
    private int remaining = -1;
    private int carry = 0;
    private int elapsed = 0;

    private int deltaX;
    private int deltaY;
    private long accumX;
    private long accumY;
    private int index;
    private int mode;//1 and 2 loop, 3 shuttles forward, 4 shuttles backward, others stop at the end
    private boolean paused = false;

    public PathFollower(boolean rel) {
        reset(rel);
    }

    private static final long scaleRate(long distance, long rate) {
        // Zero distance takes no time and a zero rate returns -1; otherwise distance 10 at rate
        // 2880 gives 10 * 2880 * 1000 / 2880 = 10000.
        if (distance == 0) return 0;
        if (rate == 0) return -1;
        long time = distance * 2880 * 1000;
        time /= rate;
        return time;
    }

    private final void applyStep(int step) {
        if (mode == 4) {
            final int pointX = path[step + 5];
            final int pointY = path[step + 6];
            onPosition(pointX, pointY);
        } else {
            // report the point that was just reached
            final int pointX = path[step - 5];
            final int pointY = path[step - 4];
            onPosition(pointX, pointY);
        }
        if (step >= path.length) {
            // Mode 1 travels from the last point back to the first, because index 0 makes advance
            // start from the last record. Mode 2 reports the first point and continues from record
            // 1. Mode 3 turns into mode 4 at the second-to-last record.
            if (mode == 1) {
                this.targetIndex = path[this.path.length - 5 + 4];
                step = 0;
                index = 0;
            } else if (mode == 2) {
                step = 5;
                index = 5;
                this.targetIndex = 0;
                final int firstX = path[0];
                final int firstY = path[1];
                onPosition(firstX, firstY);
            } else if (mode == 3) {
                step = path.length - 10;
                index = step;
                mode = 4;
                this.targetIndex = path[this.path.length - 5 + 4];
            } else {
                stop();
                return;
            }
        } else if (step == -5 && mode==4) {
            step = 5;
            index = 5;
            this.targetIndex = 0;
            mode = 3;
        }

        updateDeltas(step);
        stepX = getDeltaX();
        stepY = getDeltaY();
    }

    private final void updateDeltas(int step) {

        // mode 4 walks the path backwards with negated speeds
        if (mode == 4) {
            // In mode 4 the segment runs from the record after step to the one at step, using that
            // later record's speeds.
            deltaX = (int) ((long) path[step + 7] * scale / 1000000L) * -1;
            deltaY = (int) ((long) path[step + 8] * scale / 1000000L) * -1;
        } else {
            deltaX = (int) ((long) path[step + 2] * scale / 1000000L);
            deltaY = (int) ((long) path[step + 3] * scale / 1000000L);
        }
        // the axis that needs longer decides how long the segment takes
        final long timeX = scaleRate((path[step] - startX), this.getDeltaX());
        final long timeY = scaleRate((path[step + 1] - startY), this.getDeltaY());
        long timeInside = Math.max(timeX, timeY);
        // carry sums Scale.absModTile of each segment's time; once it passes 1440, remaining gets
        // one more and carry drops by 2880. A time of 10000 gives remaining 10000 / 2880 = 3.
        carry += Scale.absModTile(timeInside);
        remaining = (int) (timeInside / 2880);
        if (carry > 1440) {
            remaining++;
            carry -= 2880;
        }

        // remaining is negative only when both axis times are negative, such as when the speeds
        // point away from the target on both axes.
        if (remaining < 0) {
            stop();
        }
    }

    private final void advanceAccum(long time) {
        long moveX = 0;
        long moveY = 0;
        if (getDeltaY() != 0) {
            accumY += time;
            // With delta 3 and accum 0, time 500 gives scaled 1500, a move of 1 and a leftover of
            // 500 / 3 = 166, so the fraction carries into the next call.
            int scaled = (int) (accumY * getDeltaY());
            moveY = scaled / 1000;
            accumY = scaled % 1000;
            accumY /= getDeltaY();
        } else {
            accumY = 0;
        }

        if (getDeltaX() != 0) {
            accumX += time;
            int scaled = (int) (accumX * getDeltaX());
            moveX = scaled / 1000;
            accumX = scaled % 1000;
            accumX /= getDeltaX();
        } else {
            accumX = 0;
        }
        if (moveX != 0 || moveY != 0) {
            onMove((int) moveX, (int) moveY);
        }
    }

    private final void advance(long time) {

        if (path == null) {
            advanceAccum(time);
            return;
        }
        elapsed += time;
        // try to continue executing the path we're currently on
        if (mode == 4) {
            // The start point is the previous record: index + 5 in mode 4, the last record when
            // index is 0 after a mode 1 wrap, and index - 5 otherwise.
            startX = path[index + 5];
            startY = path[index + 6];
        } else if (index == 0) {
            startX = path[path.length - 5];
            startY = path[path.length - 4];
        } else {
            startX = path[index - 5];
            startY = path[index - 4];
        }
        deltaX = stepX;
        deltaY = stepY;

        if (elapsed < remaining) {
            advanceAccum((long) elapsed);
            return;
        }

        if (elapsed >= remaining) {
            // Time past the segment end is kept for the next segment.
            elapsed -= remaining;
            // A branch value other than -1 in the record just finished is stored in targetIndex.
            int branch = path[index + 4];
            // if no brach operation, continue on the old path
            if (branch != -1) {
                this.targetIndex = branch;
            }
            if (mode == 4) {
                index -= 5;
            } else {
                index += 5;
            }
            applyStep(index);
            // tick(0) reruns advance with no new time, so leftover elapsed can cross further
            // segments in the same call; after stop it only runs advanceAccum.
            tick(0);
        }

    }

    protected void setDepth(int depth) {
        this.depth = depth;
    }

    public abstract void onMove(int deltaX, int deltaY);

    public final void updateScreen(long time) {
        if (paused) {
            return;
        }
        tick(time);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final void setPath(int[] paths, int scale, int mode, boolean fromCurrentPosition) {
        // The path is copied, so the shift below leaves the caller's array untouched.
        this.path = new int[paths.length];
        for (int i = 0; i < paths.length; i++) {
            path[i] = paths[i];
        }
        // Starting at index 5 makes the first segment run from record 0 to record 1.
        index = 5;
        this.targetIndex = 0;
        this.scale = scale;
        this.mode = mode;
        elapsed = 0;
        carry = 0;
        if (path.length <= 1) {
            stop();
            return;
        }

        if (fromCurrentPosition) {
            // Every point is shifted so that record 0 sits at the current position: from (100, 50)
            // with record 0 at (10, 10), each point gets (90, 40) added.
            int newX = getX();
            int newY = getY();
            newX -= path[0];
            newY -= path[1];
            for (int i = 0; i < path.length; i += 5) {
                path[i] += newX;
                path[i + 1] += newY;
            }
        }

        // applyStep reports record 0 and sets the first segment's velocity and duration.
        applyStep(index);
    }

    public boolean isPaused() {
        return paused;
    }

    public abstract void onPosition(int x, int y);

    public final void tick(long time) {
        advance(time);
    }

    public void reset(boolean rel) {
        startX = 0;
        startY = 0;
        depth = 0;
        deltaX = 0;
        deltaY = 0;
        accumX = 0;
        accumY = 0;
        rangeY = 0;
        rangeX = 0;
        setRelative(rel);
        rateX = 0;
        rateY = 0;
        path = null;
        index = -1;
        this.targetIndex = -1;
        scale = 0;
        stepX = 0;
        stepY = 0;
        mode = 0;
        remaining = -1;
        carry = 0;
        elapsed = 0;

    }

    public final void setDeltaX(int deltaX) {
        // Setting a velocity drops any path, so path-driven movement ends here.
        path = null;
        index = -1;
        this.targetIndex = -1;
        this.deltaX = deltaX;
    }

    protected final void setRelative(boolean rel) {
        relative = rel;
    }

    public final void setDeltaY(int deltaY) {
        path = null;
        index = -1;
        this.targetIndex = -1;
        this.deltaY = deltaY;
    }

    protected final void setRange(int rangeX, int rangeY) {
        this.rangeY = rangeY;
        this.rangeX = rangeX;
    }

    protected final void setStartX(int x) {
        if (!relative) {
            startX = x;
        } else {
            startX = x - SpriteManager.computeViewX();
        }
    }

    public final void setDelta(int deltaX, int deltaY) {
        path = null;
        index = -1;
        this.targetIndex = -1;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    protected final void setStartY(int y) {
        if (!relative) {
            startY = y;
        } else {
            startY = y - SpriteManager.computeViewY();
        }
    }

    public final int getDeltaX() {
        return deltaX;
    }

    public final int getDeltaY() {
        return deltaY;
    }

    public final void stop() {
        // Only path movement is stopped; a velocity from setDelta stays, because path is then
        // null.
        if (path != null) {
            deltaX = 0;
            deltaY = 0;
            path = null;
            index = -1;
            this.targetIndex = -1;
            carry = 0;
        }
    }

    public void computeRates() {
        long movement = getX();
        // The scaled position is reduced modulo 2880, folded into -1440 to 1440 and scaled back.
        // With getX() 3000 and viewWidth 800, 3000 % 2880 = 120, which gives rateX -120.
        rateX = (int) ((movement * GameLoop.viewWidth * 2880L) / 2304000 % 2880);
        if (rateX > 1440) {
            rateX = 2880 - rateX;
        } else {
            rateX = -rateX;
        }
        rateX = (int) ((long) rateX * 2304000 / GameLoop.viewWidth  / 2880);

        movement = getY();
        rateY = (int) ((movement * GameLoop.viewHeight * 2880L) / 1382400 % 2880);
        if (rateY > 1440) {
            rateY = 2880 - rateY;
        } else {
            rateY = -rateY;
        }
        rateY = rateY * 1382400 / GameLoop.viewHeight / 2880;
    }

    public final int getX() {
        if (!relative) {
            return startX;
        } else {
            return startX + SpriteManager.computeViewX();
        }
    }

    public final int getY() {
        if (!relative) {
            return startY;
        } else {
            return startY + SpriteManager.computeViewY();
        }
    }

    public final int getDepth() {
        return depth;
    }

    public final int getRawX() {
        if (!relative) {
            return startX - SpriteManager.viewX;
        } else {
            return startX;
        }
    }

    public final int getRawY() {
        if (!relative) {
            return startY - SpriteManager.viewY;
        } else {
            return startY;
        }
    }

    public final int getRangeX() {
        return rangeX;
    }

    public final int getRangeY() {
        return rangeY;
    }
}
