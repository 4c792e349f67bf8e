/*
 * Builds and runs one race. The constructor decodes the track's tile map from Game.trackLoader,
 * loads kart graphics from Game.loader, creates four karts and every HUD layer, and registers each
 * layer in one DrawList whose order is the painting order. update runs each frame: it moves the
 * camera after the player kart, hands kart graphics to sprite slots by Y order, steps effects and
 * refreshes the HUD digits; draw then paints the list. Positions are fixed point with 256 units
 * per pixel and 8-pixel cells; surfaceAt, the waypoint and zone tests, and placeKartAt read the
 * track blobs with that scale. release needs the same Game.raceMode as construction.
 */
package racer;

import javax.microedition.lcdui.Graphics;

public class RaceTrack {
	private DrawList drawList = new DrawList();
	/**
	 * Per-kart sprite data indexed by kart number; in time trial all four entries point to the
	 * player's set.
	 */
	private byte[][] kartFrames;
	private short[][] kartOffsets;
	private short[][] kartPalettes;
	private RleSprite[] carSprites;
	private PixelLayer[] clockDigits;
	private PixelLayer[] lapDigits;
	private PixelLayer[] hudSprites;
	private PixelLayer[] effectSprites;
	private PixelLayer powerSprite;
	private TileMapView tileMap;
	/**
	 * 64 by 64 block ids, one byte per cell, row-major, so cell (cx, cy) is at cx + cy * 64.
	 */
	private byte[] tiles;
	/**
	 * 16 bytes per block id: 8 pixel rows of two bytes each, with 2 bits per pixel.
	 */
	private byte[] collisionMask;
	/**
	 * Byte 0 is the waypoint count. After it, each waypoint takes 4 bytes: min X, min Y, max X,
	 * max Y, in cells.
	 */
	private byte[] waypoints;
	public int waypointCount;
	/**
	 * Rectangles in the same 4-byte layout after a leading byte. Rects 0 to 7 are start data, 2i
	 * for kart i's spot and 2i+1 for its facing target; inZone skips them by adding 8.
	 */
	private byte[] zoneData;
	public Car[] karts;
	public Mover[] effects;
	/**
	 * Top-left of the 96 by 65 view in pixels.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Both times are in milliseconds, judging by how update splits them into digits.
	 */
	public int raceTime;
	public int lapTime;
	/**
	 * Counted down once per update; while nonzero the lap readout is frozen.
	 */
	public int delay;
	/**
	 * Kart indices from first place to last, written by sortPositions.
	 */
	public int[] rankOrder;
	public int placeCount;
	public int bestTime;
	public int recordFlash;
	
