/*
 * Collects (sprite index, order) pairs through appendOrder. When the Timed update runs, it walks
 * them in arrival order and tests each sprite's codes against its order to pick one or more
 * branches. The branches apply Effects calls to the live members of fixed SpriteManager groups,
 * rewrite per-sprite values in the GameData stores, and place, disable, queue removal of or spawn
 * sprites through GameBridge and the host view. Steps pass state to each other through static
 * GameData fields, chiefly currentId, scratchId, parentId and sprite, which the branches read and
 * write. Orders must be appended before updateScreen runs, and the buffer is emptied once the
 * queued pairs are handled.
 */
package app.engine;

import app.CupidGameScreen;
import app.SceneController;
import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.IntList;
import app.cache.MapSection;
import app.cache.PairList;
import app.cache.SessionTimes;
import app.cache.Timed;
import app.cache.value.TimedValue;
import platforms.render.ResourceManager;

/**
 * The dispatcher acts as a Timed singleton that defers sprite orders until updateScreen. It never
 * pauses, and isPaused always returns false, so it is never treated as expired.
 */
public class OpcodeDispatcher implements Timed {
    /**
     * The one shared instance, so orders from every caller land in the same buffer.
     */
    public static final OpcodeDispatcher INSTANCE = new OpcodeDispatcher();
    // Pairs of (sprite index, order) queued until the next update
    private IntList buffer = new IntList();

    /**
     * Private so that INSTANCE remains the only dispatcher.
     */
    private OpcodeDispatcher() {
    }

    /**
     * The body is empty, so a pause request changes nothing and isPaused keeps returning false.
     */
    @Override
    public void setPaused(boolean paused) {
    }

    /**
     * Stores the sprite as its index in the host view rather than as a reference, followed by the
     * order. Each call grows the buffer by two entries, which keeps an index at every even
     * position. The index is resolved here, at append time, and updateScreen looks the sprite up
     * again from that index.
     */
    public void appendOrder(MapSection sprite, int order) {
        this.buffer.add(CupidGameScreen.instance.hostView.indexOfSprite(sprite));
        this.buffer.add(order);
    }

    @Override
    public boolean isPaused() {
        // Constant false, whatever setPaused was last called with.
        return false;
    }

