/*
 * Runs a time-ordered queue of timer records and dispatches each due record by its numeric code to
 * one of twenty-six private handlers that change the game scene. Records enter through schedule,
 * which first drops earlier records with the same code and payload, then inserts the new one so
 * the soonest record sits at the end of the stack. Each frame, updateScreen discards records
 * cancelled through the screen's queuedEvents, fires every due record, and then counts the
 * survivors down by the elapsed time. Handlers share the static context in GameData (currentId,
 * parentId, scratchId and sprite), set it for their own work and restore it afterwards. Several
 * handlers pass a timer code and a delay to GameBridge.queueEvent, using the same codes this
 * switch dispatches. collectFinished sets aside records whose payload is paused, and
 * rescheduleFinished puts them back.
 */
package app.engine;

import app.CupidGameScreen;
import app.GameLoop;
import app.SceneController;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.IntList;
import app.cache.MapSection;
import app.cache.Scale;
import app.cache.SessionTimes;
import app.cache.Timed;
import app.cache.Trig;
import app.cache.value.TimedValue;
import app.data.PurchaseRecord;

import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import platforms.render.ResourceManager;

/**
 * Only one instance is made, by create. The Timed pause hooks do nothing, so pausing works per
 * record through collectFinished and rescheduleFinished instead.
 */
public final class EventScheduler implements Timed {
    /**
     * Null until create runs, so getInstance returns null before then.
     */
    private static EventScheduler instance = null;
    /**
     * Holds records set aside by collectFinished. updateScreen neither fires them nor counts them
     * down, so their remaining delay stays frozen until rescheduleFinished.
     */
    private Vector pending = new Vector();
    /**
     * Used as a list sorted by descending timestamp, so the last element is the soonest.
     * Timestamps hold the time remaining and are reduced by every updateScreen call.
     */
    private Stack queue = new Stack();
    /**
     * Every handler uses this to look up sprites, the pause state of group members, and sprite
     * sizes and positions.
     */
    private SpriteManager sprites;
    /**
     * Stored at creation. Later create calls do not replace it.
     */
    private CupidGameScreen session;

    private EventScheduler(SpriteManager sprites, CupidGameScreen session) {
        this.sprites = sprites;
        this.session = session;
    }

