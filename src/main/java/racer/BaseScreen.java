/*
 * Base for the game's full-screen canvases: subclasses implement a lifecycle of init, run and
 * release, plus cancel, and share drawFrame. drawFrame paints a white screen with centred text
 * about the current stage, built from Game's strings, best times and driver names. When the caller
 * passes ready, it also paints two small-font prompt lines at the bottom. Their grey level steps
 * on each paint call through a static counter shared by all screens.
 */
package racer;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

abstract class BaseScreen extends FullCanvas
{
	public abstract void init();
	public abstract void release();
	/**
	 * run blocks and returns an int that the caller acts on; in the subclasses here it is 3 or 7
	 * from LoadScreen, and Game.nextScreen or 7 from ResultScreen.
	 */
	public abstract int run();

	public abstract void cancel();

	protected void drawFrame(Graphics g, int progress, int total, boolean ready)
	{
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font fb = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font fd = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
		//ITEMS TO BE BROUGHT ON SCREEN
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0);
	
		int originx = (this.getWidth() >> 1);
		int fontHeight = f.getHeight();
		// The default layout starts the text block four lines above the centre, e.g. height 208
		// with 16-pixel lines gives 104 - 64 = 40.
		int originy = ((this.getHeight()) >> 1) - (fontHeight << 2);
	
		String bestTime;
	
		bestTime = Game.getString(59) + " " + Game.formatTime(Game.bestTimes[Game.stage]);
		String recordHolder = Game.getString(61) + " " + Game.driverNames[Game.stage];
	
		// Mode 0 starts at the top and adds one extra line, chosen by whether the stage index is
		// below 3.
		if (Game.raceMode == 0)
		{
			// this layout starts at the top of the screen
			originy = 0;

			g.setFont(fb);
			g.drawString(Game.getString(29 + Game.stage), originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += fontHeight;
	
			g.setFont(fb);
			g.drawString(Game.getString(76 + Game.kartIds[0]), originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += fontHeight+4;
	
			g.setFont(f);
			g.drawString((Game.stage < 3) ? Game.getString(28) : Game.getString(27), originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += (fontHeight+fontHeight);
	
			g.drawString(bestTime, originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += fontHeight;
	
			g.drawString(recordHolder, originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += fontHeight;
		}
		else
		{
			g.setFont(fb);
			g.drawString(Game.getString(29 + Game.stage), originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += fontHeight;
	
			g.setFont(fb);
			g.drawString(Game.getString(76 + Game.kartIds[0]), originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += (fontHeight+fontHeight);
	
			g.setFont(f);
			g.drawString(bestTime, originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += fontHeight;
	
			g.drawString(recordHolder, originx, originy, Graphics.TOP | Graphics.HCENTER);
			originy += fontHeight;
		}

		if (ready)
		{
			int color = g.getColor();
			g.setColor(255, 255, 255);
			g.fillRect(0, originy, this.getWidth(), this.getHeight() - originy + 1);

			// Each call darkens the prompt by 8, and below 0 it jumps back to 255, so from the
			// start value 32 it reads 24, 16, 8, 0, then 255, 247 and so on.
			fadeLevel -= 8;
			if (fadeLevel < 0) fadeLevel = 255;

			g.setColor(fadeLevel, fadeLevel, fadeLevel);
			g.setFont(fd);
			g.drawString(Game.getString(62), originx, this.getHeight() - (fd.getHeight() + fd.getHeight()), Graphics.TOP | Graphics.HCENTER);
			g.drawString(Game.getString(64), originx, this.getHeight() - fd.getHeight(), Graphics.TOP | Graphics.HCENTER);
			g.setColor(color);
		}

		System.gc();
	}

	private static int fadeLevel = 32;
}
