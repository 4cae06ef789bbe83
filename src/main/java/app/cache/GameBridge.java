/*
 * Bridges game logic to the platform, with most methods forwarding to SpriteManager, a section's
 * GameObject layer, ResourceManager, CupidGameScreen or SolonGame. Service calls put their
 * argument in the shared static args array and go through invoke. invoke passes that array with a
 * fresh ResultSink to Services.request, and the sink writes the reply into lastResult and
 * resultCode. The caller reads those fields right after invoke returns. DrawPoolItem overloads
 * turn the item into a string and return it to ResourceManager.drawPool.
 */
package app.cache;

import app.CupidGameScreen;
import app.Services;
import app.engine.SpriteManager;
import app.data.PurchaseRecord;
import platforms.Android.SolonGame;
import platforms.render.PlatformSettings;
import platforms.render.ResourceManager;
import app.cache.value.DrawPoolItem;

public final class GameBridge {
    private GameBridge() {
    }

    private static final Object lock = new Object();
    private static final Object[] args = new Object[2];
    /**
     * Both fields are written by ResultSink and reset by invoke; package access lets the sink
     * reach them.
     */
    static Object lastResult = null;
    static int resultCode = 0;

    public static final void flush() {
        if (SolonGame.instance != null) {
            SolonGame.instance.openGamePage();
        }
    }

    public static void reloadSprite(int spriteId) {
        MapSection section = SpriteManager.getInstance().getSprite(spriteId);
        // Assumes the sprite exists and has at least one code.
        short id = section.codes[0];
        int cellWidth = section.layer.getCellWidth();
        int cellHeight = section.layer.getCellHeight();
        // An animation is built only when a slot is current and PlatformSettings has metadata for
        // it at this cell size. Otherwise animId stays -1 and the section is left as it was.
        int slot = PlatformSettings.currentSlot();
        int animId = -1;
        Object meta;
        if (slot != -1 && (meta = PlatformSettings.lookup(slot, cellWidth, cellHeight)) != null) {
            animId = ResourceManager.createSpriteAnimation(id, cellWidth, cellHeight, meta);
        }
        // On success the section restarts with the new animation id and keeps the slot number,
        // boxed as an Integer, in userData.
        if (animId != -1) {
            placeObject(SpriteManager.getInstance(), section, animId);
            section.userData = slot;
        }
    }

    public static final void callWithLabel(int index, int value) {
        // The request text is the persistent variable's name, an at sign and the value (the name
        // followed by @5 for value 5), sent as operation 8.
        args[0] = GameData.persistentVariableNames[index] + "@" + value;
        invoke(0, 8, true);
        // Only a reply with code 1 is stored, as a Float scaled to 1/2880 units: 1.5 becomes 4320.
        // Any other code leaves the variable unchanged.
        if (resultCode == 1) {
            GameData.persistentVars[index] = (int) ((Float) lastResult * 2880.0F);
        }
    }

    public static void dispatchEvent(int eventId, int targetId, int delay, boolean force) {
        // Packs targetId into the upper 16 bits and eventId into the lower, so target 3 and event
        // 5 give 0x30005. eventId must stay within 0..65535, or its bits merge into targetId's.
        ResourceManager.startSound(targetId << 16 | eventId, delay, force, 0);
    }

    public static void queueEvent(int eventId, int timer, MapSection target, int delay, boolean immediate) {
        // Pool 4 supplies the record that is queued on the game's queuedEvents.
        PurchaseRecord evt = (PurchaseRecord) ResourceManager.obtainPooled(4);
        evt.code = eventId;
        evt.spriteId = timer;
        evt.payload = target;
        evt.timestamp = delay;
        evt.valid = immediate;
        CupidGameScreen.instance.queuedEvents.addElement(evt);
    }

    public static void scrollTo(SpriteManager spriteManager, int x) {
        spriteManager.scrollToX(x);
    }

    public static void queueRemoval(SpriteManager spriteManager, int slot, boolean synchronous) {
        spriteManager.queueRemoval(slot);
        if (synchronous) {
            spriteManager.markDirty(slot);
        }
    }

    public static void placeObject(SpriteManager spriteManager, MapSection section, int slot) {
        spriteManager.startAnimation(section, slot, false, false);
    }

    public static void placeObjectIfChanged(SpriteManager spriteManager, MapSection section, int newDepth, boolean asPair) {
        // Nothing is moved between lists when the depth is unchanged.
        if (section.layer.getDepth() != newDepth) {
            section.layer.setDepth(newDepth);
            spriteManager.moveBetweenLists(section, asPair);
        }
    }

    public static final void postMessage(DrawPoolItem msg) {
        // The text is taken before release because the item goes back to the pool and can be
        // handed out again.
        SolonGame.postMessage(msg.toString());
        ResourceManager.drawPool.release(msg);
    }

    public static void setY(MapSection section, int yPos) {
        // Motion is stopped before repositioning, and x is read back from the layer so only y
        // changes.
        section.layer.stop();
        section.layer.onPosition(section.layer.getX(), yPos);
    }

    public static void moveBy(MapSection section, int dx, int dy) {
        section.layer.onMove(dx, dy);
    }

