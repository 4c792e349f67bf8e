/*
 * Shows a loading status screen for the current stage, reads the stage's track data piece by
 * piece, then blinks a prompt until a key is pressed. run drives everything on the caller's
 * thread: each step updates fields, then repaint and serviceRepaints make paint redraw the status
 * text from Game's current stage, kart and best time. keyPressed only sets a flag that ends the
 * wait loop. run returns 7 if open returns 0 and 3 after the key press.
 */
package racer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScreen extends BaseScreen {
   /**
    * Stays -1 until a track file opens, then counts each readNext call that returned a positive
    * value.
    */
   private int progress = -1;
   private int ticks;
   private int result;
   
   private boolean finished;
   private boolean loaded;
   
   public LoadingScreen () {
      this.result = -1;
   }
   
   public void drawStatus (Graphics g, int progress, int result) {
      String s;
      Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      Font big = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 96, 65);
      g.setColor(0);
      s = Game.getString(59) + " " + Game.formatTime(Game.bestTimes[Game.stage]);
      if (Game.raceMode == 0) {
         g.setFont(small);
         g.drawString(s, 48, 10, Graphics.TOP | Graphics.HCENTER);
         g.drawString(Game.getString(76 + Game.kartIds[0]), 48, 32, Graphics.TOP | Graphics.HCENTER);
         g.setFont(big);
         g.drawString(Game.getString(29 + Game.stage), 48, 0, Graphics.TOP | Graphics.HCENTER);
         g.drawString(Game.getString(22), 48, 22, Graphics.TOP | Graphics.HCENTER);
         g.drawString(Game.stage < 3 ? Game.getString(28) : Game.getString(27), 48, 44, Graphics.TOP | Graphics.HCENTER);
      } else {
         g.setFont(small);
         g.drawString(s, 48, 16, Graphics.TOP | Graphics.HCENTER);
         g.drawString(Game.getString(76 + Game.kartIds[0]), 48, 40, Graphics.TOP | Graphics.HCENTER);
         g.setFont(big);
         g.drawString(Game.getString(29 + Game.stage), 48, 6, Graphics.TOP | Graphics.HCENTER);
         g.drawString(Game.getString(22), 48, 30, Graphics.TOP | Graphics.HCENTER);
      }
      System.gc();
   }
   
   public void paint (Graphics g) {
      Font sf;
      drawStatus(g, this.progress, this.result);
      // On the white background a white prompt is invisible, so flipping the colour each tick
      // makes it blink: shown on even ticks, hidden on odd ones, 100 ms each.
      if ((this.ticks & 1) == 1)
         g.setColor(0xFFFFFF);
      else
         g.setColor(0);
      sf = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      g.setFont(sf);
      // The prompt sits in the bottom-right corner.
      g.drawString(Game.getString(45), 96, 65 - sf.getHeight(), Graphics.TOP | Graphics.RIGHT);
   }

   public void init () {
      this.progress = -1;
      this.result = -1;
      this.finished = false;
   }
   
   public void release () {
   }
   
   public int run () {
      this.result = 0;
      repaint();
      this.result = Game.trackLoader.open(Game.trackFiles[Game.stage]);
      if (this.result == 0) {
         return 7;
      } else {
         this.progress = 0;
         repaint();
         this.loaded = false;
         while (Game.trackLoader.readNext() > 0) {
            progress++;
            repaint();
            serviceRepaints();
         }
         // Cleared only after loading, so key presses made while the track was being read do not
         // skip the prompt.
         this.finished = false;
         this.loaded = true;
         // Blink the prompt until a key is pressed.
         try {
            while (!this.finished) {
               this.ticks++;
               repaint();
               serviceRepaints();
               Thread.sleep(100L);
            }
         } catch (Exception e) { }
         System.gc();
         return 3;
      }
   }

   public void cancel () {
   }

   protected void keyPressed(int key) {
      this.finished = true;
   }
}
