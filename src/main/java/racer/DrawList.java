/*
 * Keeps drawables in insertion order and paints them in that order, so later additions cover
 * earlier ones; null entries are skipped.
 */
package racer;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class DrawList {
	Vector items = new Vector();
	
	public DrawList() {}
	
	public void add(Drawable item) {
		this.items.addElement(item);
	}
	
	public void draw(Graphics g) {
		Enumeration elements = this.items.elements();
		
		while(elements.hasMoreElements()) {
			Drawable item = (Drawable) elements.nextElement();
			if (item != null) {
				item.draw(g);
			}
		}
		
	}
}
