package racer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Title screen shown between races. run() blocks until result leaves -1; keyPressed sets 1 or 2,
 * and cancel() sets 7.
 */
public class TitleScreen extends BaseScreen {

    /**
     * -1 means no choice has been made yet, so run() keeps waiting.
     */
    volatile int result = -1;

    private boolean canContinue;
    private boolean trackUnlocked; //flag whether the new time-trial track is announced

    public void init() {
        result = -1;
        canContinue = false;
        trackUnlocked = false; //announced only when a track is unlocked

        // Only stage 4 with rankPosition 0 changes stored data. It raises unlockLevel by one and
        // saves it.
        switch (Game.stage) {
            case 0:
            case 1:
            case 2:
                if (Game.rankPosition < 3) {
                    canContinue = true;
                }
                break;
            case 3:
                if (Game.rankPosition == 0) {
                    canContinue = true;
                }
                break;
            case 4:
                if (Game.rankPosition == 0) {
                    canContinue = true;
                    // TO UPDATE THE STAGE UNLOCK LEVEL
                    if (Game.unlockLevel < 2) {
                        // unlockLevel stops at 2, so SetupScreen lists at most 3 + 2 = 5 levels.
                        Game.unlockLevel++;
                        //update persistent data to reflect new stage unlocked
                        Game.saveSettings("MHKR-Data");
                        trackUnlocked = true;
                    }
                }
                break;
        }
        //play sound to cue menu keys
        if (canContinue) {
            if (Game.musicOn) {
                Game.longSound2.play(1);
                // Returning here means only one cue sound plays per reset.
                return;
            }
        }
        if (Game.musicOn) {
            Game.noGood.play(1);
        }
    }

    public void release() {
    }

    protected void keyPressed(int keyCode) {
        // Only key code -7 leaves this screen, once. Every other key is ignored.
        if (keyCode == -7 && result == -1) {
            if (canContinue) {
                if (Game.stage == 4) {
                    // Stage 4 is the last stage, so nothing is advanced and 1 is returned.
                    result = 1;
                } else {
                    // ADVANCE TO THE NEXT STAGE
                    Game.stage++;
                    // stage is incremented before result is set, so the caller already sees the
                    // new stage when run() returns 2.
                    result = 2;
                }
            } else {
                result = 1; // return to Main menu
            }
        }
    }

    public int run() {
        repaint();
        //loops here while waiting for a flag to be set in keyPressed
        while (result == -1) {
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        }
        return result;
    }

    public void cancel() {
        //exit this scene
        result = 7;
    }

    public void paint(Graphics g) {
        // PRE-CACHED FONTS
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        // CLEAR AREA
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());

        // SET DRAWING COLOUR
        g.setColor(0x0);

        // DRAW SCREEN CONTENT
        if (canContinue) { // CAN CONTINUE
            if (trackUnlocked) { // DRAW WITH THE UNLOCKED TRACK
                g.setFont(bold);

                g.drawString(Game.getString(37), 50, 0, Graphics.TOP | Graphics.HCENTER);
                g.setFont(small);
                // The text index is offset by rankPosition, e.g. rankPosition 2 shows string 25.
                g.drawString(Game.getString(23 + Game.rankPosition), 50, 10, Graphics.TOP | Graphics.HCENTER);
                g.drawString(Game.getString(39), 50, 22, Graphics.TOP | Graphics.HCENTER);

                g.drawString(Game.getString(40), 50, 32, Graphics.TOP | Graphics.HCENTER);
                g.drawString(Game.getString(41), 50, 42, Graphics.TOP | Graphics.HCENTER);
            } // UNLOCKED TRACK
            else { // DRAW WITHOUT IT
                g.setFont(bold);
                g.drawString(Game.getString(37), 50, 10, Graphics.TOP | Graphics.HCENTER);

                g.setFont(small);
                g.drawString(Game.getString(23 + Game.rankPosition), 50, 30, Graphics.TOP | Graphics.HCENTER);
            } // NO UNLOCKED TRACK
        } //END CAN CONTINUE GRAPHICS
        else { // DRAW RACE OVER
            g.setFont(bold);
            g.drawString(Game.getString(38), 50, 2, Graphics.TOP | Graphics.HCENTER);

            // DISPLAY INFO
            g.setFont(small);
            g.drawString(Game.getString(23 + Game.rankPosition), 50, 16, Graphics.TOP | Graphics.HCENTER);
            // Stages below 3 show string 28, later stages string 27.
            if (Game.stage < 3) {
                g.drawString(Game.getString(28), 50, 36, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(Game.getString(27), 50, 36, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // SOFT MENU
        g.setFont(bold);
        // Right-aligned at x 96, with the top at 65 minus the font height, so the text's bottom
        // edge sits at y 65.
        g.drawString(Game.getString(45), 96, 65 - bold.getHeight(), Graphics.TOP | Graphics.RIGHT);
    }
}
