/*
 * Keeps a layer's list of shape entries and paints them onto a canvas inside the host layer's
 * pixel rectangle. Each entry is an int array: slot 0 picks the shape (0 oval, 1 rectangle, 2
 * rounded rectangle, 3 polyline, 4 rectangle with a sprite drawn inside). Slots 1-4 hold its box
 * in layer units, and later slots index shared colour, path, renderer and sprite pools that load
 * sizes. parseRecords and the setters fill those slots. setOrientation mirrors or rotates every
 * entry around the layer centre, starting again each time from a baseline copy that setValue or
 * setOrientation takes lazily, so orientations never stack. reset drops the baseline and host but
 * keeps the arrays for the next load to reuse.
 */
package app.cache;

import app.cache.value.DrawPoolItem;
import java.lang.reflect.Array;
import platforms.Android.CanvasGraphics;
import platforms.Android.GLContext;
import platforms.render.Recyclable;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

public final class ObjectLayer implements Recyclable {
    /**
     * Transform centre for setOrientation: half the host layer's X and Y range, in the same units
     * as entry boxes, set by copyWorkData.
     */
    int halfWidth, halfHeight;
    /**
     * Live entries read by draw; only the first entryCount rows count, since load can keep a
     * longer array.
     */
    private int[][] rawEntries;
    /**
     * Baseline copy of rawEntries without orientation; setValue and setOrientation rebuild
     * rawEntries from it.
     */
    private int[][] workEntries;
    /**
     * Outline colours, three channels per row, picked by entry slot 5; a first channel of -1 turns
     * the outline off.
     */
    private int[][] primaryFrames;
    /**
     * Fill colours for non-path entries, picked by slot 6, with the same -1 rule.
     */
    private int[][] secondaryFrames;
    private TextRenderer[] effects;
    private DrawPoolItem[] sprites;
    /**
     * Polyline points as flat x,y pairs, one row per type-3 entry, picked by slot 6; orientation
     * rewrites them in place.
     */
    private int[][] pathPoints;
    private int[][] workPaths;
    private MapSection host;
    private boolean needsInit = true;
    /**
     * Orientation flags currently applied to rawEntries and pathPoints; 0 means none.
     */
    private int pendingFlags = 0;
    int entryCount = 0;

    /**
     * Deep-copies entries and paths into the baseline and fixes the transform centre from the host
     * layer's current range; every pathPoints row must be set by then, as its length is read.
     */
    private void copyWorkData() {
        int i = 0;
        this.workEntries = new int[this.entryCount][];
        while (i < this.entryCount) {
            this.workEntries[i] = new int[this.rawEntries[i].length];
            for (int j = 0; j < this.rawEntries[i].length; j++) {
                this.workEntries[i][j] = this.rawEntries[i][j];
            }
            i++;
        }
        this.workPaths = new int[this.pathPoints.length][];
        for (int row = 0; row < this.pathPoints.length; row++) {
            this.workPaths[row] = new int[this.pathPoints[row].length];
            for (i = 0; i < this.pathPoints[row].length; i++) {
                this.workPaths[row][i] = this.pathPoints[row][i];
            }
        }
        this.halfWidth = this.host.layer.getRangeX() / 2;
        this.halfHeight = this.host.layer.getRangeY() / 2;
    }

    /**
     * Sizes and positions go through the two Scale modes and are offset by the layer's pixel
     * origin; the fill is drawn before the outline so the outline stays on top.
     */
    private void drawCircleEntry(CanvasGraphics g, int[] val) {
        int w = Scale.toPixelsX(val[3], true);
        int h = Scale.toPixelsY(val[4], true);
        int x = this.host.layer.getPixelX() + Scale.toPixelsX(val[1], false);
        int y = this.host.layer.getPixelY() + Scale.toPixelsY(val[2], false);
        int[] color = this.secondaryFrames[val[6]];
        if (-1 != color[0]) {
            g.setColor(color[0], color[1], color[2]);
            g.fillArc(x, y, w, h, 0, 360);
        }
        color = this.primaryFrames[val[5]];
        if (-1 != color[0]) {
            g.setColor(color[0], color[1], color[2]);
            g.drawArc(x, y, w, h, 0, 360);
        }
    }

