/*
 * Keeps a scrolling tile map on screen without redrawing every tile each frame. Tiles live in a
 * small image addressed modulo 13 columns and 10 rows, so map tile (c, r) sits at buffer slot (c
 * mod 13, r mod 10); setOrigin fills every slot, scrollTo repaints only the edge columns and rows
 * that entered the view, and draw stamps repeated copies of the image so the wrap lines up on
 * screen. scrollTo assumes the buffer already matches the previous origin, so setOrigin must run
 * first.
 */
package racer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolls a byte tile map through a 104x80 image used as a wrapping ring of 13x10 tiles, each 8x8
 * pixels. Tile n's pixels start at tilePixels index n*64.
 */
class TileMapView extends Drawable {
   /**
    * Top-left of the view in map pixels; >>3 gives its tile, and that tile % 13 or % 10 gives its
    * buffer slot.
    */
   int originX;
   int originY;
   Image buffer;
   short[] tilePixels;
   /**
    * Tile indices, one byte per tile; scrollTo steps rows mapWidth entries apart.
    */
   byte[] map;
   int mapWidth;
   int mapHeight;
   
   public TileMapView (short[] tilePixels, byte[] tileMap, int width, int height) {
      this.originX = 0;
      this.originY = 0;
      this.mapWidth = width;
      this.mapHeight = height;
      this.buffer = Image.createImage(104, 80);
      this.tilePixels = tilePixels;
      this.map = tileMap;
   }
   
