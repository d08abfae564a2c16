package elbelor.abus3d.vm;

import java.awt.image.BufferedImage;
import java.util.EnumSet;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Viewport;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModelBase;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StageModeMgr.Modifier;
import elbelor.vm.StageModeMgr.MouseMode;
import elbelor.vm.StageModeMgr.StageMode;
import elbelor.vm.ViewportMpr.MPRPLANE;
import elbelor.vtk.MyFxVtkPane;

/**
 * The MPR cell of one sweep: four views (XY, ZY, XZ planes and the 3D pane) laid out in four slots as
 * Quad, Orthogonal, Vertical Ladder, Horizontal Ladder or Full (the selected view fills the cell).
 */
public class LayoutCellMpr3d extends LayoutCellMprBase {
	static final double GAP = 2;
	static final double GRAB = 8;	// px: a line end this near can be dragged (SGE)
	static final Color[] PLANE_COLOR = { Color.DEEPSKYBLUE, Color.LIMEGREEN, Color.ORANGE };	// XY, ZY, XZ
	static final int VIEW_3D = 3;

	protected MPRCELL_TYPE type;
	protected AnchorPane apn = null;
	protected double cw = 0, ch = 0;
	protected ViewportMpr3d vp = null;
	protected int[] order = { 0, 1, 2, 3 };	// slot -> view (0 XY, 1 ZY, 2 XZ, 3 3D)
	protected int sel = 0, hover = -1;	// views
	protected double[][] rcs = new double[4][];	// view -> {x, y, w, h}
	protected Plane[] planes = { new Plane(MPRPLANE.XY), new Plane(MPRPLANE.ZY), new Plane(MPRPLANE.XZ) };

	// one cell per model here (idx 0); the view model reaches the cell, not the reverse
	public LayoutCellMpr3d(LayoutViewModelBase vm, int idx, MPRCELL_TYPE type, boolean b) {
		this.type = type;
	}

	public void setPlaneOrder(int s0, int s1, int s2, int s3) {
		order = new int[] { s0, s1, s2, s3 };
		relayout();
	}

	/** Slot rectangles {x, y, w, h} of a w x h cell; in Full the slot `full` fills it and the others are empty. */
	protected static double[][] slotRects(MPRCELL_TYPE t, double w, double h, int full) {
		double[][] r = new double[4][];
		for (int k = 0; k < 4; k++) {
			switch (t) {
			case MPR_ORTH: r[k] = k==0 ? new double[] { 0, 0, w*2/3, h } : new double[] { w*2/3, (k-1)*h/3, w/3, h/3 }; break;
			case MPR_LADV: r[k] = new double[] { 0, k*h/4, w, h/4 }; break;
			case MPR_LADH: r[k] = new double[] { k*w/4, 0, w/4, h }; break;
			case MPR_FULL: r[k] = k==full ? new double[] { 0, 0, w, h } : new double[] { 0, 0, 0, 0 }; break;
			default: r[k] = new double[] { (k%2)*w/2, (k/2)*h/2, w/2, h/2 };
			}
		}
		return r;
	}

	public void changeMprCellType(MPRCELL_TYPE t) {
		type = t;
		relayout();
		draw(false);
	}

	// view rectangles, plane canvases and viewports (draw places the 3D pane)
	protected void relayout() {
		int fullSlot = 0;
		for (int k = 0; k < 4; k++) if (order[k]==sel) fullSlot = k;
		double[][] r = slotRects(type, cw, ch, fullSlot);
		for (int k = 0; k < 4; k++) rcs[order[k]] = r[k];
		for (Plane p : planes) p.layout(rcs[p.view]);
	}

	protected void place3D() {
		if (vp==null || vp.get3DPane()==null) return;
		MyFxVtkPane pn = vp.get3DPane();
		double[] r = rcs[VIEW_3D];
		boolean vis = r!=null && r[2] > GAP*2 && r[3] > GAP*2;
		pn.setVisible(vis);
		if (!vis) return;
		pn.setLayoutX(r[0]+GAP);
		pn.setLayoutY(r[1]+GAP);
		pn.setPrefWidth(r[2]-GAP*2);
		pn.setPrefHeight(r[3]-GAP*2);
		pn.setSize((int)(r[2]-GAP*2), (int)(r[3]-GAP*2));
	}