    // Rotates coordinate pairs around (cx, cy); for 90/270 degrees the offsets swap axes.
    private static void rotatePoints(int[] v, int angle, int cx, int cy) {
        // With cx=40, cy=30 and angle 90, points are shifted by (-40,-30), rotated, then shifted
        // by (30,40), so they land in a frame whose width and height are swapped; the int cast
        // drops any fraction.
        int dx;
        int dy;
        if (angle % 180 == 0) {
            dx = cx;
            dy = cy;
        } else {
            dx = cy;
            dy = cx;
        }
        for (int j = 0; j < v.length; j += 2) {
            v[j] = v[j] - cx;
            v[j + 1] = v[j + 1] - cy;
            int nx = (int) Trig.rotateX(v[j], v[j + 1], angle);
            int ny = (int) Trig.rotateY(v[j], v[j + 1], angle);
            v[j] = nx + dx;
            v[j + 1] = ny + dy;
        }
    }

    // Flags 1-7 combine an optional horizontal mirror with a rotation.
    public static void applyOrientation(int[] entry, int flags, int cx, int cy, int[][] pathPoints) {
        // Mirroring always runs before rotation. Flags 4-7 include a quarter turn, which is what
        // isTransformed tests; 0 and any other value leave the entry as it is.
        switch (flags) {
            case 1:
                mirrorHorizontal(entry, cx, cy, pathPoints);
                rotateBounds(entry, 180, cx, cy, pathPoints);
                return;
            case 2:
                mirrorHorizontal(entry, cx, cy, pathPoints);
                return;
            case 3:
                rotateBounds(entry, 180, cx, cy, pathPoints);
                return;
            case 4:
                mirrorHorizontal(entry, cx, cy, pathPoints);
                rotateBounds(entry, 270, cx, cy, pathPoints);
                return;
            case 5:
                rotateBounds(entry, 90, cx, cy, pathPoints);
                return;
            case 6:
                rotateBounds(entry, 270, cx, cy, pathPoints);
                return;
            case 7:
                mirrorHorizontal(entry, cx, cy, pathPoints);
                rotateBounds(entry, 90, cx, cy, pathPoints);
                return;
            default:
                return;
        }
    }

    private static void mirrorHorizontal(int[] entry, int cx, int cy, int[][] pathPoints) {
        int i;
        // Reflects the box about x = cx through its right edge so it keeps its width: cx=50, x=10,
        // w=20 gives 100-30=70, spanning 70..90. Only x changes.
        entry[1] = (cx - (entry[1] + entry[3])) + cx;
        // A polyline's points are mirrored too, in its shared pathPoints row.
        if (entry[0] == 3) {
            int[] v = pathPoints[entry[6]];
            for (i = 0; i < v.length; i += 2) {
                v[i] = (cx - v[i]) + cx;
            }
        }
    }

    /**
     * Copies values into rows that already exist in dest, so each dest row must be at least as
     * long as its src row.
     */
    private static final void copyArray(int[][] src, int[][] dest) {
        int rows = src.length;
        for (int i = 0; i < rows; i++) {
            int cols = src[i].length;
            for (int j = 0; j < cols; j++) {
                dest[i][j] = src[i][j];
            }
        }
    }

    /**
     * True exactly for the flags whose transform includes a 90 or 270 degree turn, where an
     * entry's width and height trade places.
     */
    public static boolean isTransformed(int i) {
        return i == 5 || i == 7 || i == 6 || i == 4;
    }

    private void drawRectEntry(CanvasGraphics g, int[] val) {
        int[] color = this.secondaryFrames[val[6]];
        int w = Scale.toPixelsX(val[3], true);
        int h = Scale.toPixelsY(val[4], true);
        int x = Scale.toPixelsX(val[1], false) + this.host.layer.getPixelX();
        int y = Scale.toPixelsY(val[2], false) + this.host.layer.getPixelY();
        if (-1 != color[0]) {
            g.setColor(color[0], color[1], color[2]);
            g.fillRect(x, y, w, h);
        }
        color = this.primaryFrames[val[5]];
        if (-1 != color[0]) {
            g.setColor(color[0], color[1], color[2]);
            g.drawRect(x, y, w, h);
        }
    }

