/*
 * Plays the game end to end through Phone, which starts Core in the headless emulator and fires
 * the keys and commands the screens listen for. Most tests begin with Phone.start or
 * Phone.mainMenu, which end any running game first. Settings are checked by changing Game's static
 * fields in memory and then calling loadSettings on STORE, so only a value that was saved comes
 * back. finish drives laps with RaceTrackTest.lap, and assertTilesOf polls the shared
 * Game.trackLoader until the loading screen has filled it.
 */
package racer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test for each thing a player does, driven through the screens Core shows.
 */
public class PlayTest {

    /**
     * The same record-store name that GameTest saves to.
     */
    private static final String STORE = "MHKR-Data";

    @Test
    public void startShowsTheTitleThenTheMainMenu() throws Exception {
        Phone.start();
        Phone.await(TitleScreen2.class);
        // The main menu is found by its title string; its first two entries are the championship
        // and time-trial labels.
        List menu = (List) Phone.shown(Game.getString(70));
        assertEquals(4, menu.size());
        assertEquals(Game.getString(16), menu.getString(0));
        assertEquals(Game.getString(17), menu.getString(1));
    }

    @Test
    public void optionsOpenHelpAndAboutAndSaveTheToggles() throws Exception {
        Phone.select(Phone.mainMenu(), 2);
        List options = (List) Phone.shown(Game.getString(2));
        Phone.select(options, 0);
        Form help = (Form) Phone.shown(Game.getString(10));
        // The help form is expected to hold eight items.
        assertEquals("the help text and its three images", 8, help.size());
        // The command labelled with string 47 returns to the same options List instance, not a new
        // one.
        Phone.command(help, Game.getString(47));
        assertSame(options, Phone.shown(Game.getString(2)));
        Phone.select(options, 3);
        Phone.command(Phone.shown(Game.getString(54)), Game.getString(47));
        assertSame(options, Phone.shown(Game.getString(2)));

        // Selecting a toggle both relabels the entry and saves at once; musicOn is set back to
        // true in memory so that only the saved value can make it false again.
        Phone.select(options, 1);
        assertEquals(Game.getString(13), options.getString(1));
        Game.musicOn = true;
        Game.loadSettings(STORE);
        assertFalse(Game.musicOn);
        Phone.select(options, 2);
        assertEquals(Game.getString(15), options.getString(2));
        Game.vibrationOn = true;
        Game.loadSettings(STORE);
        assertFalse(Game.vibrationOn);
    }

    @Test
    public void championshipTakesANameAndAKartThenLoadsTheFirstTrack() throws Exception {
        List main = Phone.mainMenu();
        // The stage is set to 2 before picking the championship, so the later check that it reads
        // 0 shows that the championship resets it.
        Game.stage = 2;
        Phone.select(main, 0);
        TextBox name = (TextBox) Phone.shown(Game.getString(18));
        name.setString("");
        Phone.command(name, Game.getString(46));
        // The pause gives any screen change time to happen, so the assertion that the name box is
        // still shown means the empty name was refused.
        Thread.sleep(200);
        assertSame("an empty name is refused", name, Game.display.getCurrent());
        name.setString("Ann");
        Phone.command(name, Game.getString(46));
        Phone.select((List) Phone.shown(Game.getString(19)), 3);
        Phone.await(LoadScreen.class);

        assertEquals(0, Game.stage);
        assertEquals(3, Game.lapCount);
        // The chosen kart index 3 goes to the player's slot.
        assertEquals(3, Game.kartIds[0]);
        // The other three slots get distinct karts: in a sorted copy no two neighbours may be
        // equal.
        int[] karts = Game.kartIds.clone();
        Arrays.sort(karts);
        for (int i = 1; i < 4; i++) {
            assertTrue(Arrays.toString(Game.kartIds), karts[i] != karts[i - 1]);
        }
    }

