/*
 * Draws one frame of uncompressed 16-bit ARGB 4444 pixels at a set origin. Frames lie back to back
 * in one array, width × height values each, and setFrame picks which one is drawn.
 */
package racer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class PixelLayer extends Drawable
{
   private int originY;
   private int originX;
   
   short[] pixels;
   int width;
   int height;
   int frameSize;
   private int frame;
   
   
   public PixelLayer(short[] pixels, int width, int height)
   {
      super();
      
      this.pixels = pixels;
      this.width = width;
      this.height = height;
      
      originX = 0;
      originY = 0;
      
      frame = 0;
      frameSize = this.width * this.height;
   }
   
   
   public void setOrigin(int x, int y)
   {
      originX = x;
      originY = y;
   }
   
   
   public void setFrame(int frame)
   {
      this.frame = frame;
   }
   
   
   public void draw(Graphics g)
   {
      if (pixels != null)
      {
         // Frame 2 of a 16×16 strip starts at 2 × 256 = 512; a null pixel array draws nothing.
         int offset = frameSize * frame;
         DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, offset, width, originX, originY, width, height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
      }
   }
}