    /**
     * elapsed is not read: each call processes whatever pairs are buffered, however much time has
     * passed.
     */
    @Override
    public void updateScreen(long elapsed) {
        SpriteManager host = CupidGameScreen.instance.hostView;
        // count and data are read once before the loop, so only the pairs present when the update
        // begins are visited, even if appendOrder is reached during a branch.
        int count = buffer.count;
        int[] data = buffer.data;
        // Each pair is handled on its own. scratchId and currentId are written to the shared GameData fields
        // because the effect calls and later branches read the current sprite through currentId. Branches
        // are not exclusive: a sprite holding several codes can fire more than one branch for the
        // same order.
        for (int i = 0; i < count; i += 2) {
            // Both fields start as the dispatched index. scratchId is then reused for each group
            // member, while currentId keeps naming the dispatched sprite.
            GameData.scratchId = data[i];
            GameData.currentId = GameData.scratchId;
            int order = data[i + 1];
            // The local sprite is fetched once per pair. Every hasCode test below therefore checks
            // the dispatched sprite, even after branches reassign GameData.sprite or, in the code
            // 171 branch, temporarily move currentId to a new child. A pair that matches no code
            // and order combination produces no effect.
            MapSection sprite = host.getSprite(GameData.currentId);
            if (sprite.hasCode((short) 64) && order == 2) {
                // The group's reference count is raised for the length of the walk and lowered
                // after it, with a floor of zero. For example, a count of -1 goes to 0 and back to
                // -1, and the clamp then sets it to 0.
                IntList group = SpriteManager.groups[78];
                SpriteManager.groupRefCounts[78]++;
                for (int k = 0; k < group.size; k++) {
                    // Entries of -1 are empty slots in the group and are skipped. Sprites whose
                    // isPaused returns true are skipped as well, so only live members receive
                    // the effect.
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        // scratchId is overwritten with each member index, but the value passed is always
                        // read from overlayStore at currentId, the sprite that triggered the order.
                        Effects.applyPressEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[78]--;
                if (SpriteManager.groupRefCounts[78] < 0) {
                    SpriteManager.groupRefCounts[78] = 0;
                }
            }
            // The same walk over group 78 as the code 64 branch, but calling applyReleaseEffect. A
            // sprite holding both 64 and 65 gets both effects for one order 2, press first.
            if (sprite.hasCode((short) 65) && order == 2) {
                IntList group = SpriteManager.groups[78];
                SpriteManager.groupRefCounts[78]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        Effects.applyReleaseEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[78]--;
                if (SpriteManager.groupRefCounts[78] < 0) {
                    SpriteManager.groupRefCounts[78] = 0;
                }
            }
            // resultStore at currentId picks the target. Exactly 5760 sends applyFullEffect to
            // group 80. Any other value, such as 2880 or 5761, sends applyPartialEffect to group
            // 78. Both paths pass the dispatched sprite's overlayStore value.
            if (sprite.hasCode((short) 66) && order == 30) {
                if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 5760) {
                    IntList group = SpriteManager.groups[80];
                    SpriteManager.groupRefCounts[80]++;
                    for (int k = 0; k < group.size; k++) {
                        if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                            GameData.scratchId = group.data[k];
                            Effects.applyFullEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                        }
                    }
                    SpriteManager.groupRefCounts[80]--;
                    if (SpriteManager.groupRefCounts[80] < 0) {
                        SpriteManager.groupRefCounts[80] = 0;
                    }
                } else {
                    IntList group = SpriteManager.groups[78];
                    SpriteManager.groupRefCounts[78]++;
                    for (int k = 0; k < group.size; k++) {
                        if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                            GameData.scratchId = group.data[k];
                            Effects.applyPartialEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                        }
                    }
                    SpriteManager.groupRefCounts[78]--;
                    if (SpriteManager.groupRefCounts[78] < 0) {
                        SpriteManager.groupRefCounts[78] = 0;
                    }
                }
            }
            // Identical to the order 30 branch, so a code 66 sprite reacts the same way to order
            // 32. The resultStore test is evaluated separately for each order.
            if (sprite.hasCode((short) 66) && order == 32) {
                if (((TimedValue) GameData.resultStore.get(GameData.currentId)).value == 5760) {
                    IntList group = SpriteManager.groups[80];
                    SpriteManager.groupRefCounts[80]++;
                    for (int k = 0; k < group.size; k++) {
                        if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                            GameData.scratchId = group.data[k];
                            Effects.applyFullEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                        }
                    }
                    SpriteManager.groupRefCounts[80]--;
                    if (SpriteManager.groupRefCounts[80] < 0) {
                        SpriteManager.groupRefCounts[80] = 0;
                    }
                } else {
                    IntList group = SpriteManager.groups[78];
                    SpriteManager.groupRefCounts[78]++;
                    for (int k = 0; k < group.size; k++) {
                        if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                            GameData.scratchId = group.data[k];
                            Effects.applyPartialEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                        }
                    }
                    SpriteManager.groupRefCounts[78]--;
                    if (SpriteManager.groupRefCounts[78] < 0) {
                        SpriteManager.groupRefCounts[78] = 0;
                    }
                }
            }
            // Targets group 80 rather than 78, calls applyGroupEffect, and is not gated by any
            // resultStore test.
            if (sprite.hasCode((short) 68) && order == 2) {
                IntList group = SpriteManager.groups[80];
                SpriteManager.groupRefCounts[80]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        Effects.applyGroupEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[80]--;
                if (SpriteManager.groupRefCounts[80] < 0) {
                    SpriteManager.groupRefCounts[80] = 0;
                }
            }
            // Walks group 78 as the code 64 branch does, but calls applyToggleEffect with the
            // dispatched sprite's overlayStore value.
            if (sprite.hasCode((short) 70) && order == 2) {
                IntList group = SpriteManager.groups[78];
                SpriteManager.groupRefCounts[78]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        Effects.applyToggleEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[78]--;
                if (SpriteManager.groupRefCounts[78] < 0) {
                    SpriteManager.groupRefCounts[78] = 0;
                }
            }
            // The dispatched sprite is placed before the group 78 walk. Orders 31 and 33 differ
            // only in the value passed to placeObject: 26 here and 27 below.
            if (sprite.hasCode((short) 72) && order == 31) {
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeObject(host, GameData.sprite, 26);
                IntList group = SpriteManager.groups[78];
                SpriteManager.groupRefCounts[78]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        Effects.applyPartialEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[78]--;
                if (SpriteManager.groupRefCounts[78] < 0) {
                    SpriteManager.groupRefCounts[78] = 0;
                }
            }
            if (sprite.hasCode((short) 72) && order == 33) {
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeObject(host, GameData.sprite, 27);
                IntList group = SpriteManager.groups[78];
                SpriteManager.groupRefCounts[78]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        Effects.applyPartialEffect(GameData.scratchId, ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[78]--;
                if (SpriteManager.groupRefCounts[78] < 0) {
                    SpriteManager.groupRefCounts[78] = 0;
                }
            }
            // Every live member of group 36 has its columnStore value lowered by 2880, with no
            // floor: 8640 becomes 5760, and 2000 becomes -880. The dispatched sprite is placed
            // with 28 and disabled only after the walk.
            if (sprite.hasCode((short) 75) && order == 2) {
                IntList group = SpriteManager.groups[36];
                SpriteManager.groupRefCounts[36]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        // Each pooled value replaced in columnStore is handed back to intPool
                        // through the return value of put. The new value is the old value minus
                        // 2880.
                        ResourceManager.intPool.release((TimedValue) GameData.columnStore.put(GameData.scratchId, ResourceManager.obtainIntItem().set(((TimedValue) GameData.columnStore.get(GameData.scratchId)).value - 2880)));
                    }
                }
                SpriteManager.groupRefCounts[36]--;
                if (SpriteManager.groupRefCounts[36] < 0) {
                    SpriteManager.groupRefCounts[36] = 0;
                }
                // The sprite is fetched by currentId, not scratchId, because scratchId now holds
                // the last group member visited.
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeObject(host, GameData.sprite, 28);
                GameBridge.setEnabled(GameData.sprite, false);
            }
            // The same columnStore decrement as the code 75 branch, but the sprite is placed with
            // 2 and stays enabled.
            if (sprite.hasCode((short) 76) && order == 35) {
                IntList group = SpriteManager.groups[36];
                SpriteManager.groupRefCounts[36]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        ResourceManager.intPool.release((TimedValue) GameData.columnStore.put(GameData.scratchId, ResourceManager.obtainIntItem().set(((TimedValue) GameData.columnStore.get(GameData.scratchId)).value - 2880)));
                    }
                }
                SpriteManager.groupRefCounts[36]--;
                if (SpriteManager.groupRefCounts[36] < 0) {
                    SpriteManager.groupRefCounts[36] = 0;
                }
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeObject(host, GameData.sprite, 2);
            }
            // overlayStore at currentId is set to 2880 whatever it held before, and the replaced
            // entry goes back to intPool before the sprite is placed with 47.
            if (sprite.hasCode((short) 85) && order == 29) {
                ResourceManager.intPool.release((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().set(2880)));
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeAndReset(host, GameData.sprite, 47, true);
            }
            // Orders 47 and 48 only queue the sprite's removal; no stored value is reset first.
            if (sprite.hasCode((short) 85) && order == 47) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
            }
            // Like order 29, but placement uses 48 and an extra sprite is added to the host.
            if (sprite.hasCode((short) 85) && order == 46) {
                ResourceManager.intPool.release((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().set(2880)));
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeAndReset(host, GameData.sprite, 48, true);
                // The index that addSprite returns is discarded, so nothing here links the new
                // sprite to the dispatched one. It is positioned at the view's current x and y.
                host.addSprite(MapSection.createPositioned(GameData.spriteFrames[129], 136, 49, 20, 20, SessionTimes.getViewX(host), SessionTimes.getViewY(host), Integer.MAX_VALUE, null, false));
            }
            if (sprite.hasCode((short) 85) && order == 48) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
            }
            // Orders 6 and 22 both lead to the same refreshState call for code 128.
            if (sprite.hasCode((short) 128) && order == 6) {
                Effects.refreshState(GameData.currentId);
            }
            if (sprite.hasCode((short) 128) && order == 22) {
                Effects.refreshState(GameData.currentId);
            }
            if (sprite.hasCode((short) 130) && order == 50) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
            }
            // Code 138 places the sprite with 53 on order 34 and queues its removal on order 54.
            if (sprite.hasCode((short) 138) && order == 34) {
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeObject(host, GameData.sprite, 53);
            }
            if (sprite.hasCode((short) 138) && order == 54) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
            }
            // Orders 23, 24 and 25 all queue removal for a code 139 sprite.
            if (sprite.hasCode((short) 139) && order == 23) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
            }
            if (sprite.hasCode((short) 139) && order == 25) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
            }
            if (sprite.hasCode((short) 139) && order == 24) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
            }
            // previous is read before the overwrite, so handleRoomAction(11) fires only on a real
            // change. A previous 2880 reset to 0 triggers it; a previous 0 does not.
            // refreshOverlay runs in both cases.
            if (sprite.hasCode((short) 140) && order == 6) {
                int previous = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                ResourceManager.intPool.release((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().set(0)));
                if (previous != 0) {
                    CupidGameScreen.instance.handleRoomAction(11, GameData.currentId);
                }
                Effects.refreshOverlay(GameData.currentId);
            }
            // Mirrors order 6 with 2880 as the target. A previous 0 triggers handleRoomAction; a
            // previous 2880 does not.
            if (sprite.hasCode((short) 140) && order == 22) {
                int previous = ((TimedValue) GameData.overlayStore.get(GameData.currentId)).value;
                ResourceManager.intPool.release((TimedValue) GameData.overlayStore.put(GameData.currentId, ResourceManager.obtainIntItem().set(2880)));
                if (previous != 2880) {
                    CupidGameScreen.instance.handleRoomAction(11, GameData.currentId);
                }
                Effects.refreshOverlay(GameData.currentId);
            }
            // Order 55 places a code 142 sprite with 56 and does nothing else.
            if (sprite.hasCode((short) 142) && order == 55) {
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeObject(host, GameData.sprite, 56);
            }
            // Order 2 only disables a code 169 sprite; removal waits for order 36.
            if (sprite.hasCode((short) 169) && order == 2) {
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.setEnabled(GameData.sprite, false);
            }
            // Removal is queued first, yet flagStore at currentId is still read for each group 170
            // member, so the value passed comes from the sprite whose removal was just queued.
            if (sprite.hasCode((short) 169) && order == 36) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
                IntList group = SpriteManager.groups[170];
                SpriteManager.groupRefCounts[170]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        Effects.applyLinkedValue(GameData.scratchId, ((TimedValue) GameData.flagStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[170]--;
                if (SpriteManager.groupRefCounts[170] < 0) {
                    SpriteManager.groupRefCounts[170] = 0;
                }
            }
            if (sprite.hasCode((short) 171) && order == 2) {
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.placeObject(host, GameData.sprite, 59);
                // addSprite returns the child's index. The child is used both as the new currentId and scratchId
                // and to link it to its parent below.
                int childIndex = host.addSprite(MapSection.createPositioned(GameData.spriteFrames[128], 172, 2, 52, 52, SessionTimes.getViewX(host), SessionTimes.getViewY(host), Integer.MAX_VALUE, null, false));
                // Save the current sprite indices while the new child sprite is set up
                int savedId = GameData.currentId;
                int savedParent = GameData.parentId;
                int savedScratchId = GameData.scratchId;
                // The child runs its own sprite logic with currentId as itself and parentId as its parent. Any
                // code reached from runSpriteActions that reads these globals sees the child, not
                // the sprite being dispatched.
                GameData.parentId = GameData.currentId;
                GameData.currentId = childIndex;
                GameData.scratchId = childIndex;
                SceneController.runSpriteActions(childIndex);
                // GameData.sprite is read again after runSpriteActions so that it names the child,
                // whatever that call left in the shared field. The centering below computes
                // parentX + parentW/2 - childW/2 + 2880 in long arithmetic, so 2880 times a width
                // cannot overflow int. For example, parentX 10000, parentW 5760 and childW 2880
                // give 10000 + 2880 - 1440 + 2880 = 14320. Division truncates odd widths.
                GameData.sprite = host.getSprite(GameData.currentId);
                // Center the child on its parent
                GameBridge.setPosition(GameData.sprite,
                        (int) (SessionTimes.getSpriteX(host, GameData.parentId) + 2880L * SessionTimes.getSpriteWidth(host, GameData.parentId) / 5760L - 2880L * SessionTimes.getSpriteWidth(host, GameData.currentId) / 5760L
                        + 2880L),
                        (int) (SessionTimes.getSpriteY(host, GameData.parentId) + 2880L * SessionTimes.getSpriteHeight(host, GameData.parentId) / 5760L - 2880L * SessionTimes.getSpriteHeight(host, GameData.currentId) / 5760L
                        + 2880L));
                // Same unit as the centering: 2880 appears to be half of 5760, so the parent's
                // depth is offset by that half before being placed on the child.
                GameBridge.placeObjectIfChanged(host, GameData.sprite, 2880 + SessionTimes.getSpriteDepth(host, GameData.parentId), true);
                // Here overlayStore holds a PairList at the parent index, while other branches
                // read a TimedValue from the same store at their own index. The type of an entry
                // therefore depends on which sprite it belongs to.
                PairList pairs = (PairList) GameData.overlayStore.get(GameData.parentId);
                // Copy the shared list before modifying it
                if (pairs.lockCount > 0) {
                    // The clone replaces the stored entry and is read back, so the indexFor call
                    // below works on the copy, and this code leaves the original object, whose
                    // lockCount was above zero, untouched.
                    GameData.overlayStore.put(GameData.parentId, pairs.clone());
                    pairs = (PairList) GameData.overlayStore.get(GameData.parentId);
                }
                // The value indexFor returns is not used here.
                pairs.indexFor(GameData.currentId);
                // The child gets the parent's flagStore value, and the child's previous entry goes
                // back to intPool.
                ResourceManager.intPool.release((TimedValue) GameData.flagStore.put(GameData.currentId, ResourceManager.obtainIntItem().set(((TimedValue) GameData.flagStore.get(GameData.parentId)).value)));
                // Restore the saved indices before the group loop below. That loop reads
                // soundStore and the slots at currentId, so it must see the dispatched sprite again, not
                // the child.
                GameData.currentId = savedId;
                // All three fields are restored together, including scratchId, which the child
                // setup overwrote with the child index.
                GameData.parentId = savedParent;
                GameData.scratchId = savedScratchId;
                // Worked centre for group 167: a parent x of 10000 and width of 5760 give 10000 +
                // 2880 + 2880 = 15760 as the x argument.
                IntList group = SpriteManager.groups[167];
                SpriteManager.groupRefCounts[167]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        // After the restore, currentId is the parent again. Group 167 members receive the
                        // parent's sound value and the parent's centre point, computed from x,
                        // width, y and height with the same half-extent formula.
                        Effects.attachLinked(GameData.scratchId, ((TimedValue) GameData.flagStore.get(GameData.currentId)).value,
                                (int) (SessionTimes.getSpriteX(host, GameData.currentId) + 2880L * SessionTimes.getSpriteWidth(host, GameData.currentId) / 5760L + 2880L),
                                (int) (SessionTimes.getSpriteY(host, GameData.currentId) + 2880L * SessionTimes.getSpriteHeight(host, GameData.currentId) / 5760L + 2880L));
                    }
                }
                SpriteManager.groupRefCounts[167]--;
                if (SpriteManager.groupRefCounts[167] < 0) {
                    SpriteManager.groupRefCounts[167] = 0;
                }
            }
            // Order 2 disables a code 172 sprite without removing it.
            if (sprite.hasCode((short) 172) && order == 2) {
                GameData.sprite = host.getSprite(GameData.currentId);
                GameBridge.setEnabled(GameData.sprite, false);
            }
            // After queuing removal, each live member of group 167 is disabled. GameData.sprite
            // ends up holding the last member visited, or whatever was there before if the group
            // has no live members.
            if (sprite.hasCode((short) 172) && order == 36) {
                GameBridge.queueRemoval(host, GameData.currentId, true);
                IntList group = SpriteManager.groups[167];
                SpriteManager.groupRefCounts[167]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        GameData.sprite = host.getSprite(GameData.scratchId);
                        GameBridge.setEnabled(GameData.sprite, false);
                    }
                }
                SpriteManager.groupRefCounts[167]--;
                if (SpriteManager.groupRefCounts[167] < 0) {
                    SpriteManager.groupRefCounts[167] = 0;
                }
            }
            // Each live member of group 166 receives the dispatched sprite's flagStore value.
            if (sprite.hasCode((short) 173) && order == 2) {
                IntList group = SpriteManager.groups[166];
                SpriteManager.groupRefCounts[166]++;
                for (int k = 0; k < group.size; k++) {
                    if (group.data[k] != -1 && !host.getSprite(group.data[k]).isPaused()) {
                        GameData.scratchId = group.data[k];
                        Effects.applyGroupValue(GameData.scratchId, ((TimedValue) GameData.flagStore.get(GameData.currentId)).value);
                    }
                }
                SpriteManager.groupRefCounts[166]--;
                if (SpriteManager.groupRefCounts[166] < 0) {
                    SpriteManager.groupRefCounts[166] = 0;
                }
            }
        }
        // Emptied only after every pair has run, so the next update starts from an empty buffer.
        this.buffer.clear();
    }
}
