/*
 * Drives the game's single screen object. It is a game-loop subclass that owns the menus and
 * dialogs pushed onto the screen stack, turns screen requests into full scene reloads, and runs
 * per-object room actions against the shared GameData stores. Callers request a screen with
 * requestScreen. On the next frame, update consumes that request and hands it to
 * GameBridge.setMode, first saving or registering persistent variables when leaving the loading
 * state. changeScreen tears down sprites, resources and engine helpers, then loads the chosen
 * stage. Menu input arrives through accept and onItemEvent, which mostly set flags or push screens
 * that update then acts on. handleRoomAction treats GameData.currentId and scratchId as shared
 * cursors and restores them on exit, so handlers may nest.
 */
package app;

import app.cache.value.TimedValue;
import app.cache.MapSection;
import app.cache.GameData;
import app.cache.GameSettings;
import app.cache.Label;
import app.cache.PairList;
import app.cache.TileMapView;
import app.cache.IntList;
import app.screens.Overlay;
import app.screens.ListItem;

import java.io.IOException;
import java.util.Stack;

import platforms.Android.Canvas;
import platforms.Android.SolonGame;
import platforms.render.ResourceManager;
import platforms.render.TextRenderer;

public final class CupidGameScreen extends GameLoop implements app.cache.Callback, app.screens.ItemListener {
    /**
     * Singleton created by init; the static helpers and nested calls such as claimDailyBonus reach
     * the screen through it.
     */
    public static CupidGameScreen instance;
    /**
     * Screen number treated as the loading state: changeScreen loads rooms for it, and update
     * saves variables when a request leaves it. Starts at 0 from the static block.
     */
    public static int loadingState;
    /**
     * Vertical margin of the pause menu. It stays -1 until the first layout sets it to a fifth of
     * the view height, and being static it keeps that value across later menu rebuilds.
     */
    public static int menuMargin;
    public static int lastLevel;
    public static int menuLevel;
    public static int cursorRow;
    public static int cursorCol;
    public static int roomTicks;
    public static int roomLimit;
    /**
     * Snapshot of the score, ad counter and GameData arrays taken by saveGameState. The "Continue"
     * item restores it through restoreGameState.
     */
    private static int savedAdDue;
    private static int savedScore;
    /**
     * True only while changeScreen is tearing down and reloading a scene.
     */
    private static boolean inTransition;
    private static int[] savedInterstitial;
    private static int[] savedPersistent;
    private static int[] savedTimings;
    public static app.screens.Component gameGraphics;
    app.screens.OptionPicker musicSlider;
    app.screens.OptionPicker sfxSlider;
    private ListItem menuLink;
    private ListItem promptButton;
    private ListItem ratingButton;
    private app.screens.MarqueeText creditsScreen;
    private app.screens.MarqueeText helpScreen;
    private Overlay overlayScreen;
    private app.screens.ItemList optionsScreen;
    private app.screens.ItemList levelMenu;
    private app.screens.ItemList loadingScreen;
    private app.screens.ItemList dialogScreen;
    /**
     * Text of the dialog now shown. onItemEvent compares it with the two known question strings to
     * decide what the yes and no buttons mean.
     */
    private String pendingDialog;
    private ListItem playButton;
    private ListItem settingsButton;
    private ListItem overlayButton;
    private ListItem creditsButton;
    private ListItem helpButton;
    private ListItem resumeButton;
    private ListItem newGameButton;
    private ListItem continueButton;
    private ListItem yesButton;
    private ListItem noButton;
    /**
     * Whether audio was playing when the pause menu opened, so resumeGame only restarts audio that
     * was stopped by the menu.
     */
    private boolean soundPlaying;
    /**
     * Guards the one-time creation of the game view and camera binding in the first changeScreen
     * call.
     */
    private boolean initialized;
    /**
     * Purchase records waiting to be scheduled. update hands every element to the EventScheduler
     * and then empties the stack, and changeScreen discards anything still queued.
     */
    public Stack queuedEvents;
    public int currentLevel;
    public int previousLevel;
    public int activeState;
    /**
     * Screen number waiting to be applied by update, or -1 when nothing is pending.
     */
    public int pendingScreen;
    public boolean keepStack;
    public int levelWidth;
    public int levelHeight;
    public int fillColor;
    public int dayCount;
    /**
     * Set when the pause menu or a settings save asks to close. update pops the screens and clears
     * it on the next frame.
     */
    boolean menuCloseRequested;
    private final int blackColor;
    private boolean restoredFlag;
    /**
     * Gates opening the pause menu in accept; changeScreen turns it back on whenever it rebuilds
     * the menus.
     */
    private boolean soundEnabled;
    private boolean autoStart;
    /**
     * Requests to push the overlay (80) or credits (81) screen. update honours them only outside
     * the loading state and clears them once handled.
     */
    public boolean overlayPending;
    public boolean menuPending;
    public boolean gameContinued;
    private Label playLabel;
    private Label dialogLabel;
    private Label exitLabel;
    private Label saveLabel;
    private Label backLabel;
    private TileMapView tileMap;
    /**
     * States in which the pause menu must not open, read from path table 24 by isLevelMenuAllowed.
     */
    private int[] statesWithoutMenu;
    /**
     * hostView and sprites hold the same SpriteManager instance, so either name reaches the same
     * sprites and groups.
     */
    public app.engine.SpriteManager hostView;
    private app.engine.SpriteManager sprites;
    public SceneController sceneController;

