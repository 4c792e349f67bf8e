/*
 * Loads one race track and drives its per-frame view. The constructor decodes the run-length tile
 * map and loads terrain masks, zones and start or checkpoint boxes. It then builds sprites for
 * cars, effects and the HUD, places the four Vehicles and centres the camera on car 0. Each frame,
 * update() follows car 0, reorders the car sprites by Y, steps the effects and refreshes the HUD
 * digits, and paint() draws the sprite list. The position queries take coordinates in 1/256 pixel
 * units, where >>11 gives an 8-pixel tile cell; dispose() drops every reference.
 */
package racer;

import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////////////////
// TRACK CLASS
//////////////////////////////////////////////////////////////////////////////

public class Track
	{
	
	//////////////////////////////////////////////////////////////////////////	
	// MEMBERS
	//////////////////////////////////////////////////////////////////////////	

	private SpriteList sprites;
	/**
	 * One frame set per race slot. In multiplayer all four entries point at car 0's arrays.
	 */
	private byte[][] carFrames;
	private short[][] carShadows;
	private short[][] carDetails;
	/**
	 * Four drawing slots. update() rebinds their images every frame so that slot k shows the car
	 * with the k-th smallest Y.
	 */
	private CarModel[] carSprites;
	private Sprite[] clockDigits;
	private Sprite[] lapDigits;
	private Sprite[] hudIcons;
	private Sprite[] positionMarkers;
	private Sprite powerIcon;
	private TiledBackground tileLayer;
	/**
	 * Holds 4096 tile indices, a 64 by 64 grid that terrainAt reads at one byte per 8-pixel cell.
	 */
	private byte[] tileIndices;
	/**
	 * Sixteen bytes per tile: two bytes per pixel row, two bits per pixel.
	 */
	private byte[] tileAttributes;
	/**
	 * Byte 0 is the zone count. Zone z fills bytes 4z+1 to 4z+4 as min X, min Y, max X and max Y
	 * in tile cells.
	 */
	private byte[] zoneData;
	public  int zoneCount;
	/**
	 * Eight-byte start records for slots 0 to 3 fill bytes 1 to 32. Checkpoint boxes follow from
	 * byte 33 in four-byte records.
	 */
	private byte[] trackData;
	public 	Vehicle[] cars;
	public	Projectile[] effects;
	public	int cameraX, cameraY;
	public	int raceTimer;
	public	int lapTimer;
	public	int countdown;
	/**
	 * Car numbers ordered from leader to last, filled by sortPositions().
	 */
	public	int[] rankIndex;
	public 	int rankCount;
	public	int bestTime;
	public	int finishCount;

	//////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION AND DESTRUCTION
	//////////////////////////////////////////////////////////////////////////
	
	public Track()
		{
		int size, i, j;
		
		//
		// Load Map and initialise background graphics
		//
		size = GameState.resources.size("map");
		byte[] mapdata = GameState.resources.readBytes("map");
		byte[] blktbl = GameState.resources.readBytes("blk");
		tileAttributes = GameState.resources.readBytes("msk");

		// Build tilemap
		tileIndices = new byte [4096];
		// Each map byte is either a literal block index from 0 to 127 or, when negative, a run
		// header followed by a block index. Every block writes two tile indices taken from blktbl,
		// so the decoded map must fit the 4096-byte array.
		for (i=j=0; i<size;)
			{
			byte type = mapdata[i++];
			if (type < 0)
				{
				byte count = mapdata[i++];
				// Run length is type+129, so -128 repeats once and -1 repeats 128 times. The byte
				// held in count is the block index, not a length.
				for (int run = type + 129; run > 0; run--)
					{
					tileIndices[j] = blktbl[count<<1];
					tileIndices[j+1] = blktbl[(count<<1)+1];
					j += 2;
					}
				}
			else
				{
				tileIndices[j] = blktbl[type<<1];
				tileIndices[j+1] = blktbl[(type<<1)+1];
				j += 2;
				}
			}

		// Build tile layer
		tileLayer = new TiledBackground(GameState.resources.readShorts("til"), tileIndices, 64, 64);
		sprites = new SpriteList();
		sprites.addItem(tileLayer);

		// Load waypoints, track markers and kart graphics
		zoneData = GameState.resources.readBytes("way");
		zoneCount = zoneData[0];
		trackData = GameState.resources.readBytes("dat");
		carFrames = new byte[4][];
		carShadows = new short[4][];
		carDetails = new short[4][];
		// Single player loads each slot's own kart assets, while other modes share car 0's assets.
		if (GameState.raceMode == 0)
			{
			int car;
			for (i=0; i<4; i++)
				{
				// Load graphics assets
				car = GameState.kartIds[i];
				carFrames[i] = GameState.kartData.readBytes("kart" + car + "r");
				carShadows[i] = GameState.kartData.readShorts("kart" + car + "o");
				carDetails[i] = GameState.kartData.readShorts("kart" + car + "p");
				}
			}
		else	// multiplayer mode
			{
			// Load graphics assets
			int car = GameState.kartIds[0];
			carFrames[0] = GameState.kartData.readBytes("kart" + car + "r");
			carShadows[0] = GameState.kartData.readShorts("kart" + car + "o");
			carDetails[0] = GameState.kartData.readShorts("kart" + car + "p");
			// The other slots alias car 0's arrays rather than holding copies.
			carFrames[1] = carFrames[0];
			carFrames[2] = carFrames[0];
			carFrames[3] = carFrames[0];
			carShadows[1] = carShadows[0];
			carShadows[2] = carShadows[0];
			carShadows[3] = carShadows[0];
			carDetails[1] = carDetails[0];
			carDetails[2] = carDetails[0];
			carDetails[3] = carDetails[0];
			}

		// Load overlay and power-up graphics
		short[] cache = GameState.kartData.readShorts("overlay");
		short[] icons = GameState.kartData.readShorts("power");
		
		// Create effect sprites
		positionMarkers = new Sprite[4];
		positionMarkers[0] = new Sprite(cache, 8, 8); sprites.addItem(positionMarkers[0]);
		positionMarkers[1] = new Sprite(cache, 8, 8); sprites.addItem(positionMarkers[1]);
		positionMarkers[2] = new Sprite(cache, 8, 8); sprites.addItem(positionMarkers[2]);
		positionMarkers[3] = new Sprite(cache, 8, 8); sprites.addItem(positionMarkers[3]);

		// Create projectiles
		effects = new Projectile[4];
		// Each projectile drives one of the marker sprites as its target, so the effect frames set
		// by addDust and addExhaust appear through these sprites.
		effects[0] = new Projectile(positionMarkers[0]);
		effects[1] = new Projectile(positionMarkers[1]);
		effects[2] = new Projectile(positionMarkers[2]);
		effects[3] = new Projectile(positionMarkers[3]);

		// Create car sprites
		carSprites = new CarModel[4];
		// Every slot starts with car 0's images. update() rebinds them before each draw.
		carSprites[0] = new CarModel(carFrames[0], carShadows[0], carDetails[0], 24, 24); sprites.addItem(carSprites[0]);
		carSprites[1] = new CarModel(carFrames[0], carShadows[0], carDetails[0], 24, 24); sprites.addItem(carSprites[1]);
		carSprites[2] = new CarModel(carFrames[0], carShadows[0], carDetails[0], 24, 24); sprites.addItem(carSprites[2]);
		carSprites[3] = new CarModel(carFrames[0], carShadows[0], carDetails[0], 24, 24); sprites.addItem(carSprites[3]);
		// 576 is 24 times 24, the car sprite frame size used above.
		CarModel.reserve (576);

        // Initialise vehicle objects
        cars = new Vehicle[4];
        cars[0] = new Vehicle(GameState.kartIds[0], this);
		cars[1] = new Vehicle(GameState.kartIds[1], this);
		cars[2] = new Vehicle(GameState.kartIds[2], this);
		cars[3] = new Vehicle(GameState.kartIds[3], this);
		// Car 0 starts disabled, unlike the other three.
		cars[0].enabled = false;
		// Car 0 reads speed and grip from columns 1 and 2 of its stats row, while the other cars
		// use columns 4 and 5.
		cars[0].topSpeed = GameState.carStats[GameState.kartIds[0]][1];
		cars[0].grip =	GameState.carStats[GameState.kartIds[0]][2];
        // placeCar compares its argument with cars[0], so all four cars must be stored before any
        // of them is placed.
        placeCar(0, cars[0]);
		cars[1].topSpeed = GameState.carStats[GameState.kartIds[1]][4];
		cars[1].grip =	GameState.carStats[GameState.kartIds[1]][5];
        placeCar(1, cars[1]);
		cars[2].topSpeed = GameState.carStats[GameState.kartIds[2]][4];
		cars[2].grip =	GameState.carStats[GameState.kartIds[2]][5];
        placeCar(2, cars[2]);
		cars[3].topSpeed = GameState.carStats[GameState.kartIds[3]][4];
		cars[3].grip =	GameState.carStats[GameState.kartIds[3]][5];
        placeCar(3, cars[3]);

		// Create next power icon
		powerIcon = new Sprite(icons, 16, 16);
		powerIcon.setFrame(0);
		// Parked at -1,-1 until update() shows or hides it.
		powerIcon.setPosition(-1, -1);
		sprites.addItem(powerIcon);

		// Create icons
		hudIcons = new Sprite[5];
		hudIcons[0] = new Sprite(cache, 8, 8);
		hudIcons[1] = new Sprite(cache, 8, 8);
		hudIcons[2] = new Sprite(cache, 8, 8);
		hudIcons[3] = new Sprite(cache, 8, 8);
		hudIcons[4] = new Sprite(cache, 8, 8);
		hudIcons[0].setFrame(13);
		hudIcons[1].setFrame(14);
		hudIcons[2].setFrame(1);
		hudIcons[3].setFrame(12);
		// Shows the total lap count, while hudIcons[2] is updated with the current lap.
		hudIcons[4].setFrame(GameState.lapCount);
		hudIcons[0].setPosition(    1, 1);
		hudIcons[1].setPosition(    9, 1);
		hudIcons[2].setPosition(   15, 1);
		hudIcons[3].setPosition(   19, 1);
		hudIcons[4].setPosition(   23, 1);
		sprites.addItem(hudIcons[0]);
		sprites.addItem(hudIcons[1]);
		sprites.addItem(hudIcons[2]);
		sprites.addItem(hudIcons[3]);
		sprites.addItem(hudIcons[4]);

		// In single player mode, create race clock sprites
		if (GameState.raceMode == 0)
			{
			// Create race clock sprites
			clockDigits = new Sprite[7];
			// The race clock exists only in single player, which is why update() and dispose()
			// test raceMode before touching clockDigits.
			clockDigits[0] = new Sprite(cache, 8, 8);
			clockDigits[1] = new Sprite(cache, 8, 8);
			clockDigits[2] = new Sprite(cache, 8, 8);
			clockDigits[3] = new Sprite(cache, 8, 8);
			clockDigits[4] = new Sprite(cache, 8, 8);
			clockDigits[5] = new Sprite(cache, 8, 8);
			clockDigits[6] = new Sprite(cache, 8, 8);
			// Slots 1 and 4 keep frames 10 and 11 and are never changed. update() writes digits
			// into the other five.
			clockDigits[0].setFrame(0);
			clockDigits[1].setFrame(10);
			clockDigits[2].setFrame(0);
			clockDigits[3].setFrame(0);
			clockDigits[4].setFrame(11);
			clockDigits[5].setFrame(0);
			clockDigits[6].setFrame(0);
			clockDigits[0].setPosition(GameState.screenWidth - 26, 10);
			clockDigits[1].setPosition(GameState.screenWidth - 23, 10);
			clockDigits[2].setPosition(GameState.screenWidth - 20, 10);
			clockDigits[3].setPosition(GameState.screenWidth - 16, 10);
			clockDigits[4].setPosition(GameState.screenWidth - 13, 10);
			clockDigits[5].setPosition(GameState.screenWidth - 10, 10);
			clockDigits[6].setPosition(GameState.screenWidth -  6, 10);
			sprites.addItem(clockDigits[0]);
			sprites.addItem(clockDigits[1]);
			sprites.addItem(clockDigits[2]);
			sprites.addItem(clockDigits[3]);
			sprites.addItem(clockDigits[4]);
			sprites.addItem(clockDigits[5]);
			sprites.addItem(clockDigits[6]);
			}

		// Create lap timer sprites
		lapDigits = new Sprite[7];
		// Same layout as the race clock but one row higher at y=1, and built in every mode.
		lapDigits[0] = new Sprite(cache, 8, 8);
		lapDigits[1] = new Sprite(cache, 8, 8);
		lapDigits[2] = new Sprite(cache, 8, 8);
		lapDigits[3] = new Sprite(cache, 8, 8);
		lapDigits[4] = new Sprite(cache, 8, 8);
		lapDigits[5] = new Sprite(cache, 8, 8);
		lapDigits[6] = new Sprite(cache, 8, 8);
		lapDigits[0].setFrame(0);
		lapDigits[1].setFrame(10);
		lapDigits[2].setFrame(0);
		lapDigits[3].setFrame(0);
		lapDigits[4].setFrame(11);
		lapDigits[5].setFrame(0);
		lapDigits[6].setFrame(0);
		lapDigits[0].setPosition(GameState.screenWidth - 26, 1);
		lapDigits[1].setPosition(GameState.screenWidth - 23, 1);
		lapDigits[2].setPosition(GameState.screenWidth - 20, 1);
		lapDigits[3].setPosition(GameState.screenWidth - 16, 1);
		lapDigits[4].setPosition(GameState.screenWidth - 13, 1);
		lapDigits[5].setPosition(GameState.screenWidth - 10, 1);
		lapDigits[6].setPosition(GameState.screenWidth -  6, 1);
		sprites.addItem(lapDigits[0]);
		sprites.addItem(lapDigits[1]);
		sprites.addItem(lapDigits[2]);
		sprites.addItem(lapDigits[3]);
		sprites.addItem(lapDigits[4]);
		sprites.addItem(lapDigits[5]);
		sprites.addItem(lapDigits[6]);

		// Initialize non-array members
		cameraX=cameraY=0;
		raceTimer=0;
		lapTimer=0;
		countdown=0;
		rankIndex = new int[4];
		rankCount = 0;
		bestTime = GameState.bestTimes[GameState.trackIndex];
		
		// Move camera close to target car and redraw tiles
		cameraX=(cars[0].posX>>8)-(GameState.screenWidth>>1);
		// Centres on car 0. posX is in 1/256 pixels, so >>8 gives pixels, and the tile layer is
		// fully redrawn before update() starts scrolling it.
		cameraY=(cars[0].posY>>8)-(GameState.screenHeight>>1);
		tileLayer.redrawAll(cameraX, cameraY);
		
		// Clean up
		System.gc();
		}
	
	
	/**
	 * Nulls every array and sprite so the garbage collector can reclaim the track. Any other
	 * method called afterwards fails on the null fields.
	 */
	public void
	dispose ()
		{
		// Clean up graphics
		for (int i=0; i<5; i++) hudIcons[i] = null;
		hudIcons = null;
		if (GameState.raceMode == 0)
			{
			for (int i=0; i<7; i++) clockDigits[i] = null;
			clockDigits = null;
			}
		for (int i=0; i<7; i++) lapDigits[i] = null;
		lapDigits = null;
		powerIcon = null;
		for (int i=0; i<4; i++) positionMarkers[i] = null;
		positionMarkers = null;
		for (int i=0; i<4; i++) carSprites[i] = null;
		carSprites = null;
		for (int i=0; i<4; i++) carFrames[i] = null;
		for (int i=0; i<4; i++) carShadows[i] = null;
		for (int i=0; i<4; i++) carDetails[i] = null;
		carFrames = null;
		carShadows = null;
		carDetails = null;
		cars[0] = null;
		cars[1] = null;
		cars[2] = null;
		cars[3] = null;
		cars = null;
		effects[0] = null;
		effects[1] = null;
		effects[2] = null;
		effects[3] = null;
		effects = null;
        tileLayer = null;
		sprites = null;
		tileAttributes = null;
		zoneData = null;
		trackData = null;
		rankIndex = null;
		System.gc();
		}
	
	
	//////////////////////////////////////////////////////////////////////////
	// ORDERING
	//////////////////////////////////////////////////////////////////////////
	
	private int[] rankOrder()
		{
		// Bubble-sorts car numbers by ascending posY in at most three passes, which is enough for
		// four items. It stops early after a pass with no swap, and cars with equal Y keep the
		// lower number first.
		int[] indices = new int[4];
		int i;
		boolean swapped=false;
		
		// Initialize order
		indices[0]=0; indices[1]=1; indices[2]=2; indices[3]=3;
		
		// Pass 1
		for (i=0; i<3; i++)
			{
			if (cars[indices[i]].posY > cars[indices[i+1]].posY)
				{
				int temp;
				temp = indices[i];
				indices[i] = indices[i+1];
				indices[i+1] = temp;
				swapped=true;
				}
			}
		if (swapped)
			{
			// Pass 2
			swapped = false;
			for (i=0; i<3; i++)
				{
				if (cars[indices[i]].posY > cars[indices[i+1]].posY)
					{
					int temp;
					temp = indices[i];
					indices[i] = indices[i+1];
					indices[i+1] = temp;
					swapped=true;
					}
				}
			}
		if (swapped)
			{
			// Pass 3
			for (i=0; i<3; i++)
				{
				if (cars[indices[i]].posY > cars[indices[i+1]].posY)
					{
					int temp;
					temp = indices[i];
					indices[i] = indices[i+1];
					indices[i+1] = temp;
					}
				}
			}
			
		return(indices);
		}
	


	//////////////////////////////////////////////////////////////////////////
	// UPDATE METHOD
	//////////////////////////////////////////////////////////////////////////

    public void
	update()
    	{
    	// Center screen on player sprite
	   	cameraX=(cars[0].posX>>8)-(GameState.screenWidth>>1);
	   	cameraY=(cars[0].posY>>8)-(GameState.screenHeight>>1);
		
		// Predict next cycle and offset camera towards it
		cameraX += (cars[0].velX + cars[0].velXFrac) >> 9;
		// Shifting velocity plus its fraction by 9 leads the camera by half a frame's movement in
		// pixels; a sum of 1024 adds 2 pixels.
		cameraY += (cars[0].velY + cars[0].velYFrac) >> 9;
		
	   	// Order cars by Y position
	   	int [] ids = rankOrder();
		// Slot k takes the images of car ids[k], so each sprite matches the car it draws this
		// frame.
		carSprites[0].frames=carFrames[ids[0]];
		carSprites[0].shadows=carShadows[ids[0]];
		carSprites[0].details=carDetails[ids[0]];
		carSprites[1].frames=carFrames[ids[1]];
		carSprites[1].shadows=carShadows[ids[1]];
		carSprites[1].details=carDetails[ids[1]];
		carSprites[2].frames=carFrames[ids[2]];
		carSprites[2].shadows=carShadows[ids[2]];
		carSprites[2].details=carDetails[ids[2]];
		carSprites[3].frames=carFrames[ids[3]];
		carSprites[3].shadows=carShadows[ids[3]];
		carSprites[3].details=carDetails[ids[3]];
		
		// Draw vehicles relative to the camera
	   	cars[ids[0]].draw(carSprites[0], cameraX, cameraY);
	   	cars[ids[1]].draw(carSprites[1], cameraX, cameraY);
	   	cars[ids[2]].draw(carSprites[2], cameraX, cameraY);
	   	cars[ids[3]].draw(carSprites[3], cameraX, cameraY);
	   	
		// Move projectiles
		effects[0].step(cameraX, cameraY);
		effects[1].step(cameraX, cameraY);
		effects[2].step(cameraX, cameraY);
		effects[3].step(cameraX, cameraY);

		// Move power-up icon sprite
		if (cars[0].powerUp != -1)
			{
			// The frame index is the power-up number. The icon sits 17 pixels above the bottom
			// edge, fully visible for a 16-pixel sprite.
			powerIcon.setFrame(cars[0].powerUp);
			powerIcon.setPosition(1, GameState.screenHeight-17);
			}
		else
			{
			// A power-up of -1 means none, and -16,-16 places the 16-pixel icon entirely off
			// screen.
			powerIcon.setPosition(-16, -16);
			}

		// If laps 1 to (lapCount-1)
		if (cars[0].lap < GameState.lapCount)
			{
			// Display current lap number
			hudIcons[2].setFrame ((cars[0].lap+1) % 10);
			}
		else
			{
			// Display lap count
			hudIcons[2].setFrame (GameState.lapCount);
			}

		// Update tile layer
		tileLayer.scrollTo(cameraX, cameraY, false);

		// In single player mode, update race clock
		if (GameState.raceMode==0)
			{
		    // The divisors treat raceTimer as milliseconds split into M:SS:cc. For example, 83450
		    // gives digits 1, 2, 3, 4 and 5, and only the last digit of the minutes shows.
		    int minutes = (raceTimer/60000)%10;
		    int sec1 = (raceTimer/10000)%6;
		    int sec2 = (raceTimer/1000)%10;
		    int msec1 = (raceTimer/100)%10;
		    int msec2 = (raceTimer/10)%10;
		    clockDigits[0].setFrame(minutes);
		    clockDigits[2].setFrame(sec1);
		    clockDigits[3].setFrame(sec2);
		    clockDigits[5].setFrame(msec1);
		    clockDigits[6].setFrame(msec2);
		    }

		// Once countdown has finished
		if (countdown == 0)
			{
			// Update lap timer
		    int minutes = (lapTimer/60000)%10;
		    // These digits change only once countdown is zero. Until then, each update() lowers
		    // countdown by one and the lap display keeps its last frames.
		    int sec1 = (lapTimer/10000)%6;
		    int sec2 = (lapTimer/1000)%10;
		    int msec1 = (lapTimer/100)%10;
		    int msec2 = (lapTimer/10)%10;
		    lapDigits[0].setFrame(minutes);
		    lapDigits[2].setFrame(sec1);
		    lapDigits[3].setFrame(sec2);
		    lapDigits[5].setFrame(msec1);
		    lapDigits[6].setFrame(msec2);
		    }
		else
			{
			// Count down
		    countdown--;
		    }
		}


	//////////////////////////////////////////////////////////////////////////
	// RENDER METHOD
	//////////////////////////////////////////////////////////////////////////

	public void
   	paint
   		(Graphics g)
   		{
   		// Reset clip to full screen
   		g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

 		// Refresh the screen
 		sprites.paintAll(g);
 		}
 		
	
	//////////////////////////////////////////////////////////////////////////
	// UTILITIES
	//////////////////////////////////////////////////////////////////////////

	public int
	terrainAt
		(int posX, int posY)
		{
		// Finds the tile under the point from its 8-pixel cell, then reads two bits per pixel from
		// that tile's mask; bytes 2y and 2y+1 hold pixels 0-3 and 4-7 of row y. For pixel (13, 5),
		// the in-tile position is (5, 5) and x becomes 10, so the second byte is read and shifted
		// by 2. The result is 0 to 3.
		int mask, bit;
		int x = 2*((posX>>8)&7);
		int y = (posY>>8)&7;
		bit = tileIndices[((posX>>11)&63) + (((posY>>11)&63) << 6)];
		if (x >= 8) { mask = tileAttributes[(bit << 4) + (y << 1) + 1]; x &= 7; }
		else mask = tileAttributes[(bit << 4) + (y << 1)];
		return (mask>>x)&3;
		}

	public boolean
	inZone
		(int zone, int posX, int posY)
		{
		// Inclusive rectangle test in tile cells. The zone number times 4 locates its record just
		// after the count byte.
		int x = posX>>11;
		int y = posY>>11;
		zone <<= 2;
		if (x < zoneData[zone+1]) return(false);
		if (y < zoneData[zone+2]) return(false);
		if (x > zoneData[zone+3]) return(false);
		if (y > zoneData[zone+4]) return(false);
		return(true);
		}

	public int
	zoneCenterX
		(int zone)
		{
		// Returns the midpoint cell times 2048 plus 1024, which is the centre of that cell. For
		// example, min 10 and max 13 give cell 11 and 23552, with halving rounding down.
		zone <<= 2;
		int x = (zoneData[zone+1] + zoneData[zone+3]) >> 1;
		return((x<<11) + 1024);
		}

	public int
	zoneCenterY
		(int zone)
		{
		// Same rule as zoneCenterX, applied to the Y bounds.
		zone <<= 2;
		int y = (zoneData[zone+2] + zoneData[zone+4]) >> 1;
		return((y<<11) + 1024);
		}

	public boolean
	inCheckpoint
		(int number, int posX, int posY)
		{
		int x = posX>>11;
		int y = posY>>11;
		// Adding 8 skips the 32 bytes of start records, so checkpoint 0 reads bytes 33 to 36.
		number = (number+8)<<2;
		if (x < trackData[number+1]) return(false);
		if (y < trackData[number+2]) return(false);
		if (x > trackData[number+3]) return(false);
		if (y > trackData[number+4]) return(false);
		return(true);
		}
		
	public void
	placeCar
		(int start, Vehicle vehicle)
		{
		// If in multiplayer mode and not the player's car
		if ((GameState.raceMode != 0) && (vehicle != cars[0]))
			{
			// Leave off grid
			vehicle.posX = 0;
			// In multiplayer only car 0 goes on the grid; the other cars wait at the origin with
			// heading 0.
			vehicle.posY = 0;
			vehicle.heading = 0;
			}
		else
			{
			// Move car to starting position
			start<<=3;
	    	// Start slot k uses bytes 8k+1 to 8k+8: a box for the car and a second box it faces.
	    	// The position is the first box's centre plus 128, which is half a pixel.
	    	vehicle.posX = (((trackData[start+1] + trackData[start+3])>>1)<<11) + 1024 + 128;
	    	vehicle.posY = (((trackData[start+2] + trackData[start+4])>>1)<<11) + 1024 + 128;
        	int px=(((trackData[start+5] + trackData[start+7])>>1)<<11) + 1024 + 128;
        	int py=(((trackData[start+6] + trackData[start+8])>>1)<<11) + 1024 + 128;
        	// The heading comes from GameState.atan2 on the offset between the two centres, with
        	// the X offset negated and the Y offset doubled.
        	vehicle.heading = GameState.atan2(-(px-vehicle.posX), ((vehicle.posY-py)<<1), 0, -1);
        	}
		}

	public void
	addDust
		(Vehicle source)
		{
		// Find unused slot
		int i;
		// Takes the first effect with no frames left. If all four are busy, the request is
		// dropped.
		for (i=0; i<4; i++)
			{
			if (effects[i].framesLeft == 0) break;
			}
		if (i != 4)
			{
			effects[i].parent = source;
			// Dust lasts 25 frames at the car's position with zero velocity, using frame 15.
			effects[i].framesLeft = 25;
			effects[i].x = source.posX;
			effects[i].y = source.posY;
			effects[i].velX = 0;
			effects[i].velY = 0;
			effects[i].target.setFrame(15);
			}
		}

	public void
	addExhaust
		(Vehicle source)
		{
		// Find unused slot
		int i;
		for (i=0; i<4; i++)
			{
			if (effects[i].framesLeft == 0) break;
			}
		if (i != 4)
			{
			effects[i].parent = source;
			effects[i].framesLeft = 15;
			effects[i].x = source.posX;
			effects[i].y = source.posY;
			// Exhaust starts with the car's velocity plus a heading vector from GameState.trig
			// scaled by 16, where Y uses the entry 64 further on, negated. It lasts 15 frames with
			// frame 16.
			effects[i].velX = source.velX + (GameState.trig[source.heading]<<4);
			effects[i].velY = source.velY + (-GameState.trig[source.heading+64]<<4);
			effects[i].target.setFrame(16);
			}
		}
	
	public void
	sortPositions
		()
		{
		int[]keys=new int[4];
		int i, j;
		for (i=0; i<4; i++)
			{
			rankIndex[i] = i;
			// Finished cars get 1<<30 minus their finish time, so an earlier finish gives a larger
			// key. Racing cars pack lap above checkpoint, and a larger progress() value lowers
			// their key.
			if (cars[i].finishTime != -1) keys[i] = (1<<30) - cars[i].finishTime;
			else keys[i] = (cars[i].lap<<28) | ((cars[i].checkpoint<<20) - cars[i].progress());
			}
		
		// Up to three bubble passes sort rankIndex by descending key, stopping after a pass with
		// no swap. Equal keys keep the lower car number first.
		for (i=0, j=0; i<3; i++)
			{
			if (keys[rankIndex[i]] < keys[rankIndex[i+1]])
				{
				int temp;
				temp = rankIndex[i];
				rankIndex[i] = rankIndex[i+1];
				rankIndex[i+1] = temp;
				j=1;
				}
			}
		if (j!=0)
			{
			for (i=0, j=0; i<3; i++)
				{
				if (keys[rankIndex[i]] < keys[rankIndex[i+1]])
					{
					int temp;
					temp = rankIndex[i];
					rankIndex[i] = rankIndex[i+1];
					rankIndex[i+1] = temp;
					j=1;
					}
				}
			}
		if (j!=0)
			{
			for (i=0, j=0; i<3; i++)
				{
				if (keys[rankIndex[i]] < keys[rankIndex[i+1]])
					{
					int temp;
					temp = rankIndex[i];
					rankIndex[i] = rankIndex[i+1];
					rankIndex[i+1] = temp;
					}
				}
			}
		rankCount = 4;
		// rankPosition becomes car 0's place in rankIndex, with 0 for the leader.
		i=0;
		while ((i!=4) && (rankIndex[i] != 0)) i++;
		GameState.rankPosition = i;
		}
	}
