/*
 * Checks Game's static helpers on worked values: getHeading against Math.atan2, getString over the
 * ids the screens use, formatTime, and the byte layout saveSettings writes. Phone.start first runs
 * the game in the headless emulator with an in-memory record store, so saving and reading back
 * touch no real storage.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Game's rules: headings, strings, times and the saved settings' layout.
 */
public class GameTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void headingMatchesAtan2AllRoundTheCircle() {
        // Two equal points have no direction and give heading 0.
        assertEquals(0, Game.getHeading(5, 5, 5, 5));
        for (int tenth = 0; tenth < 3600; tenth++) {
            double a = Math.toRadians(tenth / 10.0);
            for (int radius : new int[] {3, 700, 200000}) {
                int dx = (int) Math.round(radius * Math.sin(a));
                int dy = (int) Math.round(-radius * Math.cos(a));
                // A full turn is 256 heading units, with 0 pointing to negative y and 64 to
                // positive x; for dx = 700 and dy = 0, atan2 gives pi/2, which scales to 64.
                double expected = Math.atan2(dx, -dy) * 128 / Math.PI;
                int heading = Game.getHeading(100, 100, 100 + dx, 100 + dy);
                // The difference is folded into -128..128 before comparing, so a heading of 255
                // against an expected 0.4 counts as 1.4 apart, not 254.6.
                double off = Math.abs(((heading - expected) % 256 + 384) % 256 - 128);
                assertTrue(dx + "," + dy + " gave " + heading, off <= 1);
            }
        }
    }

    @Test
    public void everyStringTheScreensAskForIsThereAndAMissingIdIsEmpty() {
        int[][] used = {{2, 3}, {6, 6}, {10, 10}, {12, 20}, {22, 41}, {45, 48}, {54, 55}, {59, 59}, {61, 67}, {69, 80}};
        for (int[] range : used) {
            for (int id = range[0]; id <= range[1]; id++) {
                assertTrue("string " + id, Game.getString(id).length() > 0);
            }
        }
        // Ids in the gaps between the used ranges, and ids beyond them, give the empty string.
        assertEquals("", Game.getString(4));
        assertEquals("", Game.getString(56));
        assertEquals("", Game.getString(0));
        assertEquals("", Game.getString(1000));
    }

    @Test
    public void timesShowAsMinutesSecondsAndHundredths() {
        // 65430 ms is 1 minute, 5 seconds and 43 hundredths; the seconds and hundredths carry no
        // zero padding, so 0 gives "0:0.0".
        assertEquals("1:5.43", Game.formatTime(65430));
        assertEquals("0:0.0", Game.formatTime(0));
        assertEquals("2:0.0", Game.formatTime(120000));
    }

    @Test
    public void settingsAreSavedInOneRecordOfFlagsNameAndRecords() throws Exception {
        Game.musicOn = false;
        Game.vibrationOn = true;
        Game.unlockLevel = 2;
        Game.playerName = "Bo";
        Game.bestTimes[0] = 0x010203;
        Game.driverNames[0] = "Cy";
        Game.saveSettings("MHKR-Data");
        // Saving twice must still leave a single record, so the first save is overwritten rather
        // than appended.
        Game.saveSettings("MHKR-Data");

        RecordStore store = RecordStore.openRecordStore("MHKR-Data", false);
        assertEquals(1, store.getNumRecords());
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        // Bytes 0 to 2 hold the music flag, vibration flag and unlock level, byte 3 the player
        // name's length (2 for "Bo") and then its characters.
        assertEquals(0, data[0]);
        assertEquals(1, data[1]);
        assertEquals(2, data[2]);
        assertEquals(2, data[3]);
        assertEquals("Bo", new String(data, 4, 2));
        // The best time follows least significant byte first, 03 02 01 00 for 0x010203, then the
        // driver name's length and characters.
        assertEquals(0x03, data[6]);
        assertEquals(0x02, data[7]);
        assertEquals(0x01, data[8]);
        assertEquals(0, data[9]);
        assertEquals(2, data[10]);
        assertEquals("Cy", new String(data, 11, 2));
    }
}
