package app.engine;

import app.CupidGameScreen;
import app.GameLoop;
import app.SceneController;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.IntHashtable;
import app.cache.IntList;
import app.cache.MapSection;
import app.cache.SessionTimes;
import app.cache.Trig;
import app.cache.value.DrawPoolItem;
import app.cache.value.TimedValue;
import platforms.render.ResourceManager;

/**
 * The game's rules per sprite: level start, shooting, hits, bombs, locks and blue shots, the end of
 * a level (timers 1 and 2) and leaving it (timers 12, 13, 21), stars and coins, the store, the level
 * selection and the promotion pop-ups. Every routine takes the id of the sprite it acts on; values
 * are in 1/2880 units like the rest of the game data.
 */
public final class Achievements {
    /**
     * Set by the constructor; every routine below works on the static fields, so the most recently
     * constructed instance's session and sprite manager are the ones used.
     */
    public static Achievements instance = null;
    private static CupidGameScreen game;
    private static SpriteManager sprites;

    /**
     * The level controller (object 32) of the running level, -1 outside a level.
     */
    static int levelController = -1;

    // Screens, as CupidGameScreen.requestScreen takes them.
    private static final int SCENE_LEVEL = 5;

    // Levels 0..19; the last one leads to scene 6.
    private static final int LEVEL_COUNT = 20;

    // Shots per level when data.bin has no row for the level in waveTables[47].
    private static final int DEFAULT_ARROWS = 10;

    // How long a level-end board waits before the level is left on its own (ms).
    private static final int LEAVE_DELAY = 10000;

    public Achievements(CupidGameScreen session, SpriteManager spriteManager) {
        game = session;
        sprites = spriteManager;
        instance = this;
    }

    // ----- store helpers -----

    static int valueOf(IntHashtable store, int id) {
        // A missing entry, or one holding anything but a TimedValue, reads as 0, so an unset value
        // behaves exactly like a stored zero.
        Object v = store.get(id);
        return v instanceof TimedValue ? ((TimedValue) v).value : 0;
    }

    static void store(IntHashtable store, int id, int value) {
        // The replaced item goes back to intPool only after put, so the store never holds a
        // released item; the new item comes from the same pool.
        Object old = store.put(id, ResourceManager.obtainIntItem().setValue(value));
        if (old instanceof TimedValue) {
            ResourceManager.intPool.release((TimedValue) old);
        }
    }

    /**
     * Negative ids, sprites without codes and paused sprites all count as gone; a negative id is
     * never looked up.
     */
    private static boolean isLive(int id) {
        MapSection s = id < 0 ? null : sprites.getSprite(id);
        return s != null && s.codes != null && !s.isPaused();
    }

    private static boolean hasLayer(int id) {
        return isLive(id) && sprites.getSprite(id).layer != null;
    }

    /**
     * The text item always changes hands: it is placed on the overlay or released here, so callers
     * must not touch it afterwards. This also covers ids of -1 from a failed spawnPart.
     */
    private static void setText(int id, int entry, DrawPoolItem text) {
        MapSection s = isLive(id) ? sprites.getSprite(id) : null;
        if (s != null && s.overlay != null && s.overlay.isText(entry)) {
            s.overlay.setSprite(entry, text, false);
        } else {
            ResourceManager.drawPool.release(text);
        }
    }

    private static void remove(int id) {
        if (isLive(id)) {
            // Removal is only queued, so the sprite stays in its groups and trackers until the
            // queue runs.
            GameBridge.queueRemoval(sprites, id, true);
        }
    }

    // Removes every live member of the group.
    private static void removeGroup(int code) {
        IntList ids = SpriteManager.groups[code];
        if (ids == null) {
            return;
        }
        // The count is raised only while the loop runs, and clamped at zero afterwards so it never
        // ends below zero here.
        SpriteManager.groupRefCounts[code]++;
        for (int i = 0; i < ids.size; i++) {
            if (ids.data[i] != -1 && isLive(ids.data[i])) {
                remove(ids.data[i]);
            }
        }
        SpriteManager.groupRefCounts[code]--;
        if (SpriteManager.groupRefCounts[code] < 0) {
            SpriteManager.groupRefCounts[code] = 0;
        }
    }

    private static int firstOf(int code) {
        IntList ids = SpriteManager.groups[code];
        if (ids != null) {
            for (int i = 0; i < ids.size; i++) {
                if (ids.data[i] != -1 && isLive(ids.data[i])) {
                    return ids.data[i];
                }
            }
        }
        return -1;
    }

    private static int liveCount(int code) {
        int n = 0;
        IntList ids = SpriteManager.groups[code];
        if (ids != null) {
            for (int i = 0; i < ids.size; i++) {
                if (ids.data[i] != -1 && isLive(ids.data[i])) {
                    n++;
                }
            }
        }
        return n;
    }

    private static int centreX(int width) {
        // 2304000 is the 800 px view width. Example: width 417 gives (2304000 - 1200960) / 2 =
        // 551520, i.e. 191.5 px right of the view's left edge.
        return SessionTimes.getViewX(sprites) + (2304000 - width * 2880) / 2;
    }

