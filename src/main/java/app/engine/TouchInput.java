/*
 * Turns raw touch points into press (1), drag (2) and release (4) events, once per frame, and
 * sends them to on-screen sections and to fixed sprite groups. onTouch writes points into a
 * five-slot ring of reused Position3 objects. It either adds a new entry or merges the point into
 * the newest unread one. update takes at most one entry per frame through updateTouchPosition and
 * dequeueTouch, then calls dispatchEvents to hit-test the paint list from top to bottom and run
 * dispatchToTarget, and then calls fireTargetActions for the group-wide actions. Handlers talk
 * through static GameData slots such as currentId and scratchId. saveState and restoreState keep
 * point references and the drag flag so that a restored session first replays a release.
 */
package app.engine;

import app.ButtonActions;
import app.CupidGameScreen;
import app.GameLoop;
import app.SceneController;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.GameObject;
import app.cache.IntList;
import app.cache.MapSection;
import app.cache.Scale;
import app.cache.SessionTimes;
import app.cache.value.TimedValue;
import platforms.render.ResourceManager;

import java.util.Vector;

/**
 * Per-slot touch state: the ring buffer shared by onTouch and update, the drag flag and its
 * movement checkpoint, the captured target, and cached hit results for the candidate being tested.
 */
class TouchInput {
    /**
     * some timers.
     */
    private long[] elapsedTimes;
    /**
     * Screen x and y saved at the last 20-unit checkpoint. fireTargetActions runs its drag blocks
     * only when the current screen position differs from this pair.
     */
    private int[] lastPositions;
    /**
     * previous dragging position.
     */
    private int lastX;
    private int lastY;
    /**
     * current dragging position.
     */
    private int screenX;
    private int screenY;
    /**
     * current dragging position - world coords.
     */
    private int worldX;
    private int worldY;
    /**
     * current touch.
     */
    private Position3 currentPoint;
    /**
     * The buffer entry written most recently. onTouch compares the incoming type with its z to
     * choose between merging into it and adding a new entry.
     */
    private Position3 pendingPoint;

    /**
     * Starts at -1 so the first enqueue, (-1 + 1) % 5, writes slot 0.
     */
    private int writeIndex;
    /**
     * Trails writeIndex; dequeueTouch advances it the same way, so entries are read in the order
     * they were written.
     */
    private int readIndex;
    /**
     * Entries written but not yet read. While it is above zero, pendingPoint is still unread,
     * which is what lets queueTouch change it in place.
     */
    private int queuedCount;
    /**
     * Goes up for each enqueued press and down when dequeueTouch hands out a release. onTouch
     * drops input while this is above one and the newest entry is a release.
     */
    private int pressCount;
    /**
     * Five Position3 objects made once in the constructor and overwritten in place, so
     * currentPoint, pendingPoint and the saved points all alias slots of this array.
     */
    private Position3[] touchBuffer;

    /**
     * Section that took the press through bit 8 of its priority. It gets hold (8) on each drag
     * frame and end (16) on release, as long as its serial still matches and it is not dirty.
     */
    MapSection activeTarget;
    /**
     * Serial copied when the target is captured. A different current serial on activeTarget makes
     * dispatchEvents drop the target rather than send it a hold.
     */
    int activeTargetId;
    /**
     * True from the frame that handles a press to the frame that handles a release. update emits
     * press only on the first press frame, and drag and release only while this is set.
     */
    private boolean dragging;

    /**
     * Layer of the candidate section being hit-tested; passesHitCheck measures against it, and
     * setHitLayer clears the cached results whenever it changes.
     */
    GameObject hitLayer;
    /**
     * Bit 1 marks that the rectangle check has run for hitLayer, bit 4 the layer-collision check.
     */
    private int testedMask;
    /**
     * Same bit layout as testedMask; a set bit means the matching check passed.
     */
    private int passedMask;
    /**
     * Wall-clock time of the previous onTouch call.
     */
    private long lastTimeMillis;
    private boolean started;
    /**
     * Coordinates of the latest press. They also follow a press that queueTouch moves in place
     * before update reads it.
     */
    private Position3 heldPoint;
    /**
     * Set when a screen takes input or a restore is pending. While set, onTouch ignores input, and
     * update clears it only once the queue is empty.
     */
    private boolean paused;
    /**
     * Fixes gameId as (slot + 1) * 2880 in both dispatch methods.
     */
    private final int slot;
    /**
     * Supplies the sprite manager and paint list, the view centre, the collision probe layer, the
     * slot count and the game screen that decides whether touch is live.
     */
    final LayoutController context;
    /**
     * Set by restoreState. It sends the next update into the pause branch, which replays a release
     * for currentPoint and then pauses.
     */
    private boolean restorePending;
    /**
     * Reference saved by saveState; restoreState puts it back and then clears it.
     */
    private Position3 savedCurrentPoint;
    private Position3 savedPendingPoint;
    /**
     * Drag flag saved with the points so a restored session can finish its drag with a release.
     */
    private boolean savedDragging;

    /**
     * Creates a new TouchInput for the given controller.
     */
    public TouchInput(LayoutController controller, int slot) {
        context = controller;
        restorePending = false;
        savedCurrentPoint = null;
        savedPendingPoint = null;
        savedDragging = false;
        testedMask = 0;
        passedMask = 0;
        dragging = false;
        started = false;
        // Both indices start one before slot 0 because each step increments before it reads or
        // writes.
        writeIndex = -1;
        readIndex = -1;
        queuedCount = 0;
        pressCount = 0;
        lastTimeMillis = 0L;
        // The ring length is five; onTouch counts free space against 4 when it decides whether to
        // split a move.
        touchBuffer = new Position3[5];
        heldPoint = new Position3();
        // elapsedTimes is one entry long and lastPositions two: resetTimers writes lastPositions
        // at i * 2, so lastPositions must hold two ints per timer.
        elapsedTimes = new long[1];
        lastPositions = new int[2];
        this.slot = slot;

        // Slots are filled once here and only overwritten afterwards, so references handed out by
        // dequeueTouch stay valid objects.
        for (int i = 0; i < touchBuffer.length; i++) {
            touchBuffer[i] = new Position3();
        }
    }

    /**
     * Converts each axis distance with Scale.tilesForWidth before squaring and adding. p holds raw
     * input coordinates, the same units as x and y, and onTouch compares the result against 240 *
     * 240 = 57600.
     */
    private int distanceSquared(int x, int y, Position3 p) {
        int dx = Scale.tilesForWidth(Math.abs(p.x - x));
        int dy = Scale.tilesForWidth(Math.abs(p.y - y));
        return dx * dx + dy * dy;
    }

    /**
     * Maps a section's first code to its touch priority word: code 8 reads touchPriorities[0],
     * code 9 reads [1]. A code below 8 or past the table gives 0, so that section takes no touch
     * events.
     */
    private int priorityOf(MapSection s) {
        int i = s.codes[0] - 8;
        return i < LayoutController.touchPriorities.length && i >= 0 ? LayoutController.touchPriorities[i] : 0;
    }

