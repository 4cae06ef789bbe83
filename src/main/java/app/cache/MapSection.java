/*
 * A pooled map entity that ties a list of short codes to a GameObject layer, an optional
 * ObjectLayer overlay and an AnimatedSprite renderer. The factories take the section from
 * ResourceManager pool 2 and fill the other pieces from pools 0, 1 and 3. applyState starts the
 * renderer and re-initialises the layer around it. Frame updates go to the layer unless the
 * section is paused. reset nulls every object reference, so a recycled instance stays bare until a
 * factory runs again.
 */
package app.cache;

import platforms.Android.AnimatedSprite;
import platforms.render.Recyclable;
import platforms.render.ResourceManager;

public final class MapSection implements Timed, Recyclable {

    private int rowId = -1;
    private int index = -1;
    private boolean flipped = false;
    public Object userData;
    public int serial;
    public ObjectLayer overlay;
    public boolean dirty = false;
    private boolean hidden = false;
    public short[] codes;
    public GameObject layer;
    public AnimatedSprite renderer;

    public MapSection() {
        // Fresh instances get a serial here; factories stamp again on each reuse.
        stamp();
    }

    public static MapSection create(short[] codes) {
        // Only codes is set and the other references are nulled, so updateScreen does nothing
        // until a layer is attached.
        MapSection section = (MapSection) ResourceManager.obtainPooled(2);
        section.stamp();
        section.renderer = null;
        section.overlay = null;
        section.codes = codes;
        section.layer = null;
        return section;
    }

    /**
     * Sizes are in whole units and are scaled by 2880 before they reach the layer; the overlay
     * is only built when a path is given.
     */
    public static MapSection createPositioned(short[] codes, int rowId, int index, int width, int height, int posX, int posY, int depth, int[] path, boolean flipped) {
        MapSection section = (MapSection) ResourceManager.obtainPooled(2);
        section.stamp();
        section.codes = codes;
        ObjectLayer layer = null;
        if (path != null) {
            layer = (ObjectLayer) ResourceManager.obtainPooled(3);
            layer.load(section, path);
        }
        section.layer = (GameObject) ResourceManager.obtainPooled(0);
        AnimatedSprite renderer = (AnimatedSprite) ResourceManager.obtainPooled(1);
        // renderer and overlay must be assigned before applyState, which starts the renderer with
        // rowId and index and hands the overlay to the layer. With preserveSubFrame false, delta
        // and stage start at 0, and a width of 2 reaches the layer as 5760.
        section.overlay = layer;
        section.renderer = renderer;
        section.index = index;
        section.flipped = flipped;
        section.rowId = rowId;
        applyState(section, posX, posY, depth, width * 2880, height * 2880, false);
        return section;
    }

    public static MapSection createWithPath(short[] codes, int width, int height, int posX, int posY, int depth, int[] path, boolean flipped) {
        MapSection section = (MapSection) ResourceManager.obtainPooled(2);
        section.stamp();
        section.codes = codes;
        ObjectLayer layer = (ObjectLayer) ResourceManager.obtainPooled(3);
        layer.load(section, path);
        section.layer = (GameObject) ResourceManager.obtainPooled(0);
        // The overlay is attached before position, depth, direction and rotation are set.
        section.layer.init(width * 2880, height * 2880, layer, flipped);
        // The layer here is initialised without a renderer, and renderer stays null until assigned
        // elsewhere.
        section.renderer = null;
        section.overlay = layer;
        section.layer.onPosition(posX, posY);
        section.layer.setDepth(depth);
        section.layer.applyStep(0);
        section.layer.setRotation(0);
        return section;
    }

    /**
     * Re-attaches the layer to the renderer; with preserveSubFrame the layer's current delta,
     * position, depth and stage win over the arguments.
     */
    public static void applyState(MapSection section, int posX, int posY, int depth, int width, int height, boolean preserveSubFrame) {
        int savedDeltaX = 0;
        int savedDeltaY = 0;
        int savedPosX = posX;
        int savedPosY = posY;
        int savedDepth = depth;
        int savedStep = 0;
        // Throws unless a renderer has been assigned; create and createWithPath leave it null.
        section.renderer.start(section.rowId, section.index, section);
        AnimatedSprite renderer = section.renderer;
        // Values are captured before layer.init runs and written back after it.
        if (preserveSubFrame) {
            savedDeltaX = section.layer.getDeltaX();
            savedDeltaY = section.layer.getDeltaY();
            savedPosX = section.layer.getX();
            savedPosY = section.layer.getY();
            savedDepth = section.layer.getDepth();
            savedStep = section.layer.getStage();
        }
        section.layer.init(renderer, width, height, section.overlay, section.flipped);
        section.layer.onPosition(savedPosX, savedPosY);
        section.layer.setDepth(savedDepth);
        section.layer.setDelta(savedDeltaX, savedDeltaY);
        section.layer.applyStep(savedStep);
    }

    @Override
    public final void updateScreen(long deltaTime) {
        // Skipped while paused or before a layer exists.
        if (this.layer != null && !this.hidden) {
            this.layer.updateScreen(deltaTime);
        }
    }

    @Override
    public void setPaused(boolean paused) {
        this.hidden = paused;
    }

    @Override
    public boolean isPaused() {
        return this.hidden;
    }

    /**
     * These three report only the paused flag.
     */
    public boolean isRemoved() { return isPaused(); }

    public boolean isDestroyed() { return isPaused(); }

    public boolean isFinished() { return isPaused(); }

    public final boolean hasCode(short code) {
        boolean found = false;
        // Throws if codes is null, as it is after reset.
        for (short s : this.codes) {
            if (s == code) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public void reset() {
        // rowId, index, flipped and serial are kept. Factories re-stamp serial, but only
        // createPositioned sets the other three again.
        this.dirty = false;
        this.codes = null;
        this.renderer = null;
        this.overlay = null;
        this.layer = null;
        this.userData = null;
        this.hidden = false;
    }

    public void stamp() {
        // Because of the pre-increment, a zero counter gives a first serial of 1.
        this.serial = ++Scale.tickCounter;
    }
}
