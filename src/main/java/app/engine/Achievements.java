package app.engine;

import app.CupidGameScreen;
import app.GameLoop;
import app.SceneController;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.IntHashtable;
import app.cache.IntList;
import app.cache.MapSection;
import app.cache.ObjectLayer;
import app.cache.Scale;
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

    // Arrows per level when data.bin has no row for the level in waveTables[47].
    private static final int DEFAULT_ARROWS = 10;

    // How long a level-end board waits before the level is left on its own (ms).
    private static final int LEAVE_DELAY = 10000;

    public Achievements(CupidGameScreen session, SpriteManager spriteManager) {
        game = session;
        sprites = spriteManager;
        instance = this;
    }

    // ----- store helpers -----

    private static int valueOf(IntHashtable store, int id) {
        Object v = store.get(id);
        return v instanceof TimedValue ? ((TimedValue) v).value : 0;
    }

    private static void store(IntHashtable store, int id, int value) {
        Object old = store.put(id, ResourceManager.obtainMatrixPoolItem().setValue(value));
        if (old instanceof TimedValue) {
            ResourceManager.matrixPool.release((TimedValue) old);
        }
    }

    private static boolean isLive(int id) {
        MapSection s = id < 0 ? null : sprites.getSprite(id);
        return s != null && s.pixels != null && !s.resetTimer();
    }

    private static boolean hasLayer(int id) {
        return isLive(id) && sprites.getSprite(id).layer != null;
    }

    private static void setText(int id, int entry, DrawPoolItem text) {
        MapSection s = isLive(id) ? sprites.getSprite(id) : null;
        if (s != null && s.overlay != null) {
            s.overlay.setSprite(entry, text, false);
        } else {
            ResourceManager.drawPool.release(text);
        }
    }

    private static void remove(int id) {
        if (isLive(id)) {
            GameBridge.updateLayer(sprites, id, true);
        }
    }

    // Removes every live member of the group.
    private static void removeGroup(int code) {
        IntList ids = SpriteManager.groups[code];
        if (ids == null) {
            return;
        }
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
        return SessionTimes.getBaseTime(sprites) + (2304000 - width * 2880) / 2;
    }

    private static int centreY(int height) {
        return SessionTimes.getBaseDuration(sprites) + (1382400 - height * 2880) / 2;
    }

    // Spawns a pop-up part with its overlay and runs its spawn actions.
    private static int spawnPart(int objectId, int x, int y, boolean withPath) {
        int id = withPath ? SceneController.spawnSpriteWithFlags(objectId, x, y, Integer.MAX_VALUE, false, true)
                : SceneController.spawnSprite(objectId, x, y, Integer.MAX_VALUE, false, 3, true);
        if (id != -1) {
            SceneController.runDialogAction(id);
        }
        return id;
    }

    // ----- level: persistent values -----

    /**
     * Index of the stars of a level in persistentVars: Level1Stars..Level19Stars for levels 0..18,
     * Level0Stars for the last one.
     */
    static int starsIndex(int level) {
        return level < 19 ? 8 + level : 27;
    }

    private static int levelNumber() {
        return GameData.timings[8] / 2880;
    }

    private static int arrowsFor(int level) {
        int[][] rows = GameData.waveTables[47];
        if (rows != null && level >= 0 && level < rows.length && rows[level] != null && rows[level].length > 0) {
            return rows[level][0];
        }
        return DEFAULT_ARROWS;
    }

    private static boolean levelRunning() {
        return GameData.timings[3] == 2880 && isLive(levelController);
    }

    // Arrows left on the head-up display (object 42, text entry 0).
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
     * An enemy is beaten: it leaves the trackers at once (its removal only happens after the
     * frame), its attachments go with it, the level controller counts the hit and the coin, and
     * the last enemy wins the level.
     */
    static void defeat(int enemy) {
        if (!SpriteTrackers.primary.contains(enemy)) {
            return;
        }
        SpriteTrackers.primary.discard(enemy);
        SpriteTrackers.secondary.discard(enemy);
        if (hasLayer(enemy)) {
            GameData.listener = sprites.getSprite(enemy);
            GameBridge.setOffset(GameData.listener, 0, 0);
        }
        remove(enemy);
        if (isLive(levelController)) {
            store(GameData.resultStore, levelController, valueOf(GameData.resultStore, levelController) + 2880);
            store(GameData.scoreStore, levelController, valueOf(GameData.scoreStore, levelController) + 2880);
            if (levelRunning() && SpriteTrackers.primary.size() == 0) {
                // Timer 1 is the win; timings[3] is cleared at once so no later event counts.
                GameData.timings[3] = 0;
                GameBridge.queueEvent(1, levelController, sprites.getSprite(levelController), 1000, false);
            }
        }
    }

    // An enemy that reached the ground ends the level in a loss (timer 2).
    private static void enemyLanded(int enemy) {
        if (levelRunning() && SpriteTrackers.primary.contains(enemy)) {
            GameData.timings[3] = 0;
            GameBridge.queueEvent(2, levelController, sprites.getSprite(levelController), 500, false);
        }
    }

    // Enemies fall at timings[0] (288000 = 100 px a second) unless a lock holds them.
    private static void startFalling(int enemy) {
        if (!hasLayer(enemy)) {
            return;
        }
        SpriteTrackers.primary.track(enemy);
        GameData.listener = sprites.getSprite(enemy);
        GameBridge.setOffset(GameData.listener, 0, SpriteTrackers.secondary.contains(enemy) ? 0 : GameData.timings[0]);
        watchLanding(enemy);
    }

    // Timer 20 checks an enemy again when it should have reached the ground (y 777600).
    private static void watchLanding(int enemy) {
        int y = SessionTimes.getSlotB(sprites, enemy);
        int speed = GameData.timings[0];
        int delay = speed > 0 && y < 777600 ? (int) ((777600L - y) * 1000L / speed) + 50 : 500;
        GameBridge.queueEvent(20, enemy, sprites.getSprite(enemy), delay, false);
    }

    // ----- level: start, shooting -----

    /**
     * Spawn action of the level controller (object 32): the level starts with its arrows, every
     * counter at zero and the enemies of the scene tracked.
     */
    public static void resetRouteState(int id) {
        levelController = id;
        GameData.timings[3] = 2880;
        SpriteTrackers.primary.clear();
        SpriteTrackers.secondary.clear();
        store(GameData.itemStore, id, arrowsFor(levelNumber()) * 2880);
        store(GameData.resultStore, id, 0);
        store(GameData.scoreStore, id, 0);
        store(GameData.cellStore, id, 0);
        int[] enemyCodes = {78, 80};
        for (int c = 0; c < enemyCodes.length; c++) {
            IntList ids = SpriteManager.groups[enemyCodes[c]];
            for (int i = 0; ids != null && i < ids.size; i++) {
                if (ids.data[i] != -1 && hasLayer(ids.data[i])) {
                    startFalling(ids.data[i]);
                }
            }
        }
        refreshArrows();
    }

    /**
     * A press in the play field: the shooter (code 37) fires an arrow (object 77) from its top
     * centre towards the touch point at its arrow speed (sceneStore, 576000 = 200 px a second).
     * A blue shot set by useBlueShot flies through the enemies and costs no arrow.
     */
    public static void relocateItem(int id, int x, int y) {
        if (!levelRunning() || !hasLayer(id)) {
            return;
        }
        boolean blue = valueOf(GameData.overlayStore, id) == 2880;
        int arrows = valueOf(GameData.itemStore, levelController);
        if (!blue && arrows < 2880) {
            return;
        }
        int fromX = SessionTimes.getSlotA(sprites, id) + SessionTimes.getSlotE(sprites, id) / 2;
        int fromY = SessionTimes.getSlotB(sprites, id);
        int arrow = SceneController.spawnSprite(77, fromX, fromY, Integer.MAX_VALUE, false, 2, false);
        if (arrow == -1) {
            return;
        }
        int speed = valueOf(GameData.sceneStore, id);
        if (speed <= 0) {
            speed = 576000;
        }
        // Angle in 1/2880 degrees, 90 degrees straight up (y grows downwards).
        long angle = (long) (Math.toDegrees(Math.atan2(fromY - y, x - fromX)) * 2880.0);
        GameData.listener = sprites.getSprite(arrow);
        GameBridge.setOffset(GameData.listener, (int) Trig.scaleByAngle(speed, angle), -(int) Trig.scaleByCos(speed, angle));
        store(GameData.overlayStore, arrow, blue ? 2880 : 0);
        if (blue) {
            store(GameData.overlayStore, id, 0);
        } else {
            store(GameData.itemStore, levelController, arrows - 2880);
        }
        refreshArrows();
    }

    /**
     * A blue shot was paid for (persistentVars[5]): the next arrow of this shooter is blue.
     */
    public static void useBlueShot(int id) {
        store(GameData.overlayStore, id, 2880);
    }

    /**
     * A lock was used: every enemy stops where it is and stays there until it is shot.
     */
    public static void onLockUsed(int id) {
        store(GameData.rowStore, id, 2880);
        int[] enemyCodes = {78, 80};
        for (int c = 0; c < enemyCodes.length; c++) {
            IntList ids = SpriteManager.groups[enemyCodes[c]];
            for (int i = 0; ids != null && i < ids.size; i++) {
                if (ids.data[i] != -1 && SpriteTrackers.primary.contains(ids.data[i]) && hasLayer(ids.data[i])) {
                    SpriteTrackers.secondary.track(ids.data[i]);
                    GameData.listener = sprites.getSprite(ids.data[i]);
                    GameBridge.setOffset(GameData.listener, 0, 0);
                }
            }
        }
    }

    /**
     * A bomb reaches every enemy of code 78: a strength of 2880 (full) beats it.
     */
    public static void updateBuildings(int id, long dx, long strength, long dy) {
        if (strength >= 2880L) {
            defeat(id);
        }
    }

    /**
     * A bomb reaches every enemy of code 80, as updateBuildings does for 78.
     */
    public static void refreshTiles(int id, long dx, long strength, long dy) {
        if (strength >= 2880L) {
            defeat(id);
        }
    }

    /**
     * A bomb also blows away the green shields (code 61) that are on the field.
     */
    public static void showKilledByGreenShield(int id) {
        remove(id);
    }

    /**
     * Spawn action of an enemy of code 78: it starts falling.
     */
    public static void updateFloor(int id) {
        startFalling(id);
    }

    /**
     * Spawn action of an enemy of code 80 (the wide one): it starts falling.
     */
    public static void syncObjects(int id) {
        startFalling(id);
    }

    /**
     * An enemy of code 78 came into the field (80 px down): its landing is watched again from here.
     */
    public static void resetTiles(int id) {
        if (SpriteTrackers.primary.contains(id) && !SpriteTrackers.secondary.contains(id)) {
            watchLanding(id);
        }
    }

    /**
     * Timer 20: an enemy that is still falling and has reached the ground (y 777600) loses the
     * level; one still on its way is checked again.
     */
    public static void updateSlotRange(int id) {
        if (!SpriteTrackers.primary.contains(id) || SpriteTrackers.secondary.contains(id) || !hasLayer(id)) {
            return;
        }
        if (SessionTimes.getSlotB(sprites, id) >= 777600) {
            enemyLanded(id);
        } else {
            watchLanding(id);
        }
    }

    /**
     * A landed enemy's attachments (cellStore list) are brought in front of it.
     */
    public static void refreshLevelStatus(int id) {
        if (hasLayer(id)) {
            GameData.listener = sprites.getSprite(id);
            GameBridge.placeObjectIfChanged(sprites, GameData.listener, SessionTimes.getSlotC(sprites, GameData.unusedCountD) + 2880, true);
        }
    }

    // ----- level end: timer 1 (win) and timer 2 (loss) -----

    /**
     * Timer 1, first step: the stars (cellStore: 3 with half the arrows or more left, 2 with some
     * left, else 1) and the coins won (scoreStore: one per enemy, plus one per star) are worked out.
     */
    public static void refreshBuildings(int id) {
        int total = arrowsFor(levelNumber()) * 2880;
        int left = valueOf(GameData.itemStore, id);
        int stars = left * 2 >= total && total > 0 ? 8640 : left > 0 ? 5760 : 2880;
        store(GameData.cellStore, id, stars);
        store(GameData.scoreStore, id, valueOf(GameData.scoreStore, id) + stars);
    }

    /**
     * Timer 1: the arrows still flying are taken away.
     */
    public static void clearDirty(int id) {
        removeGroup(77);
    }

    /**
     * Timer 1: the blue shot that was not fired is handed back and blue mode ends.
     */
    public static void refreshSlot(int id) {
        IntList ids = SpriteManager.groups[37];
        for (int i = 0; ids != null && i < ids.size; i++) {
            if (ids.data[i] != -1 && isLive(ids.data[i])) {
                if (valueOf(GameData.overlayStore, ids.data[i]) == 2880) {
                    GameData.persistentVars[5] += 2880;
                    store(GameData.overlayStore, ids.data[i], 0);
                }
                store(GameData.timerStore, ids.data[i], 0);
            }
        }
    }

    /**
     * Timer 1, for the coin keeper (code 34): the coins won are added to the purse.
     */
    public static void refreshBuildingsAt(int id, int coins) {
        GameData.persistentVars[6] += coins;
        activateSlot(id);
    }

    /**
     * Timer 1, for the record keeper (code 26): the stars of the level are kept when they beat the
     * stars won before.
     */
    public static void resetTilesAt(int id, int level, int stars) {
        int index = starsIndex(level / 2880);
        if (stars > GameData.persistentVars[index]) {
            GameData.persistentVars[index] = stars;
        }
    }

    /**
     * Timer 1, for the board keeper (code 33): the "Completed" board (object 145, text entries 0
     * and 1 = stars and coins won) with its buttons Next (146), Restart (127) and Levels (126). The
     * level is left on its own after a while: timer 13 to the level selection, or timer 21 to the
     * last room after the last level.
     */
    public static void layoutBoard(int id, int stars, int coins) {
        int x = centreX(417);
        int y = centreY(329);
        int board = spawnPart(145, x, y, true);
        setText(board, 0, ResourceManager.obtainDrawPoolItem().appendScaled(stars));
        setText(board, 1, ResourceManager.obtainDrawPoolItem().appendScaled(coins));
        spawnPart(146, x + 288000, y + 662400, false);
        spawnPart(127, x + 518400, y + 662400, false);
        spawnPart(126, x + 748800, y + 662400, false);
        leaveLater(GameData.timings[8] >= (LEVEL_COUNT - 1) * 2880 ? 21 : 13);
    }

    /**
     * Timer 2, for the board keeper (code 33): the "Failed" board (object 125) with Restart (127)
     * and Levels (126); the level is left for the main menu after a while (timer 12).
     */
    public static void clearTerrain(int id) {
        int x = centreX(417);
        int y = centreY(329);
        spawnPart(125, x, y, true);
        spawnPart(127, x + 403200, y + 662400, false);
        spawnPart(126, x + 633600, y + 662400, false);
        leaveLater(12);
    }

    private static void leaveLater(int timer) {
        int holder = isLive(levelController) ? levelController : GameData.unusedCountD;
        if (isLive(holder)) {
            GameBridge.queueEvent(timer, holder, sprites.getSprite(holder), LEAVE_DELAY, false);
        }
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
    public static void scrollBackground(int id) {
        if (GameData.timings[8] < (LEVEL_COUNT - 1) * 2880) {
            GameData.timings[8] += 2880;
        }
        GameData.timings[15] = 0;
        GameLoop.skippedFrames = 0;
        game.requestScreen(SCENE_LEVEL, false, false);
    }

    /**
     * Rating pop-up, Yes (95): the pop-up closes and the next level starts.
     */
    public static void advanceTick(int id) {
        removeRating();
        scrollBackground(id);
    }

    /**
     * Rating pop-up, No thanks (96, code 93 group): the pop-up closes and the next level starts.
     */
    public static void refreshAllLists(int id) {
        removeRating();
        int controller = firstOf(32);
        if (controller != -1) {
            scrollBackground(controller);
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
    public static void advanceTimers(int id) {
        if (levelRunning()) {
            store(GameData.itemStore, levelController, valueOf(GameData.itemStore, levelController) + 2880);
            refreshArrows();
        }
    }

    // ----- menus, splash, loading -----

    /**
     * Spawn action of the splash object (5): the splash leaves for the next scene (timer 21).
     */
    public static void syncSlotValue(int id) {
        if (isLive(id)) {
            GameBridge.queueEvent(21, id, sprites.getSprite(id), 3000, false);
        }
    }

    /**
     * Loading progress (group 1, timer 23): the bar (overlay entry 0, field 3 = width) shows
     * progress out of 288000; offset is the page the loading screen was entered from.
     */
    public static void updateTimer(int id, int progress, long offset) {
        if (!hasLayer(id) || sprites.getSprite(id).overlay == null) {
            return;
        }
        int full = SessionTimes.getSlotE(sprites, id);
        int clamped = progress < 0 ? 0 : progress > 288000 ? 288000 : progress;
        sprites.getSpriteLayer(id).setValue(0, 3, (int) ((long) full * clamped / 288000L), false);
    }

    /**
     * The loading object (1) keeps whether a promotion is on show (2880) or not (0).
     */
    public static void resetTilesAt(int id, long shown) {
        store(GameData.resultStore, id, (int) shown);
    }

    /**
     * Last room (46): text entry 0 = all the stars won.
     */
    public static void clearChannels(int id) {
        int total = 0;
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
        if (liveCount(147) > 0) {
            return;
        }
        int x = centreX(417);
        int y = centreY(329);
        spawnPart(147, x, y, true);
        spawnPart(148, x + 57600, y + 720000, false);
        spawnPart(152, x + 835200, y + 720000, false);
        spawnPart(153, x + 374400, y + 720000, false);
    }

    public static void showStorePromotion(int id) {
        showMissionsPromotion(id);
    }

    /**
     * Cancel or Install on the companion-app promotion: the pop-up closes.
     */
    public static void refreshAllLayers(int id) {
        removeGroup(147);
        removeGroup(148);
        removeGroup(152);
        removeGroup(153);
    }

    /**
     * Close (101) on the "more games" pop-up (100): the pop-up and its links close.
     */
    public static void collectRoom(int id) {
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
     * up to LevelReached and shut (0, animation 5) above it, and shows its number (text entry 0)
     * and stars (text entry 1).
     */
    public static void showLevelSelectionAd(int id, long shown) {
        syncSlotDuration(id);
    }

    public static void syncSlotDuration(int id) {
        IntList tiles = SpriteManager.groups[123];
        if (tiles == null) {
            return;
        }
        int perPage = liveCount(123);
        int level = (valueOf(GameData.resultStore, id) / 2880) * perPage;
        for (int i = 0; i < tiles.size; i++) {
            int tile = tiles.data[i];
            if (tile == -1 || !isLive(tile)) {
                continue;
            }
            GameData.listener = sprites.getSprite(tile);
            if (level >= LEVEL_COUNT) {
                GameBridge.setFlipped(GameData.listener, false);
                store(GameData.effectStore, tile, 0);
            } else {
                boolean open = level * 2880 <= GameData.persistentVars[7];
                GameBridge.setFlipped(GameData.listener, true);
                store(GameData.resultStore, tile, level * 2880);
                store(GameData.effectStore, tile, open ? 2880 : 0);
                if (GameData.listener.layer != null) {
                    GameBridge.placeObject(sprites, GameData.listener, open ? 3 : 5);
                }
                setText(tile, 0, ResourceManager.obtainDrawPoolItem().appendInt(level + 1));
                setText(tile, 1, ResourceManager.obtainDrawPoolItem().appendScaled(GameData.persistentVars[starsIndex(level)]));
            }
            level++;
        }
    }

    /**
     * Previous page of levels (28).
     */
    public static void rewindTimerSlot(int id) {
        int page = valueOf(GameData.resultStore, id) / 2880;
        if (page > 0) {
            store(GameData.resultStore, id, (page - 1) * 2880);
            syncSlotDuration(id);
        }
    }

    /**
     * Next page of levels (27).
     */
    public static void advanceTimerSlot(int id) {
        int perPage = liveCount(123);
        int page = valueOf(GameData.resultStore, id) / 2880;
        if (perPage > 0 && (page + 1) * perPage < LEVEL_COUNT) {
            store(GameData.resultStore, id, (page + 1) * 2880);
            syncSlotDuration(id);
        }
    }

    // ----- store -----

    /**
     * Store controller (15): the item of its resultStore index (wrapped) is shown. Items are the
     * rows of waveTables[46], {kind, amount, price, nameString}: kind 0 bombs, 1 locks, 2 blue
     * shots. The buy button (code 113 group) gets kind (columnStore), amount (rowStore) and price
     * (cellStore); the item panel (code 19 group) shows name, amount and price (text entries 0-2).
     */
    public static void dispatchSlotPhase(int id) {
        int[][] items = GameData.waveTables[46];
        if (items == null || items.length == 0) {
            return;
        }
        int index = valueOf(GameData.resultStore, id) / 2880;
        index = ((index % items.length) + items.length) % items.length;
        store(GameData.resultStore, id, index * 2880);
        int[] item = items[index];
        IntList buttons = SpriteManager.groups[113];
        for (int i = 0; buttons != null && i < buttons.size; i++) {
            if (buttons.data[i] != -1 && isLive(buttons.data[i])) {
                store(GameData.columnStore, buttons.data[i], item[0] * 2880);
                store(GameData.rowStore, buttons.data[i], item[1] * 2880);
                store(GameData.cellStore, buttons.data[i], item[2] * 2880);
            }
        }
        IntList panels = SpriteManager.groups[19];
        for (int i = 0; panels != null && i < panels.size; i++) {
            if (panels.data[i] != -1 && isLive(panels.data[i])) {
                setText(panels.data[i], 0, ResourceManager.obtainDrawPoolItem().append(item.length > 3 ? ResourceManager.strings[item[3]] : ""));
                setText(panels.data[i], 1, ResourceManager.obtainDrawPoolItem().appendInt(item[1]));
                setText(panels.data[i], 2, ResourceManager.obtainDrawPoolItem().appendInt(item[2]));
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
        store(GameData.resultStore, id, valueOf(GameData.resultStore, id) - 2880);
        dispatchSlotPhase(id);
    }

    /**
     * Store, Next (20).
     */
    public static void advanceShopSlot(int id) {
        store(GameData.resultStore, id, valueOf(GameData.resultStore, id) + 2880);
        dispatchSlotPhase(id);
    }

    /**
     * Coin keeper (34): the purse (persistentVars[6]) is shown in its text entry 0 where it has an
     * overlay, and kept in its resultStore.
     */
    public static void activateSlot(int id) {
        store(GameData.resultStore, id, GameData.persistentVars[6]);
        setText(id, 0, ResourceManager.obtainDrawPoolItem().appendScaled(GameData.persistentVars[6]));
    }

    /**
     * Store, Buy (120) asks the coin keeper (34) for the price: enough coins are paid and allow the
     * purchase (timings[6] = 2880); too few refuse it (timings[6] = 0), and the store shows the
     * "not enough money" pop-up.
     */
    public static void updateFloorAt(int id, int price) {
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
            if (ids.data[i] != -1 && isLive(ids.data[i]) && valueOf(GameData.resultStore, ids.data[i]) == 2880) {
                store(GameData.resultStore, id, valueOf(GameData.overlayStore, ids.data[i]));
            }
        }
    }

    // Right (82) and left (83) move the base (36) by 20 px inside the screen.
    public static void applyFirstOption(int id) {
        moveBase(id, 57600);
    }

    public static void applySecondOption(int id) {
        moveBase(id, -57600);
    }

    private static void moveBase(int id, int step) {
        if (!hasLayer(id)) {
            return;
        }
        int min = SessionTimes.getBaseTime(sprites);
        int max = min + 2304000 - SessionTimes.getSlotE(sprites, id);
        int x = SessionTimes.getSlotA(sprites, id) + step;
        GameData.listener = sprites.getSprite(id);
        GameBridge.setRowOffset(GameData.listener, x < min ? min : x > max ? max : x);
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
            GameBridge.setFlipped(sprites.getSprite(id), true);
        }
    }

    /**
     * Timer 25 reached 40320: the 167 items take the charged value.
     */
    public static void updateRoadsAt(int id, int value) {
        store(GameData.valueStoreL, id, value);
    }

    /**
     * Timer 25, each step: the charge (0..43200) is shown on text entry 0.
     */
    public static void selectDurationSlot(int id, int value) {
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
