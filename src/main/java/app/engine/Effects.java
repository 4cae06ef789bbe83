package app.engine;

import app.cache.GameBridge;
import app.cache.GameData;
import app.cache.MapSection;
import app.cache.SessionTimes;

/**
 * What contacts (ConflictResolver) and finished animations (OpcodeDispatcher) do to the sprites:
 * hits on the level's targets (tracked in SpriteTrackers.primary, hit points in resultStore),
 * arrows and armed bombs (85) against targets, shields (61) and the linked items. GameData.currentId and otherId hold
 * the pair a contact routine is called for, as ConflictResolver sets them.
 */
public final class Effects {
    /**
     * Only static members; the class is never instantiated.
     */
    private Effects() {
    }

    private static SpriteManager sprites() {
        return SpriteManager.getInstance();
    }

    /**
     * A negative id is never looked up. A paused sprite counts as having no layer, so remove, push
     * and the other calls skip it.
     */
    private static boolean hasLayer(int id) {
        MapSection s = id < 0 ? null : sprites().getSprite(id);
        return s != null && s.layer != null && !s.isPaused();
    }

    /**
     * Removal goes through GameBridge's queue and is not immediate. A sprite without a layer, or
     * paused, is left alone.
     */
    private static void remove(int id) {
        if (hasLayer(id)) {
            GameBridge.queueRemoval(sprites(), id, true);
        }
    }

    // Takes the damage (at least one point) off the target's hit points; none left beats it.
    private static void damage(int target, int amount) {
        // Sprites that are not tracked targets take no damage.
        if (!SpriteTrackers.primary.contains(target)) {
            return;
        }
        // A zero or negative amount takes 2880 off. Example: 5760 hit points and amount 0 leave
        // 2880, which is stored; 2880 and amount 0 leave 0, which defeats.
        int left = Achievements.valueOf(GameData.resultStore, target) - (amount > 0 ? amount : 2880);
        if (left <= 0) {
            Achievements.defeat(target);
        } else {
            Achievements.store(GameData.resultStore, target, left);
        }
    }

    // A pushed target is thrown back 20 px as well.
    private static void push(int target) {
        // Sets GameData.sprite as a side effect. The y is lowered by 57600, that is 20 × 2880.
        if (hasLayer(target) && SpriteTrackers.primary.contains(target)) {
            GameData.sprite = sprites().getSprite(target);
            GameBridge.setPosition(GameData.sprite, SessionTimes.getSpriteX(sprites(), target), SessionTimes.getSpriteY(sprites(), target) - 57600);
        }
    }

    // A target of the level is beaten; any other sprite hit just goes.
    private static void hitTarget(int target) {
        if (SpriteTrackers.primary.contains(target)) {
            Achievements.defeat(target);
        } else {
            remove(target);
        }
    }

    // ----- contacts with the base (group 36) -----

    public static void applyDirectHit(int id, int value) {
        damage(id, value);
    }

    public static void applyPushedHit(int id, int value) {
        damage(id, value);
        push(id);
    }

    public static void applyWideDirectHit(int id, int value) {
        damage(id, value);
    }

    public static void applyWidePushedHit(int id, int value) {
        damage(id, value);
        push(id);
    }

    // ----- arrows (77) and armed bombs (85) -----

    /**
     * An arrow (currentId = id) meets a target (otherId): the target is hit, and the arrow is used up unless it
     * is a blue one (overlayStore 2880), which flies on.
     */
    public static void triggerContact(int id, int value) {
        // The target is hit before the arrow is checked, so even a removed arrow has made its hit.
        hitTarget(GameData.otherId);
        if (Achievements.valueOf(GameData.overlayStore, id) != 2880) {
            remove(id);
        }
    }

    /**
     * An armed bomb (85) meets a target (otherId) while it goes off: the target is hit.
     */
    public static void triggerArmedContact(int id, int value) {
        hitTarget(GameData.otherId);
    }

    // ----- bombs (85) and green shields (61) -----

    /**
     * A bomb that is not ready yet picks up a shield: it becomes ready (resultStore 2880).
     */
    public static void markArmed(int id) {
        Achievements.store(GameData.resultStore, id, 2880);
    }

    public static void consumeArmed(int id) {
        remove(id);
    }

    public static void consumeReady(int id) {
        remove(id);
    }

