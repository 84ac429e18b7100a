/*
 * Draws short strings from one horizontal font strip image, where each glyph occupies a run of
 * columns. A character is shown by clipping to that glyph's width and drawing the whole strip
 * shifted left to the glyph's offset. The static block builds those offsets from the width table.
 * The constructor records the screen size that drawText restores as the clip after each string.
 */
package DravaZo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontRenderer {
   private static final int GLYPH_COUNT = 44;
   private static final int[] GLYPH_WIDTHS = new int[]{3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 1, 1, 3, 3, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3, 3, 1, 3, 3, 3, 5, 4, 3, 3, 4, 3, 3, 3, 3, 3, 5, 3, 3, 3, 3};
   /**
    * Holds the negative left edge of each glyph in the strip, the running sum of earlier widths:
    * glyph 2 sits at -(3+3) = -6.
    */
   private static int[] GLYPH_X = new int[GLYPH_COUNT];
   private static Image fontImage = loadImage("/Font.png");
   /**
    * These stay 0 until a FontRenderer is constructed, so before that drawText resets the clip to
    * an empty rectangle.
    */
   private static int clipWidth;
   private static int clipHeight;

   public FontRenderer(int width, int height) {
      clipWidth = width;
      clipHeight = height;
   }

   private static Image loadImage(String url) {
      Image image = null;

      try {
         image = Image.createImage(url);
      } catch (Exception e) {
         System.out.println("[FONT] Error loading image: " + url);
         System.out.println(e);
      }

      return image;
   }

   public static void drawText(Graphics g, int x, int y, String s) {
      if(s != null && !s.equals("")) {
         int px = x;
         int py = y;
         int len = s.length();

         for(int i = 0; i < len; ++i) {
            // Glyphs start at '0'; '/' (-1) starts a new line, '[' (43) is a blank space.
            int current = s.charAt(i) - '0';
            if(current >= 0 && current < GLYPH_COUNT) {
               if(current != 43) {
                  int glx = GLYPH_X[current];
                  glx += px;
                  // Clip height 5 is the glyph height, and anchor 20 is TOP|LEFT. With px=10 and
                  // glyph 2, the strip is drawn at x=4, so only its columns 6..8 show through the
                  // clip.
                  g.setClip(px, py, GLYPH_WIDTHS[current], 5);
                  g.drawImage(fontImage, glx, py, 20);
               }

               px += GLYPH_WIDTHS[current] + 1;
            }

            if(current == -1) {
               py += 6;
               px = x;
            }
         }

         g.setClip(0, 0, clipWidth, clipHeight);
      }

   }

   static {
      int pos = 0;

      for(int i = 0; i < GLYPH_COUNT; ++i) {
         GLYPH_X[i] = pos;
         pos -= GLYPH_WIDTHS[i];
      }

   }
}
