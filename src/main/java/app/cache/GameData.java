/*
 * Holds the game's shared static data and persists player progress. loadLevels reads level maps
 * and table data once from two bundled binary resources. It also allocates the persistentVars,
 * timings and interstitialProbability arrays, so it must run before any reset or load that writes
 * into them, and loadAll keeps that order. Progress lives in persistentVars: slot i matches
 * persistentVariableNames[i] and is saved under that name plus "@1". The progress record and the
 * remotely controlled record in FileStorage share one format, which encodeVariables writes and
 * parseVariables reads, both driving one seeded byte generator through randomState.
 */
package app.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import app.GameLoop;
import platforms.Android.FileStorage;
import platforms.Android.SolonGame;

public final class GameData {
   /**
    * One-slot array. loadInterstitialConfig fills slot 0 from the remote record, or with 144000
    * when no remote record can be read.
    */
   public static int[] interstitialProbability;
   /**
    * Player progress in 31 slots indexed like persistentVariableNames. loadLevels allocates it,
    * resetPersistent zeros it, loadPersistentVariables fills it and savePersistentVariables writes
    * it out.
    */
   public static int[] persistentVars;
   /**
    * Sixteen slots that resetTimings sets to fixed starting values.
    */
   public static int[] timings;
   /**
    * These table arrays get fixed capacities in loadLevels, and each section count read from the
    * resources must not exceed its array's length, or loading fails.
    */
   public static short[][] levelMaps;
   public static short[][] spriteFrames;
   public static int[][] pathTables;
   public static int[][][] waveTables;
   public static int[][][][] animTables;
   public static short[][][] shortTablesA;
   public static short[][][][] shortTablesB;
   /**
    * Current generator state. setRandomSeed sets it and each nextRandomByte call advances it.
    * Because encodeVariables and parseVariables both reseed and consume it, the two must not run
    * at the same time.
    */
   private static long randomState;
   /**
    * This and each store below stay null until loadLevels creates them empty.
    */
   public static IntHashtable flagStore;
   public static IntHashtable counterStore;
   public static IntHashtable valueStoreL;
   public static IntHashtable phaseStore;
   public static IntHashtable pathStore;
   public static IntHashtable targetStore;
   public static IntHashtable layerStore;
   public static IntHashtable linkStore;
   public static IntHashtable stateStore;
   public static IntHashtable scoreStore;
   public static IntHashtable boardStore;
   public static IntHashtable tileStore;
   public static IntHashtable cellStore;
   public static IntHashtable rowStore;
   public static IntHashtable columnStore;
   public static IntHashtable itemStore;
   public static IntHashtable effectStore;
   public static IntHashtable valueStoreV;
   public static IntHashtable timerStore;
   public static IntHashtable sceneStore;
   public static IntHashtable overlayStore;
   public static IntHashtable resultStore;
   /**
    * Set only after loadLevels finishes without error, so a failed load is retried in full on the
    * next call.
    */
   public static boolean initialized = false;
   public static MapSection sprite = null;
   public static int unusedCountA = 0;
   public static int scratchId = 0;
   public static int parentId = 0;
   public static int currentId = 0;
   public static int otherId = 0;
   public static IntList currentGroup = null;
   public static IntList secondaryStore = null;
   public static final String[] persistentVariableNames = new String[]{"HasRated",
      "moreGamesHasRated",
      "HasSawBillPromoteBill",
      "Bombs",
      "Locks",
      "BlueShots",
      "_COINS",
      "LevelReached",
      "Level1Stars",
      "Level2Stars",
      "Level3Stars",
      "Level4Stars",
      "Level5Stars",
      "Level6Stars",
      "Level7Stars",
      "Level8Stars",
      "Level9Stars",
      "Level10Stars",
      "Level11Stars",
      "Level12Stars",
      "Level13Stars",
      "Level14Stars",
      "Level15Stars",
      "Level16Stars",
      "Level17Stars",
      "Level18Stars",
      "Level19Stars",
      "Level0Stars",
      "BombsTutorialsCompleted",
      "LockTutorialCompleted",
      "BlueShotsTutorialCompleted"};
   /**
    * Set by registerVariables only after all 31 of its calls return without an exception.
    */
   public static boolean variablesLoaded = false;

