/**
 * Lightweight integer point.
 */
public class Point {
	public int posX;
	public int posY;
	
	/**
	 * Both coordinates stay 0, the default for int fields.
	 */
	public Point() { }
	
	public Point(int x, int y) { 
		posX = x;
		posY = y;
	}

}