    /**
     * Timer 25 adds 2880 to the charge in resultStore on each call and re-arms itself while the
     * value is below 43200. Starting from 0, the value reaches 40320 on the fourteenth call, and
     * that call spawns two child sprites beside this one. The re-arm is queued before the
     * increment, so the call that lands on 43200 still queues one more call, and that last call
     * does nothing.
     */
    private final void stepCharge(int index) {
        // Each handler makes its index the current GameData.currentId and restores the previous
        // value on exit, so callers and nested logic see their own context again afterwards.
        int previous = GameData.currentId;
        GameData.currentId = index;
        if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value < 43200L) {
            GameData.sprite = sprites.getSprite(GameData.currentId);
            GameBridge.queueEvent(25, GameData.currentId, GameData.sprite, Scale.roundToTile(124800L), false);
            // The TimedValue displaced by put goes back to intPool, and the replacement comes from
            // obtainIntItem. Every store write in this class follows the same release-and-obtain
            // pattern.
            ResourceManager.intPool.release((TimedValue) GameData.resultStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.resultStore.get(GameData.currentId)).value + 2880)));
            // showCharge receives the value after the increment.
            Achievements.showCharge(GameData.currentId, ((TimedValue) GameData.resultStore.get(GameData.currentId)).value);
            // Layer value 1 is half the sprite's width minus half the overlay value, each term
            // divided separately with long arithmetic. For a width of 57600 and an overlay of
            // 11520 it is 28800 - 5760 = 23040.
            sprites.getSpriteLayer(GameData.currentId).setValue(0, 1, (int) (2880L * SessionTimes.getSpriteWidth(sprites, GameData.currentId) / 5760L - 2880L * ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value / 5760L), false);
            sprites.getSpriteLayer(GameData.currentId).setValue(0, 2, 0, false);
            sprites.getSpriteLayer(GameData.currentId).setValue(0, 3, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value, false);
            // The test is for equality, not a threshold, so the spawning block runs only on the
            // call whose increment lands exactly on 40320.
            if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 40320L) {
                IntList ids = SpriteManager.groups[167];
                // The group's reference count is raised for the length of the walk and lowered
                // afterwards, then clamped so it never goes below zero. Slots holding -1 and
                // sprites whose isPaused reports true are skipped.
                SpriteManager.groupRefCounts[167]++;
                for (int i = 0; i < ids.size; i++) {
                    if (ids.data[i] != -1 && !sprites.getSprite(ids.data[i]).isPaused()) {
                        GameData.scratchId = ids.data[i];
                        // Every member receives this sprite's flagStore value, not its own.
                        Achievements.takeCharge(GameData.scratchId, ((TimedValue) GameData.flagStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[167]--;
                if (SpriteManager.groupRefCounts[167] < 0) {
                    SpriteManager.groupRefCounts[167] = 0;
                }
                // The first child is created at the view origin and only moved after
                // runSpriteActions has run for it.
                int firstChild = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[1], 171, 2, 145, 145, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, null, false));
                // currentId, parentId and scratchId are saved so runSpriteActions and the placement code can
                // treat the new sprite as current and this sprite as its parent in parentId. They are
                // restored before the second spawn.
                int savedId = GameData.currentId;
                int savedParent = GameData.parentId;
                int savedScratchId = GameData.scratchId;
                GameData.parentId = GameData.currentId;
                GameData.currentId = firstChild;
                GameData.scratchId = firstChild;
                SceneController.runSpriteActions(firstChild);
                // The sprite is fetched again because the shared GameData.sprite field still holds
                // this handler's sprite from earlier in the method.
                GameData.sprite = sprites.getSprite(GameData.currentId);
                // The new sprite is positioned relative to the parent in parentId. x is the parent's
                // x minus 74880, and y is the parent's y adjusted by half of each sprite's
                // height (2880/5760), minus 8640.
                GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(sprites, GameData.parentId) - 74880L), (int) (SessionTimes.getSpriteY(sprites, GameData.parentId) + 2880L * SessionTimes.getSpriteHeight(sprites, GameData.parentId) / 5760L - 2880L * SessionTimes.getSpriteHeight(sprites, GameData.currentId) / 5760L - 8640L));
                GameBridge.placeObjectIfChanged(sprites, GameData.sprite, 11520, true);
                // The child takes on the parent's flagStore value. This read uses parentId, so it
                // must come before the saved ids are restored.
                ResourceManager.intPool.release((TimedValue) GameData.flagStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.flagStore.get(GameData.parentId)).value)));
                GameData.currentId = savedId;
                GameData.parentId = savedParent;
                GameData.scratchId = savedScratchId;
                // The second child repeats the same steps with its own set of saved ids: save, run
                // actions, position, place, copy the flag, and restore.
                int secondChild = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[2], 169, 2, 277, 63, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, null, false));
                int savedIdAgain = GameData.currentId;
                int savedParentAgain = GameData.parentId;
                int savedScratchIdAgain = GameData.scratchId;
                GameData.parentId = GameData.currentId;
                GameData.currentId = secondChild;
                GameData.scratchId = secondChild;
                SceneController.runSpriteActions(secondChild);
                GameData.sprite = sprites.getSprite(GameData.currentId);
                // x right-aligns the child with the parent and moves it 57600 inward. y centres
                // the child vertically on the parent, without the 8640 lift used for the first
                // child. Example: a parent x of 100000 and widths of 200000 and 40000 give 100000
                // + 200000 - 40000 - 57600 = 202400.
                GameBridge.setPosition(GameData.sprite, (int) ((long) SessionTimes.getSpriteX(sprites, GameData.parentId) + SessionTimes.getSpriteWidth(sprites, GameData.parentId) - SessionTimes.getSpriteWidth(sprites, GameData.currentId) - 57600L), (int) (SessionTimes.getSpriteY(sprites, GameData.parentId) + 2880L * SessionTimes.getSpriteHeight(sprites, GameData.parentId) / 5760L - 2880L * SessionTimes.getSpriteHeight(sprites, GameData.currentId) / 5760L));
                GameBridge.placeObjectIfChanged(sprites, GameData.sprite, 20160, true);
                ResourceManager.intPool.release((TimedValue) GameData.flagStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.flagStore.get(GameData.parentId)).value)));
                GameData.currentId = savedIdAgain;
                GameData.parentId = savedParentAgain;
                GameData.scratchId = savedScratchIdAgain;
            }
        }
        GameData.currentId = previous;
    }

    /**
     * Returns the single instance and builds it only on the first call. Arguments passed on later
     * calls are ignored.
     */
    public static EventScheduler create(SpriteManager sprites, CupidGameScreen session) {
        if (instance == null) {
            instance = new EventScheduler(sprites, session);
        }
        return instance;
    }

    /**
     * Returns null until create has been called.
     */
    public static EventScheduler getInstance() {
        return instance;
    }

    // Removes and returns the last queued event that is due at the given time, or null.
    private PurchaseRecord pollDueEvent(long time) {
        PurchaseRecord event;
        // Scanning from the end visits the soonest records first, because schedule keeps the queue
        // in descending order. Among records with equal timestamps, the one scheduled earlier sits
        // nearer the end and so fires first.
        for (int i = queue.size() - 1; i >= 0; i--) {
            event = (PurchaseRecord) queue.elementAt(i);
            // time is the elapsed amount for the frame and timestamps count down, so a record
            // fires once its remaining delay fits inside this frame.
            if (event.timestamp <= time) {
                // Vector.remove(Object) removes the first equal element. That is this record
                // unless the same object appears in the queue more than once.
                queue.remove(event);
                return event;
            }
        }
        return null;
    }

    /**
     * Timer 1 ends a won level. It zeroes timings[3], scores the level, raises persistentVars[7]
     * when it equals timings[8], and calls removeArrows and returnBlueShot. It then walks groups
     * 34, 26 and 33, passing this sprite's scoreStore and cellStore values to each member, and
     * walks group 37 last to queue its members for removal.
     */
    private final void handleLevelWon(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        GameData.timings[3] = 0;
        Achievements.scoreLevel(GameData.currentId);
        // Example: if timings[8] and persistentVars[7] are both 5760, persistentVars[7] becomes
        // 8640. If they differ, persistentVars[7] is left as it is.
        if (GameData.timings[8] == GameData.persistentVars[7]) {
            GameData.persistentVars[7] = GameData.persistentVars[7] + 2880;
        }
        Achievements.removeArrows(GameData.currentId);
        Achievements.returnBlueShot(GameData.currentId);
        IntList coinKeepers = SpriteManager.groups[34];
        SpriteManager.groupRefCounts[34]++;
        for (int i = 0; i < coinKeepers.size; i++) {
            if (coinKeepers.data[i] != -1 && !sprites.getSprite(coinKeepers.data[i]).isPaused()) {
                GameData.scratchId = coinKeepers.data[i];
                // scoreStore is read from currentId, the won level's sprite, while scratchId names
                // the member being updated.
                Achievements.addCoinsWon(GameData.scratchId, ((TimedValue) GameData.scoreStore.get(GameData.currentId)).value);
            }
        }
        SpriteManager.groupRefCounts[34]--;
        if (SpriteManager.groupRefCounts[34] < 0) {
            SpriteManager.groupRefCounts[34] = 0;
        }
        IntList recordKeepers = SpriteManager.groups[26];
        SpriteManager.groupRefCounts[26]++;
        for (int i = 0; i < recordKeepers.size; i++) {
            if (recordKeepers.data[i] != -1 && !sprites.getSprite(recordKeepers.data[i]).isPaused()) {
                GameData.scratchId = recordKeepers.data[i];
                Achievements.keepBestStars(GameData.scratchId, GameData.timings[8], ((TimedValue) GameData.cellStore.get(GameData.currentId)).value);
            }
        }
        SpriteManager.groupRefCounts[26]--;
        if (SpriteManager.groupRefCounts[26] < 0) {
            SpriteManager.groupRefCounts[26] = 0;
        }
        IntList boardKeepers = SpriteManager.groups[33];
        SpriteManager.groupRefCounts[33]++;
        for (int i = 0; i < boardKeepers.size; i++) {
            if (boardKeepers.data[i] != -1 && !sprites.getSprite(boardKeepers.data[i]).isPaused()) {
                GameData.scratchId = boardKeepers.data[i];
                Achievements.showCompletedBoard(GameData.scratchId, ((TimedValue) GameData.cellStore.get(GameData.currentId)).value, ((TimedValue) GameData.scoreStore.get(GameData.currentId)).value);
            }
        }
        SpriteManager.groupRefCounts[33]--;
        if (SpriteManager.groupRefCounts[33] < 0) {
            SpriteManager.groupRefCounts[33] = 0;
        }
        // Group 37 members are passed to queueRemoval with true. handleLevelFailed makes the same
        // call on the same group.
        IntList bows = SpriteManager.groups[37];
        SpriteManager.groupRefCounts[37]++;
        for (int i = 0; i < bows.size; i++) {
            if (bows.data[i] != -1 && !sprites.getSprite(bows.data[i]).isPaused()) {
                GameData.scratchId = bows.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[37]--;
        if (SpriteManager.groupRefCounts[37] < 0) {
            SpriteManager.groupRefCounts[37] = 0;
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 0 re-arms itself after Scale.roundToTile(timings[2]) for as long as itemStore is below
     * columnStore and rowStore is not 31680. Once either test fails, nothing is queued and the
     * chain stops until code 0 is scheduled again.
     */
    private final void refreshProduction(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        if ((long) ((TimedValue) GameData.itemStore.get(GameData.currentId)).value < ((TimedValue) GameData.columnStore.get(GameData.currentId)).value && ((TimedValue) GameData.rowStore.get(GameData.currentId)).value != 31680L) {
            Achievements.refreshProduction(GameData.currentId);
            GameData.sprite = sprites.getSprite(GameData.currentId);
            GameBridge.queueEvent(0, GameData.currentId, GameData.sprite, Scale.roundToTile(GameData.timings[2]), false);
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 2 ends a lost level. Board keepers show failure, group 37 members are removed,
     * timings[3] is zeroed, streak keepers are paid only when timings[12] equals 2880, and a path
     * naming the level goes to callWithString.
     */
    private final void handleLevelFailed(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList boardKeepers = SpriteManager.groups[33];
        SpriteManager.groupRefCounts[33]++;
        for (int i = 0; i < boardKeepers.size; i++) {
            if (boardKeepers.data[i] != -1 && !sprites.getSprite(boardKeepers.data[i]).isPaused()) {
                GameData.scratchId = boardKeepers.data[i];
                Achievements.showFailedBoard(GameData.scratchId);
            }
        }
        SpriteManager.groupRefCounts[33]--;
        if (SpriteManager.groupRefCounts[33] < 0) {
            SpriteManager.groupRefCounts[33] = 0;
        }
        IntList bows = SpriteManager.groups[37];
        SpriteManager.groupRefCounts[37]++;
        for (int i = 0; i < bows.size; i++) {
            if (bows.data[i] != -1 && !sprites.getSprite(bows.data[i]).isPaused()) {
                GameData.scratchId = bows.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[37]--;
        if (SpriteManager.groupRefCounts[37] < 0) {
            SpriteManager.groupRefCounts[37] = 0;
        }
        // Here timings[3] is zeroed after the board and bow walks, whereas handleLevelWon zeroes
        // it before any of its walks.
        GameData.timings[3] = 0;
        // Any other timings[12] value, including 0, skips the streak walk entirely.
        if (GameData.timings[12] == 2880) {
            IntList streakKeepers = SpriteManager.groups[35];
            SpriteManager.groupRefCounts[35]++;
            for (int i = 0; i < streakKeepers.size; i++) {
                if (streakKeepers.data[i] != -1 && !sprites.getSprite(streakKeepers.data[i]).isPaused()) {
                    GameData.scratchId = streakKeepers.data[i];
                    Achievements.awardStreak(GameData.scratchId, GameData.timings[8]);
                }
            }
            SpriteManager.groupRefCounts[35]--;
            if (SpriteManager.groupRefCounts[35] < 0) {
                SpriteManager.groupRefCounts[35] = 0;
            }
        }
        // The level number reported is timings[8] plus 2880, printed in whole units ("Level1").
        GameBridge.callWithString(ResourceManager.obtainDrawPoolItem().append("/custom/").append("Level").appendScaled((int) (GameData.timings[8] + 2880L)).append("/Failed"));
        GameData.currentId = previous;
    }

    /**
     * Timer 3 spawns a type 134 sprite that follows pathTables[5] and a fixed type 133 sprite at
     * set coordinates. It then queues timer 4 on this handler's sprite after 5000, and timer 4
     * removes both kinds of sprite. setupHarbour (5, then 6) and setupDocks (7, then 8) follow the
     * same shape with other types and coordinates.
     */
    private final void setupNodes(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        // Both sprites are created at the current view origin and then moved, so setPosition must
        // follow the spawn.
        int pathSprite = SceneController.spawnSprite(134, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, false, 3, true);
        int savedId = GameData.currentId;
        int savedParent = GameData.parentId;
        // parentId points at the handler's sprite while the new sprite is current, the same
        // convention stepCharge uses.
        GameData.parentId = GameData.currentId;
        GameData.currentId = pathSprite;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.setPosition(GameData.sprite, 1370880, 397440);
        // The three setup handlers make the same path call and differ only in start positions and
        // the fixed sprite type.
        GameBridge.setPath(GameData.sprite, GameData.pathTables[5], 216000, 0, 1, true);
        GameData.currentId = savedId;
        GameData.parentId = savedParent;
        int fixedSprite = SceneController.spawnSpriteWithFlags(133, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, false, true);
        int savedIdAgain = GameData.currentId;
        int savedParentAgain = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = fixedSprite;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.setPosition(GameData.sprite, 1154880, 544320);
        GameData.currentId = savedIdAgain;
        GameData.parentId = savedParentAgain;
        // currentId has already been restored here, so the follow-up event is attached to the
        // handler's sprite and not to either spawned one.
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.queueEvent(4, GameData.currentId, GameData.sprite, 5000, false);
        GameData.currentId = previous;
    }

    /**
     * Timer 4 removes every unpaused sprite in groups 134 and 133. Group 134 is shared by all
     * three setup handlers, so this also removes path sprites spawned by setupHarbour or
     * setupDocks.
     */
    private final void refreshUnits(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList pathSprites = SpriteManager.groups[134];
        SpriteManager.groupRefCounts[134]++;
        for (int i = 0; i < pathSprites.size; i++) {
            // Paused members are skipped and so survive the removal.
            if (pathSprites.data[i] != -1 && !sprites.getSprite(pathSprites.data[i]).isPaused()) {
                GameData.scratchId = pathSprites.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[134]--;
        if (SpriteManager.groupRefCounts[134] < 0) {
            SpriteManager.groupRefCounts[134] = 0;
        }
        IntList fixedSprites = SpriteManager.groups[133];
        SpriteManager.groupRefCounts[133]++;
        for (int i = 0; i < fixedSprites.size; i++) {
            if (fixedSprites.data[i] != -1 && !sprites.getSprite(fixedSprites.data[i]).isPaused()) {
                GameData.scratchId = fixedSprites.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[133]--;
        if (SpriteManager.groupRefCounts[133] < 0) {
            SpriteManager.groupRefCounts[133] = 0;
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 5 follows the same sequence as setupNodes, using fixed sprite type 155, different
     * coordinates, and timer 6 as the follow-up.
     */
    private final void setupHarbour(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        int pathSprite = SceneController.spawnSprite(134, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, false, 3, true);
        int savedId = GameData.currentId;
        int savedParent = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = pathSprite;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.setPosition(GameData.sprite, 1082880, 385920);
        GameBridge.setPath(GameData.sprite, GameData.pathTables[5], 216000, 0, 1, true);
        GameData.currentId = savedId;
        GameData.parentId = savedParent;
        int fixedSprite = SceneController.spawnSpriteWithFlags(155, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, false, true);
        int savedIdAgain = GameData.currentId;
        int savedParentAgain = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = fixedSprite;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.setPosition(GameData.sprite, 875520, 512640);
        GameData.currentId = savedIdAgain;
        GameData.parentId = savedParentAgain;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.queueEvent(6, GameData.currentId, GameData.sprite, 5000, false);
        GameData.currentId = previous;
    }

    /**
     * Timer 6 clears group 134, which the other setups share, and group 155 spawned by
     * setupHarbour.
     */
    private final void refreshFleet(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList pathSprites = SpriteManager.groups[134];
        SpriteManager.groupRefCounts[134]++;
        for (int i = 0; i < pathSprites.size; i++) {
            if (pathSprites.data[i] != -1 && !sprites.getSprite(pathSprites.data[i]).isPaused()) {
                GameData.scratchId = pathSprites.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[134]--;
        if (SpriteManager.groupRefCounts[134] < 0) {
            SpriteManager.groupRefCounts[134] = 0;
        }
        IntList fixedSprites = SpriteManager.groups[155];
        SpriteManager.groupRefCounts[155]++;
        for (int i = 0; i < fixedSprites.size; i++) {
            if (fixedSprites.data[i] != -1 && !sprites.getSprite(fixedSprites.data[i]).isPaused()) {
                GameData.scratchId = fixedSprites.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[155]--;
        if (SpriteManager.groupRefCounts[155] < 0) {
            SpriteManager.groupRefCounts[155] = 0;
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 7 works like setupNodes, using fixed sprite type 156 and timer 8 as the follow-up.
     */
    private final void setupDocks(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        int pathSprite = SceneController.spawnSprite(134, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, false, 3, true);
        int savedId = GameData.currentId;
        int savedParent = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = pathSprite;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.setPosition(GameData.sprite, 786240, 360000);
        GameBridge.setPath(GameData.sprite, GameData.pathTables[5], 216000, 0, 1, true);
        GameData.currentId = savedId;
        GameData.parentId = savedParent;
        int fixedSprite = SceneController.spawnSpriteWithFlags(156, SessionTimes.getViewX(sprites), SessionTimes.getViewY(sprites), Integer.MAX_VALUE, false, true);
        int savedIdAgain = GameData.currentId;
        int savedParentAgain = GameData.parentId;
        GameData.parentId = GameData.currentId;
        GameData.currentId = fixedSprite;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.setPosition(GameData.sprite, 532800, 432000);
        GameData.currentId = savedIdAgain;
        GameData.parentId = savedParentAgain;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.queueEvent(8, GameData.currentId, GameData.sprite, 5000, false);
        GameData.currentId = previous;
    }

    /**
     * Timer 8 clears the shared group 134 and group 156 spawned by setupDocks.
     */
    private final void refreshDocks(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList pathSprites = SpriteManager.groups[134];
        SpriteManager.groupRefCounts[134]++;
        for (int i = 0; i < pathSprites.size; i++) {
            if (pathSprites.data[i] != -1 && !sprites.getSprite(pathSprites.data[i]).isPaused()) {
                GameData.scratchId = pathSprites.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[134]--;
        if (SpriteManager.groupRefCounts[134] < 0) {
            SpriteManager.groupRefCounts[134] = 0;
        }
        IntList fixedSprites = SpriteManager.groups[156];
        SpriteManager.groupRefCounts[156]++;
        for (int i = 0; i < fixedSprites.size; i++) {
            if (fixedSprites.data[i] != -1 && !sprites.getSprite(fixedSprites.data[i]).isPaused()) {
                GameData.scratchId = fixedSprites.data[i];
                GameBridge.queueRemoval(sprites, GameData.scratchId, true);
            }
        }
        SpriteManager.groupRefCounts[156]--;
        if (SpriteManager.groupRefCounts[156] < 0) {
            SpriteManager.groupRefCounts[156] = 0;
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 9 steps the scene value down by 57600 while its y is below 1296000, clamping at
     * 144000 (for example, 200000 - 57600 gives 142400, which is raised to 144000). Otherwise it
     * steps up, clamped at 864000, and hands over to timer 10. Both branches re-queue after 50.
     */
    private final void adjustEnergy(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        if (SessionTimes.getSpriteY(sprites, GameData.currentId) < 1296000L) {
            ResourceManager.intPool.release((TimedValue) GameData.sceneStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.sceneStore.get(GameData.currentId)).value - 57600)));
            if (((TimedValue) GameData.sceneStore.get(GameData.currentId)).value < 144000L) {
                ResourceManager.intPool.release((TimedValue) GameData.sceneStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(144000)));
            }
            GameData.sprite = sprites.getSprite(GameData.currentId);
            // Rotation follows the stored value directly in this branch and its negation in the
            // rising branch, so the tilt changes direction when the sprite's y crosses 1296000.
            GameBridge.setRotation(GameData.sprite, ((TimedValue) GameData.sceneStore.get(GameData.currentId)).value + 0);
            GameBridge.queueEvent(9, GameData.currentId, GameData.sprite, 50, true);
        } else {
            ResourceManager.intPool.release((TimedValue) GameData.sceneStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.sceneStore.get(GameData.currentId)).value + 57600)));
            if (((TimedValue) GameData.sceneStore.get(GameData.currentId)).value > 864000L) {
                ResourceManager.intPool.release((TimedValue) GameData.sceneStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(864000)));
            }
            GameData.sprite = sprites.getSprite(GameData.currentId);
            // Example: a stored value of 828000 plus 57600 gives 885600, which is clamped to
            // 864000, so the rotation is -864000.
            GameBridge.setRotation(GameData.sprite, (int) (0L - ((TimedValue) GameData.sceneStore.get(GameData.currentId)).value) + 0);
            GameBridge.queueEvent(10, GameData.currentId, GameData.sprite, 50, true);
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 10 continues the rising branch of adjustEnergy, with the same step, clamp and 50
     * delay. It uses resultStore as the y threshold instead of the fixed 1296000.
     */
    private final void adjustTemperature(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        // Timer 10 keeps rising and re-queuing while its y exceeds the stored result. Once it
        // does not, rotation is zeroed, the frame is set to the result, and the overlay is
        // cleared, which ends the loop.
        if ((long) SessionTimes.getSpriteY(sprites, GameData.currentId) > ((TimedValue) GameData.resultStore.get(GameData.currentId)).value) {
            ResourceManager.intPool.release((TimedValue) GameData.sceneStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.sceneStore.get(GameData.currentId)).value + 57600)));
            if (((TimedValue) GameData.sceneStore.get(GameData.currentId)).value > 864000L) {
                ResourceManager.intPool.release((TimedValue) GameData.sceneStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(864000)));
            }
            GameData.sprite = sprites.getSprite(GameData.currentId);
            GameBridge.setRotation(GameData.sprite, (int) (0L - ((TimedValue) GameData.sceneStore.get(GameData.currentId)).value) + 0);
            GameBridge.queueEvent(10, GameData.currentId, GameData.sprite, 50, true);
        } else {
            GameData.sprite = sprites.getSprite(GameData.currentId);
            GameBridge.setRotation(GameData.sprite, 0);
            // y is set to the resultStore value exactly, whatever y the test saw.
            GameBridge.setY(GameData.sprite, ((TimedValue) GameData.resultStore.get(GameData.currentId)).value);
            ResourceManager.intPool.release((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(0)));
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 11 zeroes this sprite's rowStore and calls markSlotDone for each unpaused member of
     * group 138. A rowStore of 0 passes the 31680 test in refreshProduction for this sprite.
     */
    private final void clearWaterLevels(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        ResourceManager.intPool.release((TimedValue) GameData.rowStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(0)));
        IntList ids = SpriteManager.groups[138];
        SpriteManager.groupRefCounts[138]++;
        for (int i = 0; i < ids.size; i++) {
            if (ids.data[i] != -1 && !sprites.getSprite(ids.data[i]).isPaused()) {
                GameData.scratchId = ids.data[i];
                Achievements.markSlotDone(GameData.scratchId);
            }
        }
        SpriteManager.groupRefCounts[138]--;
        if (SpriteManager.groupRefCounts[138] < 0) {
            SpriteManager.groupRefCounts[138] = 0;
        }
        GameData.currentId = previous;
    }

    private final void leaveToMainMenu(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        // adDue is set before the screen change, so the next scene may show an ad.
        // leaveToLevelSelection differs only in advancing 11520 instead of 5760.
        GameLoop.adDue = 2880;
        CupidGameScreen.instance.requestScreen(Scale.roundToTile(5760L), false, false);
        GameData.currentId = previous;
    }

    private final void leaveToLevelSelection(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        GameLoop.adDue = 2880;
        CupidGameScreen.instance.requestScreen(Scale.roundToTile(11520L), false, false);
        GameData.currentId = previous;
    }

    /**
     * Timer 14 queues removal of the handler's own sprite. refreshMoat, timer 19, does exactly the
     * same.
     */
    private final void refreshSurvey(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        GameBridge.queueRemoval(sprites, GameData.currentId, true);
        GameData.currentId = previous;
    }

    /**
     * Timer 15 calls placeObject with 51 on the handler's own sprite.
     */
    private final void refreshHeat(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        GameData.sprite = sprites.getSprite(GameData.currentId);
        GameBridge.placeObject(sprites, GameData.sprite, 51);
        GameData.currentId = previous;
    }

    /**
     * Timer 16 gives every unpaused sprite in group 114 an offset built from Trig.scaleByAngle and
     * the negated Trig.scaleByCos of (0, 518400). The arguments do not change inside the loop, so
     * every member gets the same values. scatterRocks does the same for group 112.
     */
    private final void scatterTrees(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList ids = SpriteManager.groups[114];
        SpriteManager.groupRefCounts[114]++;
        for (int i = 0; i < ids.size; i++) {
            if (ids.data[i] != -1 && !sprites.getSprite(ids.data[i]).isPaused()) {
                GameData.scratchId = ids.data[i];
                GameData.sprite = sprites.getSprite(GameData.scratchId);
                GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(0L, 518400L), -(int) Trig.scaleByCos(0L, 518400L));
            }
        }
        SpriteManager.groupRefCounts[114]--;
        if (SpriteManager.groupRefCounts[114] < 0) {
            SpriteManager.groupRefCounts[114] = 0;
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 17 sets effectStore to 2880 for each unpaused member of group 63. The handler's own
     * entry is not touched.
     */
    private final void growFood(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList ids = SpriteManager.groups[63];
        SpriteManager.groupRefCounts[63]++;
        for (int i = 0; i < ids.size; i++) {
            if (ids.data[i] != -1 && !sprites.getSprite(ids.data[i]).isPaused()) {
                GameData.scratchId = ids.data[i];
                // The write is keyed on scratchId, the member, not on currentId.
                ResourceManager.intPool.release((TimedValue) GameData.effectStore.put(GameData.scratchId, ResourceManager.obtainIntItem().timed(2880)));
            }
        }
        SpriteManager.groupRefCounts[63]--;
        if (SpriteManager.groupRefCounts[63] < 0) {
            SpriteManager.groupRefCounts[63] = 0;
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 18 repeats scatterTrees for group 112.
     */
    private final void scatterRocks(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList ids = SpriteManager.groups[112];
        SpriteManager.groupRefCounts[112]++;
        for (int i = 0; i < ids.size; i++) {
            if (ids.data[i] != -1 && !sprites.getSprite(ids.data[i]).isPaused()) {
                GameData.scratchId = ids.data[i];
                GameData.sprite = sprites.getSprite(GameData.scratchId);
                GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(0L, 518400L), -(int) Trig.scaleByCos(0L, 518400L));
            }
        }
        SpriteManager.groupRefCounts[112]--;
        if (SpriteManager.groupRefCounts[112] < 0) {
            SpriteManager.groupRefCounts[112] = 0;
        }
        GameData.currentId = previous;
    }

    private final void refreshMoat(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        GameBridge.queueRemoval(sprites, GameData.currentId, true);
        GameData.currentId = previous;
    }

    /**
     * Timer 20 only delegates to Achievements.timeUp with the handler's sprite.
     */
    private final void handleTimeUp(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        Achievements.timeUp(GameData.currentId);
        GameData.currentId = previous;
    }

    /**
     * Timer 21 requests the screen after the active one by adding 1 to activeState, with no wrap
     * or bound check here.
     */
    private final void advanceScreen(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        CupidGameScreen.instance.requestScreen(CupidGameScreen.instance.activeState + 1, false, false);
        GameData.currentId = previous;
    }

    /**
     * Timer 23 adds 14400 to resultStore on each call and re-arms after 300 while the new value is
     * at most 288000. Starting from 0, the value reaches 288000 on the twentieth call, which still
     * re-arms, so the chain ends on the twenty-first call at 302400.
     */
    private final void advanceLoading(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        ResourceManager.intPool.release((TimedValue) GameData.resultStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.resultStore.get(GameData.currentId)).value + 14400)));
        // showLoadingProgress receives the value after the increment, and its third argument is
        // always 0 here.
        Achievements.showLoadingProgress(GameData.currentId, ((TimedValue) GameData.resultStore.get(GameData.currentId)).value, 0L);
        if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value <= 288000L) {
            GameData.sprite = sprites.getSprite(GameData.currentId);
            GameBridge.queueEvent(23, GameData.currentId, GameData.sprite, 300, false);
        }
        GameData.currentId = previous;
    }

    /**
     * Timer 22 requests the same screen as leaveToMainMenu but leaves GameLoop.adDue unchanged.
     */
    private final void openMainMenu(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        CupidGameScreen.instance.requestScreen(Scale.roundToTile(5760L), false, false);
        GameData.currentId = previous;
    }

    /**
     * Timer 24 calls markSecondBonus on group 172 and then finalizeSlotState on group 169,
     * skipping paused members in both walks.
     */
    private final void refreshPolls(int index) {
        int previous = GameData.currentId;
        GameData.currentId = index;
        IntList group172 = SpriteManager.groups[172];
        SpriteManager.groupRefCounts[172]++;
        for (int i = 0; i < group172.size; i++) {
            if (group172.data[i] != -1 && !sprites.getSprite(group172.data[i]).isPaused()) {
                GameData.scratchId = group172.data[i];
                Achievements.markSecondBonus(GameData.scratchId);
            }
        }
        SpriteManager.groupRefCounts[172]--;
        if (SpriteManager.groupRefCounts[172] < 0) {
            SpriteManager.groupRefCounts[172] = 0;
        }
        IntList group169 = SpriteManager.groups[169];
        SpriteManager.groupRefCounts[169]++;
        for (int i = 0; i < group169.size; i++) {
            if (group169.data[i] != -1 && !sprites.getSprite(group169.data[i]).isPaused()) {
                GameData.scratchId = group169.data[i];
                Achievements.finalizeSlotState(GameData.scratchId);
            }
        }
        SpriteManager.groupRefCounts[169]--;
        if (SpriteManager.groupRefCounts[169] < 0) {
            SpriteManager.groupRefCounts[169] = 0;
        }
        GameData.currentId = previous;
    }

    // Drops every queued and pending screen event that belongs to the given index.
    public void cancelByType(int index) {
        // Matching here is by spriteId, which holds the handler index, so every timer of any code
        // for that index is dropped. After each removal the index steps back so the shifted element
        // is examined.
        for (int i = 0; i < queue.size(); i++) {
            PurchaseRecord entry = (PurchaseRecord) queue.elementAt(i);
            if (entry.spriteId == index) {
                queue.removeElementAt(i);
                // Removed records go back to the pool with recycle tag 4, the tag every recycle
                // call in this class uses.
                ResourceManager.recycle(entry, 4);
                i--;
            }
        }
        // queuedEvents is purged the same way, and its cached size is shrunk so the loop bound
        // stays in range.
        Stack stack = CupidGameScreen.instance.queuedEvents;
        int size = stack.size();
        for (int i = 0; i < size; i++) {
            PurchaseRecord entry = (PurchaseRecord) stack.elementAt(i);
            if (entry.spriteId == index) {
                stack.removeElementAt(i);
                ResourceManager.recycle(entry, 4);
                size--;
                i--;
            }
        }
    }

    @Override
    public void updateScreen(long elapsed) {
        // Before any timers fire, every queued event that matches an entry of queuedEvents by
        // payload and code is discarded. Only the first match for each such entry is removed,
        // because the inner loop breaks after one removal.
        int count = CupidGameScreen.instance.queuedEvents.size();
        // This loop only reads queuedEvents and never changes it.
        for (int i = 0; i < count; i++) {
            PurchaseRecord entry = (PurchaseRecord) CupidGameScreen.instance.queuedEvents.elementAt(i);
            int length = queue.size();
            for (int j = 0; j < length; j++) {
                PurchaseRecord queued = (PurchaseRecord) queue.elementAt(j);
                if (queued.payload == entry.payload && queued.code == entry.code) {
                    queue.removeElementAt(j);
                    ResourceManager.recycle(queued, 4);
                    break;
                }
            }
        }
        // Draining repeats until nothing is due. A record added to the queue during a handler,
        // with a delay no larger than elapsed, therefore fires in this same frame, before the
        // countdown below.
        while (true) {
            PurchaseRecord due = pollDueEvent(elapsed);
            if (due == null) {
                break;
            }
            // A record with a null payload is not dispatched but is still recycled below.
            if (due.payload != null) {
                // spriteId carries the handler's sprite index, which each handler installs as
                // GameData.currentId for its own duration.
                switch (due.code) {
                    case 0:
                        refreshProduction(due.spriteId);
                        break;
                    case 1:
                        handleLevelWon(due.spriteId);
                        break;
                    case 2:
                        handleLevelFailed(due.spriteId);
                        break;
                    case 3:
                        setupNodes(due.spriteId);
                        break;
                    case 4:
                        refreshUnits(due.spriteId);
                        break;
                    case 5:
                        setupHarbour(due.spriteId);
                        break;
                    case 6:
                        refreshFleet(due.spriteId);
                        break;
                    case 7:
                        setupDocks(due.spriteId);
                        break;
                    case 8:
                        refreshDocks(due.spriteId);
                        break;
                    case 9:
                        adjustEnergy(due.spriteId);
                        break;
                    case 10:
                        adjustTemperature(due.spriteId);
                        break;
                    case 11:
                        clearWaterLevels(due.spriteId);
                        break;
                    case 12:
                        leaveToMainMenu(due.spriteId);
                        break;
                    case 13:
                        leaveToLevelSelection(due.spriteId);
                        break;
                    case 14:
                        refreshSurvey(due.spriteId);
                        break;
                    case 15:
                        refreshHeat(due.spriteId);
                        break;
                    case 16:
                        scatterTrees(due.spriteId);
                        break;
                    case 17:
                        growFood(due.spriteId);
                        break;
                    case 18:
                        scatterRocks(due.spriteId);
                        break;
                    case 19:
                        refreshMoat(due.spriteId);
                        break;
                    case 20:
                        handleTimeUp(due.spriteId);
                        break;
                    case 21:
                        advanceScreen(due.spriteId);
                        break;
                    case 22:
                        openMainMenu(due.spriteId);
                        break;
                    case 23:
                        advanceLoading(due.spriteId);
                        break;
                    case 24:
                        refreshPolls(due.spriteId);
                        break;
                    case 25:
                        stepCharge(due.spriteId);
                        break;
                    default:
                        // An unknown code throws out of updateScreen. The rest of this frame's due
                        // records then stay unfired, and the countdown below is skipped for that
                        // frame.
                        throw new RuntimeException("Invalid timer exception - no such timer" + due.code);
                }
            }
            // Each fired record goes back to the pool once its handler returns.
            ResourceManager.recycle(due, 4);
        }
        // Timestamps are remaining delays. A record at 120 with elapsed 50 is not due and becomes
        // 70; on the next frame with elapsed 80 it fires, since 70 <= 80.
        int remaining = queue.size();
        for (int i = 0; i < remaining; i++) {
            PurchaseRecord event = (PurchaseRecord) queue.elementAt(i);
            event.timestamp -= elapsed;
        }
    }

    // Replaces any event with the same code and payload, keeping the queue sorted by descending timestamp.
    public void schedule(PurchaseRecord record) {
        // i is the insertion index, scanned from the front of the queue.
        int i = 0;
        int size = queue.size();
        // Matching is by code and payload reference, not by spriteId. A record for the same timer on
        // the same payload therefore replaces the earlier one instead of being queued twice.
        for (int j = 0; j < size; j++) {
            PurchaseRecord entry = (PurchaseRecord) queue.elementAt(j);
            if (entry.code == record.code && entry.payload == record.payload) {
                queue.removeElementAt(j);
                ResourceManager.recycle(entry, 4);
                size--;
            }
        }
        // The record goes in before the first element whose timestamp is not greater, which keeps
        // descending order. Example: inserting 200 into [500, 200, 100] gives [500, 200 new, 200
        // old, 100], so the older 200 fires first.
        while (i < size) {
            if (record.timestamp >= ((PurchaseRecord) queue.elementAt(i)).timestamp) {
                queue.insertElementAt(record, i);
                return;
            }
            i++;
        }
        // A record due sooner than every other, or one added to an empty queue, goes at the end,
        // where pollDueEvent looks first.
        queue.push(record);
    }

    /**
     * Pause requests for the scheduler as a whole are ignored, and isPaused always reports false.
     */
    @Override
    public void setPaused(boolean paused) {
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    /**
     * Moves events whose payload reports isPaused as true into pending, so they stop firing
     * until rescheduleFinished puts them back.
     */
    public void collectFinished() {
        for (int i = 0; i < queue.size(); i++) {
            PurchaseRecord event = (PurchaseRecord) queue.elementAt(i);
            // Set-aside records keep their remaining timestamp, and updateScreen only counts down
            // queue, so each delay picks up unchanged when the record returns.
            if (event.payload.isPaused()) {
                pending.add(event);
                queue.removeElementAt(i);
                // i steps back so the element shifted into this slot is checked as well.
                i--;
            }
        }
    }

    /**
     * Puts every set-aside record back through schedule, so each is sorted again by its kept
     * timestamp. Each also replaces any record with the same code and payload queued in the
     * meantime. pending is emptied afterwards.
     */
    public void rescheduleFinished() {
        Enumeration enumeration = pending.elements();
        while (enumeration.hasMoreElements()) {
            schedule((PurchaseRecord) enumeration.nextElement());
        }
        pending.clear();
    }

    /**
     * Empties the queue without recycling the records and leaves pending untouched, so set-aside
     * records still come back on rescheduleFinished.
     */
    public void clear() {
        queue.removeAllElements();
    }

    /**
     * Returns the remaining delay of the soonest record whose valid flag is set, scanning from the
     * end. Long.MAX_VALUE means the queue is empty or holds no valid record.
     */
    public long nextEventTime() {
        if (queue.size() != 0) {
            for (int i = queue.size() - 1; i >= 0; i--) {
                PurchaseRecord event = (PurchaseRecord) queue.elementAt(i);
                if (event.valid) {
                    return event.timestamp;
                }
            }
            return Long.MAX_VALUE;
        }
        return Long.MAX_VALUE;
    }
}
