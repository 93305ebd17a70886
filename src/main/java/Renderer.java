/*
 * Draws bitmap-font text, digits and icons by clipping single cells out of four sheet images,
 * draws system-font strings, and looks up text and layout rows from TextData. Every sheet draw
 * goes through drawClippedImage, which clips to one cell and then resets the clip to the whole
 * screen. rowValues is shared state: selectCategory stores a category's entry count in slot 0 and
 * loadStageRows fills all 30 slots with a layout row, so each call overwrites what the other left.
 * Text entries are read in order through categoryIndex and entryIndex, which selectCategory
 * resets.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {
   private Graphics graphics;
   /**
    * System face, plain style, small size; wrapText measures character widths with it.
    */
   public static final Font font = Font.getFont(0, 0, 8);
   private Image smallFontSheet;
   private Image mediumFontSheet;
   private Image digitSheet;
   private Image iconSheet;
   private int screenWidth;
   private int screenHeight;
   /**
    * One-byte scratch that drawDigits reuses for each digit; being static, it is shared by all
    * instances and replaced by each constructor.
    */
   private static byte[] charBuffer;
   public String[] pageTexts;
   public String[] wrappedLines;
   public String[] commonTexts;
   private int categoryIndex;
   private int entryIndex;
   public int[] rowValues = new int[30];
   /**
    * Filler that loadStageRows writes into the rowValues slots a layout row does not reach.
    */
   public int emptyMarker = -1000;


   public Renderer(Graphics graphics, int screenWidth, int screenHeight) {
      this.graphics = graphics;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      charBuffer = new byte[1];
      this.wrappedLines = new String[30];
      this.pageTexts = new String[27];
      this.commonTexts = new String[27];
   }

   /**
    * Leaves graphics, sheets and text arrays null; only rowValues and emptyMarker are set.
    */
   public Renderer() {
   }

   /**
    * All four sheets load in one try, so a failure stops the remaining ones and leaves them null.
    */
   public final void loadFontImages() {
      try {
         this.smallFontSheet = Image.createImage("/img/font_0.png");
         this.mediumFontSheet = Image.createImage("/img/font_1.png");
         this.digitSheet = Image.createImage("/img/font_2.png");
         this.iconSheet = Image.createImage("/img/font_3.png");
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   /**
    * With digits 0 the count is the decimal length; otherwise the number is left-padded with
    * zeros, so 305 with 5 digits draws 5, 0, 3, 0, 0 from x leftwards. A negative value gives a
    * negative first digit and nothing is drawn.
    */
   public final void drawDigits(int value, int digits, int x, int y, int style) {
      int count;
      if(digits == 0) {
         count = (new Integer(value)).toString().length();
      } else {
         count = digits;
      }

      // Digits are drawn right to left, starting with the ones digit at x
      for(int i = 0; i < count; ++i) {
         int divisor = 10;

         for(int j = 0; j < i; ++j) {
            divisor *= 10;
         }

         int digit;
         // Once divisor/10 exceeds the value, the digit is 0, which produces the leading zeros.
         if(i > 0 && value < divisor / 10) {
            digit = 0;
         } else {
            digit = value / (divisor / 10) % 10;
         }

         if(digit > 9 || digit < 0) {
            return;
         }

         // Styles step 8, 6 and 11 pixels per digit; any other style draws nothing.
         if(style == 0) {
            charBuffer[0] = (byte)(digit + '0');
            this.drawSmallText(charBuffer, x - i * 8, y, 0);
         } else if(style == 1) {
            charBuffer[0] = (byte)(digit + '0');
            this.drawMediumText(charBuffer, x - i * 6, y, 0);
         } else if(style == 2) {
            drawClippedImage(this.graphics, x - i * 11, y, this.digitSheet, digit * 10, 0, 10, 14);
         }
      }

   }

   /**
    * Cells are 7x9 in rows of 32 starting at character 32, drawn 8 pixels apart: 'A' (65) gives
    * code 33, column 1, row 1, source (7, 9). Negative bytes are read as 128 to 255 and moved back
    * two rows, so -64 gives code 160, column 0, row 3.
    */
   private void drawSmallText(byte[] text, int x, int y, int style) {
      if(text != null) {
         int length = text.length;

         for(int i = 0; i < length; ++i) {
            int offset = 0;
            int row = 0;
            if(text[i] < 0) {
               offset = 256;
               row = -2;
            }

            int code = text[i] + offset - 32;
            drawClippedImage(this.graphics, x + (i << 3), y, this.smallFontSheet, code % 32 * 7, (row + (code >> 5)) * 9, 7, 9);
         }

      }
   }

   private void drawMediumText(byte[] text, int x, int y, int style) {
      if(text != null) {
         int length = text.length;

         for(int i = 0; i < length; ++i) {
            int offset = 0;
            int row = 0;
            if(text[i] < 0) {
               offset = 256;
               row = -2;
            }

            int code = text[i] + offset - 32;
            // Same mapping with 5x8 cells and a 6-pixel advance; the row sum is shifted left by 3,
            // i.e. multiplied by the cell height 8.
            drawClippedImage(this.graphics, x + i * 6, y, this.mediumFontSheet, code % 32 * 5, (row + (code >> 5) << 3) , 5, 8);
         }

      }
   }

   public final void drawIcon(int x, int y, int state) {
      if(state == 0) {
         drawClippedImage(this.graphics, x, y, this.iconSheet, 0, 0, 10, 14);
      } else {
         drawClippedImage(this.graphics, x, y, this.iconSheet, 10, 0, 10, 14);
      }
   }

   /**
    * Skips a null array or entry and draws in one fixed colour anchored TOP|LEFT.
    */
   public final void drawLabel(String[] lines, int x, int y, int align, int index) {
      if(lines != null && lines[index] != null) {
         this.graphics.setColor(16776960);
         this.graphics.drawString(lines[index], x, y, 20);
      }
   }

   public final void drawText(String[] lines, int x, int y, int align, int index) {
      if(lines != null && lines[index] != null) {
         int anchor = 0;
         // Align 0 to 4 become TOP|LEFT, TOP|HCENTER, TOP|RIGHT, BOTTOM|RIGHT and BOTTOM|LEFT;
         // other values leave anchor 0.
         switch(align) {
         case 0:
            anchor = 20;
            break;
         case 1:
            anchor = 17;
            break;
         case 2:
            anchor = 24;
            break;
         case 3:
            anchor = 40;
            break;
         case 4:
            anchor = 36;
         }

         this.graphics.setColor(16776960);
         this.graphics.drawString(lines[index], x, y, anchor);
      }
   }

   /**
    * The whole sheet is drawn shifted by (srcX, srcY) so only the wanted cell falls inside the
    * clip; the clip is then reset to the full screen, so any earlier clip is lost.
    */
   private void drawClippedImage(Graphics g, int x, int y, Image image, int srcX, int srcY, int width, int height) {
      g.setClip(x, y, width, height);
      g.drawImage(image, x - srcX, y - srcY, 20);
      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * lines must have room for every entry in the category; the count returned is the one
    * selectCategory stored in rowValues[0].
    */
   public final int loadCategory(String[] lines, int category) {
      this.selectCategory(category);

      for(int i = 0; i < this.rowValues[0]; ++i) {
         lines[i] = this.nextString();
      }

      return this.rowValues[0];
   }

   /**
    * Wraps only the first entry of the category into a fresh 50-slot wrappedLines, measuring each
    * char with font. '^' ends a line, and a char that pushes the width past 150 pixels starts a
    * new line whose width begins at that char. Returns the number of lines filled.
    */
   public final int wrapText(int category, int flags) {
      this.selectCategory(category);
      String text = this.nextString();
      this.wrappedLines = new String[50];
      int maxWidth = 150;
      char[] chars = text.toCharArray();
      int lineWidth = 0;
      int charWidth = 0;
      int lineCount = 0;
      int length = chars.length;
      StringBuffer line = new StringBuffer();

      for(int i = 0; i < length; ++i) {
         char ch;
         // '^' forces a line break
         if((ch = chars[i]) == 94) {
            lineWidth = 0;
            if(wrappedLines == null) {
               ++lineCount;
            } else {
               wrappedLines[lineCount++] = line.toString();
               line.setLength(0);
            }
         } else {
            lineWidth += (charWidth = font.charWidth(ch));
            if(lineWidth > maxWidth) {
               lineWidth = charWidth;
               if(wrappedLines == null) {
                  ++lineCount;
               } else {
                  wrappedLines[lineCount++] = line.toString();
                  line.setLength(0);
               }

               line.append(ch);
            } else {
               line.append(ch);
            }
         }
      }

      // Flushes the last partial line; text ending in '^' adds no empty final line.
      if(line.length() > 0) {
         if(wrappedLines == null) {
            ++lineCount;
         } else {
            wrappedLines[lineCount++] = line.toString();
            line.setLength(0);
         }
      }

      return lineCount;
   }

   /**
    * Points the cursor at entry 0 of the category and stores its length in rowValues[0],
    * overwriting any layout value there.
    */
   private int selectCategory(int category) {
      this.categoryIndex = category;
      this.entryIndex = 0;
      this.rowValues[this.entryIndex] = TextData.textTable[category].length;
      return TextData.textTable[category].length;
   }

   public final void loadStageRows(int rowsId) {
      // Ids from 100 index TextData.rowLayouts from 0, so 103 reads rowLayouts[3].
      rowsId -= 100;

      // Reset first so a shorter row cannot keep values from the previous one: a 12-value row
      // leaves slots 12 to 29 at emptyMarker.
      for(int i = 0; i < 30; ++i) {
         this.rowValues[i] = this.emptyMarker;
      }

      System.arraycopy(TextData.rowLayouts[rowsId], 0, this.rowValues, 0, TextData.rowLayouts[rowsId].length);
   }

   /**
    * Reading past the category's length throws ArrayIndexOutOfBoundsException.
    */
   private String nextString() {
      return TextData.textTable[this.categoryIndex][this.entryIndex++];
   }

   /**
    * Nulls the entries but keeps the array, so its length stays whatever wrapText last allocated.
    */
   public final void clearWrappedLines() {
      for(int i = 0; i < this.wrappedLines.length; ++i) {
         this.wrappedLines[i] = null;
      }

   }
}
