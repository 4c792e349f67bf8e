/*
 * Checks DataArchive against the game's own archives once Phone.start has launched the game in the
 * headless emulator. One test walks a track archive entry by entry with open and readNext, one
 * opens a file that is not there, and one reads a whole resource archive with loadAll and then
 * looks up blobs, short tables and image packs by name.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The archive reader, on the game's own archives.
 */
public class DataArchiveTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void openStreamsOneEntryAPassThenCloses() {
        DataArchive track = new DataArchive();
        assertEquals(5, track.open("/des.bin"));
        // The expected sequence is 1 for each of six reads, 0 on the read after them, and -1 on
        // any later call, after open reported 5.
        for (int entry = 0; entry < 6; entry++) {
            assertEquals(1, track.readNext());
        }
        assertEquals(0, track.readNext());
        assertEquals(-1, track.readNext());
        byte[] waypoints = track.blobByName("way");
        // The "way" blob begins with a count byte followed by four bytes per waypoint, so a count
        // of 3 gives a 13-byte blob.
        assertEquals(1 + 4 * waypoints[0], waypoints.length);
        assertEquals(track.blobByName("map").length, track.blobSizeByName("map"));
    }

    @Test
    public void aMissingFileOpensNothing() {
        DataArchive none = new DataArchive();
        // A missing resource gives 0 from open and -1 from the first readNext.
        assertEquals(0, none.open("/none.bin"));
        assertEquals(-1, none.readNext());
    }

    @Test
    public void loadAllReadsBlobsTablesAndImagePacksByName() {
        DataArchive resources = new DataArchive();
        resources.loadAll("/resources.bin");
        Image[] pictures = resources.imagesByName("chars");
        assertEquals(10, pictures.length);
        assertEquals(16, pictures[9].getWidth());
        assertEquals(6 * 24 * 24, resources.tableByName("paused").length);
        assertEquals(16, resources.tableByName("kart4o").length);
        // An unknown name yields null from each lookup and a size of 0.
        assertNull(resources.blobByName("none"));
        assertNull(resources.tableByName("none"));
        assertNull(resources.imagesByName("none"));
        assertEquals(0, resources.blobSizeByName("none"));
    }
}