    @Test
    public void timeTrialListsTheUnlockedTracksAndLoadsTheChosenOne() throws Exception {
        List main = Phone.mainMenu();
        // These records are set before the list is built, so the track list and the record form
        // read them.
        Game.unlockLevel = 2;
        Game.bestTimes[2] = 83450;
        Game.driverNames[2] = "Zed";
        Phone.select(main, 1);
        // The name box is accepted with whatever text it already holds.
        Phone.command(Phone.shown(Game.getString(18)), Game.getString(46));
        List tracks = (List) Phone.shown(Game.getString(20));
        assertEquals(3 + 2, tracks.size());

        tracks.setSelectedIndex(2, true);
        Phone.command(tracks, Game.getString(48));
        Form record = (Form) Phone.shown(Game.getString(31));
        String text = ((StringItem) record.get(0)).getText();
        // The record form writes 83450 as "1:23:45" together with the driver's name.
        assertTrue(text, text.contains("1:23:45") && text.contains("Zed"));
        Phone.command(record, Game.getString(47));
        Phone.select((List) Phone.shown(Game.getString(20)), 2);
        Phone.select((List) Phone.shown(Game.getString(19)), 0);
        Phone.await(LoadScreen.class);

        assertEquals(2, Game.stage);
        assertEquals(1, Game.lapCount);
        // Picking the third track sets stage 2 with a single lap and loads the tiles of /out.bin.
        assertTilesOf("/out.bin");
    }

    @Test
    public void loadingReadsTheStageTrackAndWaitsForAKey() throws Exception {
        LoadScreen load = Phone.championship("Ann", 0);
        assertTilesOf("/des.bin");
        // Key -1 must not end loading; the pause lets a wrong screen change happen first.
        load.keyPressed(-1);
        Thread.sleep(200);
        assertSame("an arrow key does not start the race", load, Game.display.getCurrent());
        // 53 is the MIDP key code for '5', the key that starts the race.
        load.keyPressed(53);
        Phone.await(GameScreen.class);
    }

    @Test
    public void raceCountsDownThenKartsMoveAndSteerAndTheMenuQuits() throws Exception {
        GameScreen game = Phone.race();
        RaceTrack world = game.world;
        int x = world.karts[1].posX;
        // During the first 1.5 seconds the countdown holds every kart; kart 1, a computer kart, is
        // watched because it moves without input.
        Thread.sleep(1500);
        assertEquals("no kart moves in the countdown", x, world.karts[1].posX);
        assertTrue(Phone.until(() -> world.karts[1].posX != x));

        int angle = world.karts[0].angle;
        // Key 54 ('6') turns the player's kart, and key 56 ('8') slows it down.
        game.keyPressed(54);
        assertTrue(Phone.until(() -> world.karts[0].angle != angle));
        game.keyReleased(54);
        int speed = world.karts[0].speed;
        game.keyPressed(56);
        assertTrue(Phone.until(() -> world.karts[0].speed < speed));
        game.keyReleased(56);

        // Key -7 opens the in-race menu, and its second entry quits to the title screen.
        game.keyPressed(-7);
        Phone.select((List) Phone.shown(Game.getString(2)), 1);
        Phone.await(TitleScreen2.class);
    }

    @Test
    public void aRecordLapIsSavedAndShownBeforeTheResult() throws Exception {
        // A stored best of 120000 makes the 45000 laps in finish a new record.
        Game.bestTimes[0] = 120000;
        GameScreen game = Phone.race();
        finish(game, 45000);
        Form record = (Form) Phone.shown(Game.getString(66));
        assertEquals(45000, Game.bestTimes[0]);
        assertEquals("Ann", Game.driverNames[0]);
        // The fields are cleared in memory so that loadSettings can only restore them from the
        // saved record.
        Game.bestTimes[0] = 0;
        Game.driverNames[0] = "";
        Game.loadSettings(STORE);
        assertEquals(45000, Game.bestTimes[0]);
        assertEquals("Ann", Game.driverNames[0]);

        // The record form's command labelled with string 45 leads on to the race result.
        Phone.command(record, Game.getString(45));
        Phone.await(IntroScreen.class);
    }