    private static void rotateBounds(int[] entry, int angle, int cx, int cy, int[][] pathPoints) {
        // Box corners as x,y pairs: top-left, top-right, bottom-left, bottom-right.
        int[] v = new int[]{entry[1], entry[2], entry[1] + entry[3], entry[2], entry[1], entry[2] + entry[4], entry[1] + entry[3], entry[2] + entry[4]};
        rotatePoints(v, angle, cx, cy);
        if (entry[0] == 3) {
            int[] vp = pathPoints[entry[6]];
            rotatePoints(vp, angle, cx, cy);
        }
        // The new box is the min and max over the first three rotated corners, so width and height
        // come out non-negative.
        entry[1] = Math.min(Math.min(v[0], v[2]), v[4]);
        entry[2] = Math.min(Math.min(v[1], v[3]), v[5]);
        entry[3] = Math.max(Math.max(v[0], v[2]), v[4]) - entry[1];
        entry[4] = Math.max(Math.max(v[1], v[3]), v[5]) - entry[2];
    }

    /**
     * Slot 7 acts as a corner radius and is doubled because the round-rect calls take the arc's
     * full width and height; nothing is converted when both colours are off.
     */
    private void drawScaledEntry(CanvasGraphics g, int[] val) {
        int[] color = this.secondaryFrames[val[6]];
        int clr2[] = this.primaryFrames[val[5]];

        if (-1 != color[0] || -1 != clr2[0]) {
            int w = Scale.toPixelsX(val[7] * 2, true);
            int h = Scale.toPixelsY(val[7] * 2, true);
            int x = Scale.toPixelsX(val[1], false) + this.host.layer.getPixelX();
            int y = Scale.toPixelsY(val[2], false) + this.host.layer.getPixelY();
            int wRect = Scale.toPixelsX(val[3], true);
            int hRect = Scale.toPixelsY(val[4], true);
            if (-1 != color[0]) {
                g.setColor(color[0], color[1], color[2]);
                g.fillRoundRect(x, y, wRect, hRect, w, h);
            }
            if (-1 != clr2[0]) {
                g.setColor(clr2[0], clr2[1], clr2[2]);
                g.drawRoundRect(x, y, wRect, hRect, w, h);
            }
        }
    }

    /**
     * Draws the entry's rectangle, then the sprite clipped to the same box through the renderer in
     * slot 7, passing slot 9 through and slots 10 and 11 as flags, and finally puts the earlier
     * clip back.
     */
    private void drawSpriteEntry(CanvasGraphics g, int[] val) {
        drawRectEntry(g, val);
        int originalClipLeft = g.getClipLeft();
        int originalClipRight = g.getClipRight();
        int originalClipTop = g.getClipTop();
        int originalClipBottom = g.getClipBottom();
        g.setClip(Scale.toPixelsX(val[1], false) + this.host.layer.getPixelX(), Scale.toPixelsY(val[2], false) + this.host.layer.getPixelY(), Scale.toPixelsX(val[3], true), Scale.toPixelsY(val[4], true));
        TextRenderer r = this.effects[val[7]];
        DrawPoolItem sprite = this.sprites[val[8]];
        r.drawAligned(g, sprite, Scale.toPixelsX(val[1], false) + this.host.layer.getPixelX(), Scale.toPixelsY(val[2], false) + this.host.layer.getPixelY(), Scale.toPixelsX(val[3], true), Scale.toPixelsY(val[4], true), val[9], val[10] == 0, val[11] != 0);
        // restoreClip takes left, right, bottom, top, an order unlike the getters above.
        g.restoreClip(originalClipLeft, originalClipRight, originalClipBottom, originalClipTop);
    }

