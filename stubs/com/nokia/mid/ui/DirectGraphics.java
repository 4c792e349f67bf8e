// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws 16-bit 4444 ARGB pixels onto a Graphics, of the screen or of a mutable image.
 */
public class DirectGraphics
{
   public static final int TYPE_USHORT_4444_ARGB = 4444;

   private final Graphics g;

   DirectGraphics(Graphics g)
   {
      this.g = g;
   }

   /**
    * Draws width x height pixels read from offset, scanlength apart per row. Without transparency
    * every pixel is opaque. Only the 4444 ARGB format and no manipulation are drawn.
    */
   public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
   {
      int[] rgb = new int[width * height];
      for (int row = 0; row < height; row++)
      {
         for (int col = 0; col < width; col++)
         {
            int p = pixels[offset + row * scanlength + col];
            int a = transparency ? (p >> 12) & 0xF : 0xF;
            rgb[row * width + col] = ((a << 24) | ((p & 0xF00) << 8) | ((p & 0xF0) << 4) | (p & 0xF)) * 17;
         }
      }
      // Drawn as an image, so the Graphics' translation, clip and alpha blending apply.
      g.drawImage(Image.createRGBImage(rgb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
   }
}
