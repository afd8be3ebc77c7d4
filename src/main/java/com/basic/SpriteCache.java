/*
 * Keeps a table of images addressed by numeric id, loads each one lazily into its own frame table,
 * caches Sprite and ConfigReader objects by path, and collects draw requests in a fixed queue of
 * 1300 slots held in parallel arrays. An image comes either from a plain PNG asset or from PNG
 * bytes patched with palette bytes at byte 41, and archive entries are read through one shared
 * DataInputStream whose read position is tracked in streamPosition. The add and queue methods fill
 * a slot during a frame, and renderQueue then sorts the slots by depth, draws them with the camera
 * offset and each slot's clip, and empties the queue. With tracking on, getSpriteCached and the
 * markDirty methods record image ids, getDirtyList returns them as strings, and flushQueue loads
 * them in ascending order and turns tracking off.
 */
package com.basic;

import game.battle.BattleScene;
import game2.TileMap;
import app.net.ScriptCache;
import app.net.ScriptEngine;
import app.net.ScriptListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

public final class SpriteCache {
   // Image table: entry id is the image's name (its asset is <name>.png), imageLoaders[id] its loader
   // (1 plain PNG, 2 .plte, 4 archive entry, 5 palette in archive). Ids 0-250 are the numeric ids
   // the code uses; the named entries follow.
   private static String[] imageNames = new String[]{
      "img/0", "img/1", "img/2", "img/3", "img/4", "img/5", "img/6", "img/7", "img/8", "img/9", "img/10", "img/11",
      "img/12", "img/13", "img/14", "img/15", "img/16", "img/17", "img/18", "img/19", "img/20", "img/21", "img/22", "img/23",
      "img/24", "img/25", "img/26", "img/27", "img/28", "img/29", "img/30", "img/31", "img/32", "img/33", "img/34", "img/35",
      "img/36", "img/37", "img/38", "img/39", "img/40", "img/41", "img/42", "img/43", "img/44", "img/45", "img/46", "img/47",
      "img/48", "img/49", "img/50", "img/51", "img/52", "img/53", "img/54", "img/55", "img/56", "img/57", "img/58", "img/59",
      "img/60", "img/61", "img/62", "img/63", "img/64", "img/65", "img/66", "img/67", "img/68", "img/69", "img/70", "img/71",
      "img/72", "img/73", "img/74", "img/75", "img/76", "img/77", "img/78", "img/79", "img/80", "img/81", "img/82", "img/83",
      "img/84", "img/85", "img/86", "img/87", "img/88", "img/89", "img/90", "img/91", "img/92", "img/93", "img/94", "img/95",
      "img/96", "img/97", "img/98", "img/99", "img/100", "img/101", "img/102", "img/103", "img/104", "img/105", "img/106", "img/107",
      "img/108", "img/109", "img/110", "img/111", "img/112", "img/113", "img/114", "img/115", "img/116", "img/117", "img/118", "img/119",
      "img/120", "img/121", "img/122", "img/123", "img/124", "img/125", "img/126", "img/127", "img/128", "img/129", "img/130", "img/131",
      "img/132", "img/133", "img/134", "img/135", "img/136", "img/137", "img/138", "img/139", "img/140", "img/141", "img/142", "img/143",
      "img/144", "img/145", "img/146", "img/147", "img/148", "img/149", "img/150", "img/151", "img/152", "img/153", "img/154", "img/155",
      "img/156", "img/157", "img/158", "img/159", "img/160", "img/161", "img/162", "img/163", "img/164", "img/165", "img/166", "img/167",
      "img/168", "img/169", "img/170", "img/171", "img/172", "img/173", "img/174", "img/175", "img/176", "img/177", "img/178", "img/179",
      "img/180", "img/181", "img/182", "img/183", "img/184", "img/185", "img/186", "img/187", "img/188", "img/189", "img/190", "img/191",
      "img/192", "img/193", "img/194", "img/195", "img/196", "img/197", "img/198", "img/199", "img/200", "img/201", "img/202", "img/203",
      "img/204", "img/205", "img/206", "img/207", "img/208", "img/209", "img/210", "img/211", "img/212", "img/213", "img/214", "img/215",
      "img/216", "img/217", "img/218", "img/219", "img/220", "img/221", "img/222", "img/223", "img/224", "img/225", "img/226", "img/227",
      "img/228", "img/229", "img/230", "img/231", "img/232", "img/233", "img/234", "img/235", "img/236", "img/237", "img/238", "img/239",
      "img/240", "img/241", "img/242", "img/243", "img/244", "img/245", "img/246", "img/247", "img/248", "img/249", "img/250",
      "ui/next", "ui/hand", "ui/main_arrow", "ui/pjtx", "ui/strengflash", "ui/wqjf", "pointKey", "look",
      "goods", "box", "gc", "kdw", "mtong", "cxdh", "djs", "djts",
      "dtljd", "tanhao", "shengji", "passivity", "face_bg", "arrow", "actor1", "actor2",
      "mainmenu", "roleSelect", "xgg", "sword0_0", "sword1_0", "sword2_0", "effect1", "effect2",
      "skill_01", "skill_02", "skill_03", "skill_04", "skill_05", "skill_06", "skill_07", "skill_08",
      "skill_09", "skill_10", "skill_11", "skill_12", "skill_13", "skill_14", "skill_15", "skill_16",
      "skill_17", "skill_18", "skill_19", "skill_20", "skill_21", "skill_22", "skill_23", "skill_24",
      "skill_25", "skill_26", "skill_27", "skill_28", "skill_29", "skill_30", "skill_31", "skill_32",
      "logo", "map/town", "npc1", "npc2", "story", "slime", "goblin", "boss1",
      "map/field", "archer", "shot",
      "map/mine", "fire"
   };
   /**
    * One loader code per image id, the same length as imageNames; the static block fills every
    * entry with 1.
    */
   private static byte[] imageLoaders = new byte[imageNames.length];
   /**
    * An archive entry string gives its archive as an index into this array, in its second '|'
    * field.
    */
   private static String[] archiveNames = new String[0];
   private static byte[] entryHeader = new byte[0];
   private static byte[] entryFooter = new byte[0];
   /**
    * Both caches are keyed by path and are cleared as a whole when free memory falls below 51200
    * bytes at lookup.
    */
   private static Hashtable resourceCache = new Hashtable();
   private static Hashtable spriteCache = new Hashtable();
   private static Random random = new Random();
   /**
    * Read once from BattleScene.camera when the class initialises; renderQueue subtracts its viewX
    * and viewY, and a null camera means no offset.
    */
   private static TileMap camera = BattleScene.camera;
   /**
    * frames[id] has 10 slots while the image is whole, with the image in slot 0; splitFrames and
    * buildTiles replace it with count*8 slots, crops first and room for flipped copies after, so a
    * length of 10 marks an unsplit table.
    */
   private static Image[][] frames;
   /**
    * Images queued by addImage, indexed by queue slot; renderQueue replaces the array after each
    * frame.
    */
   private static Image[] dynamicImages;
   private static byte defaultDepth;
   private static byte defaultAlign;
   /**
    * A queue entry's mode indexes this table to get the anchor passed to drawString and
    * drawRegion, so modes must lie in 0..6.
    */
   private static int[] transformTable;
   /**
    * queueIndex is the next slot to fill and returns to 0 after slot 1299; queueSize counts queued
    * entries, and drawOrder lists their slot numbers in the order they are drawn.
    */
   private static int queueIndex;
   private static int[] drawOrder;
   private static short queueSize;
   /**
    * While clipEnabled is set, enqueue copies this rectangle into each new entry.
    */
   private static boolean clipEnabled;
   private static short clipX;
   private static short clipY;
   private static short clipWidth;
   private static short clipHeight;
   /**
    * Per-slot fields of the draw queue. What a field means depends on kinds[slot]: primitives keep
    * their size in sourceWidths/sourceHeights and their filled flag in mirrored, while kind 6
    * keeps its frame number in offsetXs and its plain flag in mirrored.
    */
   private static short[] clipXs;
   private static short[] clipYs;
   private static short[] clipWidths;
   private static short[] clipHeights;
   private static short[] offsetXs;
   private static short[] offsetYs;
   private static short[] widths;
   private static short[] heights;
   private static short[] posXs;
   private static short[] posYs;
   private static short[] sourceWidths;
   private static short[] sourceHeights;
   private static short[] regionXs;
   private static short[] regionYs;
   private static short[] depths;
   private static short[] frameIds;
   private static byte[] modes;
   private static byte[] flips;
   private static boolean[] mirrored;
   private static int[] palettes;
   private static String[] texts;
   private static byte[] kinds;
   /**
    * currentPath names the archive open in dataStream, streamPosition is the archive offset that
    * stream has reached, and headerCache maps each archive path to its table of entry end offsets.
    */
   private static String currentPath;
   private static int streamPosition;
   private static Hashtable headerCache;
   private static DataInputStream dataStream;
   /**
    * While tracking is set, dirtyFlags[id] records which images were asked for, so flushQueue can
    * load them later.
    */
   private static boolean tracking;
   private static boolean[] dirtyFlags;
   private static int[] currentHeader;

