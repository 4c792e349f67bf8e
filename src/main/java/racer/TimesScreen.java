/*
 * Canvas that shows the stored best lap time and driver name for whichever track is selected in
 * its owning SetupScreen's list. The selected index picks the track title, the time and the name.
 */
package racer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class
TimesScreen
	extends Canvas
	{
	private final SetupScreen owner;

	private
	TimesScreen
		(SetupScreen owner) { this.owner = owner; }

	public void
	paint
		(Graphics g)
		{
		Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font font3 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int x = getWidth()>>1;
		int y;
		int line1 = font1.getHeight();
		int line3 = font3.getHeight();

		// Display best times
		g.setColor(0x00FFFFFF);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.setFont(font1);
		int i = SetupScreen.getTrackList(owner).getSelectedIndex();
		int lap = Game.bestTimes[i];
		y = 20;
		g.drawString(Game.getString(29+i), x, y, Graphics.HCENTER | Graphics.TOP); y += line1<<1;
		g.setFont(font3);
		// Formats milliseconds as M:SS:cc, with the minute digit wrapping at 10. For example,
		// 83450 gives 1:23:45.
		g.drawString(Game.getString(59)+ " " + ((lap/60000)%10) + ":" + ((lap/10000)%6) + ((lap/1000)%10) + ":" + ((lap/100)%10) + ((lap/10)%10), x, y, Graphics.HCENTER | Graphics.TOP); y += line3;
		g.drawString(Game.getString(61)+ " : " + Game.driverNames[i], x, y, Graphics.HCENTER | Graphics.TOP);
		}
	}
