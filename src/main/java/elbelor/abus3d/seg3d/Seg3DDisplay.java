package elbelor.abus3d.seg3d;

import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.SegKey;
import elbelor.geom.Pt;
import elbelor.vm.ViewportMpr;

/**
 * Segmentation edit state of one Seg3D. The layout cell draws the lines of the current item and, in
 * SGA, appends each drawn line to it; in SGE it moves line ends.
 */
public class Seg3DDisplay {
	SegKey key;

	public Seg3DDisplay(SegKey key) {
		this.key = key;
	}

	// The lines and their end handles follow the stage mode, so each change only redraws the planes.
	public void segAppendStart() { redraw(); }
	public void segAppendDone() { redraw(); }
	public void updateSegEdit() { redraw(); }
	public void detachSegEdit() { redraw(); }

	// model point (mm) to the plane's image pixel
	public Pt convert(double[] xyz, ViewportMpr.MPRPLANE plane) {
		ViewportMpr3d vp = Seg3DSet.getInstance().getViewportMpr(key);
		if (vp == null) return new Pt();
		double[] p = vp.modelToImage(plane, xyz);
		return new Pt(p[0], p[1]);
	}

	protected void redraw() {
		LayoutCellMpr3d lc = Seg3DSet.getInstance().getLayoutCellMpr(key);
		if (lc != null) lc.draw(true);
	}
}