	/**
	 * Needs the track archive in Game.trackLoader and the sprite archive in Game.loader, with
	 * Game.kartIds, raceMode, lapCount, stage and carSettings already set.
	 */
	public RaceTrack() {
		int mapSize = Game.trackLoader.blobSizeByName("map");
		byte[] mapData = Game.trackLoader.blobByName("map");
		byte[] blockData = Game.trackLoader.blobByName("blk");
		this.collisionMask = Game.trackLoader.blobByName("msk");
		// Each map code writes two cells, so the map must expand to 2048 codes to fill these 4096
		// bytes; more than that runs past the array.
		this.tiles = new byte[4096];
		
		int src = 0;
		int dst = 0;
		byte code;
		
		// run-length coded map: a negative code repeats the following block (code + 129) times
		while (src < mapSize) {
			// Code 5 copies block 5's pair of cells once; code -126 followed by 7 writes block 7's
			// pair 3 times.
			if ((code = mapData[src++]) >= 0) {
				this.tiles[dst] = blockData[code << 1];
				this.tiles[dst + 1] = blockData[(code << 1) + 1];
				dst += 2;
			}
			else {
				byte block = mapData[src++];
				
				for (int run = code + 129; run > 0; --run) {
					this.tiles[dst] = blockData[block << 1];
					this.tiles[dst + 1] = blockData[(block << 1) + 1];
					dst += 2;
				}
			}
		}
		
		this.tileMap = new TileMapView(Game.trackLoader.tableByName("til"), this.tiles, 64, 64);
		this.drawList.add(this.tileMap);
		this.waypoints = Game.trackLoader.blobByName("way");
		this.waypointCount = this.waypoints[0];
		this.zoneData = Game.trackLoader.blobByName("dat");
		this.kartFrames = new byte[4][];
		this.kartOffsets = new short[4][];
		this.kartPalettes = new short[4][];
		
		// In a championship every kart loads its own graphics. Otherwise all four share the
		// player's kart set.
		if (Game.raceMode == 0) {
			for (int kart = 0; kart < 4; ++kart) {
				int kartId = Game.kartIds[kart];
				this.kartFrames[kart] = Game.loader.blobByName("kart" + kartId + "r");
				this.kartOffsets[kart] = Game.loader.tableByName("kart" + kartId + "o");
				this.kartPalettes[kart] = Game.loader.tableByName("kart" + kartId + "p");
			}
		}
		else {
			int kartId = Game.kartIds[0];
			this.kartFrames[0] = Game.loader.blobByName("kart" + kartId + "r");
			this.kartOffsets[0] = Game.loader.tableByName("kart" + kartId + "o");
			this.kartPalettes[0] = Game.loader.tableByName("kart" + kartId + "p");
			this.kartFrames[1] = this.kartFrames[0];
			this.kartFrames[2] = this.kartFrames[0];
			this.kartFrames[3] = this.kartFrames[0];
			this.kartOffsets[1] = this.kartOffsets[0];
			this.kartOffsets[2] = this.kartOffsets[0];
			this.kartOffsets[3] = this.kartOffsets[0];
			this.kartPalettes[1] = this.kartPalettes[0];
			this.kartPalettes[2] = this.kartPalettes[0];
			this.kartPalettes[3] = this.kartPalettes[0];
		}
		
		// overlay supplies the 8 by 8 frames for effects, HUD and digits; power supplies the 16 by
		// 16 item icons.
		short[] overlay = Game.loader.tableByName("overlay");
		short[] power = Game.loader.tableByName("power");
		// Added right after the tile map, so effects paint over the ground but under the karts and
		// HUD.
		this.effectSprites = new PixelLayer[4];
		this.effectSprites[0] = new PixelLayer(overlay, 8, 8);
		this.drawList.add(this.effectSprites[0]);
		this.effectSprites[1] = new PixelLayer(overlay, 8, 8);
		this.drawList.add(this.effectSprites[1]);
		this.effectSprites[2] = new PixelLayer(overlay, 8, 8);
		this.drawList.add(this.effectSprites[2]);
		this.effectSprites[3] = new PixelLayer(overlay, 8, 8);
		this.drawList.add(this.effectSprites[3]);
		this.effects = new Mover[4];
		this.effects[0] = new Mover(this.effectSprites[0]);
		this.effects[1] = new Mover(this.effectSprites[1]);
		this.effects[2] = new Mover(this.effectSprites[2]);
		this.effects[3] = new Mover(this.effectSprites[3]);
		// There are four sprite slots rather than one fixed sprite per kart. Each frame, update
		// gives slot n the graphics of the kart with the n-th smallest Y, so karts lower on screen
		// paint over higher ones.
		this.carSprites = new RleSprite[4];
		this.carSprites[0] = new RleSprite(this.kartFrames[0], this.kartOffsets[0], this.kartPalettes[0], 24, 24);
		this.drawList.add(this.carSprites[0]);
		this.carSprites[1] = new RleSprite(this.kartFrames[0], this.kartOffsets[0], this.kartPalettes[0], 24, 24);
		this.drawList.add(this.carSprites[1]);
		this.carSprites[2] = new RleSprite(this.kartFrames[0], this.kartOffsets[0], this.kartPalettes[0], 24, 24);
		this.drawList.add(this.carSprites[2]);
		this.carSprites[3] = new RleSprite(this.kartFrames[0], this.kartOffsets[0], this.kartPalettes[0], 24, 24);
		this.drawList.add(this.carSprites[3]);
		// 576 is 24 times 24, the pixel count of one kart frame.
		RleSprite.allocBuffer(576);
		this.karts = new Car[4];
		this.karts[0] = new Car(Game.kartIds[0], this);
		this.karts[1] = new Car(Game.kartIds[1], this);
		this.karts[2] = new Car(Game.kartIds[2], this);
		this.karts[3] = new Car(Game.kartIds[3], this);
		// Kart 0 is the player and takes carSettings columns 1 and 2; the other karts take columns
		// 4 and 5.
		this.karts[0].isAi = false;
		this.karts[0].maxSpeed = Game.carSettings[Game.kartIds[0]][1];
		this.karts[0].friction = Game.carSettings[Game.kartIds[0]][2];
		// placeKartAt compares against karts[0] to pick out the player, so karts must be filled
		// before these calls.
		this.placeKartAt(0, this.karts[0]);
		this.karts[1].maxSpeed = Game.carSettings[Game.kartIds[1]][4];
		this.karts[1].friction = Game.carSettings[Game.kartIds[1]][5];
		this.placeKartAt(1, this.karts[1]);
		this.karts[2].maxSpeed = Game.carSettings[Game.kartIds[2]][4];
		this.karts[2].friction = Game.carSettings[Game.kartIds[2]][5];
		this.placeKartAt(2, this.karts[2]);
		this.karts[3].maxSpeed = Game.carSettings[Game.kartIds[3]][4];
		this.karts[3].friction = Game.carSettings[Game.kartIds[3]][5];
		this.placeKartAt(3, this.karts[3]);
		this.powerSprite = new PixelLayer(power, 16, 16);
		this.powerSprite.setFrame(0);
		this.powerSprite.setOrigin(-1, -1);
		this.drawList.add(this.powerSprite);
		this.hudSprites = new PixelLayer[5];
		this.hudSprites[0] = new PixelLayer(overlay, 8, 8);
		this.hudSprites[1] = new PixelLayer(overlay, 8, 8);
		this.hudSprites[2] = new PixelLayer(overlay, 8, 8);
		this.hudSprites[3] = new PixelLayer(overlay, 8, 8);
		this.hudSprites[4] = new PixelLayer(overlay, 8, 8);
		// Slot 2 shows the current lap and slot 4 the total laps; the other three slots use fixed
		// frames.
		this.hudSprites[0].setFrame(13);
		this.hudSprites[1].setFrame(14);
		this.hudSprites[2].setFrame(1);
		this.hudSprites[3].setFrame(12);
		this.hudSprites[4].setFrame(Game.lapCount);
		this.hudSprites[0].setOrigin(1, 1);
		this.hudSprites[1].setOrigin(9, 1);
		this.hudSprites[2].setOrigin(15, 1);
		this.hudSprites[3].setOrigin(19, 1);
		this.hudSprites[4].setOrigin(23, 1);
		this.drawList.add(this.hudSprites[0]);
		this.drawList.add(this.hudSprites[1]);
		this.drawList.add(this.hudSprites[2]);
		this.drawList.add(this.hudSprites[3]);
		this.drawList.add(this.hudSprites[4]);
		if (Game.raceMode == 0) {
			// Race clock, shown only in a championship. Slots 0, 2, 3, 5 and 6 are minutes, tens
			// of seconds, seconds, tenths and hundredths; slots 1 and 4 hold fixed frames 10 and
			// 11.
			this.clockDigits = new PixelLayer[7];
			this.clockDigits[0] = new PixelLayer(overlay, 8, 8);
			this.clockDigits[1] = new PixelLayer(overlay, 8, 8);
			this.clockDigits[2] = new PixelLayer(overlay, 8, 8);
			this.clockDigits[3] = new PixelLayer(overlay, 8, 8);
			this.clockDigits[4] = new PixelLayer(overlay, 8, 8);
			this.clockDigits[5] = new PixelLayer(overlay, 8, 8);
			this.clockDigits[6] = new PixelLayer(overlay, 8, 8);
			this.clockDigits[0].setFrame(0);
			this.clockDigits[1].setFrame(10);
			this.clockDigits[2].setFrame(0);
			this.clockDigits[3].setFrame(0);
			this.clockDigits[4].setFrame(11);
			this.clockDigits[5].setFrame(0);
			this.clockDigits[6].setFrame(0);
			this.clockDigits[0].setOrigin(70, 10);
			this.clockDigits[1].setOrigin(73, 10);
			this.clockDigits[2].setOrigin(76, 10);
			this.clockDigits[3].setOrigin(80, 10);
			this.clockDigits[4].setOrigin(83, 10);
			this.clockDigits[5].setOrigin(86, 10);
			this.clockDigits[6].setOrigin(90, 10);
			this.drawList.add(this.clockDigits[0]);
			this.drawList.add(this.clockDigits[1]);
			this.drawList.add(this.clockDigits[2]);
			this.drawList.add(this.clockDigits[3]);
			this.drawList.add(this.clockDigits[4]);
			this.drawList.add(this.clockDigits[5]);
			this.drawList.add(this.clockDigits[6]);
		}
		
		// Lap timer with the same layout as the clock, one row higher.
		this.lapDigits = new PixelLayer[7];
		this.lapDigits[0] = new PixelLayer(overlay, 8, 8);
		this.lapDigits[1] = new PixelLayer(overlay, 8, 8);
		this.lapDigits[2] = new PixelLayer(overlay, 8, 8);
		this.lapDigits[3] = new PixelLayer(overlay, 8, 8);
		this.lapDigits[4] = new PixelLayer(overlay, 8, 8);
		this.lapDigits[5] = new PixelLayer(overlay, 8, 8);
		this.lapDigits[6] = new PixelLayer(overlay, 8, 8);
		this.lapDigits[0].setFrame(0);
		this.lapDigits[1].setFrame(10);
		this.lapDigits[2].setFrame(0);
		this.lapDigits[3].setFrame(0);
		this.lapDigits[4].setFrame(11);
		this.lapDigits[5].setFrame(0);
		this.lapDigits[6].setFrame(0);
		this.lapDigits[0].setOrigin(70, 1);
		this.lapDigits[1].setOrigin(73, 1);
		this.lapDigits[2].setOrigin(76, 1);
		this.lapDigits[3].setOrigin(80, 1);
		this.lapDigits[4].setOrigin(83, 1);
		this.lapDigits[5].setOrigin(86, 1);
		this.lapDigits[6].setOrigin(90, 1);
		this.drawList.add(this.lapDigits[0]);
		this.drawList.add(this.lapDigits[1]);
		this.drawList.add(this.lapDigits[2]);
		this.drawList.add(this.lapDigits[3]);
		this.drawList.add(this.lapDigits[4]);
		this.drawList.add(this.lapDigits[5]);
		this.drawList.add(this.lapDigits[6]);
		this.cameraX = 0;
		this.cameraY = 0;
		this.raceTime = 0;
		this.lapTime = 0;
		this.delay = 0;
		this.rankOrder = new int[4];
		this.placeCount = 0;
		this.bestTime = Game.bestTimes[Game.stage];
		// Centres the player in the 96 by 65 view by subtracting 48 and 32 pixels. Scrolling here
		// makes the first frame correct before any update.
		this.cameraX = (this.karts[0].posX >> 8) - 48;
		this.cameraY = (this.karts[0].posY >> 8) - 32;
		this.tileMap.setOrigin(this.cameraX, this.cameraY);
		System.gc();
	}
	
