/*
 * Shows a form with the current stage name and its best time, plays music if enabled, then spins
 * until a choice arrives and returns it.
 */
package racer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseScreen implements CommandListener {
   Form menu;
   int choice;
   
   public MenuScreen () {
      this.choice = -1;
   }
   
   public void init () {
      this.choice = -1;
      menu = new Form(Game.getString(66));
      menu.append(Game.getString(67) + " " + Game.getString(29 + Game.stage) + "." + "\n" + Game.getString(69) + " " + Game.formatTime(Game.bestTimes[Game.stage]));
      menu.addCommand(new Command(Game.getString(45), Command.BACK, 0));
      menu.setCommandListener(this);
   }
   
   public void paint (Graphics g) {
   }
   
   public void release () {
   }
   
   public int run () {
      repaint();
      Game.display.setCurrent(menu);
      if (Game.musicOn)
         Game.longSound1.play(1);
      // -1 means no choice yet; commandAction sets Game.nextScreen and cancel sets 7, and either
      // ends this loop.
      while (this.choice == -1) {
         try {
            Thread.yield();
         } catch (Exception e) { }
      }
      return this.choice;
   }
   
   public void commandAction (Command c, Displayable d) {
      // Any command, whatever c is, picks the same next screen.
      this.choice = Game.nextScreen;
   }
   
   public void cancel () {
      this.choice = 7;
   }
}
