package racer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public class ResultScreen extends BaseScreen implements CommandListener
{
	Form menu;

	int result = -1;

	/**
	 * Rebuilds the form on each entry and resets result, so run waits for a new command.
	 */
	public void init()
	{
		result = -1;
		menu = new Form(Game.text(66));
		menu.append(Game.text(67) + " " + Game.text(29 + Game.selectedTrack) + "." + "\n" +
			Game.text(69) + " " + Game.formatTime(Game.bestTimes[Game.selectedTrack]));

		menu.addCommand(new Command(Game.text(45), Command.BACK, 0));
		menu.setCommandListener(this);
	}

	public void release()
	{
	}

	public int run()
	{
		this.repaint();
		Game.display.setCurrent(menu);

		if (Game.soundOn) Game.resultMusic.play(1);

		// Spins until commandAction copies Game.resultAction or cancel sets 7.
		while (result == -1)
			try {
				Thread.yield();
			} catch (Exception e) {}

		return result;
	}

	public void commandAction(Command c, Displayable d)
	{
		result = Game.resultAction;
	}

	public void cancel()
	{
		result = 7;
	}

	public void paint(Graphics g)
	{
	}
}