	/**
	 * Nulls every reference so the track can be reclaimed before another loads; the object cannot
	 * be used afterwards because karts and drawList are null.
	 */
	public void release() {
		for (int n = 0; n < 5; ++n) {
			this.hudSprites[n] = null;
		}
		
		this.hudSprites = null;
		int n;
		// The clock digits exist only in a championship, so raceMode must not change between
		// construction and release.
		if (Game.raceMode == 0) {
			for (n = 0; n < 7; ++n) {
				this.clockDigits[n] = null;
			}
			
			this.clockDigits = null;
		}
		
		for (n = 0; n < 7; ++n) {
			this.lapDigits[n] = null;
		}
		
		this.lapDigits = null;
		this.powerSprite = null;
		
		for (n = 0; n < 4; ++n) {
			this.effectSprites[n] = null;
		}
		
		this.effectSprites = null;
		
		for (n = 0; n < 4; ++n) {
			this.carSprites[n] = null;
		}
		
		this.carSprites = null;
		
		for (n = 0; n < 4; ++n) {
			this.kartFrames[n] = null;
		}
		for (n = 0; n < 4; ++n) {
			this.kartOffsets[n] = null;
		}
		for (n = 0; n < 4; ++n) {
			this.kartPalettes[n] = null;
		}
		this.kartFrames = null;
		this.kartOffsets = null;
		this.kartPalettes = null;
		this.karts[0] = null;
		this.karts[1] = null;
		this.karts[2] = null;
		this.karts[3] = null;
		this.karts = null;
		this.effects[0] = null;
		this.effects[1] = null;
		this.effects[2] = null;
		this.effects[3] = null;
		this.effects = null;
		this.tileMap = null;
		this.drawList = null;
		this.collisionMask = null;
		this.waypoints = null;
		this.zoneData = null;
		this.rankOrder = null;
		System.gc();
	}
	
