package racer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Pre-race setup flow: name entry, then level choice (skipped when raceMode is 0), then car
 * choice. result 1 returns to the menu, 2 means a race is ready, 7 means stopped.
 */
public class SetupScreen extends BaseScreen implements CommandListener{

    private Command nextCommand;
    private Command viewCommand;
    private Command backCommand;
    private TextBox nameBox;
    private List levelList;
    private List carList;
    private Form recordForm;
    private Displayable returnTo;

    // Volatile: the event thread sets it while run() polls it.
    private volatile boolean visible = false;
    private Image[] charImages;

    private volatile int result;

    public void init() {
        result = -1;

        // Commands are recreated on every reset. commandAction compares them by identity, so every
        // screen must get these same instances.
        nextCommand = new Command(Game.getString(46), Command.ITEM, 1);
        backCommand = new Command(Game.getString(47), Command.ITEM, 2);
        viewCommand = new Command(Game.getString(48), Command.ITEM, 3);

        //set up name textbox
        nameBox = new TextBox(Game.getString(18), Game.playerName, 16, TextField.ANY);
        nameBox.addCommand(backCommand);
        nameBox.addCommand(nextCommand);
        nameBox.setCommandListener(this);

        //set up records form
        recordForm = new Form("");
        recordForm.addCommand(backCommand);
        recordForm.setCommandListener(this);

        //load the character images
        charImages = Game.loader.imagesByName("chars");
        //set up list for choosing car
        carList = new List(Game.getString(19), List.IMPLICIT);

        //add car characters to the list
        for (int i = 0; i < 5; i++) {
            // Cars use images 0..4 and levels start at image 5, so "chars" must hold at least 5 +
            // 3 + unlockLevel images.
            carList.append(Game.getString(76 + i), charImages[i]);
        }

        carList.addCommand(backCommand);
        carList.addCommand(nextCommand);
        carList.addCommand(viewCommand);
        carList.setCommandListener(this);

        //set up list for choosing level
        levelList = new List(Game.getString(20), List.IMPLICIT);
        //add levels to the list
        for (int i = 0; i < 3 + Game.unlockLevel; i++) {
            levelList.append(Game.getString(29 + i), charImages[i + 5]);
        }

        levelList.addCommand(backCommand);
        levelList.addCommand(nextCommand);
        levelList.addCommand(viewCommand);
        levelList.setCommandListener(this);

        //collect garbage
        System.gc();
    }

    /**
     * Drops every UI object and image so they can be collected. init() must run again before the
     * next run().
     */
    public void release() {
        levelList = null;   //list
        carList = null;     //list
        nameBox = null;     //textbox
        recordForm = null;  //form

        //release images from loader
        if (charImages != null) {
            for (int i = 0; i < charImages.length; i++) {
                charImages[i] = null;
            }
            charImages = null;
        }

        nextCommand = null; //command
        viewCommand = null; //command
        backCommand = null; //command
    }