    /**
     * Builds the screen with its default flags and labels, then registers the frame subscribers in
     * a fixed order: the sprite manager, opcode dispatcher, layout, key repeat, cache, conflict,
     * world updaters, and last the event scheduler. The scheduler must be created before
     * getInstance is added at the end. The Achievements object is constructed here but not stored
     * in a field.
     */
    private CupidGameScreen(Canvas canvas) {
        super(canvas);
        this.soundPlaying = false;
        this.initialized = false;
        this.queuedEvents = new Stack();
        this.currentLevel = 0;
        this.previousLevel = 0;
        this.activeState = -1;
        this.pendingScreen = -1;
        this.keepStack = false;
        this.levelWidth = 0;
        this.levelHeight = 0;
        this.fillColor = 16777215;
        this.menuCloseRequested = false;
        this.blackColor = -16777216;
        this.restoredFlag = false;
        this.soundEnabled = true;
        this.autoStart = true;
        this.overlayPending = false;
        this.menuPending = false;
        this.gameContinued = false;
        // Command labels built from resource strings. accept tells them apart by reference
        // identity, not by text, so each must stay a single shared object.
        this.playLabel = new Label(ResourceManager.strings[213], 8, 1);
        this.dialogLabel = new Label(ResourceManager.strings[214], 7, 1);
        this.exitLabel = new Label(ResourceManager.strings[215], 8, 1);
        this.saveLabel = new Label(ResourceManager.strings[173], 2, 1);
        this.backLabel = new Label(ResourceManager.strings[216], 8, 1);
        this.tileMap = null;
        this.statesWithoutMenu = GameData.pathTables[24];
        this.hostView = app.engine.SpriteManager.getInstance();
        this.sprites = this.hostView;
        this.subscribers.addElement(this.hostView);
        this.sceneController = new SceneController(this, this.hostView);
        app.engine.EventScheduler.create(this.hostView, this);
        this.subscribers.addElement(app.engine.OpcodeDispatcher.INSTANCE);
        this.subscribers.addElement(new app.engine.LayoutController(this, this.sprites));
        this.subscribers.addElement(new app.engine.KeyRepeater(this, this.sprites));
        this.subscribers.addElement(new app.engine.CacheUpdater(this, this.sprites));
        this.subscribers.addElement(new app.engine.ConflictResolver(this, this.sprites));
        this.subscribers.addElement(new app.engine.WorldUpdater(this, this.sprites));
        this.subscribers.addElement(app.engine.EventScheduler.getInstance());
        new app.engine.Achievements(this, this.hostView);
    }

    /**
     * Handles room action 12. When the current object's timer value has reached 17280, it resets
     * the timer to 0 and then runs action 12 again for the same object.
     */
    private final void claimDailyBonus() {
        if (((TimedValue) GameData.timerStore.get(GameData.currentId)).value >= 17280L) {
            int savedId = GameData.currentId;
            int claimed = ((TimedValue) GameData.timerStore.get(GameData.currentId)).value;
            // put hands back the entry it replaced, which goes back to the int pool; the new entry
            // comes from the same pool, set to 0.
            ResourceManager.intPool.recycle((TimedValue) GameData.timerStore.put(GameData.currentId, ResourceManager.obtainIntItem().setValue(0)));
            // claimed holds the pre-reset value, at least 17280 here. The nested action 12 call
            // therefore runs, but it now finds 0 < 17280 and does not claim a second time.
            if (claimed != 0) {
                instance.handleRoomAction(12, savedId);
            }
            // handleRoomAction restores GameData.currentId on return, so this still refers to the
            // object that claimed the bonus.
            app.engine.Achievements.addBonusArrow(GameData.currentId);
        }
    }