	// orders kart indices by Y position; up to three bubble passes, stopping early when a pass swaps nothing
	private int[] rankKarts() {
		int[] order = new int[4];
		order[0] = 0;
		order[1] = 1;
		order[2] = 2;
		order[3] = 3;
		boolean swapped = false;
		
		int n;
		int tmp;
		// Three passes always sort four entries: Y values 40, 30, 20, 10 need all three. Equal Y
		// keeps index order because the test is strict.
		for (n = 0; n < 3; ++n) {
			if (this.karts[order[n]].posY > this.karts[order[n + 1]].posY) {
				tmp = order[n];
				order[n] = order[n + 1];
				order[n + 1] = tmp;
				swapped = true;
			}
		}
		
		if (swapped) {
			swapped = false;
			
			for (n = 0; n < 3; ++n) {
				if (this.karts[order[n]].posY > this.karts[order[n + 1]].posY) {
					tmp = order[n];
					order[n] = order[n + 1];
					order[n + 1] = tmp;
					swapped = true;
				}
			}
		}
		
		if (swapped) {
			for (n = 0; n < 3; ++n) {
				if (this.karts[order[n]].posY > this.karts[order[n + 1]].posY) {
					tmp = order[n];
					order[n] = order[n + 1];
					order[n + 1] = tmp;
				}
			}
		}
		
		return order;
	}
	