    public static void setDirection(MapSection section, int direction, boolean relative) {
        int steps = 3;
        if (relative) {
            // In relative mode these directions are first remapped through
            // GameObject.mirrorTransform.
            if (direction == 2 || direction == 7 || direction == 1 || direction == 4) {
                direction = GameObject.mirrorTransform(direction);
            }
            // Steps are chosen on the possibly remapped value: 0 or 2 gives 0, 5 or 7 gives 1, 3
            // or 1 gives 2, and anything else keeps 3. For example, relative 5 is not mirrored and
            // is rotated by one step.
            if (direction != 0 && direction != 2) {
                if (direction != 5 && direction != 7) {
                    if (direction == 3 || direction == 1) {
                        steps = 2;
                    }
                } else {
                    steps = 1;
                }
            } else {
                steps = 0;
            }
            direction = GameObject.rotateTransform(direction, steps);
        }
        // In absolute mode the direction reaches the layer unchanged.
        section.layer.applyStep(direction);
    }

    public static void setEnabled(MapSection section, boolean enable) {
        section.layer.setEnabled(enable);
    }

    public static void setPath(MapSection section, int[] data, int startIndex, int activeFrame, int speedLevel, boolean loop) {
        section.layer.setPath(data, startIndex, speedLevel, loop);
    }

    public static final void callWithString(String expr) {
        args[0] = expr;
        invoke(0, 0, false);
    }

    // Pooled-text form: formats, then gives the item back to the pool as postMessage does.
    public static final void callWithString(DrawPoolItem expr) {
        String s = expr.toString();
        ResourceManager.drawPool.release(expr);
        callWithString(s);
    }

    public static boolean checkFlag(int x, int y, boolean flag) {
        return ResourceManager.isSlotPlaying(x, y, flag);
    }

    public static final void tick() {
        if (SolonGame.instance != null) {
            SolonGame.instance.openCatalog();
        }
    }

    public static final void setStage(int source) {
        // Negative sources send nothing. Others are first rounded from 1/2880 units to whole units
        // (7200 becomes 3) and then sent as operation 6.
        if (source >= 0) {
            args[0] = Scale.roundToTile(source);
            invoke(0, 6, true);
        }
    }

    public static void setViewport(int x, int y) {
        // Dimensions are stored in 1/2880 units: a 10 by 6 viewport gives 28800 by 17280.
        CupidGameScreen.instance.levelWidth = x * 2880;
        CupidGameScreen.instance.levelHeight = y * 2880;
    }

    private static void invoke(int delay, int operation, boolean flag) {
        // Because of this reset, a caller that finds no reply stored reads code 2 and the Integer
        // 0.
        resultCode = 2;
        lastResult = 0;
        Services.request(delay, operation, args, new ResultSink(), flag);
    }

    public static void scrollToY(SpriteManager spriteManager, int y) {
        spriteManager.scrollToY(y);
    }

    public static void placeAndReset(SpriteManager spriteManager, MapSection section, int slot, boolean flag) {
        spriteManager.startAnimation(section, slot, true, flag);
    }

    public static final void postMessageSync(DrawPoolItem msg) {
        String s = msg.toString();
        // Unlike flush and tick, this uses SolonGame.instance without a null check, so an instance
        // must exist.
        SolonGame.instance.openLink(s);
        ResourceManager.drawPool.release(msg);
    }

    public static void setX(MapSection section, int xPos) {
        section.layer.stop();
        section.layer.onPosition(xPos, section.layer.getY());
    }

    public static void setPosition(MapSection section, int xPos, int yPos) {
        section.layer.stop();
        section.layer.onPosition(xPos, yPos);
    }

    public static final boolean callBoolean(String expr) {
        args[0] = expr;
        invoke(0, 1, true);
        // True only for an Integer reply of 1; the reset default 0 reads as false.
        return (Integer) lastResult == 1;
    }

    public static final boolean callBoolean(DrawPoolItem expr) {
        String s = expr.toString();
        ResourceManager.drawPool.release(expr);
        return callBoolean(s);
    }

    public static final int getTotalSize() {
        invoke(0, 7, true);
        // The reply is in whole units and is returned in 1/2880 units: 5 becomes 14400.
        return ((Integer) lastResult) * 2880;
    }

    public static void setSize(int width, int height) {
        ResourceManager.stopSound(width, height, false);
    }

    public static void setRotation(MapSection section, int turns) {
        section.layer.setRotation(turns);
    }

    public static void setOffset(MapSection section, int xOff, int yOff) {
        section.layer.setDelta(xOff, yOff);
    }

    public static final boolean queryFlag(int value) {
        boolean result = false;
        if (value >= 0) {
            args[0] = Scale.roundToTile(value);
            invoke(0, 5, true);
            result = (Integer) lastResult == 1;
        }
        return result;
    }

    public static void setMode(int newState) {
        toggleMode(newState);
    }

    public static void toggleMode(int newState) {
        // While loading, the call completes the switch to the stored currentLevel and ignores
        // newState. Otherwise newState is recorded, and states of 2 or more pass through
        // loadingState first. For example, from state 0, toggleMode(3) sets previousLevel to 0 and
        // activeState to loading, and the next call makes activeState 3.
        if (CupidGameScreen.instance.activeState == CupidGameScreen.loadingState) {
            CupidGameScreen.instance.activeState = CupidGameScreen.instance.currentLevel;
        } else {
            CupidGameScreen.instance.currentLevel = newState;
            CupidGameScreen.instance.previousLevel = CupidGameScreen.instance.activeState;
            if (newState < 2) {
                CupidGameScreen.instance.activeState = newState;
            } else {
                CupidGameScreen.instance.activeState = CupidGameScreen.loadingState;
            }
        }
        SolonGame.instance.refresh();
        PlatformSettings.nextSlot();
        // The screen changes only after refresh and the move to the next promotion slot.
        CupidGameScreen.instance.changeScreen(CupidGameScreen.instance.activeState, CupidGameScreen.instance.previousLevel);
    }

    public static void setState(int delay) {
        CupidGameScreen.instance.pendingScreen = delay;
    }
}