    private static int centreY(int height) {
        // 1382400 is the 480 px view height. Example: height 329 gives (1382400 - 947520) / 2 =
        // 217440, i.e. 75.5 px.
        return SessionTimes.getViewY(sprites) + (1382400 - height * 2880) / 2;
    }

    // Spawns a pop-up part with its overlay and runs its spawn actions; frames is the object's
    // spriteFrames index, and an object data.bin leaves out is not spawned.
    private static int spawnPart(int objectId, int frames, int x, int y, boolean withPath) {
        // Returns -1 without spawning; setText then releases any text meant for it.
        if (GameData.spriteFrames[frames] == null) {
            return -1;
        }
        int id = withPath ? SceneController.spawnSpriteWithFlags(objectId, x, y, Integer.MAX_VALUE, false, true)
                : SceneController.spawnSprite(objectId, x, y, Integer.MAX_VALUE, false, 3, true);
        if (id != -1) {
            SceneController.runSpriteActions(id);
        }
        return id;
    }

    // ----- level: persistent values -----

    /**
     * Index of the stars of a level in persistentVars: Level1Stars..Level19Stars for levels 0..18,
     * Level0Stars for the last one.
     */
    static int starsIndex(int level) {
        // Example: level 5 gives index 13. Level 19 and anything above it all map to index 27.
        return level < 19 ? 8 + level : 27;
    }

    private static int levelNumber() {
        // The level is kept scaled: timings[8] = 5760 means level 2.
        return GameData.timings[8] / 2880;
    }

    /**
     * The level's row of waveTables[47]: {shots, seconds (0 = no limit), target speed in px a
     * second, then x and y in px of each target}; null when data.bin has none.
     */
    private static int[] levelRow() {
        int[][] rows = GameData.waveTables[47];
        int level = levelNumber();
        return rows != null && level >= 0 && level < rows.length ? rows[level] : null;
    }

    private static int shotsFor(int[] row) {
        // A row with no columns also falls back to DEFAULT_ARROWS.
        return row != null && row.length > 0 ? row[0] : DEFAULT_ARROWS;
    }

    private static boolean levelRunning() {
        // timings[3] = 2880 marks a running level. Both the win and the loss clear it, which turns
        // every later shot, hit and timer 20 into a no-op.
        return GameData.timings[3] == 2880 && isLive(levelController);
    }

    // Shots left on the head-up display (object 42, text entry 0) where the level has one.
    private static void refreshArrows() {
        IntList ids = SpriteManager.groups[42];
        if (ids == null || !isLive(levelController)) {
            return;
        }
        for (int i = 0; i < ids.size; i++) {
            if (ids.data[i] != -1 && isLive(ids.data[i])) {
                setText(ids.data[i], 0, ResourceManager.obtainDrawPoolItem().appendScaled(valueOf(GameData.itemStore, levelController)));
            }
        }
    }

    /**
     * A target is hit: it leaves the trackers at once (its removal only happens after the frame),
     * the level controller counts the hit and the coin, and the last target wins the level.
     */
    static void defeat(int target) {
        // Only tracked targets count. Because removal is queued, a second arrow or bomb reaching
        // the same target in the same frame finds it gone from the trackers and is ignored.
        if (!SpriteTrackers.primary.contains(target)) {
            return;
        }
        SpriteTrackers.primary.discard(target);
        SpriteTrackers.secondary.discard(target);
        if (hasLayer(target)) {
            GameData.sprite = sprites.getSprite(target);
            // Stops the target's movement while it waits to be removed.
            GameBridge.setOffset(GameData.sprite, 0, 0);
        }
        remove(target);
        if (isLive(levelController)) {
            // Each hit adds 2880: one hit and one coin.
            store(GameData.resultStore, levelController, valueOf(GameData.resultStore, levelController) + 2880);
            store(GameData.scoreStore, levelController, valueOf(GameData.scoreStore, levelController) + 2880);
            if (levelRunning() && SpriteTrackers.primary.size() == 0) {
                // Timer 1 is the win; timings[3] is cleared at once so no later event counts.
                GameData.timings[3] = 0;
                GameBridge.queueEvent(1, levelController, sprites.getSprite(levelController), 1000, false);
                // 19 * 2880 = 54720, so only the last level leaves through timer 21 to the last
                // room.
                leaveLater(GameData.timings[8] >= (LEVEL_COUNT - 1) * 2880 ? 21 : 13);
            }
        }
    }

    // Timer 2 is the loss.
    private static void loseLevel() {
        if (levelRunning()) {
            GameData.timings[3] = 0;
            GameBridge.queueEvent(2, levelController, sprites.getSprite(levelController), 500, false);
            leaveLater(12);
        }
    }

    /**
     * The level is left on its own a while after its end unless a button of the board leaves it
     * first (a scene change drops the timer): timer 13 to the level selection after a win, timer
     * 21 to the last room after the last level, timer 12 to the main menu after a loss.
     */
    private static void leaveLater(int timer) {
        GameBridge.queueEvent(timer, levelController, sprites.getSprite(levelController), LEAVE_DELAY, false);
    }

