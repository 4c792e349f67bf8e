package racer;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The race result: the place the player finished in decides where the championship goes.
 */
public class IntroScreenTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    /** Returns the screen code after a key on the result of a race on stage in place. */
    private static int result(int stage, int place) {
        Game.stage = stage;
        Game.rankPosition = place;
        IntroScreen screen = new IntroScreen();
        screen.init();
        screen.keyPressed(53);
        return screen.run();
    }

    @Test
    public void theFirstThreeTracksNeedATopThreePlaceTheLastTwoAWin() {
        assertEquals(2, result(1, 2));
        assertEquals(2, Game.stage);
        assertEquals(1, result(1, 3));
        assertEquals(1, Game.stage);
        assertEquals(1, result(3, 1));
        assertEquals(2, result(3, 0));
        assertEquals(4, Game.stage);
    }

    @Test
    public void theUnlockLevelStopsAtTwo() {
        Game.unlockLevel = 2;
        assertEquals(1, result(4, 0));
        assertEquals(2, Game.unlockLevel);
        assertEquals(1, result(4, 1));
        assertEquals(2, Game.unlockLevel);
    }

    @Test
    public void theTitleScreenBetweenRacesGoesOnOnlyAfterAQualifyingPlace() {
        Game.stage = 1;
        Game.rankPosition = 3;
        TitleScreen screen = new TitleScreen();
        screen.init();
        screen.keyPressed(-7);
        assertEquals(1, screen.run());
        assertEquals(1, Game.stage);
    }
}