   /**
    * Returns null after printing the path to the game screen when the script cannot be created.
    */
   public static ScriptEngine loadScript(String path, ScriptListener listener) {
      ScriptEngine engine = null;

      try {
         ScriptCache.getInstance();
         engine = ScriptCache.createInstance(path, listener);
      } catch (Exception ex) {
         GameScreen.appendText("载入脚本错误:" + path);
         ex.printStackTrace();
      }

      return engine;
   }

   // Archive header: entry count, header size, then a name and an end offset per entry.
   private static int readHeader(DataInputStream stream) {
      // Reads the entry table only the first time a path is seen; entry names are read and
      // dropped, and only the end offsets are kept. Returns the header size, or 0 on an IO error.
      try {
         byte count = stream.readByte();
         short headerSize = stream.readShort();
         if (!headerCache.containsKey(currentPath)) {
            int[] offsets = new int[count];

            for (int i = 0; i < count; i++) {
               stream.readUTF();
               offsets[i] = stream.readInt();
            }

            headerCache.put(currentPath, offsets);
         } else {
            // headerSize counts the count byte and the size short that were just read, so skipping
            // headerSize - 3 bytes leaves the stream at the first entry's data.
            stream.skip(headerSize - 3);
         }

         return headerSize;
      } catch (IOException ex) {
         ex.printStackTrace();
         return 0;
      }
   }

   /**
    * Null gives null; otherwise a fresh copy is made through the cache from the source's path and
    * PNG name, with batching taken from GameUtil.paused.
    */
   public static Sprite cloneSprite(Sprite source) {
      return source != null ? getSpriteCached(source.spritePath, source.pngName, GameUtil.paused) : null;
   }