    // A target counts for the level; one without an overlayStore value gets 2880, which the
    // contact passes on.
    private static void track(int target) {
        // A target without a layer is never tracked, so the level can be won without hitting it.
        if (!hasLayer(target)) {
            return;
        }
        SpriteTrackers.primary.track(target);
        // An overlayStore value already set on the target is kept.
        if (!(GameData.overlayStore.get(target) instanceof TimedValue)) {
            store(GameData.overlayStore, target, 2880);
        }
    }

    /**
     * A moving target goes sideways at its speed (timerStore, units a second, the sign gives the
     * way) and turns at the screen edges; timer 20 fires when the next edge is reached.
     */
    static void moveTarget(int target) {
        int speed = valueOf(GameData.timerStore, target);
        // Targets stopped by a lock (in secondary) never move again, even when their timer 20
        // fires.
        if (speed == 0 || !hasLayer(target) || SpriteTrackers.secondary.contains(target)) {
            return;
        }
        int min = SessionTimes.getViewX(sprites);
        // The right limit keeps the whole sprite in view: view x + 800 px minus the sprite's
        // width.
        int max = min + 2304000 - SessionTimes.getSpriteWidth(sprites, target);
        int x = SessionTimes.getSpriteX(sprites, target);
        // Distance to the edge in the direction of travel; zero or less when the target already
        // stands at or past it.
        int way = speed > 0 ? max - x : x - min;
        GameData.sprite = sprites.getSprite(target);
        GameBridge.setOffset(GameData.sprite, speed, 0);
        // Time to the edge in ms, computed in long because the distance times 1000 can pass the
        // int range. Example: 288000 (100 px) at 576000 (200 px a second) gives 500 ms; the timer
        // then fires after 520 ms.
        int delay = way > 0 ? (int) ((long) way * 1000L / Math.abs(speed)) : 0;
        GameBridge.queueEvent(20, target, GameData.sprite, delay + 20, true);
    }

    // Arrows still inside the world; those that left it sideways or downwards are taken away
    // (WorldUpdater only takes the ones that leave at the top).
    private static int arrowsFlying() {
        int n = 0;
        IntList ids = SpriteManager.groups[77];
        for (int i = 0; ids != null && i < ids.size; i++) {
            int arrow = ids.data[i];
            // Arrows marked dirty are neither counted nor removed.
            if (arrow == -1 || !hasLayer(arrow) || sprites.getSprite(arrow).dirty) {
                continue;
            }
            int x = SessionTimes.getSpriteX(sprites, arrow);
            int y = SessionTimes.getSpriteY(sprites, arrow);
            // Checked against the fixed 800 x 480 world from 0, not against the view position.
            if (x < 0 || x >= 2304000 || y < 0 || y >= 1382400) {
                remove(arrow);
            } else {
                n++;
            }
        }
        return n;
    }

    // ----- level: start, shooting -----

    /**
     * Spawn action of the level controller (object 32): the level starts with its shots (itemStore),
     * hits (resultStore), coins won (scoreStore) and stars (cellStore) at zero, and its targets
     * (object 64, top-left corner at the given px, every other one starting to the left) placed
     * from the level's row. Targets already in the scene (codes 64, 78, 80) count as well. A time
     * limit is timer 20 on the controller.
     */
    public static void startLevel(int id) {
        levelController = id;
        GameData.timings[3] = 2880;
        // Clearing both trackers drops every target of an earlier level, including those stopped
        // by a lock.
        SpriteTrackers.primary.clear();
        SpriteTrackers.secondary.clear();
        int[] row = levelRow();
        // Shots are stored scaled: 10 shots become 28800.
        store(GameData.itemStore, id, shotsFor(row) * 2880);
        store(GameData.resultStore, id, 0);
        store(GameData.scoreStore, id, 0);
        store(GameData.cellStore, id, 0);
        int[] targetCodes = {64, 78, 80};
        for (int c = 0; c < targetCodes.length; c++) {
            IntList ids = SpriteManager.groups[targetCodes[c]];
            for (int i = 0; ids != null && i < ids.size; i++) {
                if (ids.data[i] != -1) {
                    track(ids.data[i]);
                }
            }
        }
        if (row != null) {
            int speed = row.length > 2 ? row[2] * 2880 : 0;
            // Positions come in x, y pairs from column 3 onwards; an unpaired last value is
            // ignored.
            for (int k = 3; k + 1 < row.length; k += 2) {
                int target = SceneController.spawnSprite(64, row[k] * 2880, row[k + 1] * 2880, 5760, false, 0, false);
                if (target != -1) {
                    track(target);
                    // Targets alternate: the 1st, 3rd and so on go right (+speed), the others
                    // left. Example: speed column 50 gives +144000 and -144000.
                    store(GameData.timerStore, target, ((k - 3) / 2) % 2 == 0 ? speed : -speed);
                    moveTarget(target);
                }
            }
            // Seconds become ms for the timer; 0 or a negative value sets no limit.
            if (row.length > 1 && row[1] > 0) {
                GameBridge.queueEvent(20, id, sprites.getSprite(id), row[1] * 1000, false);
            }
        }
        refreshArrows();
    }