    @Test
    public void winningEveryTrackLeadsOnAndTheLastRaisesTheUnlockLevel() throws Exception {
        // Every stored best is 120000, so laps of 130000 set no record and no record form comes
        // between a race and its result.
        Arrays.fill(Game.bestTimes, 120000);
        GameScreen game = Phone.race();
        for (int stage = 0; stage < 5; stage++) {
            assertEquals(stage, Game.stage);
            finish(game, 130000);
            IntroScreen result = Phone.await(IntroScreen.class);
            // On the result screen the '5' key moves on: to the next track's loading screen after
            // stages 0 to 3, and to the title after stage 4.
            result.keyPressed(53);
            if (stage < 4) {
                game = Phone.pastLoading(Phone.await(LoadScreen.class));
            }
        }
        Phone.await(TitleScreen2.class);
        // Winning the whole championship raises unlockLevel from 0 to 1, and the new value is
        // saved.
        assertEquals(1, Game.unlockLevel);
        Game.unlockLevel = 0;
        Game.loadSettings(STORE);
        assertEquals(1, Game.unlockLevel);
    }

    @Test
    public void savedSettingsAndRecordsAreReadBackByANewGame() throws Exception {
        Core core = Phone.start();
        Game.playerName = "Zoe";
        Game.musicOn = false;
        Game.vibrationOn = false;
        Game.unlockLevel = 2;
        Game.bestTimes[3] = 61000;
        Game.driverNames[3] = "Max";
        Game.saveSettings(STORE);
        Game.bestTimes[3] = 0;
        Game.driverNames[3] = "";

        // The fields are cleared after saving, so the values checked below can only have been read
        // back by the Game constructor.
        new Game(core);
        assertEquals("Zoe", Game.playerName);
        assertFalse(Game.musicOn);
        assertFalse(Game.vibrationOn);
        assertEquals(2, Game.unlockLevel);
        assertEquals(61000, Game.bestTimes[3]);
        assertEquals("Max", Game.driverNames[3]);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        List main = Phone.mainMenu();
        Object core = MIDletBridge.getCurrentMIDlet();
        Phone.select(main, 3);
        // The exit entry ends the midlet; the loop waits up to two seconds for the emulator's
        // current MIDlet to change.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == core; i++) {
            Thread.sleep(20);
        }
        assertNotSame(core, MIDletBridge.getCurrentMIDlet());
    }

    /**
     * With the in-race menu open, the player drives three laps of lapTime each, ahead of the
     * computer karts; Back resumes the race, which then ends.
     */
    private static void finish(GameScreen game, int lapTime) throws Exception {
        game.keyPressed(-7);
        Displayable menu = Phone.shown(Game.getString(2));
        Thread.sleep(300);
        for (int lap = 0; lap < 3; lap++) {
            // lapTime is set before each lap so that the lap completes at that time.
            game.world.lapTime = lapTime;
            RaceTrackTest.lap(game.world, game.world.karts[0]);
        }
        // Back closes the in-race menu, and the race then ends with the player ahead.
        Phone.command(menu, Game.getString(47));
    }

    /** Waits for the loading screen to have read the track's tiles into Game.trackLoader. */
    private static void assertTilesOf(String track) throws InterruptedException {
        DataArchive expected = new DataArchive();
        expected.loadAll(track);
        // The expected tiles come from a fresh read of the same archive.
        short[] tiles = expected.tableByName("til");
        assertTrue(track, Phone.until(() -> {
            short[] loaded = Game.trackLoader.tableByName("til");
            // Only the first tiles.length entries of the loaded table are compared, so a longer
            // loaded table still matches; until polls for up to 15 seconds.
            return loaded != null && Arrays.equals(tiles, Arrays.copyOf(loaded, tiles.length));
        }));
    }
}
