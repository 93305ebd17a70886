/*
 * Holds the game's shared tables and images in static fields and loads them on request from /img
 * and /data resources. The constructor allocates the arrays, and loadByCode then fills one group
 * per code. releaseImages and releaseMenuImage drop references, and a later loadByCode(3) or menu
 * code reloads them. Stage handling runs through stats: selectStage maps stats[0] and stats[1] to
 * GameState.stage, updateMultiplier sets multiplier, and applyUpgradeMultiplier scales that
 * stage's stageRules columns. Bike sprites can be recoloured by rewriting each PNG's palette bytes
 * and recomputing the chunk CRC before decoding.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Assets {
   /**
    * Rows of four signed byte values read from a road file by parseRoadFile; replaced on every
    * road load.
    */
   public static int[][] trackData;
   /**
    * Sized 29 in the constructor; filled either plainly by loadByCode(2) from bike_N.png or
    * recoloured by loadBikeImages.
    */
   public static Image[] bikeImages;
   public static Image[] trickIcons;
   public static Image[] flagXImages;
   public static Image[] flagImages;
   public static Image[] guardImages;
   public static Image[] jumpImages;
   public static Image[] laneImages;
   public static Image[] effectImages;
   public static Image[] bgImages;
   public static Image[] hudImages;
   /**
    * Loaded only when null by codes -2, -1 and 1, so whichever of them runs first after
    * releaseMenuImage decides its content.
    */
   public static Image menuImage;
   public static Image menuImageAlt;


   public static int[][] itemCosts = new int[][]{{0, 0}, {2, 2000}, {3, 4000}, {4, 8000}, {1, 110}, {2, 150}, {3, 200}, {1, 3000}, {2, 5000}, {3, 7000}};
   /**
    * Nine rows of eight values; column 3 runs 0 to 8 and loadByCode(5) adds it to 30 to pick the
    * road file, so row 2 loads road32.txt.
    */
   public static int[][] roleTable = new int[][]{{2, 0, 1, 0, 100, 0, 40, 0}, {3, 0, 1, 1, 200, 0, 45, 200}, {4, 0, 1, 2, 500, 0, 50, 500}, {5, 0, 1, 3, 800, 0, 60, 800}, {0, 0, 1, 4, 1000, 0, 70, 1000}, {1, 0, 1, 5, 1500, 0, 80, 1500}, {6, 0, 1, 6, 3000, 0, 110, 3000}, {7, 0, 1, 7, 4000, 0, 110, 4000}, {4, 0, 1, 8, 5000, 0, 110, 5000}};
   /**
    * Eight values laid out like defaultStats; stats[0] and stats[1] drive selectStage,
    * updateMultiplier and applyUpgradeMultiplier.
    */
   public static int[] stats;
   public static int[] defaultStats = new int[]{0, 1, 1, 2, 200, 0, 100, 500};
   public static int[] trickPoints = new int[]{10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60};
   /**
    * Nine rows, the same count as trickIcons; every row ends with 0.
    */
   public static byte[][] trickInputs = new byte[][]{{1, 6, 6, 0}, {1, 1, 1, 0}, {1, 5, 0, 0}, {5, 2, 6, 0}, {5, 5, 6, 0}, {6, 1, 1, 0}, {6, 6, 6, 0}, {6, 2, 5, 0}, {2, 5, 0, 0}};
   /**
    * One row per stage index 0 to 27, with column 1 equal to the row index from row 1 on; column 7
    * rises by one every four stages, the same grouping loadLayouts uses for layout rows.
    */
   public static int[][] stageRules = new int[][]{{1, 0, 0, 0, 0, 0, 0, 0}, {2, 1, 1300, 1200, 60, 40, 20, 0}, {2, 2, 1250, 1200, 180, 120, 60, 0}, {2, 3, 1400, 1200, 375, 250, 125, 0}, {2, 4, 1420, 1200, 450, 300, 150, 0}, {2, 5, 1300, 1200, 120, 80, 40, 1}, {2, 6, 1280, 1200, 360, 240, 120, 1}, {2, 7, 1400, 1200, 750, 500, 250, 1}, {2, 8, 1400, 1200, 900, 600, 300, 1}, {2, 9, 1300, 1200, 180, 120, 60, 2}, {2, 10, 1280, 1200, 540, 360, 180, 2}, {2, 11, 1400, 1200, 1125, 750, 375, 2}, {2, 12, 1400, 1200, 1350, 900, 450, 2}, {2, 13, 1300, 1200, 300, 200, 100, 3}, {2, 14, 1280, 1200, 900, 600, 300, 3}, {2, 15, 1400, 1200, 1875, 1250, 625, 3}, {2, 16, 1400, 1200, 2250, 1500, 750, 3}, {2, 17, 1470, 1200, 735, 490, 245, 4}, {2, 18, 1420, 1200, 840, 560, 280, 4}, {2, 19, 1350, 1200, 1215, 810, 405, 4}, {2, 20, 1380, 1200, 1350, 900, 450, 4}, {2, 21, 1550, 1200, 2205, 1470, 735, 5}, {2, 22, 1550, 1200, 2520, 1680, 840, 5}, {2, 23, 1350, 1200, 3645, 2430, 1215, 5}, {2, 24, 1380, 1200, 4050, 2700, 1350, 5}, {2, 25, 1440, 1200, 1800, 1200, 600, 6}, {2, 26, 1440, 1200, 1900, 1300, 700, 6}, {2, 27, 1420, 1200, 1950, 1400, 800, 6}};
   public static int[] inventory;
   public static int[][] slots;
   public static int[][] records;
   /**
    * Starts at 1 and changes only through updateMultiplier, which leaves it as is unless stats[1]
    * is at least 11.
    */
   public static int multiplier = 1;
   /**
    * Thirty values each, copied from renderer rows by loadLayouts; slots past a row's length hold
    * the renderer's emptyMarker.
    */
   public int[] frontLayout;
   public int[] backLayout;
   /**
    * Road row count minus 20, set by parseRoadFile; it is negative when the file has fewer than 80
    * bytes.
    */
   public int trackLength;
   /**
    * Loop counter shared by loadImageSet and parseRoadFile, meaningful only inside one of those
    * loops.
    */
   private int rowIndex;
   private int colIndex;
   


   public static int lastSoldItem;
   /**
    * Per-stage copies of stageRules columns 4 to 6, indexed by GameState.stage and kept by
    * applyUpgradeMultiplier.
    */
   private static int[] savedRank1Limit = new int[stageRules.length];
   private static int[] savedRank2Limit = new int[stageRules.length];
   private static int[] savedRank3Limit = new int[stageRules.length];


