package platforms.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;

import app.cache.BitMask;
import app.cache.GameObject;
import app.cache.MapSection;
import app.cache.ObjectLayer;
import app.cache.value.DrawPoolItem;
import app.cache.value.ObjectPool;
import app.cache.value.TexturePoolItem;
import app.cache.value.TimedValue;
import app.data.PurchaseRecord;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import norrolio.common.WakeLockMonitor;

import platforms.Android.AnimatedSprite;
import platforms.Android.FileStorage;
import platforms.Android.GLContext;
import platforms.Android.SolonGame;
import platforms.Android.sound.SampleMixer;
import platforms.Android.tools.GLShape;
import platforms.Android.tools.Texture;

/**
 * Static home of the shared pools, the strings, the images and the font, tile, animation and sound
 * tables read from the assets (written by assets-src/make_assets.py), the sound slots and the
 * wake lock.
 */
public final class ResourceManager {

    // ---- pools ----

    public static final ObjectPool intPool = new RunPool(1000);
    public static final ObjectPool drawPool = new GlyphPoolSmall(100);
    public static final ObjectPool timePool = new StylePool(100);

    /**
     * Pools of obtainPooled and recycle, by kind: 0 GameObject, 1 AnimatedSprite, 2 MapSection,
     * 3 ObjectLayer, 4 PurchaseRecord.
     */
    private static final ObjectPool[] pools = {
        new ObjectPool(100) {
            protected Recyclable create() { return new GameObject(); }
        },
        new ObjectPool(100) {
            protected Recyclable create() { return new AnimatedSprite(); }
        },
        new ObjectPool(100) {
            protected Recyclable create() { return new MapSection(); }
        },
        new ObjectPool(100) {
            protected Recyclable create() { return new ObjectLayer(); }
        },
        new ObjectPool(40) {
            protected Recyclable create() { return new PurchaseRecord(); }
        },
    };

    private static final ResourceManager instance = new ResourceManager();

    private ResourceManager() {
    }

    public static TimedValue obtainIntItem() {
        // The cast fails unless intPool hands out TimedValue items.
        return (TimedValue) intPool.obtain();
    }

    public static DrawPoolItem obtainDrawPoolItem() {
        return (DrawPoolItem) drawPool.obtain();
    }

    /**
     * Same as obtainDrawPoolItem.
     */
    public static DrawPoolItem pathBuilder() {
        return obtainDrawPoolItem();
    }

    public static DrawPoolItem obtainStringObject() {
        return obtainDrawPoolItem();
    }

    public static TexturePoolItem obtainTimeItem() {
        return (TexturePoolItem) timePool.obtain();
    }

    public static Object obtainPooled(int kind) {
        return pools[kind].obtain();
    }

    public static void recycle(Recyclable object, int kind) {
        // An object recycled under the wrong kind would later be handed out by obtainPooled as
        // that kind.
        pools[kind].release(object);
    }

    /** Hands out pooled values through obtain(String) and create(int). */
    public static ResourceManager getInstance() {
        return instance;
    }

    public static ResourceManager valueFactory() {
        return instance;
    }

    public DrawPoolItem obtain(String text) {
        // Takes a new item from drawPool each time.
        return obtainDrawPoolItem().append(text);
    }

    public TimedValue create(int value) {
        return obtainIntItem().setValue(value);
    }

    // ---- strings ----

    public static String[] strings = loadStrings();

    /** The application, for the private files and the wake lock. */
    public static Context context = FileStorage.getContext();

    private static Context getContext() {
        // Asks again if FileStorage had no context when this class was initialised.
        if (context == null)
            context = FileStorage.getContext();
        return context;
    }

    private static DataInputStream openData(String path) throws IOException {
        return new DataInputStream(SolonGame.openAsset(path));
    }