	// the view whose rectangle holds (x, y) in apn coordinates, or -1
	protected int viewAt(double x, double y) {
		for (int v = 0; v < 4; v++) {
			double[] r = rcs[v];
			if (r!=null && r[2] > 0 && x >= r[0] && x < r[0]+r[2] && y >= r[1] && y < r[1]+r[3]) return v;
		}
		return -1;
	}

	@Override
	public void attach(AnchorPane apn, double x, double y, double w, double h) {
		// the cell fills apn, which the caller places at (x, y)
		this.apn = apn;
		// the canvases must not hold the page at its size when the window shrinks
		apn.setMinSize(0, 0);
		for (Plane p : planes) if (!apn.getChildren().contains(p.cv)) apn.getChildren().add(p.cv);
		apn.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			int v = viewAt(e.getX(), e.getY());
			if (v >= 0 && v!=sel) { sel = v; draw(false); }
		});
		apn.addEventFilter(MouseEvent.MOUSE_MOVED, e -> hover = viewAt(e.getX(), e.getY()));
		apn.addEventFilter(MouseEvent.MOUSE_EXITED, e -> hover = -1);
		resizeRelocate(x, y, w, h);
	}

	@Override
	public void setIvp(IFinalViewport ivp, boolean b) {
		vp = ivp instanceof ViewportMpr3d ? (ViewportMpr3d)ivp : null;
		relayout();
		draw(true);
	}

	@Override
	public void resizeRelocate(double x, double y, double w, double h) {
		cw = Math.max(0, w);
		ch = Math.max(0, h);
		// the model sizes its viewports from apn's pref size
		if (apn!=null) apn.setPrefSize(cw, ch);
		relayout();
		draw(false);
	}

	/** force: re-slices the planes at the current section (masks may have changed); else repaints. The 3D pane goes back to its slot. */
	@Override
	public void draw(boolean force) {
		place3D();
		for (Plane p : planes) {
			if (force) p.slice();
			p.paint();
		}
	}

	@Override
	public void setSectionPos(double x, double y, double z) {
		if (vp==null) return;
		if (!(x==-1 && y==-1 && z==-1)) {
			double k = vp.getScale();
			vp.setXpos(clamp((int)Math.round(x*k), vp.getXlen()));
			vp.setYpos(clamp((int)Math.round(y*k), vp.getYlen()));
			vp.setZpos(clamp((int)Math.round(z*k), vp.getZlen()));
		}
		place3D();
		sectionChanged(null);
	}

	static int clamp(int v, int len) {
		return Math.max(0, Math.min(len-1, v));
	}

	// re-slices one plane (null = all), moves the 3D cursor, repaints and renders
	protected void sectionChanged(Plane only) {
		for (Plane p : planes) {
			if (only==null || only==p) p.slice();
			p.paint();
		}
		Seg3D s = seg();
		if (s!=null && vp.getVolume()!=null) {
			double k = vp.getScale();
			s.getCursor().SetModelBounds(vp.getVolume().GetBounds());
			s.getCursor().SetFocalPoint(vp.getXpos()/k, vp.getYpos()/k, vp.getZpos()/k);
			s.getCursor().Update();
		}
		if (vp.get3DPane()!=null) vp.get3DPane().render();
	}

	/** Steps the slice of plane p by d, clamped to the volume; false at an end. */
	public boolean step(MPRPLANE pln, int d) {
		if (vp==null || vp.getVolume()==null) return false;
		Plane p = planes[pln.ordinal()];
		int n = clamp(p.pos()+d, p.len());
		if (n==p.pos()) return false;
		p.setPos(n);
		sectionChanged(p);
		return true;
	}

	@Override
	public void onMouseDblClick(MouseEvent e) {
		// the model has toggled Full for the selected view; outline it
		int v = viewAt(e.getX(), e.getY());
		if (v >= 0) sel = v;
		draw(false);
	}

	@Override
	public void onKeyDn(KeyEvent e) {
		if (e.getEventType()!=KeyEvent.KEY_PRESSED) return;
		int d;
		switch (e.getCode()) {
		case UP: case LEFT: d = -1; break;
		case DOWN: case RIGHT: d = 1; break;
		case PAGE_UP: d = -10; break;
		case PAGE_DOWN: d = 10; break;
		default: return;
		}
		int v = hover >= 0 && hover < VIEW_3D ? hover : sel;
		if (v < VIEW_3D) step(planes[v].pln, d);
	}

	protected Seg3D seg() {
		return vp==null ? null : Seg3DSet.getInstance().get(vp.getSegKey()).orElse(null);
	}

	public int getSel() { return sel; }
	public double[] getViewRect(int view) { return rcs[view]; }
	public Canvas getCanvas(MPRPLANE pln) { return planes[pln.ordinal()].cv; }

	/** One plane slot: a canvas showing the plane's slice through its Viewport. */
	protected class Plane {
		final MPRPLANE pln;
		final int view;
		final Canvas cv = new Canvas();
		BufferedImage bi = null;
		WritableImage wi = null;
		double wiWin, wiLev;
		MouseMode act = null;
		double lx, ly;
		double[] lineP0 = null, lineP1 = null;	// drawn line (image px)
		double[] grabbed = null;	// line end being moved (mm)

		Plane(MPRPLANE pln) {
			this.pln = pln;
			this.view = pln.ordinal();
			cv.addEventHandler(MouseEvent.MOUSE_PRESSED, this::onPress);
			cv.addEventHandler(MouseEvent.MOUSE_DRAGGED, this::onDrag);
			cv.addEventHandler(MouseEvent.MOUSE_RELEASED, this::onRelease);
			cv.addEventHandler(ScrollEvent.SCROLL, e -> { if (e.getDeltaY()!=0) step(pln, e.getDeltaY() > 0 ? -1 : 1); });
		}

		Viewport port() {
			if (vp==null) return null;
			return pln==MPRPLANE.XY ? vp.getVpXy() : pln==MPRPLANE.ZY ? vp.getVpYz() : vp.getVpZx();
		}
		int pos() { return pln==MPRPLANE.XY ? vp.getZpos() : pln==MPRPLANE.ZY ? vp.getXpos() : vp.getYpos(); }
		int len() { return pln==MPRPLANE.XY ? vp.getZlen() : pln==MPRPLANE.ZY ? vp.getXlen() : vp.getYlen(); }
		void setPos(int n) { if (pln==MPRPLANE.XY) vp.setZpos(n); else if (pln==MPRPLANE.ZY) vp.setXpos(n); else vp.setYpos(n); }

		void layout(double[] r) {
			boolean vis = r[2] > GAP*2 && r[3] > GAP*2;
			cv.setVisible(vis);
			cv.setLayoutX(r[0]+GAP);
			cv.setLayoutY(r[1]+GAP);
			cv.setWidth(vis ? r[2]-GAP*2 : 0);
			cv.setHeight(vis ? r[3]-GAP*2 : 0);
			Viewport v = port();
			if (v==null || !vis || (v.getDstW()==cv.getWidth() && v.getDstH()==cv.getHeight())) return;
			v.setDstSize(cv.getWidth(), cv.getHeight());
			v.finalImpl_fit();
		}

		void slice() {
			Seg3D s = seg();
			bi = s==null || vp.getVolume()==null ? null : s.applyMask(pln, pos(), vp.getVolume());
			wi = null;
			Viewport v = port();
			if (bi==null || (v.getOrgW()==bi.getWidth() && v.getOrgH()==bi.getHeight())) return;
			v.setOrgSize(bi.getWidth(), bi.getHeight());
			v.finalImpl_fit();
		}

		// the slice through window/level
		WritableImage image(Viewport v) {
			if (bi==null) return null;
			if (wi!=null && wiWin==v.getWindow() && wiLev==v.getLevel()) return wi;
			int w = bi.getWidth(), h = bi.getHeight();
			int[] lut = new int[256];
			for (int i = 0; i < 256; i++) lut[i] = v.applyWindow(i);
			int[] px = bi.getRGB(0, 0, w, h, null, 0, w);
			for (int i = 0; i < px.length; i++) {
				int c = px[i];
				px[i] = 0xff000000 | lut[(c>>16)&255]<<16 | lut[(c>>8)&255]<<8 | lut[c&255];
			}
			wi = new WritableImage(w, h);
			wi.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
			wiWin = v.getWindow();
			wiLev = v.getLevel();
			return wi;
		}

		// model axis along image x and y, and the perpendicular one
		int[] axes() {
			double[] a = vp.imageToModel(pln, 0, 0), bx = vp.imageToModel(pln, 1, 0), by = vp.imageToModel(pln, 0, 1);
			int ax = 0, ay = 0;
			for (int k = 0; k < 3; k++) { if (a[k]!=bx[k]) ax = k; if (a[k]!=by[k]) ay = k; }
			return new int[] { ax, ay, 3-ax-ay };
		}

		void paint() {
			double w = cv.getWidth(), h = cv.getHeight();
			if (!cv.isVisible() || w <= 0 || h <= 0) return;
			GraphicsContext g = cv.getGraphicsContext2D();
			g.setFill(Color.BLACK);
			g.fillRect(0, 0, w, h);
			Viewport v = port();
			WritableImage img = v==null ? null : image(v);
			if (img!=null) {
				double[] o = v.imageToScreen(0, 0);
				g.drawImage(img, o[0], o[1], v.getOrgW()*v.getZoomRate(), v.getOrgH()*v.getZoomRate());
				// crosshair: each line in the colour of the plane it shows
				double k = vp.getScale();
				int[] ax = axes();
				double[] c = screen(v, new double[] { vp.getXpos()/k, vp.getYpos()/k, vp.getZpos()/k });
				g.setLineWidth(1);
				g.setStroke(PLANE_COLOR[perpPlane(ax[0])]);
				g.strokeLine(c[0], 0, c[0], h);
				g.setStroke(PLANE_COLOR[perpPlane(ax[1])]);
				g.strokeLine(0, c[1], w, c[1]);
				paintLines(g, v, ax[2]);
			}
			g.setFill(Color.rgb(0, 0, 0, 0.6));
			g.fillRect(2, 2, 110, 20);
			g.setFill(PLANE_COLOR[view]);
			g.fillText(pln + (vp!=null && vp.getVolume()!=null ? String.format("  %d / %d", pos()+1, len()) : ""), 6, 16);
			g.setStroke(sel==view ? PLANE_COLOR[view] : Color.DIMGRAY);
			g.setLineWidth(sel==view ? 2 : 1);
			g.strokeRect(1, 1, w-2, h-2);
		}

		// the plane perpendicular to a model axis: x -> ZY, y -> XZ, z -> XY
		int perpPlane(int axis) {
			return axis==0 ? MPRPLANE.ZY.ordinal() : axis==1 ? MPRPLANE.XZ.ordinal() : MPRPLANE.XY.ordinal();
		}

		// the current item's lines that lie on this slice, and the line being drawn
		void paintLines(GraphicsContext g, Viewport v, int perp) {
			Seg3D s = seg();
			Seg3DItem item = s==null ? null : s.getCurItem();
			g.setLineWidth(2);
			if (item!=null) {
				g.setStroke(item.getSegmentationColor()==null ? Color.RED : item.getSegmentationColor());
				boolean edit = StageModeMgr.getInstance().getStageMode()==StageMode.SGE;
				for (double[][] ln : item.getLines()) {
					if (!onSlice(ln[0], perp) || !onSlice(ln[1], perp)) continue;
					double[] a = screen(v, ln[0]), b = screen(v, ln[1]);
					g.strokeLine(a[0], a[1], b[0], b[1]);
					if (edit) { g.strokeRect(a[0]-3, a[1]-3, 6, 6); g.strokeRect(b[0]-3, b[1]-3, 6, 6); }
				}
			}
			if (lineP0!=null && lineP1!=null) {
				g.setStroke(Color.YELLOW);
				double[] a = v.imageToScreen(lineP0[0], lineP0[1]), b = v.imageToScreen(lineP1[0], lineP1[1]);
				g.strokeLine(a[0], a[1], b[0], b[1]);
			}
		}

		boolean onSlice(double[] p, int perp) {
			return (int)Math.round(p[perp]*vp.getScale())==pos();
		}

		double[] screen(Viewport v, double[] mm) {
			double[] i = vp.modelToImage(pln, mm);
			return v.imageToScreen(i[0], i[1]);
		}

		MouseMode modeFor(MouseEvent e) {
			EnumSet<Modifier> m = EnumSet.noneOf(Modifier.class);
			if (e.isShiftDown()) m.add(Modifier.SHIFT);
			if (e.isControlDown()) m.add(Modifier.CTRL);
			if (e.isAltDown()) m.add(Modifier.ALT);
			StageModeMgr smm = StageModeMgr.getInstance();
			return e.getButton()==MouseButton.PRIMARY ? smm.getLeftMouseMode(m)
					: e.getButton()==MouseButton.SECONDARY ? smm.getRightMouseMode(m) : smm.getMiddleMouseMode(m);
		}

		void onPress(MouseEvent e) {
			Viewport v = port();
			if (v==null || bi==null) return;
			lx = e.getX();
			ly = e.getY();
			act = modeFor(e);
			StageMode sm = StageModeMgr.getInstance().getStageMode();
			Seg3D s = seg();
			if (e.getButton()==MouseButton.PRIMARY && sm==StageMode.SGA) {
				act = null;
				lineP0 = v.screenToImage(lx, ly);
				lineP1 = null;
			} else if (e.getButton()==MouseButton.PRIMARY && sm==StageMode.SGE && s!=null && s.getCurItem()!=null) {
				act = null;
				grabbed = null;
				double best = GRAB;
				int perp = axes()[2];
				for (double[][] ln : s.getCurItem().getLines()) {
					if (!onSlice(ln[0], perp) || !onSlice(ln[1], perp)) continue;
					for (double[] p : ln) {
						double[] sp = screen(v, p);
						double d = Math.hypot(sp[0]-lx, sp[1]-ly);
						if (d <= best) { best = d; grabbed = p; }
					}
				}
			} else if (act==MouseMode.POS) {
				moveSection(v, lx, ly);
			}
		}

		void onDrag(MouseEvent e) {
			Viewport v = port();
			if (v==null || bi==null) return;
			double dx = e.getX()-lx, dy = e.getY()-ly;
			lx = e.getX();
			ly = e.getY();
			if (lineP0!=null) {
				lineP1 = v.screenToImage(lx, ly);
			} else if (grabbed!=null) {
				double[] i = v.screenToImage(lx, ly);
				double[] m = vp.imageToModel(pln, i[0], i[1]);
				int[] ax = axes();
				grabbed[ax[0]] = m[ax[0]];
				grabbed[ax[1]] = m[ax[1]];
			} else if (act==MouseMode.ZOOM) {
				double f = Math.exp(-dy*0.01);
				v.setZoomRate(v.getZoomRate()*f);
				v.setPan(v.getPanX()*f, v.getPanY()*f);
			} else if (act==MouseMode.PAN) {
				v.setPan(v.getPanX()+dx, v.getPanY()+dy);
			} else if (act==MouseMode.WL) {
				v.setWindowLevel(v.getWindow()+dx, v.getLevel()+dy);
			} else if (act==MouseMode.POS) {
				moveSection(v, lx, ly);
				return;
			} else {
				return;
			}
			paint();
		}

		void onRelease(MouseEvent e) {
			Seg3D s = seg();
			Seg3DItem item = s==null ? null : s.getCurItem();
			if (lineP0!=null && lineP1!=null && item!=null) {
				Viewport v = port();
				double[] a = v.imageToScreen(lineP0[0], lineP0[1]), b = v.imageToScreen(lineP1[0], lineP1[1]);
				if (Math.hypot(b[0]-a[0], b[1]-a[1]) > 2) {
					item.addLine(vp.imageToModel(pln, lineP0[0], lineP0[1]), vp.imageToModel(pln, lineP1[0], lineP1[1]));
				}
			} else if (grabbed!=null && item!=null) {
				item.rebuild();
			}
			boolean changed = lineP0!=null || grabbed!=null;
			lineP0 = lineP1 = grabbed = null;
			act = null;
			if (changed) sectionChanged(null);
		}

		// Slice position: the other planes move to the pointed point
		void moveSection(Viewport v, double x, double y) {
			double[] i = v.screenToImage(x, y);
			double[] m = vp.imageToModel(pln, i[0], i[1]);
			setSectionPos(Math.max(0, m[0]), Math.max(0, m[1]), Math.max(0, m[2]));
		}
	}
}
