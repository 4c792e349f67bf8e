/*
 * Abstract base for objects that paint themselves onto an LCDUI Graphics context.
 */
package racer;

import javax.microedition.lcdui.Graphics;

abstract class Drawable {

    /**
     * Each subclass supplies its own painting; this type defines no state.
     */
    abstract public void draw(Graphics g);
}
