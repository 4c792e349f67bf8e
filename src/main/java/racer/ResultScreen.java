/*
 * Shows a form naming the finished stage and its best time, then blocks in run until a form
 * command or cancel supplies the screen code to return.
 */
package racer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class ResultScreen extends BaseScreen implements CommandListener
{
	Form menu;

	/**
	 * Volatile so that the spin loop in run sees writes made from the command callback or by
	 * cancel; -1 means no result yet.
	 */
	volatile int result = -1;

	public void init()
	{
		result = -1;
		menu = new Form(Game.getString(66));
		menu.append(Game.getString(67) + " " + Game.getString(29 + Game.stage) + "." + "\n" +
			Game.getString(69) + " " + Game.formatTime(Game.bestTimes[Game.stage]));

		menu.addCommand(new Command(Game.getString(45), Command.BACK, 0));
		menu.setCommandListener(this);
	}

	public void release()
	{
	}

	public int run()
	{
		this.repaint();
		Game.display.setCurrent(menu);

		if (Game.musicOn) Game.longSound1.play(1);

		// Spins until commandAction copies Game.nextScreen or cancel sets 7.
		while (result == -1)
			try {
				Thread.yield();
			} catch (Exception e) {}

		return result;
	}

	public void commandAction(Command c, Displayable d)
	{
		// Any command, not only the back command added in init, ends run with whatever
		// Game.nextScreen holds.
		result = Game.nextScreen;
	}

	public void cancel()
	{
		result = 7;
	}

	public void paint(Graphics g)
	{
	}
}