    /**
     * A press in the play field: the bow (code 37) shoots an arrow (object 77) from its top centre
     * towards the touch point at its arrow speed (sceneStore, 576000 = 200 px a second). A blue
     * shot set by useBlueShot flies through the targets and costs no shot.
     */
    public static void shootArrow(int id, int x, int y) {
        if (!levelRunning() || !hasLayer(id)) {
            return;
        }
        // The bow's overlayStore is 2880 while a blue shot is armed.
        boolean blue = valueOf(GameData.overlayStore, id) == 2880;
        int shots = valueOf(GameData.itemStore, levelController);
        // A blue shot can be fired with no regular shots left.
        if (!blue && shots < 2880) {
            return;
        }
        int fromX = SessionTimes.getSpriteX(sprites, id) + SessionTimes.getSpriteWidth(sprites, id) / 2;
        int fromY = SessionTimes.getSpriteY(sprites, id);
        int arrow = SceneController.spawnSprite(77, fromX, fromY, Integer.MAX_VALUE, false, 0, false);
        if (arrow == -1) {
            return;
        }
        int speed = valueOf(GameData.sceneStore, id);
        // Zero or a negative arrow speed falls back to 576000 (200 px a second).
        if (speed <= 0) {
            speed = 576000;
        }
        // Angle in 1/2880 degrees, 90 degrees straight up (y grows downwards).
        long angle = (long) (Math.toDegrees(Math.atan2(fromY - y, x - fromX)) * 2880.0);
        GameData.sprite = sprites.getSprite(arrow);
        GameBridge.setOffset(GameData.sprite, (int) Trig.scaleByAngle(speed, angle), -(int) Trig.scaleByCos(speed, angle));
        store(GameData.overlayStore, arrow, blue ? 2880 : 0);
        if (blue) {
            // The blue flag is cleared after one arrow, and the shot count stays as it was.
            store(GameData.overlayStore, id, 0);
        } else {
            store(GameData.itemStore, levelController, shots - 2880);
        }
        refreshArrows();
        // With the last shot gone the bow watches for the end of the level (timer 20).
        if (valueOf(GameData.itemStore, levelController) < 2880) {
            GameBridge.queueEvent(20, id, sprites.getSprite(id), 500, false);
        }
    }

    /**
     * A blue shot was paid for (persistentVars[5]): the next arrow of this bow is blue.
     */
    public static void useBlueShot(int id) {
        store(GameData.overlayStore, id, 2880);
    }

    /**
     * A lock was used: every target stops where it is and stays there until it is hit.
     */
    public static void onLockUsed(int id) {
        // The lock sprite itself is marked as used with 2880 in rowStore.
        store(GameData.rowStore, id, 2880);
        int[] targetCodes = {64, 78, 80};
        for (int c = 0; c < targetCodes.length; c++) {
            IntList ids = SpriteManager.groups[targetCodes[c]];
            for (int i = 0; ids != null && i < ids.size; i++) {
                // Only tracked targets with a layer are stopped; membership of secondary keeps
                // moveTarget from restarting them.
                if (ids.data[i] != -1 && SpriteTrackers.primary.contains(ids.data[i]) && hasLayer(ids.data[i])) {
                    SpriteTrackers.secondary.track(ids.data[i]);
                    GameData.sprite = sprites.getSprite(ids.data[i]);
                    GameBridge.setOffset(GameData.sprite, 0, 0);
                }
            }
        }
    }

    /**
     * A bomb reaches every sprite of code 78: a strength of 2880 (full) beats a target.
     */
    public static void bombHits78(int id, long dx, long strength, long dy) {
        // dx and dy are not used; any strength below 2880 leaves the target unharmed.
        if (strength >= 2880L) {
            defeat(id);
        }
    }

    /**
     * A bomb reaches every sprite of code 80, as bombHits78 does for 78.
     */
    public static void bombHits80(int id, long dx, long strength, long dy) {
        if (strength >= 2880L) {
            defeat(id);
        }
    }

    /**
     * A bomb also blows away the green shields (code 61) that are on the field.
     */
    public static void bombHitsShield(int id) {
        remove(id);
    }

    /**
     * Spawn actions of codes 78 and 80: they are targets of the level.
     */
    public static void spawnTarget78(int id) {
        track(id);
    }

    public static void spawnTarget80(int id) {
        track(id);
    }

    /**
     * A code-78 target came into the field (80 px down): it counts for the level.
     */
    public static void targetEntered(int id) {
        // Targets that enter after the level has ended are not counted.
        if (levelRunning()) {
            track(id);
        }
    }

    /**
     * Timer 20. On the level controller the time is up: the level is lost. On a moving target the
     * edge is reached: it turns. On the bow with no shot left: once no arrow flies any more, the
     * level is lost unless blue shots are still in stock.
     */
    public static void timeUp(int id) {
        if (!levelRunning()) {
            return;
        }
        if (id == levelController) {
            loseLevel();
        } else if (SpriteTrackers.primary.contains(id)) {
            // Flipping the sign reverses the direction before the next leg and its edge timer are
            // worked out.
            store(GameData.timerStore, id, -valueOf(GameData.timerStore, id));
            moveTarget(id);
        } else if (isLive(id) && sprites.getSprite(id).hasCode((short) 37)) {
            // Returns without queueing again, so this bow's watch ends while a shot or a blue shot
            // is in stock.
            if (valueOf(GameData.itemStore, levelController) >= 2880 || GameData.persistentVars[5] > 0) {
                return;
            }
            if (arrowsFlying() > 0) {
                // Checks again every 500 ms until the last arrow has landed or left.
                GameBridge.queueEvent(20, id, sprites.getSprite(id), 500, false);
            } else {
                loseLevel();
            }
        }
    }

