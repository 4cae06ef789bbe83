/*
 * Turns packed level records into sprites and then runs what those sprites do. Each stage loader
 * passes a level's short array to parseSpriteIds. Each record there selects one of three spawn
 * methods, which look up frames, a path table and a wave table by object ID and add the sprite to
 * the manager. The loader then applies more wave tables by list position and calls
 * runSpriteActions for a fixed range of positions; that method can spawn children, link them into
 * the parent's stores and recurse into their actions. initSprite seeds per-sprite store entries by
 * type and clearSprite removes the same entries. Nested work depends on saving and restoring the
 * shared ID slots in a strict save, set, call, restore order.
 */
package app;

import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.IntList;
import app.cache.Levels;
import app.cache.MapSection;
import app.cache.PairList;
import app.cache.Scale;
import app.cache.SessionTimes;
import app.cache.value.TimedValue;
import app.engine.Achievements;
import app.engine.SpriteManager;
import app.engine.WorldUpdater;

import platforms.Android.SolonGame;
import platforms.render.ResourceManager;

/**
 * Builds level scenes from packed sprite definitions, runs the per-value actions of each sprite,
 * and seeds and clears the stores kept for each sprite. Every method shares the GameData slots scratchId,
 * parentId and currentId as an implicit argument stack.
 */
public final class SceneController {
    private static CupidGameScreen game;
    /**
     * The three spawn methods add sprites to this manager and look up layers in it.
     * runSpriteActions and the stage loaders use CupidGameScreen.instance.hostView instead. The
     * loaders spawn through this field and then look up layers in hostView, so the constructor
     * must be given that same manager for the loaders to find their sprites.
     */
    private static SpriteManager sprites;
    /**
     * Holds the most recently built controller. A second construction replaces both static fields
     * for every caller, not only for code holding the new instance.
     */
    public static SceneController instance = null;

    /**
     * The constructor stores the game and sprite manager in static fields and registers itself as
     * instance. Every static spawn method uses the sprites field, so one SceneController must be built
     * before any of them are called.
     */
    public SceneController(CupidGameScreen gameScreen, SpriteManager spriteManager) {
        game = gameScreen;
        sprites = spriteManager;
        instance = this;
    }

    /**
     * Creates a positioned sprite for the given object. Returns the ID of the new sprite, or -1 for an unknown object.
     *
     * @param objectId  Object identifier
     * @param posX      X position
     * @param posY      Y position
     * @param posZ      Z position
     * @param movable   passed on to the new sprite
     * @param priority  passed on to the new sprite
     * @param animated  true to apply the object's wave table
     */
    public static int spawnSprite(int objectId, int posX, int posY, int posZ, boolean movable, int priority, boolean animated) {
        // The shared slot GameData.scratchId holds the new ID while the case runs. Its earlier
        // value is saved here and put back before returning, so a caller's copy of the slot
        // survives. An unknown ID returns -1 straight from the default branch, before the slot is
        // reset to -1, so the saved value is not restored there.
        int previousResult = GameData.scratchId;
        // Starting from -1 means the -2 case, which builds nothing, still returns -1, and the
        // caller's slot is put back on the way out.
        GameData.scratchId = -1;
        // Each case calls createPositioned with the object's frame entry, its own case label as
        // the object ID, the caller's priority, two constants fixed for that object, the three
        // coordinates, an optional path table and movable. The frame index cannot be derived from
        // the object ID: object 64 uses frame 38 and object 173 uses frame 0. The pairing
        // therefore has to be read case by case.
        switch (objectId) {

            // -2 is accepted without creating anything. Unlike an unknown ID, it goes through the
            // normal exit, so the caller's scratchId is restored.
            case -2:
                break;

            case 3:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[62], 3, priority, 556, 204, posX, posY, posZ, null, movable));
                break;

