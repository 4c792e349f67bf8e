/*
 * Shows the outcome of a finished race and waits for a single key press to choose the next screen.
 * init() decides from Game.stage and Game.rankPosition whether play may go on. It may also raise
 * and save the unlock level, then plays a sound. paint() draws the message and a fading prompt,
 * and run() repaints until keyPressed() or cancel() sets result, then returns that code. Core maps
 * the code to the next screen: 1 to the title, 2 to loading and 7 to exit.
 */
package racer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//////////////////////////////////////////////////////////////////////////////
// INTRO SCREEN CLASS
//////////////////////////////////////////////////////////////////////////////

public class IntroScreen extends BaseScreen
	{
	
	//////////////////////////////////////////////////////////////////////////
	// MEMBERS
	//////////////////////////////////////////////////////////////////////////
	
	int result = -1;
	/**
	 * Set once by init(). It decides both how a key press is answered and which message paint()
	 * draws.
	 */
	private boolean canContinue;
	/**
	 * True only when this visit raised the unlock level, so paint() adds the three extra lines.
	 */
	private boolean trackUnlocked;
	/**
	 * Static, so the prompt's grey level carries over from one IntroScreen to the next instead of
	 * restarting at 32.
	 */
	private static int fadeLevel = 32;
	
	//////////////////////////////////////////////////////////////////////////
	// CONSTRUCTION AND DESTRUCTION
	//////////////////////////////////////////////////////////////////////////

	public void
	init ()
		{
		// Initialise
		result = -1;
		canContinue = false;
		trackUnlocked = false;
		// Tracks 0..2 need a top-three place to continue, and tracks 3 and 4 need first. A win on
		// track 4 also raises the unlock level, up to 2, and saves it.
		switch (Game.stage)
			{
			case 4:
			if (Game.rankPosition == 0)
				{
				canContinue = true;
				if (Game.unlockLevel < 2)
					{
					Game.unlockLevel++;
					Game.saveSettings("MHKR-Data");
					trackUnlocked = true;
					}
				}
				break;

			case 3:
			if (Game.rankPosition == 0) canContinue = true; break;

			case 0: case 1: case 2:
			if (Game.rankPosition < 3) canContinue = true; break;
			}

		// Play results
		if (canContinue)
			{
			// Track complete
			if (Game.musicOn) { Game.longSound2.play(1); return; }
			}
		// With music on, this is reached only when the player may not continue, because the
		// success branch returns first.
		if (Game.musicOn) Game.noGood.play(1);
		}
		
	public void
	release ()
		{
		}
	
	//////////////////////////////////////////////////////////////////////////
	// INPUT HANDLERS
	//////////////////////////////////////////////////////////////////////////
	
	protected void
	keyPressed
		(int keyCode)
		{
		// Ignore these raw key codes, and any key once a result is chosen
		if ((result != -1) || (keyCode == -2) || (keyCode == -1) || (keyCode == -3) || (keyCode == -4))
			{
			return;
			}

		// A qualifying result on stage 4 ends the run at the title screen. Earlier stages advance
		// Game.stage before the loading screen starts the next track.
		if (canContinue)
			{
			if (Game.stage == 4)
				{
				result = 1;
				if (Game.musicOn) Game.menuMove.play(1);
				}
			else
				{
				// Update track pointer and select game
				Game.stage++;
				result = 2;
				if (Game.musicOn) Game.goOn.play(1);
				}
			}
		else
			{
			// A failed result always goes back to the title, code 1.
			result = 1;
			if (Game.musicOn) Game.menuMove.play(1);
			}
		}
	
	
	//////////////////////////////////////////////////////////////////////////
	// RENDER METHOD
	//////////////////////////////////////////////////////////////////////////

	public int
	run ()
		{
		repaint();

		// Busy-waits on result, which the key handler or cancel() sets. Each pass repaints, so the
		// prompt keeps fading.
		while (result == -1)
			{
			try
				{
				repaint();
	    		serviceRepaints();
				Thread.yield();
				}
			catch (Exception e) { }
			}

		return(result);
		}

	public void
	cancel()
		{
		// Code 7 makes Core drop the screen and end the MIDlet once run() returns.
		result = 7;
		}

	public void
	paint
		(Graphics g)
		{
		// Nothing is drawn after a choice is made, so the last frame stays until Core shows the
		// next screen.
		if (result != -1) return;

		Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font font3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// Draw results message
		int line = font1.getHeight();
		int x = getWidth()>>1;
		// Starts four medium-font lines above the middle so the message block sits roughly
		// centred.
		int y = (getHeight()>>1) - (line<<2);
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0x00000000);
		if (canContinue)
			{
			if (trackUnlocked)
				{
				g.setFont(font2); g.drawString(Game.getString(37), x, y, Graphics.HCENTER | Graphics.TOP); y += line<<1;
				// Rank strings run from 23 to 26, one for each finishing place from 0 to 3.
				g.setFont(font1); g.drawString(Game.getString(23+Game.rankPosition), x, y, Graphics.HCENTER | Graphics.TOP); y += line;
				g.drawString(Game.getString(39), x, y, Graphics.HCENTER | Graphics.TOP); y += line;
				g.drawString(Game.getString(40), x, y, Graphics.HCENTER | Graphics.TOP); y += line;
				g.drawString(Game.getString(41), x, y, Graphics.HCENTER | Graphics.TOP); y += line;
				}
			else
				{
				g.setFont(font2); g.drawString(Game.getString(37), x, y, Graphics.HCENTER | Graphics.TOP); y += line<<1;
				g.setFont(font1); g.drawString(Game.getString(23+Game.rankPosition), x, y, Graphics.HCENTER | Graphics.TOP); y += line;
				}
			}
		else
			{
			g.setFont(font2); g.drawString(Game.getString(38), x, y, Graphics.HCENTER | Graphics.TOP); y += line<<1;
			g.setFont(font1); g.drawString(Game.getString(23+Game.rankPosition), x, y, Graphics.HCENTER | Graphics.TOP); y += line;
			// Picks between two messages along the same split init() uses: stages below 3 versus
			// the last two.
			g.drawString((Game.stage < 3) ? Game.getString(28) : Game.getString(27), x, y, Graphics.HCENTER | Graphics.TOP); y += line;
			}

		// Show return prompt
		int save = g.getColor();
		// Lowers the grey by 8 each frame and wraps to white after black: 32, 24, 16, 8, 0, then
		// 255, 247 and so on.
		fadeLevel-=8; if (fadeLevel < 0) fadeLevel = 255;
		g.setColor(fadeLevel,fadeLevel,fadeLevel);
		g.setFont(font3);
		y = getHeight() - font3.getHeight()*3;
		g.drawString(Game.getString(63), x, y, Graphics.HCENTER | Graphics.TOP); y += font3.getHeight();
		g.drawString(Game.getString(65), x, y, Graphics.HCENTER | Graphics.TOP);
		g.setColor(save);
		}

	}