/**
 * Uses whatever GameState.stage and multiplier hold at the time of the call.
 */
public static void applyUpgradeMultiplier() {
      // Only stage indexes above 8 are scaled. Columns 4 to 6 are snapshotted only while column 6
      // is at most 800; otherwise the stage's own snapshot is written back before scaling.
      // Multiplier 3 on {60, 40, 20} gives {180, 120, 60}.
      if(stats[1] > 8) {
         if(stageRules[GameState.stage][6] <= 800) {
            savedRank1Limit[GameState.stage] = stageRules[GameState.stage][4];
            savedRank2Limit[GameState.stage] = stageRules[GameState.stage][5];
            savedRank3Limit[GameState.stage] = stageRules[GameState.stage][6];
         }

         stageRules[GameState.stage][4] = savedRank1Limit[GameState.stage];
         stageRules[GameState.stage][5] = savedRank2Limit[GameState.stage];
         stageRules[GameState.stage][6] = savedRank3Limit[GameState.stage];
         stageRules[GameState.stage][4] *= multiplier;
         stageRules[GameState.stage][5] *= multiplier;
         stageRules[GameState.stage][6] *= multiplier;
      }

   }

   /**
    * Assigns shared static arrays from an instance constructor, so each new Assets replaces stats,
    * records, inventory, slots and the HUD, bike and trick arrays, while the arrays in
    * allocateImageArrays are kept if already present.
    */
   public Assets() {
      hudImages = new Image[34];
      bikeImages = new Image[29];
      trickIcons = new Image[9];
      allocateImageArrays();
      stats = new int[8];
      records = new int[11][4];
      // The prefix is five characters long, which loadImageSet relies on when trimming back to it.
      this.imagePath = new StringBuffer("/img/");
      inventory = new int[6];
      slots = new int[3][2];
      this.frontLayout = new int[30];
      this.backLayout = new int[30];
   }
   
   /**
    * Creates only arrays that are null, so it serves both the first load and a reload after
    * releaseImages.
    */
   private static void allocateImageArrays() {
      if(flagImages == null) {
         flagImages = new Image[4];
      }

      if(guardImages == null) {
         guardImages = new Image[4];
      }

      if(laneImages == null) {
         laneImages = new Image[8];
      }

      if(flagXImages == null) {
         flagXImages = new Image[4];
      }

      if(jumpImages == null) {
         jumpImages = new Image[4];
      }

      if(effectImages == null) {
         effectImages = new Image[15];
      }

      if(bgImages == null) {
         bgImages = new Image[21];
      }

   }

   /**
    * Drops the per-stage image arrays (not the menu, HUD, bike or trick images) and requests
    * garbage collection; loadByCode(3) reallocates them.
    */
   public static void releaseImages() {
      if(flagImages != null) {
         flagImages = null;
      }

      if(guardImages != null) {
         guardImages = null;
      }

      if(laneImages != null) {
         laneImages = null;
      }

      if(flagXImages != null) {
         flagXImages = null;
      }

      if(jumpImages != null) {
         jumpImages = null;
      }

      if(effectImages != null) {
         effectImages = null;
      }

      if(bgImages != null) {
         bgImages = null;
      }

      System.gc();
   }

   private StringBuffer imagePath;
   
   /**
    * Loads prefix_0.png through prefix_(length-1).png into the array; with the 21-slot bgImages
    * the files run bg_0.png to bg_20.png. A failed load is printed and leaves that slot as it was.
    */
   private void loadImageSet(Image[] images, String prefix) {
      int count = images.length;
      
      
      // Loop through each image index
      for(this.rowIndex = 0; this.rowIndex < count; ++this.rowIndex) {
         try {
            // Keep the "/img/" prefix and drop the previous file name
            imagePath.delete(5, imagePath.length());
            
            imagePath.append(prefix);
            imagePath.append("_");
            imagePath.append(this.rowIndex);
            imagePath.append(".png");           
            images[this.rowIndex] = Image.createImage(imagePath.toString());
            
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }
   
   public static void releaseMenuImage() {
      if(menuImage != null) {
         menuImage = null;
      }

   }

   /**
    * Returns the bytes from a single read into a 2048-byte buffer, so the result is at most 2048
    * long; any exception, including a missing resource, is swallowed and null is returned.
    */
   private byte[] readResource(String path) {
      byte[] data = null;
      InputStream stream = null;
      try {
         stream = this.getClass().getResourceAsStream(path);
         byte[] buffer = new byte[2048];
         // Sized to the count that read returned, then only that filled part of the buffer is
         // copied in.
         data = new byte[stream.read(buffer)];
         System.arraycopy(buffer, 0, data, 0, data.length);
         stream.close();
         
      } catch (Exception e) {
         ;
      }

      return data;
   }

   private void loadRoad(int roadId) {
      // The id goes straight into the name, so id 5 reads /data/road5.txt.
      this.parseRoadFile("/data/road" + roadId + ".txt");
   }

   private void parseRoadFile(String path) {
      byte[] data = this.readResource(path);
      // Each road row is four signed bytes; a 400-byte file gives 100 rows and a trackLength of 80,
      // because the last 20 rows are excluded. Trailing bytes past a multiple of four are ignored.
      int rowCount = data.length / 4;
      this.trackLength = rowCount - 20;
      if(trackData != null) {
         trackData = null;
      }

      trackData = new int[rowCount][4];
      
      for(this.rowIndex = 0; this.rowIndex < rowCount; ++this.rowIndex) {
         for(this.colIndex = 0; this.colIndex < 4; ++this.colIndex) {
            // The shift multiplies rowIndex by 4; each byte is sign-extended, so stored values run
            // from -128 to 127.
            trackData[this.rowIndex][this.colIndex] = data[(this.rowIndex << 2) + this.colIndex];
         }
      }
   }

   /**
    * Loads one resource group per code; codes not listed here do nothing.
    */
   public final void loadByCode(int code) {
      switch(code) {
      case -2:
         if(menuImage == null) {
            try {
               menuImage = Image.createImage("/img/monternet.png");
            } catch (IOException e) {
               ;
            }
         }
         break;
      case -1:
         if(menuImage == null) {
            try {
               menuImage = Image.createImage("/img/sp.png");
            } catch (IOException e) {
               ;
            }
         }
         break;
      case 1:
         try {
            if(menuImage == null) {
               menuImage = Image.createImage("/img/menu.png");
            }

            if(menuImageAlt == null) {
               menuImageAlt = Image.createImage("/img/menu.png");
            }
         } catch (IOException e) {
            ;
         }
         break;
      case 2:
         // Plain loads with no palette change; loadBikeImages fills the same bikeImages with
         // recoloured copies.
         this.loadImageSet(trickIcons, "bbike");
         this.loadImageSet(bikeImages, "bike");

         try {
            Image.createImage("/img/sky.png");
         } catch (IOException e) {
            ;
         }
         break;
      case 3:
         // Re-creates any array cleared by releaseImages before filling it.
         allocateImageArrays();
         this.loadImageSet(bgImages, "bg");
         this.loadImageSet(laneImages, "patch");
         this.loadImageSet(effectImages, "effect");
         this.loadImageSet(jumpImages, "jump");
         this.loadImageSet(flagXImages, "flagX");
         this.loadImageSet(flagImages, "flag");
         this.loadImageSet(guardImages, "guard");
         break;
      case 4:
         // Road chosen directly by stage, so stage 7 reads road7.txt.
         this.loadRoad(GameState.stage);
         break;
      case 5:
         // Role roads run from road30 to road38 through roleTable column 3.
         this.loadRoad(30 + roleTable[GameState.roleIndex][3]);
         break;
      case 100:
         this.loadImageSet(hudImages, "ui");
      }

   }

   /**
   * Selects and sets stage in GameState based on type and index 
   * among stats.
   */
   public static void selectStage() {
      // Stage is stats[1] plus an offset chosen by the pair stats[0] falls in: stats[0]=2 with
      // stats[1]=3 gives 7, with 6 gives 18 and with 10 gives 26. Values of stats[0] outside 0 to
      // 7 leave stage 0.
      int stage = 0;
      switch(stats[0]) {
      case 0:
      case 1:
         if(stats[1] > 4 && stats[1] <= 8) {
            stage = stats[1] + 12;
         } else if(stats[1] > 8 && stats[1] <= 11) {
            stage = stats[1] + 16;
         } else {
            stage = stats[1];
         }
         break;
      case 2:
      case 3:
         if(stats[1] > 4 && stats[1] <= 8) {
            stage = stats[1] + 12;
         } else if(stats[1] > 8 && stats[1] <= 11) {
            stage = stats[1] + 16;
         } else {
            stage = stats[1] + 4;
         }
         break;
      case 4:
      case 5:
         if(stats[1] > 4 && stats[1] <= 8) {
            stage = stats[1] + 16;
         } else if(stats[1] > 8 && stats[1] <= 11) {
            stage = stats[1] + 16;
         } else {
            stage = stats[1] + 8;
         }
         break;
      case 6:
      case 7:
         if(stats[1] > 4 && stats[1] <= 8) {
            stage = stats[1] + 16;
         } else if(stats[1] > 8 && stats[1] <= 11) {
            stage = stats[1] + 16;
         } else {
            stage = stats[1] + 12;
         }
      }

      GameState.stage = stage;
   }
   
   // Update upgrade multipliers based on stats
   public static void updateMultiplier() {
      // Below 11 the multiplier keeps its last value; cases 6 and 7 set 4 and then fall into
      // default's return.
      if(stats[1] >= 11) {
         switch(stats[0]) {
         case 0:
         case 1:
            multiplier = 2;
            return;
         case 2:
         case 3:
            multiplier = 3;
            return;
         case 4:
         case 5:
            multiplier = 4;
            return;
         case 6:
         case 7:
            multiplier = 4;
         default:
            return;
         }
      }
   }

   /**
    * Needs the arrays created by the constructor; zeroes both values of all three slots and all
    * six inventory entries.
    */
   public static void clearInventory() {
         int i;
         for(i = 0; i < 3; ++i) {
            slots[i][0] = 0;
            slots[i][1] = 0;
         }

      for(i = 0; i < 6; ++i) {
         inventory[i] = 0;
      }
   }

   public final void loadLayouts(GameCanvas canvas, int stage) {
      // Stages come in groups of four that map to even row ids 100 to 110; 25 to 27 and any other
      // stage use 112. The even row fills frontLayout and the next odd row fills backLayout, so stage 6
      // reads 102 and 103.
      int rowsId = 112;
      switch(stage) {
      case 1:
      case 2:
      case 3:
      case 4:
         rowsId = 100;
         break;
      case 5:
      case 6:
      case 7:
      case 8:
         rowsId = 102;
         break;
      case 9:
      case 10:
      case 11:
      case 12:
         rowsId = 104;
         break;
      case 13:
      case 14:
      case 15:
      case 16:
         rowsId = 106;
         break;
      case 17:
      case 18:
      case 19:
      case 20:
         rowsId = 108;
         break;
      case 21:
      case 22:
      case 23:
      case 24:
         rowsId = 110;
         break;
      case 25:
      case 26:
      case 27:
         rowsId = 112;
      }

      // loadStageRows refills rowValues before each copy, so slots past the row's length carry
      // -1000 into frontLayout; the copy always moves all 30 values.
      canvas.renderer.loadStageRows(rowsId);
      System.arraycopy(canvas.renderer.rowValues, 0, this.frontLayout, 0, canvas.renderer.rowValues.length);
      // This call overwrites rowValues, which is why the front row is copied out first.
      canvas.renderer.loadStageRows(rowsId + 1);
      System.arraycopy(canvas.renderer.rowValues, 0, this.backLayout, 0, canvas.renderer.rowValues.length);
   }

   /**
    * Parallel 24-bit RGB arrays: entry i turns paletteFrom[i] into paletteTo[i]; paletteCount is
    * how many are set and paletteCapacity sizes both arrays.
    */
   private int[] paletteFrom;
   private int[] paletteTo;
   private int paletteCount;
   private int paletteCapacity;
   private int[] crcTable;
   
   public final void loadBikeImages(GameCanvas canvas, int variant) {
      // Must be set before the first addPaletteEntry, which sizes both arrays from it.
      this.paletteCapacity = 3;
      // Resets paletteCount to 0 and drops the arrays; because it also nulls crcTable, it has to
      // run before the table is built.
      this.clearPaletteBuffers();
      this.crcTable = new int[256];

      // CRC-32 lookup table used to re-sign the patched PLTE chunk
      for(int i = 0; i < 256; ++i) {
         int value = i;

         for(int bit = 0; bit < 8; ++bit) {
            if((value & 1) == 1) {
               // Reflected table step: shift right and xor in the constant when the low bit was
               // set, so entry 0 stays 0.
               value = -306674912 ^ value >>> 1;
            } else {
               value >>>= 1;
            }
         }

         this.crcTable[i] = value;
      }

      // Variant 0 maps the three fixed colours to the canvas colours and variant 1 maps them back;
      // any other variant adds nothing, paletteCount stays 0 and the PNGs decode unchanged.
      switch(variant) {
      case 0:
         addPaletteEntry(5975058, canvas.backgroundColor);
         addPaletteEntry(11872266, canvas.accentColor);
         addPaletteEntry(16729651, canvas.highlightColor);
         break;
      case 1:
         addPaletteEntry(canvas.backgroundColor, 5975058);
         addPaletteEntry(canvas.accentColor, 11872266);
         addPaletteEntry(canvas.highlightColor, 16729651);
      }

      // Uses canvas.loopIndex as the loop counter, so that field is left at 29 afterwards.
      for(canvas.loopIndex = 0; canvas.loopIndex < 29; ++canvas.loopIndex) {
         byte[] png = this.readResource("/img/bike_" + canvas.loopIndex + ".png");
         if(this.paletteCount > 0) {
            this.patchPngPalette(png);
         }

         // Decodes the bytes as patched in place by patchPngPalette.
         bikeImages[canvas.loopIndex] = Image.createImage(png, 0, png.length);
      }

      this.clearPaletteBuffers();
   }

   /**
    * Appends at paletteCount and creates the arrays on first use, so it holds at most
    * paletteCapacity entries.
    */
   private void addPaletteEntry(int fromColor, int toColor) {
      if(this.paletteFrom == null) {
         this.paletteFrom = new int[this.paletteCapacity];
         this.paletteTo = new int[this.paletteCapacity];
      }

      this.paletteFrom[this.paletteCount] = fromColor;
      this.paletteTo[this.paletteCount++] = toColor;
   }

   private void clearPaletteBuffers() {
      this.paletteFrom = null;
      this.paletteTo = null;
      this.paletteCount = 0;
      this.crcTable = null;
   }

   /**
    * Finds the first "PLTE" bytes and treats the four bytes before them as the chunk length. Each
    * 3-byte RGB entry equal to a paletteFrom colour becomes the first matching paletteTo colour.
    * The chunk CRC is then rewritten so the decoder accepts the changed bytes.
    */
   private void patchPngPalette(byte[] png) {
      int chunkStart = -1;
      byte[] tag = "PLTE".getBytes();

      int pos;
      // Byte-by-byte search; chunkStart ends as the index of the 'P'.
      for(pos = 0; pos < png.length; ++pos) {
         int matched = 0;

         while(true) {
            if(matched != tag.length) {
               if(png[pos + matched] == tag[matched]) {
                  ++matched;
                  continue;
               }
            } else {
               chunkStart = pos;
            }
            break;
         }

         if(chunkStart != -1) {
            break;
         }
      }

      // The PNG chunk length comes just before the type, so a 9-byte palette gives 3 colours.
      int colorCount = readIntBigEndian(png, chunkStart - 4) / 3;
      int offset = chunkStart + 4;

      for(int i = 0; i < colorCount; ++i) {
         // Reading four bytes and dropping the lowest leaves the entry's three bytes as one
         // 0xRRGGBB value.
         int color = readIntBigEndian(png, offset) >>> 8;

         for(int j = 0; j < this.paletteCount; ++j) {
            if(color == this.paletteFrom[j]) {
               png[offset] = (byte)(this.paletteTo[j] >>> 16);
               png[offset + 1] = (byte)(this.paletteTo[j] >>> 8);
               png[offset + 2] = (byte)this.paletteTo[j];
               break;
            }
         }

         offset += 3;
      }

      // CRC over the chunk type and the palette data
      int crc = -1;
      // Chunk type plus data; with 3 colours crcLength is 13 and the CRC is stored at
      // chunkStart+13 to chunkStart+16, high byte first, as PNG requires.
      int crcLength = colorCount * 3 + 4;

      for(int i = 0; i < crcLength; ++i) {
         crc = this.crcTable[(crc ^ png[i + chunkStart]) & 255] ^ crc >>> 8;
      }

      crc = ~crc;
      int crcPos = chunkStart + crcLength;
      png[crcPos + 3] = (byte)crc;
      png[crcPos + 2] = (byte)(crc >> 8);
      png[crcPos + 1] = (byte)(crc >> 16);
      png[crcPos] = (byte)(crc >>> 24);
   }

   /**
    * Masks each byte with 255 so Java's sign extension does not spill into the higher bytes.
    */
   private static int readIntBigEndian(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

}