    public void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == -12) {
            result = 1;
        }
    }

    /**
     * While this canvas is visible the loop repaints and sleeps 100 ms between checks of result.
     */
    public int run() {
        //display the name selection options
        Game.display.setCurrent(nameBox);

        //wait for a result before returning it
        while (result == -1) {
            if (visible) {
                repaint();
                //pause
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
        }

        repaint();
        return result;
    }

    public void cancel() {
        //exit this scene
        result = 7;
    }

    public void commandAction(Command c, Displayable d) {

        //MAIN FORM
        if (d == this) {

            // BACK //MAIN MENU
            if (c == backCommand) {
                result = 1;
            } // NEXT
            else if (c == nextCommand) {
                result = 2;
            }
        }// NAME FORM
        else if (d == nameBox) {

            // BACK //MAIN MENU
            if (c == backCommand) {
                result = 1;
            } // NEXT
            else if (c == nextCommand) {
                //remember name
                Game.playerName = nameBox.getString();

                //if name was entered successfully
                if (Game.playerName.length() > 0) {
                    Game.saveSettings("MHKR-Data");
                    //if a championship is selected
                    if (Game.raceMode == 0) {
                        Game.stage = 0; // easiest
                        //lap count set to 3
                        Game.lapCount = 3;
                        Game.display.setCurrent(carList); //show next prompt

                    } else {
                        Game.lapCount = 1;
                        Game.display.setCurrent(levelList); //show next prompt
                    }
                }
            }  //END NEXT BTN
        } //END NAME FORM

        //STAGE SELECT
        else if (d == levelList) {

            // BACK //NAME FORM
            if (c == backCommand) {
                Game.display.setCurrent(nameBox); // SHOW LAST PROMPT
            } // VIEW BEST TIMES
            else if (c == viewCommand) {
                returnTo = levelList;
                // DISPLAY BEST TIMES
                showRecords();
                Game.display.setCurrent(recordForm);
            } // SELECT STAGE
            else {
                // The list index becomes the stage directly, so list order must match the indexes
                // of bestTimes and driverNames.
                Game.stage = levelList.getSelectedIndex();
                // SHOW NEXT PROMPT
                Game.display.setCurrent(carList);
            }
        } // END STAGE SELECT
        //CHOOSE CAR FORM
        else if (d == carList) {

            // BACK
            if (c == backCommand) {
                //no level offers ->NAME
                if (Game.raceMode == 0) {
                    // In a championship the level list was never shown, so Back returns to the name
                    // box instead.
                    Game.display.setCurrent(nameBox); // SHOW LAST PROMPT
                } else {
                    Game.display.setCurrent(levelList); // SHOW LAST PROMPT
                }
            } // VIEW STATISTICS
            else if (c == viewCommand) {
                // Remembered so the records form's Back returns to the car list.
                returnTo = carList;
                // DISPLAY CAR STATS
                while (recordForm.size() != 0) {
                    // recordForm is shared by the car stats and the best times, so old items are
                    // removed before reuse.
                    recordForm.delete(0);
                }

                recordForm.setTitle(Game.getString(76 + carList.getSelectedIndex()));

                Gauge g;
                // Each gauge has maximum 3 and shows the layout value + 1, so stored values 0..2
                // display as 1..3.
                g = new Gauge(Game.getString(34), false, 3, Game.carRatings[carList.getSelectedIndex()][0] + 1);
                recordForm.append(g);
                g = new Gauge(Game.getString(35), false, 3, Game.carRatings[carList.getSelectedIndex()][1] + 1);
                recordForm.append(g);
                g = new Gauge(Game.getString(36), false, 3, Game.carRatings[carList.getSelectedIndex()][2] + 1);
                recordForm.append(g);

                //display the screen
                Game.display.setCurrent(recordForm);
            } // SELECT CAR
            else {

                //select player car
                Game.kartIds[0] = carList.getSelectedIndex();
                //select rival
                do {
                    // kartIds[0] is the player's car. Each opponent is redrawn until it differs
                    // from every car already taken, so all four indexes end up distinct among the
                    // five cars.
                    Game.kartIds[1] = Math.abs(Game.random.nextInt()) % 5;
                } while (Game.kartIds[1] == Game.kartIds[0]);
                //select third and fourth character
                do {
                    Game.kartIds[2] = Math.abs(Game.random.nextInt()) % 5;
                } while (Game.kartIds[2] == Game.kartIds[0] || Game.kartIds[2] == Game.kartIds[1]);
                do {
                    Game.kartIds[3] = Math.abs(Game.random.nextInt()) % 5;
                } while (Game.kartIds[3] == Game.kartIds[0] || Game.kartIds[3] == Game.kartIds[1] || Game.kartIds[3] == Game.kartIds[2]);
                //return to starting screen with a race ready to go
                result = 2;
            }
        } // END CHOOSE CAR
        //RECORDS FORM
        else if (d == recordForm) {
            if (c == backCommand) {
                // RETURN TO PREVIOUS LIST
                Game.display.setCurrent(returnTo);
            }
        } //END RECORDS FORM
    }

    private void showRecords() {
        //reset record form
        int track = levelList.getSelectedIndex();
        returnTo = levelList;

        // Clears whatever the car stats view left in the shared form.
        while (recordForm.size() != 0) {
            recordForm.delete(0);
        }

        //prepare form
        recordForm.setTitle(Game.getString(29 + track));

        //best time represented as m:ss:hh
        int time = Game.bestTimes[track];
        String bestTime = Game.getString(59); // label
        bestTime += ":\n";
        // Time in milliseconds shown as m:ss:hh. For 83450 this gives 1, then 8 % 6 = 2 and 83 %
        // 10 = 3, then 4 and 5, i.e. "1:23:45". Minutes keep only one digit.
        bestTime += ("  " + ((time / 60000) % 10) + ":" + ((time / 10000) % 6) + ((time / 1000) % 10) + ":" + ((time / 100) % 10) + "" + ((time / 10) % 10) + "\n"); // data

        //display who is record holder
        bestTime += ("By:\n  " + Game.driverNames[track] + "\n");

        // append to Form
        recordForm.append(bestTime);
    }

    static List getTrackList(SetupScreen screen) {
        return screen.levelList;
    }

    protected void showNotify() {
        // run() repaints and sleeps only while this flag is set.
        visible = true;
    }

    protected void hideNotify() {
        visible = false;
    }
}