   // Record layout: version int, seed long, then key/value pairs XOR-scrambled with the seeded generator.
   public static final Hashtable parseVariables(byte[] data) throws IOException {
      // The result is never null: null data or a version other than 1 gives an empty table.
      Hashtable variables = new Hashtable();
      if (data != null) {
         ByteArrayInputStream headerBytes = new ByteArrayInputStream(data);
         DataInputStream header = new DataInputStream(headerBytes);
         int version = header.readInt();
         if (version == 1) {
            // Seeding with the stored header value replays the exact byte sequence encodeVariables
            // XORed in, and XOR with the same byte twice restores the original.
            setRandomSeed(header.readLong());

            // Starts at 12 to skip the 4-byte version and the 8-byte seed, which stay unscrambled.
            // The caller's array is descrambled in place.
            for(int index = 12; index < data.length; ++index) {
               data[index] = (byte)(data[index] ^ nextRandomByte());
            }

            // A fresh stream over the now descrambled array, positioned just past the header.
            ByteArrayInputStream bodyBytes = new ByteArrayInputStream(data);
            bodyBytes.skip(12L);
            DataInputStream body = new DataInputStream(bodyBytes);

            // Reads pairs until the stream is exhausted. A record cut off inside a pair throws
            // EOFException out of this method, so the caller gets no partial table.
            while(body.available() > 0) {
               String key = body.readUTF();
               int value = body.readInt();
               // A repeated key keeps the later value.
               variables.put(key, new Integer(value));
            }
         }
      }

      return variables;
   }