    /**
     * A missing table leaves an empty one, so the pools stay usable where there are no assets.
     */
    private static String[] loadStrings() {
        // Layout: a short count, then that many readUTF strings. A negative count or a short file
        // also ends in the empty table.
        try {
            DataInputStream in = openData("data/strings.bin");
            String[] table = new String[in.readShort()];
            for (int i = 0; i < table.length; i++)
                table[i] = in.readUTF();
            in.close();
            return table;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * The value in decimal, padded with leading zeros to at least digits digits.
     */
    public static String getString(int value, int digits) {
        // Widening to long first lets Integer.MIN_VALUE become positive. Example: getString(-7, 3)
        // gives "-007", since the sign is not counted in digits.
        String text = String.valueOf(Math.abs((long) value));
        while (text.length() < digits)
            text = "0" + text;
        return value < 0 ? "-" + text : text;
    }

    // ---- images ----

    /** Pixels of the textures now uploaded (Texture adds and subtracts width * height). */
    public static int memoryUsed = 0;
    /** Above this many pixels, images nobody holds are dropped before a new one is loaded. */
    private static final int MEMORY_BUDGET = 8 * 1024 * 1024;

    /**
     * Image key to TimedEntry, kept until disposed or untracked.
     */
    private static final Hashtable images = new Hashtable();
    /**
     * Image key to its reference count. A missing key means nobody holds the image.
     */
    private static final Hashtable imageRefs = new Hashtable();
    /**
     * Cached textures waiting to be uploaded by preloadAnimations, with no duplicates.
     */
    private static final Vector pendingImages = new Vector();

    /**
     * The image of the key (file dir/key.png), loaded on first use; every call takes a reference
     * that releaseImage gives back. Image keys are unique across the "images" and "fonts" dirs.
     */
    public static synchronized Texture getImage(int key, String dir, boolean draw) {
        Integer k = Integer.valueOf(key);
        TimedEntry entry = (TimedEntry) images.get(k);
        if (entry == null) {
            // The budget is checked only before a load and frees only unheld images, so memoryUsed
            // can stay above it.
            if (memoryUsed > MEMORY_BUDGET)
                disposeUnused();
            Texture texture;
            try {
                texture = Texture.fromFile(dir + "/" + key + ".png");
            } catch (IOException e) {
                // A missing file takes no reference. releaseImage on a key without a count does
                // nothing.
                return null;
            }
            entry = new TimedEntry(texture, 0);
            images.put(k, entry);
        }
        Integer count = (Integer) imageRefs.get(k);
        imageRefs.put(k, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        return entry.value;
    }

    /**
     * The texture stays cached when its count reaches 0 (a batch may still draw it); it is
     * disposed only when memory is needed or the cache is cleared.
     */
    public static synchronized void releaseImage(int key) {
        Integer k = Integer.valueOf(key);
        Integer count = (Integer) imageRefs.get(k);
        if (count == null)
            return;
        // At count 1 the key is removed, which makes the image a candidate for disposeUnused.
        if (count.intValue() <= 1)
            imageRefs.remove(k);
        else
            imageRefs.put(k, Integer.valueOf(count.intValue() - 1));
    }

    /**
     * The GL context is gone: every texture is uploaded again when next bound.
     */
    public static synchronized void invalidateImages() {
        for (Enumeration e = images.elements(); e.hasMoreElements();)
            ((TimedEntry) e.nextElement()).value.invalidate();
    }

    /**
     * Matches by identity and removes the first match, together with its count and any pending
     * upload.
     */
    public static synchronized void untrackImage(Texture texture) {
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if (((TimedEntry) images.get(k)).value == texture) {
                images.remove(k);
                imageRefs.remove(k);
                pendingImages.removeElement(texture);
                break;
            }
        }
    }

    /**
     * Runs r at once on this thread (Texture reads what it decoded right after); if r runs out of
     * memory, the cached text layouts are dropped and r is run once more. It runs inside a batch
     * flush, so no image is disposed here.
     */
    public static void runWithMemory(String tag, int pixels, Runnable r, boolean keep) {
        try {
            // Only one retry. A second OutOfMemoryError reaches the caller.
            r.run();
        } catch (OutOfMemoryError e) {
            TextRenderer.clearAll();
            System.gc();
            r.run();
        }
    }

    /**
     * Disposes the cached images nobody holds.
     */
    private static synchronized void disposeUnused() {
        // Collected first, because untrackImage removes entries from images and must not run while
        // images is being enumerated.
        Vector unused = new Vector();
        for (Enumeration e = images.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            TimedEntry entry = (TimedEntry) images.get(k);
            if (!imageRefs.containsKey(k))
                unused.addElement(entry.value);
        }
        if (unused.isEmpty())
            return;
        // Queued quads may still use one of them.
        if (GLContext.batch != null && GLContext.gl != null)
            GLContext.batch.flush();
        for (int i = 0; i < unused.size(); i++) {
            Texture texture = (Texture) unused.elementAt(i);
            // Without a context the texture is only dropped from the tables.
            if (GLContext.gl != null)
                texture.dispose();
            else
                untrackImage(texture);
        }
    }

    /**
     * Caches the images of the keys from index start on, to be uploaded by preloadAnimations.
     */
    public static synchronized void loadGroup(int[] imageKeys, int start) {
        if (imageKeys == null)
            return;
        for (int i = start; i < imageKeys.length; i++) {
            // Getting and releasing right away caches the image without holding it, so memory
            // pressure can still dispose it.
            Texture texture = getImage(imageKeys[i], "images", true);
            releaseImage(imageKeys[i]);
            if (texture != null && !pendingImages.contains(texture))
                pendingImages.addElement(texture);
        }
    }

    /**
     * Caches the images of every sequence of the listed animations, to be uploaded by
     * preloadAnimations (preloadStageN: the animations of the level).
     */
    public static synchronized void loadAnimationImages(short[] animIds) {
        if (animIds == null)
            return;
        loadAnims();
        for (int i = 0; i < animIds.length; i++) {
            // Ids past the table, and animations without sequences, are skipped.
            SpriteGroupDef[] sequences = animIds[i] < animSequences.size() ? (SpriteGroupDef[]) animSequences.elementAt(animIds[i]) : null;
            if (sequences == null)
                continue;
            for (int s = 0; s < sequences.length; s++) {
                for (int l = 0; l < sequences[s].sprites.length; l++) {
                    loadGroup(new int[] { sequences[s].sprites[l].imageKey }, 0);
                }
            }
        }
    }

    /**
     * Uploads the images queued by loadGroup; needs the GL context of this thread.
     */
    public static synchronized void preloadAnimations() {
        // Without a context the queue is kept for a later call.
        if (GLContext.gl == null)
            return;
        while (!pendingImages.isEmpty()) {
            Texture texture = (Texture) pendingImages.elementAt(0);
            pendingImages.removeElementAt(0);
            // Binding is what uploads the texture.
            texture.bind();
        }
    }

    /** Forgets the images queued for the previous screen. */
    public static synchronized void reset() {
        // The textures stay cached. Only the upload queue is emptied.
        pendingImages.removeAllElements();
    }

    /** Disposes the images nobody holds and the cached text layouts and shapes. */
    public static void clearResourceCache() {
        // Text layouts and shapes are cleared only while a GL context is current.
        if (GLContext.gl != null) {
            TextRenderer.clearAll();
            GLShape.clearCaches();
        }
        disposeUnused();
    }

    /** Drops the collision masks and the cell sizes of the animations. */
    public static synchronized void resetSprites() {
        collisionMasks.clear();
        cells.clear();
    }

    /**
     * Called when the view scale changes: the cell sizes in pixels are worked out again.
     */
    public static synchronized void refresh() {
        cells.clear();
    }

    // ---- fonts ----

    private static int[][] fontRows;
    private static int[][][] fontMeshes;
    private static int[][][] widthTables;

    private static synchronized void loadFonts() {
        // fontRows is assigned last, so a non-null value means all three tables are complete.
        if (fontRows != null)
            return;
        try {
            DataInputStream in = openData("data/fonts.bin");
            // Per font: an index row, then a mesh. Each mesh row starts with char, offsetX, width,
            // advance.
            int count = in.readShort();
            int[][] rows = new int[count][];
            int[][][] meshes = new int[count][][];
            int[][][] widths = new int[count][][];
            for (int i = 0; i < count; i++) {
                rows[i] = app.GameLoop.readIntArray(in, null);
                meshes[i] = app.GameLoop.readInt2DArray(in, null);
                // Width table of LineBreaker: char, offsetX, width, advance.
                widths[i] = new int[meshes[i].length][];
                for (int j = 0; j < meshes[i].length; j++)
                    widths[i][j] = new int[] { meshes[i][j][0], meshes[i][j][1], meshes[i][j][2], meshes[i][j][3] };
            }
            in.close();
            fontMeshes = meshes;
            widthTables = widths;
            fontRows = rows;
        } catch (IOException e) {
            // Unlike the strings, missing fonts are fatal.
            throw new RuntimeException("data/fonts.bin: " + e);
        }
    }

    public static int[] getIndexRow(short fontId) {
        loadFonts();
        // A fontId outside the table throws.
        return fontRows[fontId];
    }

    public static int[][] getMesh(short fontId) {
        loadFonts();
        return fontMeshes[fontId];
    }

    public static int[][][] getWidthTables() {
        loadFonts();
        return widthTables;
    }

    // ---- tile maps ----

    private static int[][] frameInfos;
    private static int[][][] tileGrids;
    private static SpriteGroup[] groups;

    private static synchronized void loadTiles() {
        // groups is assigned last and marks the three tables as loaded.
        if (groups != null)
            return;
        try {
            DataInputStream in = openData("data/tiles.bin");
            int count = in.readShort();
            int[][] infos = new int[count][];
            int[][][] grids = new int[count][][];
            SpriteGroup[] sets = new SpriteGroup[count];
            for (int i = 0; i < count; i++) {
                int[] info = app.GameLoop.readIntArray(in, null);
                // An empty info array means no tile set for this id. Its entries stay null and
                // nothing more is read for it.
                if (info.length == 0)
                    continue;
                infos[i] = info;
                grids[i] = app.GameLoop.readInt2DArray(in, null);
                int[] header = app.GameLoop.readIntArray(in, null);
                int[] pieceFrames = app.GameLoop.readIntArray(in, null);
                // A short frame count. Each frame is [imageKey, tileCount, firstPiece] followed by
                // its regions.
                Frame[] frames = new Frame[in.readShort()];
                for (int f = 0; f < frames.length; f++) {
                    int[] frame = app.GameLoop.readIntArray(in, null);
                    frames[f] = new Frame(frame[0], frame[1], frame[2], app.GameLoop.readShort2DArray(in, null));
                }
                sets[i] = new SpriteGroup(frames, header[0], pieceFrames, header[1], header[2]);
            }
            in.close();
            frameInfos = infos;
            tileGrids = grids;
            groups = sets;
        } catch (IOException e) {
            throw new RuntimeException("data/tiles.bin: " + e);
        }
    }

    public static SpriteGroup getGroup(int id) {
        loadTiles();
        return groups[id];
    }

    public static int[] getFrameInfo(int id) {
        loadTiles();
        return frameInfos[id];
    }

    public static int[][] getTileGrid(int id) {
        loadTiles();
        return tileGrids[id];
    }

    // ---- animations ----

    private static final Vector animSizes = new Vector();
    private static final Vector animSequences = new Vector();
    private static boolean animsLoaded = false;
    /** TileCoord per animation, made on demand at the current scale. */
    private static final Hashtable cells = new Hashtable();
    /** Collision masks per sprite definition: index region * 8 + transform. */
    private static final Hashtable collisionMasks = new Hashtable();
    private static final Hashtable bannerAnims = new Hashtable();

    private static synchronized void loadAnims() {
        // animsLoaded is set only after the whole file has been read.
        if (animsLoaded)
            return;
        try {
            DataInputStream in = openData("data/anims.bin");
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                int[] size = app.GameLoop.readIntArray(in, null);
                SpriteGroupDef[] sequences = null;
                // An empty size array means the animation has neither a size nor any sequences.
                // Both are stored as null.
                if (size.length != 0) {
                    // Per sequence: timing [0], [1], a short layer count, then each layer's def,
                    // region indices and regions.
                    sequences = new SpriteGroupDef[in.readShort()];
                    for (int s = 0; s < sequences.length; s++) {
                        int[] timing = app.GameLoop.readIntArray(in, null);
                        SpriteDef[] layers = new SpriteDef[in.readShort()];
                        for (int l = 0; l < layers.length; l++) {
                            int[] def = app.GameLoop.readIntArray(in, null);
                            int[] regionIndices = app.GameLoop.readIntArray(in, null);
                            short[][] regions = app.GameLoop.readShort2DArray(in, null);
                            layers[l] = new SpriteDef(def[0], def[1], def[2], def[3], def[4], regionIndices, regions);
                        }
                        // A sequence's index in its animation is its id.
                        sequences[s] = new SpriteGroupDef(s, timing[0], timing[1], layers);
                    }
                }
                animSizes.addElement(size.length != 0 ? size : null);
                animSequences.addElement(sequences);
            }
            in.close();
            animsLoaded = true;
        } catch (IOException e) {
            throw new RuntimeException("data/anims.bin: " + e);
        }
    }

    public static synchronized SpriteGroupDef getAnimation(int anim, int seq) {
        loadAnims();
        return ((SpriteGroupDef[]) animSequences.elementAt(anim))[seq];
    }

    /**
     * The cell of the animation: its id and size in units, and the size in pixels.
     */
    public static synchronized TileCoord getCell(int anim) {
        // Cached until refresh or resetSprites clears the table, after which it is made again at
        // the current scale.
        loadAnims();
        Integer k = Integer.valueOf(anim);
        TileCoord cell = (TileCoord) cells.get(k);
        if (cell == null) {
            int[] size = (int[]) animSizes.elementAt(anim);
            cell = new TileCoord(anim, size[0], size[1]);
            cells.put(k, cell);
        }
        return cell;
    }

    public static synchronized BitMask getMask(SpriteDef def, int region, int transform) {
        BitMask[] masks = (BitMask[]) collisionMasks.get(def);
        // Eight transforms per region, so transform must be 0..7. Example: region 2 with transform
        // 3 is entry 19.
        return masks != null ? masks[region * 8 + transform] : null;
    }

    public static synchronized void setMask(SpriteDef def, int region, int transform, BitMask mask) {
        BitMask[] masks = (BitMask[]) collisionMasks.get(def);
        if (masks == null) {
            // Keyed by the SpriteDef, with room for every region times the 8 transforms.
            masks = new BitMask[def.regions.length * 8];
            collisionMasks.put(def, masks);
        }
        masks[region * 8 + transform] = mask;
    }

    /**
     * Adds a one-frame sequence of a promotion banner (its image saved in the private files) to
     * animation id, for a cell of the given size in units; the sequence index (GameBridge.placeObject
     * shows it), or -1 if the image cannot be read.
     */
    public static synchronized int createSpriteAnimation(short id, int cellWidth, int cellHeight, Object meta) {
        Banner banner = (Banner) meta;
        loadAnims();
        if (getContext() == null)
            return -1;
        // A banner file that was already made returns its sequence index without being read again.
        Integer made = (Integer) bannerAnims.get(banner.fileName);
        if (made != null)
            return made.intValue();
        Bitmap bitmap = null;
        try {
            InputStream in = context.openFileInput(banner.fileName);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
        }
        // An unreadable or undecodable file ends here.
        if (bitmap == null)
            return -1;
        // Banner images get keys no asset uses.
        int key = -1 - bannerAnims.size();
        // -1 for the first banner, -2 for the second, and so on.
        images.put(Integer.valueOf(key), new TimedEntry(Texture.fromBitmap(bitmap), 0));
        // The animation holds its image for good: it cannot be loaded again from the assets.
        imageRefs.put(Integer.valueOf(key), Integer.valueOf(1));
        SpriteGroupDef[] sequences = (SpriteGroupDef[]) animSequences.elementAt(id);
        int anim = sequences.length;
        SpriteDef def = new SpriteDef(key, 0, 0,
                app.cache.Scale.toPixelsX(cellWidth * 2880, true), app.cache.Scale.toPixelsY(cellHeight * 2880, true),
                new int[] { 0 }, new short[][] { { 0, 0, 0x4000, 0x4000 } });
        // The sequence array grows by one. The new index is the old length, for example 3 when
        // there were 3 sequences.
        SpriteGroupDef[] grown = new SpriteGroupDef[anim + 1];
        System.arraycopy(sequences, 0, grown, 0, anim);
        grown[anim] = new SpriteGroupDef(anim, 1000, 1, new SpriteDef[] { def });
        animSequences.setElementAt(grown, id);
        bannerAnims.put(banner.fileName, Integer.valueOf(anim));
        return anim;
    }

    // ---- sounds ----

    /** Guards the slot tables below; the MediaPlayer listeners take it too. */
    static final Object lock = new Object();
    /**
     * soundFiles is assigned last, so a non-null value means every table below exists.
     */
    private static String[] soundFiles;
    private static int[] soundGroups;
    private static boolean[] soundLoops;
    /** Per slot (slot = sound id): MediaPlayer for music, the SoundLoader of a loaded effect. */
    static Object[] players;
    static boolean[] playing;
    static boolean[] looping;
    static int[] playPositions;
    /** Per slot: what the game started, sound id in the low 16 bits. */
    static int[] soundIds;
    private static boolean[] paused;
    static SampleMixer mixer;
    /**
     * Percent per group, 0 for effects and 1 for music. Values set before loading are applied when
     * the players are made.
     */
    private static final int[] groupVolumes = { 100, 100 };

    private static void loadSounds() {
        if (soundFiles != null)
            return;
        try {
            // Per sound: a readUTF file name, a short group and a short loop flag.
            DataInputStream in = openData("data/sounds.bin");
            int count = in.readShort();
            String[] files = new String[count];
            int[] groupsOf = new int[count];
            boolean[] loops = new boolean[count];
            for (int i = 0; i < count; i++) {
                files[i] = in.readUTF();
                groupsOf[i] = in.readShort();
                loops[i] = in.readShort() != 0;
            }
            in.close();
            players = new Object[count];
            playing = new boolean[count];
            looping = new boolean[count];
            playPositions = new int[count];
            soundIds = new int[count];
            paused = new boolean[count];
            soundGroups = groupsOf;
            soundLoops = loops;
            soundFiles = files;
        } catch (IOException e) {
            throw new RuntimeException("data/sounds.bin: " + e);
        }
    }

    static String getSoundCacheName(int id) {
        // One private file per sound id.
        return "sound_" + id + ".cache";
    }

    /**
     * Copies the sound's asset to its private file once, where the loaders read it.
     */
    private static void cacheSound(int id) throws IOException {
        // An existing cache file is reused as it is.
        if (context.getFileStreamPath(getSoundCacheName(id)).exists())
            return;
        InputStream in = SolonGame.openAsset(soundFiles[id]);
        FileOutputStream out = context.openFileOutput(getSoundCacheName(id), Context.MODE_PRIVATE);
        byte[] buffer = new byte[8192];
        // read gives -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        out.close();
        in.close();
    }

    /**
     * Loads sound id into slot if it has no player, then starts it from startPosition if the slot
     * is marked playing.
     */
    static void bindSound(int id, int startPosition, int slot) {
        // startSound already holds lock. Java monitors are reentrant.
        synchronized (lock) {
            if (players[slot] == null) {
                try {
                    cacheSound(id);
                } catch (IOException e) {
                    playing[slot] = false;
                    return;
                }
                // Effects (group 0) go through the shared mixer. Every other group gets its own
                // MediaPlayer.
                if (soundGroups[id] == 0) {
                    if (mixer == null) {
                        // The mixer has one slot per sound, sized from the table.
                        mixer = new SampleMixer(22050, 16, 1, players.length);
                        mixer.setListener(new PlaybackCallback());
                        // A new mixer takes the effect volume that is current now.
                        mixer.setVolume(groupVolumes[0] / 100.0f, groupVolumes[0] / 100.0f);
                    }
                    new SoundLoader(id, slot).run();
                } else {
                    new SoundPreparer(id, slot, startPosition).run();
                }
            }
            if (!playing[slot])
                return;
            Object player = players[slot];
            if (player instanceof SoundLoader) {
                mixer.seekSlot(slot, startPosition);
                mixer.playSlot(slot, looping[slot]);
            } else if (player instanceof android.media.MediaPlayer) {
                android.media.MediaPlayer mp = (android.media.MediaPlayer) player;
                // 0..100 is mapped to 0..1. Example: 50 gives 0.5.
                float volume = groupVolumes[soundGroups[id]] / 100.0f;
                mp.setVolume(volume, volume);
                mp.setLooping(looping[slot]);
                playPositions[slot] = startPosition;
                // A start position is reached through a seek; SeekListener then starts the player.
                if (startPosition > 0)
                    mp.seekTo(startPosition);
                else
                    mp.start();
            } else {
                // With no player in the slot after loading, the slot is marked stopped.
                playing[slot] = false;
            }
        }
    }

    /**
     * Starts the sound id in the low 16 bits of packed; loops < 0 (or the table's loop flag)
     * repeats it until stopped. A sound already playing restarts only when force is set.
     */
    public static void startSound(int packed, int loops, boolean force, int startPosition) {
        loadSounds();
        // The mask keeps id in 0..65535, so only the upper bound is checked. The full packed value
        // goes into soundIds.
        int id = packed & 0xFFFF;
        // An empty file name means the id has no sound.
        if (id >= soundFiles.length || soundFiles[id].length() == 0 || getContext() == null)
            return;
        // The slot is the sound id, so a sound never overlaps itself. It can only restart.
        int slot = id;
        synchronized (lock) {
            if (playing[slot] && !force)
                return;
            if (playing[slot])
                stopSlot(slot);
            soundIds[slot] = packed;
            // A positive count plays once unless the table marks the sound as looping.
            looping[slot] = loops < 0 || soundLoops[id];
            playing[slot] = true;
            paused[slot] = false;
            bindSound(id, startPosition, slot);
        }
    }

    /**
     * Caller holds lock. The player stays loaded and is rewound to 0.
     */
    private static void stopSlot(int slot) {
        Object player = players[slot];
        if (player instanceof SoundLoader) {
            mixer.pauseSlot(slot);
            mixer.seekSlot(slot, 0);
        } else if (player instanceof android.media.MediaPlayer) {
            android.media.MediaPlayer mp = (android.media.MediaPlayer) player;
            if (mp.isPlaying())
                mp.pause();
            mp.seekTo(0);
        }
        playing[slot] = false;
        paused[slot] = false;
    }

    public static boolean isSlotPlaying(int id, int unused, boolean unused2) {
        loadSounds();
        synchronized (lock) {
            return id >= 0 && id < playing.length && playing[id];
        }
    }

    /**
     * Stops sound id; its slot, or -1 if there is no such sound.
     */
    public static int stopSound(int id, int unused, boolean unused2) {
        loadSounds();
        // players has a fixed size once loaded, so this check does not need lock.
        if (id < 0 || id >= players.length)
            return -1;
        synchronized (lock) {
            if (playing[id])
                stopSlot(id);
        }
        return id;
    }

    /**
     * Group 0 effects, 1 music; volume 0..100.
     */
    public static void setGroupVolume(int group, int volume) {
        // A group outside 0..1 throws.
        groupVolumes[group] = volume;
        if (soundFiles == null)
            return;
        synchronized (lock) {
            if (group == 0 && mixer != null)
                mixer.setVolume(volume / 100.0f, volume / 100.0f);
            for (int i = 0; i < players.length; i++) {
                // Only MediaPlayers are changed here. Effects follow the mixer volume set above.
                if (soundGroups[i] == group && players[i] instanceof android.media.MediaPlayer)
                    ((android.media.MediaPlayer) players[i]).setVolume(volume / 100.0f, volume / 100.0f);
            }
        }
    }

    public static void pauseAll() {
        if (soundFiles == null)
            return;
        synchronized (lock) {
            for (int i = 0; i < players.length; i++) {
                if (!playing[i])
                    continue;
                if (players[i] instanceof SoundLoader)
                    mixer.pauseSlot(i);
                else if (players[i] instanceof android.media.MediaPlayer && ((android.media.MediaPlayer) players[i]).isPlaying())
                    ((android.media.MediaPlayer) players[i]).pause();
                // Only sounds that were playing are marked, so resumeAll restarts just those.
                paused[i] = true;
            }
        }
    }

    public static void resumeAll() {
        if (soundFiles == null)
            return;
        synchronized (lock) {
            for (int i = 0; i < players.length; i++) {
                // A sound stopped while paused stays stopped.
                if (!paused[i] || !playing[i])
                    continue;
                paused[i] = false;
                if (players[i] instanceof SoundLoader)
                    mixer.playSlot(i, looping[i]);
                else if (players[i] instanceof android.media.MediaPlayer)
                    ((android.media.MediaPlayer) players[i]).start();
            }
        }
    }

    /**
     * Stops every sound, frees the players and the mixer; the sounds load again when started.
     */
    public static void unloadAll() {
        if (soundFiles == null)
            return;
        synchronized (lock) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] instanceof SoundLoader) {
                    mixer.pauseSlot(i);
                    mixer.freeSlot(i);
                } else if (players[i] instanceof android.media.MediaPlayer) {
                    ((android.media.MediaPlayer) players[i]).release();
                }
                // The next startSound loads the sound again. The cache file is kept.
                players[i] = null;
                playing[i] = false;
                paused[i] = false;
            }
            // The mixer thread ends; a new mixer is made for the next effect.
            if (mixer != null) {
                mixer.stop();
                mixer = null;
            }
        }
    }

    // ---- wake lock ----

    private static WakeLockMonitor wakeLock;
    private static boolean wakeLockHeld = false;

    /** Keeps the screen on while the game plays. */
    public static synchronized void enableWakeLock() {
        if (wakeLockHeld || getContext() == null)
            return;
        // Made once. Without reference counting, one release frees it however often it was
        // acquired.
        if (wakeLock == null) {
            wakeLock = new WakeLockMonitor(context, "ResourceManager", PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
        wakeLockHeld = true;
    }

    public static synchronized void disableWakeLock() {
        if (wakeLockHeld) {
            wakeLock.release();
            wakeLockHeld = false;
        }
    }

    /** At exit: the lock is let go for good. */
    public static synchronized void releaseWakeLock() {
        disableWakeLock();
        // The next enableWakeLock makes a new lock.
        wakeLock = null;
    }
}