	/**
	 * Reads kart state but does not move any kart; it only places sprites, effects, camera and HUD
	 * for the current positions.
	 */
	public void update() {
		this.cameraX = (this.karts[0].posX >> 8) - 48;
		this.cameraY = (this.karts[0].posY >> 8) - 32;
		// The camera leads the kart by (velX + prevVelX) >> 9, the average velocity over 256, so a
		// velocity sum of 2560 shifts the view 5 pixels.
		this.cameraX += this.karts[0].velX + this.karts[0].prevVelX >> 9;
		this.cameraY += this.karts[0].velY + this.karts[0].prevVelY >> 9;
		int[] order = this.rankKarts();
		// Slot n takes the graphics of the kart ranked n by Y, so each kart keeps its own look
		// while the draw order changes.
		this.carSprites[0].rleData = this.kartFrames[order[0]];
		this.carSprites[0].frameOffsets = this.kartOffsets[order[0]];
		this.carSprites[0].palette = this.kartPalettes[order[0]];
		this.carSprites[1].rleData = this.kartFrames[order[1]];
		this.carSprites[1].frameOffsets = this.kartOffsets[order[1]];
		this.carSprites[1].palette = this.kartPalettes[order[1]];
		this.carSprites[2].rleData = this.kartFrames[order[2]];
		this.carSprites[2].frameOffsets = this.kartOffsets[order[2]];
		this.carSprites[2].palette = this.kartPalettes[order[2]];
		this.carSprites[3].rleData = this.kartFrames[order[3]];
		this.carSprites[3].frameOffsets = this.kartOffsets[order[3]];
		this.carSprites[3].palette = this.kartPalettes[order[3]];
		this.karts[order[0]].draw(this.carSprites[0], this.cameraX, this.cameraY);
		this.karts[order[1]].draw(this.carSprites[1], this.cameraX, this.cameraY);
		this.karts[order[2]].draw(this.carSprites[2], this.cameraX, this.cameraY);
		this.karts[order[3]].draw(this.carSprites[3], this.cameraX, this.cameraY);
		this.effects[0].step(this.cameraX, this.cameraY);
		this.effects[1].step(this.cameraX, this.cameraY);
		this.effects[2].step(this.cameraX, this.cameraY);
		this.effects[3].step(this.cameraX, this.cameraY);
		// pendingItem -1 means no item. Otherwise it selects the icon frame at 1, 48, and -16, -16
		// puts the 16 by 16 sprite fully off screen.
		if (this.karts[0].pendingItem != -1) {
			this.powerSprite.setFrame(this.karts[0].pendingItem);
			this.powerSprite.setOrigin(1, 48);
		}
		else {
			this.powerSprite.setOrigin(-16, -16);
		}
		
		// Shows lapCount + 1, the lap being driven, until the player has done every lap, then
		// holds at the total; % 10 keeps it to one digit.
		if (this.karts[0].lapCount < Game.lapCount) {
			this.hudSprites[2].setFrame((this.karts[0].lapCount + 1) % 10);
		}
		else {
			this.hudSprites[2].setFrame(Game.lapCount);
		}
		
		this.tileMap.scrollTo(this.cameraX, this.cameraY, false);
		int digit;
		if (Game.raceMode == 0) {
			// 83456 ms gives digits 1, 2, 3, 4, 5, read as 1 minute 23.45 seconds; the tens of
			// seconds use % 6.
			digit = this.raceTime / 60000;
			this.clockDigits[0].setFrame(digit % 10);
			digit = this.raceTime / 10000;
			this.clockDigits[2].setFrame(digit % 6);
			digit = this.raceTime / 1000;
			this.clockDigits[3].setFrame(digit % 10);
			digit = this.raceTime / 100;
			this.clockDigits[5].setFrame(digit % 10);
			digit = this.raceTime / 10;
			this.clockDigits[6].setFrame(digit % 10);
		}
		
		// A nonzero delay leaves the lap digits unchanged and drops by one per update until it
		// reaches 0.
		if (this.delay == 0) {
			digit = this.lapTime / 60000;
			this.lapDigits[0].setFrame(digit % 10);
			digit = this.lapTime / 10000;
			this.lapDigits[2].setFrame(digit % 6);
			digit = this.lapTime / 1000;
			this.lapDigits[3].setFrame(digit % 10);
			digit = this.lapTime / 100;
			this.lapDigits[5].setFrame(digit % 10);
			digit = this.lapTime / 10;
			this.lapDigits[6].setFrame(digit % 10);
		}
		else {
			--this.delay;
		}
	}
	
