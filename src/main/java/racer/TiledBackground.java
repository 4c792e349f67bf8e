/*
 * Draws a scrolling map of 8x8 tiles into an off-screen image used as a ring buffer of 17 by 17
 * tile slots, 136 pixels square. Tile pixels are 4444 ARGB shorts, 64 per tile, so tile n starts
 * at n << 6, and map coordinates wrap at 64 tiles. redrawAll fills every slot, scrollTo then
 * repaints only the columns and rows a scroll newly exposes, and drawBuffer copies the image so
 * that the ring's seam lands in place.
 */
package racer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TiledBackground extends Layer
{
	Image buffer;
	short[] pixels;
	byte[] tileMap;

	int mapWidth;
	int mapHeight;
	int viewRows;
	int viewCols;

	int scrollX = 0;
	int scrollY = 0;

	public TiledBackground(short[] pixels, byte[] tileMap, int mapWidth, int mapHeight)
	{
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		// With a 128-pixel screen this gives (128 + 15) >> 3 = 17 tiles, since a view offset by
		// part of a tile spans 17 tiles.
		viewCols = (Game.screenWidth + 7 + 8) >> 3;
		viewRows = (Game.screenHeight + 7 + 8) >> 3;

		buffer = Image.createImage(viewCols << 3, viewRows << 3); 

		this.pixels = pixels;
		this.tileMap = tileMap;
	}

	public void scrollTo(int x, int y, boolean b)
	{
		int i;

		// Pixel positions become tile indices with >> 3; only a change of tile index needs new
		// tiles, so scrolling within a tile just updates scrollX and scrollY.
		int dTileX = (x >> 3) - (scrollX >> 3);
		int dTileY = (y >> 3) - (scrollY >> 3);
		scrollX = x;
		scrollY = y;

		if (dTileX != 0 || dTileY != 0)
		{
			DirectGraphics dg = DirectUtils.getDirectGraphics(buffer.getGraphics());

			int screenPixelX;
			int screenPixelY;
			int mapTileX;
			int mapTileY;

			if (dTileX < 0)
			{
				mapTileY = (scrollY >> 3) & 0x3f;
				mapTileX = (scrollX >> 3) & 0x3f;

				// A tile's slot is its index mod 17 times 8, and Java's % keeps the sign, so
				// negative results are raised by 136: tile -1 gives -8 + 136 = 128, while & 0x3f
				// maps it to map column 63.
				screenPixelX = ((scrollX >> 3) % 17) << 3;
				screenPixelY = ((scrollY >> 3) % 17) << 3;
				while (screenPixelX < 0)
					screenPixelX += 136;

				while (screenPixelY < 0)
					screenPixelY += 136;

				// Scrolling left exposes the column at the new left edge; a jump of two or more
				// tiles also draws the column just right of it, and no further columns.
				if (dTileX < -1)
				{
					int mapTileX2;
					int screenPixelX2;

					mapTileX2 = ((scrollX >> 3) + 1) & 0x3f;
					screenPixelX2 = (((scrollX >> 3) + 1) % 17) << 3;
       			while (screenPixelX2 < 0)
                    	screenPixelX2 += 136;
					
					//copy two sets of columns
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapTileY * mapWidth)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			
						dg.drawPixels(pixels, false, tileMap[mapTileX2 + (mapTileY * mapWidth)] << 6, 8, screenPixelX2, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						screenPixelY += 8;
					   // Slots run 0, 8, ..., 128, and stepping past 128 wraps to 0, so the 17
					   // tiles fill one whole buffer column starting from any slot.
					   if (screenPixelY > 128) screenPixelY = 0;
						mapTileY = (mapTileY + 1) & 0x3f;
					}
				}
				else
				{
					//copy one set
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapTileY * mapWidth)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				
						screenPixelY += 8;
	 				   if (screenPixelY > 128) screenPixelY = 0;
						mapTileY = (mapTileY + 1) & 0x3f;
					}
				}
			}
			else if (dTileX > 0)
			{
				mapTileY = (scrollY >> 3) & 0x3f;
				// Scrolling right exposes the 17th visible tile, index + 16; a jump of two or more
				// also draws index + 15.
				mapTileX = ((scrollX >> 3) + 16) & 0x3f;

				screenPixelX = (((scrollX >> 3) + 16) % 17) << 3;
				screenPixelY = ((scrollY >> 3) % 17) << 3;
				while (screenPixelX < 0)
					screenPixelX += 136;

				while (screenPixelY < 0)
					screenPixelY += 136;

				if (dTileX > 1)
				{
					int mapTileX2;
					int screenPixelX2;

					mapTileX2 = ((scrollX >> 3) + 15) & 0x3f;
					screenPixelX2 = (((scrollX >> 3) + 15) % 17) << 3;
              		while (screenPixelX2 < 0)
                    	screenPixelX2 += 136;

					//copy two sets of columns
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapTileY * mapWidth)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
		
						dg.drawPixels(pixels, false, tileMap[mapTileX2 + (mapTileY * mapWidth)] << 6, 8, screenPixelX2, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						screenPixelY += 8;
					   if (screenPixelY > 128) screenPixelY = 0;
						mapTileY = (mapTileY + 1) & 0x3f;
					}
				}
				else
				{
					//copy one set
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapTileY * mapWidth)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						screenPixelY += 8;
	 				   if (screenPixelY > 128) screenPixelY = 0;
						mapTileY = (mapTileY + 1) & 0x3f;
					}
				}
			}

			// Rows are handled after columns, using the already updated scroll position, so a
			// diagonal move draws both a column and a row in one call.
			if (dTileY < 0)
			{
				int mapRow = ((scrollY >> 3) & 0x3f) * mapWidth;
				mapTileX = (scrollX >> 3) & 0x3f;

				screenPixelX = ((scrollX >> 3) % 17) << 3;
				screenPixelY = ((scrollY >> 3) % 17) << 3;
				while (screenPixelX < 0)
					screenPixelX += 136;

				while (screenPixelY < 0)
					screenPixelY += 136;

				if (dTileY < -1)
				{
					int mapRow2;
					int screenPixelY2;

					mapRow2 = (((scrollY >> 3) + 1) & 0x3f) * mapWidth;
					screenPixelY2 = (((scrollY >> 3) + 1) % 17) << 3;
      	 		while (screenPixelY2 < 0)
            	   	screenPixelY2 += 136;

					//copy two sets of rows
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapRow)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapRow2)] << 6, 8, screenPixelX, screenPixelY2, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						screenPixelX += 8;
					   if (screenPixelX > 128) screenPixelX = 0;
						mapTileX = (mapTileX + 1) & 0x3f;
					}
				}
				else
				{
					//copy one row
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapRow)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						screenPixelX += 8;
	 				   if (screenPixelX > 128) screenPixelX = 0;
						mapTileX = (mapTileX + 1) & 0x3f;
					}
				}
			}
			else if (dTileY > 0)
			{
				// Scrolling down exposes the bottom row, index + 16, and a jump of two or more
				// also row + 15; each row draws 17 tiles across from the left-edge slot.
				int mapRow = ((scrollY >> 3) + 16) & 0x3f;
				mapRow *= mapWidth;
				mapTileX = (scrollX >> 3) & 0x3f;

				screenPixelX = ((scrollX >> 3) % 17) << 3;
				screenPixelY = (((scrollY >> 3) + 16) % 17) << 3;
				while (screenPixelX < 0)
					screenPixelX += 136;
				while (screenPixelY < 0)
					screenPixelY += 136;

				if (dTileY > 1)
				{
					int mapRow2;
					int screenPixelY2;

					mapRow2 = (((scrollY >> 3) + 15) & 0x3f) * mapWidth;
					screenPixelY2 = (((scrollY >> 3) + 15) % 17) << 3;
               		while (screenPixelY2 < 0)
                    	screenPixelY2 += 136;

					//copy two sets of rows
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapRow)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
			
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapRow2)] << 6, 8, screenPixelX, screenPixelY2, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						screenPixelX += 8;
					   if (screenPixelX > 128) screenPixelX = 0;
						mapTileX = (mapTileX + 1) & 0x3f;
					}
				}
				else
				{
					//copy one row
					for (i = 0; i < 17; i++)
			        {
						dg.drawPixels(pixels, false, tileMap[mapTileX + (mapRow)] << 6, 8, screenPixelX, screenPixelY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);

						screenPixelX += 8;
	 				   if (screenPixelX > 128) screenPixelX = 0;
						mapTileX = (mapTileX + 1) & 0x3f;
					}
				}
			}
		}
	}

	public void drawBuffer(Graphics g)
	{
		if (buffer != null)
		{
			// Each axis starts at -(scroll % 136) - 136 and steps by 136 while below 128, so
			// copies of the image line up with the ring's origin. For example, scrollX 40 gives x
			// = -176, -40 and 96, showing buffer columns 40 to 135 and then 0 to 31. For scrollX
			// -8, % gives -8, so the start is -128, putting slot 128 (tile -1) at screen x 0.
			for (int y = -(scrollY % 136) - 136; y < 128; y += 136)
				for (int x = -(scrollX % 136) - 136; x < 128; x += 136)
					g.drawImage(buffer, x, y, Graphics.TOP | Graphics.LEFT);

			g.setColor(0x000000);
		}
	}

	/**
	 * Rebuilds all 17 x 17 slots for a new scroll position, starting at the top-left tile's slot
	 * and wrapping both map and buffer indices, so later scrollTo calls patch a full buffer.
	 */
	public void redrawAll(int x, int y)
	{
		int j;

		int mapX;
		int mapY;
		int screenX;
		int screenY;
		int mapRow;

		scrollX = x;
		scrollY = y;
		screenX = ((scrollX >> 3) % 17) << 3;
		screenY = ((scrollY >> 3) % 17) << 3;

		while (screenX < 0)
			screenX += 136;

		while (screenY < 0)
			screenY += 136;

		mapX = (scrollX >> 3) & 0x3f;
		mapY = (scrollY >> 3) & 0x3f;

		DirectGraphics dg = DirectUtils.getDirectGraphics(buffer.getGraphics());

		for (int k = 0; k < 17; k++)
		{
			int xmap = mapX;
			int xs = screenX;
			// The row offset here is mapY << 6, a fixed width of 64 tiles, where scrollTo
			// multiplies by mapWidth.
			mapRow = mapY << 6;
			for (j = 0; j < 17; j++)
			{
				dg.drawPixels(pixels, false, tileMap[xmap + mapRow] << 6, 8, xs, screenY, 8, 8, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
				xs += 8;
				if (xs > 128) xs = 0;
				xmap = (xmap + 1) & 0x3f;
			}
			mapY = (mapY + 1) & 0x3f;
			screenY += 8;
			if (screenY > 128) screenY = 0;
		}
	}
}
