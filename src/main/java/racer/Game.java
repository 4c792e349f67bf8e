/*
 * Holds the game's shared state in static fields and loads it at startup. The constructor reads
 * localised strings from /lang.loc, then number tables from /tables.bin, then saved options and
 * records from the record store, then the sounds from /resources.bin, in that order. Screens read
 * these statics directly, so the constructor must finish before any getString call or sound use.
 * Options, unlock level, player name and the five record holders persist as one record through
 * loadSettings and saveSettings, which share one byte layout. getHeading maps the vector between
 * two points to a value from 0 to 255 using the loaded tables.
 */
package racer;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Game
{  
   public static int framesPerSecond;
   
   // Data for the 5 levels
   public static final String[] trackFiles = {
      "/des.bin",
      "/can.bin",
      "/out.bin",
      "/lav.bin",
      "/ice.bin" 
   };
   
   public static final int[][] carRatings = {
      { 1, 1, 1 },
      { 1, 1, 1 },
      { 2, 0, 1 },
      { 2, 1, 0 },
      { 0, 2, 1 }
   };
   
   public static final int[][] carSettings = {
      { 128,    2816,   224,    96,     2048,         128 },
      { 128,    2816,   224,    96,     2048,         128 },
      { 144,    2304,   224,    112,    1792,         128 },
      { 144,    2816,   192,    112,    2048,         112 },
      { 112,    3328,   224,    64,     2304,         128 }
   };
   
   // Lookup tables loaded from /tables.bin
   public static final int[] sineTable;
   /**
    * Indexed by the octant code f that getHeading builds from the signs of the vector and from
    * which side is longer.
    */
   public static final int[] octantOffsets;
   public static final short[] slopeTable;
   
   // The MIDlet that owns the game
   public static MIDlet midlet;
   // The display for the canvas to draw in
   public static Display display;
   // The pseudo-random number generator
   public static Random random;
   // The resource archive loaded from /resources.bin
   public static DataArchive loader;
   // The archive of the track being raced
   public static DataArchive trackLoader;
   
   public static int stage;
   public static int lapCount;
   /**
    * Set to 0 or 1 by the first two entries of the title menu before a race starts.
    */
   public static int raceMode;
   public static int rankPosition;   
   public static int nextScreen;
   // Music on?
   public static boolean musicOn;
   // Vibration on?
   public static boolean vibrationOn;
   /**
    * Starts at 0 and is replaced by loadSettings when a saved record exists.
    */
   public static int unlockLevel;
   // The player's name
   public static String playerName;
   // Names of record holders
   public static String[] driverNames = {
      "Ace", "Blaze", "Comet", "Dash", "Echo"
   };
   // Best times of record holders
   public static int[] bestTimes = {
      120000, 120000, 120000, 120000, 120000
   };

   /**
    * Stays 0 when /lang.loc is absent, and then getString returns an empty string for every id.
    */
   private static short stringCount = 0;   
   /**
    * Parallel to strings: stringIds[k] is the id of strings[k], and getString's binary search
    * needs the ids in ascending order as they are stored in the file.
    */
   private static short[] stringIds;
   private static String[] strings;
   
   public static int[] kartIds = { 0, 1, 2, 2 };
   
   // Various game sounds
   public static Sound newRecord;
   public static Sound countdown;
   public static Sound go;
   public static Sound collect;
   public static Sound use;
   public static Sound menuSelect;
   public static Sound hitAi;
   public static Sound hitGum;
   public static Sound hitGum2;
   public static Sound longSound1;
   public static Sound longSound2;
   public static Sound noGood;
   public static Sound goOn;
   public static Sound menuMove;
   public static Sound titleTheme;
   

   /**
    * Fields are reset to defaults before loadSettings runs, so a missing or empty record store
    * leaves these values in force.
    */
   public Game(MIDlet midlet)
   {
      System.gc();
      
      Game.midlet = midlet;
      display = Display.getDisplay(midlet);
      random = new Random();
      
      musicOn = true;
      vibrationOn = true;
      unlockLevel = 0;
      rankPosition = 0;
      nextScreen = 0;
      raceMode = 0;
      playerName = "Player";
      
      // Load localised strings and tables
      InputStream is;
      // Any read error is swallowed, so entries that were not reached keep their defaults: null
      // strings or zero table values.
      try
      {
         // The file holds a little-endian 2-byte count, then for each entry a 2-byte id followed
         // by a zero-terminated string.
         if ((is = getClass().getResourceAsStream("/lang.loc")) != null)
         {
            stringCount = readShort(is);
            
            stringIds = new short[stringCount];
            strings = new String[stringCount];
            int i;
            for (i = 0; i < stringCount; i++)
            {
               stringIds[i] = readShort(is);
               strings[i] = readString(is);
            }
            
            is.close();
         } else {
            stringCount = 0;
            stringIds = null;
            strings = null;
         }
         
         // Load data tables
         if ((is = getClass().getResourceAsStream("/tables.bin")) != null)
         {
            // The three tables are read back to back with no header, so the sizes fixed in the
            // static initializer must match the file: 320 ints, then 8 ints, then 513 shorts.
            int i;
            for (i = 0; i < sineTable.length; i++)
               sineTable[i] = readInt(is);
            
            for (i = 0; i < octantOffsets.length; i++)
               octantOffsets[i] = readInt(is);
            
            for (i = 0; i < slopeTable.length; i++)
               slopeTable[i] = readShort(is);
         }
         
         is.close();
      }
      catch(Exception e) { ; }
      
      // Initialize loaders
      loader = new DataArchive();
      trackLoader = new DataArchive();
      
      stage = 0;
      lapCount = 1;
      
      // Saved options are read before the sounds are built; the boolean result is ignored, so on
      // failure the defaults above stay.
      loadSettings("MHKR-Data");
      
      loader.loadAll("/resources.bin");

      // Each effect is built from a named blob of the resource archive, so loadAll must run first.
      newRecord = new Sound(loader.blobByName("nr"), 1);
      countdown = new Sound(loader.blobByName("321"), 1);
      go = new Sound(loader.blobByName("go"), 1);
      collect = new Sound(loader.blobByName("collect"), 1);
      use = new Sound(loader.blobByName("use"), 1);
      menuSelect = new Sound(loader.blobByName("menu1"), 1);
      hitAi = new Sound(loader.blobByName("hitai"), 1);
      hitGum = new Sound(loader.blobByName("hitgum"), 1);
      hitGum2 = new Sound(loader.blobByName("hitgum2"), 1);
      longSound1 = new Sound(loader.blobByName("long1"), 1);
      longSound2 = new Sound(loader.blobByName("long2"), 1);
      noGood = new Sound(loader.blobByName("nogood1"), 1);
      goOn = new Sound(loader.blobByName("goon"), 1);
      menuMove = new Sound(loader.blobByName("menu2"), 1);
      titleTheme = new Sound(loader.blobByName("title1"), 1);
      
      System.gc();
   }
   
   
   // Read 2 bytes from the input stream and return the Little Endian short
   private short readShort(InputStream is) throws Exception
   {
      int low;

      // read() returns -1 at end of stream, and masking with 0xFF turns that into 255 rather than
      // a sign-extended -1. Example: bytes 0x34 then 0x12 give 0x1234, and 0xFF then 0xFF give -1
      // after the cast to short.
      low = is.read() & 0xFF;
      return (short)(low | ((is.read() & 0xFF) << 8));
   }
   
   
   // Read 4 bytes from the input stream and return the Little Endian int
   private int readInt(InputStream is) throws Exception
   {
      int low1; int low2;

      // Two 16-bit halves are assembled low word first: bytes 01 02 03 04 give 0x04030201.
      low1 = is.read() & 0xFF;
      low1 |= (is.read() & 0xFF) << 8;
      low2 = is.read() & 0xFF;
      low2 |= (is.read() & 0xFF) << 8;
      return low1 | (low2 << 16);
   }
   
   
   // Read a single string from the input stream
   private static String readString(InputStream is) throws Exception
   {
      String result = "";
      
      // Each byte becomes one char directly, with no charset decoding, and a '|' in the file
      // becomes a line break.
      int r = is.read();
      while(r != 0)
      {
         if (r == '|') r = '\n';
         result += (char) r;
         r = is.read();
      }
      
      return result;
   }
   
   
   // Get a string of given id
   public static String getString(int id)
   {
      // Binary search over the half-open range [start, end) of the sorted ids. Example with ids
      // {2, 3, 16} and id 16: middle 1 holds 3, so start becomes 2; middle 2 holds 16 and the loop
      // stops.
      int start = 0;
      int end = stringCount;
      int middle;

      for (middle = (start + end) >> 1; start != end && stringIds[middle] != id; middle = (start + end) >> 1)
      {
         if (stringIds[middle] > id) end = middle;
         else if (stringIds[middle] < id) start = middle + 1;
      }
      
      // The range emptied without a match; this includes the case where no strings were loaded.
      if (start == end) return "";
      
      return strings[middle];
   }
   
   
   /**
    * Returns true when the store opens and closes. This includes a store with no record yet, where
    * every field keeps its current value. Returns false on any record-store error or short read.
    */
   public static boolean loadSettings(String path)
   {      
      RecordStore rs = null;
      try
      {
         // Passing true creates the store when it is absent, so a first run finds zero records.
         rs = RecordStore.openRecordStore(path, true);
      }
      catch(Exception e)
      {
         return false;
      }
      
      byte[] data;
      int dataSize = 0;

      int recordCount;
      try
      {
         if ((recordCount = rs.getNumRecords()) != 0)
            dataSize = rs.getRecordSize(1);
      }
      catch(Exception e)
      {
         return false;
      }      
      
      if (recordCount != 0)
      {
         data = new byte[dataSize];
      
         try {
            // Only record 1 is read, and a short read returns before any field is changed.
            if (rs.getRecord(1, data, 0) != dataSize)
               return false;
         }
         catch(Exception e)
         {
            return false;
         }
      
         // Layout, as written by saveSettings: music, vibration, unlockLevel, name length, name
         // bytes, then five blocks of a little-endian 4-byte time, a length byte and name bytes.
         musicOn = data[0] != 0;
         vibrationOn = data[1] != 0;
         unlockLevel = data[2];
         playerName = new String(data, 4, data[3]);
      
         int i;
         // Skips the 4-byte header and the name. With the name "Player" (6 bytes), i becomes 3 + 7
         // = 10, the first byte of the first time.
         i = 3 + (data[3] + 1);
      
         int j;
         for (j = 0; j < 5; j++)
         {
            // Java evaluates the operands left to right, so each i++ takes the next byte and
            // rebuilds the little-endian time; the length byte then sits at i and the name follows
            // it.
            bestTimes[j] = (data[i++] & 0xFF) | ((data[i++] & 0xFF) << 8) | ((data[i++] & 0xFF) << 16) | ((data[i++] & 0xFF) << 24);
            driverNames[j] = new String(data, i + 1, data[i]);
            i += 1 + data[i];
         }
      }
      
      try
      {
         rs.closeRecordStore();
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }
   
   
   /**
    * Writes the layout that loadSettings reads, as the store's single record, and returns false on
    * any record-store error.
    */
   public static boolean saveSettings(String path)
   {
      RecordStore rs = null;
      try
      {
         rs = RecordStore.openRecordStore(path, true);
      }
      catch(Exception e)
      {
         return false;
      }
      
      // getBytes uses the platform default encoding, so each stored length counts bytes, not
      // chars.
      byte[] name1 = playerName.getBytes();
      byte[] name2 = driverNames[0].getBytes();
      byte[] name3 = driverNames[1].getBytes();
      byte[] name4 = driverNames[2].getBytes();
      byte[] name5 = driverNames[3].getBytes();
      byte[] name6 = driverNames[4].getBytes();
      
      // The size is 4 header bytes plus the player name, then for each of the five records 4 time
      // bytes, 1 length byte and the name. With all six names 5 bytes long, that is 4 + 5 + 5 × (4
      // + 1 + 5) = 59 bytes.
      byte[] data = new byte[4 + name1.length + 4 + 1 + name2.length + 4 + 1 + name3.length + 4 + 1 + name4.length + 4 + 1 + name5.length + 4 + 1 + name6.length];
      
      int i = 0;
      data[i++] = musicOn ? (byte)1 : (byte)0;
      data[i++] = vibrationOn ? (byte)1 : (byte)0;
      // Stored as single bytes, so only the low 8 bits of unlockLevel and of each name length are
      // kept.
      data[i++] = (byte)unlockLevel;
      data[i++] = (byte)name1.length;
      
      int j;
      for (j = 0; j < name1.length; j++)
         data[i + j] = name1[j];
      
      // After the loop j equals the name length, so this moves i past the copied name.
      i += j;
      
      // Times are stored low byte first, matching the shifts in loadSettings.
      data[i++] = (byte) (bestTimes[0] & 0xFF);
      data[i++] = (byte) ((bestTimes[0] >> 8) & 0xFF);
      data[i++] = (byte) ((bestTimes[0] >> 16) & 0xFF);
      data[i++] = (byte) ((bestTimes[0] >> 24) & 0xFF);
      data[i++] = (byte) name2.length;
      
      for (j = 0; j < name2.length; j++)
         data[i + j] = name2[j];
      
      i += j;
      
      data[i++] = (byte) (bestTimes[1] & 0xFF);
      data[i++] = (byte) ((bestTimes[1] >> 8) & 0xFF);
      data[i++] = (byte) ((bestTimes[1] >> 16) & 0xFF);
      data[i++] = (byte) ((bestTimes[1] >> 24) & 0xFF);
      data[i++] = (byte) name3.length;
      
      for (j = 0; j < name3.length; j++)
         data[i + j] = name3[j];
      
      i += j;
      
      data[i++] = (byte) (bestTimes[2] & 0xFF);
      data[i++] = (byte) ((bestTimes[2] >> 8) & 0xFF);
      data[i++] = (byte) ((bestTimes[2] >> 16) & 0xFF);
      data[i++] = (byte) ((bestTimes[2] >> 24) & 0xFF);
      data[i++] = (byte) name4.length;
      
      for (j = 0; j < name4.length; j++)
         data[i + j] = name4[j];
      
      i += j;
      
      data[i++] = (byte) (bestTimes[3] & 0xFF);
      data[i++] = (byte) ((bestTimes[3] >> 8) & 0xFF);
      data[i++] = (byte) ((bestTimes[3] >> 16) & 0xFF);
      data[i++] = (byte) ((bestTimes[3] >> 24) & 0xFF);
      data[i++] = (byte) name5.length;
      
      for (j = 0; j < name5.length; j++)
         data[i + j] = name5[j];
      
      i += j;
      
      data[i++] = (byte) (bestTimes[4] & 0xFF);
      data[i++] = (byte) ((bestTimes[4] >> 8) & 0xFF);
      data[i++] = (byte) ((bestTimes[4] >> 16) & 0xFF);
      data[i++] = (byte) ((bestTimes[4] >> 24) & 0xFF);
      data[i++] = (byte) name6.length;
      
      for (j = 0; j < name6.length; j++)
         data[i + j] = name6[j];
      
      int recordCount;
      try
      {
         recordCount = rs.getNumRecords();
      }
      catch(Exception e)
      {
         return false;
      }      
      
      // A store holding exactly one record has it overwritten in place. An empty store gets its
      // first record, which RMS numbers 1, the id loadSettings reads.
      if (recordCount == 1)
      {
         try
         {
            rs.setRecord(1, data, 0, data.length);
         }
         catch(Exception e)
         {
            return false;
         }
      } else {
         try
         {
            rs.addRecord(data, 0, data.length);
         }
         catch(Exception e)
         {
            return false;
         }
      }
      
      try
      {
         rs.closeRecordStore();
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }
   
   
   /**
    * Folds the vector into one of eight octants, then adds that octant's offset to a slope taken
    * from a table.
    */
   public static int getHeading(int x1, int y1, int x2, int y2)
   {
      int xdiff = x2 - x1;
      int ydiff = y2 - y1;
      
      // Identical points would divide by zero below, so they return 0.
      if (xdiff == 0 && ydiff == 0 ) return 0;
      
      int f = 0;
      
      // f gets 4 when x runs negative, 2 when y runs negative and 1 when |y| exceeds |x|. The swap
      // keeps the slope at most 1, so the table index stays within 0 to 512. Example from (0,0) to
      // (-3,5): f = 4 + 1 = 5, the sides swap to 5 and 3, and the index is (3 << 9) / 5 = 307.
      if (xdiff < 0)
      {
         f += 4;
         xdiff = -xdiff;
      }
      
      if (ydiff < 0)
      {
         f += 2;
         ydiff = -ydiff;
      }
      
      if (ydiff > xdiff)
      {
         f ++;
         int t = xdiff; xdiff = ydiff; ydiff = t;
      }
      
      // The slope is scaled by 512 to index slopeTable: ydiff 1 over xdiff 2 reads entry 256, and
      // equal sides read entry 512.
      int index = octantOffsets[f] + slopeTable[(ydiff << 9) / xdiff];
      
      if (index < 0) index = -index;
      
      // Shifting right by 8 keeps the high bits, and & 0xff wraps the result into 0 to 255. Adding
      // 0x4000 first adds 64 to the result: an index of 0 returns 64, and 0xC000 returns 0.
      return (index + 0x4000) >> 8 & 0xff;
   }
   
   
   /**
    * Splits milliseconds into minutes (wrapped below 99), seconds and hundredths, without zero
    * padding: 83450 gives 1:23.45 and 61005 gives 1:1.0.
    */
   public static String formatTime(int time)
   {
      return (time / 60000 % 99) + ":" + (time / 1000 % 60) + "." + (time / 10 % 100);
   }
   
   
   /**
    * Does nothing while vibration is off, and any exception from the device call is ignored.
    */
   public static void vibrate(int frequency, int duration)
   {
      if (vibrationOn) 
      {
         try
         {
            DeviceControl.startVibra(frequency, duration);
         }
         catch(Exception e) { ; }
      }
   }
   
   
   /**
    * These sizes decide how many values the constructor reads from /tables.bin. octantOffsets has
    * one slot for each f from 0 to 7 in getHeading, and slopeTable has one for each index from 0
    * to 512.
    */
   static
   {
      sineTable = new int[320];
      octantOffsets = new int[8];
      slopeTable = new short[513];
   }
}
