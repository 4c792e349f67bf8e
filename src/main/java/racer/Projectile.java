package racer;

class Projectile
{
	public Sprite target;

	public Vehicle parent = null;

	public int x;
	public int y;
	public int velX;
	public int velY;
	public int framesLeft;

	/**
	 * Starts inactive, since framesLeft 0 parks the sprite offscreen.
	 */
	public Projectile(Sprite target)
	{
		this.target = target;

		x = 0;
		y = 0;
		velX = 0;
		velY = 0;
		framesLeft = 0;
	}

	//advance one frame and place the sprite relative to the given centre
	public void step(int centerx, int centery)
	{
		if (framesLeft == 0)
		{
			//offscreen
			target.setPosition(-8, -8);
			return;
		}

		framesLeft--;

		//calculate new pos

		x += velX;
		// x and y are fixed point with 8 fraction bits, so 0x1480 is pixel 20. Vertical velocity
		// moves at half rate.
		y += velY >> 1;

		target.setPosition((x >> 8) - centerx - 4, (y >> 8) - centery - 4);
	}
}
