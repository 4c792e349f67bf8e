/*
 * Decodes one frame of a run-length-encoded, palette-indexed sprite into 4444 ARGB pixels and
 * draws them at a set origin. The decode goes into one static buffer shared by every sprite.
 * allocBuffer must run before any draw, sized for width × height of the largest frame.
 */
package racer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class RleSprite extends Drawable
{
   private int y;
   private int x;
   
   byte[] rleData;
   short[] palette;
   short[] frameOffsets;
   int width;
   int height;
   int size;
   private int frame;
   
   static short[] buffer;
   
   
   public RleSprite(byte[] rleData, short[] frameOffsets, short[] palette, int width, int height)
   {
      super();
      
      this.rleData = rleData;
      this.frameOffsets = frameOffsets;
      this.palette = palette;
      this.width = width;
      this.height = height;
      
      x = 0;
      y = 0;
      
      frame = 0;
      size = this.width * this.height;
   }
   
   
   public static void allocBuffer(int bufferSize)
   {
      buffer = new short[bufferSize];
   }
   
   
   public void setOrigin(int x, int y)
   {
      this.x = x;
      this.y = y;
   }
   
   
   public void setFrame(int frame)
   {
      this.frame = frame;
   }
   
   
   public void draw(Graphics g)
   {
      // frameOffsets gives where each frame's runs begin in rleData. Each run is a count byte then
      // a palette-index byte, and a zero count ends the frame. Example: bytes 3, 5, 0 fill three
      // pixels with palette[5].
      int offset = frameOffsets[frame];
      int runCount;
      int runValue;
      int bufferIndex = 0;
      
      // Expand RLE and lookup colour values into buffer
      while ((runCount = rleData[offset++]) != 0)
      {
         runValue = palette[rleData[offset++]];
         
         do {
            buffer[bufferIndex++] = (short)runValue;
         } while(--runCount != 0);
      }
      
      DirectUtils.getDirectGraphics(g).drawPixels(buffer, true, 0, width, x, y, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
   }
}
