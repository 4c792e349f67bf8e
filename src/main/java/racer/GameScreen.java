package racer;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Race screen. state stays -1 while racing; 1 means quit, 5 race finished, 6 new best time, 7
 * stopped from outside.
 */
public class GameScreen extends BaseScreen implements CommandListener {

    private Command backCommand;

    private List mainMenu;
    private List settingsMenu;
    private Form helpForm;
    private Form aboutForm;

    // Volatile: the event thread sets it while run() polls it.
    private volatile int state;
    private boolean keyHeld;
    private int lastKey;
    private boolean released;
    private int holdFrames;
    private int startCameraX;
    private int startCameraY;

    private volatile boolean running;
    private boolean paused;

    private short[] banners;

    private int frameCount;
    private int pauseFrames;

    public RaceTrack world;

    public void init() {
        //start collecting any garbage
        System.gc();

        state = -1;
        keyHeld = false;
        released = false;
        holdFrames = 0;

        //initial camera values
        startCameraX = 64 * 4;
        // Starting camera values 256 and 300.
        startCameraY = 75 * 4;

        //create new world
        world = new RaceTrack();

        //set initial camera position
        world.cameraX = startCameraX;
        world.cameraY = startCameraY;

        //start the game
        paused = false;
        running = true;
        //set initial count in frames
        frameCount = 0;
        //reset pause frame counter
        pauseFrames = 0;
        //update world once
        world.update();

        //load images used
        banners = Game.loader.tableByName("paused");

        //create back command
        backCommand = new Command(Game.getString(47), Command.BACK, 1);

        //create main menu list
        mainMenu = new List(Game.getString(2), List.IMPLICIT);
        mainMenu.append(Game.getString(2), null);
        mainMenu.append(Game.getString(3), null);
        mainMenu.addCommand(backCommand);
        mainMenu.setCommandListener(this);

    }

    public void release() {
        //clean up world
        world.release();
        world = null;

        //remove externally loaded images
        banners = null;

        //free command back
        backCommand = null;
        //main menu
        mainMenu = null;
        //settings and forms
        settingsMenu = null;
        helpForm = null;
        aboutForm = null;

        //free any memory
        System.gc();
        //remove any other items
        Game.trackLoader.release();
        //free more memory
        System.gc();
    }

