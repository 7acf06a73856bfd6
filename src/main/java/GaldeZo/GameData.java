/*
 * Loads the game's static tables: loadAll reads misc.dat into static arrays, keeps shops.dat in
 * the instance field shopData, builds palettes from color.dat and splits several dialog texts on
 * "%Q" separators. Every misc.dat table is reached through a 2-byte directory entry near the file
 * start, so the offset passed to readShort picks the table. The raw misc.dat bytes stay cached in
 * miscBytes, where readEntryRecord and readRecordsFor reuse them, loading the file themselves if
 * it is still null. readShopItems returns 0 until loadAll has set shopData on the same instance.
 */
package GaldeZo;

import nokia20.ResourceLoader;

public final class GameData {
   public static int magicKey = 80075;
   public static String[] params;
   public static String caption;
   public static String description;
   public static String[] labels;
   /**
    * Shared cache of misc.dat; null until loadAll or one of the record readers loads it.
    */
   public static byte[] miscBytes = null;
   public static int[][] spawnTable;
   public static short[][] frameTable;
   public static int frameCount = 0;
   public static int[][] entryTable;
   public static int[][] backgroundTiles;
   public static String[] names;
   public static int[][] rangeTable;
   public static int levelLimit = 1000;
   public static int mapWidth = 0;
   public static int mapHeight = 0;
   public static int[] header;
   public static short[][] pointTable;
   public static short[][] tripleTable;
   public static byte[][] bytePairs;
   public static int[][] backgroundScrollRates;
   public static short[][] pairTable;
   public static int[] baseOffsets;
   /**
    * Set by readEntryRecord to the number of rows whose key matched.
    */
   public static int entryMatchCount = 1;
   public static short[][] cellTable;
   public static int[] levelExp;
   public static String[] hints;
   public static String subtitle;
   public byte[] shopData;
   public static boolean debugMode = false;
   public static byte startLevel = 2;
   public static int[] backgroundColors;
   /**
    * Filled by readRecordsFor with three shorts per matching row, back to back; matchCount holds
    * how many triples are valid.
    */
   public static short[] matchBuffer;
   public static int matchCount = 0;
   public static int boxTableOffset = 0;

   /**
    * Twenty palette slots; a slot stays null when color.dat marks it empty, and each entry holds
    * two packed 0xRRGGBB colours.
    */
   public static int[][][] palettes;

   // Each table in misc.dat is found through an offset in the file header and starts
   // with a count byte; every row carries a tag, and a wrong tag ends the table.
   final void loadAll(ResourceLoader loader, DialogBox dialog){
	      // Clearing first means that if loadBytes fails, the record readers see null and load the
	      // file again.
	      miscBytes = null;
	      byte[] raw = loader.loadBytes("/misc.dat");
	      miscBytes = raw;

	      // The short at offset 0 locates a 15-short block that starts 2 bytes further on; entries
	      // 7 and 8 replace the defaults of startLevel (2) and levelLimit (1000).
	      short base = loader.readShort(raw, 0);
	      int pos = 2;
	      header = new int[15];

	      for(int row = 0; row < 15; ++row) {
	         header[row] = loader.readShort(raw, base + pos);
	         pos += 2;
	      }

	      startLevel = (byte)header[7];
	      levelLimit = header[8];
	      // From here each table's directory entry gives base, the count byte sits at base+2, and
	      // rows start at base+3, which is why pos is set to 0 and then advanced by 3.
	      base = loader.readShort(raw, 2);
	      pos = 0;
	      
	      int n;
	      // frameCount keeps the full count even when a bad tag ends the loop early, so later rows
	      // of frameTable stay null; each row is a tag of 1 plus 13 shorts, 28 bytes.
	      frameCount = n = loader.unsignedByte(raw[base + 2]);
	      
	      pos += 3;
	      frameTable = new short[n][];

	      for(int row = 0; row < n; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 1) {
	            break;
	         }

	         short[] frame = frameTable[row] = new short[13];

	         for(int col = 0; col < 13; ++col) {
	            frame[col] = loader.readShort(raw, base + pos);
	            pos += 2;
	         }
	      }