   // Moves the view and redraws only the tile columns/rows newly exposed in the wrapping 13x10 tile buffer.
   public void scrollTo (int x, int y, boolean full) {
      int tilesMovedX;
      int bx;
      int by;
      int secondBufferLine;
      DirectGraphics gfx;
      int mapTileX;
      int mapTileY;
      int mapRow;
      int secondMapLine;
      // Whole-tile moves per axis, from the tile indices of old and new origin: x going from 15
      // (tile 1) to 17 (tile 2) gives 1, while moves inside one tile give 0 and draw nothing,
      // since draw's offset handles them.
      tilesMovedX = (x >> 3) - (this.originX >> 3);
      int tilesMovedY = (y >> 3) - (this.originY >> 3);
      this.originX = x;
      this.originY = y;
      if (tilesMovedX != 0 || tilesMovedY != 0) {
         gfx = DirectUtils.getDirectGraphics(this.buffer.getGraphics());
         // Moving left exposes the new leftmost column, originX>>3; a two-tile move also redraws
         // the column just right of it. Only these one or two columns are redrawn, so jumps of
         // three or more tiles need setOrigin.
         if (tilesMovedX < 0) {
            mapTileY = (this.originY >> 3) & 63;
            mapTileX = (this.originX >> 3) & 63;
            bx = ((this.originX >> 3) % 13) << 3;
            by = ((this.originY >> 3) % 10) << 3;
            // Java's % keeps the dividend's sign, so a negative tile index gives a negative slot;
            // tile -1 gives -8 here and 96 after the loop.
            while (bx < 0) { bx += 104; }
            while (by < 0) { by += 80; }
            if (tilesMovedX < -1) {
               secondMapLine = ((this.originX >> 3) + 1) & 63;
               secondBufferLine = (((this.originX >> 3) + 1) % 13) << 3;
               while (secondBufferLine < 0) { secondBufferLine += 104; }
               for (int row = 0; row < 10; row++) {
                  // Copies tile n's 8x8 block, starting at tilePixels index n*64 with 8 entries
                  // per line, into the slot at (bx, by).
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapTileY * this.mapWidth] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  gfx.drawPixels(this.tilePixels, false, this.map[secondMapLine + mapTileY * this.mapWidth] << 6, 8, secondBufferLine, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  by += 8;
                  // by wraps at 80, so the ten rows fill the column starting from the view's top
                  // row slot.
                  if (by == 80) { by = 0; }
                  mapTileY = ((mapTileY + 1) & 63);
               }
            } else {
               for (int row = 0; row < 10; row++) {
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapTileY * this.mapWidth] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  by += 8;
                  if (by == 80) { by = 0; }
                  mapTileY = ((mapTileY + 1) & 63);
               }
            }
         } else if (tilesMovedX > 0) {
            mapTileY = (this.originY >> 3) & 63;
            // Moving right exposes the rightmost of the 13 columns, tile (originX>>3)+12; + binds
            // tighter than &, so the sum is wrapped. For originX 16 that is map column 14 and
            // buffer slot 14 % 13 = 1, so bx = 8.
            mapTileX = (this.originX >> 3) + 13 - 1 & 63;
            bx = (((this.originX >> 3) + 13 - 1) % 13) << 3;
            by = ((this.originY >> 3) % 10) << 3;
            while (bx < 0) { bx += 104; }
            while (by < 0) { by += 80; }
            if (tilesMovedX > 1) {
               // A two-tile move also redraws the column just left of it.
               secondMapLine = ((this.originX >> 3) + 13 - 2) & 63;
               secondBufferLine = (((this.originX >> 3) + 13 - 2) % 13) << 3;
               while (secondBufferLine < 0) { secondBufferLine += 104; }

               for (int row = 0; row < 10; row++) {
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapTileY * this.mapWidth] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  gfx.drawPixels(this.tilePixels, false, this.map[secondMapLine + mapTileY * this.mapWidth] << 6, 8, secondBufferLine, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  by += 8;
                  if (by == 80) { by = 0; }
                  mapTileY = ((mapTileY + 1) & 63);
               }
            } else {
               for (int row = 0; row < 10; row++) {
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapTileY * this.mapWidth] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  by += 8;
                  if (by == 80) { by = 0; }
                  mapTileY = ((mapTileY + 1) & 63);
               }
            }
         }
         // Rows are handled after columns with the same new origin, so a diagonal move redraws
         // both an edge column and an edge row, and their shared corner tile ends up correct.
         if (tilesMovedY < 0) {
            // Offset of the row's first entry in map, mapWidth entries per row.
            mapRow = ((this.originY >> 3) & 63) * this.mapWidth;
            mapTileX = (this.originX >> 3) & 63;
            bx = ((this.originX >> 3) % 13) << 3;
            by = ((this.originY >> 3) % 10) << 3;
            while (bx < 0) { bx += 104; }
            while (by < 0) { by += 80; }
            if (tilesMovedY < -1) {
               secondMapLine = (((this.originY >> 3) + 1) & 63) * this.mapWidth;
               secondBufferLine = (((this.originY >> 3) + 1) % 10) << 3;
               while (secondBufferLine < 0) { secondBufferLine += 80; }
               for (int col = 0; col < 13; col++) {
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapRow] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + secondMapLine] << 6, 8, bx, secondBufferLine, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  bx += 8;
                  // bx wraps at 104 so the 13 tiles fill the row from the view's left column slot.
                  if (bx == 104) { bx = 0; }
                  mapTileX = ((mapTileX + 1) & 63);
               }
            } else {
               for (int col = 0; col < 13; col++) {
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapRow] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  bx += 8;
                  if (bx == 104) { bx = 0; }
                  mapTileX = ((mapTileX + 1) & 63);
               }
            }
         } else if (tilesMovedY > 0) {
            // Moving down exposes the bottom row, tile (originY>>3)+9; originY 8 gives map row 10
            // and buffer slot 10 % 10 = 0, so by = 0.
            mapRow = ((this.originY >> 3) + 10 - 1 & 63) * this.mapWidth;
            mapTileX = (this.originX >> 3) & 63;
            bx = ((this.originX >> 3) % 13) << 3;
            by = (((this.originY >> 3) + 10 - 1) % 10) << 3;
            while (bx < 0) { bx += 104; }
            while (by < 0) { by += 80; }
            if (tilesMovedY > 1) {
               secondMapLine = (((this.originY >> 3) + 10 - 2) & 63) * this.mapWidth;
               secondBufferLine = (((this.originY >> 3) + 10 - 2) % 10) << 3;
               while (secondBufferLine < 0) { secondBufferLine += 80; }
               for (int col = 0; col < 13; col++) {
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapRow] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + secondMapLine] << 6, 8, bx, secondBufferLine, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  bx += 8;
                  if (bx == 104) { bx = 0; }
                  mapTileX = ((mapTileX + 1) & 63);
               }
            } else {
               for (int col = 0; col < 13; col++) {
                  gfx.drawPixels(this.tilePixels, false, this.map[mapTileX + mapRow] << 6, 8, bx, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                  bx += 8;
                  if (bx == 104) { bx = 0; }
                  mapTileX = ((mapTileX + 1) & 63);
               }
            }
         }
      }
   }
   
   // Tiles the wrapping buffer across the 96x65 screen.
   public void draw (Graphics g) {
      int y;
      int x;
      if (this.buffer != null) {

         // Copies are spaced one buffer period apart and offset by -origin, so buffer pixel (X mod
         // 104) lands at screen X - originX. Starting within one period up and left of the screen
         // covers it whole.
         for (y = -(this.originY % 80) - 80; y < 65; y += 80) {
            // For originX 10 the copies start at -114, -10 and 94; the one at -10 shows buffer
            // pixel 10 at screen x 0.
            for (x = -(this.originX % 104) - 104; x < 96; x += 104)
               g.drawImage(this.buffer, x, y, Graphics.TOP | Graphics.LEFT);
         }

         g.setColor(0);
      }
   }
   
   // Redraws the whole buffer for a new origin.
   public void setOrigin (int x, int y) {
      int bx;
      int by;
      int firstTileX;
      int tileY;
      int i;
      int j;
      int col;
      int tileX;
      DirectGraphics gfx;

      // Unlike scrollTo, this fills all 130 slots, starting from the slot of the origin's tile so
      // each map tile lands in its modulo slot.
      this.originX = x;
      this.originY = y;
      firstTileX = (this.originX >> 3) & 63;
      tileY = (this.originY >> 3) & 63;
      bx = ((this.originX >> 3) % 13) << 3;
      by = ((this.originY >> 3) % 10) << 3;
      while (bx < 0) { bx += 104; }
      while (by < 0) { by += 80; }
      gfx = DirectUtils.getDirectGraphics(this.buffer.getGraphics());
      for (i = 0; i < 10; i++) {
         tileX = firstTileX;
         for (j = bx, col = 0; col < 13; col++) {
            // Row offset here is tileY << 6, 64 entries per row.
            gfx.drawPixels(this.tilePixels, false, this.map[tileX + (tileY << 6)] << 6, 8, j, by, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            j += 8;
            if (j == 104) { j = 0; }
            tileX = (tileX + 1) & 63;
         }
         tileY = ((tileY + 1) & 63);
         by += 8;
         // by wraps at 80 so the ten rows start at the origin's row slot and fill each slot once.
         if (by >= 80) { by = 0; }
      }
   }
}