   public static Sprite getSprite(String path, String pngName) {
      return getSpriteCached(path, pngName, GameUtil.paused);
   }

   /**
    * On a cache hit, a new Sprite is built from the cached template and its PNG name is swapped if
    * it differs. In batched mode the image is split into the sprite's regions; otherwise a split
    * table is reset to 10 slots and the image id is marked dirty. On a miss the sprite is loaded,
    * and it is stored as the template only if loading succeeds; a failed load returns null.
    * Templates are keyed by path alone, so one path asked for with different PNG names shares a
    * template.
    */
   public static Sprite getSpriteCached(String path, String pngName, boolean batched) {
      if (Runtime.getRuntime().freeMemory() < 51200L) {
         spriteCache.clear();
      }

      Sprite sprite = null;
      if (spriteCache.containsKey(path)) {
         sprite = new Sprite((Sprite)spriteCache.get(path));
         if (!sprite.pngName.equals(pngName)) {
            sprite.setPngName(pngName);
         }

         if (batched) {
            sprite.batched = true;
            splitFrames(sprite.imageHandle, sprite.regions);
         } else {
            // Any length other than 10 means the table was split; a fresh 10-slot table makes the
            // whole image load again on the next access.
            if (frames[sprite.imageHandle].length != 10) {
               short handle = sprite.imageHandle;
               frames[handle] = null;
               frames[handle] = new Image[10];
            }

            if (tracking) {
               int index = indexOfName(pngName);
               if (tracking) {
                  dirtyFlags[index] = true;
               }
            }
         }
      } else {
         try {
            sprite = new Sprite();
            sprite.batched = batched;
            sprite.load(path, pngName);
            if (!batched) {
               if (frames[sprite.imageHandle].length != 10) {
                  short handle = sprite.imageHandle;
                  frames[handle] = null;
                  frames[handle] = new Image[10];
               }

               if (tracking) {
                  int index = indexOfName(pngName);
                  if (tracking) {
                     dirtyFlags[index] = true;
                  }
               }
            }

            // Reached only if load did not throw, so a failed path is retried on the next call.
            spriteCache.put(path, sprite);
         } catch (Exception ex) {
            GameScreen.appendText("Resource getKSprite wrong sprite : " + path + " png:" + pngName);
            ex.printStackTrace();
         }
      }

      return sprite;
   }

   /**
    * Returns the cached reader for the path, or loads one and caches it. Exceptions from load are
    * not caught here.
    */
   public static ConfigReader getResource(String path) {
      if (Runtime.getRuntime().freeMemory() < 51200L) {
         resourceCache.clear();
      }

      ConfigReader reader;
      if (resourceCache.containsKey(path)) {
         reader = (ConfigReader)resourceCache.get(path);
      } else {
         reader = new ConfigReader();
         reader.load(path);
         resourceCache.put(path, reader);
      }

      return reader;
   }

   /**
    * A plain request, or flip 0, reads slot frame directly. Otherwise frameCount is the table
    * length / 8, and the variant for flip f is kept at frameCount*f + frame: with 5 regions the
    * table has 40 slots, so flip 2 of frame 3 is slot 13. A missing variant for flip 1..6 is made
    * as a full-size crop of the base frame and cached; for flip 7, or a failed crop, the base
    * frame is returned and nothing is cached.
    */
   public static Image getFrame(int id, int frame, int flip, boolean plain) {
      Image image;
      if (!plain && flip != 0) {
         int frameCount = frames[id].length / 8;
         image = frames[id][frameCount * flip + frame];
         if (image == null) {
            if (flip <= 6) {
               Image source = frames[id][frame];
               image = Image.cropImage(source, 0, 0, source.bitmap.getWidth(), source.bitmap.getHeight());
            }

            if (image == null) {
               image = frames[id][frame];
            } else {
               frames[id][frameCount * flip + frame] = image;
            }
         }
      } else {
         image = frames[id][frame];
      }

      return image;
   }

   /**
    * Returns the cached slot-0 image, loading it on first use; closeStream is passed only to the
    * archive loader.
    */
   private static Image loadFrameZero(int id, boolean closeStream) {
      Image image = frames[id][0];
      if (image == null) {
         // The value in imageLoaders[id] picks the loader. With any other value, slot 0 stays null
         // and null is returned. The loaded image is cached in slot 0.
         if (imageLoaders[id] == 1) {
            frames[id][0] = loadPng(imageNames[id]);
         } else if (imageLoaders[id] == 2) {
            frames[id][0] = loadPlteImage(imageNames[id]);
         } else if (imageLoaders[id] == 4) {
            frames[id][0] = loadFromArchive(imageNames[id], closeStream);
         } else if (imageLoaders[id] == 5) {
            frames[id][0] = loadPaletteImage(imageNames[id]);
         }

         image = frames[id][0];
      }

      return image;
   }