	      // The map dimensions are read straight from the directory area rather than from a table.
	      mapHeight = loader.readShort(raw, 4);
	      mapWidth = loader.readShort(raw, 6);
	      base = loader.readShort(raw, 32);
	      pos = 0;
	      
	      int count;
	      count = loader.unsignedByte(raw[base + 2]);
	      
	      pos += 3;
	      // Allocated as count by 2, so rows skipped by an early break read as zeros, not null.
	      rangeTable = new int[count][2];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 91) {
	            break;
	         }

	         rangeTable[row][0] = loader.readShort(raw, base + pos);
	         pos += 2;
	         rangeTable[row][1] = loader.readShort(raw, base + pos);
	         pos += 2;
	      }

	      // baseOffsets must be read before spawnTable, whose columns 2 and 3 are shifted by these
	      // two values; a stored 10 with baseOffsets[0] of 100 becomes 110.
	      base = loader.readShort(raw, 34);
	      baseOffsets = new int[2];
	      baseOffsets[0] = loader.readShort(raw, base + 2);
	      baseOffsets[1] = loader.readShort(raw, base + 4);
	      base = loader.readShort(raw, 30);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      // Spawn rows are a tag of 95 and six shorts, 14 bytes each.
	      spawnTable = new int[count][6];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 95) {
	            break;
	         }

	         for(int col = 0; col < 6; ++col) {
	            spawnTable[row][col] = loader.readShort(raw, base + pos);
	            if(col == 2) {
	               spawnTable[row][col] += baseOffsets[0];
	            } else if(col == 3) {
	               spawnTable[row][col] += baseOffsets[1];
	            }

	            pos += 2;
	         }
	      }

	      base = loader.readShort(raw, 36);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      pairTable = new short[count][2];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 96) {
	            break;
	         }

	         for(int col = 0; col < 2; ++col) {
	            pairTable[row][col] = loader.readShort(raw, base + pos);
	            pos += 2;
	         }
	      }

	      base = loader.readShort(raw, 28);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      pointTable = new short[count][3];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 120) {
	            break;
	         }

	         pointTable[row][0] = loader.readShort(raw, base + pos);
	         pos += 2;
	         pointTable[row][1] = loader.readShort(raw, base + pos);
	         pos += 2;
	         pointTable[row][2] = loader.readShort(raw, base + pos);
	         pos += 2;
	      }

	      base = loader.readShort(raw, 26);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      // Each row holds two raw signed bytes after its tag, 4 bytes per row.
	      bytePairs = new byte[count][];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 90) {
	            break;
	         }

	         byte[] pair = bytePairs[row] = new byte[2];

	         for(int col = 0; col < 2; ++col) {
	            pair[col] = raw[base + pos];
	            ++pos;
	         }
	      }

	      base = loader.readShort(raw, 8);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      entryTable = new int[count][];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 20) {
	            break;
	         }

	         // Column 2 is scaled by ten on load, so a stored 15 becomes 150.
	         int[] entry = entryTable[row] = new int[8];

	         for(int col = 0; col < 8; ++col) {
	            entry[col] = loader.readShort(raw, base + pos);
	            if(col == 2) {
	               entry[col] *= 10;
	            }

	            pos += 2;
	         }
	      }

	      base = loader.readShort(raw, 12);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      tripleTable = new short[count][];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 30) {
	            break;
	         }

	         short[] triple = tripleTable[row] = new short[3];

	         for(int col = 0; col < 3; ++col) {
	            triple[col] = loader.readShort(raw, base + pos);
	            pos += 2;
	         }
	      }

	      // Only the directory value is kept here; no table is parsed from it in this method.
	      boxTableOffset = loader.readShort(raw, 10);
	      base = loader.readShort(raw, 14);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      // This is the same table readRecordsFor scans; rows are 10 bytes, the tag and key
	      // skipped here.
	      cellTable = new short[count][];

	      // Rows of this table are not tag-checked; the tag and key are skipped.
	      for(int row = 0; row < count; ++row) {
	         pos += 2;
	         pos += 2;
	         short[] cell = cellTable[row] = new short[3];
	         cell[0] = loader.readShort(raw, base + pos);
	         cell[1] = loader.readShort(raw, base + pos + 2);
	         cell[2] = loader.readShort(raw, base + pos + 4);
	         pos += 6;
	      }

	      base = loader.readShort(raw, 16);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      // Each level row is a skipped 2-byte tag and a 4-byte int, 6 bytes in all.
	      levelExp = new int[count];

	      for(int row = 0; row < count; ++row) {
	         pos += 2;
	         levelExp[row] = loader.readInt(raw, base + pos);
	         pos += 4;
	      }

	      base = loader.readShort(raw, 20);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      backgroundTiles = new int[count][10];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 70) {
	            break;
	         }

	         for(int col = 0; col < 10; ++col) {
	            backgroundTiles[row][col] = loader.readShort(raw, base + pos);
	            pos += 2;
	         }
	      }

	      base = loader.readShort(raw, 22);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      backgroundColors = new int[count];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 75) {
	            break;
	         }

	         // packRgb ORs the shifted components without masking, so a component above 255 would
	         // spill into its neighbour's bits.
	         backgroundColors[row] = packRgb(loader.readShort(raw, base + pos), loader.readShort(raw, base + pos + 2), loader.readShort(raw, base + pos + 4));
	         pos += 6;
	      }

	      base = loader.readShort(raw, 24);
	      pos = 0;
	      count = loader.unsignedByte(raw[base + 2]);
	      pos += 3;
	      backgroundScrollRates = new int[count][2];

	      for(int row = 0; row < count; ++row) {
	         short tag = loader.readShort(raw, base + pos);
	         pos += 2;
	         if(tag != 76) {
	            break;
	         }

	         // Read as signed bytes without unsignedByte, so each rate lies in -128..127.
	         backgroundScrollRates[row][0] = raw[base + pos];
	         ++pos;
	         backgroundScrollRates[row][1] = raw[base + pos];
	         ++pos;
	      }

	      // Kept per instance, unlike the static tables, because readShopItems reads it through
	      // this.
	      this.shopData = loader.loadBytes("/shops.dat");
	      byte[] colors = loader.loadBytes("/color.dat");
	      palettes = new int[20][][];

	      // color.dat opens with 20 two-byte offsets, one per palette, and count is reused as the
	      // palette index.
	      for(count = 0; count < 20; ++count) {
	         base = loader.readShort(colors, count * 2);
	         // 0x7fff marks an empty palette slot
	         if(loader.readShort(colors, base) != '\u7fff') {
	            // The entry count is the short after the marker; entries start at base+4 and are a
	            // tag of 10 plus six unsigned bytes, 8 bytes each.
	            short size = loader.readShort(colors, base + 2);
	            palettes[count] = new int[size][2];
	            pos = 4;

	            for(int entry = 0; entry < size; ++entry) {
	               short tag = loader.readShort(colors, base + pos);
	               pos += 2;
	               if(tag != 10) {
	                  break;
	               }

	               // Bytes 255, 128, 0 pack to 0xFF8000; the second three bytes form the entry's
	               // second colour the same way.
	               palettes[count][entry][0] = packRgb(loader.unsignedByte(colors[base + pos + 0]), loader.unsignedByte(colors[base + pos + 1]), loader.unsignedByte(colors[base + pos + 2]));
	               palettes[count][entry][1] = packRgb(loader.unsignedByte(colors[base + pos + 3]), loader.unsignedByte(colors[base + pos + 4]), loader.unsignedByte(colors[base + pos + 5]));
	               pos += 6;
	            }
	         }
	      }

	      // Text lists use "%Q" as the separator after each item.
	      String paramText;
	      // The text is scanned twice, once to size params and once to fill it; text after the
	      // last "%Q" is dropped, so "a%Qb%Qc" gives {"a", "b"}.
	      if((paramText = dialog.getText(3)) != null) {
	         char[] chars = paramText.toCharArray();
	         int fieldCount = 0;

	         for(n = 0; n < chars.length; ++n) {
	            if(chars[n] == 37) {
	               if(n + 1 >= chars.length) {
	                  break;
	               }

	               if(chars[n + 1] == 81) {
	                  ++fieldCount;
	                  ++n;
	               }
	            }
	         }

	         if(fieldCount >= 0) {
	            params = new String[fieldCount];
	            int field = 0;
	            int start = 0;

	            for(n = 0; n < chars.length; ++n) {
	               if(chars[n] == 37) {
	                  if(n + 1 >= chars.length) {
	                     break;
	                  }

	                  if(chars[n + 1] == 81) {
	                     params[field] = paramText.substring(start, n);
	                     ++field;
	                     ++n;
	                     start = n + 1;
	                  }
	               }
	            }
	         }
	      }

	      caption = dialog.getText(5);
	      description = dialog.getText(120);
	      subtitle = dialog.getText(2);
	      String fieldText;
	      // labels is only replaced when text 11 exists and holds at least one field; otherwise it
	      // keeps its earlier value.
	      if((fieldText = dialog.getText(11)) != null && (n = countFields(fieldText)) > 0) {
	         labels = new String[n];

	         for(n = 0; n < labels.length; ++n) {
	            labels[n] = splitField(fieldText, n);
	         }
	      }
	      int total = 0;
	      fieldText = dialog.getText(9);
	      int from = 0;

	      // A first pass counts separators to size names and a second copies each piece before a
	      // "%Q"; "x%Qy%Q" gives {"x", "y"}, and the loop stops when indexOf returns -1 or finds a
	      // separator at index 0.
	      while((n = fieldText.indexOf("%Q", from)) > 0) {
	         ++total;
	         from = n + 2;
	      }

	      names = new String[total];
	      int slot = 0;
	      from = 0;

	      while((n = fieldText.indexOf("%Q", from)) > 0) {
	         names[slot] = fieldText.substring(from, n);
	         ++slot;
	         from = n + 2;
	      }

	      // hints are built from text 8 by the same count-then-copy passes used for names.
	      fieldText = dialog.getText(8);
	      total = 0;
	      from = 0;

	      while((n = fieldText.indexOf("%Q", from)) > 0) {
	         ++total;
	         from = n + 2;
	      }

	      hints = new String[total];
	      slot = 0;
	      from = 0;

	      while((n = fieldText.indexOf("%Q", from)) > 0) {
	         hints[slot] = fieldText.substring(from, n);
	         ++slot;
	         from = n + 2;
	      }
	   }
   /**
    * Packs three 8-bit components into 0xRRGGBB; 1, 2, 3 give 0x010203.
    */
   private static int packRgb(int red, int green, int blue) {
	      return red << 16 | green << 8 | blue;
	   }
   /**
    * Rows in the table at offset 18 are 18 bytes: tag, key and seven values. Sets entryMatchCount to
    * the number of rows whose key matches and returns the wanted-th match, counting from 0. If
    * rows 1, 4 and 6 match, wanted 1 gives row 4.
    */
   public static short[] readEntryRecord(ResourceLoader loader, int key, int wanted)
   {
      int seen = 0;
      byte[] data = miscBytes;
      if(data == null) {
         miscBytes = data = loader.loadBytes("/misc.dat");
      }

      // The first pass only counts matches so entryMatchCount is set even when the wanted match is
      // not copied.
      short base = loader.readShort(data, 18);
      int count = loader.unsignedByte(data[base + 2]);
      int pos = 3;
      entryMatchCount = 0;

      int id;
      // A wanted at or past the row count returns null with entryMatchCount left at 0; a smaller
      // wanted beyond the number of matches returns an all-zero record.
      if(wanted >= count) {
         return null;
      } else {
         for(int row = 0; row < count; ++row) {
            pos += 2;
            id = loader.readShort(data, base + pos);
            if(key == id) {
               ++entryMatchCount;
            }

            pos += 16;
         }

         short[] record = new short[7];
         pos = 3;

         for(int row = 0; row < count; ++row) {
            pos += 2;
            id = loader.readShort(data, base + pos);
            if(key == id) {
               // A matched row advances 2 then 14 bytes, the same 16 as an unmatched one, so row
               // alignment holds.
               pos += 2;
               if(wanted == seen) {
                  record[0] = loader.readShort(data, base + pos);
                  record[1] = loader.readShort(data, base + pos + 2);
                  record[2] = loader.readShort(data, base + pos + 4);
                  record[3] = loader.readShort(data, base + pos + 6);
                  record[4] = loader.readShort(data, base + pos + 8);
                  record[5] = loader.readShort(data, base + pos + 10);
                  record[6] = loader.readShort(data, base + pos + 12);
               }

               pos += 14;
               ++seen;
            } else {
               pos += 16;
            }
         }

         return record;
      }
   }
   /**
    * Scans the table at offset 14 for rows with the given key and returns how many matched; if
    * rows 0 and 2 match, matchBuffer[0..2] holds row 0, [3..5] holds row 2, and the result is 2.
    */
   static int readRecordsFor(ResourceLoader loader, int key) {
	      byte[] data = miscBytes;
	      if(data == null) {
	         miscBytes = data = loader.loadBytes("/misc.dat");
	      }
	      short base = loader.readShort(data, 14);
	      int count = loader.unsignedByte(data[base + 2]);
	      int pos = 3;
	      matchCount = 0;
	      // Sized for the case where every row matches, and replaced on every call, so earlier
	      // results are discarded.
	      matchBuffer = new short[count * 3];

	      int id;
	      for(int row = 0; row < count; ++row) {
	         pos += 2;
	         id = loader.readShort(data, base + pos);
	         pos += 2;
	         if(key == id) {
	            matchBuffer[matchCount * 3] = loader.readShort(data, base + pos);
	            matchBuffer[matchCount * 3 + 1] = loader.readShort(data, base + pos + 2);
	            matchBuffer[matchCount * 3 + 2] = loader.readShort(data, base + pos + 4);
	            ++matchCount;
	         }

	         pos += 6;
	      }

	      return matchCount;
	   }
   /**
    * shops.dat starts with one 2-byte offset per shop id, of which only the low byte is used
    * (0..255). Items take 11 bytes: tag 1, two 4-byte ints and a signed byte. items needs one row
    * of length 3 or more per item, and its length is not checked.
    */
   public final int readShopItems(int shopID, int[][] items){
	      if(this.shopData == null || items == null) {
	         return 0;
	      } else {
	         byte[] data = this.shopData;
	         int pos = ResourceLoader.unsignedByte(ResourceLoader.readShort(data, shopID << 1));
	         int found = 0;
	         int running = 1;

	         // Entries with tag 1 are items; 0x7fff ends the list.
	         while(running != 0 ) {
	            // Any tag other than 1 or 0x7fff returns 0 even after items were already written;
	            // two items followed by 0x7fff return 2.
	            switch(ResourceLoader.readShort(data, pos)) {
	            case 1:
	               items[found][0] = ResourceLoader.readInt(data, pos + 2);
	               items[found][1] = ResourceLoader.readInt(data, pos + 6);
	               items[found][2] = data[pos + 10];
	               ++found;
	               pos += 11;
	               break;
	            case 32767:
	               running = 0;
	               break;
	            default:
	               return 0;
	            }
	         }

	         return found;
	      }
	   }
   /**
    * Returns the index-th piece ending in "%Q", counting from 0; "a%Qb%Q" with index 1 gives "b",
    * and null comes back for null text, an index past the last field, or a lone "%" at the end.
    */
   private static String splitField(String text, int index)
   {
      if(text == null) {
         return null;
      } else {
         char[] chars = text.toCharArray();
         int field = 0;
         int start = 0;

         for(int i = 0; i < chars.length; ++i) {
            if(chars[i] == 37) {
               if(i + 1 >= chars.length) {
                  return null;
               }

               if(chars[i + 1] == 81) {
                  if(index == field) {
                     return text.substring(start, i);
                  }

                  ++field;
                  ++i;
                  start = i + 1;
               }
            }
         }

         return null;
      }
   }
   /**
    * Counts "%Q" pairs, skipping the Q so "%Q%Q" counts 2; a "%" as the final character ends the
    * count there.
    */
   private static int countFields(String text) {
	      if(text == null) {
	         return 0;
	      } else {
	         char[] chars = text.toCharArray();
	         int fieldCount = 0;

	         for(int i = 0; i < chars.length; ++i) {
	            if(chars[i] == 37) {
	               if(i + 1 >= chars.length) {
	                  return fieldCount;
	               }

	               if(chars[i + 1] == 81) {
	                  ++fieldCount;
	                  ++i;
	               }
	            }
	         }

	         return fieldCount;
	      }
	   }
}
