/**
 * Holds two corner points, all starting at 0, and returns the absolute width and height between
 * them whichever corner is larger; x1 10 and x2 4 give 6.
 */
public final class Rect
{
	public int x1;
	public int y1;
	public int x2;
	public int y2;

	public Rect()
	{
		this.x1 = 0;
		this.y1 = 0;
		this.x2 = 0;
		this.y2 = 0;
	}

	public final int getDeltaX() {
		if (this.x1 < this.x2) {
			return this.x2 - this.x1;
		}
		return this.x1 - this.x2;
	}

	public final int getDeltaY() {
		if (this.y1 < this.y2) {
			return this.y2 - this.y1;
		}
		return this.y1 - this.y2;
	}
}
