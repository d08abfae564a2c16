/*
 * Mutable 2D point with public double coordinates, which default to zero.
 */
package elbelor.geom;

public class Pt {
	public double x, y;

	public Pt() {
	}

	public Pt(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