    /**
     * Joins consecutive points in the outline colour only: a row of 6 ints (three points) draws
     * two segments, and fewer than two points draw nothing.
     */
    private void drawPathEntry(CanvasGraphics g, int[] val) {
        int x = this.host.layer.getPixelX();
        int y = this.host.layer.getPixelY();
        int[] color = this.primaryFrames[val[5]];
        if (-1 != color[0]) {
            g.setColor(color[0], color[1], color[2]);
            int[] path = this.pathPoints[val[6]];
            for (int j = 0; j < path.length - 2; j += 2) {
                g.drawLine(Scale.toPixelsX(path[j], false) + x, Scale.toPixelsY(path[j + 1], false) + y, Scale.toPixelsX(path[j + 2], false) + x, Scale.toPixelsY(path[j + 3], false) + y);
            }
        }
    }

    /**
     * Changes one slot of the baseline entry, replacing it or adding to it, then rebuilds
     * rawEntries from the baseline. Since that undoes orientation, the saved flags are reapplied,
     * and pendingFlags is cleared first so setOrientation does not skip them as unchanged.
     * Example: baseline x=10, setValue(i, 1, 5, true) makes it 15, and with flags 2 the live x
     * becomes the mirror of 15.
     */
    public void setValue(int index, int field, int newValue, boolean allowAdd) {
        if (this.needsInit) {
            this.needsInit = false;
            copyWorkData();
        }
        int flags = this.pendingFlags;
        this.pendingFlags = 0;
        if (!allowAdd) {
            this.workEntries[index][field] = newValue;
        } else {
            int[] entry = this.workEntries[index];
            entry[field] = entry[field] + newValue;
        }
        copyArray(this.workEntries, this.rawEntries);
        if (flags != 0) {
            setOrientation(flags);
        }
    }

    /**
     * Copies three channels into the entry's outline (field 5) or fill (field 6) colour row; any
     * other field throws.
     */
    public void setImageData(int index, int field, int[] data) {
        switch (field) {
            case 5:
                System.arraycopy(data, 0, this.primaryFrames[this.rawEntries[index][5]], 0, 3);
                return;
            case 6:
                System.arraycopy(data, 0, this.secondaryFrames[this.rawEntries[index][6]], 0, 3);
                return;
            default:
                throw new RuntimeException();
        }
    }

    public void setSprite(int index, DrawPoolItem sprite, boolean flip) {
        // The old sprite goes back to the pool before the new one takes its slot.
        ResourceManager.drawPool.release(this.sprites[this.rawEntries[index][8]]);
        this.sprites[this.rawEntries[index][8]] = sprite;
        this.rawEntries[index][11] = flip ? 1 : 0;
        // The baseline snapshot takes the flag too, or the next setValue or setOrientation
        // restores the old one.
        if (this.workEntries != null) {
            this.workEntries[index][11] = this.rawEntries[index][11];
        }
    }

    public void setFrames(int index, int[] primaryColor, int[] secondaryColor) {
        // primaryColor goes to the primary (outline) frame.
        System.arraycopy(primaryColor, 0, this.primaryFrames[this.rawEntries[index][5]], 0, 3);
        // secondaryColor goes to the fill frame.
        System.arraycopy(secondaryColor, 0, this.secondaryFrames[this.rawEntries[index][6]], 0, 3);
    }

