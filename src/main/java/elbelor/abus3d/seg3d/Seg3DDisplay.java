package elbelor.abus3d.seg3d;

import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.SegKey;
import elbelor.geom.Pt;
import elbelor.vm.StageModeMgr;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Segmentation edit state of one Seg3D. The layout cell draws the lines of the current item and, in
 * SGA, appends each drawn line to it; in SGE it moves line ends.
 */
public class Seg3DDisplay {
	protected Logger log = LoggerFactory.getLogger(getClass());

	SegKey key;
	boolean appending = false;

	public Seg3DDisplay(SegKey key) {
		this.key = key;
	}

	public boolean isAppending() { return appending; }

	public void segAppendStart() {
		appending = true;
		redraw();
	}
	public void segAppendDone() {
		appending = false;
		redraw();
	}
	// follows the stage mode after it changed
	public void updateSegEdit() {
		appending = appending && StageModeMgr.getInstance().getStageMode() == StageModeMgr.StageMode.SGA;
		redraw();
	}
	public void detachSegEdit() {
		appending = false;
		redraw();
	}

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
