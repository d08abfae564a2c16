/*
 * Mutable rectangle stored as public doubles: position x, y and size w, h.
 */
package elbelor.geom;

public class Rc {
	public double x, y, w, h;

	public Rc(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}