	/**
	 * Clips to the 96 by 65 view, then paints in insertion order: tiles, effects, karts, item
	 * icon, HUD, clock, then lap timer.
	 */
	public void draw(Graphics g) {
		g.setClip(0, 0, 96, 65);
		this.drawList.draw(g);
	}
	
	/**
	 * Returns the 2-bit surface code under a position. The cell is coordinate >> 11, masked with
	 * 63 so it wraps inside the map. The pixel row is y >> 8 & 7, and bit is twice the pixel
	 * column, with columns 4 to 7 in the second mask byte. For x = 0x1500 this gives cell 2 and
	 * pixel 5, so bit 10 picks the second byte with shift 2.
	 */
	public int surfaceAt(int x, int y) {
		int bit = x >> 7 & 14;
		int row = y >> 8 & 7;
		int block = this.tiles[(x >> 11 & 63) + ((y >> 11 & 63) << 6)];
		byte bits;
		if (bit >= 8) {
			bits = this.collisionMask[(block << 4) + (row << 1) + 1];
			bit &= 7;
		}
		else {
			bits = this.collisionMask[(block << 4) + (row << 1)];
		}
		
		return bits >> bit & 3;
	}
	
	/**
	 * Checks whether the position's cell lies inside waypoint rect index, inclusive on every side;
	 * the +1 offset skips the count byte.
	 */
	public boolean isInsideBounds(int index, int x, int y) {
		int cellX = x >> 11;
		int cellY = y >> 11;
		index <<= 2;
		if (cellX < this.waypoints[index + 1]) {
			return false;
		}
		else if (cellY < this.waypoints[index + 2]) {
			return false;
		}
		else if (cellX > this.waypoints[index + 3]) {
			return false;
		}
		else {
			return cellY <= this.waypoints[index + 4];
		}
	}
	
