package elbelor.abus3d.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import javafx.geometry.Pos;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmVtkLib;
import elbelor.testutil.FxTest;
import elbelor.testutil.SyntheticAbus;
import elbelor.vm.LayoutCellMprBase.MPRCELL_TYPE;
import elbelor.vm.ViewportMpr.MPRPLANE;

// the MPR cell's layouts, slices and section through LayoutViewModel3d, and the viewport rules
public class LayoutCellMpr3dTest {
	@TempDir
	static File dir;
	static LayoutViewModel3d lvm;
	static ViewportMpr3d vp;
	static AnchorPane apn;
	static LayoutCellMpr3d lc;
	static Seg3D seg;

	// an RCC sweep loaded as Abus3DCtr.OpenFile joins the model (steps 1-3), in an 800 x 600 page
	@BeforeAll
	static void load() throws Exception {
		DcmVtkLib.vtkgdcmLibInit();
		FxTest.start();
		vp = SyntheticAbus.load(SyntheticAbus.make(dir, "R", "CC", false));
		seg = Seg3DSet.getInstance().get(vp.getSegKey()).get();
		lvm = seg.getLayoutViewModel();
		apn = lvm.getApn();
		lc = (LayoutCellMpr3d) lvm.getLcCur();
	}

	static void key(KeyCode code, boolean pressed) {
		lvm.getLcCur().onKeyDn(new KeyEvent(pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, "", "", code, false, false, false, false));
	}