    /**
     * Grows the entry array and each pool only when it is too small; reused entry rows keep old
     * values except the slots written here. Slot 5 is the entry's own index, slot 6 counts paths
     * and non-paths separately, and type 4 gets one effect number in both slots 7 and 8. Example:
     * types {1,3,4,3} give slot 6 values 0,0,1,1, two colour rows, two path rows and one effect.
     */
    public void load(MapSection _host, int[] types) {
        int cntColors = 0;
        int cntEffects = 0;
        int cntPaths = 0;
        this.host = _host;
        this.entryCount = types.length;
        if (this.rawEntries == null || this.rawEntries.length < this.entryCount) {
            this.rawEntries = new int[this.entryCount][];
        }

        for (int i = 0; i < this.entryCount; i++) {
            int shape = types[i];
            switch (shape) {
                case 0:
                    if (!(this.rawEntries[i] != null && this.rawEntries[i].length >= 7)) {
                        this.rawEntries[i] = new int[7];
                        break;
                    }
                    break;
                case 1:
                    if (!(this.rawEntries[i] != null && this.rawEntries[i].length >= 7)) {
                        this.rawEntries[i] = new int[7];
                        break;
                    }
                    break;
                case 2:
                    if (!(this.rawEntries[i] != null && this.rawEntries[i].length >= 8)) {
                        this.rawEntries[i] = new int[8];
                        break;
                    }
                    break;
                case 3:
                    if (!(this.rawEntries[i] != null && this.rawEntries[i].length >= 7)) {
                        this.rawEntries[i] = new int[7];
                        break;
                    }
                    break;
                case 4:
                    if (!(this.rawEntries[i] != null && this.rawEntries[i].length >= 12)) {
                        this.rawEntries[i] = new int[12];
                        break;
                    }
                    break;
            }
            this.rawEntries[i][0] = shape;
            this.rawEntries[i][5] = i;
            if (shape != 3) {
                this.rawEntries[i][6] = cntColors;
                cntColors++;
            } else {
                this.rawEntries[i][6] = cntPaths;
                cntPaths++;
            }
            if (shape == 4) {
                this.rawEntries[i][7] = cntEffects;
                this.rawEntries[i][8] = cntEffects;
                cntEffects++;
            }
        }

        if (this.primaryFrames == null || this.primaryFrames.length < this.entryCount) {
            // Builds entryCount rows of three channels each, all starting at 0.
            this.primaryFrames = (int[][]) Array.newInstance(int.class, new int[]{this.entryCount, 3});
        }

        if (this.secondaryFrames == null || this.secondaryFrames.length < cntColors) {
            this.secondaryFrames = (int[][]) Array.newInstance(int.class, new int[]{cntColors, 3});
        }

        if (this.effects == null || this.effects.length < cntEffects) {
            this.effects = new TextRenderer[cntEffects];
        }

        if (this.sprites == null || this.sprites.length < cntEffects) {
            this.sprites = new DrawPoolItem[cntEffects];
        }

        if (this.pathPoints == null || this.pathPoints.length < cntPaths) {
            // Rows start null here and hold no points until set.
            this.pathPoints = new int[cntPaths][];
        }
    }

    /**
     * Clips to the host layer's pixel rectangle, draws the first entryCount entries in order so
     * later ones paint over earlier ones, then restores the clip; empty rows and unknown types are
     * skipped.
     */
    public void draw(CanvasGraphics g) {
        if (this.rawEntries != null && this.rawEntries.length > 0) {
            GLContext.batch.flush();
            int originalClipLeft = g.getClipLeft();
            int originalClipRight = g.getClipRight();
            int originalClipTop = g.getClipTop();
            int originalClipBottom = g.getClipBottom();
            GameObject layer = this.host.layer;
            g.setClip(layer.getPixelX(), layer.getPixelY(), Scale.toPixelsX(layer.getRangeX(), true), Scale.toPixelsY(layer.getRangeY(), true));
            for (int index = 0; index < this.entryCount; index++) {
                if (!(this.rawEntries[index] == null || this.rawEntries[index].length == 0)) {
                    int[] val = this.rawEntries[index];
                    switch (val[0]) {
                        case 0:
                            drawCircleEntry(g, val);
                            break;
                        case 1:
                            drawRectEntry(g, val);
                            break;
                        case 2:
                            drawScaledEntry(g, val);
                            break;
                        case 3:
                            drawPathEntry(g, val);
                            break;
                        case 4:
                            drawSpriteEntry(g, val);
                            break;
                        default:
                            break;
                    }
                }
            }
            g.restoreClip(originalClipLeft, originalClipRight, originalClipBottom, originalClipTop);
        }
    }

    /**
     * Thin aliases for parseRecords and the setters.
     */
    public void apply(int[][] values) { parseRecords(values); }

