package elbelor.cmn;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;

/**
 * One 2D viewport: the original image size, the display (destination) size, zoom rate, pan and
 * window/level. Screen = display centre + pan + (image - image centre) * zoom, so pan (0,0) is centred.
 */
public class Viewport {
	protected double orgW = 0, orgH = 0;
	protected double dstW = 0, dstH = 0;
	protected double zoom = 1.0;
	protected double panX = 0, panY = 0;
	protected double window = 256, level = 128;

	public Viewport() {
	}

	public double getOrgW() { return orgW; }
	public double getOrgH() { return orgH; }
	public double getDstW() { return dstW; }
	public double getDstH() { return dstH; }
	public double getZoomRate() { return zoom; }
	public double getPanX() { return panX; }
	public double getPanY() { return panY; }
	public double getWindow() { return window; }
	public double getLevel() { return level; }

	public void setOrgSize(double w, double h) {
		orgW = w;
		orgH = h;
	}

	public void setDstSize(double w, double h) {
		dstW = w;
		dstH = h;
	}

	// dst/org: 1.0 = one image pixel per screen pixel
	public void setZoomRate(double z) {
		if (z > 0) zoom = z;
	}

	public void setPan(double x, double y) {
		panX = x;
		panY = y;
	}

	// anchors the image to that side or corner of the display
	public void setPan(Pos pos) {
		double hx = (dstW - orgW*zoom)/2.0, hy = (dstH - orgH*zoom)/2.0;
		panX = pos.getHpos()==HPos.LEFT ? -hx : pos.getHpos()==HPos.RIGHT ? hx : 0;
		panY = pos.getVpos()==VPos.TOP ? -hy : pos.getVpos()==VPos.BOTTOM ? hy : 0;
	}

	public void setWindowLevel(double w, double l) {
		window = Math.max(1, w);
		level = l;
	}

	// the whole image fits and is centred
	public void finalImpl_fit() {
		if (orgW <= 0 || orgH <= 0 || dstW <= 0 || dstH <= 0) return;
		zoom = Math.min(dstW/orgW, dstH/orgH);
		panX = panY = 0;
	}

	// the image area (x,y,w,h) fits and is centred
	public void setZoomArea(double x, double y, double w, double h) {
		if (w <= 0 || h <= 0) return;
		zoom = Math.min(dstW/w, dstH/h);
		panX = -(x + w/2.0 - orgW/2.0)*zoom;
		panY = -(y + h/2.0 - orgH/2.0)*zoom;
	}

	public double[] imageToScreen(double ix, double iy) {
		return new double[] { dstW/2.0 + panX + (ix - orgW/2.0)*zoom, dstH/2.0 + panY + (iy - orgH/2.0)*zoom };
	}

	public double[] screenToImage(double sx, double sy) {
		return new double[] { (sx - dstW/2.0 - panX)/zoom + orgW/2.0, (sy - dstH/2.0 - panY)/zoom + orgH/2.0 };
	}

	// grey value 0..255 through window/level
	public int applyWindow(int v) {
		double g = (v - (level - window/2.0))*255.0/window;
		return g < 0 ? 0 : g > 255 ? 255 : (int)g;
	}
}