    /**
     * A landed code-78 sprite's attachments (cellStore list) are brought in front of it.
     */
    public static void bringAttachmentForward(int id) {
        if (hasLayer(id)) {
            GameData.sprite = sprites.getSprite(id);
            // Placed one step (2880) in front of the depth of GameData.currentId.
            GameBridge.placeObjectIfChanged(sprites, GameData.sprite, SessionTimes.getSpriteDepth(sprites, GameData.currentId) + 2880, true);
        }
    }

    // ----- level end: timer 1 (win) and timer 2 (loss) -----

    /**
     * Timer 1, first step: the stars (cellStore: 3 with half the shots or more left, 2 with some
     * left, else 1) and the coins won (scoreStore: one per target, plus one per star) are worked out.
     */
    public static void scoreLevel(int id) {
        int total = shotsFor(levelRow()) * 2880;
        int left = valueOf(GameData.itemStore, id);
        // Example with 10 shots (28800): 5 or more left gives 3 stars (8640), 1 to 4 left gives 2,
        // none gives 1. When total is 0, one leftover shot already gives 2.
        int stars = left * 2 >= total && total > 0 ? 8640 : left > 0 ? 5760 : 2880;
        store(GameData.cellStore, id, stars);
        // One coin per star on top of the coins from hits.
        store(GameData.scoreStore, id, valueOf(GameData.scoreStore, id) + stars);
    }

    /**
     * Timer 1: the arrows still flying are taken away.
     */
    public static void removeArrows(int id) {
        removeGroup(77);
    }

    /**
     * Timer 1: the blue shot that was not fired is handed back and blue mode ends.
     */
    public static void returnBlueShot(int id) {
        IntList ids = SpriteManager.groups[37];
        for (int i = 0; ids != null && i < ids.size; i++) {
            if (ids.data[i] != -1 && isLive(ids.data[i])) {
                if (valueOf(GameData.overlayStore, ids.data[i]) == 2880) {
                    // The armed blue shot goes back to the stock of blue shots.
                    GameData.persistentVars[5] += 2880;
                    store(GameData.overlayStore, ids.data[i], 0);
                }
                // timerStore is cleared on every live bow, whether it was armed or not.
                store(GameData.timerStore, ids.data[i], 0);
            }
        }
    }

    /**
     * Timer 1, for the coin keeper (code 34): the coins won are added to the purse.
     */
    public static void addCoinsWon(int id, int coins) {
        GameData.persistentVars[6] += coins;
        activateSlot(id);
    }

    /**
     * Timer 1, for the record keeper (code 26): the stars of the level are kept when they beat the
     * stars won before.
     */
    public static void keepBestStars(int id, int level, int stars) {
        // level arrives scaled (5760 = level 2); stars are compared and kept scaled.
        int index = starsIndex(level / 2880);
        if (stars > GameData.persistentVars[index]) {
            GameData.persistentVars[index] = stars;
        }
    }

    /**
     * Timer 1, for the board keeper (code 33): the "Completed" board (object 145, text entries 2
     * and 3 = stars and coins won) with its buttons Next (146), Restart (127) and Levels (126).
     */
    public static void showCompletedBoard(int id, int stars, int coins) {
        int x = centreX(417);
        int y = centreY(329);
        int board = spawnPart(145, 20, x, y, true);
        // When the board cannot be spawned, setText releases both texts.
        setText(board, 2, ResourceManager.obtainDrawPoolItem().appendScaled(stars));
        setText(board, 3, ResourceManager.obtainDrawPoolItem().appendScaled(coins));
        // The buttons sit 230 px below the board's top edge, 80 px apart.
        spawnPart(146, 24, x + 288000, y + 662400, false);
        spawnPart(127, 22, x + 518400, y + 662400, false);
        spawnPart(126, 21, x + 748800, y + 662400, false);
    }

    /**
     * Timer 2, for the board keeper (code 33): the "Failed" board (object 125) with Restart (127),
     * Levels (126) and Store (154).
     */
    public static void showFailedBoard(int id) {
        int x = centreX(417);
        int y = centreY(329);
        spawnPart(125, 27, x, y, true);
        spawnPart(127, 22, x + 403200, y + 662400, false);
        spawnPart(126, 21, x + 633600, y + 662400, false);
        spawnPart(154, 23, x + 864000, y + 662400, false);
    }

    /**
     * Timer 2 with a streak running (timings[12]): the streak keeper (code 35) gives one coin.
     */
    public static void awardStreak(int id, int level) {
        GameData.persistentVars[6] += 2880;
        GameData.timings[12] = 0;
    }