    public static void consumeIdle(int id) {
        remove(id);
    }

    // ----- finished animations of the weapons (64-72) on the targets of codes 78 and 80 -----

    public static void applyPressEffect(int id, int value) {
        damage(id, value);
    }

    public static void applyReleaseEffect(int id, int value) {
        damage(id, value);
        push(id);
    }

    public static void applyFullEffect(int id, int value) {
        if (SpriteTrackers.primary.contains(id)) {
            Achievements.defeat(id);
        }
    }

    public static void applyPartialEffect(int id, int value) {
        // Integer halving: 5 becomes 2, and 1 or -1 become 0, which damage then turns into 2880.
        damage(id, value / 2);
    }

    public static void applyGroupEffect(int id, int value) {
        damage(id, value);
    }

    /**
     * Holds a moving target where it is, or lets a held one move on.
     */
    public static void applyToggleEffect(int id, int value) {
        // Untracked targets and sprites without a layer are not toggled.
        if (!hasLayer(id) || !SpriteTrackers.primary.contains(id)) {
            return;
        }
        // Membership in secondary is the held flag. Releasing drops it and lets moveTarget move
        // the sprite again; holding sets the offset to 0, 0.
        if (SpriteTrackers.secondary.contains(id)) {
            SpriteTrackers.secondary.discard(id);
            Achievements.moveTarget(id);
        } else {
            SpriteTrackers.secondary.track(id);
            GameData.sprite = sprites().getSprite(id);
            GameBridge.setOffset(GameData.sprite, 0, 0);
        }
    }

    // ----- debris (128), hearts (140) and the linked items (166, 167, 170) -----

    /**
     * The debris (128) takes over the values of the sprite it came from.
     */
    public static void copyState(int id, int timer, int scene, int result, int overlay) {
        Achievements.store(GameData.timerStore, id, timer);
        Achievements.store(GameData.sceneStore, id, scene);
        Achievements.store(GameData.resultStore, id, result);
        Achievements.store(GameData.overlayStore, id, overlay);
    }

    /**
     * The debris (128) is gone once its animation has played.
     */
    public static void refreshState(int id) {
        remove(id);
    }

    /**
     * A heart (140) shows its state: animation 22 when on (overlayStore 2880), 6 when off.
     */
    public static void refreshOverlay(int id) {
        if (hasLayer(id)) {
            // Any overlayStore value other than 2880 shows animation 6.
            GameBridge.placeObject(sprites(), sprites().getSprite(id), Achievements.valueOf(GameData.overlayStore, id) == 2880 ? 22 : 6);
        }
    }

    /**
     * A bar (170) takes the value and is redrawn centred with that width, as its spawn action does.
     */
    public static void applyLinkedValue(int id, int value) {
        // The value is stored even when the sprite has no layer or overlay.
        Achievements.store(GameData.overlayStore, id, value);
        MapSection s = hasLayer(id) ? sprites().getSprite(id) : null;
        if (s != null && s.overlay != null) {
            // This is width / 2 - value / 2, worked in long so 2880 × width cannot overflow int.
            // Example: width 200 and value 80 give 100 - 40 = 60.
            s.overlay.setValue(0, 1, (int) (2880L * SessionTimes.getSpriteWidth(sprites(), id) / 5760L - 2880L * value / 5760L), false);
            s.overlay.setValue(0, 2, 0, false);
            s.overlay.setValue(0, 3, value, false);
        }
    }

    public static void applyGroupValue(int id, int value) {
        Achievements.store(GameData.valueStoreL, id, value);
    }

    /**
     * A 167 item takes the value and moves its centre to the given point.
     */
    public static void attachLinked(int id, int value, int x, int y) {
        Achievements.store(GameData.valueStoreL, id, value);
        if (hasLayer(id)) {
            GameData.sprite = sprites().getSprite(id);
            // Subtracting half the size puts the sprite's centre on x, y.
            GameBridge.setPosition(GameData.sprite, x - SessionTimes.getSpriteWidth(sprites(), id) / 2, y - SessionTimes.getSpriteHeight(sprites(), id) / 2);
        }
    }

    /**
     * A 167 item that went away passes its count on to the others.
     */
    public static void applyEffect(int id, int value) {
        Achievements.store(GameData.effectStore, id, value);
    }
}
