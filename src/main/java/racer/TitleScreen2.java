/*
 * Runs the title sequence and the menus shown over it. init builds the main list, loads
 * /publisher.png and starts the title music. run then polls result, repainting about every 100 ms
 * while the canvas is shown; it swaps to /logo.png at tick 25 and hands the display to the main
 * list at tick 50. Menu choices arrive on the event thread through commandAction, which sets
 * result and Game.raceMode, toggles and saves options, or opens the help and about forms. run
 * returns once result leaves -1, after which release can drop the UI objects.
 */
package racer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public class TitleScreen2 extends BaseScreen implements CommandListener
{
   /**
    * -1 while the screen is still running; 4 starts a race in Game.raceMode, 7 exits.
    */
   // Volatile: the event thread sets it while run() polls it.
   private volatile int result;
   /**
    * Set by showNotify and hideNotify; run advances its tick count only while this is true.
    */
   private volatile boolean visible;
   private Image logo;
   /**
    * Becomes true at tick 25; until then the soft keys do not skip ahead.
    */
   private boolean ready;
   private Command backCommand;
   private Form aboutForm;
   private Form helpForm;
   private List mainList;
   private List optionsList;
   /**
    * Counts the visible ticks of run, starting at 1.
    */
   private int frameCount;
   
   
   public TitleScreen2()
   {
      super();
      
      visible = false;
      frameCount = 0;
   }
   
   
   public void init()
   {
      result = -1;
      
      // One Back command object is added to the options, help and about screens, and commandAction
      // matches it by identity.
      backCommand = new Command(Game.getString(47), Command.BACK, 2);
      
      // IMPLICIT means that selecting an entry calls commandAction with this list as the
      // Displayable, and the selected index picks the action.
      mainList = new List(Game.getString(70), List.IMPLICIT);
      mainList.append(Game.getString(16), null);
      mainList.append(Game.getString(17), null);
      mainList.append(Game.getString(2), null);
      mainList.append(Game.getString(3), null);
      mainList.setCommandListener(this);
      
      ready = false;
      
      // Load logo
      try
      {
         // If loading fails the exception is ignored, and paint skips a null logo.
         logo = Image.createImage("/publisher.png");
      }
      catch(Exception e) {;}
      
      // Play title music
      if (Game.musicOn)
         Game.titleTheme.play(1);
      
      System.gc();
   }
   
   
   /**
    * Drops menus and images so the collector can reclaim them; init() must rebuild them before
    * the screen is used again.
    */
   public void release()
   {
      logo = null;
      
      backCommand = null;
      mainList = null;
      optionsList = null;
      helpForm = null;
      aboutForm = null;
      
      System.gc();
   }
   
   
   public void paint(Graphics g)
   {
      // The logo is centred: a 100-pixel-wide logo on a 128-pixel-wide screen starts at x = 14.
      if (result == -1) 
      {
         if (logo != null)
            g.drawImage(logo, (getWidth() - logo.getWidth()) >> 1, (getHeight() - logo.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
      }
   }
   
   
   protected void keyPressed(int keyCode)
   {
      switch (keyCode)
      {
         case -11: // Red key
            result = 7;
            break;
         
         case -5: // Middle key
         case -6: // Left key
         case -7: // Right key
            // Once another screen is current, hideNotify stops run's ticks, so the switch at tick
            // 50 does not fire over a menu the player has already reached.
            if (ready) {
               logo = null;
               Game.display.setCurrent(mainList);
            }
            break;
      }
   }
   
   
   public int run()
   {
      frameCount = 1;
      // Loops until the event thread changes result; ticks are counted only while the canvas is
      // shown.
      while (result == -1)
      {
         if (visible)
         {
            repaint();
            
            try
            {
               Thread.sleep(100);
            }
            catch (Exception e) { ; }
            
            frameCount ++;
            // The count starts at 1, so tick 25 comes after 24 sleeps, about 2.4 s of visible
            // time, and tick 50 comes about 2.5 s later.
            if (frameCount == 25) {
               ready = true;
               
               try
               {
                  // Clearing the field first lets the old image be reclaimed before the new one is
                  // loaded.
                  logo = null;
                  logo = Image.createImage("/logo.png");
               }
               catch(Exception e) { ; }
            } else if (frameCount == 50) {
            	logo = null;
            	Game.display.setCurrent(mainList);
            }
         }
      }
      
      // result is no longer -1 here, so this repaint draws no logo.
      repaint();
      return result;
   }
   
   
   /**
    * Lets outside code end run with the exit result.
    */
   public void cancel()
   {
      result = 7;
   }
   
   
   /**
    * All the lists and forms share this listener, so it dispatches on which one raised the
    * command.
    */
   public void commandAction(Command c, Displayable d)
   {
      int i;
      
      if (d == mainList)
      {
         if (c == backCommand)
         {
            Game.display.setCurrent(this);
            return;
         }
         
         switch (mainList.getSelectedIndex())
         {
            // Both race entries put this canvas back on screen before run returns; they differ
            // only in setting raceMode to 0 or 1.
            case 0:
               result = 4;
               Game.raceMode = 0;
               Game.display.setCurrent(this);
               break;
            
            case 1:
               result = 4;
               Game.raceMode = 1;
               Game.display.setCurrent(this);
               break;
            
            case 2: // Options
               // Rebuilt on each visit so the music and vibration labels match the current flags.
               optionsList = new List(Game.getString(2), List.IMPLICIT);
               optionsList.append(Game.getString(6), null);
               optionsList.append(Game.getString(Game.musicOn ? 12 : 13), null);
               optionsList.append(Game.getString(Game.vibrationOn ? 14 : 15), null);
               optionsList.append(Game.getString(54), null);
               
               optionsList.addCommand(backCommand);
               optionsList.setCommandListener(this);
               Game.display.setCurrent(optionsList);
               break;
            
            case 3: // Exit
               result = 7;
               Game.display.setCurrent(this);
               break;
         }
      } else if (d == optionsList) {
         if (c == backCommand)
         {
            Game.display.setCurrent(mainList);
            optionsList = null;
            return;
         }
         
         // i keeps the selected index so that set() can replace that entry's label in place.
         switch (i = optionsList.getSelectedIndex())
         {
            case 0: // Help
               helpForm = new Form(Game.getString(10));
               try
               {
                  helpForm.append(Game.getString(71) + "\n");
                  helpForm.append(Image.createImage("/turbo.png"));
                  helpForm.append("  " + Game.getString(72) + "\n");
                  helpForm.append(Image.createImage("/gum.png"));
                  helpForm.append("  " + Game.getString(73) + "\n");
                  helpForm.append(Image.createImage("/egg.png"));
                  helpForm.append("  " + Game.getString(74) + "\n\n");
                  helpForm.append(Game.getString(75));
               }
               catch(Exception e) { ; }
               
               helpForm.addCommand(backCommand);
               helpForm.setCommandListener(this);
               Game.display.setCurrent(helpForm);
               break;
            
            case 1: // Music
               Game.musicOn = !Game.musicOn;
               optionsList.set(i, Game.getString(Game.musicOn ? 12 : 13), null);
               // Each toggle saves at once, writing the full record including names and times.
               Game.saveSettings("MHKR-Data");
               break;
            
            case 2: // Vibration
               Game.vibrationOn = !Game.vibrationOn;
               optionsList.set(i, Game.getString(Game.vibrationOn ? 14 : 15), null);
               Game.saveSettings("MHKR-Data");
               break;
            
            case 3: // About
               aboutForm = new Form(Game.getString(54));
               aboutForm.append(new StringItem("", Game.getString(55)));
               
               aboutForm.addCommand(backCommand);
               aboutForm.setCommandListener(this);
               Game.display.setCurrent(aboutForm);
               break;
         }
      } else if (d == aboutForm) {
         if (c == backCommand)
         {
            Game.display.setCurrent(optionsList);
            // Dropping the form lets it be reclaimed; a later visit builds a new one.
            aboutForm = null;
            return;
         }
      } else if (d == helpForm) {
         if (c == backCommand)
         {
            Game.display.setCurrent(optionsList);
            helpForm = null;
            return;
         }
      }
   }
   
   
   protected void showNotify()
   {
      visible = true;
   }
   
   
   protected void hideNotify()
   {
      visible = false;
   }
}
