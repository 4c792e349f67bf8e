/*
 * Reads the current stage's track through Game.trackLoader one step at a time, repainting after
 * each step. It then waits for a key before returning 3, or returns 7 at once if opening the track
 * yields 0.
 */
package racer;

import javax.microedition.lcdui.Graphics;

public class LoadScreen extends BaseScreen
{
	private int progress = -1;
	private int total = -1;
	private boolean ready;
	private boolean waitingForKey;

	protected void keyPressed(int keyCode)
	{
		// The four key codes -1 to -4 are ignored, so only other keys end the wait, and only after
		// loading has set ready.
		if (keyCode == -2 || keyCode == -1 || keyCode == -3 || keyCode == -4)
			return; 

		if (ready)
			waitingForKey = false;
	}

	public void paint(Graphics g)
	{
		drawFrame(g, progress, total, ready);
	}

	public void init()
	{
		progress = -1;
		total = -1;
	}

	public void release()
	{
	}

	public int run()
	{
		total = 0;
		ready = false;
		repaint();

		total = Game.trackLoader.open(Game.trackFiles[Game.stage]);
		if (total == 0) 
			return 7;

		progress = 0;

		this.repaint();
		while (Game.trackLoader.readNext() > 0)
		{
			Thread.yield();
			progress++;
			this.repaint();
			this.serviceRepaints();
		}

		ready = true;
		waitingForKey = true;

		while (waitingForKey)
		{
			Thread.yield();
			this.repaint();
			this.serviceRepaints();
		}

		if (Game.musicOn) Game.menuSelect.play(1);

		try {
			Thread.sleep(100);
		} catch (Exception e) {}

		System.gc();

		return 3;
	}

	public void cancel()
	{
	}
}