    /**
     * Level end, Next (code 146, code 32 group): the next level starts.
     */
    public static void nextLevel(int id) {
        // Capped at the last level, so Next on level 19 plays it again.
        if (GameData.timings[8] < (LEVEL_COUNT - 1) * 2880) {
            GameData.timings[8] += 2880;
        }
        GameData.timings[15] = 0;
        GameLoop.adDue = 0;
        game.requestScreen(SCENE_LEVEL, false, false);
    }

    /**
     * Rating pop-up, Yes (95): the pop-up closes and the next level starts.
     */
    public static void ratingYes(int id) {
        removeRating();
        nextLevel(id);
    }

    /**
     * Rating pop-up, No thanks (96, code 93 group): the pop-up closes and the next level starts.
     */
    public static void ratingNoThanks(int id) {
        removeRating();
        // ratingYes always goes on; No thanks goes on only while a live code-32 sprite exists.
        int controller = firstOf(32);
        if (controller != -1) {
            nextLevel(controller);
        }
    }

    private static void removeRating() {
        removeGroup(93);
        removeGroup(94);
        removeGroup(95);
        removeGroup(96);
        removeGroup(97);
    }

    /**
     * Daily bonus of the level controller (its timerStore reached 17280): one arrow more.
     */
    public static void addBonusArrow(int id) {
        if (levelRunning()) {
            store(GameData.itemStore, levelController, valueOf(GameData.itemStore, levelController) + 2880);
            refreshArrows();
        }
    }

    // ----- menus, splash, loading -----

    /**
     * Spawn action of the splash object (5): the splash leaves for the next scene (timer 21).
     */
    public static void startSplash(int id) {
        if (isLive(id)) {
            GameBridge.queueEvent(21, id, sprites.getSprite(id), 3000, false);
        }
    }

    /**
     * Loading progress (group 1, timer 23): the bar (overlay entry 0, field 3 = width) shows
     * progress out of 288000; offset is the page the loading screen was entered from.
     */
    public static void showLoadingProgress(int id, int progress, long offset) {
        if (!hasLayer(id) || sprites.getSprite(id).overlay == null) {
            return;
        }
        int full = SessionTimes.getSpriteWidth(sprites, id);
        int clamped = progress < 0 ? 0 : progress > 288000 ? 288000 : progress;
        // The fill is worked out in long because width times 288000 can pass the int range.
        // Example: progress 144000 fills half the width.
        sprites.getSpriteLayer(id).setValue(0, 3, (int) ((long) full * clamped / 288000L), false);
    }

    /**
     * The loading object (1) keeps whether a promotion is on show (2880) or not (0).
     */
    public static void setPromotionShown(int id, long shown) {
        // shown is narrowed to int.
        store(GameData.resultStore, id, (int) shown);
    }

    /**
     * Last room (46): text entry 0 = all the stars won.
     */
    public static void showTotalStars(int id) {
        int total = 0;
        // Adds levels 0..19: indexes 8..26 and 27.
        for (int level = 0; level < LEVEL_COUNT; level++) {
            total += GameData.persistentVars[starsIndex(level)];
        }
        setText(id, 0, ResourceManager.obtainDrawPoolItem().appendScaled(total));
    }

    /**
     * Missions (and store without the companion app): the companion-app promotion pop-up (object
     * 147 with Install 148, Cancel 152 and "What's this" 153), once.
     */
    public static void showMissionsPromotion(int id) {
        // Spawns at most one pop-up while a live 147 exists.
        if (liveCount(147) > 0) {
            return;
        }
        int x = centreX(417);
        int y = centreY(329);
        spawnPart(147, 50, x, y, true);
        spawnPart(148, 53, x + 57600, y + 720000, false);
        spawnPart(152, 51, x + 835200, y + 720000, false);
        // "What is it?" (208 px wide) does not fit between Install and Cancel: centred above them
        spawnPart(153, 52, x + 299520, y + 532800, false);
    }

    public static void showStorePromotion(int id) {
        showMissionsPromotion(id);
    }

    /**
     * Cancel or Install on the companion-app promotion: the pop-up closes.
     */
    public static void closeCompanionPromotion(int id) {
        removeGroup(147);
        removeGroup(148);
        removeGroup(152);
        removeGroup(153);
    }

    /**
     * Close (101) on the "more games" pop-up (100): the pop-up and its links close.
     */
    public static void closeMoreGames(int id) {
        removeGroup(101);
        removeGroup(102);
        removeGroup(103);
        removeGroup(104);
        removeGroup(106);
        remove(id);
    }

    // ----- level selection -----

    /**
     * Spawn action of the level selection (25): the level tiles (code 123, in spawn order) show
     * their page. A tile carries its level (resultStore), is open (effectStore 2880, animation 3)
     * up to LevelReached and shut (0, animation 0) above it, and shows its number (text entry 0)
     * and stars (text entry 1).
     */
    public static void startLevelSelection(int id, long shown) {
        showLevelPage(id);
    }