	/**
	 * Centre of the waypoint rect: the average of the min and max cell, scaled to units, plus 1024
	 * for half a cell. Cells 4 and 8 give 6 << 11 + 1024 = 13312.
	 */
	public int waypointX(int index) {
		index <<= 2;
		return (this.waypoints[index + 1] + this.waypoints[index + 3] >> 1 << 11) + 1024;
	}
	
	public int waypointY(int index) {
		index <<= 2;
		return (this.waypoints[index + 2] + this.waypoints[index + 4] >> 1 << 11) + 1024;
	}
	
	/**
	 * Same inclusive test on zoneData; by precedence the index becomes (index + 8) << 2, which
	 * skips the eight start rects.
	 */
	public boolean inZone(int index, int x, int y) {
		int cellX = x >> 11;
		int cellY = y >> 11;
		index = index + 8 << 2;
		if (cellX < this.zoneData[index + 1]) {
			return false;
		}
		else if (cellY < this.zoneData[index + 2]) {
			return false;
		}
		else if (cellX > this.zoneData[index + 3]) {
			return false;
		}
		else {
			return cellY <= this.zoneData[index + 4];
		}
	}
	
	public void placeKartAt(int i, Car car) {
		// In time trial, only the player gets a start position. The other karts are parked at 0, 0
		// facing angle 0.
		if (Game.raceMode != 0 && car != this.karts[0]) {
			car.posX = 0;
			car.posY = 0;
			car.angle = 0;
		}
		else {
			// Kart i reads rect 2i as its spot and rect 2i+1 as the point it faces. 1152 is half a
			// cell (1024) plus half a pixel (128).
			i <<= 3;
			car.posX = ((this.zoneData[i + 1] + this.zoneData[i + 3] >> 1) << 11) + 1152;
			car.posY = ((this.zoneData[i + 2] + this.zoneData[i + 4] >> 1) << 11) + 1152;
			int targetX = ((this.zoneData[i + 5] + this.zoneData[i + 7] >> 1) << 11) + 1152;
			int targetY = ((this.zoneData[i + 6] + this.zoneData[i + 8] >> 1) << 11) + 1152;
			
			car.angle = Game.getHeading(-(targetX - car.posX), car.posY - targetY << 1, 0, -1);
		}
	}
	/**
	 * Takes the first effect slot whose ticks are 0; if all four are busy, nothing is dropped. The
	 * slot keeps the dropping kart as owner.
	 */
	public void dropGum(Car car) {
		int slot;
		for (slot = 0; slot < 4 && this.effects[slot].ticks != 0; ++slot) {}
		
		if (slot != 4) {
			this.effects[slot].owner = car;
			// Gum stays in place for 25 ticks. An egg lasts 15 ticks and moves.
			this.effects[slot].ticks = 25;
			this.effects[slot].x = car.posX;
			this.effects[slot].y = car.posY;
			this.effects[slot].dx = 0;
			this.effects[slot].dy = 0;
			// Overlay frame 15 is used for gum and frame 16 for the egg in throwEgg.
			this.effects[slot].view.setFrame(15);
		}
	}
	/**
	 * Uses the same free-slot search as dropGum, so a throw with every slot busy does nothing.
	 */
	public void throwEgg(Car car) {
		int slot;
		for (slot = 0; slot < 4 && this.effects[slot].ticks != 0; ++slot) {}
		
		if (slot != 4) {
			this.effects[slot].owner = car;
			this.effects[slot].ticks = 15;
			this.effects[slot].x = car.posX;
			this.effects[slot].y = car.posY;
			// Egg speed is the kart's velocity plus a push along its heading. The table must
			// have entries up to angle + 64.
			this.effects[slot].dx = car.velX + (Game.sineTable[car.angle] << 4);
			this.effects[slot].dy = car.velY + (-Game.sineTable[car.angle + 64] << 4);
			this.effects[slot].view.setFrame(16);
		}
	}
	