    /**
     * Applies fixed actions to whole sprite groups after hit-tested dispatch, whatever was hit.
     * Drag touches groups 63, 92 and 99, press touches group 37, and release touches group 122.
     * Each block raises the group's reference count while it iterates and lowers it after,
     * clamping at zero. Members that are -1, added this frame or removed are skipped.
     */
    private void fireTargetActions(int typeMask) {
        // Fields are copied to locals once so every block below sees the same position, even if a
        // handler it calls moves the touch.
        int sx = screenX;
        int sy = screenY;
        int wx = worldX;
        int wy = worldY;
        // gameId equals 2880 only when slot is 0; every branch that tests it works only for that
        // slot.
        int gameId = (slot + 1) * 2880;

        // The drag blocks run only after the touch has moved off the last checkpoint. Right after
        // a press, resetTimers has set lastPositions[0] to -1, and screenX is never below 0, so
        // the first drag frame counts as moved.
        if (typeMask == 2 && (lastPositions[0] != sx || lastPositions[1] != sy)) {
            IntList list = SpriteManager.groups[63];
            // The count stays raised across the whole loop, and the decrement after the loop
            // brings it back.
            SpriteManager.groupRefCounts[63]++;

            for (int idx = 0; idx < list.size; idx++) {
                if (list.data[idx] != -1 && !SpriteManager.addedThisFrame.contains(list.data[idx])
                        && !context.manager.objectAt(list.data[idx]).isRemoved()) {
                    // currentId is the shared slot the handlers read. After the loop it is left
                    // pointing at the last member processed.
                    GameData.currentId = list.data[idx];

                    // Groups checked on drag compare the world touch against each object's box
                    // from x/y (origin) and width/height (extent). Long addition keeps the far edge
                    // from overflowing.
                    if (gameId == 2880
                            && ((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L
                            && ((TimedValue) GameData.itemStore.get(GameData.currentId)).value == 0L) {
                        if (wx >= SessionTimes.getSpriteX(context.manager, GameData.currentId)
                                && wx <= (long) SessionTimes.getSpriteX(context.manager, GameData.currentId)
                                        + SessionTimes.getSpriteWidth(context.manager, GameData.currentId)
                                && wy >= SessionTimes.getSpriteY(context.manager, GameData.currentId)
                                && wy <= (long) SessionTimes.getSpriteY(context.manager, GameData.currentId)
                                        + SessionTimes.getSpriteHeight(context.manager, GameData.currentId)) {
                            GameData.sprite = context.manager.objectAt(GameData.currentId);
                            GameBridge.placeObject(context.manager, GameData.sprite, 4);
                        } else {
                            GameData.sprite = context.manager.objectAt(GameData.currentId);
                            GameBridge.placeObject(context.manager, GameData.sprite, 3);
                        }
                    }
                }
            }

            // The decrement is clamped at zero so a count lowered elsewhere cannot go negative
            // here.
            SpriteManager.groupRefCounts[63]--;

            if (SpriteManager.groupRefCounts[63] < 0) {
                SpriteManager.groupRefCounts[63] = 0;
            }
        }

        // On press below world y 230400, each group 37 member whose timerStore holds 2880 spends
        // 2880 from persistentVars[5] while that counter is positive, or has its timer reset to 0
        // if it is not.
        if (typeMask == 1) {
            IntList list = SpriteManager.groups[37];
            SpriteManager.groupRefCounts[37]++;

            for (int idx = 0; idx < list.size; idx++) {
                if (list.data[idx] != -1 && !SpriteManager.addedThisFrame.contains(list.data[idx])
                        && !context.manager.objectAt(list.data[idx]).isRemoved()) {
                    GameData.currentId = list.data[idx];

                    // The inner loop below runs once for each outer member that passes this test.
                    // With two live members, shootArrow is called four times in total, twice on
                    // each member.
                    if (gameId == 2880 && wy >= 230400L) {
                        if (((TimedValue) GameData.timerStore.get(GameData.currentId)).value == 2880L) {
                            if (GameData.persistentVars[5] > 0L) {
                                GameData.persistentVars[5] -= 2880;
                                Achievements.useBlueShot(GameData.currentId);
                            } else {
                                // put returns the value it replaced, and that old TimedValue goes
                                // back to intPool. Every store write in this class follows the
                                // same put-then-release pattern.
                                ResourceManager.intPool.release((TimedValue) GameData.timerStore.put(
                                        GameData.currentId, ResourceManager.valueFactory().create(0)));
                            }
                        }

                        // Same group as the outer loop, so the reference count is raised a second
                        // time while this inner pass runs.
                        IntList bows = SpriteManager.groups[37];
                        SpriteManager.groupRefCounts[37]++;

                        for (int j = 0; j < bows.size; j++) {
                            if (bows.data[j] != -1
                                    && !context.manager.objectAt(bows.data[j]).isRemoved()) {
                                GameData.scratchId = bows.data[j];
                                Achievements.shootArrow(GameData.scratchId, wx, wy);
                            }
                        }

                        SpriteManager.groupRefCounts[37]--;

                        if (SpriteManager.groupRefCounts[37] < 0) {
                            SpriteManager.groupRefCounts[37] = 0;
                        }
                    }
                }
            }

            SpriteManager.groupRefCounts[37]--;

            if (SpriteManager.groupRefCounts[37] < 0) {
                SpriteManager.groupRefCounts[37] = 0;
            }
        }

        // Drag highlight for group 92: overlayStore becomes 2880 when the touch is inside the
        // member's box and 0 when it is outside. Room action 8 fires only on a change, so moving
        // within the box does not repeat it.
        if (typeMask == 2 && (lastPositions[0] != sx || lastPositions[1] != sy)) {
            IntList list = SpriteManager.groups[92];
            SpriteManager.groupRefCounts[92]++;

            for (int idx = 0; idx < list.size; idx++) {
                if (list.data[idx] != -1 && !SpriteManager.addedThisFrame.contains(list.data[idx])
                        && !context.manager.objectAt(list.data[idx]).isRemoved()) {
                    GameData.currentId = list.data[idx];

                    if (gameId == 2880) {
                        if (wx >= SessionTimes.getSpriteX(context.manager, GameData.currentId)
                                && wx <= (long) SessionTimes.getSpriteX(context.manager, GameData.currentId)
                                        + SessionTimes.getSpriteWidth(context.manager, GameData.currentId)
                                && wy >= SessionTimes.getSpriteY(context.manager, GameData.currentId)
                                && wy <= (long) SessionTimes.getSpriteY(context.manager, GameData.currentId)
                                        + SessionTimes.getSpriteHeight(context.manager, GameData.currentId)) {
                            // The old value is read before put replaces it, so the change test
                            // compares the stored state rather than the new object.
                            final int oldValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                            final int newValue = 2880;
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.overlayStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(newValue)));

                            if (oldValue != newValue) {
                                CupidGameScreen.instance.handleRoomAction(8, GameData.currentId);
                            }
                        } else {
                            final int oldValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                            final int newValue = 0;
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.overlayStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(newValue)));

                            if (oldValue != newValue) {
                                CupidGameScreen.instance.handleRoomAction(8, GameData.currentId);
                            }
                        }
                    }
                }
            }