            case 4:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[63], 4, priority, 800, 44, posX, posY, posZ, null, movable));
                break;

            case 6:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[65], 6, priority, 123, 103, posX, posY, posZ, null, movable));
                break;

            case 8:
                // Every case here that passes a path table also applies a wave table when animated
                // is true. With animated false the sprite keeps only the path table. Objects 8 to
                // 11 share path table 1 and the same two constants, and differ only in frame (67
                // to 70) and wave table (20 to 23).
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[67], 8, priority, 191, 170, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    // The layer is looked up through scratchId, so this step must come after
                    // addSprite has written the new ID into that slot.
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[20]);
                }
                break;

            case 9:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[68], 9, priority, 191, 170, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[21]);
                }
                break;

            case 10:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[69], 10, priority, 191, 170, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[22]);
                }
                break;

            case 11:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[70], 11, priority, 191, 170, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[23]);
                }
                break;

            case 12:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[71], 12, priority, 559, 206, posX, posY, posZ, null, movable));
                break;

            case 13:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[72], 13, priority, 62, 257, posX, posY, posZ, null, movable));
                break;

            case 14:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[73], 14, priority, 58, 58, posX, posY, posZ, null, movable));
                break;

            case 16:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[76], 16, priority, 800, 53, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[24]);
                }
                break;

            case 17:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[77], 17, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 18:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[78], 18, priority, 144, 61, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[25]);
                }
                break;

            case 19:
                // Object 19 uses path table 11 instead of 1. Object 93 below and object 43 in
                // spawnSpriteWithFlags use the same table.
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[79], 19, priority, 598, 147, posX, posY, posZ, GameData.pathTables[11], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[26]);
                }
                break;

            case 20:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[80], 20, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 22:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[82], 22, priority, 34, 33, posX, posY, posZ, null, movable));
                break;

            case 23:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[83], 23, priority, 190, 41, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[28]);
                }
                break;

            case 27:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[88], 27, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 28:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[89], 28, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 29:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[90], 29, priority, 339, 125, posX, posY, posZ, null, movable));
                break;

            case 30:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[91], 30, priority, 144, 61, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[30]);
                }
                break;

            case 31:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[92], 31, priority, 144, 61, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[31]);
                }
                break;

            case 37:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[99], 37, priority, 100, 95, posX, posY, posZ, null, movable));
                break;

            case 38:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[100], 38, priority, 75, 75, posX, posY, posZ, null, movable));
                if (animated) {
                    // Object 38 has no path table. Here the animated flag does not choose a wave
                    // table: it stores a timed 2880 in itemStore under the new ID, and the object
                    // put returns goes to intPool. With animated false, itemStore is left alone
                    // for this sprite.
                    ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(GameData.scratchId, ResourceManager.obtainIntItem().timed(2880)));
                }
                break;

            case 39:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[101], 39, priority, 75, 75, posX, posY, posZ, null, movable));
                break;

            case 40:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[102], 40, priority, 75, 75, posX, posY, posZ, null, movable));
                break;

            case 41:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[103], 41, priority, 49, 49, posX, posY, posZ, null, movable));
                break;

            case 47:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[109], 47, priority, 129, 114, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[37]);
                }
                break;

            case 64:
                // Frame indices for objects 64 to 77 do not follow the object order. 64 uses frame
                // 38, 66 uses 33, 68 uses 32 and 73 uses 35.
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[38], 64, priority, 71, 58, posX, posY, posZ, null, movable));
                break;

            case 65:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[40], 65, priority, 119, 141, posX, posY, posZ, null, movable));
                break;

            case 66:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[33], 66, priority, 70, 83, posX, posY, posZ, null, movable));
                break;

            case 67:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[39], 67, priority, 73, 58, posX, posY, posZ, null, movable));
                break;

            case 68:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[32], 68, priority, 140, 170, posX, posY, posZ, null, movable));
                break;

            case 69:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[31], 69, priority, 82, 95, posX, posY, posZ, null, movable));
                break;

            case 70:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[36], 70, priority, 62, 98, posX, posY, posZ, null, movable));
                break;

            case 71:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[37], 71, priority, 62, 82, posX, posY, posZ, null, movable));
                break;

            case 72:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[41], 72, priority, 62, 72, posX, posY, posZ, null, movable));
                break;

            case 73:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[35], 73, priority, 20, 518, posX, posY, posZ, null, movable));
                break;

            case 74:
                // runSpriteActions value 36 spawns objects 74, 76 and 75 through this method with
                // animated true. None of the three has a wave-table branch, so the flag has no
                // effect for them.
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[124], 74, priority, 114, 136, posX, posY, posZ, null, movable));
                break;

            case 75:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[126], 75, priority, 65, 144, posX, posY, posZ, null, movable));
                break;

            case 76:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[125], 76, priority, 108, 87, posX, posY, posZ, null, movable));
                break;

            case 77:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[42], 77, priority, 4, 4, posX, posY, posZ, null, movable));
                break;

            case 85:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[43], 85, priority, 50, 50, posX, posY, posZ, null, movable));
                break;

            case 93:
                // Object 93 shares path table 11 with object 19, but it applies wave table 56.
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[134], 93, priority, 417, 334, posX, posY, posZ, GameData.pathTables[11], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[56]);
                }
                break;

            case 94:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[120], 94, priority, 44, 42, posX, posY, posZ, null, movable));
                break;

            case 95:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[121], 95, priority, 173, 62, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[39]);
                }
                break;

            case 96:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[122], 96, priority, 173, 62, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[40]);
                }
                break;

            case 97:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[123], 97, priority, 95, 122, posX, posY, posZ, null, movable));
                break;

            case 100:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[133], 100, priority, 464, 453, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[55]);
                }
                break;

            case 101:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[115], 101, priority, 47, 48, posX, posY, posZ, null, movable));
                break;

            case 102:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[116], 102, priority, 189, 132, posX, posY, posZ, null, movable));
                break;

            case 103:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[117], 103, priority, 189, 132, posX, posY, posZ, null, movable));
                break;

            case 104:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[118], 104, priority, 189, 132, posX, posY, posZ, null, movable));
                break;

            case 106:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[119], 106, priority, 189, 132, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[38]);
                }
                break;

            case 119:
                // Object 119 is the only case in this method that passes path table 2.
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[16], 119, priority, 143, 145, posX, posY, posZ, GameData.pathTables[2], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[2]);
                }
                break;

            case 120:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[17], 120, priority, 103, 45, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[3]);
                }
                break;

            case 121:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[15], 121, priority, 42, 80, posX, posY, posZ, null, movable));
                break;

            case 122:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[132], 122, priority, 321, 66, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[54]);
                }
                break;

            case 123:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[28], 123, priority, 98, 106, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[6]);
                }
                break;

            case 124:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[19], 124, priority, 417, 329, posX, posY, posZ, null, movable));
                break;

            case 126:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[21], 126, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 127:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[22], 127, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 128:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[130], 128, priority, 119, 150, posX, posY, posZ, null, movable));
                break;

            case 129:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[10], 129, priority, 77, 62, posX, posY, posZ, null, movable));
                break;

            case 130:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[29], 130, priority, 59, 74, posX, posY, posZ, null, movable));
                break;

            case 131:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[14], 131, priority, 50, 74, posX, posY, posZ, null, movable));
                break;

            case 132:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[13], 132, priority, 50, 70, posX, posY, posZ, null, movable));
                break;

            case 134:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[46], 134, priority, 50, 58, posX, posY, posZ, null, movable));
                break;

            case 135:
                // runSpriteActions value 62 spawns object 135 with priority 3 and animated true,
                // so wave table 41 is applied to it there. It is also the only object here that
                // uses path table 21.
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[127], 135, priority, 53, 38, posX, posY, posZ, GameData.pathTables[21], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[41]);
                }
                break;

            case 136:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[129], 136, priority, 20, 20, posX, posY, posZ, null, movable));
                break;

            case 138:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[30], 138, priority, 188, 128, posX, posY, posZ, null, movable));
                break;

            case 139:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[44], 139, priority, 70, 83, posX, posY, posZ, null, movable));
                break;

            case 140:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[11], 140, priority, 71, 64, posX, posY, posZ, null, movable));
                break;

            case 141:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[25], 141, priority, 43, 43, posX, posY, posZ, null, movable));
                break;

            case 142:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[26], 142, priority, 144, 131, posX, posY, posZ, null, movable));
                break;

            case 143:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[12], 143, priority, 35, 33, posX, posY, posZ, null, movable));
                break;

            case 144:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[18], 144, priority, 22, 22, posX, posY, posZ, null, movable));
                break;

            case 146:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[24], 146, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 148:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[53], 148, priority, 108, 46, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[14]);
                }
                break;

            case 149:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[111], 149, priority, 28, 28, posX, posY, posZ, null, movable));
                break;

            case 150:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[112], 150, priority, 38, 38, posX, posY, posZ, null, movable));
                break;

            case 151:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[113], 151, priority, 57, 57, posX, posY, posZ, null, movable));
                break;

            case 152:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[51], 152, priority, 108, 46, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[12]);
                }
                break;

            case 153:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[52], 153, priority, 208, 47, posX, posY, posZ, GameData.pathTables[1], movable));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[13]);
                }
                break;

            case 154:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[23], 154, priority, 61, 61, posX, posY, posZ, null, movable));
                break;

            case 157:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[9], 157, priority, 370, 128, posX, posY, posZ, null, movable));
                break;

            case 160:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[5], 160, priority, 41, 18, posX, posY, posZ, null, movable));
                break;

            case 161:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[6], 161, priority, 42, 18, posX, posY, posZ, null, movable));
                break;

            case 162:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[8], 162, priority, 405, 18, posX, posY, posZ, null, movable));
                break;

            case 163:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[7], 163, priority, 230, 64, posX, posY, posZ, null, movable));
                break;

            case 164:
                // runSpriteActions value 1 builds the same sprite for object 164 inline, with
                // priority 2 and movable false. That path calls addSprite directly and does not go
                // through this method's slot handling.
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[114], 164, priority, 800, 340, posX, posY, posZ, null, movable));
                break;

            case 167:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[45], 167, priority, 50, 50, posX, posY, posZ, null, movable));
                break;

            case 169:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[2], 169, priority, 277, 63, posX, posY, posZ, null, movable));
                break;

            case 171:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[1], 171, priority, 145, 145, posX, posY, posZ, null, movable));
                break;

            case 172:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[128], 172, priority, 52, 52, posX, posY, posZ, null, movable));
                break;

            case 173:
                GameData.scratchId = sprites.addSprite(MapSection.createPositioned(GameData.spriteFrames[0], 173, priority, 391, 91, posX, posY, posZ, null, movable));
                break;

            // Any ID without a case ends here. That includes IDs handled only by
            // spawnSpriteWithFlags or spawnSimple. scratchId was already set to -1 and is not
            // given back its earlier value on this path.
            default:
                return -1;
        }
        // The new ID is read out before the restore, because the restore overwrites the slot that
        // holds it.
        int result = GameData.scratchId;
        GameData.scratchId = previousResult;
        return result;
    }

    /**
     * Creates a positioned sprite with a path table. Returns the ID of the new sprite, or -1 for an unknown object.
     *
     * @param objectId  Object identifier
     * @param offsetX   X position
     * @param offsetY   Y position
     * @param offsetZ   Z position
     * @param mode      passed on to the new sprite
     * @param animated  true to apply the object's wave table
     */
    public static int spawnSpriteWithFlags(int objectId, int offsetX, int offsetY, int offsetZ, boolean mode, boolean animated) {
        // This follows the same save, set and restore pattern on GameData.scratchId as
        // spawnSprite. No priority or object ID goes to createWithPath.
        int previousResult = GameData.scratchId;
        // Every case in this method passes a path table and applies a wave table when animated is
        // true. There is no case where the flag is ignored.
        GameData.scratchId = -1;
        switch (objectId) {

            case -2:
                break;
            // createWithPath takes, in order, the frame entry, two constants fixed for the object,
            // the three offsets, a path table and mode. Object 2 uses wave table 18, the same
            // table loadStage0 applies to list position 1.
            case 2:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[61], 232, 33, offsetX, offsetY, offsetZ, GameData.pathTables[1], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[18]);
                }
                break;
            // Object 5 uses wave table 19, the same table loadStage1 applies to list position 2.
            // Objects 5, 24, 36, 44, 46, 78 and 80 all use path table 7.
            case 5:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[64], 10, 11, offsetX, offsetY, offsetZ, GameData.pathTables[7], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[19]);
                }
                break;
            case 21:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[81], 117, 39, offsetX, offsetY, offsetZ, GameData.pathTables[1], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[27]);
                }
                break;
            case 24:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[84], 50, 50, offsetX, offsetY, offsetZ, GameData.pathTables[7], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[29]);
                }
                break;
            case 36:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[98], 114, 136, offsetX, offsetY, offsetZ, GameData.pathTables[7], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[32]);
                }
                break;
            // Objects 42, 45 and 125 use path table 4. Object 43 uses table 11, which spawnSprite
            // also gives to objects 19 and 93.
            case 42:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[104], 179, 48, offsetX, offsetY, offsetZ, GameData.pathTables[4], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[33]);
                }
                break;
            case 43:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[105], 261, 55, offsetX, offsetY, offsetZ, GameData.pathTables[11], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[34]);
                }
                break;
            case 44:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[106], 50, 50, offsetX, offsetY, offsetZ, GameData.pathTables[7], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[35]);
                }
                break;
            case 45:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[108], 598, 290, offsetX, offsetY, offsetZ, GameData.pathTables[4], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[36]);
                }
                break;
            case 46:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[59], 50, 50, offsetX, offsetY, offsetZ, GameData.pathTables[7], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[17]);
                }
                break;
            case 78:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[55], 119, 141, offsetX, offsetY, offsetZ, GameData.pathTables[7], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[16]);
                }
                break;
            case 80:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[54], 140, 170, offsetX, offsetY, offsetZ, GameData.pathTables[7], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[15]);
                }
                break;
            case 88:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[34], 192, 50, offsetX, offsetY, offsetZ, GameData.pathTables[1], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[7]);
                }
                break;
            case 125:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[27], 417, 329, offsetX, offsetY, offsetZ, GameData.pathTables[4], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[5]);
                }
                break;
            case 133:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[49], 207, 102, offsetX, offsetY, offsetZ, GameData.pathTables[1], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[10]);
                }
                break;
            // Objects 125, 145 and 147 share the constants 417 and 329, but each has its own path
            // table: 4, 3 and 6.
            case 145:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[20], 417, 329, offsetX, offsetY, offsetZ, GameData.pathTables[3], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[4]);
                }
                break;
            case 147:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[50], 417, 329, offsetX, offsetY, offsetZ, GameData.pathTables[6], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[11]);
                }
                break;
            case 155:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[48], 207, 102, offsetX, offsetY, offsetZ, GameData.pathTables[1], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[9]);
                }
                break;
            case 156:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[47], 230, 128, offsetX, offsetY, offsetZ, GameData.pathTables[1], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[8]);
                }
                break;
            case 168:
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[4], 390, 90, offsetX, offsetY, offsetZ, GameData.pathTables[1], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[1]);
                }
                break;
            case 170:
                // Object 170 is the only case here with path table 0 and wave table 0.
                GameData.scratchId = sprites.addSprite(MapSection.createWithPath(GameData.spriteFrames[3], 390, 94, offsetX, offsetY, offsetZ, GameData.pathTables[0], mode));
                if (animated) {
                    sprites.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[0]);
                }
                break;

            default:
                // An unknown ID returns -1 here, as in spawnSprite, with scratchId left at -1. The
                // object IDs in this method do not appear in spawnSprite or spawnSimple, so a
                // record naming one of them under another record type also reaches a default
                // branch.
                return -1;
        }
        int result = GameData.scratchId;
        GameData.scratchId = previousResult;
        return result;
    }

    /**
     * Creates a sprite from its frames only. Returns the ID of the new sprite, or -1 for an unknown object.
     *
     * @param objectId Object identifier
     * @param flag not used
     */
    public static int spawnSimple(int objectId, boolean flag) {
        // This method uses the same save, set and restore of scratchId as the other two spawn
        // methods. MapSection.create receives only the frame entry, so no object ID, position,
        // path table or wave table is passed for these sprites.
        int previousResult = GameData.scratchId;
        GameData.scratchId = -1;
        // No case reads flag. parseSpriteIds still derives it from the third short of a type-0
        // record.
        switch (objectId) {

            case -2:
                break;
            case 1:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[60]));
                break;
            case 7:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[66]));
                break;
            case 15:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[75]));
                break;
            case 25:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[86]));
                break;
            case 26:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[87]));
                break;
            case 32:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[94]));
                break;
            case 33:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[95]));
                break;
            case 34:
                // runSpriteActions value 15 spawns object 34 from here, which uses frame 96.
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[96]));
                break;
            case 35:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[97]));
                break;
            case 54:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[56]));
                break;
            case 55:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[57]));
                break;
            case 56:
                GameData.scratchId = sprites.addSprite(MapSection.create(GameData.spriteFrames[58]));
                break;

            default:
                // Same exit as the other spawn methods: an unknown ID gives -1 and leaves
                // scratchId at -1.
                return -1;
        }
        int result = GameData.scratchId;
        GameData.scratchId = previousResult;
        return result;
    }

    /**
     * Builds stage 6. It loads level 6 into hostView, sets an 800 by 480 viewport, resets the
     * state and both scroll axes, then spawns the level's records. Wave tables are chosen by a
     * sprite's position in the parsed list, not by its object ID, so reordering the records in
     * levelMaps[6] changes which sprite gets which table. Actions start only after every wave
     * table has been applied.
     */
    public static final void loadStage6() {
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        spriteManager.setLevel(Levels.load(6));
        GameBridge.setViewport(800, 480);
        GameBridge.setState(-1);
        GameBridge.scrollTo(spriteManager, 0);
        GameBridge.scrollToY(spriteManager, 0);
        // parseSpriteIds creates every sprite of the level before any action runs, so the first
        // action already sees the whole level.
        int ids[] = parseSpriteIds(GameData.levelMaps[6]);

        for (int i = 0; i < ids.length; i++) {
            // Both the scratchId and currentId slots point at the current sprite while its wave table is applied.
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            // Positions without a case keep whatever their spawn method applied. Both slots are
            // written at every position and stay at the last entry when the loop ends.
            switch (i) {
                case 1:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[36]);
                    break;
                case 2:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[17]);
                    break;
                case 3:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[37]);
                    break;
                case 4:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[30]);
                    break;
                case 5:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[35]);
                    break;
                default:
                    break;
            }
        }

        // Second pass. Actions run in list order, and only positions 0 to 5 run them. A level with
        // more records has its later sprites created but not run.
        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            if (i >= 0 && i <= 5) {
                runSpriteActions(GameData.scratchId);
            }
        }
        // resetTimer comes last, after every action of the stage has run.
        CupidGameScreen.instance.resetTimer();
    }

    /**
     * Executes the actions of the given sprite.
     *
     * @param sprite_id ID of the activating sprite
     */
    public static final void runSpriteActions(int sprite_id) {
        // Runs the action for every value in the sprite's codes. It saves the shared currentId and scratchId
        // slots and the currentGroup reference and restores them at the end. Nested calls made
        // from inside the cases therefore leave the caller's slots as they were.
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        // The three values saved here are put back after the loop. An outer caller, whether a
        // loader loop or an enclosing runSpriteActions case, therefore keeps its own slots across
        // this call.
        int previousSpriteId = GameData.currentId;
        int previousScratchId = GameData.scratchId;
        IntList previousGroup = GameData.currentGroup;
        // currentId is set before any case runs, because most cases address the activating sprite
        // through currentId rather than through sprite_id.
        GameData.currentId = sprite_id;
        // The sprite is fetched once. Cases that reassign GameData.sprite do not change this
        // local, and the loop keeps reading codes from it.
        MapSection sprite = spriteManager.getSprite(sprite_id);
        boolean markedDirty = false;
        // codes are walked from last to first, so the action for the last stored value runs first.
        // A value reaches the switch only when its spriteFlags entry has the bit worth 4 set. For
        // any other value only the dirty marking below can run.
        for (int index = sprite.codes.length - 1; index >= 0; index--) {
            short current_value = sprite.codes[index];
            if ((SpriteManager.spriteFlags[current_value] & 4) != 0) {
                // Most cases act on GameData.sprite, which is set to the activating sprite here.
                // Cases that set it to another sprite leave that sprite in place for the values
                // that follow.
                GameData.sprite = sprite;
                // Blocks that move currentId, parentId or scratchId to a child put them back
                // before break. Later values in the same walk therefore still act on the
                // activating sprite.
                switch (current_value) {
                    case 1:
                        // With adDue at zero, tiles are reset and nothing else happens.
                        // Otherwise a random value plus a stored random value is compared with the interstitial
                        // threshold, and only an active flag of 2880 allows the interstitial. In the
                        // last branch a new sprite of object 164 is created and its own actions
                        // run at once.
                        if (GameLoop.adDue == 0L) {
                            Achievements.setPromotionShown(GameData.currentId, 0L);
                        } else if ((long) SessionTimes.pickRandom(0, 288000L) + SessionTimes.getRandomValue(0) <= GameData.interstitialProbability[0] && SessionTimes.getActiveFlag() == 2880L) {
                            // The event path is assembled by chained appends on a string object
                            // from ResourceManager, with the game class in the middle. It is sent
                            // through callWithString before showInterstitial is called.
                            GameBridge.callWithString(ResourceManager.obtainStringObject().append("/custom/").append("game_").append(SessionTimes.getGameClass()).append("/custom/Ad/Interstitial"));
                            SolonGame.instance.showInterstitial();
                        } else {
                            // This is the sprite spawnSprite would build for object 164 with
                            // priority 2 and movable false, added straight to hostView so
                            // scratchId is not touched. The recursive call restores currentId and
                            // scratchId but not GameData.sprite; the loop reassigns that at the
                            // next value.
                            int spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[114], 164, 2, 800, 340, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
                            runSpriteActions(spriteId);
                        }
                        // Whichever branch ran, overlayStore for the activating sprite is
                        // overwritten with getShortDay for the screen, and the object put returns
                        // goes to intPool. For a sprite set up by initSprite type 1, this replaces
                        // the 0 seeded there.
                        ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(SessionTimes.getShortDay(CupidGameScreen.instance))));
                        break;
                    case 5:
                        // setEnabled works on GameData.sprite, which at this point is still the
                        // activating sprite assigned at the top of the iteration.
                        GameBridge.setEnabled(GameData.sprite, false);
                        Achievements.startSplash(GameData.currentId);
                        break;
                    case 7:
                        // adDue is cleared even when neither timing equals 2880. timings[5] is
                        // tested first, so when both timings are 2880 only the first branch runs,
                        // and timings[4] stays set for a later pass.
                        GameLoop.adDue = 0;
                        if (GameData.timings[5] == 2880) {
                            // persistentVars[2] is set and timings[5] is zeroed before the calls
                            // out. Running value 7 again skips this branch until timings[5] is
                            // 2880 once more.
                            GameData.persistentVars[2] = 2880;
                            GameData.timings[5] = 0;
                            GameBridge.callBoolean(ResourceManager.obtainStringObject().append(ResourceManager.strings[267]));
                            GameBridge.callWithString(ResourceManager.obtainStringObject().append("/custom/").append("BouncyBillPopUp/Yes"));
                        } else if (GameData.timings[4] == 2880) {
                            GameData.timings[4] = 0;
                            // The second branch mirrors the first, using timings[4] and
                            // persistentVars[0]. Its market URI carries getGameClass as the id
                            // parameter.
                            GameData.persistentVars[0] = 2880;
                            GameBridge.callBoolean(ResourceManager.obtainStringObject().append("market://details?id=").append(SessionTimes.getGameClass()));
                            GameBridge.callWithString(ResourceManager.obtainStringObject().append("/custom/").append("Rating/Yes"));
                        }
                        break;
                    case 15: {
                        // Object 34 is made through spawnSimple, which restores scratchId itself.
                        // Its actions run recursively before showStoreItem is called for the
                        // activating sprite.
                        int spriteId = spawnSimple(34, true);
                        runSpriteActions(spriteId);
                        Achievements.showStoreItem(GameData.currentId);
                        break;
                    }
                    case 24:
                        // Layer 0 first gets path table 20 with 6, then the size is set, then it
                        // gets the same table again with 5. These three calls always run in this
                        // order.
                        spriteManager.getSpriteLayer(GameData.currentId).setTrack(0, 6, GameData.pathTables[20]);
                        GameBridge.setSize(5, 0);
                        spriteManager.getSpriteLayer(GameData.currentId).setTrack(0, 5, GameData.pathTables[20]);
                        break;
                    case 25:
                        // timings[15] and adDue are both cleared before level selection starts
                        // with 2880.
                        GameData.timings[15] = 0;
                        GameLoop.adDue = 0;
                        Achievements.startLevelSelection(GameData.currentId, 2880L);
                        break;
                    case 32:
                        Achievements.startLevel(GameData.currentId);
                        // The level number in the event path is timings[8] plus 2880, in whole units ("Level1").
                        GameBridge.callWithString(ResourceManager.obtainStringObject().append("/custom/").append("Level").appendScaled((int) (GameData.timings[8] + 2880L)).append("/Started"));
                        break;
                    case 33:
                        GameLoop.adDue = 0;
                        break;
                    case 34:
                        Achievements.activateSlot(GameData.currentId);
                        break;
                    case 36: {
                        spriteManager.getSpriteLayer(GameData.currentId).setTrack(0, 6, GameData.pathTables[20]);
                        // Multiplying by 2880 and dividing by 5760 halves each term, which centres
                        // the sprite. A screen width of 800 and a width of 200 give 400 - 100 =
                        // 300.
                        GameBridge.setX(GameData.sprite, (int) (2880L * SessionTimes.getScreenWidth(CupidGameScreen.instance) / 5760L - 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) / 5760L));
                        // animated is true but object 74 has no wave-table branch in spawnSprite,
                        // so it has no effect. The view coordinates and the Integer.MAX_VALUE z
                        // only seed the sprite; setPosition overwrites its position below.
                        int spriteId = spawnSprite(74, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, false, 2, true);
                        int savedId = GameData.currentId;
                        int savedParent = GameData.parentId;
                        // parentId is set to the parent sprite and currentId to the child while the child is
                        // linked and placed. Both are restored before the next spawn, because each
                        // block reads the parent through currentId.
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        // sceneStore under the parent must hold a PairList here. initSprite type
                        // 36 puts one there; a TimedValue in that slot would fail this cast.
                        PairList sceneList = (PairList) GameData.sceneStore.get(GameData.parentId);
                        // A list with lockCount above zero is never edited in place. A clone is
                        // stored under the parent and read back, then indexFor edits the stored
                        // copy while the locked instance stays unchanged. The same step guards
                        // every list edit in this method.
                        if (sceneList.lockCount > 0) {
                            sceneList = sceneList.clone();
                            GameData.sceneStore.put(GameData.parentId, sceneList);
                            sceneList = (PairList) GameData.sceneStore.get(GameData.parentId);
                        }
                        // indexFor runs on the parent's list with the child's ID, which is why
                        // currentId must already point at the child.
                        sceneList.indexFor(GameData.currentId);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 28800, false);
                        GameBridge.setPosition(GameData.sprite, SessionTimes.getSpriteX(spriteManager, GameData.parentId), SessionTimes.getSpriteY(spriteManager, GameData.parentId));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        // The second child, object 76, repeats the save, link, place and restore
                        // sequence, using valueStoreV, the second store that initSprite type 36
                        // makes a PairList.
                        spriteId = spawnSprite(76, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, false, 2, true);
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        PairList valueList = (PairList) GameData.valueStoreV.get(GameData.parentId);
                        if (valueList.lockCount > 0) {
                            valueList = valueList.clone();
                            GameData.valueStoreV.put(GameData.parentId, valueList);
                            valueList = (PairList) GameData.valueStoreV.get(GameData.parentId);
                        }
                        valueList.indexFor(GameData.currentId);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        // The three children get 28800, 31680 and 25920 from placeObjectIfChanged
                        // before setPosition places them against the parent.
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 31680, false);
                        // The second child is placed 158400 units above the parent's y.
                        GameBridge.setPosition(GameData.sprite, SessionTimes.getSpriteX(spriteManager, GameData.parentId), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) - 158400L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        // The third child, object 75, takes priority 28 instead of 2. It is linked
                        // through itemStore, the third PairList store of type 36, and is disabled
                        // before it is placed.
                        spriteId = spawnSprite(75, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, false, 28, true);
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        PairList itemList = (PairList) GameData.itemStore.get(GameData.parentId);
                        if (itemList.lockCount > 0) {
                            itemList = itemList.clone();
                            GameData.itemStore.put(GameData.parentId, itemList);
                            itemList = (PairList) GameData.itemStore.get(GameData.parentId);
                        }
                        itemList.indexFor(GameData.currentId);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setEnabled(GameData.sprite, false);
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 25920, false);
                        // The third child is offset by +72000 on x and -43200 on y from the
                        // parent.
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(spriteManager, GameData.parentId) + 72000L), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) - 43200L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        break;
                    }
                    case 37:
                        // The sprite is placed first, then its y is stored in resultStore,
                        // replacing the 0 that initSprite type 37 seeds. Because the y is read
                        // after placeObjectIfChanged, the stored value is the placed one.
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 43200, false);
                        ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(SessionTimes.getSpriteY(spriteManager, GameData.currentId))));
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setEnabled(GameData.sprite, false);
                        break;
                    case 38: {
                        int savedId = GameData.currentId;
                        // The old overlay value is read before put replaces it, so the test
                        // compares against the previous pass. For example, with 0 stored and
                        // persistentVars[5] at 14400 after value 56 ran once, handleRoomAction(2,
                        // id) is called. On the next pass both values are 14400 and it is not
                        // called.
                        int previousValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                        int newValue = GameData.persistentVars[5];
                        ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(newValue)));
                        if (previousValue != newValue) {
                            CupidGameScreen.instance.handleRoomAction(2, savedId);
                        }
                        // With persistentVars[5] at zero, itemStore is also set to 0, whether or
                        // not the overlay value changed.
                        if (GameData.persistentVars[5] == 0L) {
                            ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(0)));
                        }
                        break;
                    }
                    case 39: {
                        int savedId = GameData.currentId;
                        // This repeats the change check of value 38, reading persistentVars[4],
                        // which value 55 raises by 8640.
                        int previousValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                        int newValue = GameData.persistentVars[4];
                        ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(newValue)));
                        if (previousValue != newValue) {
                            CupidGameScreen.instance.handleRoomAction(2, savedId);
                        }
                        break;
                    }
                    case 40: {
                        int savedId = GameData.currentId;
                        // This repeats the change check again, reading persistentVars[3], which
                        // value 54 raises by 8640.
                        int previousValue = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                        int newValue = GameData.persistentVars[3];
                        ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(newValue)));
                        if (previousValue != newValue) {
                            CupidGameScreen.instance.handleRoomAction(2, savedId);
                        }
                        break;
                    }
                    case 43: {
                        // Text slots 2 and 3 receive the same string: timings[8] plus 2880, passed
                        // through roundToTile and appended as a value.
                        spriteManager.getSpriteLayer(GameData.currentId).setText(2, ResourceManager.obtainStringObject().appendValue(Scale.roundToTile(GameData.timings[8] + 2880L)), true);
                        spriteManager.getSpriteLayer(GameData.currentId).setText(3, ResourceManager.obtainStringObject().appendValue(Scale.roundToTile(GameData.timings[8] + 2880L)), true);
                        break;
                    }
                    case 44:
                        // Both tracks of layer 0 get path table 20. setSize(6, 1) then runs before
                        // dispatchEvent, whose second argument is this case's own value, 44.
                        spriteManager.getSpriteLayer(GameData.currentId).setTracks(0, GameData.pathTables[20], GameData.pathTables[20]);
                        GameBridge.setSize(6, 1);
                        GameBridge.dispatchEvent(6, 44, 1, true);
                        break;
                    case 46:
                        spriteManager.getSpriteLayer(GameData.currentId).setTrack(0, 6, GameData.pathTables[20]);
                        Achievements.showTotalStars(GameData.currentId);
                        break;
                    case 54:
                        // persistentVars[28] works as a once-only flag. While it is 0, event 3 is
                        // queued, the flag becomes 2880 and persistentVars[3] rises by 8640, which
                        // value 40 later copies into overlayStore. After that this case does
                        // nothing.
                        if (GameData.persistentVars[28] == 0) {
                            GameData.sprite = spriteManager.getSprite(GameData.currentId);
                            GameBridge.queueEvent(3, GameData.currentId, GameData.sprite, 3000, false);
                            GameData.persistentVars[28] = 2880;
                            GameData.persistentVars[3] += 8640;
                        }
                        break;
                    case 55:
                        // This follows the same once-only pattern with flag persistentVars[29]. It
                        // queues event 5 and adds 8640 to persistentVars[4], which value 39 reads.
                        if (GameData.persistentVars[29] == 0) {
                            GameData.sprite = spriteManager.getSprite(GameData.currentId);
                            GameBridge.queueEvent(5, GameData.currentId, GameData.sprite, 3000, false);
                            GameData.persistentVars[4] += 8640;
                            GameData.persistentVars[29] = 2880;
                        }
                        break;
                    case 56:
                        // This follows the same pattern with flag persistentVars[30]. It adds
                        // 14400 instead of 8640 to persistentVars[5], which value 38 reads.
                        // Starting from 0, one pass leaves 14400.
                        if (GameData.persistentVars[30] == 0) {
                            GameData.sprite = spriteManager.getSprite(GameData.currentId);
                            GameBridge.queueEvent(7, GameData.currentId, GameData.sprite, 3000, false);
                            GameData.persistentVars[5] += 14400;
                            GameData.persistentVars[30] = 2880;
                        }
                        break;
                    case 60:
                        // placeObjectIfChanged receives a negative value here. Values 66 and 139
                        // pass -432000 in the same way.
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, -288000, false);
                        break;
                    case 62: {
                        // Object 135 is spawned with priority 3 and animated true, so spawnSprite
                        // applies wave table 41 to it. Its ID then goes into the parent's
                        // timerStore list, which initSprite type 62 creates as a PairList.
                        int spriteId = spawnSprite(135, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, false, 3, true);
                        int savedId = GameData.currentId;
                        int savedParent = GameData.parentId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        PairList timerList = (PairList) GameData.timerStore.get(GameData.parentId);
                        if (timerList.lockCount > 0) {
                            timerList = timerList.clone();
                            GameData.timerStore.put(GameData.parentId, timerList);
                            timerList = (PairList) GameData.timerStore.get(GameData.parentId);
                        }
                        timerList.indexFor(GameData.currentId);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        // The child is centred horizontally on the parent, using half of each
                        // width, and placed at the parent's bottom (y + height) less 43200.
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(spriteManager, GameData.parentId) + 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.parentId) / 5760L - 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) / 5760L), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) + SessionTimes.getSpriteHeight(spriteManager, GameData.parentId) - 43200L));
                        // Take a parent at x 1000 with width 400 and a child 100 wide: the formula
                        // gives 1000 + 200 - 50 = 1150. The slots are restored only after both
                        // widths have been read, so each width comes from the right sprite.
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        break;
                    }
                    case 66:
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, -432000, false);
                        break;
                    case 78:
                        spriteManager.getSpriteLayer(GameData.currentId).setTrack(0, 6, GameData.pathTables[20]);
                        Achievements.spawnTarget78(GameData.currentId);
                        break;
                    case 80:
                        spriteManager.getSpriteLayer(GameData.currentId).setTrack(0, 6, GameData.pathTables[20]);
                        Achievements.spawnTarget80(GameData.currentId);
                        break;
                    case 82:
                        // Values 82 and 83 move the activating sprite to fixed coordinates. Each
                        // coordinate is a whole multiple of 2880, the factor parseSpriteIds
                        // applies to level coordinates; here 591 and 330 times 2880.
                        GameBridge.setPosition(GameData.sprite, 1702080, 950400);
                        break;
                    case 83:
                        GameBridge.setPosition(GameData.sprite, 31680, 901440);
                        break;
                    case 88:
                        // The steps run in a fixed order: track, placement with 57600, event 14
                        // queued with 1000 and true, then a rotation of -288000.
                        spriteManager.getSpriteLayer(GameData.currentId).setTrack(0, 6, GameData.pathTables[20]);
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 57600, false);
                        GameBridge.queueEvent(14, GameData.currentId, GameData.sprite, 1000, true);
                        GameBridge.setRotation(GameData.sprite, -288000);
                        break;
                    case 93: {
                        // The sprite is centred in the view the same way value 122 does it, then
                        // moved 172800 up from that centre.
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getViewX(spriteManager) + 2880L * SessionTimes.getScreenWidth(CupidGameScreen.instance) / 5760L - 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) / 5760L), (int) (SessionTimes.getViewY(spriteManager) + 2880L * SessionTimes.getScreenHeight(CupidGameScreen.instance) / 5760L - 2880L * SessionTimes.getSpriteHeight(spriteManager, GameData.currentId) / 5760L - 172800L));
                        // Five children are created. Before each one, the parent's resultStore
                        // value rises by 2880, so child n (from 1) sees the value 2880*n. The x
                        // offset therefore grows by (value - 2880) times (child width + 28800)
                        // divided by 2880: 0 for the first child and one step for each after it.
                        for (int clone_index = 0; clone_index < 5; clone_index++) {
                            // The counter lives in the parent's resultStore, which initSprite type
                            // 93 seeds with 0. On the first pass the five children see 2880 up to
                            // 14400, and the store is left at 14400. A second pass starts from
                            // there, so its children sit five steps further along.
                            ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.resultStore.get(GameData.currentId)).value + 2880)));
                            // This builds the same sprite spawnSprite makes for object 94, here
                            // with priority 51 and movable false. Because addSprite is called
                            // directly, scratchId is saved and restored by hand.
                            int spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[120], 94, 51, 44, 42, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
                            int savedId = GameData.currentId;
                            int savedParent = GameData.parentId;
                            int savedScratchId = GameData.scratchId;
                            GameData.parentId = GameData.currentId;
                            GameData.currentId = spriteId;
                            GameData.scratchId = spriteId;
                            // The child's own actions run before it is placed, with parentId, currentId and scratchId
                            // pointing at parent and child. They are restored after each child.
                            runSpriteActions(spriteId);
                            // GameData.sprite is fetched again after the nested call, because the
                            // child's own actions can leave it pointing at another sprite.
                            GameData.sprite = spriteManager.getSprite(GameData.currentId);
                            // 2880*(width*14400/2880)/5760 is 2.5 times the child's width. A width
                            // of 100 gives 250.
                            GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(spriteManager, GameData.parentId) + 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.parentId) / 5760L - 2880L * (SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) * 14400L / 2880L) / 5760L + (((TimedValue) GameData.resultStore.get(GameData.parentId)).value - 2880L) * (SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) + 28800L) / 2880L - 51840L), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) + 360000L));
                            // Every child gets the parent's y plus 360000, so the five share one
                            // row and differ only in x.
                            GameData.currentId = savedId;
                            GameData.parentId = savedParent;
                            GameData.scratchId = savedScratchId;
                        }
                        // Object 95 is built as spawnSpriteWithFlags? no, as spawnSprite builds
                        // it, with priority 3 and path table 1. Wave table 39 is applied by hand
                        // because addSprite is called directly. Of the last three children only 95
                        // goes into sceneStore, which initSprite type 93 makes a PairList.
                        int spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[121], 95, 3, 173, 62, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, GameData.pathTables[1], false));
                        int savedId = GameData.currentId;
                        int savedParent = GameData.parentId;
                        int savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[39]);
                        PairList sceneList = (PairList) GameData.sceneStore.get(GameData.parentId);
                        if (sceneList.lockCount > 0) {
                            sceneList = sceneList.clone();
                            GameData.sceneStore.put(GameData.parentId, sceneList);
                            sceneList = (PairList) GameData.sceneStore.get(GameData.parentId);
                        }
                        sceneList.indexFor(GameData.currentId);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        // Object 95 is right-aligned with the parent, shifted 57600 further right,
                        // and its bottom is aligned with the parent's bottom.
                        GameBridge.setPosition(GameData.sprite, (int) ((long) SessionTimes.getSpriteX(spriteManager, GameData.parentId) + SessionTimes.getSpriteWidth(spriteManager, GameData.parentId) - SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) + 57600L), (int) ((long) SessionTimes.getSpriteY(spriteManager, GameData.parentId) + SessionTimes.getSpriteHeight(spriteManager, GameData.parentId) - SessionTimes.getSpriteHeight(spriteManager, GameData.currentId)));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        // Object 96 gets wave table 40 and is linked through valueStoreV, the
                        // other PairList store of type 93. Bottom-aligned like 95, it sits at the
                        // parent's x less a sixth of its own width; a child 600 wide sits 100 left
                        // of that x.
                        spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[122], 96, 3, 173, 62, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, GameData.pathTables[1], false));
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[40]);
                        PairList valueList = (PairList) GameData.valueStoreV.get(GameData.parentId);
                        if (valueList.lockCount > 0) {
                            valueList = valueList.clone();
                            GameData.valueStoreV.put(GameData.parentId, valueList);
                            valueList = (PairList) GameData.valueStoreV.get(GameData.parentId);
                        }
                        valueList.indexFor(GameData.currentId);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        // Multiplying by 2880 and dividing by 17280 takes one sixth of the child's
                        // width.
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(spriteManager, GameData.parentId) - 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) / 17280L), (int) ((long) SessionTimes.getSpriteY(spriteManager, GameData.parentId) + SessionTimes.getSpriteHeight(spriteManager, GameData.parentId) - SessionTimes.getSpriteHeight(spriteManager, GameData.currentId)));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        // Object 97 has neither a path table nor a wave table and is not added to
                        // any of the parent's lists. It is centred on the parent less 8640, at the
                        // parent's y plus 518400.
                        spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[123], 97, 3, 95, 122, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(spriteManager, GameData.parentId) + 2880L * ((long) SessionTimes.getSpriteWidth(spriteManager, GameData.parentId) - SessionTimes.getSpriteWidth(spriteManager, GameData.currentId)) / 5760L - 8640L), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) + 518400L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        break;
                    }
                    case 94:
                        // The delay is a random pick between 0 and 576000 plus getRandomValue(0),
                        // passed through roundToTile. Each pass therefore queues event 15 with a
                        // fresh delay.
                        GameBridge.queueEvent(15, GameData.currentId, GameData.sprite, Scale.roundToTile((long) SessionTimes.pickRandom(0, 576000L) + SessionTimes.getRandomValue(0)), false);
                        break;
                    case 100: {
                        // The sprite is centred in the view, then five children are built inline.
                        // Each one matches the spawnSprite case for its object, with priority 3
                        // and movable false.
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getViewX(spriteManager) + 2880L * SessionTimes.getScreenWidth(CupidGameScreen.instance) / 5760L - 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) / 5760L), (int) (SessionTimes.getViewY(spriteManager) + 2880L * SessionTimes.getScreenHeight(CupidGameScreen.instance) / 5760L - 2880L * SessionTimes.getSpriteHeight(spriteManager, GameData.currentId) / 5760L));
                        // Object 101 is the only one of the five put into a parent list:
                        // overlayStore, which initSprite type 100 creates as a PairList. It is
                        // placed 57600 inside the parent's right edge and 57600 past the parent's
                        // y.
                        int spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[115], 101, 3, 47, 48, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
                        int savedId = GameData.currentId;
                        int savedParent = GameData.parentId;
                        int savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        PairList overlayList = (PairList) GameData.overlayStore.get(GameData.parentId);
                        if (overlayList.lockCount > 0) {
                            overlayList = overlayList.clone();
                            GameData.overlayStore.put(GameData.parentId, overlayList);
                            overlayList = (PairList) GameData.overlayStore.get(GameData.parentId);
                        }
                        overlayList.indexFor(GameData.currentId);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setPosition(GameData.sprite, (int) ((long) SessionTimes.getSpriteX(spriteManager, GameData.parentId) + SessionTimes.getSpriteWidth(spriteManager, GameData.parentId) - SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) - 57600L), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) + 57600L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        // Objects 102 and 103 are placed as a pair at the parent's y plus 259200.
                        // 102 sits 115200 in from the left edge, and 103 is right-aligned 115200
                        // in from the right edge.
                        spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[116], 102, 3, 189, 132, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(spriteManager, GameData.parentId) + 115200L), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) + 259200L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[117], 103, 3, 189, 132, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setPosition(GameData.sprite, (int) ((long) SessionTimes.getSpriteX(spriteManager, GameData.parentId) + SessionTimes.getSpriteWidth(spriteManager, GameData.parentId) - SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) - 115200L), (int) (SessionTimes.getSpriteY(spriteManager, GameData.parentId) + 259200L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        // Objects 104 and 106 repeat the left and right placement further down.
                        // Their y adds the child's own height, not the parent's, plus 288000.
                        spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[118], 104, 3, 189, 132, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, null, false));
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getSpriteX(spriteManager, GameData.parentId) + 115200L), (int) ((long) SessionTimes.getSpriteY(spriteManager, GameData.parentId) + SessionTimes.getSpriteHeight(spriteManager, GameData.currentId) + 288000L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        // Object 106 also gets path table 1 and wave table 38, as spawnSprite
                        // would give it with animated true.
                        spriteId = spriteManager.addSprite(MapSection.createPositioned(GameData.spriteFrames[119], 106, 3, 189, 132, SessionTimes.getViewX(spriteManager), SessionTimes.getViewY(spriteManager), Integer.MAX_VALUE, GameData.pathTables[1], false));
                        savedId = GameData.currentId;
                        savedParent = GameData.parentId;
                        savedScratchId = GameData.scratchId;
                        GameData.parentId = GameData.currentId;
                        GameData.currentId = spriteId;
                        GameData.scratchId = spriteId;
                        spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[38]);
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setPosition(GameData.sprite, (int) ((long) SessionTimes.getSpriteX(spriteManager, GameData.parentId) + SessionTimes.getSpriteWidth(spriteManager, GameData.parentId) - SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) - 115200L), (int) ((long) SessionTimes.getSpriteY(spriteManager, GameData.parentId) + SessionTimes.getSpriteHeight(spriteManager, GameData.currentId) + 288000L));
                        GameData.currentId = savedId;
                        GameData.parentId = savedParent;
                        GameData.scratchId = savedScratchId;
                        break;
                    }
                    case 122: {
                        // The sprite is centred in the view and event 19 is queued with 3000. Then
                        // effectStore is set to 0 for each live member of group 63; initSprite
                        // type 63 seeds that store with 2880.
                        GameBridge.setPosition(GameData.sprite, (int) (SessionTimes.getViewX(spriteManager) + 2880L * SessionTimes.getScreenWidth(CupidGameScreen.instance) / 5760L - 2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) / 5760L), (int) (SessionTimes.getViewY(spriteManager) + 2880L * SessionTimes.getScreenHeight(CupidGameScreen.instance) / 5760L - 2880L * SessionTimes.getSpriteHeight(spriteManager, GameData.currentId) / 5760L));
                        GameBridge.queueEvent(19, GameData.currentId, GameData.sprite, 3000, false);
                        // This is the group walk used throughout. groupRefCounts for the group is
                        // raised during the walk and lowered afterwards, never below 0. Entries of
                        // -1 and sprites whose isFinished is true are skipped. scratchId is
                        // overwritten for each member and comes back only when this method
                        // returns.
                        IntList group = SpriteManager.groups[63];
                        SpriteManager.groupRefCounts[63]++;
                        for (int k = 0; k < group.size; k++) {
                            if (group.data[k] != -1 && !spriteManager.getSprite(group.data[k]).isFinished()) {
                                GameData.scratchId = group.data[k];
                                ResourceManager.intPool.add((TimedValue) GameData.effectStore.put(GameData.scratchId, ResourceManager.obtainIntItem().timed(0)));
                            }
                        }
                        SpriteManager.groupRefCounts[63]--;
                        if (SpriteManager.groupRefCounts[63] < 0) {
                            SpriteManager.groupRefCounts[63] = 0;
                        }
                        break;
                    }
                    case 125: {
                        // Values 125 and 145 only send an event path: LevelEnd/Failed here and
                        // LevelEnd/Completed below.
                        GameBridge.callWithString(ResourceManager.obtainStringObject().append("/custom/").append("LevelEnd/Failed"));
                        break;
                    }
                    case 130:
                        // placeAndReset takes 50 here and 34 for value 138. Values 169 and 171 to
                        // 173 pass 2 with true after a placeObjectIfChanged.
                        GameBridge.placeAndReset(spriteManager, GameData.sprite, 50, false);
                        break;
                    case 138:
                        GameBridge.placeAndReset(spriteManager, GameData.sprite, 34, false);
                        break;
                    case 139:
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, -432000, false);
                        break;
                    case 145: {
                        GameBridge.callWithString(ResourceManager.obtainStringObject().append("/custom/").append("LevelEnd/Completed"));
                        break;
                    }
                    case 157:
                        // Values 157 and 164 both start by calling reloadSprite for the activating
                        // sprite.
                        GameBridge.reloadSprite(GameData.currentId);
                        break;
                    case 164: {
                        GameBridge.reloadSprite(GameData.currentId);
                        // A promotion status of 2 resets group 1 tiles with 0 and sets the y to minus
                        // twice the height. Any other status resets them with 2880 and reports the
                        // promotion shown.
                        if (SessionTimes.getPromotionStatus(spriteManager, GameData.currentId) == 2) {
                            // In both branches setPromotionShown is applied to each live member of
                            // group 1, not just to the activating sprite. Only the stored value (0
                            // or 2880) and the steps that follow differ.
                            IntList group = SpriteManager.groups[1];
                            SpriteManager.groupRefCounts[1]++;
                            for (int m = 0; m < group.size; m++) {
                                if (group.data[m] != -1 && !spriteManager.getSprite(group.data[m]).isFinished()) {
                                    GameData.scratchId = group.data[m];
                                    Achievements.setPromotionShown(GameData.scratchId, 0L);
                                }
                            }
                            SpriteManager.groupRefCounts[1]--;
                            if (SpriteManager.groupRefCounts[1] < 0) {
                                SpriteManager.groupRefCounts[1] = 0;
                            }
                            GameData.sprite = spriteManager.getSprite(GameData.currentId);
                            GameBridge.setEnabled(GameData.sprite, false);
                            // A height of 100 gives a y of -200.
                            GameBridge.setY(GameData.sprite, (int) (0L - SessionTimes.getSpriteHeight(spriteManager, GameData.currentId) * 5760L / 2880L));
                        } else {
                            IntList group = SpriteManager.groups[1];
                            SpriteManager.groupRefCounts[1]++;
                            for (int m = 0; m < group.size; m++) {
                                if (group.data[m] != -1 && !spriteManager.getSprite(group.data[m]).isFinished()) {
                                    GameData.scratchId = group.data[m];
                                    Achievements.setPromotionShown(GameData.scratchId, 2880L);
                                }
                            }
                            SpriteManager.groupRefCounts[1]--;
                            if (SpriteManager.groupRefCounts[1] < 0) {
                                SpriteManager.groupRefCounts[1] = 0;
                            }
                            // The campaign for the activating sprite is appended as the last
                            // segment of the event path.
                            GameBridge.callWithString(ResourceManager.obtainStringObject().append("/custom/").append("LoadingScreenPromotion/Displayed/").append(SessionTimes.getCampaign(GameData.currentId)));
                        }
                        break;
                    }
                    case 167: {
                        // Group 167 is walked three separate times: first each member's
                        // valueStoreV list is cleared, then each gets the activating ID, then
                        // updateBlueProgress runs. Because the walks are separate, every list is
                        // cleared before any is filled, and progress is updated only after all of
                        // them hold the ID.
                        IntList group = SpriteManager.groups[167];
                        SpriteManager.groupRefCounts[167]++;
                        for (int m = 0; m < group.size; m++) {
                            if (group.data[m] != -1 && !spriteManager.getSprite(group.data[m]).isFinished()) {
                                GameData.scratchId = group.data[m];
                                PairList valueList = (PairList) GameData.valueStoreV.get(GameData.scratchId);
                                if (valueList.lockCount > 0) {
                                    valueList = valueList.clone();
                                    GameData.valueStoreV.put(GameData.scratchId, valueList);
                                    valueList = (PairList) GameData.valueStoreV.get(GameData.scratchId);
                                }
                                valueList.clear();
                            }
                        }
                        SpriteManager.groupRefCounts[167]--;
                        if (SpriteManager.groupRefCounts[167] < 0) {
                            SpriteManager.groupRefCounts[167] = 0;
                        }
                        group = SpriteManager.groups[167];
                        SpriteManager.groupRefCounts[167]++;
                        for (int m = 0; m < group.size; m++) {
                            if (group.data[m] != -1 && !spriteManager.getSprite(group.data[m]).isFinished()) {
                                GameData.scratchId = group.data[m];
                                PairList valueList = (PairList) GameData.valueStoreV.get(GameData.scratchId);
                                if (valueList.lockCount > 0) {
                                    valueList = valueList.clone();
                                    GameData.valueStoreV.put(GameData.scratchId, valueList);
                                    valueList = (PairList) GameData.valueStoreV.get(GameData.scratchId);
                                }
                                // currentId does not change during the walk, so each member's list
                                // receives the activating sprite's ID.
                                valueList.indexFor(GameData.currentId);
                            }
                        }
                        SpriteManager.groupRefCounts[167]--;
                        if (SpriteManager.groupRefCounts[167] < 0) {
                            SpriteManager.groupRefCounts[167] = 0;
                        }
                        group = SpriteManager.groups[167];
                        SpriteManager.groupRefCounts[167]++;
                        for (int m = 0; m < group.size; m++) {
                            if (group.data[m] != -1 && !spriteManager.getSprite(group.data[m]).isFinished()) {
                                GameData.scratchId = group.data[m];
                                Achievements.updateBlueProgress(GameData.scratchId);
                            }
                        }
                        SpriteManager.groupRefCounts[167]--;
                        if (SpriteManager.groupRefCounts[167] < 0) {
                            SpriteManager.groupRefCounts[167] = 0;
                        }
                        // effectStore for the activating sprite rises by 2880 and the result is
                        // copied to valueStoreL. From the 0 that initSprite type 167 seeds, the
                        // first pass gives 2880 and sets itemStore to 0. The second gives 5760,
                        // and every later pass sets itemStore to 2880.
                        ResourceManager.intPool.add((TimedValue) GameData.effectStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.effectStore.get(GameData.currentId)).value + 2880)));
                        ResourceManager.intPool.add((TimedValue) GameData.valueStoreL.put(GameData.currentId, ResourceManager.obtainIntItem().timed(((TimedValue) GameData.effectStore.get(GameData.currentId)).value)));
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 8640, true);
                        Achievements.showRingEffect(GameData.currentId);
                        // The sprite is fetched again after showRingEffect, so setEnabled works on
                        // the activating sprite whatever that call left in GameData.sprite.
                        GameData.sprite = spriteManager.getSprite(GameData.currentId);
                        GameBridge.setEnabled(GameData.sprite, false);
                        if (((TimedValue) GameData.effectStore.get(GameData.currentId)).value == 2880L) {
                            ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(0)));
                        } else {
                            ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(GameData.currentId, ResourceManager.obtainIntItem().timed(2880)));
                        }
                        break;
                    }
                    case 169:
                        // Values 169, 171, 172 and 173 differ only in the value passed to
                        // placeObjectIfChanged: 8640, 11520, 17280 and 2880.
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 8640, true);
                        GameBridge.placeAndReset(spriteManager, GameData.sprite, 2, true);
                        break;
                    case 170:
                        // Parameter 1 is half of the width less half of the overlayStore value. A
                        // width of 400 and a stored value of 100 give 200 - 50 = 150.
                        spriteManager.getSpriteLayer(GameData.currentId).setParam(0, 1, (int) (2880L * SessionTimes.getSpriteWidth(spriteManager, GameData.currentId) / 5760L - 2880L * ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value / 5760L), false);
                        // Parameter 2 is always 0 and parameter 3 is the raw overlayStore value.
                        // initSprite type 170 seeds that value with 0, and with 0 stored parameter
                        // 1 is just half the width.
                        spriteManager.getSpriteLayer(GameData.currentId).setParam(0, 2, 0, false);
                        spriteManager.getSpriteLayer(GameData.currentId).setParam(0, 3, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value, false);
                        break;
                    case 171:
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 11520, true);
                        GameBridge.placeAndReset(spriteManager, GameData.sprite, 2, true);
                        break;
                    case 172:
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 17280, true);
                        GameBridge.placeAndReset(spriteManager, GameData.sprite, 2, true);
                        break;
                    case 173:
                        GameBridge.placeObjectIfChanged(spriteManager, GameData.sprite, 2880, true);
                        GameBridge.placeAndReset(spriteManager, GameData.sprite, 2, true);
                        break;
                    default:
                        // A value that has the flag bit but no case does nothing here beyond the
                        // dirty marking.
                        break;
                }
            }
            // Only the first value walked, which is the last one stored, marks the sprite dirty.
            // Later values are skipped through markedDirty.
            if (!markedDirty) {
                // A sprite with an empty codes array never reaches this step, so it is not marked
                // dirty.
                WorldUpdater.getInstance().markDirty(sprite_id);
                markedDirty = true;
            }
        }
        // Only these three are restored. GameData.sprite and parentId keep whatever the last case
        // left; the blocks that change parentId put it back themselves.
        GameData.currentId = previousSpriteId;
        GameData.scratchId = previousScratchId;
        GameData.currentGroup = previousGroup;
    }

    /**
     * Stores the initial values of the given sprite type.
     *
     * @param type type ID of the sprite
     * @param sprite_id ID of the sprite
     * @param sourceRegion not used
     */
    public static final void initSprite(short type, int sprite_id, MapSection sourceRegion) {
        // currentId points at the sprite while the switch runs and is put back at the end. The
        // cases themselves write through sprite_id.
        int savedId = GameData.currentId;
        GameData.currentId = sprite_id;
        // Each type seeds a fixed set of stores. Most entries are timed integers from
        // obtainIntItem, and the object each put returns goes to intPool. Types 5, 36, 62, 78, 80,
        // 93, 100, 167 and 171 also store new PairLists bound to hostView; the runSpriteActions
        // cases that cast those stores to PairList depend on that.
        switch (type) {
            case 1:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 5: {
                GameData.overlayStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            }
            case 15:
                // Type 15 starts resultStore at 5760, twice the 2880 used elsewhere.
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(5760)));
                break;
            case 25:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 32:
                // Type 32 seeds thirteen stores. valueStoreV starts at -2880 and the other twelve
                // at 0. clearSprite type 32 removes the same thirteen.
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.valueStoreV.put(sprite_id, ResourceManager.obtainIntItem().timed(-2880)));
                ResourceManager.intPool.add((TimedValue) GameData.effectStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.columnStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.rowStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.tileStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.boardStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.scoreStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 34:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(2880)));
                break;
            case 36: {
                // Type 36 mixes both kinds of entry: resultStore, columnStore and rowStore are
                // timed values, while sceneStore, valueStoreV and itemStore are the three lists
                // that runSpriteActions value 36 links children into.
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(2880)));
                GameData.sceneStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.valueStoreV.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.itemStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                ResourceManager.intPool.add((TimedValue) GameData.columnStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.rowStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            }
            case 37:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                // Type 37 starts sceneStore at 576000 and its other three stores at 0.
                // runSpriteActions value 37 later writes a y into resultStore.
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(576000)));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 46:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 49:
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 50:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 60:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(2880)));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 62: {
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                GameData.timerStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                break;
            }
            case 63:
                ResourceManager.intPool.add((TimedValue) GameData.valueStoreV.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                // Type 63 starts effectStore at 2880. runSpriteActions value 122 sets it to 0 for
                // live members of group 63.
                ResourceManager.intPool.add((TimedValue) GameData.effectStore.put(sprite_id, ResourceManager.obtainIntItem().timed(2880)));
                ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 66:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 72:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 78: {
                // Type 78 seeds more stores than any other type: four timed values, eight
                // PairLists, then four more timed values, with stateStore starting at 2880.
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(28800)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(57600)));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                GameData.effectStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.columnStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.cellStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.boardStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.layerStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.pathStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.targetStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.linkStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                ResourceManager.intPool.add((TimedValue) GameData.stateStore.put(sprite_id, ResourceManager.obtainIntItem().timed(2880)));
                ResourceManager.intPool.add((TimedValue) GameData.counterStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.flagStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.phaseStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            }
            case 80: {
                // Type 80 stores lists in valueStoreV, itemStore and rowStore, and timed values in
                // the other four stores, with resultStore starting at 28800.
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(28800)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                GameData.valueStoreV.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.itemStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.rowStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            }
            case 85:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 92:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 93: {
                // Type 93 starts resultStore at 0, which runSpriteActions value 93 uses as its
                // child counter. sceneStore and valueStoreV hold the lists for children 95 and 96.
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                GameData.sceneStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.valueStoreV.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                break;
            }
            case 99:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 100: {
                // Type 100 stores only lists: overlayStore receives child 101 in runSpriteActions
                // value 100, and sceneStore is created empty.
                GameData.overlayStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                GameData.sceneStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                break;
            }
            case 113:
                ResourceManager.intPool.add((TimedValue) GameData.columnStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.rowStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 123:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 157:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 158:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 162:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 166:
                ResourceManager.intPool.add((TimedValue) GameData.valueStoreL.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 167: {
                // Type 167 starts resultStore, sceneStore, itemStore and layerStore at -2880.
                // effectStore starts at 0, and runSpriteActions value 167 raises it by 2880 each
                // pass.
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(-2880)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(2880)));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.put(sprite_id, ResourceManager.obtainIntItem().timed(-2880)));
                GameData.valueStoreV.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                ResourceManager.intPool.add((TimedValue) GameData.effectStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(sprite_id, ResourceManager.obtainIntItem().timed(-2880)));
                GameData.rowStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.tileStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                GameData.scoreStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                ResourceManager.intPool.add((TimedValue) GameData.layerStore.put(sprite_id, ResourceManager.obtainIntItem().timed(-2880)));
                break;
            }
            case 170:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.put(sprite_id, ResourceManager.obtainIntItem().timed(0)));
                break;
            case 171: {
                // Type 171 stores only an empty list in overlayStore.
                GameData.overlayStore.put(sprite_id, new PairList(CupidGameScreen.instance.hostView));
                break;
            }
            default:
                // A type without a case stores nothing, and clearSprite has no case for it either.
                break;
        }
        GameData.currentId = savedId;
    }

    /**
     * Reads a packed level map and spawns one sprite per record, returning the IDs in record
     * order. Index 0 holds the sprite count and sizes the result. Records follow from index 1,
     * each led by a type short: type 0 spans 3 shorts, type 2 spans 7 and type 3 spans 8. More
     * records than the count overrun the array; fewer leave trailing 0 entries.
     */
    public static int[] parseSpriteIds(short[] collection_data) {

        int[] sprite_collection;

        // A map shorter than 3 shorts gives an empty array, so a map with only a count spawns
        // nothing.
        if (collection_data.length < 3) {
            sprite_collection = new int[0];
        } else {
            sprite_collection = new int[collection_data[0]];

            int current_collection_definition_position = 1;
            int collectionPos = 0;
            // The loop stops only at the end of the array. A record cut short there reads past the
            // end and throws, and any type other than 0, 2 or 3 reaches the RuntimeException
            // below.
            while (current_collection_definition_position < collection_data.length) {
                switch (collection_data[current_collection_definition_position]) {
                    case 0:  // sprite from frames only
                        // A type-0 record is [0, objectId, flag]. The flag is turned into a
                        // boolean even though spawnSimple ignores it.
                        sprite_collection[collectionPos++] = SceneController.spawnSimple(collection_data[current_collection_definition_position + 1], collection_data[current_collection_definition_position + 2] == 1);
                        current_collection_definition_position += 3;
                        break;
                    case 2:  // positioned sprite with a path table
                        // Offsets are multiplied by 2880 as ints; the largest short, 32767, gives
                        // 94368960, which still fits. For example [2, 5, 10, 20, 0, 1, 1] spawns
                        // object 5 at 28800, 57600, 0 with mode on and wave table 19 applied.
                        sprite_collection[collectionPos++] = SceneController.spawnSpriteWithFlags(collection_data[current_collection_definition_position + 1], collection_data[current_collection_definition_position + 2] * 2880, // offset_x
                                collection_data[current_collection_definition_position + 3] * 2880, // offset_y
                                collection_data[current_collection_definition_position + 4] * 2880, // offset_z
                                collection_data[current_collection_definition_position + 5] == 1, // mode
                                collection_data[current_collection_definition_position + 6] == 1); // wave table
                        current_collection_definition_position += 7;
                        break;
                    case 3:  // positioned sprite with a priority
                        // A type-3 record has a priority after movable. For example [3, 8, 10, 20,
                        // 0, 0, 2, 1] spawns object 8 at 28800, 57600, 0, not movable, with
                        // priority 2 and wave table 20.
                        sprite_collection[collectionPos++] = SceneController.spawnSprite(collection_data[current_collection_definition_position + 1], collection_data[current_collection_definition_position + 2] * 2880, // offset_x
                                collection_data[current_collection_definition_position + 3] * 2880, // offset_y
                                collection_data[current_collection_definition_position + 4] * 2880, // offset_z
                                collection_data[current_collection_definition_position + 5] == 1, // movable
                                collection_data[current_collection_definition_position + 6], // priority
                                collection_data[current_collection_definition_position + 7] == 1); // wave table
                        current_collection_definition_position += 8;
                        break;
                    default:
                        // Sprites already spawned for earlier records are not removed here before
                        // the exception leaves the method.
                        throw new RuntimeException("Error: Invalid sprite collection definition");
                }
            }
        }
        return sprite_collection;
    }

    /**
     * Builds stage 5 the same way as stage 6, but from level 5. In its first pass, position 8 gets
     * an itemStore entry instead of a wave table, and actions run for positions 0 to 14.
     */
    public static final void loadStage5() {
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        spriteManager.setLevel(Levels.load(5));
        GameBridge.setViewport(800, 480);
        GameBridge.setState(-1);
        GameBridge.scrollTo(spriteManager, 0);
        GameBridge.scrollToY(spriteManager, 0);
        int ids[] = parseSpriteIds(GameData.levelMaps[5]);

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            switch (i) {
                case 6:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[32]);
                    break;
                case 8:
                    // Position 8 gets a timed 2880 in itemStore. This is the same entry
                    // spawnSprite stores for object 38 when animated is true.
                    ResourceManager.intPool.add((TimedValue) GameData.itemStore.put(GameData.scratchId, ResourceManager.obtainIntItem().timed(2880)));
                    break;
                case 12:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[33]);
                    break;
                case 13:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[34]);
                    break;
                case 14:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[35]);
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            // Only positions 0 to 14 run actions; later positions are created but not run.
            if (i >= 0 && i <= 14) {
                runSpriteActions(GameData.scratchId);
            }
        }
        CupidGameScreen.instance.resetTimer();
    }

    /**
     * Removes the values stored for the given sprite type.
     *
     * @param type type ID of the sprite
     * @param sprite_id ID of the sprite
     * @param sourceRegion not used
     */
    public static final void clearSprite(short type, int sprite_id, MapSection sourceRegion) {
        // Mirrors initSprite for each type. Removed scalars return to the matrix pool, and
        // removed lists are simply dropped. The two switches must stay matched store for store, or
        // pooled items leak or lists are pooled as timed values.
        switch (type) {
            // Unlike initSprite, this method leaves currentId alone. Every case uses sprite_id
            // directly.
            case 1:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                break;
            case 5: {
                // Type 5 keeps a list in overlayStore, so that entry is only removed, while its
                // sceneStore value goes back to intPool.
                GameData.overlayStore.remove(sprite_id);
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                break;
            }
            case 15:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 25:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                break;
            case 32:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.valueStoreV.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.effectStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.itemStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.columnStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.rowStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.tileStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.boardStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.scoreStore.remove(sprite_id));
                break;
            case 34:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 36: {
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                // The three lists of type 36 are dropped, and its three timed values are returned
                // to intPool.
                GameData.sceneStore.remove(sprite_id);
                GameData.valueStoreV.remove(sprite_id);
                GameData.itemStore.remove(sprite_id);
                ResourceManager.intPool.add((TimedValue) GameData.columnStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.rowStore.remove(sprite_id));
                break;
            }
            case 37:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.remove(sprite_id));
                break;
            case 46:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 49:
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                break;
            case 50:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 60:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.remove(sprite_id));
                break;
            case 62: {
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                GameData.timerStore.remove(sprite_id);
                break;
            }
            case 63:
                ResourceManager.intPool.add((TimedValue) GameData.valueStoreV.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.effectStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.itemStore.remove(sprite_id));
                break;
            case 66:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 72:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 78: {
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.timerStore.remove(sprite_id));
                // For type 78 the eight list stores are dropped and the eight timed stores around
                // them are pooled, matching the order initSprite uses.
                GameData.effectStore.remove(sprite_id);
                GameData.columnStore.remove(sprite_id);
                GameData.cellStore.remove(sprite_id);
                GameData.boardStore.remove(sprite_id);
                GameData.layerStore.remove(sprite_id);
                GameData.pathStore.remove(sprite_id);
                GameData.targetStore.remove(sprite_id);
                GameData.linkStore.remove(sprite_id);
                ResourceManager.intPool.add((TimedValue) GameData.stateStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.counterStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.flagStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.phaseStore.remove(sprite_id));
                break;
            }
            case 80: {
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                GameData.valueStoreV.remove(sprite_id);
                GameData.itemStore.remove(sprite_id);
                GameData.rowStore.remove(sprite_id);
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.remove(sprite_id));
                break;
            }
            case 85:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                break;
            case 92:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                break;
            case 93: {
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                GameData.sceneStore.remove(sprite_id);
                GameData.valueStoreV.remove(sprite_id);
                break;
            }
            case 99:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                break;
            case 100: {
                // Type 100 holds only lists, so nothing goes to intPool.
                GameData.overlayStore.remove(sprite_id);
                GameData.sceneStore.remove(sprite_id);
                break;
            }
            case 113:
                ResourceManager.intPool.add((TimedValue) GameData.columnStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.rowStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.remove(sprite_id));
                break;
            case 123:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 157:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 158:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                break;
            case 162:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                break;
            case 166:
                ResourceManager.intPool.add((TimedValue) GameData.valueStoreL.remove(sprite_id));
                break;
            case 167: {
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.sceneStore.remove(sprite_id));
                // For type 167, valueStoreV, rowStore and scoreStore are lists and are dropped.
                // The other eight entries are pooled.
                GameData.valueStoreV.remove(sprite_id);
                ResourceManager.intPool.add((TimedValue) GameData.effectStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.itemStore.remove(sprite_id));
                GameData.rowStore.remove(sprite_id);
                ResourceManager.intPool.add((TimedValue) GameData.cellStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.tileStore.remove(sprite_id));
                GameData.scoreStore.remove(sprite_id);
                ResourceManager.intPool.add((TimedValue) GameData.layerStore.remove(sprite_id));
                break;
            }
            case 170:
                ResourceManager.intPool.add((TimedValue) GameData.resultStore.remove(sprite_id));
                ResourceManager.intPool.add((TimedValue) GameData.overlayStore.remove(sprite_id));
                break;
            case 171: {
                // Type 171's single list is dropped without pooling.
                GameData.overlayStore.remove(sprite_id);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds stage 4 from level 4 with an 800 by 480 viewport. Wave tables 30 and 31 go to
     * positions 5 and 6, the same tables spawnSprite gives objects 30 and 31, and actions run for
     * positions 0 to 6.
     */
    public static final void loadStage4() {
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        spriteManager.setLevel(Levels.load(4));
        GameBridge.setViewport(800, 480);
        GameBridge.setState(-1);
        GameBridge.scrollTo(spriteManager, 0);
        GameBridge.scrollToY(spriteManager, 0);
        int ids[] = parseSpriteIds(GameData.levelMaps[4]);

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            switch (i) {
                case 5:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[30]);
                    break;
                case 6:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[31]);
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            if (i >= 0 && i <= 6) {
                runSpriteActions(GameData.scratchId);
            }
        }
        CupidGameScreen.instance.resetTimer();
    }

    /**
     * Builds stage 3 from level 3. Wave tables 24 to 29 go to positions 2, 4, 5, 7, 9 and 10, and
     * actions run for positions 0 to 10. Positions 3, 6 and 8 keep whatever their spawn method
     * applied.
     */
    public static final void loadStage3() {
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        spriteManager.setLevel(Levels.load(3));
        GameBridge.setViewport(800, 480);
        GameBridge.setState(-1);
        GameBridge.scrollTo(spriteManager, 0);
        GameBridge.scrollToY(spriteManager, 0);
        int ids[] = parseSpriteIds(GameData.levelMaps[3]);

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            switch (i) {
                case 2:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[24]);
                    break;
                case 4:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[25]);
                    break;
                case 5:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[26]);
                    break;
                case 7:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[27]);
                    break;
                case 9:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[28]);
                    break;
                case 10:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[29]);
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            if (i >= 0 && i <= 10) {
                runSpriteActions(GameData.scratchId);
            }
        }
        CupidGameScreen.instance.resetTimer();
    }

    /**
     * Builds stage 2 from level 2. Wave tables 20 to 23 go to positions 1 to 4, the tables
     * spawnSprite uses for objects 8 to 11, and actions run for positions 0 to 7.
     */
    public static final void loadStage2() {
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        spriteManager.setLevel(Levels.load(2));
        GameBridge.setViewport(800, 480);
        GameBridge.setState(-1);
        GameBridge.scrollTo(spriteManager, 0);
        GameBridge.scrollToY(spriteManager, 0);
        int ids[] = parseSpriteIds(GameData.levelMaps[2]);

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            switch (i) {
                case 1:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[20]);
                    break;
                case 2:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[21]);
                    break;
                case 3:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[22]);
                    break;
                case 4:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[23]);
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            if (i >= 0 && i <= 7) {
                runSpriteActions(GameData.scratchId);
            }
        }
        CupidGameScreen.instance.resetTimer();
    }

    /**
     * Builds stage 1 from level 1 with an 800 by 800 viewport. Wave table 19 goes to position 2,
     * and actions run for positions 0 to 3.
     */
    public static final void loadStage1() {
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        spriteManager.setLevel(Levels.load(1));
        GameBridge.setViewport(800, 800);
        GameBridge.setState(-1);
        GameBridge.scrollTo(spriteManager, 0);
        GameBridge.scrollToY(spriteManager, 0);
        int ids[] = parseSpriteIds(GameData.levelMaps[1]);

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            switch (i) {
                case 2:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[19]);
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            // The case labels select positions 0 to 3, the same selection the other loaders make
            // with a range test.
            switch (i) {
                case 0:
                case 1:
                case 2:
                case 3:
                    runSpriteActions(GameData.scratchId);
                    break;
                default:
                    break;
            }
        }
        CupidGameScreen.instance.resetTimer();
    }

    /**
     * Builds stage 0. Unlike the other loaders it does not call setLevel, so the level already in
     * hostView stays. Wave table 18 goes to position 1, and actions run only for positions 0 and
     * 1.
     */
    public static final void loadStage0() {
        SpriteManager spriteManager = CupidGameScreen.instance.hostView;
        GameBridge.setViewport(800, 800);
        // The state passed here differs from the -1 that every other stage loader passes.
        GameBridge.setState(0xff000000);
        GameBridge.scrollTo(spriteManager, 0);
        GameBridge.scrollToY(spriteManager, 0);
        int ids[] = parseSpriteIds(GameData.levelMaps[0]);

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            switch (i) {
                case 1:
                    spriteManager.getSpriteLayer(GameData.scratchId).apply(GameData.waveTables[18]);
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < ids.length; i++) {
            GameData.scratchId = ids[i];
            GameData.currentId = GameData.scratchId;
            switch (i) {
                case 0:
                    // Position 0 only runs its actions. Position 1 runs them and then gets the
                    // extra step below.
                    runSpriteActions(GameData.scratchId);
                    break;
                case 1:
                    runSpriteActions(GameData.scratchId);
                    // After its actions run, the sprite at position 1 is disabled. currentId still holds
                    // that sprite because runSpriteActions restores it.
                    GameData.sprite = spriteManager.getSprite(GameData.currentId);
                    GameBridge.setEnabled(GameData.sprite, false);
                    break;
                default:
                    break;
            }
        }
        CupidGameScreen.instance.resetTimer();
    }
}