    public void paint(Graphics g) {
        if (state == -1 && world != null) {
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);

            // world.draw runs first so the overlays below are drawn on top.
            world.draw(g);

            if (banners != null) {

                //if the game is paused
                if (paused) {
                    //flash the pause icon (by blinking it every few frames)
                    if ((pauseFrames & 7) < 6) {
                        // Each 24x24 frame is 576 shorts (8 * 12 * 6), so frame k starts at 576 *
                        // k. Frame 0 is the paused icon.
                        dg.drawPixels(banners,
                                true,
                                0, // PAUSED
                                24,
                                (this.getWidth() - 24) >> 1,
                                24,
                                24,
                                24,
                                0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB
                                );
                    }
                } else {
                    // countdown frames from game start
                    if (frameCount < 7) {
                        dg.drawPixels(banners,
                                true,
                                8 * 12 * 6,
                                24,
                                (this.getWidth() - 24) >> 1,
                                24,
                                24,
                                24,
                                0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB
                                );
                    } else if (frameCount < 14) {
                        dg.drawPixels(banners,
                                true,
                                8 * 12 * 12,
                                24,
                                (this.getWidth() - 24) >> 1,
                                24,
                                24,
                                24,
                                0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB
                                );
                    }
                    else if (frameCount < 21) {
                        dg.drawPixels(banners,
                                true,
                                8 * 12 * 18,
                                24,
                                (this.getWidth() - 24) >> 1,
                                24,
                                24,
                                24,
                                0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB
                                );
                    }
                    else if (frameCount < 35) {
                        dg.drawPixels(banners,
                                true,
                                8 * 12 * 24,
                                24,
                                (this.getWidth() - 24) >> 1,
                                24,
                                24,
                                24,
                                0,
                                DirectGraphics.TYPE_USHORT_4444_ARGB
                                );
                    }
                    else if (world.recordFlash > 0) {
                        // Counted down once per paint, so the flash length depends on the number
                        // of paints. It is visible while (recordFlash & 7) < 4.
                        world.recordFlash--;
                        //flash the text
                        if ((world.recordFlash & 7) < 4) {
                            dg.drawPixels(banners,
                                    true,
                                    (8 * 12) * 30,
                                    24,
                                    (this.getWidth() - 24) >> 1,
                                    24,
                                    24,
                                    24,
                                    0,
                                    DirectGraphics.TYPE_USHORT_4444_ARGB
                                    );
                        }
                    } // UNPAUSED
                } // PAUSED
            }
        }
        System.gc();
    }

    public int run() {

        // 1000 / 7 = 142 ms per frame, so 7 frames add 994 ms of race time.
        final int DELTA_TIME = 1000 / 7;
        long lastTime, //time in milliseconds from last frame
                nextTime; //the time when next frame should occur

        lastTime = System.currentTimeMillis();
        nextTime = lastTime + DELTA_TIME;

        //Game Loop
        //first initialization is done in init()
        while (state == -1) {

            if (this.running) {     // PAUSED OR RUNNING

                if (!paused) {     // ONLY UPDATE IF NOT PAUSED

                    // Column 0 of carSettings drives the player; AI karts use column 3.
                    int playerThrottle = Game.carSettings[Game.kartIds[0]][0];
                    int playerDrag = 256;
                    int playerSteer = 0;

                    //set defaults from key states
                    if (keyHeld) { //see if any move key is down
                        // Each group mixes device key codes with Canvas.KEY_NUM codes.
                        switch (lastKey) {
                            case -62:
                            case -4:
                            case KEY_NUM6:
                                playerSteer = 16;
                                break;
                            case -61:
                            case -3:
                            case KEY_NUM4:
                                playerSteer = -16;
                                break;
                            case -60:
                            case -2:
                            case KEY_NUM8:
                                playerThrottle = 0;
                                // Braking drops throttle and keeps 192/256 = 75% of speed per
                                // frame.
                                playerDrag = 192;
                                break;
                            case -59:
                            case -5:
                            case -1:
                            case KEY_NUM2:
                            case KEY_NUM5:
                                world.karts[0].applyItem();
                                break;
                            case KEY_NUM7:
                                playerThrottle = 0;
                                // Keys 7 and 9 brake lightly (240/256, about 94%) while steering.
                                playerDrag = 192 + 48;
                                playerSteer = -16;
                                break;
                            case KEY_NUM9:
                                playerThrottle = 0;
                                playerDrag = 192 + 48;
                                playerSteer = 16;
                                break;
                        }
                    }

                    // The countdown fires on frames 0, 7, 14 and 21, one second apart at this
                    // frame rate.
                    if (frameCount == 0) { // THREE
                        if (Game.musicOn) {
                            Game.countdown.play(1);
                        }

                        // VIBRATION SHAKER
                        Game.vibrate(25, 50);
                    } else if (frameCount == 7) { // TWO
                        if (Game.musicOn) {
                            Game.countdown.play(1);
                        }

                        // VIBRATION SHAKER
                        Game.vibrate(25, 50);
                    } else if (frameCount == 14) { // ONE
                        if (Game.musicOn) {
                            Game.countdown.play(1);
                        }

                        // VIBRATION SHAKER
                        Game.vibrate(25, 50);
                    } else if (frameCount == 21) { // GO

                        if (Game.musicOn) {
                            Game.go.play(1);
                        }

                        // VIBRATION SHAKER
                        Game.vibrate(50, 50);
                    }

                    //cars move after the countdown
                    if (frameCount > 21) {
                        //update car physics and collision detection
                        world.karts[0].update(playerThrottle, playerDrag, playerSteer);
                        world.karts[1].update(Game.carSettings[Game.kartIds[1]][3], 256, 0);
                        world.karts[2].update(Game.carSettings[Game.kartIds[2]][3], 256, 0);
                        world.karts[3].update(Game.carSettings[Game.kartIds[3]][3], 256, 0);
                        //increment race time
                        world.raceTime += DELTA_TIME;
                        world.lapTime += DELTA_TIME;
                    }

                    world.update();

                    //end the race some frames after all cars finished
                    if (world.placeCount >= 4) {
                        world.placeCount++;
                        if (world.placeCount >= 10) {
                            state = 5;
                        }
                    }

                    //next frame
                    frameCount++;
                } else {
                    //increase the frame count
                    pauseFrames++;
                }

                //force an immediate repaint of the game canvas
                repaint();
                serviceRepaints();

                // FPS CALCULATED
                long previousTime = lastTime;
                lastTime = System.currentTimeMillis();
                // Guards against division by zero when both timestamps are equal. 143 ms gives 6.
                if (previousTime != lastTime) {
                    Game.framesPerSecond = 1000 / (int) (lastTime - previousTime);
                }

                // WAIT FOR NEXT FRAME
                try {
                    // When ahead, sleep until the planned time. When behind, restart the schedule
                    // from now, so missed frames are not run in a burst.
                    if (nextTime > lastTime) {
                        synchronized (this) {
                            Thread.sleep(nextTime - lastTime);
                            nextTime += DELTA_TIME;
                        }
                    } else {
                        Thread.yield();
                        nextTime = lastTime + DELTA_TIME;
                    }
                } catch (InterruptedException e) {
                    //continue on
                }
                lastTime = System.currentTimeMillis();

                //check for key state changes
                if (released) {
                    released = false;
                    keyHeld = false;
                } else {
                    if (keyHeld) {
                        holdFrames++;
                    }
                }
            }
        } //game loop (while)


        //reflect state in the view
        repaint();

        //high score check, if time is better than last save it
        if (state != 7 && world.bestTime < Game.bestTimes[Game.stage]) {
            Game.driverNames[Game.stage] = Game.playerName;
            Game.bestTimes[Game.stage] = world.bestTime;
            Game.saveSettings("MHKR-Data");
            Game.nextScreen = state;
            state = 6;
        }

        return state;
    }

    public void cancel() {
        //exit this scene
        state = 7;
    }

    protected void keyPressed(int keyCode) {

        // -11 ends the race; -7 and -6 open the menu. Any other key becomes the held key.
        switch (keyCode) {
            case -11:
                // END CURRENT GAME
                state = 1;
                break;

            case -7:
            case -6:
                // MAINMENU
                Game.display.setCurrent(mainMenu);
                break;
            default:
                //record the last key press
                keyHeld = true;
                released = false; //continue to monitor for a key up
                lastKey = keyCode;
                holdFrames = 0;
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        // Any release clears the held key after the next frame, whichever key it was.
        released = true;
    }

    protected void showNotify() {
        // GO
        this.running = true;
    }

    protected void hideNotify() {
        // PAUSE
        this.running = false;
    }

    public void commandAction(Command c, Displayable d) {

        //MAIN MENU
        if (d == mainMenu) {

            // BACK
            if (c == backCommand) {

                //return from menu
                Game.display.setCurrent(this);
            } // MAIN MENU
            else {
                //handle menu
                switch (mainMenu.getSelectedIndex()) {

                    case 0: //OPTIONS
                        // Rebuilt each time so the music and vibration labels match the current
                        // flags.
                        settingsMenu = new List(Game.getString(2), List.IMPLICIT);
                        settingsMenu.append(Game.getString(6), null);
                        settingsMenu.append(Game.getString(Game.musicOn ? 12 : 13), null);
                        settingsMenu.append(Game.getString(Game.vibrationOn ? 14 : 15), null);
                        settingsMenu.append(Game.getString(54), null);
                        settingsMenu.addCommand(backCommand);
                        settingsMenu.setCommandListener(this);
                        Game.display.setCurrent(settingsMenu);
                        break;

                    case 1: //QUIT
                        //CURRENT GAME
                        state = 1;
                        //return
                        Game.display.setCurrent(this);
                        break;
                }
            } //END MAIN MENU

            //HELP FORM
        } else if (d == helpForm) {

            // BACK
            if (c == backCommand) {
                //return to menu
                Game.display.setCurrent(settingsMenu);
                //lose the form
                helpForm = null;
            }

            //ABOUT FORM
        } else if (d == aboutForm) {

            // BACK // SETTINGS MENU
            if (c == backCommand) {
                //return to menu
                Game.display.setCurrent(settingsMenu);
                //lose the form
                aboutForm = null;
            }

            //OPTIONS LIST
        } else if (d == settingsMenu) {

            // BACK
            if (c == backCommand) {
                Game.display.setCurrent(mainMenu);
                //lose the form
                settingsMenu = null;
            } // LIST OPTIONS
            else {
                int  s = settingsMenu.getSelectedIndex();

                //apply option

                switch (s) {

                    case 0: // HELP FORM
                        helpForm = new Form(Game.getString(10));
                        try {
                            // Image loads can throw. Any failure leaves the form partly filled,
                            // but it is still shown.
                            helpForm.append(Game.getString(71)+"\n");
                            helpForm.append(Image.createImage("/turbo.png"));
                            helpForm.append("  "+Game.getString(72)+"\n");
                            helpForm.append(Image.createImage("/gum.png"));
                            helpForm.append("  "+Game.getString(73)+"\n");
                            helpForm.append(Image.createImage("/egg.png"));
                            helpForm.append("  "+Game.getString(74)+"\n\n");
                            helpForm.append(Game.getString(75));
                        } catch (Exception e) {
                        }
                        //add back command
                        helpForm.addCommand(backCommand);
                        //event listening
                        helpForm.setCommandListener(this);

                        Game.display.setCurrent(helpForm);
                        break;

                    case 1: // MUSIC OPTION
                        Game.musicOn = !Game.musicOn ;

                        //update list
                        settingsMenu.set(s, Game.getString(Game.musicOn ? 12 : 13), null);

                        //save to persistent data
                        Game.saveSettings("MHKR-Data");

                        break;

                    case 2: // VIBRATION OPTION
                        Game.vibrationOn = !Game.vibrationOn ;

                        //update list
                        settingsMenu.set(s, Game.getString(Game.vibrationOn ? 14 : 15), null);

                        //save to persistent data
                        Game.saveSettings("MHKR-Data");

                        break;

                    case 3: // ABOUT FORM
                        aboutForm = new Form(Game.getString(54));
                        StringItem aboutText = new StringItem("", Game.getString(55));
                        aboutForm.append(aboutText);

                        //add back command
                        aboutForm.addCommand(backCommand);
                        //event listener
                        aboutForm.setCommandListener(this);

                        Game.display.setCurrent(aboutForm);
                        break;
                }
            }
        } //END OPTION MENU
    }
}