	/**
	 * Fills rankOrder from first place to last and stores the player's 0-based place in
	 * Game.rankPosition.
	 */
	public void sortPositions() {
		int[] scores = new int[4];
		
		int n;
		for (n = 0; n < 4; ++n) {
			this.rankOrder[n] = n;
			if (this.karts[n].finishPlace != -1) {
				// A finished kart scores 2^30 minus its finish place, so place 1 beats place 2.
				// Both beat any unfinished kart with lapCount up to 3 and checkpoint below 256.
				scores[n] = 1073741824 - this.karts[n].finishPlace;
			}
			else {
				// The lap sits in the top bits, above the checkpoint. Lap 1, checkpoint 3 and
				// distance 500 give 268435456 + 3145228.
				scores[n] = (this.karts[n].lapCount << 28) + (this.karts[n].checkpoint << 20) - this.karts[n].distanceToTarget();
			}
		}
		
		boolean swapped = false;
		
		int tmp;
		// Sorts by descending score with the same three-pass bubble sort as rankKarts; ties keep
		// kart index order.
		for (n = 0; n < 3; ++n) {
			if (scores[this.rankOrder[n]] < scores[this.rankOrder[n + 1]]) {
				tmp = this.rankOrder[n];
				this.rankOrder[n] = this.rankOrder[n + 1];
				this.rankOrder[n + 1] = tmp;
				swapped = true;
			}
		}
		
		if (swapped) {
			swapped = false;
			
			for (n = 0; n < 3; ++n) {
				if (scores[this.rankOrder[n]] < scores[this.rankOrder[n + 1]]) {
					tmp = this.rankOrder[n];
					this.rankOrder[n] = this.rankOrder[n + 1];
					this.rankOrder[n + 1] = tmp;
					swapped = true;
				}
			}
		}
		
		if (swapped) {
			for (n = 0; n < 3; ++n) {
				if (scores[this.rankOrder[n]] < scores[this.rankOrder[n + 1]]) {
					tmp = this.rankOrder[n];
					this.rankOrder[n] = this.rankOrder[n + 1];
					this.rankOrder[n + 1] = tmp;
				}
			}
		}
		
		this.placeCount = 4;
		
		// Kart 0 is always in rankOrder, so the search stops with n between 0 and 3, the player's
		// place.
		for (n = 0; n < 4 && this.rankOrder[n] != 0; ++n) {}
		
		Game.rankPosition = n;
	}
}
