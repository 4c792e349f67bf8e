/*
 * Moves a layer by a fixed velocity for a counted number of steps, keeping position in 1/256-pixel
 * units, then parks it at (-8, -8).
 */
package racer;

class Mover {
   public Car owner;
   public PixelLayer view;
   public int x;
   public int y;
   public int dx;
   public int dy;
   public int ticks;
   
   public Mover (PixelLayer view) {
      this.owner = null;
      this.view = view;
      this.x = 0;
      this.y = 0;
      this.dx = 0;
      this.dy = 0;
      this.ticks = 0;
   }
   
   public void step (int offX, int offY) {
      if (this.ticks == 0) {
         this.view.setOrigin(-8, -8);
      } else {
         this.ticks--;
         this.x += this.dx;
         // Vertical speed is halved.
         this.y += (this.dy >> 1);
         this.view.setOrigin((this.x >> 8) - offX - 4, (this.y >> 8) - offY - 4);
      }
   }
}
