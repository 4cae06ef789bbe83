/*
 * Mutable holder for three int coordinates, assigned together through set.
 */
package app.engine;

class Position3 {
	
	public int x;
	public int y;
	public int z;
	
	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
