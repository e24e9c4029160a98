/**
 * Holds a position; the constructor casts each value to byte, so inputs outside -128 to 127 wrap.
 */
public final class Point {
	
	public Point(int x,int y)
	{
		posX=(byte)x;
		posY=(byte)y;
	}
	public short posX;
	public short posY;
}