   /**
    * The entry string's second and third '|' fields give the archive index and the entry index.
    * The shared stream only moves forward, so it skips ahead when it is behind the entry's start;
    * to read several entries from one open stream, call in ascending index order, as flushQueue
    * does. Returns null on any failure.
    */
   private static Image loadFromArchive(String entry, boolean closeStream) {
      String[] parts = GameUtil.split(entry, '|');
      String archive = archiveNames[Integer.parseInt(parts[1])];
      int index = Integer.parseInt(parts[2]);
      Image image;

      try {
         openStream(archive);
         int[] offsets = (int[])headerCache.get(currentPath);
         int length;
         if (index != 0) {
            length = offsets[index] - offsets[index - 1];
         } else {
            length = offsets[index];
         }

         // Each archive entry is framed by entryHeader before it and entryFooter after it. Offsets
         // are cumulative end offsets, so entry 0 spans [0, offsets[0]) and entry n spans
         // [offsets[n-1], offsets[n]). With offsets {100, 250}, index 1 reads 150 bytes starting
         // at 100.
         byte[] data = new byte[entryHeader.length + entryFooter.length + length];
         if (index > 0 && streamPosition < offsets[index - 1]) {
            dataStream.skip(offsets[index - 1] - streamPosition);
         }

         dataStream.readFully(data, entryHeader.length, length);
         // Records where the stream now stands, so the next read from the same archive knows how
         // far to skip.
         streamPosition = offsets[index];
         System.arraycopy(entryHeader, 0, data, 0, entryHeader.length);
         System.arraycopy(entryFooter, 0, data, length + entryHeader.length, entryFooter.length);
         image = Image.createImageFromBytes(data, data.length);
         // Closing clears the stream, so the next archive load reopens the file and reads its
         // header again.
         if (closeStream) {
            dataStream.close();
            dataStream = null;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         image = null;
      }

      return image;
   }

   public static void disableClip() {
      clipEnabled = false;
   }

   /**
    * Does nothing unless enableDirtyTracking has run.
    */
   public static void markDirty(int id) {
      if (tracking) {
         dirtyFlags[id] = true;
      }
   }

   /**
    * Queued with mode 0 and flip 0.
    */
   public static void drawSpriteAt(int x, int y, int offsetY) {
      // Fixed image 144 with a 30x12 region, offsetY down the image, at depth 2000.
      queueFrame(144, x, y, 0, offsetY, 30, 12, 0, 0, 2000);
   }

   /**
    * Stays in effect for every entry queued until disableClip; the values are cut to short.
    */
   public static void enableClip(int x, int y, int width, int height) {
      clipEnabled = true;
      clipX = (short)x;
      clipY = (short)y;
      clipWidth = (short)width;
      clipHeight = (short)height;
   }

   /**
    * Queues the whole image at its own size. The second loadFrameZero call returns the cached slot
    * 0, and the image must load, or the size lookup fails.
    */
   public static void drawFrame(int id, int x, int y, int mode, int flip, int depth) {
      queueFrame(id, x, y, 0, 0, loadFrameZero(id, true).bitmap.getWidth(), loadFrameZero(id, true).bitmap.getHeight(), mode, flip, depth);
   }

   /**
    * Queues a kind-6 entry, a frame of a split table drawn through getFrame. The frame number is
    * stored in offsetXs, and visibility is always tested with top-left placement (mode 0).
    */
   public static void addFrame(int id, int x, int y, int frame, int width, int height, int flip, int depth) {
      if (isOnScreen(x, y, width, height, 0)) {
         frameIds[queueIndex] = (short)id;
         posXs[queueIndex] = (short)x;
         posYs[queueIndex] = (short)y;
         offsetXs[queueIndex] = (short)frame;
         widths[queueIndex] = (short)width;
         heights[queueIndex] = (short)height;
         modes[queueIndex] = 0;
         flips[queueIndex] = (byte)flip;
         depths[queueIndex] = (short)depth;
         kinds[queueIndex] = 6;
         mirrored[queueIndex] = false;
         enqueue();
      }
   }

   /**
    * Queues a kind-5 entry: a width x height region at (offsetX, offsetY) of the image in slot 0,
    * skipped when it falls outside the screen.
    */
   public static void queueFrame(int id, int x, int y, int offsetX, int offsetY, int width, int height, int mode, int flip, int depth) {
      if (isOnScreen(x, y, width, height, mode)) {
         frameIds[queueIndex] = (short)id;
         posXs[queueIndex] = (short)x;
         posYs[queueIndex] = (short)y;
         offsetXs[queueIndex] = (short)offsetX;
         offsetYs[queueIndex] = (short)offsetY;
         widths[queueIndex] = (short)width;
         heights[queueIndex] = (short)height;
         modes[queueIndex] = (byte)mode;
         flips[queueIndex] = (byte)flip;
         depths[queueIndex] = (short)depth;
         kinds[queueIndex] = 5;
         enqueue();
      }
   }

   /**
    * Queues a kind-1 rectangle: filled is kept in mirrored and picks fillRect or drawRect, and the
    * colour is kept in palettes.
    */
   public static void addPrimitive(int x, int y, int width, int height, boolean filled, int mode, int color, int depth) {
      if (isOnScreen(x, y, width, height, mode)) {
         kinds[queueIndex] = 1;
         posXs[queueIndex] = (short)x;
         posYs[queueIndex] = (short)y;
         sourceWidths[queueIndex] = (short)width;
         sourceHeights[queueIndex] = (short)height;
         modes[queueIndex] = (byte)mode;
         palettes[queueIndex] = color;
         mirrored[queueIndex] = filled;
         depths[queueIndex] = (short)depth;
         enqueue();
      }
   }

   /**
    * Acts only on a 10-slot table, so later calls do nothing until the table is reset. Each region
    * is {x, y, width, height}; with 4 regions the table becomes 32 slots with the crops in 0..3.
    * Slot 0 then holds the first crop, so loadFrameZero, getWidth and getHeight return that crop,
    * not the whole image.
    */
   public static void splitFrames(int id, short[][] regions) {
      if (frames[id].length == 10) {
         Image source = loadFrameZero(id, true);
         int count = regions.length;
         frames[id] = new Image[count * 8];

         for (int i = 0; i < count; i++) {
            frames[id][i] = Image.cropImage(source, regions[i][0], regions[i][1], regions[i][2], regions[i][3]);
         }
      }
   }

   /**
    * Text entries skip the visibility test and are always queued.
    */
   public static void addText(String text, int x, int y, int mode, int color, int depth) {
      kinds[queueIndex] = 4;
      texts[queueIndex] = text;
      posXs[queueIndex] = (short)x;
      posYs[queueIndex] = (short)y;
      offsetXs[queueIndex] = 0;
      offsetYs[queueIndex] = 0;
      widths[queueIndex] = 0;
      heights[queueIndex] = 0;
      modes[queueIndex] = (byte)mode;
      palettes[queueIndex] = color;
      depths[queueIndex] = (short)depth;
      enqueue();
   }

   /**
    * renderQueue draws kind-4 entries from only their text, position, mode and colour, so the
    * offsets and size stored here do not change the drawing.
    */
   public static void addTextStyled(String text, int x, int y, int offsetX, int offsetY, int width, int height, int mode, int color, int depth) {
      kinds[queueIndex] = 4;
      texts[queueIndex] = text;
      posXs[queueIndex] = (short)x;
      posYs[queueIndex] = (short)y;
      offsetXs[queueIndex] = (short)offsetX;
      offsetYs[queueIndex] = (short)offsetY;
      widths[queueIndex] = (short)width;
      heights[queueIndex] = (short)height;
      modes[queueIndex] = (byte)mode;
      palettes[queueIndex] = color;
      depths[queueIndex] = (short)depth;
      enqueue();
   }

   /**
    * Ids come in as objects whose toString is a number, as getDirtyList makes them. They are
    * sorted ascending so archive reads only move forward: {"12", "3", "7"} loads 3, 7, 12. The
    * list is then emptied and tracking turned off.
    */
   public static void flushQueue(Vector ids) {
      int size = ids.size();
      short[] sorted = new short[size];

      for (int i = 0; i < size; i++) {
         sorted[i] = (short)Integer.parseInt(ids.elementAt(i).toString());
      }

      for (int i = 1; i < size; i++) {
         if (sorted[i] < sorted[i - 1]) {
            short value = sorted[i];

            int j;
            for (j = i - 1; j >= 0 && value < sorted[j]; j--) {
               sorted[j + 1] = sorted[j];
            }

            sorted[j + 1] = value;
         }
      }

      // Only the last load closes the shared archive stream
      for (int i = 0; i < sorted.length; i++) {
         loadFrameZero(sorted[i], i == sorted.length - 1);
      }

      ids.removeAllElements();
      tracking = false;
   }

   public static void renderQueue(Graphics graphics) {
      // Insertion sort of the queued entries by depth
      for (int i = 1; i < queueSize; i++) {
         if (depths[drawOrder[i]] < depths[drawOrder[i - 1]]) {
            int entry = drawOrder[i];

            int j;
            for (j = i - 1; j >= 0 && depths[entry] < depths[drawOrder[j]]; j--) {
               drawOrder[j + 1] = drawOrder[j];
            }

            drawOrder[j + 1] = entry;
         }
      }

      int cameraY;
      int cameraX;
      if (camera != null) {
         cameraX = camera.viewX;
         cameraY = camera.viewY;
      } else {
         cameraY = 0;
         cameraX = 0;
      }

      for (int i = 0; i < queueSize; i++) {
         int index = drawOrder[i];
         int y = posYs[index] - cameraY;
         int x = posXs[index] - cameraX;
         // Each entry gets the clip saved at enqueue time, and the full screen is restored after
         // it is drawn.
         graphics.setClip(clipXs[index], clipYs[index], clipWidths[index], clipHeights[index]);
         switch (kinds[index]) {
            case 0:
               // Mode 4 makes (x, y) the bottom-left corner, mode 6 the bottom centre, and mode 2
               // the top centre.
               if (modes[index] == 4) {
                  y -= sourceHeights[index];
               } else if (modes[index] == 6) {
                  y -= sourceHeights[index];
                  x -= sourceWidths[index] / 2;
               } else if (modes[index] == 2) {
                  x -= sourceWidths[index] / 2;
               }

               graphics.setColor(palettes[index]);
               if (mirrored[index]) {
                  // For kind 0, regionXs and regionYs hold the corner arc width and height.
                  graphics.fillRoundRect(x, y, sourceWidths[index], sourceHeights[index], regionXs[index], regionYs[index]);
               } else {
                  graphics.drawRoundRect(x, y, sourceWidths[index], sourceHeights[index], regionXs[index], regionYs[index]);
               }
               break;
            case 1:
               if (modes[index] == 4) {
                  y -= sourceHeights[index];
               } else if (modes[index] == 6) {
                  y -= sourceHeights[index];
                  x -= sourceWidths[index] / 2;
               } else if (modes[index] == 2) {
                  x -= sourceWidths[index] / 2;
               }

               graphics.setColor(palettes[index]);
               if (mirrored[index]) {
                  graphics.fillRect(x, y, sourceWidths[index], sourceHeights[index]);
               } else {
                  graphics.drawRect(x, y, sourceWidths[index], sourceHeights[index]);
               }
               break;
            case 2:
               // Any nonzero mode makes y the bottom edge of the arc's box.
               if (modes[index] != 0) {
                  y -= sourceHeights[index];
               }

               graphics.setColor(palettes[index]);
               if (mirrored[index]) {
                  // For kind 2, regionXs and regionYs hold the start angle and arc angle.
                  graphics.fillArc(x, y, sourceWidths[index], sourceHeights[index], regionXs[index], regionYs[index]);
               } else {
                  graphics.drawArc(x, y, sourceWidths[index], sourceHeights[index], regionXs[index], regionYs[index]);
               }
               break;
            case 3:
               graphics.setColor(palettes[index]);
               // The end point is kept in world coordinates too, so the camera offset is taken off
               // both ends.
               graphics.drawLine(x, y, sourceWidths[index] - cameraX, sourceHeights[index] - cameraY);
               break;
            case 4:
               graphics.setColor(palettes[index]);
               graphics.drawString(texts[index], x, y + 0, transformTable[modes[index]]);
               break;
            case 5:
               short id = frameIds[index];
               short offsetX = offsetXs[index];
               short offsetY = offsetYs[index];
               short width = widths[index];
               short height = heights[index];
               byte flip = flips[index];
               int anchor = transformTable[modes[index]];
               // Kind 5 draws a region of the image in slot 0, with flipping applied.
               drawRegion(graphics, loadFrameZero(id, true), x, y, offsetX, offsetY, width, height, anchor, flip, true);
               break;
            case 6:
               // Kind 6 takes its frame number from offsetXs; the mirrored flag is passed both as
               // getFrame's plain flag and as drawRegion's useFlip.
               drawRegion(graphics, getFrame(frameIds[index], offsetXs[index], flips[index], mirrored[index]), x, y, 0, 0, widths[index], heights[index], transformTable[modes[index]], flips[index], mirrored[index]);
               break;
            case 7:
               drawRegion(graphics, dynamicImages[index], x, y, offsetXs[index], offsetYs[index], widths[index], heights[index], transformTable[modes[index]], flips[index], true);
               break;
            default:
               break;
         }

         graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      }

      // Empties the queue for the next frame; a new dynamicImages array lets go of the images
      // queued this frame.
      queueIndex = 0;
      queueSize = 0;
      dynamicImages = new Image[1300];
   }

   public static void renderFrame(Graphics graphics, int id, int x, int y, int srcX, int srcY, int width, int height, int anchor, int flip) {
      drawRegion(graphics, loadFrameZero(id, true), x, y, srcX, srcY, width, height, anchor, flip, true);
   }

   /**
    * Skips empty sizes and negative source corners, and trims the region to the image: with a
    * 100-wide image, srcX 80 and width 40 draw 20 columns. Transform 0 is used when useFlip is
    * false.
    */
   public static void drawRegion(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, int flip, boolean useFlip) {
      if (width > 0 && height > 0 && srcX >= 0 && srcY >= 0) {
         graphics.drawRegion(image, srcX, srcY, srcX + width > image.bitmap.getWidth() ? image.bitmap.getWidth() - srcX : width, srcY + height > image.bitmap.getHeight() ? image.bitmap.getHeight() - srcY : height, !useFlip ? 0 : flip, x, y, anchor);
      }
   }

   /**
    * Queues a kind-7 entry drawing the whole image, which is kept per slot in dynamicImages.
    */
   public static void addImage(Image image, int x, int y, int mode, int depth) {
      int width = image.bitmap.getWidth();
      int height = image.bitmap.getHeight();
      if (isOnScreen(x, y, width, height, mode)) {
         dynamicImages[queueIndex] = image;
         posXs[queueIndex] = (short)x;
         posYs[queueIndex] = (short)y;
         offsetXs[queueIndex] = 0;
         offsetYs[queueIndex] = 0;
         widths[queueIndex] = (short)width;
         heights[queueIndex] = (short)height;
         modes[queueIndex] = (byte)mode;
         flips[queueIndex] = 0;
         depths[queueIndex] = (short)depth;
         kinds[queueIndex] = 7;
         enqueue();
      }
   }

   /**
    * Mode 3 treats (x, y) as the centre and mode 4 as the bottom-left; other modes treat it as the
    * top-left. Touching an edge counts as visible: a 20-wide box at x = -20 has its right edge at
    * 0 and passes.
    */
   private static boolean isOnScreen(int x, int y, int width, int height, int mode) {
      int screenWidth = GameScreen.screenWidth;
      int screenHeight = GameScreen.screenHeight;
      switch (mode) {
         case 3:
            y -= height / 2;
            x -= width / 2;
            break;
         case 4:
            y -= height;
            break;
      }

      screenWidth += 0;
      return x <= screenWidth && x + width >= 0 && y <= screenHeight + 0 && y + height >= 0;
   }

   /**
    * Every pixel has colour 0 and the given alpha in the top byte: alpha 128 gives 0x80000000.
    */
   public static Image createSolidImage(int width, int height, int alpha) {
      int[] pixels = new int[width * height];

      for (int i = 0; i < pixels.length; i++) {
         pixels[i] = (alpha << 24) + 0;
      }

      return Image.createImageFromArray(pixels, width, height);
   }

   public static short indexOfName(String name) {
      // Strips .plte, then .png, then a leading slash, then surrounding whitespace. "/ui/bg.png"
      // becomes "ui/bg". Returns -1 when no entry of `imageNames` matches.
      if (name.endsWith(".plte")) {
         name = name.substring(0, name.length() - 5);
      }

      if (name.endsWith(".png")) {
         name = name.substring(0, name.length() - 4);
      }

      // A name with no matching entry makes callers that index with the result use -1.
      name = name.startsWith("/") ? name.substring(1, name.length()) : name;
      name = name.trim();

      for (int i = 0; i < imageNames.length; i++) {
         if (imageNames[i].equals(name)) {
            return (short)i;
         }
      }

      System.out.println("[Cant Find String in Array] " + name + "len" + name.length());
      return -1;
   }

   /**
    * A fresh flag array drops every earlier mark.
    */
   public static void enableDirtyTracking() {
      tracking = true;
      dirtyFlags = new boolean[imageNames.length];
   }

   public static void clearDirty(int id) {
      dirtyFlags[id] = false;
   }

   /**
    * Queued with no flip at depth 2000.
    */
   public static void addImageSprite(int id, int x, int y, int mode) {
      queueFrame(id, x, y, 0, 0, loadFrameZero(id, true).bitmap.getWidth(), loadFrameZero(id, true).bitmap.getHeight(), mode, 0, 2000);
   }

   /**
    * renderQueue draws a kind-3 entry as a line from (x, y) to (endX, endY), both shifted by the
    * camera. The visibility test takes endX and endY as width and height.
    */
   public static void addRect(int x, int y, int endX, int endY, int color, int depth) {
      if (isOnScreen(x, y, endX, endY, 0)) {
         kinds[queueIndex] = 3;
         posXs[queueIndex] = (short)x;
         posYs[queueIndex] = (short)y;
         sourceWidths[queueIndex] = (short)endX;
         sourceHeights[queueIndex] = (short)endY;
         modes[queueIndex] = 0;
         palettes[queueIndex] = color;
         depths[queueIndex] = (short)depth;
         enqueue();
      }
   }

   /**
    * Returns the marked ids as decimal strings, the form flushQueue parses back.
    */
   public static Vector getDirtyList() {
      Vector list = new Vector();

      for (int i = 0; i < dirtyFlags.length; i++) {
         if (dirtyFlags[i]) {
            list.addElement("" + i);
         }
      }

      return list;
   }

   /**
    * Loads on first use; each of these getters closes an archive stream after the load, and after
    * a split they see the first crop.
    */
   public static Image getImage(int id) {
      return loadFrameZero(id, true);
   }

   public static Image getImageByName(String name) {
      return loadFrameZero(indexOfName(name), true);
   }

   public static int getHeight(int id) {
      return loadFrameZero(id, true).bitmap.getHeight();
   }

   public static void resetFrames() {
      // Every table goes back to 10 empty slots, so all images reload and no table is split any
      // longer. The table is swapped in one step, as the display may draw from it meanwhile.
      frames = new Image[imageNames.length][10];
   }

   /**
    * Does nothing unless tracking is on.
    */
   public static void markDirtyByName(String name) {
      if (tracking) {
         int index = indexOfName(name);
         if (tracking) {
            dirtyFlags[index] = true;
         }
      }
   }

   public static int getWidth(int id) {
      return loadFrameZero(id, true).bitmap.getWidth();
   }

   /**
    * The name gets a leading slash and ".png"; failure prints the trace and gives null.
    */
   private static Image loadPng(String name) {
      try {
         return Image.createImageFromAsset("/" + name + ".png");
      } catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
   }

   public static void clearResourceCache() {
      resourceCache.clear();
   }

   public static void clearSpriteCache() {
      spriteCache.clear();
   }

   /**
    * Drops one id's frames, split or not, so the whole image loads again on the next access.
    */
   public static void resetFrameTable(int id) {
      frames[id] = null;
      frames[id] = new Image[10];
   }

   /**
    * Reuses the open stream while the same archive is asked for; otherwise it opens the file,
    * resets the position and reads the header, which fills headerCache on the first open.
    */
   private static void openStream(String path) {
      if (dataStream == null || !currentPath.equals(path)) {
         InputStream input = BeginMidlet.getActiveMidlet().openResource("/" + path);
         dataStream = new DataInputStream(input);
         currentPath = path;
         streamPosition = 0;
         readHeader(dataStream);
      }
   }

   /**
    * The entry's '|' fields give the archive, the palette entry index and a base image id, and the
    * base image's own entry gives the index of the PNG entry in the same archive. Clearing
    * dataStream first makes openStream reopen the archive, so reading starts just after the
    * header. A palette entry holds a UTF name, an int, an int length and that many palette bytes.
    */
   private static Image loadPaletteImage(String entry) {
      String[] parts = GameUtil.split(entry, '|');
      String archive = archiveNames[Integer.parseInt(parts[1])];
      int paletteIndex = Integer.parseInt(parts[2]);
      int baseId = Integer.parseInt(parts[3]);
      dataStream = null;
      openStream(archive);

      Image image;
      try {
         int[] offsets = (int[])headerCache.get(currentPath);
         if (paletteIndex > 0 && streamPosition < offsets[paletteIndex - 1]) {
            dataStream.skip(offsets[paletteIndex - 1]);
         }

         dataStream.readUTF();
         dataStream.readInt();
         byte[] palette = new byte[dataStream.readInt()];
         dataStream.readFully(palette, 0, palette.length);
         streamPosition = offsets[paletteIndex];
         int pngIndex = Integer.parseInt(GameUtil.split(imageNames[baseId], '|')[2]);
         int length;
         if (pngIndex != 0) {
            length = offsets[pngIndex] - offsets[pngIndex - 1];
         } else {
            length = offsets[pngIndex];
         }

         byte[] data = new byte[entryHeader.length + entryFooter.length + length];
         if (pngIndex > 0 && streamPosition < offsets[pngIndex - 1]) {
            // Adds the bytes actually skipped, so streamPosition follows the real stream position.
            streamPosition = (int)((long)streamPosition + dataStream.skip(offsets[pngIndex - 1] - streamPosition));
         }

         dataStream.readFully(data, entryHeader.length, length);
         // The stream is let go after each palette image, so the next archive read opens the file
         // again.
         dataStream = null;
         System.arraycopy(entryHeader, 0, data, 0, entryHeader.length);
         System.arraycopy(entryFooter, 0, data, length + entryHeader.length, entryFooter.length);
         // The palette chunk overwrites the base PNG from byte 41 on
         System.arraycopy(palette, 0, data, 41, palette.length);
         image = Image.createImageFromBytes(data, data.length);
      } catch (Exception ex) {
         ex.printStackTrace();
         image = null;
      }

      return image;
   }

   /**
    * Callers fill the slot's fields first; this saves the clip, adds the slot to drawOrder and
    * moves queueIndex on.
    */
   private static void enqueue() {
      if (clipEnabled) {
         clipXs[queueIndex] = clipX;
         clipYs[queueIndex] = clipY;
         clipWidths[queueIndex] = clipWidth;
         clipHeights[queueIndex] = clipHeight;
      } else {
         clipXs[queueIndex] = 0;
         clipYs[queueIndex] = 0;
         clipWidths[queueIndex] = GameScreen.screenWidth;
         clipHeights[queueIndex] = GameScreen.screenHeight;
      }

      drawOrder[queueSize++] = queueIndex;
      if (++queueIndex == 1300) {
         queueIndex = 0;
      }
   }

   /**
    * Cuts the image into 16x16 tiles row by row and ignores leftover edge pixels. A 64x32 image
    * gives 4 columns and 8 tiles, with tile 5 at (16, 16). The table gets tileCount*8 slots, like
    * splitFrames, but no check of its current length is made.
    */
   public static void buildTiles(int id) {
      Image source = loadFrameZero(id, true);
      int columns = source.bitmap.getWidth() / 16;
      int tileCount = columns * (source.bitmap.getHeight() / 16);
      frames[id] = new Image[tileCount * 8];

      for (int i = 0; i < tileCount; i++) {
         int tileX = i % columns * 16;
         int tileY = i / columns * 16;
         frames[id][i] = Image.cropImage(source, tileX, tileY, 16, 16);
      }
   }

   /**
    * A .plte file holds a UTF base image name, the base PNG's length, a palette length and the
    * palette bytes. The base PNG is read whole, the palette is copied in from byte 41, and null is
    * returned on any failure.
    */
   private static Image loadPlteImage(String name) {
      Image image = null;

      try {
         InputStream paletteInput = BeginMidlet.getActiveMidlet().openResource("/" + name + ".plte");
         DataInputStream stream = new DataInputStream(paletteInput);
         String baseName = stream.readUTF();
         int pngLength = stream.readInt();
         byte[] palette = new byte[stream.readInt()];
         stream.readFully(palette, 0, palette.length);
         paletteInput.close();
         InputStream pngInput = BeginMidlet.getActiveMidlet().openResource("/" + imageNames[indexOfName(baseName)] + ".png");
         byte[] data = new byte[pngLength];
         new DataInputStream(pngInput).readFully(data);
         System.arraycopy(palette, 0, data, 41, palette.length);
         image = Image.createImageFromBytes(data, data.length);
         pngInput.close();
      } catch (Exception ex) {
         ex.printStackTrace();
      }

      return image;
   }

   static {
      // Every id starts with loader 1, a plain PNG asset.
      java.util.Arrays.fill(imageLoaders, (byte)1);
      frames = new Image[imageNames.length][10];
      dynamicImages = new Image[1300];
      defaultDepth = 7;
      defaultAlign = 7;
      // Anchors for modes 0..6, in mode order.
      transformTable = new int[]{18, 20, 17, 9, 34, 36, 33};
      queueIndex = 0;
      drawOrder = new int[1300];
      queueSize = 0;
      clipEnabled = false;
      clipXs = new short[1300];
      clipYs = new short[1300];
      clipWidths = new short[1300];
      clipHeights = new short[1300];
      offsetXs = new short[1300];
      offsetYs = new short[1300];
      widths = new short[1300];
      heights = new short[1300];
      posXs = new short[1300];
      posYs = new short[1300];
      sourceWidths = new short[1300];
      sourceHeights = new short[1300];
      regionXs = new short[1300];
      regionYs = new short[1300];
      depths = new short[1300];
      frameIds = new short[1300];
      modes = new byte[1300];
      flips = new byte[1300];
      mirrored = new boolean[1300];
      palettes = new int[1300];
      texts = new String[1300];
      kinds = new byte[1300];
      currentPath = "";
      streamPosition = 0;
      headerCache = new Hashtable();
      tracking = false;
      dirtyFlags = new boolean[imageNames.length];
      currentHeader = null;
   }
}
