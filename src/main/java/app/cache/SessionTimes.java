/*
 * Static query functions that read view, sprite, game and platform state and return ints or
 * strings, plus ten stored random values. setRandomValue and setRandomValueInRange fill a slot
 * through pickRandom, and getRandomValue reads it back. Getters that read a sprite's layer use
 * getSprite's result directly. getLink, getCampaign and getPromotionStatus check for a missing
 * sprite and return an empty string or 2.
 */
package app.cache;

import app.CupidGameScreen;
import app.engine.SpriteManager;
import platforms.Android.SolonGame;
import platforms.render.PlatformSettings;

public final class SessionTimes {

    private static java.util.Random random = null;

    /**
     * Slots run from 0 to 9; any other slot throws ArrayIndexOutOfBoundsException.
     */
    private static long[] randomValues = new long[10];

    public static int getRandomValue(int slot) {
        // A stored value is rounded by Scale.roundToTile and scaled by 2880 units per step.
        return Scale.roundToTile(randomValues[slot]) * 2880;
    }

    public static int setRandomValue(int slot, long max) {
        // The range is widened by 1440 on each side, so max 2880 draws from pickRandom(-1440,
        // 4320). The return value is always 0.
        randomValues[slot] = pickRandom(-1440 , max + 1440);
        return 0;
    }

    public static int setRandomValueInRange(int slot, long min, long max) {
        randomValues[slot] = pickRandom(min - 1440 , max + 1440);
        return 0;
    }

    public static int getViewX(SpriteManager manager) {
        return SpriteManager.computeViewX();
    }

    public static int getSpriteX(SpriteManager manager, int spriteId) {
        return manager.getSprite(spriteId).layer.getX();
    }

    public static int getShortDay(CupidGameScreen game) {
        
        // dayCount times 2880; for example, day 3 gives 8640.
        return game.dayCount * 2880;
    }

    /**
     * Adds abs(nextInt()) modulo the span to min; for min 0, max 10 and nextInt -37 this gives 37
     * % 10 = 7. Equal bounds return min without drawing.
     */
    public static long pickRandom(long min, long max) {
        if (min != max) {
            // The Random is created on the first call with unequal bounds.
            if (random == null) {
                random = new java.util.Random();
            }
            min += java.lang.Math.abs(random.nextInt()) % (max - min);
        }
        return min;

    }

    public static String getGameClass() {
        return "example.Generic_Android.Katoombaa_Kitchen_Chaos";
    }

    public static int getActiveFlag() {
        return SolonGame.instance.isActive() ? 2880 : 0;
    }

    public static int getViewY(SpriteManager manager) {
        return SpriteManager.computeViewY();

    }

    public static int getSpriteY(SpriteManager manager, int spriteId) {
            return manager.getSprite(spriteId).layer.getY();
    }

    public static int getFullWidth(CupidGameScreen game) {
        return 2304000;
    }

    public static int getScreenWidth(CupidGameScreen game) { return getFullWidth(game); }

    public static String getLink(int spriteId) {
        MapSection section = SpriteManager.getInstance().getSprite(spriteId);
        if (section == null) {
            return "";
        }
        if (section.userData == null) {
            return "";
        }
        if (!(section.userData instanceof java.lang.Integer)) {
            return "";
        }
        // The Integer userData is the index passed to PlatformSettings.getLink; a null answer
        // becomes an empty string.
        String label = PlatformSettings.getLink(((Integer) section.userData).intValue());
        if (label == null) {
            label = "";
        }
        return label;
    }

    /**
     * Promotion status of a sprite filled by GameBridge.reloadSprite: 2 when no promotion slot was
     * loaded into it (nothing to show), 1 otherwise.
     */
    public static int getPromotionStatus(SpriteManager manager, int spriteId) {
        MapSection section = manager.getSprite(spriteId);
        return section == null || !(section.userData instanceof java.lang.Integer) ? 2 : 1;
    }

    public static int getScreenHeight(CupidGameScreen game) {
        return 1382400;
    }

    public static int getSpriteDepth(SpriteManager manager, int spriteId) {
        return manager.getSprite(spriteId).layer.getDepth();
    }

    public static String getCampaign(int spriteId) {
        MapSection section = SpriteManager.getInstance().getSprite(spriteId);
        if (section == null) {
            return "";
        }
        if (section.userData == null) {
            return "";
        }
        if (!(section.userData instanceof java.lang.Integer)) {
            return "";
        }
        // Same checks as getLink, but with the campaign lookup.
        String label = PlatformSettings.getCampaign(((Integer) section.userData).intValue());
        if (label == null) {
            label = "";
        }
        return label;
    }

    public static int getSpriteDeltaX(SpriteManager manager, int spriteId) {
        return manager.getSprite(spriteId).layer.getDeltaX();
    }

    public static int getSpriteWidth(SpriteManager manager, int spriteId) {
        return manager.getSprite(spriteId).layer.getRangeX();
    }

    public static int getSpriteHeight(SpriteManager manager, int spriteId) {
        return manager.getSprite(spriteId).layer.getRangeY();
    }

    public static int getSpritePixelX(SpriteManager manager, int spriteId) {
        return manager.getSprite(spriteId).layer.getPixelX();
    }
}