    /**
     * Handles room action 11: places the current object with placement code 6 when its
     * overlay-store value is exactly 2880, and with code 22 otherwise.
     */
    private final void refreshHeartTimer() {
        if (((TimedValue) GameData.overlayStore.get(GameData.currentId)).value == 2880L) {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 6);
        } else {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 22);
        }
    }

    /**
     * Handles room action 10: sets the current object's direction to 2 when its scene-store value
     * is exactly 2880, and to 0 for any other value.
     */
    private final void refreshRoomBadge() {
        if (((TimedValue) GameData.sceneStore.get(GameData.currentId)).value == 2880L) {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.setDirection(GameData.sprite, 2, false);
        } else {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.setDirection(GameData.sprite, 0, false);
        }
    }

    /**
     * Handles room action 2 for objects with code 62. It writes the rounded overlay-store value of
     * the current object into text slot 0 of every object listed in its timer-store pair list.
     */
    private final void applyHeartRatings() {
        int savedScratchId = GameData.scratchId;
        // For this object the timer store holds a PairList rather than a TimedValue. What each
        // store holds depends on the object the handler runs for.
        PairList pairs = (PairList) GameData.timerStore.get(GameData.currentId);
        // The loop stays inside lock and unlock. Any early exit added to it must still unlock, and
        // scratchId must still be restored afterwards.
        pairs.lock();
        for (int index = 0; index < pairs.size(); index++) {
            if (pairs.isValid(index)) {
                GameData.scratchId = pairs.keyAt(index);
                this.sprites.getSpriteLayer(GameData.scratchId).setText(0, ResourceManager.obtainDrawPoolItem().append(app.cache.Scale.roundToTile(((TimedValue) GameData.overlayStore.get(GameData.currentId)).value)), true);
            }
        }
        pairs.unlock();
        GameData.scratchId = savedScratchId;
    }

    /**
     * Handles room action 9. The current object's result-store value is matched against eleven
     * constants, each a multiple of 2880 (2880 × 1 through 2880 × 11). Each match places every
     * valid object in the scene-store pair list with one placement code: 2 for 2880, then 36
     * through 45 for the next ten. For example, a value of 8640 (3 × 2880) places each listed
     * object with code 37. Any other value changes nothing.
     */
    private final void applyLevelRatings() {
        int index = 0;
        // Every branch repeats the same walk: lock the pair list, point scratchId at each valid
        // key, place that object, unlock, and restore scratchId. Only the placement code differs.
        if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 2880L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 2);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 5760L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 36);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 8640L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 37);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 11520L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 38);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 14400L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 39);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 17280L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 40);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 20160L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 41);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 23040L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 42);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 25920L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 43);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 28800L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 44);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        } else if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 31680L) {
            int savedScratchId = GameData.scratchId;
            app.cache.PairList pairs = (app.cache.PairList) GameData.sceneStore.get(GameData.currentId);
            pairs.lock();
            for (; index < pairs.size(); index++) {
                if (pairs.isValid(index)) {
                    GameData.scratchId = pairs.keyAt(index);
                    GameData.sprite = this.sprites.getSprite(GameData.scratchId);
                    app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 45);
                }
            }
            pairs.unlock();
            GameData.scratchId = savedScratchId;
        }
    }

    /**
     * Handles room action 8: placement code 4 when the overlay-store value is 2880, code 3 for any
     * other value.
     */
    private final void unlockNextLevel() {
        if (((TimedValue) GameData.overlayStore.get(GameData.currentId)).value == 2880L) {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 4);
        } else {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 3);
        }
    }

    /**
     * Handles room action 7 for objects with code 95. It sets timings slot 4 to 2880, then calls
     * the rating-accept hook for each live member of sprite group 32.
     */
    private final void acceptRating() {
        GameData.timings[4] = 2880;
        IntList ids = app.engine.SpriteManager.groups[32];
        // Raising the group's reference count while walking it marks the group as being iterated.
        // Entries of -1 and removed sprites are skipped, not deleted.
        app.engine.SpriteManager.groupRefCounts[32]++;
        for (int index = 0; index < ids.size; index++) {
            if (ids.data[index] != -1 && !this.sprites.getSprite(ids.data[index]).isRemoved()) {
                GameData.scratchId = ids.data[index];
                app.engine.Achievements.ratingYes(GameData.scratchId);
            }
        }
        app.engine.SpriteManager.groupRefCounts[32]--;
        // The count is clamped so it never goes below zero, even if something in the loop also
        // decremented it.
        if (app.engine.SpriteManager.groupRefCounts[32] < 0) {
            app.engine.SpriteManager.groupRefCounts[32] = 0;
        }
    }

    /**
     * Handles room action 7 for objects with code 96. It runs the decline hook for each live
     * member of group 93, using the same refcount pattern, then posts the fixed message path
     * /custom/Rating/NoThanks.
     */
    private final void declineRating() {
        IntList ids = app.engine.SpriteManager.groups[93];
        app.engine.SpriteManager.groupRefCounts[93]++;
        for (int index = 0; index < ids.size; index++) {
            if (ids.data[index] != -1 && !this.sprites.getSprite(ids.data[index]).isRemoved()) {
                GameData.scratchId = ids.data[index];
                app.engine.Achievements.ratingNoThanks(GameData.scratchId);
            }
        }
        app.engine.SpriteManager.groupRefCounts[93]--;
        if (app.engine.SpriteManager.groupRefCounts[93] < 0) {
            app.engine.SpriteManager.groupRefCounts[93] = 0;
        }
        app.cache.GameBridge.postMessage(ResourceManager.obtainDrawPoolItem().append("/custom/").append("Rating/NoThanks"));
    }

    /**
     * Handles room action 6 with the same rule as action 8: code 4 when the overlay-store value is
     * 2880, otherwise code 3.
     */
    private final void unlockSpecialLevel() {
        if (((TimedValue) GameData.overlayStore.get(GameData.currentId)).value == 2880L) {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 4);
        } else {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 3);
        }
    }

    /**
     * Handles room action 5 for objects with code 101 by running the close hook on each live
     * member of sprite group 100, under a raised reference count.
     */
    private final void closeMoreGames() {
        IntList ids = app.engine.SpriteManager.groups[100];
        app.engine.SpriteManager.groupRefCounts[100]++;
        for (int index = 0; index < ids.size; index++) {
            if (ids.data[index] != -1 && !this.sprites.getSprite(ids.data[index]).isRemoved()) {
                GameData.scratchId = ids.data[index];
                app.engine.Achievements.closeMoreGames(GameData.scratchId);
            }
        }
        app.engine.SpriteManager.groupRefCounts[100]--;
        if (app.engine.SpriteManager.groupRefCounts[100] < 0) {
            app.engine.SpriteManager.groupRefCounts[100] = 0;
        }
    }

    /**
     * Each link method (398 to 413) sends a resource string synchronously, then posts a fixed
     * message path under /custom/GetMoreGames/.
     */
    private final void openBouncyBillLink() {
        app.cache.GameBridge.postMessageSync(ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[266]));
        app.cache.GameBridge.postMessage(ResourceManager.obtainDrawPoolItem().append("/custom/").append("GetMoreGames/BouncyBill"));
    }

    private final void openIcyGolfLink() {
        app.cache.GameBridge.postMessageSync(ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[265]));
        app.cache.GameBridge.postMessage(ResourceManager.obtainDrawPoolItem().append("/custom/").append("GetMoreGames/IcyGolf"));
    }

    private final void openHoopzLink() {
        app.cache.GameBridge.postMessageSync(ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[264]));
        app.cache.GameBridge.postMessage(ResourceManager.obtainDrawPoolItem().append("/custom/").append("GetMoreGames/Hoopz"));
    }

    private final void openMoreGamesLink() {
        app.cache.GameBridge.postMessageSync(ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[263]));
        app.cache.GameBridge.postMessage(ResourceManager.obtainDrawPoolItem().append("/custom/").append("GetMoreGames/MoreGames"));
    }

    private final void showLevelPage() {
        app.engine.Achievements.showLevelPage(GameData.currentId);
    }

    private final void showStoreItem() {
        app.engine.Achievements.showStoreItem(GameData.currentId);
    }

    /**
     * Handles room action 2 for objects with code 38. It acts only when the overlay-store value is
     * 0: it places the object with code 3 and resets its valueStoreV and itemStore entries to
     * fresh pooled zeros.
     */
    private final void rewardLevelAccess() {
        if (((TimedValue) GameData.overlayStore.get(GameData.currentId)).value == 0L) {
            GameData.sprite = this.sprites.getSprite(GameData.currentId);
            app.cache.GameBridge.placeObject(this.sprites, GameData.sprite, 3);
            ResourceManager.intPool.recycle((TimedValue) GameData.valueStoreV.put(GameData.currentId, ResourceManager.obtainIntItem().setValue(0)));
            ResourceManager.intPool.recycle((TimedValue) GameData.itemStore.put(GameData.currentId, ResourceManager.obtainIntItem().setValue(0)));
        }
    }

    /**
     * Handles room action 1 for objects with code 167. For each valid key in the score-store pair
     * list, it sets text slot 1 to a fixed resource string and slot 0 to the resource string
     * chosen by the rounded result-store value. It then sets the current object's tile-store entry
     * to 2880.
     */
    private final void refreshRoomStatuses() {
        int savedScratchId = GameData.scratchId;
        PairList pairs = (PairList) GameData.scoreStore.get(GameData.currentId);
        pairs.lock();
        for (int index = 0; index < pairs.size(); index++) {
            if (pairs.isValid(index)) {
                GameData.scratchId = pairs.keyAt(index);
                this.sprites.getSpriteLayer(GameData.scratchId).setText(1, ResourceManager.obtainDrawPoolItem().append(ResourceManager.strings[152]), false);
                this.sprites.getSpriteLayer(GameData.scratchId).setText(0, ResourceManager.obtainDrawPoolItem().append(ResourceManager.getString(app.cache.Scale.roundToTile(((TimedValue) GameData.resultStore.get(GameData.currentId)).value), 0)), true);
            }
        }
        pairs.unlock();
        GameData.scratchId = savedScratchId;
        ResourceManager.intPool.recycle((TimedValue) GameData.tileStore.put(GameData.currentId, ResourceManager.obtainIntItem().setValue(2880)));
    }

    /**
     * Copies the score, ad counter and three GameData arrays into the static snapshot arrays, then
     * persists variables. Each copy uses the source length, so GameData's arrays must be no longer
     * than the snapshots (1, 31 and 16 ints), or arraycopy throws.
     */
    private static final void saveGameState() {
        savedAdDue = GameLoop.adDue;
        savedScore = GameLoop.score;
        System.arraycopy(GameData.interstitialProbability, 0, savedInterstitial, 0, GameData.interstitialProbability.length);
        System.arraycopy(GameData.persistentVars, 0, savedPersistent, 0, GameData.persistentVars.length);
        System.arraycopy(GameData.timings, 0, savedTimings, 0, GameData.timings.length);
        GameData.savePersistentVariables();
    }

    /**
     * Puts the snapshot back. The score goes through setScore instead of a plain field write, and
     * the copy lengths come from the GameData arrays.
     */
    private static final void restoreGameState() {
        GameLoop.adDue = savedAdDue;
        setScore(savedScore);
        System.arraycopy(savedInterstitial, 0, GameData.interstitialProbability, 0, GameData.interstitialProbability.length);
        System.arraycopy(savedPersistent, 0, GameData.persistentVars, 0, GameData.persistentVars.length);
        System.arraycopy(savedTimings, 0, GameData.timings, 0, GameData.timings.length);
    }

    /**
     * Drops the lazily built screens so they are rebuilt on demand. The level menu and the title
     * list are left in place.
     */
    private final void clearLayers() {
        this.creditsScreen = null;
        this.helpScreen = null;
        this.overlayScreen = null;
        this.optionsScreen = null;
        this.dialogScreen = null;
    }

    /**
     * Full-view overlay screen, built by update the first time an overlay push is pending.
     */
    private final void createBoardScreen() {
        this.overlayScreen = new Overlay(0, 0, GameLoop.viewWidth, GameLoop.viewHeight, getInstance(), TextRenderer.renderers[0]);
    }

    private final void createCreditsScreen() {
        String[] lines = {"Love is in the air", "", "Help cupid hit the hearts", " and bring the two lovers ", "together",
                "", "Created by studio.example"};
        // Scrolling text screen filling the whole view; update builds it lazily when a credits
        // push is pending.
        this.creditsScreen = new app.screens.MarqueeText(0, 0, GameLoop.viewWidth, GameLoop.viewHeight, lines, instance, TextRenderer.renderers[0], true);
    }

    /**
     * Builds the pause menu with six items in this order: resume, the music and effects pickers,
     * continue, new game and the quit prompt. It then centres the list. It needs the pickers made
     * in onViewportReady.
     */
    private final void createLevelMenu() {
        if (menuMargin < 0) {
            // The margin is computed once. With a view height of 800 it becomes 160, giving the
            // list an initial height of 800 − 320 = 480 before initGrid sizes it.
            menuMargin = GameLoop.viewHeight / 5;
        }
        // Initial box: x is an eighth of the width and the width is three quarters of the view.
        // The later setX and setY calls replace the position once the grid size is known.
        this.levelMenu = new app.screens.ItemList(GameLoop.viewWidth / 8, menuMargin, GameLoop.viewWidth - GameLoop.viewWidth / 4, GameLoop.viewHeight - menuMargin * 2, 2, 1, 7, this, TextRenderer.renderers[0]);
        this.resumeButton = this.addItemButton(this.levelMenu, ResourceManager.strings[200], 2, false);
        this.levelMenu.addItem(this.musicSlider);
        this.levelMenu.addItem(this.sfxSlider);
        this.continueButton = this.addItemButton(this.levelMenu, ResourceManager.strings[201], 2, false);
        this.newGameButton = this.addItemButton(this.levelMenu, ResourceManager.strings[202], 2, false);
        this.promptButton = this.addItemButton(this.levelMenu, ResourceManager.strings[214], 2, false);
        this.levelMenu.initGrid();
        this.levelMenu.setY((GameLoop.viewHeight - this.levelMenu.getHeight()) / 2);
        this.levelMenu.setX((GameLoop.viewWidth - this.levelMenu.getWidth()) / 2);
        this.levelMenu.setListener(this);
    }

    /**
     * Full-view list pushed after each scene change. It starts disabled and not dirty, and both
     * soft commands use the play label, so either soft key asks for the pause menu.
     */
    private final void createTitleScreen() {
        this.loadingScreen = new app.screens.ItemList(0, 0, GameLoop.viewWidth, GameLoop.viewHeight, 3, 2, 0, instance, TextRenderer.renderers[0]);
        this.loadingScreen.setLeftCommand(this.playLabel);
        this.loadingScreen.setRightCommand(this.playLabel);
        this.loadingScreen.setEnabled(false);
        this.loadingScreen.setDirty(false);
        this.loadingScreen.setListener(this);
    }

    // False while the active state is one of the listed states
    private final boolean isLevelMenuAllowed() {
        // A state found in the table returns false at once. An empty table lets the menu open in
        // every state.
        boolean result = false;
        for (int index = 0; index < this.statesWithoutMenu.length; index++) {
            if (this.statesWithoutMenu[index] == this.activeState) {
                return result;
            }
        }
        result = true;
        return result;
    }

    /**
     * Creates a list item with the regular font, adding the selected-state font only when
     * requested. The item reports to this screen, is appended to the given list, and is returned
     * so callers can compare identities later.
     */
    private final ListItem addItemButton(app.screens.ItemList menu, String label, int align, boolean withSelectedFont) {
        ListItem item;
        if (!withSelectedFont) {
            item = new ListItem(label, align, TextRenderer.renderers[0], null);
        } else {
            item = new ListItem(label, align, TextRenderer.renderers[0], TextRenderer.renderers[1]);
        }
        item.setListener(this);
        menu.addItem(item);
        return item;
    }

    /**
     * Builds or reuses a centred yes/no dialog holding the given text. The dialog list is created
     * once and cleared on later calls, so old buttons never stay in it. Its width is 80% of the
     * view, e.g. 384 for a 480-pixel view.
     */
    private final void showDialog(String text) {
        if (this.dialogScreen == null) {
            this.dialogScreen = new app.screens.ItemList(0, 0, GameLoop.viewWidth * 8 / 10, GameLoop.viewHeight, 2, 1, 7, instance, TextRenderer.renderers[0]);
        } else {
            this.dialogScreen.clearItems();
        }
        ListItem item = new ListItem(text, 2, false, TextRenderer.renderers[0]);
        this.dialogScreen.addItem(item);
        this.yesButton = this.addItemButton(this.dialogScreen, ResourceManager.strings[204], 2, true);
        // Both buttons are built with the selected-state font and then told not to use it.
        this.yesButton.setUseSelectedFont(false);
        this.noButton = this.addItemButton(this.dialogScreen, ResourceManager.strings[205], 2, true);
        this.noButton.setUseSelectedFont(false);
        this.dialogScreen.initGrid();
        this.dialogScreen.setY((GameLoop.viewHeight - this.dialogScreen.getHeight()) / 2);
        this.dialogScreen.setX((GameLoop.viewWidth - this.dialogScreen.getWidth()) / 2);
        // Recording the text is what tells onItemEvent which question the yes and no buttons
        // answer.
        this.pendingDialog = text;
    }

    /**
     * The first call builds the singleton. Later calls keep all state and only rebind the existing
     * instance to the new canvas.
     */
    public static void init(Canvas canvas) {
        if (CupidGameScreen.instance == null) {
            CupidGameScreen.instance = new CupidGameScreen(canvas);
        } else {
            CupidGameScreen.instance.resetGraphics(canvas);
        }
    }

    public static final CupidGameScreen getInstance() {
        return CupidGameScreen.instance;
    }

    /**
     * Stage preloaders (566 to 606) each load a path-table group, the animation frames for one
     * sprite table and a second group, then preload animations and reset the loop timer. Stage 1
     * loads a single group and no frames. The table indices per stage are fixed in code, so adding
     * a stage means choosing new indices.
     */
    public static final void preloadStage6() {
        ResourceManager.loadGroup(GameData.pathTables[18], 0);
        ResourceManager.loadAnimationImages(GameData.spriteFrames[110]);
        ResourceManager.loadGroup(GameData.pathTables[19], 0);
        ResourceManager.preloadAnimations();
        CupidGameScreen.instance.resetTimer();
    }

    public static final void preloadStage5() {
        ResourceManager.loadGroup(GameData.pathTables[16], 0);
        ResourceManager.loadAnimationImages(GameData.spriteFrames[107]);
        ResourceManager.loadGroup(GameData.pathTables[17], 0);
        ResourceManager.preloadAnimations();
        CupidGameScreen.instance.resetTimer();
    }

    public static final void preloadStage4() {
        ResourceManager.loadGroup(GameData.pathTables[14], 0);
        ResourceManager.loadAnimationImages(GameData.spriteFrames[93]);
        ResourceManager.loadGroup(GameData.pathTables[15], 0);
        ResourceManager.preloadAnimations();
        CupidGameScreen.instance.resetTimer();
    }

    public static final void preloadStage3() {
        ResourceManager.loadGroup(GameData.pathTables[12], 0);
        ResourceManager.loadAnimationImages(GameData.spriteFrames[85]);
        ResourceManager.loadGroup(GameData.pathTables[13], 0);
        ResourceManager.preloadAnimations();
        CupidGameScreen.instance.resetTimer();
    }

    public static final void preloadStage2() {
        ResourceManager.loadGroup(GameData.pathTables[9], 0);
        ResourceManager.loadAnimationImages(GameData.spriteFrames[74]);
        ResourceManager.loadGroup(GameData.pathTables[10], 0);
        ResourceManager.preloadAnimations();
        CupidGameScreen.instance.resetTimer();
    }

    public static final void preloadStage1() {
        ResourceManager.loadGroup(GameData.pathTables[8], 0);
        ResourceManager.preloadAnimations();
        CupidGameScreen.instance.resetTimer();
    }

    /**
     * Records a screen change for update to apply on the next frame. While a request is pending,
     * later ones are dropped, except screen 2, which always replaces it. For example, requesting 3
     * then 4 keeps 3, but requesting 3 then 2 keeps 2.
     */
    public final void requestScreen(int screen, boolean animated, boolean keep) {
        if (this.pendingScreen == -1 || 2 == screen) {
            this.pendingScreen = screen;
            this.keepStack = keep;
        }
    }

    @Override
    public final void accept(Label label, Object data) {
        if (label == this.dialogLabel) {
            this.showDialog(ResourceManager.strings[192]);
            this.pushScreen(this.dialogScreen);
        } else if (label != this.exitLabel && label != this.backLabel) {
            if (label == this.saveLabel) {
                this.menuCloseRequested = true;
                try {
                    // A failed save is ignored; the close request is already set and goes ahead
                    // either way.
                    GameSettings.save();
                } catch (IOException e) {
                }
            } else if (label == this.playLabel && this.isLevelMenuAllowed() && this.soundEnabled) {
                // Remember whether audio was running before stopping it, so resumeGame restarts it
                // only in that case.
                this.soundPlaying = SolonGame.audio.isPlaying();
                SolonGame.audio.stop();
                ResourceManager.disableWakeLock();
                if (this.sfxSlider != null) {
                    // Volumes are stored in steps of 25, and picker index = volume / 25; a stored
                    // 75 selects index 3, the "75" option.
                    this.sfxSlider.setSelected(GameSettings.getVolumeA() / 25);
                }
                if (this.musicSlider != null) {
                    this.musicSlider.setSelected(GameSettings.getVolumeB() / 25);
                }
                ResourceManager.pauseAll();
                this.pushScreen(this.levelMenu);
            }
        } else {
            ListItem item = ((app.screens.ItemList) this.getScreen()).getSelectedItem();
            if (item != null) {
                item.dispatchEvent(256);
            }
        }
    }

    @Override
    public final void onItemEvent(ListItem item, int action) {
        if (ResourceManager.strings[192].equals(this.pendingDialog)) {
            if (item == this.yesButton) {
                // Yes on the quit question stops the loop, and no just closes the dialog.
                this.requestStop();
            } else if (item == this.noButton) {
                this.popScreen();
            }
            this.pendingDialog = null;
        } else if (ResourceManager.strings[239].equals(this.pendingDialog)) {
            if (item == this.noButton) {
                this.popScreen();
            } else if (item == this.yesButton) {
                // Yes on the second question wipes persistent variables and requests screen 2,
                // which requestScreen always accepts.
                GameData.clearPersistentVariables();
                CupidGameScreen.instance.requestScreen(2, true, false);
            }
            this.pendingDialog = null;
        } else if (item == this.playButton && action == 256) {
            this.requestScreen(3, true, false);
        } else if (item == this.settingsButton && action == 256) {
            this.pushScreen(this.optionsScreen);
        } else if (item == this.creditsButton && action == 256) {
            this.creditsScreen.reset();
            this.pushScreen(this.creditsScreen);
        } else if (item == this.helpButton && action == 256) {
            this.helpScreen.reset();
            this.pushScreen(this.helpScreen);
        } else if (item == this.overlayButton && action == 256) {
            this.pushScreen(this.overlayScreen);
        } else if (item != this.menuLink || action != 256) {
            if (item == this.resumeButton && action == 256) {
                this.resumeGame();
            } else if (item == this.newGameButton && action == 256) {
                ResourceManager.enableWakeLock();
                this.requestScreen(2, true, false);
            } else if (item == this.continueButton && action == 256) {
                // Continue reloads the state that was active and then restores the snapshot saved
                // when the loading state was left.
                this.gameContinued = true;
                ResourceManager.enableWakeLock();
                this.requestScreen(this.activeState, true, false);
                restoreGameState();
            } else if (item == this.musicSlider) {
                // The picker index maps back to volume by × 25. Index 2 gives 50, which is applied
                // to audio group 1 and saved at once; save errors are ignored.
                GameSettings.setVolumeB(this.musicSlider.getSelected() * 25);
                ResourceManager.setGroupVolume(1, GameSettings.getVolumeB());
                try {
                    GameSettings.save();
                } catch (IOException e) {
                }
            } else if (item == this.sfxSlider) {
                GameSettings.setVolumeA(this.sfxSlider.getSelected() * 25);
                ResourceManager.setGroupVolume(0, GameSettings.getVolumeA());
                try {
                    GameSettings.save();
                } catch (IOException e) {
                }
            } else if (item == this.promptButton) {
                this.showDialog(ResourceManager.strings[192]);
                this.pushScreen(this.dialogScreen);
            } else if (item == this.ratingButton) {
                this.showDialog(ResourceManager.strings[239]);
                this.pushScreen(this.dialogScreen);
            }
        }
    }

    @Override
    public final void paint(platforms.Android.CanvasGraphics graphics) {
        this.hostView.paint(graphics, this.fillColor);
        app.screens.Component component = this.getScreen();
        app.screens.ItemList list = null;
        if (component == this.levelMenu) {
            list = this.levelMenu;
        } else if (component == this.dialogScreen) {
            list = this.dialogScreen;
        }
        if (list != null) {
            if (CupidGameScreen.menuMargin < 0) {
                CupidGameScreen.menuMargin = GameLoop.viewHeight / 5;
            }
        }
    }

    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
    }

    /**
     * Runs the loading-progress hook for every live object in sprite group 1, skipping objects
     * added this frame. It then makes sure the game view is on top and the overlay is active. The
     * offset is (currentLevel − 1) × 2880, clamped at 0: level 3 gives 5760, and levels 0 and 1
     * give 0.
     */
    public final void loadRoomsFrom(int mode) {
        int previousPage = this.currentLevel - 2 + 1;
        int offset = (previousPage < 0 ? 0 : previousPage) * 2880;
        int savedId = GameData.currentId;
        IntList ids = app.engine.SpriteManager.groups[1];
        // Group 1's reference count is raised for the walk and lowered after it, clamped at zero
        // like the other group walks.
        app.engine.SpriteManager.groupRefCounts[1]++;
        for (int index = 0; index < ids.size; index++) {
            if (ids.data[index] != -1 && !app.engine.SpriteManager.addedThisFrame.contains(ids.data[index]) && !this.sprites.getSprite(ids.data[index]).isRemoved()) {
                // currentId is pointed at each object for the hook and restored afterwards;
                // scratchId is not touched.
                GameData.currentId = ids.data[index];
                app.engine.Achievements.showLoadingProgress(GameData.currentId, mode, offset);
            }
        }
        GameData.currentId = savedId;
        app.engine.SpriteManager.groupRefCounts[1]--;
        if (app.engine.SpriteManager.groupRefCounts[1] < 0) {
            app.engine.SpriteManager.groupRefCounts[1] = 0;
        }
        // Forces a sprite update with a zero time step, so the objects just set up are processed
        // before the next frame.
        this.hostView.updateScreen(0L);
        if (this.getScreen() != CupidGameScreen.gameGraphics) {
            this.pushScreen(CupidGameScreen.gameGraphics);
        }
        Overlay.activate();
    }

    @Override
    protected final boolean updateFrame() {
        return super.updateFrame();
    }

    @Override
    protected final void update() {
        app.engine.WorldUpdater dirtyUpdater = app.engine.WorldUpdater.getInstance();
        if (dirtyUpdater != null) {
            dirtyUpdater.clearDirty();
        }
        this.sprites.followFocus();
        // Taken before any screen change this frame, so the overlay and credits checks below see
        // the state the frame started in.
        int previousState = this.activeState;
        this.hostView.processDirty();
        this.hostView.flushRemovals();
        GameData.sprite = null;
        int currentScore = this.getScore();
        if (this.pendingScreen != -1) {
            int screen = this.pendingScreen;
            // Cleared before setMode runs, so a screen requested while the change is applied is
            // kept for the next frame.
            this.pendingScreen = -1;
            // Leaving the loading state takes a snapshot for "Continue". The first time, when
            // variables are not yet loaded, they are registered instead.
            if (CupidGameScreen.instance.activeState == CupidGameScreen.loadingState) {
                if (GameData.variablesLoaded) {
                    saveGameState();
                } else {
                    GameData.registerVariables();
                }
            }
            app.cache.GameBridge.setMode(screen);
        }
        for (int index = 0; index < this.queuedEvents.size(); index++) {
            app.engine.EventScheduler.getInstance().schedule((app.data.PurchaseRecord) this.queuedEvents.elementAt(index));
        }
        this.queuedEvents.removeAllElements();
        // The flag waits through the loading state. Outside it, it is cleared even when previous
        // state 2 skips the push.
        if (this.overlayPending && this.activeState != CupidGameScreen.loadingState) {
            if (previousState != 2) {
                if (this.overlayScreen == null) {
                    this.createBoardScreen();
                }
                this.pushScreen(this.overlayScreen);
                // The score passed on was read at the start of this frame.
                this.overlayScreen.addGameScore(currentScore);
            }
            this.overlayPending = false;
        }
        if (this.menuPending && this.activeState != CupidGameScreen.loadingState) {
            if (previousState != 2) {
                if (this.creditsScreen == null) {
                    this.createCreditsScreen();
                }
                this.pushScreen(this.creditsScreen);
            }
            this.menuPending = false;
        }
        if (this.menuCloseRequested) {
            ResourceManager.enableWakeLock();
            this.popScreen();
            // A second pop removes the pause menu when it sat under the closed screen, such as the
            // dialog opened from it.
            if (this.getScreen() == this.levelMenu) {
                this.popScreen();
            }
            Overlay.deactivate();
            try {
                // Short pause after closing the menu; an interrupt is ignored.
                Thread.sleep(10L);
            } catch (InterruptedException e) {
            }
            this.menuCloseRequested = false;
        }
    }

    // Runs the handlers of the given action that apply to the object, then restores the shared ids
    public final void handleRoomAction(int action, int id) {
        int savedId = GameData.currentId;
        int savedScratchId = GameData.scratchId;
        IntList savedIds = GameData.currentGroup;
        GameData.currentId = id;
        MapSection section = this.hostView.getSprite(id);
        // Each action number runs only the handlers whose codes the object has. Actions 7, 5 and 2
        // can run several handlers, in the order written. For example, action 2 on an object with
        // codes 62 and 38 writes the heart texts first, then the level-access reward.
        if (action == 12 && section.hasCode((short) 32)) {
            this.claimDailyBonus();
        }
        if (action == 11 && section.hasCode((short) 60)) {
            this.refreshHeartTimer();
        }
        if (action == 10 && section.hasCode((short) 60)) {
            this.refreshRoomBadge();
        }
        if (action == 9 && section.hasCode((short) 36)) {
            this.applyLevelRatings();
        }
        if (action == 8 && section.hasCode((short) 92)) {
            this.unlockNextLevel();
        }
        if (action == 7) {
            if (section.hasCode((short) 95)) {
                this.acceptRating();
            }
            if (section.hasCode((short) 96)) {
                this.declineRating();
            }
        }
        if (action == 6 && section.hasCode((short) 99)) {
            this.unlockSpecialLevel();
        }
        if (action == 5) {
            if (section.hasCode((short) 101)) {
                this.closeMoreGames();
            }
            if (section.hasCode((short) 102)) {
                this.openBouncyBillLink();
            }
            if (section.hasCode((short) 103)) {
                this.openIcyGolfLink();
            }
            if (section.hasCode((short) 104)) {
                this.openHoopzLink();
            }
            if (section.hasCode((short) 106)) {
                this.openMoreGamesLink();
            }
        }
        if (action == 4 && section.hasCode((short) 25)) {
            this.showLevelPage();
        }
        if (action == 3 && section.hasCode((short) 15)) {
            this.showStoreItem();
        }
        if (action == 2) {
            if (section.hasCode((short) 62)) {
                this.applyHeartRatings();
            }
            if (section.hasCode((short) 38)) {
                this.rewardLevelAccess();
            }
        }
        if (action == 1 && section.hasCode((short) 167)) {
            this.refreshRoomStatuses();
        }
        // Restoring all three shared cursors lets handlers such as claimDailyBonus call this
        // method again for the same or another object.
        GameData.currentId = savedId;
        GameData.scratchId = savedScratchId;
        GameData.currentGroup = savedIds;
    }

    /**
     * Tears the current scene down and loads the given screen number. It resets resources,
     * sprites, input masks, queued events and the screen stack, rebuilds the menus when they are
     * allowed, and then loads stage 0 to 6. Screens outside 0 to 6 pop the title list and request
     * screen 2.
     */
    public final void changeScreen(int screen, int extra) {
        // The game view and camera binding are made once, on the first scene change.
        if (!this.initialized) {
            this.initialized = true;
            CupidGameScreen.gameGraphics = Overlay.createGameView();
            app.cache.Scale.camera = this.graphics;
        }
        CupidGameScreen.inTransition = true;
        ResourceManager.unloadAll();
        ResourceManager.reset();
        this.elapsedTotal = 0;
        this.hostView.clearDirty();
        this.hostView.clear();
        app.engine.EventScheduler.getInstance().clear();
        // Cached resources and sprites are wiped only when entering the loading state for a
        // different level; reloading the same level keeps them.
        if (screen == CupidGameScreen.loadingState && this.currentLevel != this.previousLevel) {
            ResourceManager.clearResourceCache();
            ResourceManager.resetSprites();
        }
        // Engine helpers may not exist yet, so each one is reset only when its instance is
        // present.
        if (app.engine.ConflictResolver.getInstance() != null) {
            app.engine.ConflictResolver.clearAll();
        }
        if (app.engine.KeyRepeater.getInstance() != null) {
            app.engine.KeyRepeater.getInstance().reset();
        }
        if (app.engine.LayoutController.getInstance() != null) {
            app.engine.LayoutController.getInstance().initialize();
        }
        if (app.engine.WorldUpdater.getInstance() != null) {
            app.engine.WorldUpdater.getInstance().clearCaches();
        }
        this.hostView.setOffsetX(0);
        this.hostView.setOffsetY(0);
        this.hostView.setFocus(null, false);
        app.cache.Scale.keyMask = 0;
        app.cache.Scale.nextKeyMask = 0;
        this.queuedEvents.removeAllElements();
        clearScreens();
        Overlay.deactivate();
        System.gc();
        // Garbage collection and an 80 ms pause separate teardown from loading; an interrupt is
        // ignored.
        try {
            Thread.sleep(80L);
        } catch (InterruptedException e) {
        }
        // The check uses activeState, which this method does not change, so it reflects the state
        // already set, not the screen number passed in.
        if (this.isLevelMenuAllowed()) {
            this.setSoundEnabled(true);
            this.createTitleScreen();
            this.createLevelMenu();
            this.clearLayers();
            this.pushScreen(this.loadingScreen);
        }
        // Screen 2 starts a new game, resetting the timings before stage 2 loads.
        if (screen == 2) {
            this.onStart();
        }
        if (screen == 6) {
            SceneController.loadStage6();
        } else if (screen == 5) {
            SceneController.loadStage5();
        } else if (screen == 4) {
            SceneController.loadStage4();
        } else if (screen == 3) {
            SceneController.loadStage3();
        } else if (screen == 2) {
            SceneController.loadStage2();
        } else if (screen == 1) {
            SceneController.loadStage1();
        } else if (screen == 0) {
            SceneController.loadStage0();
        } else {
            this.popScreen();
            this.requestScreen(2, true, false);
        }
        // With loadingState at 0, screen 0 takes this branch. Rooms are loaded in two passes, with
        // mode 0 before and mode 288000 after the level-specific preload, which runs only when the
        // level changed.
        if (screen == CupidGameScreen.loadingState) {
            this.pushScreen(CupidGameScreen.gameGraphics);
            Overlay.activate();
            this.loadRoomsFrom(0);
            if (this.currentLevel != this.previousLevel) {
                if (this.currentLevel == 6) {
                    preloadStage6();
                } else if (this.currentLevel == 5) {
                    preloadStage5();
                } else if (this.currentLevel == 4) {
                    preloadStage4();
                } else if (this.currentLevel == 3) {
                    preloadStage3();
                } else if (this.currentLevel == 2) {
                    preloadStage2();
                } else if (this.currentLevel == 1) {
                    preloadStage1();
                }
            }
            this.loadRoomsFrom(288000);
        } else if (screen >= 2) {
            // Other screens from 2 up post their room number as the screen minus 2, so screen 4
            // posts /room/2; screen 1 posts nothing.
            app.cache.GameBridge.postMessage(ResourceManager.obtainDrawPoolItem().append("/room/").append(screen - 2));
        }
        System.gc();
        try {
            Thread.sleep(80L);
        } catch (InterruptedException e) {
        }
        // The loop timing restarts here, so the time spent loading is not counted as frame time.
        CupidGameScreen.inTransition = false;
        this.lastUpdateTime = System.currentTimeMillis();
        this.tickCount = 0;
    }

    @Override
    protected final void onViewportReady() {
        this.musicSlider = new app.screens.OptionPicker(ResourceManager.strings[203], 2, TextRenderer.renderers[0], null);
        this.musicSlider.addOption("0");
        this.musicSlider.addOption("25");
        this.musicSlider.addOption("50");
        this.musicSlider.addOption("75");
        this.musicSlider.addOption("100");
        this.musicSlider.setSelected(GameSettings.getVolumeB() / 25);
        this.musicSlider.setListener(this);
        this.sfxSlider = new app.screens.OptionPicker(ResourceManager.strings[206], 2, TextRenderer.renderers[0], null);
        this.sfxSlider.addOption("0");
        this.sfxSlider.addOption("25");
        this.sfxSlider.addOption("50");
        this.sfxSlider.addOption("75");
        this.sfxSlider.addOption("100");
        this.sfxSlider.setSelected(GameSettings.getVolumeA() / 25);
        this.sfxSlider.setListener(this);
        this.ratingButton = new ListItem(ResourceManager.strings[239], 2, TextRenderer.renderers[0], TextRenderer.renderers[1]);
        this.ratingButton.setListener(this);
    }

    @Override
    public final void onResume() {
        synchronized (this.pauseLock) {
            ResourceManager.enableWakeLock();
            this.resetTimer();
            this.showMenuOrRedraw();
            this.resetInput();
            this.paused = false;
            this.needsRepaint = true;
            this.pauseLock.notifyAll();
        }
    }

    @Override
    public final void onPause() {
        synchronized (this.pauseLock) {
            ResourceManager.disableWakeLock();
            this.paused = true;
            ResourceManager.pauseAll();
            ResourceManager.unloadAll();
            this.resetInput();
        }
    }

    @Override
    public final void onStart() {
        app.cache.GameBridge.setStage(0);
        GameLoop.adDue = 0;
        this.gameContinued = false;
        GameData.timings[0] = 288000;
        GameData.timings[1] = 288000;
        GameData.timings[2] = 8640000;
        GameData.timings[3] = 2880;
        GameData.timings[4] = 0;
        GameData.timings[5] = 0;
        GameData.timings[6] = 0;
        GameData.timings[7] = 0;
        GameData.timings[8] = 0;
        GameData.timings[9] = 0;
        GameData.timings[10] = 0;
        GameData.timings[11] = 0;
        GameData.timings[12] = 0;
        GameData.timings[13] = 0;
        GameData.timings[14] = 0;
        GameData.timings[15] = 0;
    }

    /**
     * Opens the pause menu when it is allowed and not already showing. Otherwise it only marks the
     * sprite manager dirty so the scene redraws.
     */
    public final void showMenuOrRedraw() {
        if (this.isLevelMenuAllowed() && !this.isMenuShowing()) {
            this.openPauseMenu();
        } else {
            app.engine.SpriteManager.getInstance().dirty = true;
        }
    }

    public final void openPauseMenu() {
        // Goes through accept with the play label, so the same state and soundEnabled checks
        // decide whether the menu opens.
        this.accept(this.playLabel, null);
    }

    public final void resumeGame() {
        // The menu is closed by update on the next frame. Resources resume now, and audio resumes
        // only if it was playing when the menu opened.
        this.menuCloseRequested = true;
        ResourceManager.resumeAll();
        if (this.soundPlaying) {
            SolonGame.audio.resume();
        }
    }

    public boolean isMenuShowing() {
        return this.levelMenu != null && this.getScreen() == this.levelMenu;
    }

    static {
        // menuMargin starts at -1 as "not yet computed". The snapshot arrays are sized 1, 31 and
        // 16 to hold copies of the matching GameData arrays.
        CupidGameScreen.loadingState = 0;
        CupidGameScreen.menuMargin = -1;
        CupidGameScreen.lastLevel = 0;
        CupidGameScreen.menuLevel = 0;
        CupidGameScreen.cursorRow = 0;
        CupidGameScreen.cursorCol = 0;
        CupidGameScreen.roomTicks = 2880;
        CupidGameScreen.roomLimit = 2880;
        CupidGameScreen.savedAdDue = 0;
        CupidGameScreen.savedScore = 0;
        CupidGameScreen.inTransition = false;
        CupidGameScreen.savedInterstitial = new int[1];
        CupidGameScreen.savedPersistent = new int[31];
        CupidGameScreen.savedTimings = new int[16];
    }
}