   /**
    * Runs its body once; the initialized flag makes later calls return at once.
    */
   public static final void loadLevels() {
      short lastIndex = 0;
      if(!initialized) {
         try {
            levelMaps = new short[7][];
            spriteFrames = new short[135][];
            pathTables = new int[27][];
            waveTables = new int[57][][];
            animTables = new int[3][][][];
            shortTablesA = new short[3][][];
            shortTablesB = new short[2][][][];
            flagStore = new IntHashtable();
            counterStore = new IntHashtable();
            valueStoreL = new IntHashtable();
            phaseStore = new IntHashtable();
            pathStore = new IntHashtable();
            targetStore = new IntHashtable();
            layerStore = new IntHashtable();
            linkStore = new IntHashtable();
            stateStore = new IntHashtable();
            scoreStore = new IntHashtable();
            boardStore = new IntHashtable();
            tileStore = new IntHashtable();
            cellStore = new IntHashtable();
            rowStore = new IntHashtable();
            columnStore = new IntHashtable();
            itemStore = new IntHashtable();
            effectStore = new IntHashtable();
            valueStoreV = new IntHashtable();
            timerStore = new IntHashtable();
            sceneStore = new IntHashtable();
            overlayStore = new IntHashtable();
            resultStore = new IntHashtable();
            interstitialProbability = new int[1];
            persistentVars = new int[31];
            timings = new int[16];

            int index;
            // readResource returns null for a resource it cannot load, and the
            // ByteArrayInputStream constructor then throws NullPointerException, which the catch
            // below turns into a RuntimeException.
            DataInputStream levels = new DataInputStream(new ByteArrayInputStream(readResource("/data/levels.bin")));
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(readResource("/data/data.bin")));

            short count;
            // Each section is a short count followed by that many arrays. Both streams are read
            // straight through with no offsets, so the sections in data.bin must appear in exactly
            // the order of these loops.
            for(count = levels.readShort(), index = 0; index < count; ++index) {
               levelMaps[index] = GameLoop.readShortArray(levels, levelMaps);
            }

            for(count = data.readShort(), index = 0; index < count; ++index) {
               spriteFrames[index] = GameLoop.readShortArray(data, spriteFrames);
            }

            for(count = data.readShort(), index = 0; index < count; ++index) {
               pathTables[index] = GameLoop.readIntArray(data, pathTables);
            }

            for(count = data.readShort(), index = 0; index < count; ++index) {
               waveTables[index] = GameLoop.readInt2DArray(data, waveTables);
            }

            for(count = data.readShort(), index = 0; index < count; ++index) {
               animTables[index] = GameLoop.readInt3DArray(data, animTables);
            }

            for(count = data.readShort(), index = 0; index < count; ++index) {
               shortTablesA[index] = GameLoop.readShort2DArray(data, shortTablesA);
            }

            for(count = data.readShort(); lastIndex < count; ++lastIndex) {
               shortTablesB[lastIndex] = GameLoop.readShort3DArray(data, shortTablesB);
            }

            levels.close();
            data.close();
         } catch (Exception exception) {
            // Any failure ends here, including a count larger than its target array. The cause is
            // dropped and initialized stays false.
            throw new RuntimeException();
         }

         initialized = true;
      }

   }

   private static final void setRandomSeed(long seed) {
      // Called right before each scramble or descramble pass, so both passes start from the
      // record's own seed.
      randomState = seed;
   }

   public static void saveRemoteVariables(Hashtable remoteVariables) {
      try {
         // Merges into the existing record. Keys already stored keep their values unless the
         // incoming table has them too.
         Hashtable stored = readRemoteVariables();
         if(stored == null) {
            stored = new Hashtable();
         }

         Enumeration keys = remoteVariables.keys();

         while(keys.hasMoreElements()) {
            Object key = keys.nextElement();
            // Each incoming value is multiplied by 2880 before storing, so 5 becomes 14400, and
            // int arithmetic wraps for inputs above 745654. Values already in the record are not
            // scaled again.
            stored.put(key,((Integer)remoteVariables.get(key)).intValue() * 2880);
         }

         FileStorage.writeFile("RemotelyControlledVariablesRecord", encodeVariables(stored));
      } catch (Exception exception) {
         // Any failure, such as a value that is not an Integer, skips the write and leaves the old
         // record in place.
         ;
      }

   }

   private static byte[] readResource(String path) {
      byte[] bytes = null;

      try {
         // Any loading failure yields null instead of an exception, so callers must handle null.
         bytes = SolonGame.loadResource(path);
      } catch (Exception exception) {
         ;
      }

      return bytes;
   }

   public static void loadAll() {
      // loadLevels comes first because it allocates the arrays the later calls write into.
      // resetPersistent then clears progress, so keys missing from the saved record stay 0.
      loadLevels();
      resetTimings();
      clearHooks();
      resetPersistent();
      loadPersistentVariables();
      loadInterstitialConfig();
   }

   public static final byte[] encodeVariables(Hashtable variables) throws IOException {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      out.writeInt(1);
      // The current time is the seed, so saving the same values twice gives different bytes. Each
      // record carries its own seed for parseVariables.
      long seed = System.currentTimeMillis();
      out.writeLong(seed);
      byte[] encoded;
      // With null input the result is only the 12-byte unscrambled header, which parseVariables
      // reads back as an empty table.
      if(variables == null) {
         encoded = buffer.toByteArray();
      } else {
         Enumeration keys = variables.keys();

         while(keys.hasMoreElements()) {
            // Keys must be String and values Integer, or the casts throw ClassCastException out of
            // this method. Pair order follows the Hashtable's enumeration, and parseVariables does
            // not depend on it.
            String key = (String)keys.nextElement();
            out.writeUTF(key);
            out.writeInt((Integer)variables.get(key));
         }

         encoded = buffer.toByteArray();
         // Reseeding just before the pass makes the XOR stream start at the same point
         // parseVariables will start from.
         setRandomSeed(seed);

         for(int index = 12; index < encoded.length; ++index) {
            encoded[index] = (byte)(encoded[index] ^ nextRandomByte());
         }
      }

      return encoded;
   }

   public static void clearHooks() {}

   public static void resetPersistent() {
      // Zeros every slot, giving the value used for any key absent from the saved record.
      persistentVars[30] = 0;
      persistentVars[29] = 0;
      persistentVars[28] = 0;
      persistentVars[27] = 0;
      persistentVars[26] = 0;
      persistentVars[25] = 0;
      persistentVars[24] = 0;
      persistentVars[23] = 0;
      persistentVars[22] = 0;
      persistentVars[21] = 0;
      persistentVars[20] = 0;
      persistentVars[19] = 0;
      persistentVars[18] = 0;
      persistentVars[17] = 0;
      persistentVars[16] = 0;
      persistentVars[15] = 0;
      persistentVars[14] = 0;
      persistentVars[13] = 0;
      persistentVars[12] = 0;
      persistentVars[11] = 0;
      persistentVars[10] = 0;
      persistentVars[9] = 0;
      persistentVars[8] = 0;
      persistentVars[7] = 0;
      persistentVars[6] = 0;
      persistentVars[5] = 0;
      persistentVars[4] = 0;
      persistentVars[3] = 0;
      persistentVars[2] = 0;
      persistentVars[1] = 0;
      persistentVars[0] = 0;
   }

   public static void loadInterstitialConfig() {
      try {
         Hashtable remote = readRemoteVariables();
         // A readable record without the key leaves slot 0 unchanged, which is 0 right after
         // loadLevels. The default applies only when readRemoteVariables returns null, meaning
         // there is no record or it failed to parse.
         if(remote != null) {
            if(remote.containsKey("interstitial_probability")) {
               interstitialProbability[0] = ((Integer)remote.get("interstitial_probability")).intValue();
            }
         } else {
            // For comparison, saveRemoteVariables stores an incoming 50 as 50 * 2880 = 144000.
            interstitialProbability[0] = 144000;
         }
      } catch (Exception exception) {
         ;
      }

   }

   public static void loadPersistentVariables() {
      try {
         // A missing record gives an empty table, so every slot keeps the zero from
         // resetPersistent.
         byte[] record = FileStorage.readFile("PersistentVariablesRecord");
         Hashtable variables;
         if(record != null) {
            variables = parseVariables(record);
         } else {
            variables = new Hashtable();
         }

         // Each key present overwrites its slot, and absent keys leave their slot as it was, so a
         // record lacking some keys still loads the rest.
         if(variables.containsKey("BlueShotsTutorialCompleted@1")) {
            persistentVars[30] = ((Integer)variables.get("BlueShotsTutorialCompleted@1")).intValue();
         }

         if(variables.containsKey("LockTutorialCompleted@1")) {
            persistentVars[29] = ((Integer)variables.get("LockTutorialCompleted@1")).intValue();
         }

         if(variables.containsKey("BombsTutorialsCompleted@1")) {
            persistentVars[28] = ((Integer)variables.get("BombsTutorialsCompleted@1")).intValue();
         }

         if(variables.containsKey("Level0Stars@1")) {
            persistentVars[27] = ((Integer)variables.get("Level0Stars@1")).intValue();
         }

         if(variables.containsKey("Level19Stars@1")) {
            persistentVars[26] = ((Integer)variables.get("Level19Stars@1")).intValue();
         }

         if(variables.containsKey("Level18Stars@1")) {
            persistentVars[25] = ((Integer)variables.get("Level18Stars@1")).intValue();
         }

         if(variables.containsKey("Level17Stars@1")) {
            persistentVars[24] = ((Integer)variables.get("Level17Stars@1")).intValue();
         }

         if(variables.containsKey("Level16Stars@1")) {
            persistentVars[23] = ((Integer)variables.get("Level16Stars@1")).intValue();
         }

         if(variables.containsKey("Level15Stars@1")) {
            persistentVars[22] = ((Integer)variables.get("Level15Stars@1")).intValue();
         }

         if(variables.containsKey("Level14Stars@1")) {
            persistentVars[21] = ((Integer)variables.get("Level14Stars@1")).intValue();
         }

         if(variables.containsKey("Level13Stars@1")) {
            persistentVars[20] = ((Integer)variables.get("Level13Stars@1")).intValue();
         }

         if(variables.containsKey("Level12Stars@1")) {
            persistentVars[19] = ((Integer)variables.get("Level12Stars@1")).intValue();
         }

         if(variables.containsKey("Level11Stars@1")) {
            persistentVars[18] = ((Integer)variables.get("Level11Stars@1")).intValue();
         }

         if(variables.containsKey("Level10Stars@1")) {
            persistentVars[17] = ((Integer)variables.get("Level10Stars@1")).intValue();
         }

         if(variables.containsKey("Level9Stars@1")) {
            persistentVars[16] = ((Integer)variables.get("Level9Stars@1")).intValue();
         }

         if(variables.containsKey("Level8Stars@1")) {
            persistentVars[15] = ((Integer)variables.get("Level8Stars@1")).intValue();
         }

         if(variables.containsKey("Level7Stars@1")) {
            persistentVars[14] = ((Integer)variables.get("Level7Stars@1")).intValue();
         }

         if(variables.containsKey("Level6Stars@1")) {
            persistentVars[13] = ((Integer)variables.get("Level6Stars@1")).intValue();
         }

         if(variables.containsKey("Level5Stars@1")) {
            persistentVars[12] = ((Integer)variables.get("Level5Stars@1")).intValue();
         }

         if(variables.containsKey("Level4Stars@1")) {
            persistentVars[11] = ((Integer)variables.get("Level4Stars@1")).intValue();
         }

         if(variables.containsKey("Level3Stars@1")) {
            persistentVars[10] = ((Integer)variables.get("Level3Stars@1")).intValue();
         }

         if(variables.containsKey("Level2Stars@1")) {
            persistentVars[9] = ((Integer)variables.get("Level2Stars@1")).intValue();
         }

         if(variables.containsKey("Level1Stars@1")) {
            persistentVars[8] = ((Integer)variables.get("Level1Stars@1")).intValue();
         }

         if(variables.containsKey("LevelReached@1")) {
            persistentVars[7] = ((Integer)variables.get("LevelReached@1")).intValue();
         }

         if(variables.containsKey("_COINS@1")) {
            persistentVars[6] = ((Integer)variables.get("_COINS@1")).intValue();
         }

         if(variables.containsKey("BlueShots@1")) {
            persistentVars[5] = ((Integer)variables.get("BlueShots@1")).intValue();
         }

         if(variables.containsKey("Locks@1")) {
            persistentVars[4] = ((Integer)variables.get("Locks@1")).intValue();
         }

         if(variables.containsKey("Bombs@1")) {
            persistentVars[3] = ((Integer)variables.get("Bombs@1")).intValue();
         }

         if(variables.containsKey("HasSawBillPromoteBill@1")) {
            persistentVars[2] = ((Integer)variables.get("HasSawBillPromoteBill@1")).intValue();
         }

         if(variables.containsKey("moreGamesHasRated@1")) {
            persistentVars[1] = ((Integer)variables.get("moreGamesHasRated@1")).intValue();
         }

         if(variables.containsKey("HasRated@1")) {
            persistentVars[0] = ((Integer)variables.get("HasRated@1")).intValue();
         }
      } catch (Exception exception) {
         // A corrupt record throws inside parseVariables before any slot is written, so the slots
         // keep their reset values.
         ;
      }

   }

   public static void registerVariables() {
      try {
         // If any call throws, the remaining calls are skipped and variablesLoaded stays false.
         GameBridge.callWithLabel(30, 1);
         GameBridge.callWithLabel(29, 1);
         GameBridge.callWithLabel(28, 1);
         GameBridge.callWithLabel(27, 1);
         GameBridge.callWithLabel(26, 1);
         GameBridge.callWithLabel(25, 1);
         GameBridge.callWithLabel(24, 1);
         GameBridge.callWithLabel(23, 1);
         GameBridge.callWithLabel(22, 1);
         GameBridge.callWithLabel(21, 1);
         GameBridge.callWithLabel(20, 1);
         GameBridge.callWithLabel(19, 1);
         GameBridge.callWithLabel(18, 1);
         GameBridge.callWithLabel(17, 1);
         GameBridge.callWithLabel(16, 1);
         GameBridge.callWithLabel(15, 1);
         GameBridge.callWithLabel(14, 1);
         GameBridge.callWithLabel(13, 1);
         GameBridge.callWithLabel(12, 1);
         GameBridge.callWithLabel(11, 1);
         GameBridge.callWithLabel(10, 1);
         GameBridge.callWithLabel(9, 1);
         GameBridge.callWithLabel(8, 1);
         GameBridge.callWithLabel(7, 1);
         GameBridge.callWithLabel(6, 1);
         GameBridge.callWithLabel(5, 1);
         GameBridge.callWithLabel(4, 1);
         GameBridge.callWithLabel(3, 1);
         GameBridge.callWithLabel(2, 1);
         GameBridge.callWithLabel(1, 1);
         GameBridge.callWithLabel(0, 1);
         variablesLoaded = true;
      } catch (Exception exception) {
         ;
      }

   }

   public static void savePersistentVariables() {
      Hashtable recordTable;
      Hashtable reportTable;
      Hashtable extraTable;
      try {
         // The record and the report get separate tables holding the same 31 entries, keyed the
         // way loadPersistentVariables reads them.
         recordTable = new Hashtable();
         reportTable = new Hashtable();
         extraTable = new Hashtable();
         recordTable.put("BlueShotsTutorialCompleted@1",new Integer(persistentVars[30]));
         reportTable.put("BlueShotsTutorialCompleted@1",new Integer(persistentVars[30]));
         recordTable.put("LockTutorialCompleted@1",new Integer(persistentVars[29]));
         reportTable.put("LockTutorialCompleted@1",new Integer(persistentVars[29]));
         recordTable.put("BombsTutorialsCompleted@1",new Integer(persistentVars[28]));
         reportTable.put("BombsTutorialsCompleted@1",new Integer(persistentVars[28]));
         recordTable.put("Level0Stars@1",new Integer(persistentVars[27]));
         reportTable.put("Level0Stars@1",new Integer(persistentVars[27]));
         recordTable.put("Level19Stars@1",new Integer(persistentVars[26]));
         reportTable.put("Level19Stars@1",new Integer(persistentVars[26]));
         recordTable.put("Level18Stars@1",new Integer(persistentVars[25]));
         reportTable.put("Level18Stars@1",new Integer(persistentVars[25]));
         recordTable.put("Level17Stars@1",new Integer(persistentVars[24]));
         reportTable.put("Level17Stars@1",new Integer(persistentVars[24]));
         recordTable.put("Level16Stars@1",new Integer(persistentVars[23]));
         reportTable.put("Level16Stars@1",new Integer(persistentVars[23]));
         recordTable.put("Level15Stars@1",new Integer(persistentVars[22]));
         reportTable.put("Level15Stars@1",new Integer(persistentVars[22]));
         recordTable.put("Level14Stars@1",new Integer(persistentVars[21]));
         reportTable.put("Level14Stars@1",new Integer(persistentVars[21]));
         recordTable.put("Level13Stars@1",new Integer(persistentVars[20]));
         reportTable.put("Level13Stars@1",new Integer(persistentVars[20]));
         recordTable.put("Level12Stars@1",new Integer(persistentVars[19]));
         reportTable.put("Level12Stars@1",new Integer(persistentVars[19]));
         recordTable.put("Level11Stars@1",new Integer(persistentVars[18]));
         reportTable.put("Level11Stars@1",new Integer(persistentVars[18]));
         recordTable.put("Level10Stars@1",new Integer(persistentVars[17]));
         reportTable.put("Level10Stars@1",new Integer(persistentVars[17]));
         recordTable.put("Level9Stars@1",new Integer(persistentVars[16]));
         reportTable.put("Level9Stars@1",new Integer(persistentVars[16]));
         recordTable.put("Level8Stars@1",new Integer(persistentVars[15]));
         reportTable.put("Level8Stars@1",new Integer(persistentVars[15]));
         recordTable.put("Level7Stars@1",new Integer(persistentVars[14]));
         reportTable.put("Level7Stars@1",new Integer(persistentVars[14]));
         recordTable.put("Level6Stars@1",new Integer(persistentVars[13]));
         reportTable.put("Level6Stars@1",new Integer(persistentVars[13]));
         recordTable.put("Level5Stars@1",new Integer(persistentVars[12]));
         reportTable.put("Level5Stars@1",new Integer(persistentVars[12]));
         recordTable.put("Level4Stars@1",new Integer(persistentVars[11]));
         reportTable.put("Level4Stars@1",new Integer(persistentVars[11]));
         recordTable.put("Level3Stars@1",new Integer(persistentVars[10]));
         reportTable.put("Level3Stars@1",new Integer(persistentVars[10]));
         recordTable.put("Level2Stars@1",new Integer(persistentVars[9]));
         reportTable.put("Level2Stars@1",new Integer(persistentVars[9]));
         recordTable.put("Level1Stars@1",new Integer(persistentVars[8]));
         reportTable.put("Level1Stars@1",new Integer(persistentVars[8]));
         recordTable.put("LevelReached@1",new Integer(persistentVars[7]));
         reportTable.put("LevelReached@1",new Integer(persistentVars[7]));
         recordTable.put("_COINS@1",new Integer(persistentVars[6]));
         reportTable.put("_COINS@1",new Integer(persistentVars[6]));
         recordTable.put("BlueShots@1",new Integer(persistentVars[5]));
         reportTable.put("BlueShots@1",new Integer(persistentVars[5]));
         recordTable.put("Locks@1",new Integer(persistentVars[4]));
         reportTable.put("Locks@1",new Integer(persistentVars[4]));
         recordTable.put("Bombs@1",new Integer(persistentVars[3]));
         reportTable.put("Bombs@1",new Integer(persistentVars[3]));
         recordTable.put("HasSawBillPromoteBill@1",new Integer(persistentVars[2]));
         reportTable.put("HasSawBillPromoteBill@1",new Integer(persistentVars[2]));
         recordTable.put("moreGamesHasRated@1",new Integer(persistentVars[1]));
         reportTable.put("moreGamesHasRated@1",new Integer(persistentVars[1]));
         recordTable.put("HasRated@1",new Integer(persistentVars[0]));
         reportTable.put("HasRated@1",new Integer(persistentVars[0]));
      } catch (Exception exception) {
         // Reached when persistentVars has not yet been allocated by loadLevels. Nothing is then
         // reported or written.
         return;
      }

      // Both reports and the file write sit in separate try blocks, so a failure in one does not
      // stop the later ones.
      try {
         SolonGame.variableReporter.report(reportTable, false);
      } catch (Exception exception) {
         ;
      }

      try {
         SolonGame.variableReporter.report(extraTable, true);
      } catch (Exception exception) {
         ;
      }

      try {
         // encodeVariables picks a fresh time seed on every save.
         FileStorage.writeFile("PersistentVariablesRecord", encodeVariables(recordTable));
      } catch (Exception exception) {
         ;
      }

   }

   public static void clearPersistentVariables() {
      // Only the stored record is removed. persistentVars keeps its current values, and the next
      // savePersistentVariables writes them back.
      FileStorage.deleteFile("PersistentVariablesRecord");
      clearHooks();
   }

   public static final void resetTimings() {
      timings[15] = 0;
      timings[14] = 0;
      timings[13] = 0;
      timings[12] = 0;
      timings[11] = 0;
      timings[10] = 0;
      timings[9] = 0;
      timings[8] = 0;
      timings[7] = 0;
      timings[6] = 0;
      timings[5] = 0;
      timings[4] = 0;
      timings[3] = 2880;
      timings[2] = 8640000;
      timings[1] = 288000;
      timings[0] = 288000;
   }

   private static Hashtable readRemoteVariables() {
      // Returns null when the record is missing or fails to parse, but an empty table when it
      // parses with a version other than 1. loadInterstitialConfig treats only null as having no
      // remote data.
      byte[] record = FileStorage.readFile("RemotelyControlledVariablesRecord");
      Hashtable variables = null;
      if(record != null) {
         try {
            variables = parseVariables(record);
         } catch (Exception exception) {
            ;
         }
      }

      return variables;
   }

   // Linear congruential generator used to scramble stored records.
   private static final byte nextRandomByte() {
      // The generator relies on long multiplication wrapping modulo 2^64. The result is the top 8
      // bits of the new state.
      randomState = randomState * 6364136223846793005L + 1442695040888963407L;
      // Masking with 255 before the cast keeps all 8 bits. Bytes of 128 or more come out negative,
      // which does not matter for XOR.
      return (byte)((int)(randomState >> 56 & 255L));
   }
}