            SpriteManager.groupRefCounts[92]--;

            if (SpriteManager.groupRefCounts[92] < 0) {
                SpriteManager.groupRefCounts[92] = 0;
            }
        }

        // Same in/out highlight as the group 92 block, on group 99 and with room action 6.
        if (typeMask == 2 && (lastPositions[0] != sx || lastPositions[1] != sy)) {
            IntList list = SpriteManager.groups[99];
            SpriteManager.groupRefCounts[99]++;

            for (int idx = 0; idx < list.size; idx++) {
                if (list.data[idx] != -1 && !SpriteManager.addedThisFrame.contains(list.data[idx])
                        && !context.manager.objectAt(list.data[idx]).isRemoved()) {
                    GameData.currentId = list.data[idx];

                    if (gameId == 2880) {
                        if (wx >= SessionTimes.getSpriteX(context.manager, GameData.currentId)
                                && wx <= (long) SessionTimes.getSpriteX(context.manager, GameData.currentId)
                                        + SessionTimes.getSpriteWidth(context.manager, GameData.currentId)
                                && wy >= SessionTimes.getSpriteY(context.manager, GameData.currentId)
                                && wy <= (long) SessionTimes.getSpriteY(context.manager, GameData.currentId)
                                        + SessionTimes.getSpriteHeight(context.manager, GameData.currentId)) {
                            final int oldValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                            final int newValue = 2880;
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.overlayStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(newValue)));

                            if (oldValue != newValue) {
                                CupidGameScreen.instance.handleRoomAction(6, GameData.currentId);
                            }
                        } else {
                            final int oldValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                            final int newValue = 0;
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.overlayStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(newValue)));

                            if (oldValue != newValue) {
                                CupidGameScreen.instance.handleRoomAction(6, GameData.currentId);
                            }
                        }
                    }
                }
            }

            SpriteManager.groupRefCounts[99]--;

            if (SpriteManager.groupRefCounts[99] < 0) {
                SpriteManager.groupRefCounts[99] = 0;
            }
        }

        // On release, every live member of group 122 is queued for removal, and only for slot 0.
        if (typeMask == 4) {
            IntList list = SpriteManager.groups[122];
            SpriteManager.groupRefCounts[122]++;

            for (int idx = 0; idx < list.size; idx++) {
                if (list.data[idx] != -1 && !SpriteManager.addedThisFrame.contains(list.data[idx])
                        && !context.manager.objectAt(list.data[idx]).isRemoved()) {
                    GameData.currentId = list.data[idx];

                    if (gameId == 2880) {
                        GameBridge.queueRemoval(context.manager, GameData.currentId, true);
                    }
                }
            }

            SpriteManager.groupRefCounts[122]--;

            if (SpriteManager.groupRefCounts[122] < 0) {
                SpriteManager.groupRefCounts[122] = 0;
            }
        }
    }

    /**
     * Merges into the newest entry while it is unread, and otherwise adds a new one. With updateZ
     * false the entry keeps its type. For example, a press still waiting when a move arrives is
     * just moved and stays type 1, and heldPoint follows it. Once the press has been read, the
     * same call enqueues a fresh type-2 entry instead.
     */
    private void queueTouch(int x, int y, int zVal, boolean updateZ) {
        // Entries are read in order, so if any are unread, the newest one is among them.
        if (queuedCount > 0) {
            pendingPoint.x = x;
            pendingPoint.y = y;

            if (updateZ) {
                pendingPoint.z = zVal;
            }

            if (pendingPoint.z == 1) {
                heldPoint.x = pendingPoint.x;
                heldPoint.y = pendingPoint.y;
            }
        } else {
            enqueueTouch(x, y, zVal);
        }
    }

    /**
     * Runs a section's handlers, one per code, walking the codes from last to first. The
     * section's index goes into the shared GameData.currentId slot that the handlers read. Type
     * 4 is release, 1 is press, and 8 and 16 are hold and end; no case here handles 8 or 16.
     */
    private void dispatchToTarget(MapSection sprite, int type) {
        // A removed section gets no handlers, even if it was captured as the active target.
        if (!sprite.isRemoved()) {
            int sx = screenX;
            int sy = screenY;
            int wx = worldX;
            int wy = worldY;
            // Every handler below either checks gameId itself or passes it on to ButtonActions.
            int gameId = (slot + 1) * 2880;
            GameData.currentId = context.manager.indexOfSprite(sprite);
            int dx;
            int dy;
            // Codes are walked from the last index down to 0. A handler that changes currentId has
            // to restore it before the next code runs, which cases 11 and 120 do.
            int idx = sprite.codes.length - 1;
            while (idx >= 0) {
                switch (sprite.codes[idx]) {
                    // Cases 8, 9, 18, 126 and 127 share one shape: on release, when effectStore
                    // holds 2880 for this section, they set adDue, request a screen and post a
                    // /custom/ message path.
                    case 8:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                GameLoop.adDue = 2880;
                                CupidGameScreen.instance.requestScreen(Scale.roundToTile(11520L), false, false);
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("MainMenu/Play"));
                            }
                        }

                        break;
                    case 9:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                GameLoop.adDue = 2880;
                                CupidGameScreen.instance.requestScreen(Scale.roundToTile(8640L), false, false);
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("MainMenu/Store"));
                            }
                        }

                        break;
                    case 10:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                // When Scale.lastFrame is 2880, only flush is called. Otherwise
                                // each live member of group 7 gets the missions promotion. In both
                                // cases the Missions path is posted afterwards.
                                if (Scale.lastFrame == 2880) {
                                    GameBridge.flush();
                                } else {
                                    IntList list = SpriteManager.groups[7];
                                    SpriteManager.groupRefCounts[7]++;

                                    for (int j = 0; j < list.size; j++) {
                                        if (list.data[j] != -1
                                                && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                            GameData.scratchId = list.data[j];
                                            Achievements.showMissionsPromotion(GameData.scratchId);
                                        }
                                    }

                                    SpriteManager.groupRefCounts[7]--;

                                    if (SpriteManager.groupRefCounts[7] < 0) {
                                        SpriteManager.groupRefCounts[7] = 0;
                                    }
                                }

                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("MainMenu/Missions"));
                            }
                        }

                        break;
                    case 11:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                // Same lastFrame split as case 10, but the 2880 branch calls tick,
                                // and the More path is posted only in the other branch.
                                if (Scale.lastFrame == 2880) {
                                    GameBridge.tick();
                                } else {
                                    // The shared scratch slots currentId, parentId and scratchId are saved, pointed at
                                    // the new sprite while its behaviour starts and its logic
                                    // runs, and then put back. This keeps the current section
                                    // index valid for the codes still to be processed.
                                    int newSprite = context.manager
                                            .addSprite(MapSection.createPositioned(
                                                    GameData.spriteFrames[133], 100, 3, 464,
                                                    453, SessionTimes.getViewX(context.manager),
                                                    SessionTimes.getViewY(context.manager),
                                                    Integer.MAX_VALUE, GameData.pathTables[1],
                                                    false));
                                    // dx and dy are reused here as holders for the saved slots;
                                    // their offset values above are overwritten.
                                    dx = GameData.currentId;
                                    dy = GameData.parentId;
                                    int temp = GameData.scratchId;
                                    GameData.parentId = GameData.currentId;
                                    GameData.currentId = newSprite;
                                    GameData.scratchId = newSprite;
                                    context.manager.getSpriteLayer(GameData.scratchId)
                                            .apply(GameData.waveTables[55]);
                                    SceneController.runSpriteActions(newSprite);
                                    GameData.currentId = dx;
                                    GameData.parentId = dy;
                                    GameData.scratchId = temp;
                                    GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("MainMenu/More"));
                                }
                            }
                        }

                        break;
                    case 14:
                        // ButtonActions cases run on release or press without a gameId check here.
                        // They receive the snapshot coordinates and gameId and test what they need
                        // themselves.
                        if (type == 4) {
                            ButtonActions.onMainMenuExit(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 17:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                IntList list = SpriteManager.groups[15];
                                SpriteManager.groupRefCounts[15]++;

                                for (int j = 0; j < list.size; j++) {
                                    if (list.data[j] != -1
                                            && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                        GameData.scratchId = list.data[j];
                                        Achievements.openPrevShopItem(GameData.scratchId);
                                    }
                                }

                                SpriteManager.groupRefCounts[15]--;

                                if (SpriteManager.groupRefCounts[15] < 0) {
                                    SpriteManager.groupRefCounts[15] = 0;
                                }

                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("Store/Prev"));
                            }
                        }

                        break;
                    case 18:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                GameLoop.adDue = 2880;
                                CupidGameScreen.instance.requestScreen(Scale.roundToTile(5760L), false, false);
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("Store/Back"));
                            }
                        }

                        break;
                    case 20:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                IntList list = SpriteManager.groups[15];
                                SpriteManager.groupRefCounts[15]++;

                                for (int j = 0; j < list.size; j++) {
                                    if (list.data[j] != -1
                                            && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                        GameData.scratchId = list.data[j];
                                        Achievements.openNextShopItem(GameData.scratchId);
                                    }
                                }

                                SpriteManager.groupRefCounts[15]--;

                                if (SpriteManager.groupRefCounts[15] < 0) {
                                    SpriteManager.groupRefCounts[15] = 0;
                                }

                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("Store/Next"));
                            }
                        }

                        break;
                    case 23:
                        // Same shape as case 10 but on press, and it posts the GetMoreGames path
                        // instead.
                        if (type == 1 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                if (Scale.lastFrame == 2880) {
                                    GameBridge.flush();
                                } else {
                                    IntList list = SpriteManager.groups[7];
                                    SpriteManager.groupRefCounts[7]++;

                                    for (int j = 0; j < list.size; j++) {
                                        if (list.data[j] != -1
                                                && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                            GameData.scratchId = list.data[j];
                                            Achievements.showMissionsPromotion(GameData.scratchId);
                                        }
                                    }

                                    SpriteManager.groupRefCounts[7]--;

                                    if (SpriteManager.groupRefCounts[7] < 0) {
                                        SpriteManager.groupRefCounts[7] = 0;
                                    }
                                }

                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("Store/GetMoreGames"));
                            }
                        }

                        break;
                    case 27:
                        if (type == 4) {
                            ButtonActions.onLevelSelectionNext(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 28:
                        if (type == 4) {
                            ButtonActions.onLevelSelectionPrev(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 30:
                        if (type == 4) {
                            ButtonActions.onLevelSelectionBack(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 31:
                        if (type == 4) {
                            ButtonActions.onLevelSelectionBackFar(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 38:
                        if (type == 1) {
                            ButtonActions.onBlueShotsClick(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 39:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            // A lock tap spends 2880 from persistentVars[4] while it is positive,
                            // lowers this section's overlay value by 2880, notifies room action 2
                            // and lets group 36 react. With nothing left, only the Empty path is
                            // posted.
                            if (GameData.persistentVars[4] > 0L) {
                                GameData.persistentVars[4] -= 2880;
                                dx = GameData.currentId;
                                dy = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                                int newValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value - 2880;
                                ResourceManager.intPool
                                        .release((TimedValue) GameData.overlayStore.put(GameData.currentId,
                                                ResourceManager.valueFactory().create(newValue)));

                                if (dy != newValue) {
                                    CupidGameScreen.instance.handleRoomAction(2, dx);
                                }

                                IntList list = SpriteManager.groups[36];
                                SpriteManager.groupRefCounts[36]++;

                                for (int j = 0; j < list.size; j++) {
                                    if (list.data[j] != -1
                                            && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                        GameData.scratchId = list.data[j];
                                        Achievements.onLockUsed(GameData.scratchId);
                                    }
                                }

                                SpriteManager.groupRefCounts[36]--;

                                if (SpriteManager.groupRefCounts[36] < 0) {
                                    SpriteManager.groupRefCounts[36] = 0;
                                }

                                // The level number in the path is timings[8] plus 2880, cast to
                                // int; case 123 sets timings[8].
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/")
                                        .append("Level")
                                        .appendNumber((int) (GameData.timings[8] + 2880L))
                                        .append("/Locks/Click"));
                            } else {
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/")
                                        .append("Level")
                                        .appendNumber((int) (GameData.timings[8] + 2880L))
                                        .append("/Locks/Empty"));
                            }
                        }

                        break;
                    case 40:
                        if (type == 4) {
                            ButtonActions.onBombsClick(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 47:
                        if (type == 4) {
                            ButtonActions.onLastRoom(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 50:
                        // Press selects this section. resultStore becomes 2880, every live member
                        // of group 50 is deselected, then this one is selected and group 46
                        // refreshes. Because the deselect loop runs first, this section ends up
                        // selected even when it belongs to group 50.
                        if (type == 1 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.resultStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(2880)));

                            IntList list = SpriteManager.groups[50];
                            SpriteManager.groupRefCounts[50]++;

                            for (int j = 0; j < list.size; j++) {
                                if (list.data[j] != -1
                                        && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                    GameData.scratchId = list.data[j];
                                    Achievements.deselect(GameData.scratchId);
                                }
                            }

                            SpriteManager.groupRefCounts[50]--;

                            if (SpriteManager.groupRefCounts[50] < 0) {
                                SpriteManager.groupRefCounts[50] = 0;
                            }

                            Achievements.select(GameData.currentId);

                            IntList displays = SpriteManager.groups[46];
                            SpriteManager.groupRefCounts[46]++;

                            for (int j = 0; j < displays.size; j++) {
                                if (displays.data[j] != -1
                                        && !context.manager.objectAt(displays.data[j]).isRemoved()) {
                                    GameData.scratchId = displays.data[j];
                                    Achievements.refreshSelection(GameData.scratchId);
                                }
                            }

                            SpriteManager.groupRefCounts[46]--;

                            if (SpriteManager.groupRefCounts[46] < 0) {
                                SpriteManager.groupRefCounts[46] = 0;
                            }
                        }

                        break;
                    case 63:
                        // valueStoreV toggles through (v + 2880) % 5760, so 0 becomes 2880 and
                        // 2880 becomes 0. Press shows placement 4 and toggles once.
                        if (type == 1 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                GameData.sprite = context.manager.objectAt(GameData.currentId);
                                GameBridge.placeObject(context.manager, GameData.sprite, 4);
                                ResourceManager.intPool
                                        .release((TimedValue) GameData.valueStoreV.put(GameData.currentId,
                                                ResourceManager.valueFactory()
                                                        .create((int) ((((TimedValue) GameData.valueStoreV
                                                                .get(GameData.currentId)).value + 2880L) % 5760L))));
                            }
                        }

                        // On release with itemStore at 0, placement 3 is shown and the value
                        // toggles again, so a tap starting from 0 goes to 2880 and back to 0. With
                        // itemStore non-zero, the value is left alone and picks placement 4 for
                        // 2880 and 3 otherwise.
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                if (((TimedValue) GameData.itemStore.get(GameData.currentId)).value == 0L) {
                                    GameData.sprite = context.manager.objectAt(GameData.currentId);
                                    GameBridge.placeObject(context.manager, GameData.sprite, 3);
                                    ResourceManager.intPool
                                            .release((TimedValue) GameData.valueStoreV
                                                    .put(GameData.currentId, ResourceManager
                                                            .valueFactory().create((int) ((((TimedValue) GameData.valueStoreV
                                                                    .get(GameData.currentId)).value + 2880L) % 5760L))));
                                } else if (((TimedValue) GameData.valueStoreV.get(GameData.currentId)).value == 2880L) {
                                    GameData.sprite = context.manager.objectAt(GameData.currentId);
                                    GameBridge.placeObject(context.manager, GameData.sprite, 4);
                                } else {
                                    GameData.sprite = context.manager.objectAt(GameData.currentId);
                                    GameBridge.placeObject(context.manager, GameData.sprite, 3);
                                }
                            }
                        }

                        break;
                    case 82:
                        // Cases 82 and 83 move group 36 right or left, and only while this
                        // section's resultStore is 2880, the value case 50 sets on selection.
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 2880L) {
                                IntList list = SpriteManager.groups[36];
                                SpriteManager.groupRefCounts[36]++;

                                for (int j = 0; j < list.size; j++) {
                                    if (list.data[j] != -1
                                            && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                        GameData.scratchId = list.data[j];
                                        Achievements.moveBaseRight(GameData.scratchId);
                                    }
                                }

                                SpriteManager.groupRefCounts[36]--;

                                if (SpriteManager.groupRefCounts[36] < 0) {
                                    SpriteManager.groupRefCounts[36] = 0;
                                }
                            }
                        }

                        break;
                    case 83:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 2880L) {
                                IntList list = SpriteManager.groups[36];
                                SpriteManager.groupRefCounts[36]++;

                                for (int j = 0; j < list.size; j++) {
                                    if (list.data[j] != -1
                                            && !context.manager.objectAt(list.data[j]).isRemoved()) {
                                        GameData.scratchId = list.data[j];
                                        Achievements.moveBaseLeft(GameData.scratchId);
                                    }
                                }

                                SpriteManager.groupRefCounts[36]--;

                                if (SpriteManager.groupRefCounts[36] < 0) {
                                    SpriteManager.groupRefCounts[36] = 0;
                                }
                            }
                        }

                        break;
                    case 92:
                        // Release toggles resultStore between 0 and 2880. For example, 2880
                        // becomes (2880 + 2880) % 5760 = 0, and room action 7 fires because the
                        // value changed.
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);
                            dx = GameData.currentId;
                            dy = ((TimedValue) GameData.resultStore.get(GameData.currentId)).value;
                            int newValue = (int) ((((TimedValue) GameData.resultStore.get(GameData.currentId)).value
                                    + 2880L) % 5760L);
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.resultStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(newValue)));

                            if (dy != newValue) {
                                CupidGameScreen.instance.handleRoomAction(7, dx);
                            }
                        }

                        // Press forces overlayStore to 2880 and fires room action 8 only when it
                        // was not already 2880.
                        if (type == 1 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            dx = GameData.currentId;
                            dy = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;

                            ResourceManager.intPool
                                    .release((TimedValue) GameData.overlayStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(2880)));

                            if (dy != 2880) {
                                CupidGameScreen.instance.handleRoomAction(8, dx);
                            }
                        }

                        break;
                    case 99:
                        // Same toggle and press highlight as case 92, using room actions 5 and 6.
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            dx = GameData.currentId;
                            dy = ((TimedValue) GameData.resultStore.get(GameData.currentId)).value;
                            int newValue = (int) ((((TimedValue) GameData.resultStore.get(GameData.currentId)).value
                                    + 2880L) % 5760L);
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.resultStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(newValue)));

                            if (dy != newValue) {
                                CupidGameScreen.instance.handleRoomAction(5, dx);
                            }
                        }

                        if (type == 1 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);
                            dx = GameData.currentId;
                            dy = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                            ResourceManager.intPool
                                    .release((TimedValue) GameData.overlayStore.put(GameData.currentId,
                                            ResourceManager.valueFactory().create(2880)));

                            if (dy != 2880) {
                                CupidGameScreen.instance.handleRoomAction(6, dx);
                            }
                        }

                        break;
                    case 120:
                        // Purchase button. With lastFrame at 2880, group 34 is updated from this
                        // section's cellStore. Then, if timings[6] is 2880, the counter picked by
                        // columnStore is raised by rowStore and a Buy path is posted; otherwise a
                        // NotEnoughMoney popup is shown. With any other lastFrame, group 7 gets
                        // the store promotion.
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                if (Scale.lastFrame == 2880) {
                                    IntList list = SpriteManager.groups[34];
                                    SpriteManager.groupRefCounts[34]++;

                                    for (int idx2 = 0; idx2 < list.size; idx2++) {
                                        if (list.data[idx2] != -1
                                                && !context.manager.objectAt(list.data[idx2]).isRemoved()) {
                                            GameData.scratchId = list.data[idx2];
                                            Achievements.updateFloorAt(GameData.scratchId,
                                                    (int) ((TimedValue) GameData.cellStore.get(GameData.currentId)).value);
                                        }
                                    }

                                    SpriteManager.groupRefCounts[34]--;

                                    if (SpriteManager.groupRefCounts[34] < 0) {
                                        SpriteManager.groupRefCounts[34] = 0;
                                    }

                                    if (GameData.timings[6] == 2880) {
                                        // columnStore 5760 raises persistentVars[5], the counter
                                        // fireTargetActions spends, 2880 raises persistentVars[4],
                                        // the counter case 39 spends, and 0 raises
                                        // persistentVars[3].
                                        if (((TimedValue) GameData.columnStore.get(GameData.currentId)).value == 5760L) {
                                            GameData.persistentVars[5] += (int) ((TimedValue) GameData.rowStore
                                                    .get(GameData.currentId)).value;
                                            GameBridge.postMessage(
                                                    ResourceManager.pathBuilder().append("/custom/").append("Store/Buy/BlueShots/")
                                                            .appendNumber((int) ((TimedValue) GameData.rowStore
                                                                    .get(GameData.currentId)).value));
                                        }

                                        if (((TimedValue) GameData.columnStore.get(GameData.currentId)).value == 2880L) {
                                            GameData.persistentVars[4] += (int) ((TimedValue) GameData.rowStore
                                                    .get(GameData.currentId)).value;
                                            GameBridge.postMessage(
                                                    ResourceManager.pathBuilder().append("/custom/").append("Store/Buy/Locks/")
                                                            .appendNumber((int) ((TimedValue) GameData.rowStore
                                                                    .get(GameData.currentId)).value));
                                        }

                                        if (((TimedValue) GameData.columnStore.get(GameData.currentId)).value == 0L) {
                                            GameData.persistentVars[3] += (int) ((TimedValue) GameData.rowStore
                                                    .get(GameData.currentId)).value;
                                            GameBridge.postMessage(
                                                    ResourceManager.pathBuilder().append("/custom/").append("Store/Buy/Bombs/")
                                                            .appendNumber((int) ((TimedValue) GameData.rowStore
                                                                    .get(GameData.currentId)).value));
                                        }
                                    } else {
                                        // Same slot save and restore as case 11, except that the
                                        // message is posted before currentId, parentId and
                                        // scratchId are put back.
                                        int newSprite = context.manager.addSprite(MapSection.createPositioned(
                                                GameData.spriteFrames[132], 122, 3, 321, 66,
                                                SessionTimes.getViewX(context.manager),
                                                SessionTimes.getViewY(context.manager),
                                                Integer.MAX_VALUE, GameData.pathTables[1], false));
                                        dx = GameData.currentId;
                                        dy = GameData.parentId;
                                        int temp2 = GameData.scratchId;
                                        GameData.parentId = GameData.currentId;
                                        GameData.currentId = newSprite;
                                        GameData.scratchId = newSprite;
                                        context.manager.getSpriteLayer(GameData.scratchId)
                                                .apply(GameData.waveTables[54]);
                                        SceneController.runSpriteActions(newSprite);
                                        GameBridge.postMessage(
                                                ResourceManager.pathBuilder().append("/custom/").append("Store/Buy/NotEnoughMoney"));
                                        GameData.currentId = dx;
                                        GameData.parentId = dy;
                                        GameData.scratchId = temp2;
                                    }
                                } else {
                                    IntList list = SpriteManager.groups[7];
                                    SpriteManager.groupRefCounts[7]++;

                                    for (int idx2 = 0; idx2 < list.size; idx2++) {
                                        if (list.data[idx2] != -1
                                                && !context.manager.objectAt(list.data[idx2]).isRemoved()) {
                                            GameData.scratchId = list.data[idx2];
                                            Achievements.showStorePromotion(GameData.scratchId);
                                        }
                                    }

                                    SpriteManager.groupRefCounts[7]--;

                                    if (SpriteManager.groupRefCounts[7] < 0) {
                                        SpriteManager.groupRefCounts[7] = 0;
                                    }
                                }
                            }
                        }

                        break;
                    case 123:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                // Level selection copies this section's resultStore into
                                // timings[8], which case 39 and the level paths read. It clears
                                // the restart count in timings[15], which case 127 advances.
                                GameData.timings[8] = ((TimedValue) GameData.resultStore
                                        .get(GameData.currentId)).value;
                                GameData.timings[15] = 0;
                                GameLoop.adDue = 0;
                                CupidGameScreen.instance
                                        .requestScreen(Scale.roundToTile(14400L), false, false);
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("LevelSelection/Level")
                                        .appendNumber((int) (2880L
                                                + ((TimedValue) GameData.resultStore.get(GameData.currentId)).value)));
                            }
                        }

                        break;
                    case 126:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                GameLoop.adDue = 2880;
                                CupidGameScreen.instance.requestScreen(Scale.roundToTile(11520L), false, false);
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("LevelEnd/LevelSelection"));
                            }
                        }

                        break;
                    case 127:
                        if (type == 4 && gameId == 2880) {
                            dx = wx - SessionTimes.getSpriteX(context.manager, GameData.currentId);
                            dy = wy - SessionTimes.getSpriteY(context.manager, GameData.currentId);

                            if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                                GameLoop.adDue = 0;
                                // Restarts count up in steps of 2880. On the fourth (11520) the
                                // count wraps to 0 and adDue is set.
                                GameData.timings[15] += 2880;

                                if (GameData.timings[15] == 11520L) {
                                    GameLoop.adDue = 2880;
                                    GameData.timings[15] = 0;
                                }

                                // Requests the screen that is already active, so the current level
                                // starts again.
                                CupidGameScreen.instance.requestScreen(CupidGameScreen.instance.activeState,
                                        false, false);
                                GameBridge.postMessage(ResourceManager.pathBuilder().append("/custom/").append("LevelEnd/Restart"));
                            }
                        }

                        break;
                    case 146:
                        if (type == 4) {
                            ButtonActions.onLevelEndNextLevel(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 148:
                        if (type == 4) {
                            ButtonActions.onPromoInstall(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 152:
                        if (type == 4) {
                            ButtonActions.onPromoCancel(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 153:
                        if (type == 4) {
                            ButtonActions.onPromoClick(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 154:
                        if (type == 4) {
                            ButtonActions.onLevelEndGoToStore(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 157:
                        if (type == 1) {
                            ButtonActions.onSplashScreenPromo(sx, sy, wx, wy, gameId);
                        }

                        break;
                    case 164:
                        if (type == 1) {
                            ButtonActions.onLoadingScreenPromo(sx, sy, wx, wy, gameId);
                        }

                        break;
                }

                idx--;
            }
        }
    }

    /**
     * A new hit layer starts with no cached hit results.
     */
    private void setHitLayer(GameObject layer) {
        hitLayer = layer;
        passedMask = 0;
        testedMask = 0;
    }

    /**
     * Hit-tests one event type against the paint list, from the last element down. Press starts
     * with mask 9, meaning bit 1 for the press handler and bit 8 for capture. Release clears the
     * captured target and starts with mask 4. Drag starts with mask 0, so the loop does not run
     * and only the captured target gets a hold. Each bit is cleared once a section takes it, so
     * only the topmost matching section gets each one.
     */
    private void dispatchEvents(int type) {
        Vector v = context.manager.paintList;
        int i = v.size();
        int mask = 0;

        if (type == 1) {
            mask = 9;
        } else if (type == 2) {
            if (activeTarget != null) {
                // A captured section whose serial changed or that turned dirty is dropped instead
                // of getting the hold event.
                if (activeTargetId == activeTarget.serial && !activeTarget.dirty) {
                    dispatchToTarget(activeTarget, 8);
                } else {
                    activeTarget = null;
                }
            }
        } else if (type == 4) {
            // The captured target gets its end event before any section gets the release event.
            releaseActiveTarget();
            mask = 4;
        }

        i--;

        // Stops early once every bit in mask has been taken. For example, a press whose top
        // candidate takes both bit 1 and bit 8 ends the walk after that single section.
        while (i >= 0 && mask != 0) {
            MapSection s = (MapSection) v.elementAt(i);
            i--;
            GameObject layer = s.layer;

            if (layer != null && !s.dirty) {
                int priority = priorityOf(s);
                // The high half chooses, for each event bit, which hit check passesHitCheck runs:
                // rectangle overlap when the bit is clear, layer collision when it is set.
                int collisionBits = priority >> 16;
                // The low half lists the events this section accepts, and only those still open in
                // mask are tried.
                int wanted = (priority & '\uffff') & mask;

                if (wanted != 0) {
                    // Switching hit layer clears the cached hit results, so every candidate is
                    // tested on its own.
                    setHitLayer(layer);

                    if (type == 1) {
                        if ((wanted & 1) != 0 && passesHitCheck(collisionBits & 1)) {
                            dispatchToTarget(s, 1);
                            mask &= 0xfffffffe;
                        }

                        // Capture also needs the controller to allow the section; a blocked
                        // section can still take the press through bit 1.
                        if ((wanted & 8) != 0 && passesHitCheck(collisionBits & 8)
                                && !context.isTargetBlocked(s)) {
                            setActiveTarget(s);
                            mask &= 0xfffffff7;
                        }
                    } else if (type == 2) {
                        // handled elsewhere
                    } else if (type == 4) {
                        if ((wanted & 4) != 0 && passesHitCheck(collisionBits & 4)) {
                            dispatchToTarget(s, 4);
                            mask &= 0xfffffffb;
                        }
                    }
                }
            }
        }

        // The hit layer is cleared once the walk ends.
        setHitLayer(null);
    }

    /**
     * Writes the next ring slot and makes it the newest entry. For example, writeIndex 4 moves to
     * (4 + 1) % 5 = 0. Only presses count towards pressCount and set heldPoint.
     */
    private void enqueueTouch(int x, int y, int type) {
        lastX = x;
        lastY = y;
        writeIndex = (writeIndex + 1) % touchBuffer.length;
        pendingPoint = touchBuffer[writeIndex];
        pendingPoint.set(x, y, type);

        if (type == 1) {
            heldPoint.x = x;
            heldPoint.y = y;
        }

        queuedCount++;

        if (type == 1) {
            pressCount++;
        }
    }

    /**
     * Adds the frame delta to every timer; update calls it on frames whose point is a drag.
     */
    private void accumulateTime(long delta) {
        for (int i = 0; i < elapsedTimes.length; i++) {
            this.elapsedTimes[i] += delta;
        }
    }

    /**
     * Passing null clears the target but leaves activeTargetId as it was; releaseActiveTarget sets
     * the id to -1 itself.
     */
    private void setActiveTarget(MapSection s) {
        activeTarget = s;

        if (s != null) {
            activeTargetId = s.serial;
        }
    }

    /**
     * Two cached checks against the current hit layer. If the bit is clear, the check is a
     * rectangle overlap between the hit layer bounds and a view-sized box around the touch. If the
     * bit is set, it is a layer collision at the world touch point. testedMask and passedMask
     * record each result so further bits for the same hit layer reuse it.
     */
    private boolean passesHitCheck(int bit) {
        boolean result = true;

        if ((bit != 0 ? 1 : 0) == 0) {
            if ((testedMask & 1) != 0) {
                if ((passedMask & 1) == 0) {
                    result = false;
                }
            } else {
                int layerX1 = hitLayer.getX();
                int layerX2 = layerX1 + hitLayer.getRangeX();
                int layerY1 = hitLayer.getY();
                int layerY2 = layerY1 + hitLayer.getRangeY();
                // A box of twice centerX by twice centerY, centred on the world touch, since
                // screenX plus viewX is worldX. For example, worldX 1000 with centerX 200 spans
                // 800 to 1200.
                int boxX1 = screenX + SpriteManager.viewX - context.centerX;
                int boxY1 = screenY + SpriteManager.viewY - context.centerY;
                int boxX2 = boxX1 + context.centerX * 2;
                int boxY2 = boxY1 + context.centerY * 2;

                // Strict comparisons mean boxes that only share an edge still count as
                // overlapping.
                if (boxX2 < layerX1 || boxX1 > layerX2 || boxY1 > layerY2
                        || boxY2 < layerY1) {
                    result = false;
                }

                testedMask |= 1;

                if (result) {
                    passedMask |= 1;
                }
            }
        } else if ((testedMask & 4) != 0) {
            if ((passedMask & 4) == 0) {
                result = false;
            }
        } else {
            passedMask |= 4;
            // The probe layer is placed so that the world touch point sits at its centre before it
            // is tested against the hit layer.
            context.layer.onPosition(worldX - context.centerX, worldY - context.centerY);
            result = hitLayer.collidesWithCheck(context.layer, true);

            if (result) {
                passedMask |= 4;
            }
        }

        return result;
    }

    /**
     * Called on the first frame of each press. The -1 x checkpoint cannot equal a clamped screenX,
     * so the first drag of the press counts as movement.
     */
    private void resetTimers() {
        for (int i = 0; i < elapsedTimes.length; i++) {
            elapsedTimes[i] = 0L;
            lastPositions[i * 2] = -1;
        }
    }

    /**
     * Takes at most one queued entry per frame, scales it and clamps it to the screen range. For
     * example, a point left of the screen scales to a negative value and becomes 0. World
     * coordinates are rebuilt from the current view even when the queue is empty.
     */
    private void updateTouchPosition() {
        Position3 p = dequeueTouch();

        if (p != null) {
            screenX = Math.min(2304000, Math.max(Scale.scaleByUnit(p.x), 0));
            screenY = Math.min(1382400, Math.max(Scale.scaleByUnitY(p.y), 0));
            currentPoint = p;
        }

        worldX = screenX + SpriteManager.viewX;
        worldY = screenY + SpriteManager.viewY;
    }

    /**
     * The end event (16) goes out only while the captured section is still the one whose serial
     * was recorded and is not dirty; in that case the target and id are then cleared.
     */
    private void releaseActiveTarget() {
        if (activeTarget != null && activeTarget.serial == activeTargetId && !activeTarget.dirty) {
            dispatchToTarget(activeTarget, 16);
            activeTarget = null;
            activeTargetId = -1;
        }
    }

    /**
     * Returns the slot itself, not a copy, so onTouch overwrites the same object once writeIndex
     * wraps round to it. Handing out a release lowers pressCount.
     */
    private synchronized Position3 dequeueTouch() {
        Position3 result;
        if (queuedCount == 0) {
            result = null;
        } else {
            readIndex = (readIndex + 1) % touchBuffer.length;
            Position3 p = touchBuffer[readIndex];
            queuedCount--;

            if (p.z == 4) {
                pressCount--;
            }

            result = touchBuffer[readIndex];
        }
        return result;
    }

    /**
     * Returns the ring, drag flag, captured target and hit cache to their starting state. The slot
     * objects keep their old contents but become unreachable through the indices.
     */
    public synchronized void reset() {
        dragging = false;
        currentPoint = null;
        pendingPoint = null;
        readIndex = writeIndex = -1;
        pressCount = 0;
        queuedCount = 0;
        pendingPoint = null;
        setActiveTarget(null);
        setHitLayer(null);
    }

    /**
     * Decides how each raw point enters the ring. A press starts a new entry when nothing is
     * pending or after a release; after an unreleased press it is merged as a move. A move after a
     * press or drag either merges, adds a drag, or becomes a release plus a new press when it
     * jumps far. A release is added only after a press or drag.
     */
    public void onTouch(int x, int y, int type) {
        // The gap since the previous call is measured and lastTimeMillis updated on every call,
        // including calls that are then ignored.
        long now = System.currentTimeMillis();
        long delta = now - lastTimeMillis;
        lastTimeMillis = now;

        // Input stops while more than one press is queued behind a release, so the queue has to
        // drain before further points are taken.
        if (pressCount <= 1 || pendingPoint.z != 4) {
            if (!paused) {
                if (type == 1) {
                    if (pendingPoint == null) {
                        enqueueTouch(x, y, type);
                    } else if (pendingPoint.z == 4) {
                        enqueueTouch(x, y, type);
                    } else if (pendingPoint.z == 1) {
                        queueTouch(x, y, 2, false);
                    }
                } else if (pendingPoint != null) {
                    if (type == 2) {
                        if (pendingPoint.z <= 2) {
                            // Free slots counted against 4, not the five-slot length. For example,
                            // with 2 points queued, freeSlots = 2, so there is still room for the
                            // release plus the new press written below.
                            int freeSlots = 4 - queuedCount;

                            // With a single slot, enough room and a jump of more than 240 scaled
                            // units, the old drag is closed with a release at its last position
                            // and a new press starts at the new one.
                            if (context.slots.length == 1 && freeSlots >= 2 && distanceSquared(x, y,
                                    pendingPoint) > 240 * 240) {
                                queueTouch(pendingPoint.x, pendingPoint.y, 4, true);
                                enqueueTouch(x, y, 1);
                            } else if (pendingPoint.z == 2) {
                                queueTouch(x, y, type, false);
                            } else {
                                enqueueTouch(x, y, 2);
                            }
                        } else if (pendingPoint.z == 4) {
                            // When the newest entry is a release, a move is added as a fresh drag
                            // entry through enqueueTouch.
                            if (pendingPoint.z == 2) {
                                queueTouch(x, y, type, false);
                            } else {
                                enqueueTouch(x, y, 2);
                            }
                        }
                    } else if (type == 4 && pendingPoint.z < 4) {
                        enqueueTouch(x, y, 4);
                    }
                }
            }
        }
    }

    /**
     * Processes the queued touch input for one frame.
     *
     * @param deltaMs
     *            time added to the drag timers
     */
    public final void update(long deltaMs) {
        int type = 0;

        // Touch is processed only while no interactive screen is showing and no restore is
        // waiting; otherwise the else branch pauses input.
        if ((context.game.getScreen() == null || !context.game.getScreen().isInteractive())
                && !restorePending) {
            // A pause ends only once every queued entry has been read, so points queued earlier
            // are worked through before onTouch takes new input.
            if (paused) {
                if (queuedCount == 0) {
                    paused = false;
                }
            }

            updateTouchPosition();

            if (currentPoint != null) {
                // Only the first frame of a press emits type 1; a later press entry read while a
                // drag is already active produces no event.
                if (currentPoint.z == 1) {
                    if (!dragging) {
                        dragging = true;
                        resetTimers();
                        type = 1;
                    }
                } else if (currentPoint.z == 2) {
                    // Drag time is added even when not dragging, but type 2 is emitted only during
                    // an active drag.
                    accumulateTime(deltaMs);

                    if (dragging) {
                        type = 2;
                    }
                }

                // A release ends the drag either way, but emits type 4 only if a drag was active,
                // so a stray release does not fire release handlers.
                if (currentPoint.z == 4) {
                    if (dragging) {
                        type = 4;
                    }

                    dragging = false;
                }

                // Hit-tested targets are handled before the fixed group actions. Both read
                // screenX/worldX as set by updateTouchPosition this frame.
                if (type != 0) {
                    dispatchEvents(type);
                    fireTargetActions(type);

                    // fireTargetActions has already compared against the old checkpoint. After 20
                    // or more units the remainder is kept and the position saved, for example 27
                    // leaves 7 and the next checkpoint comes 13 units later.
                    if (type == 2 && elapsedTimes[0] >= 20L) {
                        elapsedTimes[0] %= 20L;
                        lastPositions[0] = screenX;
                        lastPositions[1] = screenY;
                    }

                    lastX = screenX;
                    lastY = screenY;
                }
            }
        } else {
            // The synthetic release is enqueued through onTouch before paused is set below,
            // because onTouch ignores input while paused. restorePending forces it even if input
            // was already paused.
            if (!paused || restorePending) {
                if (currentPoint != null) {
                    onTouch(currentPoint.x, currentPoint.y, 4);
                }
            }

            restorePending = false;
            paused = true;
        }
    }

    /**
     * Keeps references to the current and pending slots, not copies of them.
     */
    public final void saveState() {
        savedCurrentPoint = currentPoint;
        savedPendingPoint = pendingPoint;
        savedDragging = dragging;
    }

    /**
     * The saved points are put back, and the next update, pushed into the pause branch by
     * restorePending, enqueues a release at the restored currentPoint. The saved drag flag is not
     * reset here.
     */
    public final void restoreState() {
        restorePending = true;
        currentPoint = savedCurrentPoint;
        pendingPoint = savedPendingPoint;
        dragging = savedDragging;
        savedCurrentPoint = null;
        savedPendingPoint = null;
    }
}