    // Whether the entry exists and is a text (type 4), the only kind setSprite can take.
    public boolean isText(int index) { return index >= 0 && index < this.entryCount && this.rawEntries[index][0] == 4; }

    public void setTrack(int index, int field, int[] data) { setImageData(index, field, data); }

    public void setTracks(int index, int[] primaryColor, int[] secondaryColor) { setFrames(index, primaryColor, secondaryColor); }

    public void setParam(int index, int field, int newValue, boolean allowAdd) { setValue(index, field, newValue, allowAdd); }

    public void setText(int index, DrawPoolItem sprite, boolean flip) { setSprite(index, sprite, flip); }

    // Row 0 lists entry indices; each following row holds (field, value) pairs for one entry.
    public void parseRecords(int[][] values) {
        // Row j applies to entry values[0][j-1]. A colour field (5 or 6) with -1 only turns that
        // colour off; otherwise red, green and blue sit at i+1, i+3 and i+5, and the extra i += 4
        // skips the whole group. Example: {6,255,0,128,0,64,1,40} sets the fill to 255,128,64,
        // then slot 1 to 40.
        for (int j = 1; j < values.length; j++) {
            for (int i = 0; i < values[j].length; i += 2) {
                if (values[j][i] == 6) {
                    int[] color = this.secondaryFrames[this.rawEntries[values[0][j - 1]][values[j][i]]];
                    if (values[j][i + 1] == -1) {
                        color[0] = -1;
                    } else {
                        color[0] = values[j][i + 1];
                        color[1] = values[j][i + 3];
                        color[2] = values[j][i + 5];
                        i += 4;
                    }
                } else if (values[j][i] == 5) {
                    int[] color = this.primaryFrames[this.rawEntries[values[0][j - 1]][values[j][i]]];
                    if (values[j][i + 1] == -1) {
                        color[0] = -1;
                    } else {
                        color[0] = values[j][i + 1];
                        color[1] = values[j][i + 3];
                        color[2] = values[j][i + 5];
                        i += 4;
                    }
                } else if (values[j][i] == 11) {
                    // Field 11 picks a shared renderer for the entry's effect slot; field 12 loads
                    // a new sprite from the string table into its sprite slot.
                    this.effects[this.rawEntries[values[0][j - 1]][7]] = TextRenderer.renderers[values[j][i + 1]];
                } else if (values[j][i] == 12) {
                    this.sprites[this.rawEntries[values[0][j - 1]][8]] = ResourceManager.obtainDrawPoolItem().load(ResourceManager.strings[values[j][i + 1]]);
                } else {
                    // Other fields go straight into rawEntries only; once a baseline exists, the
                    // next setValue or setOrientation copies it back over them.
                    this.rawEntries[values[0][j - 1]][values[j][i]] = values[j][i + 1];
                }
            }
        }
    }

    @Override
    public void reset() {
        // Forgets the baseline and host so the next setValue or setOrientation takes a fresh
        // snapshot; with entryCount at 0, draw paints nothing until the next load.
        this.needsInit = true;
        this.pendingFlags = 0;
        this.halfWidth = 0;
        this.halfHeight = 0;
        this.entryCount = 0;
        this.workPaths = this.workEntries = null;
        this.host = null;
    }

    public void setOrientation(int flags) {
        // Unchanged flags do nothing. Otherwise entries and paths are restored from the baseline
        // before the new flags are applied, so going from 5 to 6 yields a 270 degree turn, not 90
        // plus 270.
        if (this.pendingFlags != flags) {
            if (this.needsInit) {
                this.needsInit = false;
                copyWorkData();
            }
            copyArray(this.workEntries, this.rawEntries);
            copyArray(this.workPaths, this.pathPoints);
            if (flags != 0) {
                for (int i = 0; i < this.entryCount; i++) {
                    applyOrientation(this.rawEntries[i], flags, this.halfWidth, this.halfHeight, this.pathPoints);
                }
            }
            this.pendingFlags = flags;
        }
    }
}