	@Test
	void layoutChangesAndSliceKeysThroughTheModel() throws Exception {
		FxTest.run(() -> {
			assertTrue(seg.isValid());
			assertEquals(800, apn.getPrefWidth());
			// Quad: XY ZY / XZ 3D; the 3D pane sits in the fourth slot
			assertArrayEquals(new double[] { 400, 0, 400, 300 }, lc.getViewRect(1));
			assertArrayEquals(new double[] { 400, 300, 400, 300 }, lc.getViewRect(3));
			assertEquals(402, vp.get3DPane().getLayoutX());
			assertEquals(396, vp.get3DPane().getPrefWidth());
			assertEquals(396, vp.getVpXy().getDstW());
			assertTrue(vp.getVpXy().getOrgW() > 0);
			// a press selects the view under it; Full gives that view the whole cell
			apn.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 500, 100, 500, 100, MouseButton.PRIMARY, 1,
					false, false, false, false, true, false, false, false, false, false, null));
			assertEquals(MPRPLANE.ZY.ordinal(), lc.getSel());
			lvm.changeMprCellType(MPRCELL_TYPE.MPR_FULL);
			assertEquals(MPRCELL_TYPE.MPR_FULL, lvm.getCellType());
			assertArrayEquals(new double[] { 0, 0, 800, 600 }, lc.getViewRect(1));
			assertEquals(796, lc.getCanvas(MPRPLANE.ZY).getWidth());
			assertEquals(796, vp.getVpYz().getDstW());
			assertFalse(lc.getCanvas(MPRPLANE.XY).isVisible());
			assertFalse(vp.get3DPane().isVisible());
			// Orthogonal: one big view and three stacked; ladders: four rows / columns
			lvm.changeMprCellType(MPRCELL_TYPE.MPR_ORTH);
			assertArrayEquals(new double[] { 0, 0, 800*2.0/3, 600 }, lc.getViewRect(0), 1e-9);
			assertArrayEquals(new double[] { 800*2.0/3, 400, 800/3.0, 200 }, lc.getViewRect(3), 1e-9);
			assertTrue(vp.get3DPane().isVisible());
			lvm.changeMprCellType(MPRCELL_TYPE.MPR_LADV);
			assertArrayEquals(new double[] { 0, 300, 800, 150 }, lc.getViewRect(2));
			lvm.changeMprCellType(MPRCELL_TYPE.MPR_LADH);
			assertArrayEquals(new double[] { 200, 0, 200, 600 }, lc.getViewRect(1));
			// resizing re-lays the cell
			lvm.changeMprCellType(MPRCELL_TYPE.MPR_QUAD);
			lvm.resizeRelocate(0, 0, 1000, 500);
			assertArrayEquals(new double[] { 500, 250, 500, 250 }, lc.getViewRect(3));

			// keys step the selected plane (ZY: the x section); only key presses count
			int x = vp.getXpos();
			key(KeyCode.PAGE_DOWN, true);
			key(KeyCode.PAGE_DOWN, false);
			assertEquals(x+10, vp.getXpos());
			key(KeyCode.UP, true);
			assertEquals(x+9, vp.getXpos());
			key(KeyCode.A, true);
			assertEquals(x+9, vp.getXpos());
		});
	}

	@Test
	void sliceBoundsAndSectionPosition() throws Exception {
		FxTest.run(() -> {
			int zlen = vp.getZlen();
			assertTrue(lc.step(MPRPLANE.XY, -1000));
			assertEquals(0, vp.getZpos());
			assertFalse(lc.step(MPRPLANE.XY, -1));
			assertTrue(lc.step(MPRPLANE.XY, 1000));
			assertEquals(zlen-1, vp.getZpos());
			assertFalse(lc.step(MPRPLANE.XY, 1));
			// a model point (mm) moves every section, clamped to the volume; the 3D cursor follows
			double k = vp.getScale();
			lc.setSectionPos(10, 5, 1000);
			assertEquals(Math.round(10*k), vp.getXpos());
			assertEquals(Math.round(5*k), vp.getYpos());
			assertEquals(zlen-1, vp.getZpos());
			assertArrayEquals(new double[] { vp.getXpos()/k, vp.getYpos()/k, vp.getZpos()/k }, seg.getCursor().GetFocalPoint(), 1e-9);
			// (-1,-1,-1) keeps the position (after Seg3DSet set it directly) and re-slices
			vp.setYpos(3);
			lc.setSectionPos(-1, -1, -1);
			assertEquals(Math.round(10*k), vp.getXpos());
			assertEquals(3, vp.getYpos());
			assertEquals(3/k, seg.getCursor().GetFocalPoint()[1], 1e-9);
		});
	}

	@Test
	void viewportMappingZoomFitAndWindow() throws Exception {
		Viewport v = new Viewport();
		v.setOrgSize(200, 100);
		v.setDstSize(400, 400);
		v.finalImpl_fit();	// the whole image, centred
		assertEquals(2, v.getZoomRate());
		assertArrayEquals(new double[] { 0, 100 }, v.imageToScreen(0, 0));
		assertArrayEquals(new double[] { 400, 300 }, v.imageToScreen(200, 100));
		v.setPan(10, -20);
		assertArrayEquals(new double[] { 210, 180 }, v.imageToScreen(100, 50));
		assertArrayEquals(new double[] { 37, 11 }, v.screenToImage(v.imageToScreen(37, 11)[0], v.imageToScreen(37, 11)[1]), 1e-9);
		// anchoring as Seg3D.setZoomfit_no_breastmodel uses it: the image side or corner on the display's
		v.setZoomRate(4);
		v.setPan(Pos.BOTTOM_RIGHT);
		assertArrayEquals(new double[] { 400, 400 }, v.imageToScreen(200, 100));
		v.setPan(Pos.TOP_LEFT);
		assertArrayEquals(new double[] { 0, 0 }, v.imageToScreen(0, 0));
		v.setPan(Pos.CENTER_LEFT);
		assertArrayEquals(new double[] { 0, 200 }, v.imageToScreen(0, 50));
		v.setPan(Pos.BOTTOM_CENTER);
		assertArrayEquals(new double[] { 200, 400 }, v.imageToScreen(100, 100));
		v.setZoomArea(50, 25, 100, 50);	// that area fills and centres
		assertArrayEquals(new double[] { 200, 200 }, v.imageToScreen(100, 50));
		assertEquals(4, v.getZoomRate());
		// window/level: level - window/2 .. level + window/2 spreads over 0..255
		v.setWindowLevel(100, 50);
		assertEquals(0, v.applyWindow(0));
		assertEquals(127, v.applyWindow(50));
		assertEquals(255, v.applyWindow(100));
		assertEquals(255, v.applyWindow(200));

		// the zoom fit of the loaded RCC sweep: XY covers its slot and sits in the bottom right corner
		FxTest.run(() -> {
			vp.Abus3dFit();
			Viewport xy = vp.getVpXy();
			assertEquals(Math.max(xy.getDstW()/xy.getOrgW(), xy.getDstH()/xy.getOrgH()), xy.getZoomRate(), 1e-9);
			assertArrayEquals(new double[] { xy.getDstW(), xy.getDstH() }, xy.imageToScreen(xy.getOrgW(), xy.getOrgH()), 1e-9);
		});
	}
}