    public static void showLevelPage(int id) {
        IntList tiles = SpriteManager.groups[123];
        if (tiles == null) {
            return;
        }
        // The page size is the number of live tiles. Example: with 8 tiles, page 2 starts at level
        // 16, shows 16..19 and disables the other four tiles.
        int perPage = liveCount(123);
        int level = (valueOf(GameData.resultStore, id) / 2880) * perPage;
        for (int i = 0; i < tiles.size; i++) {
            int tile = tiles.data[i];
            if (tile == -1 || !isLive(tile)) {
                continue;
            }
            GameData.sprite = sprites.getSprite(tile);
            if (level >= LEVEL_COUNT) {
                GameBridge.setEnabled(GameData.sprite, false);
                store(GameData.effectStore, tile, 0);
            } else {
                // persistentVars[7] is scaled like the levels, so level 3 is open once it is 8640
                // or more.
                boolean open = level * 2880 <= GameData.persistentVars[7];
                GameBridge.setEnabled(GameData.sprite, true);
                store(GameData.resultStore, tile, level * 2880);
                store(GameData.effectStore, tile, open ? 2880 : 0);
                if (GameData.sprite.layer != null) {
                    GameBridge.placeObject(sprites, GameData.sprite, open ? 3 : 0);
                }
                // The number is 1-based and unscaled, unlike the stars below it.
                setText(tile, 0, ResourceManager.obtainDrawPoolItem().appendInt(level + 1));
                setText(tile, 1, ResourceManager.obtainDrawPoolItem().appendScaled(GameData.persistentVars[starsIndex(level)]));
            }
            level++;
        }
    }

    /**
     * Previous page of levels (28).
     */
    public static void previousLevelPage(int id) {
        int page = valueOf(GameData.resultStore, id) / 2880;
        if (page > 0) {
            store(GameData.resultStore, id, (page - 1) * 2880);
            showLevelPage(id);
        }
    }

    /**
     * Next page of levels (27).
     */
    public static void nextLevelPage(int id) {
        int perPage = liveCount(123);
        int page = valueOf(GameData.resultStore, id) / 2880;
        // The next page must start below LEVEL_COUNT, and no live tiles means no paging. With 8
        // tiles, page 1 may go to 2 (16 < 20), but page 2 may not go on.
        if (perPage > 0 && (page + 1) * perPage < LEVEL_COUNT) {
            store(GameData.resultStore, id, (page + 1) * 2880);
            showLevelPage(id);
        }
    }

    // ----- store -----

    /**
     * Store controller (15): the item of its resultStore index (wrapped) is shown. Items are the
     * rows of waveTables[46], {kind, amount, price, nameString}: kind 0 bombs, 1 locks, 2 blue
     * shots. The buy button (code 113 group) gets kind (columnStore), amount (rowStore) and price
     * (cellStore); the item panel (code 19 group) shows name, price and amount (text entries 1-3).
     */
    public static void showStoreItem(int id) {
        int[][] items = GameData.waveTables[46];
        if (items == null || items.length == 0) {
            return;
        }
        int index = valueOf(GameData.resultStore, id) / 2880;
        // The modulo works for negative indexes as well. Example: -1 with 3 items gives 2. Storing
        // the result back keeps Prev and Next in range.
        index = ((index % items.length) + items.length) % items.length;
        store(GameData.resultStore, id, index * 2880);
        int[] item = items[index];
        IntList buttons = SpriteManager.groups[113];
        for (int i = 0; buttons != null && i < buttons.size; i++) {
            if (buttons.data[i] != -1 && isLive(buttons.data[i])) {
                // The button gets scaled values, while the panel below shows the raw numbers.
                store(GameData.columnStore, buttons.data[i], item[0] * 2880);
                store(GameData.rowStore, buttons.data[i], item[1] * 2880);
                store(GameData.cellStore, buttons.data[i], item[2] * 2880);
            }
        }
        IntList panels = SpriteManager.groups[19];
        for (int i = 0; panels != null && i < panels.size; i++) {
            if (panels.data[i] != -1 && isLive(panels.data[i])) {
                // An item row without a name column shows an empty name.
                setText(panels.data[i], 1, ResourceManager.obtainDrawPoolItem().append(item.length > 3 ? ResourceManager.strings[item[3]] : ""));
                setText(panels.data[i], 2, ResourceManager.obtainDrawPoolItem().appendInt(item[2]));
                setText(panels.data[i], 3, ResourceManager.obtainDrawPoolItem().appendInt(item[1]));
            }
        }
        int keeper = firstOf(34);
        if (keeper != -1) {
            activateSlot(keeper);
        }
    }

    /**
     * Store, Prev (17).
     */
    public static void openPrevShopItem(int id) {
        // No bound is kept here; showStoreItem wraps the index.
        store(GameData.resultStore, id, valueOf(GameData.resultStore, id) - 2880);
        showStoreItem(id);
    }

    /**
     * Store, Next (20).
     */
    public static void openNextShopItem(int id) {
        store(GameData.resultStore, id, valueOf(GameData.resultStore, id) + 2880);
        showStoreItem(id);
    }

