/*
 * Builds a RaceTrack on the first track's data and steps it directly, without screens or timing:
 * Car.update moves one kart and RaceTrack.update advances the world. world sets Game's statics for
 * a race mode and reads the whole track through Game.trackLoader before constructing the world.
 * Positions are in units where a tile is 2048 wide on a 64 by 64 tile map, and find, place, cross
 * and lap put karts on chosen tiles. PlayTest reuses lap to finish races.
 */
package racer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race world on the first track's data, stepped frame by frame as GameScreen.run does.
 */
public class RaceTrackTest {

    /**
     * These values are written to Game.raceMode to pick a championship or a time trial.
     */
    private static final int CHAMPIONSHIP = 0;
    private static final int TIME_TRIAL = 1;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    private static RaceTrack world(int mode) {
        Game.raceMode = mode;
        Game.stage = 0;
        // A championship runs three laps and a time trial one, matching what the menus set.
        Game.lapCount = mode == CHAMPIONSHIP ? 3 : 1;
        Game.bestTimes[0] = 120000;
        // Kart ids 0 to 3 are given in slot order, so kart i drives car setting i.
        Game.kartIds = new int[] {0, 1, 2, 3};
        Game.trackLoader.open(Game.trackFiles[0]);
        // readNext is called until it returns 0 at the end or -1, so every entry of the track is
        // loaded before RaceTrack reads it.
        while (Game.trackLoader.readNext() > 0) {
        }
        return new RaceTrack();
    }

