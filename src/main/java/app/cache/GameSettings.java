/*
 * Keeps level, score, coins, two volume levels and lives in static fields and persists them to the
 * storage file "configuration". save writes Scale.sessionId followed by the six ints in a fixed
 * order, and load reads them back in the same order, at most once per process. load falls back to
 * reset, which restores the defaults and saves them, when the file is absent, when its leading
 * string differs from Scale.sessionId, or when reading throws. The volume setters clamp to 0 to
 * 100 and forward the value to ResourceManager groups 0 and 1.
 */
package app.cache;

import platforms.Android.FileStorage;
import platforms.render.ResourceManager;

public final class GameSettings {

    private static int level = 0;
    private static int score = 0;
    private static int coins = 0;
    private static int volumeA = 100;
    private static int volumeB = 100;
    private static int lives = 5;

    private static boolean loaded = false;

    public static void setLevel(int lvl) {
        level = lvl;
    }

    public static boolean isConfigStored() {
        return FileStorage.fileExists("configuration");
    }

    public static void load() throws java.io.IOException {
        if (loaded) {
            return;
        }
        // Set before reading, so later calls return at once even if this one throws.
        loaded = true;

        if (!isConfigStored()) {
            reset();
            return;
        }
        byte buffer[] = FileStorage.readFile("configuration");
        java.io.ByteArrayInputStream b = new java.io.ByteArrayInputStream(buffer);
        java.io.DataInputStream io = new java.io.DataInputStream(b);
        try {
            if (!io.readUTF().equals(Scale.sessionId)) {
                reset();
                return;
            }
            // The read order must match the write order in save.
            setLevel(io.readInt());
            setScore(io.readInt());
            setCoins(io.readInt());
            setVolumeA(io.readInt());
            setVolumeB(io.readInt());
            setLives(io.readInt());
        } catch (Exception e) {
            reset();
        }

    }

    public final static void setScore(int score) {
        GameSettings.score = score;
    }

    public static void save() throws java.io.IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(b);
        o.writeUTF(Scale.sessionId);
        o.writeInt(level);
        o.writeInt(score);
        o.writeInt(coins);
        o.writeInt(volumeA);
        o.writeInt(volumeB);
        o.writeInt(lives);
        o.flush();
        // Any exception from writing the file is caught here and not passed to the caller.
        try {
            FileStorage.writeFile("configuration", b.toByteArray());
        } catch (Exception e) {
        }
        b.close();
    }

    public final static void setCoins(int coins) {
        GameSettings.coins = coins;
    }

    public static int getLevel() {
        return level;
    }

    public static void setVolumeA(int vol) {
        // For example, 150 becomes 100 and -5 becomes 0 before group 0 receives it.
        if (vol > 100) {
            vol = 100;
        }
        if (vol < 0) {
            vol = 0;
        }
        volumeA = vol;
        ResourceManager.setGroupVolume(0, vol);
    }

    public final static int getScore() {
        return score;
    }

    public static void setVolumeB(int vol) {
        if (vol > 100) {
            vol = 100;
        }
        if (vol < 0) {
            vol = 0;
        }
        volumeB = vol;
        ResourceManager.setGroupVolume(1, vol);
    }

    public final static int getCoins() {
        return coins;
    }

    public static void setLives(int lives) {
        GameSettings.lives = lives;
    }

    public static int getVolumeA() {
        return volumeA;
    }

    public static int getVolumeB() {
        return volumeB;
    }

    public static int getLives() {
        return lives;
    }

    // restore to defaults
    public static void reset() throws java.io.IOException {

        // Fields are set directly, not through the setters, so ResourceManager group volumes are
        // not updated here.
        level = 0;
        score = 0;
        coins = 0;
        volumeA = 100;
        volumeB = 100;
        lives = 5;

        lives = 5;
        save();
    }

}