    /**
     * Coin keeper (34): the purse (persistentVars[6]) is kept in its resultStore and shown in text
     * entry 0 of the keeper (where it has an overlay) and of the coin counters (code 21 group).
     */
    public static void activateSlot(int id) {
        store(GameData.resultStore, id, GameData.persistentVars[6]);
        setText(id, 0, ResourceManager.obtainDrawPoolItem().appendScaled(GameData.persistentVars[6]));
        IntList counters = SpriteManager.groups[21];
        for (int i = 0; counters != null && i < counters.size; i++) {
            if (counters.data[i] != -1 && isLive(counters.data[i])) {
                setText(counters.data[i], 0, ResourceManager.obtainDrawPoolItem().appendScaled(GameData.persistentVars[6]));
            }
        }
    }

    /**
     * Store, Buy (120) asks the coin keeper (34) for the price: enough coins are paid and allow the
     * purchase (timings[6] = 2880); too few refuse it (timings[6] = 0), and the store shows the
     * "not enough money" pop-up.
     */
    public static void updateFloorAt(int id, int price) {
        // The price is compared with the scaled purse, and an exact match is enough to buy.
        if (GameData.persistentVars[6] >= price) {
            GameData.persistentVars[6] -= price;
            GameData.timings[6] = 2880;
        } else {
            GameData.timings[6] = 0;
        }
        activateSlot(id);
    }

    // ----- option buttons (50) and their display (46), moving the base (36) -----

    public static void deselect(int id) {
        store(GameData.resultStore, id, 0);
        if (hasLayer(id)) {
            GameBridge.placeObject(sprites, sprites.getSprite(id), 3);
        }
    }

    public static void select(int id) {
        store(GameData.resultStore, id, 2880);
        if (hasLayer(id)) {
            GameBridge.placeObject(sprites, sprites.getSprite(id), 4);
        }
    }

    /**
     * The option display (46) takes the value (overlayStore) of the selected option.
     */
    public static void refreshSelection(int id) {
        IntList ids = SpriteManager.groups[50];
        for (int i = 0; ids != null && i < ids.size; i++) {
            // If several options are selected, the last one in the group wins; with none selected
            // the display keeps its value.
            if (ids.data[i] != -1 && isLive(ids.data[i]) && valueOf(GameData.resultStore, ids.data[i]) == 2880) {
                store(GameData.resultStore, id, valueOf(GameData.overlayStore, ids.data[i]));
            }
        }
    }

    // Right (82) and left (83) move the base (36) by 20 px inside the screen.
    public static void moveBaseRight(int id) {
        moveBase(id, 57600);
    }

    public static void moveBaseLeft(int id) {
        moveBase(id, -57600);
    }

    private static void moveBase(int id, int step) {
        if (!hasLayer(id)) {
            return;
        }
        int min = SessionTimes.getViewX(sprites);
        int max = min + 2304000 - SessionTimes.getSpriteWidth(sprites, id);
        int x = SessionTimes.getSpriteX(sprites, id) + step;
        GameData.sprite = sprites.getSprite(id);
        // The lower limit is checked first, so a sprite wider than the view sits at the left edge.
        GameBridge.setX(GameData.sprite, x < min ? min : x > max ? max : x);
    }

    // ----- blue-progress items (167) and their helpers -----

    /**
     * Group 167: text entry 0 = the blue shots in stock.
     */
    public static void updateBlueProgress(int id) {
        setText(id, 0, ResourceManager.obtainDrawPoolItem().appendScaled(GameData.persistentVars[5]));
    }

    public static void showRingEffect(int id) {
        if (hasLayer(id)) {
            GameBridge.placeAndReset(sprites, sprites.getSprite(id), 2, true);
        }
    }

    /**
     * Row children of an idle 167 item are shown.
     */
    public static void refreshIndicators(int id) {
        if (hasLayer(id)) {
            GameBridge.setEnabled(sprites.getSprite(id), true);
        }
    }

    /**
     * Timer 25 reached 40320: the 167 items take the charged value.
     */
    public static void takeCharge(int id, int value) {
        store(GameData.valueStoreL, id, value);
    }

    /**
     * Timer 25, each step: the charge (0..43200) is shown on text entry 0.
     */
    public static void showCharge(int id, int value) {
        setText(id, 0, ResourceManager.obtainDrawPoolItem().appendScaled(value));
    }

    /**
     * Timer 0: one more item is produced (itemStore up to columnStore).
     */
    public static void refreshProduction(int id) {
        store(GameData.itemStore, id, valueOf(GameData.itemStore, id) + 2880);
    }

    /**
     * Timer 11: members of 138 play their "done" animation (34), which removes them at its end.
     */
    public static void markSlotDone(int id) {
        if (hasLayer(id)) {
            GameBridge.placeAndReset(sprites, sprites.getSprite(id), 34, true);
        }
    }

    /**
     * Timer 24: 172 and 169 play their closing animation (36), which removes them at its end.
     */
    public static void markSecondBonus(int id) {
        if (hasLayer(id)) {
            GameBridge.placeAndReset(sprites, sprites.getSprite(id), 36, true);
        }
    }

    public static void finalizeSlotState(int id) {
        if (hasLayer(id)) {
            GameBridge.placeAndReset(sprites, sprites.getSprite(id), 36, true);
        }
    }
}