    /** The centre of the first tile of the given surface, inside the given zone unless it is -1. */
    private static int[] find(RaceTrack world, int surface, int zone) {
        for (int ty = 0; ty < 64; ty++) {
            for (int tx = 0; tx < 64; tx++) {
                // A tile's centre is its index times 2048 plus 1024; tile (3, 5) is checked at
                // (7168, 11264).
                int x = (tx << 11) + 1024;
                int y = (ty << 11) + 1024;
                // A zone of -1 skips the zone test, so any tile of the surface matches.
                if (world.surfaceAt(x, y) == surface && (zone < 0 || world.inZone(zone, x, y))) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no such tile");
    }

    /** Puts the kart, standing, in the zone and runs one update there. */
    static void cross(RaceTrack world, Car car, int zone) {
        // The kart is put on a tile of surface 0 inside the zone.
        int[] at = find(world, 0, zone);
        place(car, at[0], at[1]);
        // One update with a zero first argument leaves the kart in place but lets the zone it
        // stands in be registered.
        car.update(0, 256, 0);
    }

    static void lap(RaceTrack world, Car car) {
        // Zones 1, 2 and 0, crossed in this order, complete one lap.
        cross(world, car, 1);
        cross(world, car, 2);
        cross(world, car, 0);
    }

    private static void place(Car car, int x, int y) {
        // Velocity and speed are cleared too, so the next update starts from rest at this point.
        car.posX = x;
        car.posY = y;
        car.velX = 0;
        car.velY = 0;
        car.speed = 0;
    }

    @Test
    public void theMapDecodesToAWalledLoopThatStartsAndWaypointsLieOn() {
        RaceTrack world = world(CHAMPIONSHIP);
        // Both far corners of the map are surface 2, the wall the karts must stay off.
        assertEquals(2, world.surfaceAt(0, 0));
        assertEquals(2, world.surfaceAt(63 << 11, 63 << 11));
        for (Car kart : world.karts) {
            assertEquals(0, world.surfaceAt(kart.posX, kart.posY));
        }
        for (int i = 0; i < world.waypointCount; i++) {
            assertTrue(world.surfaceAt(world.waypointX(i), world.waypointY(i)) != 2);
        }
        // find throws when no tile of a surface exists, so these calls assert that surfaces 1 and
        // 3 occur somewhere on the map.
        find(world, 1, -1);
        find(world, 3, -1);
    }

    @Test
    public void eachWaypointBoxHoldsItsOwnCentreAndNotTheNext() {
        RaceTrack world = world(CHAMPIONSHIP);
        for (int i = 0; i < world.waypointCount; i++) {
            // The last waypoint wraps around to waypoint 0.
            int next = (i + 1) % world.waypointCount;
            assertTrue(world.isInsideBounds(i, world.waypointX(i), world.waypointY(i)));
            assertFalse(world.isInsideBounds(i, world.waypointX(next), world.waypointY(next)));
        }
    }

    @Test
    public void onlyZonesOneTwoAndZeroInThatOrderMakeALap() {
        RaceTrack world = world(CHAMPIONSHIP);
        Car kart = world.karts[1];
        // Crossing zones 2 and 0 without first crossing 1 leaves both the sector and the lap count
        // at 0.
        cross(world, kart, 2);
        cross(world, kart, 0);
        assertEquals(0, kart.sector);
        assertEquals(0, kart.lapCount);
        lap(world, kart);
        assertEquals(1, kart.lapCount);
        lap(world, kart);
        lap(world, kart);
        // After the third lap the kart takes finish place 0 and one place has been handed out.
        assertEquals(0, kart.finishPlace);
        assertEquals(1, world.placeCount);
    }

    @Test
    public void aTimeTrialLapKeepsTheBestTimeButCountsNoLap() {
        RaceTrack world = world(TIME_TRIAL);
        Car player = world.karts[0];
        // A 50000 lap followed by a slower 60000 lap leaves 50000 as the best; lapTime is reset to
        // 0 after each lap, and no lap is counted and no finish place is given.
        world.lapTime = 50000;
        lap(world, player);
        world.lapTime = 60000;
        lap(world, player);
        assertEquals(50000, world.bestTime);
        assertEquals(0, world.lapTime);
        assertEquals(0, player.lapCount);
        assertEquals(-1, player.finishPlace);
    }

    @Test
    public void anItemTileGivesAnItemAndUsingItBoostsOrDropsAnEffect() {
        RaceTrack world = world(CHAMPIONSHIP);
        Car player = world.karts[0];
        // An item tile is surface 3; standing on it gives an item numbered 0 to 2.
        int[] item = find(world, 3, -1);
        place(player, item[0], item[1]);
        player.update(0, 256, 0);
        assertTrue(player.pendingItem >= 0 && player.pendingItem <= 2);

        player.pendingItem = 0;
        // Item 0 doubles the speed, 1000 to 2000, and clears pendingItem to -1.
        player.speed = 1000;
        player.applyItem();
        assertEquals(2000, player.speed);
        assertEquals(-1, player.pendingItem);

        int[] road = find(world, 0, 1);
        place(player, road[0], road[1]);
        // Item 1 drops an effect lasting 25 ticks at the player's position.
        player.pendingItem = 1;
        player.applyItem();
        assertEquals(25, world.effects[0].ticks);
        Car rival = world.karts[1];
        // The rival, half a kart unit of 512 to the right and driving at 2000, runs into the
        // effect, which stops it and uses the effect up.
        place(rival, road[0] + 512, road[1]);
        rival.speed = 2000;
        rival.update(100, 256, 0);
        assertEquals(0, rival.speed);
        assertEquals(0, world.effects[0].ticks);

        // Item 2, used at angle 64, starts a 15-tick effect that moves by the sine of that angle
        // shifted left by 4.
        player.angle = 64;
        player.pendingItem = 2;
        player.applyItem();
        assertEquals(15, world.effects[0].ticks);
        assertEquals(Game.sineTable[64] << 4, world.effects[0].dx);

        // In a time trial the same tile is expected to leave pendingItem at 0.
        RaceTrack trial = world(TIME_TRIAL);
        place(trial.karts[0], item[0], item[1]);
        trial.karts[0].update(0, 256, 0);
        assertEquals(0, trial.karts[0].pendingItem);
    }

    @Test
    public void aKartStopsShortOfAnotherAndOfAWall() {
        RaceTrack world = world(CHAMPIONSHIP);
        Car player = world.karts[0];
        Car rival = world.karts[1];
        int[] road = find(world, 0, 1);
        place(player, road[0], road[1]);
        player.angle = 64;
        // The rival stands 5 * 256 units to the player's right; driving at that angle with input
        // 2000 leaves posX unchanged and velX at 0.
        place(rival, road[0] + 5 * 256, road[1]);
        player.update(2000, 256, 0);
        assertEquals(road[0], player.posX);
        assertEquals(0, player.velX);

        // The rival is moved to the wall corner, out of the way, before the wall test.
        rival.posX = 0;
        rival.posY = 0;
        // At angle 0 the kart drives toward negative y; over 80 frames it must never enter a wall
        // tile and must end stopped with a wall within one tile ahead.
        player.angle = 0;
        for (int frame = 0; frame < 80; frame++) {
            player.update(128, 256, 0);
            assertTrue(world.surfaceAt(player.posX, player.posY) != 2);
        }
        assertEquals("a wall within a tile ahead", 2, world.surfaceAt(player.posX, player.posY - 2048));
        assertEquals(0, player.velY);
    }

    @Test
    public void placesRankFinishersFirstThenLapsAndCheckpoints() {
        RaceTrack world = world(CHAMPIONSHIP);
        // Kart 2 has finished, kart 1 is on lap 2, and karts 3 and 0 are both on lap 1 at
        // checkpoints 5 and 3, giving the order 2, 1, 3, 0.
        world.karts[0].lapCount = 1;
        world.karts[0].checkpoint = 3;
        world.karts[1].lapCount = 2;
        world.karts[1].checkpoint = 0;
        world.karts[1].targetX = world.karts[1].posX + (10 << 8);
        world.karts[2].finishPlace = 0;
        world.karts[3].lapCount = 1;
        world.karts[3].checkpoint = 5;
        world.sortPositions();
        assertArrayEquals(new int[] {2, 1, 3, 0}, world.rankOrder);
        // The player, kart 0, is last in rankOrder, so rankPosition is its index 3.
        assertEquals(3, Game.rankPosition);
    }

    @Test
    public void theTrackViewCoversTheScreenFromAnyOrigin() {
        short[] blue = new short[64];
        // 0xF00F in 4444 ARGB has each nibble multiplied by 17, as DirectGraphics does, giving
        // opaque blue 0xFF0000FF.
        java.util.Arrays.fill(blue, (short) 0xF00F);
        TileMapView view = new TileMapView(blue, new byte[4096], 64, 64);
        Image screen = Image.createImage(96, 65);
        Graphics g = screen.getGraphics();
        g.setColor(0x00FF00);
        g.fillRect(0, 0, 96, 65);
        // With the origin at -300, -300, outside the map, both screen corners must still be blue;
        // any pixel left undrawn would keep the green fill.
        view.setOrigin(-300, -300);
        view.draw(g);
        int[] corners = new int[2];
        screen.getRGB(corners, 0, 1, 0, 0, 1, 1);
        screen.getRGB(corners, 1, 1, 95, 64, 1, 1);
        assertArrayEquals(new int[] {0xFF0000FF, 0xFF0000FF}, corners);
    }

    @Test
    public void computerKartsReachEachWaypointAndDriveThreeLaps() {
        RaceTrack world = world(CHAMPIONSHIP);
        // The player is moved to the wall corner so that it neither races nor blocks the computer
        // karts.
        world.karts[0].posX = 0;
        world.karts[0].posY = 0;
        for (int frame = 0; frame < 1000 && world.placeCount < 3; frame++) {
            for (int kart = 1; kart < 4; kart++) {
                // Each computer kart is driven with the fourth value of its car's settings as the
                // first update argument.
                world.karts[kart].update(Game.carSettings[Game.kartIds[kart]][3], 256, 0);
            }
            world.update();
            // By frame 60 every computer kart must have passed at least one checkpoint.
            if (frame == 60) {
                for (int kart = 1; kart < 4; kart++) {
                    assertTrue(world.karts[kart].checkpoint > 0);
                }
            }
        }
        for (int kart = 1; kart < 4; kart++) {
            // Within 1000 frames each computer kart must complete three laps and get a finish
            // place.
            assertEquals(3, world.karts[kart].lapCount);
            assertTrue(world.karts[kart].finishPlace >= 0);
        }
    }
}
