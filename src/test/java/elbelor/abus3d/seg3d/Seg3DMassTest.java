package elbelor.abus3d.seg3d;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import java.io.File;

import javafx.scene.canvas.Canvas;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmVtkLib;
import elbelor.img.ImgProc;
import elbelor.testutil.FxTest;
import elbelor.testutil.SyntheticAbus;
import elbelor.vm.ViewportMpr.MPRPLANE;
import vtk.vtkImageData;

/** Masses from caliper lines, their report row and the Seg3D JSON round trip. */
public class Seg3DMassTest {
	static vtkImageData vol;

	@BeforeAll
	static void init() {
		DcmVtkLib.vtkgdcmLibInit();
		// the resampled volume: isotropic 0.5 mm, origin 0, 50 x 40 x 60 mm
		vol = new vtkImageData();
		vol.SetDimensions(100, 80, 120);
		vol.SetSpacing(0.5, 0.5, 0.5);
		vol.AllocateScalars(3, 1);
	}

	// a Seg3D on that volume, as the loaded viewport would give it
	static Seg3D seg(Enums.MGViewPosition type) {
		return new Seg3D(new SegKey(type, "1.2.826.0.1.99", "20240102 101010", 1)) {
			@Override
			public vtkImageData getVolume() { return vol; }
		};
	}

	static int maskAt(Seg3DItem item, double x, double y, double z) {
		return (int) item.getMask().GetScalarComponentAsDouble((int) Math.round(x * 2), (int) Math.round(y * 2), (int) Math.round(z * 2), 0);
	}

	static double[] radii(Seg3DItem item) {
		double[] b = item.getSegmentation().GetBounds();
		return new double[] { (b[1] - b[0]) / 2, (b[3] - b[2]) / 2, (b[5] - b[4]) / 2 };
	}

	// masses on an LCC sweep loaded as Abus3DCtr.OpenFile joins it: Add draws two lines on the XY plane,
	// the mass shows in the planes, captures, and comes back from Save / Load
	@Test
	void addCaptureSaveLoadOnALoadedSweep(@TempDir File dir) throws Exception {
		File dcm = SyntheticAbus.make(dir, "L", "CC", false);
		ViewportMpr3d vp = SyntheticAbus.load(dcm);
		SegKey key = vp.getSegKey();
		Seg3D s = Seg3DSet.getInstance().get(key).get();
		double k = vp.getScale();
		double z = vp.getZpos() / k, cx = vp.getXlen() / k / 2, cy = vp.getYlen() / k / 2;
		// the Mass pane's Add toggle starts and ends the mass; the list then highlights it
		javafx.scene.Parent pane = FxTest.call(() -> elbelor.fx.MyFxController.create(getClass().getResource("/elbelor/abus3d/vw/SideMass.fxml"), null, null).getRoot());
		javafx.scene.control.ToggleButton add = (javafx.scene.control.ToggleButton) pane.lookup("#fxToggleAdd");
		Seg3DItem item = FxTest.call(() -> {
			add.fire();
			Seg3DItem it = s.getCurItem();
			LayoutCellMpr3d lc = Seg3DSet.getInstance().getLayoutCellMpr(key);
			drag(lc.getCanvas(MPRPLANE.XY), vp, new double[] { cx - 6, cy, z }, new double[] { cx + 6, cy, z });
			drag(lc.getCanvas(MPRPLANE.XY), vp, new double[] { cx, cy - 3, z }, new double[] { cx, cy + 3, z });
			add.fire();
			return it;
		});
		FxTest.run(() -> {
			assertSame(item, ((javafx.scene.control.ListView<?>) pane.lookup("#fxMassList")).getSelectionModel().getSelectedItem());
			assertEquals(2, item.getLines().size());
			assertEquals(12, item.getLongAxis(), 1.5);
			assertEquals(6, item.getShortAxis(), 1.5);
			assertArrayEquals(new double[] { cx, cy, z }, item.getCenter(), 1);
			assertArrayEquals(vp.getVolume().GetDimensions(), item.getMask().GetDimensions());
			assertEquals(1, item.getMask().GetScalarComponentAsDouble(vp.getXlen() / 2, vp.getYlen() / 2, vp.getZpos(), 0));
			assertTrue(item.getMass().getPosition().get().startsWith("L "));
			// blended into the plane in its colour
			BufferedImage bi = s.applyMask(MPRPLANE.XY, vp.getZpos(), vp.getVolume());
			java.awt.Color c = new java.awt.Color(bi.getRGB((int) vp.modelToImage(MPRPLANE.XY, item.getCenter())[0], (int) vp.modelToImage(MPRPLANE.XY, item.getCenter())[1]));
			assertTrue(c.getRed() > c.getGreen() + 40, c.toString());	// Mass 01 is red-pink
			assertTrue(s.autoCapture());
			assertTrue(s.capture3D());
			assertEquals(5, item.getMass().getCaptured().size());
			Seg3DSet.getInstance().addMass(item);
			File f = new File(dir, "seg.json");
			assertTrue(Seg3DSet.getInstance().Save(f.getPath()));
			s.clear();
			Seg3DSet.getInstance().getMass().clear();
			assertTrue(Seg3DSet.getInstance().Load(f.getPath()));
			assertEquals(1, s.size());
			// the rebuilt nipple looks and behaves like the first one
			assertEquals(javafx.scene.paint.Color.YELLOW, s.nipple.getSegmentationColor());
			assertEquals(0, s.getNippleActor().GetPickable());
			assertEquals(2, s.getCurItem().getLines().size());
			assertEquals(item.getSegID(), s.getCurItem().getSegID());
			assertSame(s.getCurItem().getMass(), Seg3DSet.getInstance().getMass().get(0));
			assertEquals(5, s.getCurItem().getMass().getCaptured().size());
			Seg3DSet.getInstance().clearSeg3ds();
		});
	}

	static void drag(Canvas cv, ViewportMpr3d vp, double[] a, double[] b) {
		double[] p = vp.getVpXy().imageToScreen(vp.modelToImage(MPRPLANE.XY, a)[0], vp.modelToImage(MPRPLANE.XY, a)[1]);
		double[] q = vp.getVpXy().imageToScreen(vp.modelToImage(MPRPLANE.XY, b)[0], vp.modelToImage(MPRPLANE.XY, b)[1]);
		cv.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, p));
		cv.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, q));
		cv.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, q));
	}

	static MouseEvent mouse(javafx.event.EventType<MouseEvent> t, double[] p) {
		return new MouseEvent(t, p[0], p[1], p[0], p[1], MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
	}

	@Test
	void addMassFromTwoLines() {
		Seg3D s = seg(Enums.MGViewPosition.LCC);
		s.setNipplePos(new double[] { 25, 20, 45 }, vol);
		Seg3DItem item = s.addNew();
		assertFalse(item.isValid());
		item.addLine(new double[] { 15, 20, 15 }, new double[] { 35, 20, 15 });	// 20 mm along x
		item.addLine(new double[] { 25, 14, 15 }, new double[] { 25, 26, 15 });	// 12 mm along y
		assertTrue(item.isValid());
		assertArrayEquals(new double[] { 25, 20, 15 }, item.getCenter(), 1e-9);
		assertArrayEquals(new double[] { 10, 6, 8 }, radii(item), 1e-4);	// z: mean of x and y
		assertEquals(20, item.getLongAxis(), 1e-9);
		assertEquals(12, item.getShortAxis(), 1e-9);
		assertArrayEquals(vol.GetDimensions(), item.getMask().GetDimensions());
		assertEquals(1, maskAt(item, 25, 20, 15));
		assertEquals(1, maskAt(item, 34.5, 20, 15));
		assertEquals(0, maskAt(item, 35.5, 20, 15));
		assertEquals(1, maskAt(item, 25, 20, 22.5));
		assertEquals(0, maskAt(item, 25, 20, 23.5));
		assertEquals(0, maskAt(item, 25, 26.5, 15));
		// nipple: a sphere of nippleRadius with its own mask
		assertEquals(1, (int) s.nipple.getMask().GetScalarComponentAsDouble(50, 40, 90, 0));
		// report row: nipple 30 mm away at 9 o'clock (z,y plane), clock before cm as ReportMaker3D parses
		Mass3DModel m = item.getMass();
		assertEquals("L 9-3", m.getPosition().get());
		assertEquals("20.0 x 12.0", m.getSizeAsMm_UserDefined().get());
		// moving a line end in place and rebuilding
		item.getLines().get(0)[1][0] = 45;
		item.rebuild();
		assertEquals(30, item.getLongAxis(), 1e-9);
		assertEquals(1, maskAt(item, 38, 20, 15));
	}

	@Test
	void ellipsoidAndPositionRules() {
		Seg3D s = seg(Enums.MGViewPosition.RCC);
		// one line: a sphere
		Seg3DItem one = s.addNew();
		one.addLine(new double[] { 20, 20, 20 }, new double[] { 20, 20, 36 });
		assertArrayEquals(new double[] { 8, 8, 8 }, radii(one), 1e-4);
		// a slanted line on a z slice: x and y reached, z takes their mean
		Seg3DItem slant = s.addNew();
		slant.addLine(new double[] { 10, 10, 20 }, new double[] { 22, 18, 20 });
		assertArrayEquals(new double[] { 6, 4, 5 }, radii(slant), 1e-4);
		assertArrayEquals(new double[] { 16, 14, 20 }, slant.getCenter(), 1e-9);
		// three lines: each axis its own largest half extent; centre the mean of the midpoints
		Seg3DItem three = s.addNew();
		three.addLine(new double[] { 10, 20, 30 }, new double[] { 30, 20, 30 });
		three.addLine(new double[] { 20, 15, 30 }, new double[] { 20, 25, 30 });
		three.addLine(new double[] { 20, 20, 27 }, new double[] { 20, 20, 39 });
		assertArrayEquals(new double[] { 10, 5, 6 }, radii(three), 1e-4);
		assertArrayEquals(new double[] { 20, 20, 31 }, three.getCenter(), 1e-9);
		assertEquals(10, three.getShortAxis(), 1e-9);
		// a click (zero length) adds no line
		three.addLine(new double[] { 1, 1, 1 }, new double[] { 1, 1, 1 });
		assertEquals(3, three.getLines().size());
		// without a breast model the breast bound is the volume's
		assertArrayEquals(vol.GetBounds(), three.getBreastBound(), 1e-9);

		// GetSimplePositionStr: "<L|R> <clock>-<cm>", the order ReportMaker3D splits (clock, distance)
		double[] bound = { 0, 50, 0, 40, 0, 60 };
		assertEquals("R 12-2", Seg3DPosStr.GetSimplePositionStr(Enums.MGViewPosition.RCC, new double[] { 5, 40, 30 }, new double[] { 5, 20, 30 }, bound));
		assertEquals("L 3-4", Seg3DPosStr.GetSimplePositionStr(Enums.MGViewPosition.LMLO, new double[] { 5, 20, 72 }, new double[] { 5, 20, 30 }, bound));
		assertEquals("", Seg3DPosStr.GetSimplePositionStr(Enums.MGViewPosition.LCC, new double[] { 5, 20, 72 }, null, bound));
		// the band counts to the boundary on the segment's side of an off-centre nipple (45 mm), not behind it (22 mm)
		assertTrue(Seg3DPosStr.GetLCCPositionStr(new double[] { 5, 30, 40 }, new double[] { 5, 20, 20 }, bound).startsWith("Middle, "));
	}

	@Test
	void jsonRoundTripWithReportMass() {
		Seg3DSet.getInstance().getMass().clear();
		Seg3D s = seg(Enums.MGViewPosition.LCC);
		s.setNipplePos(new double[] { 25, 20, 45 }, vol);
		Seg3DItem a = s.addNew(), b = s.addNew(), c = s.addNew();
		a.addLine(new double[] { 15, 20, 15 }, new double[] { 35, 20, 15 });
		b.addLine(new double[] { 10, 10, 10 }, new double[] { 10, 10, 14 });
		c.addLine(new double[] { 30, 30, 30 }, new double[] { 30, 36, 30 });
		c.addLine(new double[] { 30, 33, 27 }, new double[] { 30, 33, 31 });
		s.getAllItems().remove(b);
		c.setName("Lesion C");
		c.setSegmentationColor(javafx.scene.paint.Color.LIME);
		c.getMass().setModifiableCategory(Enums.Category.values()[Enums.Category.values().length - 1]);
		c.getMass().setCategory(Enums.Category.values()[1]);
		c.getMass().getShape_B().set(false);
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		img.setRGB(1, 2, 0x123456);
		c.getMass().addCapture("3D", img, Seg3DCaptured.CaptureType.userappended);
		c.getMass().getCaptured().get(0).setInserted(true);
		c.getMass().getCaptured().get(0).setComments("a \"cyst\"");
		// a capture whose name and comments were never set
		c.getMass().addCapture(null, img, Seg3DCaptured.CaptureType.userappended);
		c.getMass().getCaptured().get(1).setComments(null);
		assertTrue(Seg3DSet.getInstance().addMass(c));
		s.setCurItem_force(a);
		String json = s.toJson().toString();

		Seg3DSet.getInstance().getMass().clear();
		Seg3D t = seg(Enums.MGViewPosition.LCC);
		assertTrue(t.fromJson(com.google.gson.JsonParser.parseString(json).getAsJsonObject()));
		assertEquals(2, t.size());
		Seg3DItem a2 = t.findItem(1), c2 = t.findItem(3);
		assertNotNull(c2);
		assertSame(a2, t.getCurItem());
		assertEquals("Lesion C", c2.getName());
		assertEquals(javafx.scene.paint.Color.LIME, c2.getSegmentationColor());
		assertEquals(2, c2.getLines().size());
		assertEquals(c.getMass().getPosition().get(), c2.getMass().getPosition().get());
		assertEquals(c.getMass().getModifiableCategory(), c2.getMass().getModifiableCategory());
		assertEquals(Enums.Category.values()[1], c2.getMass().getMalignancy());
		assertFalse(c2.getMass().getShape_B().get());
		Seg3DCaptured cap = c2.getMass().getCaptured().get(0);
		assertTrue(cap.isInserted());
		assertEquals(0x123456, cap.getCaptured().getRGB(1, 2) & 0xffffff);
		assertEquals("a \"cyst\"", cap.getComments());
		assertNull(c2.getMass().getCaptured().get(1).getComments());
		// the mass that was in the report is back in Seg3DSet's list; the other is not
		assertEquals(1, Seg3DSet.getInstance().getMass().size());
		assertSame(c2.getMass(), Seg3DSet.getInstance().getMass().get(0));
		// new IDs continue after the loaded ones
		assertEquals(4, t.addNew().getSegID());
		Seg3DSet.getInstance().getMass().clear();
	}

	@Test
	void imageText() {
		assertEquals("", ImgProc.bi2str(null));
		assertNull(ImgProc.str2bi(""));
		assertNull(ImgProc.str2bi("not an image"));
		BufferedImage grey = new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_GRAY);
		grey.getRaster().setSample(2, 1, 0, 200);
		BufferedImage back = ImgProc.str2bi(ImgProc.bi2str(grey));
		assertEquals(200, back.getRaster().getSample(2, 1, 0));
		// the copy takes colour and is independent of the source; inversion flips RGB
		BufferedImage copy = ImgProc.copyImage(grey);
		copy.setRGB(0, 0, 0xffff0000);
		assertEquals(0xffff0000, copy.getRGB(0, 0));
		assertEquals(0, grey.getRaster().getSample(0, 0, 0));
		assertEquals(0xff00ffff, ImgProc.invert(copy).getRGB(0, 0));
	}

	@Test
	void loadFailures(@org.junit.jupiter.api.io.TempDir java.io.File dir) throws Exception {
		Seg3DSet set = Seg3DSet.getInstance();
		assertFalse(set.Load(null));
		assertFalse(set.Load(" "));
		assertFalse(set.Load(new java.io.File(dir, "none.json").getPath()));
		java.io.File f = new java.io.File(dir, "a.json");
		java.nio.file.Files.writeString(f.toPath(), "this is not json {");
		assertFalse(set.Load(f.getPath()));
		java.nio.file.Files.writeString(f.toPath(), "[1, 2]");
		assertFalse(set.Load(f.getPath()));
	}

	// the Mass pane's list: a refresh leaves no listener on the sweep shown before; while appending, a
	// cleared selection keeps the mass being drawn current
	@Test
	void massListSelection() throws Exception {
		Seg3D a = seg(Enums.MGViewPosition.LCC), b = seg(Enums.MGViewPosition.RCC);
		Seg3DItem bItem = b.addNew();
		Seg3DSet set = Seg3DSet.getInstance();
		set.set(a);
		set.set(b);
		elbelor.abus3d.ctr.SideMassCtr ctl = FxTest.call(() -> (elbelor.abus3d.ctr.SideMassCtr) elbelor.fx.MyFxController.create(getClass().getResource("/elbelor/abus3d/vw/SideMass.fxml"), null, null));
		FxTest.run(() -> {
			set.setCurKey(a.getSegKey());
			ctl.onShow();
			set.setCurKey(b.getSegKey());
			ctl.onShow();
			((javafx.scene.control.ListView<?>) ctl.getRoot().lookup("#fxMassList")).getSelectionModel().select(0);
			assertSame(bItem, b.getCurItem());
			assertNotSame(bItem, a.getCurItem());
			elbelor.vm.StageModeMgr.getInstance().setStageMode(elbelor.vm.StageModeMgr.StageMode.SGA);
			ctl.setSelect(bItem.getSegID());
		});
		FxTest.run(() -> {
			elbelor.vm.StageModeMgr.getInstance().setStageMode(elbelor.vm.StageModeMgr.StageMode.SEL);
			assertNull(((javafx.scene.control.ListView<?>) ctl.getRoot().lookup("#fxMassList")).getSelectionModel().getSelectedItem());
			assertSame(bItem, b.getCurItem());
		});
		set.clearSeg3ds();
	}

	// Property: OK keeps the edited name and colour of the current mass, Cancel drops them
	@Test
	void propertyDialog() throws Exception {
		Seg3D s = seg(Enums.MGViewPosition.RMLO);
		Seg3DSet.getInstance().set(s);
		Seg3DSet.getInstance().setCurKey(s.getSegKey());
		Seg3DItem item = s.addNew();
		s.setCurItem(item, false);
		javafx.scene.paint.Color before = item.getSegmentationColor();
		FxTest.run(() -> {
			for (String btn : new String[] { "#btnCancel", "#btnOk" }) {
				javafx.stage.Stage st = new javafx.stage.Stage();
				elbelor.fx.MyFxSceneController c = elbelor.fx.MyFxSceneController.create(getClass().getResource("/elbelor/abus3d/vw/Pop3DSegProperty.fxml"), st, 0, 0, null, false);
				c.afterInit();
				((javafx.scene.control.TextField) st.getScene().lookup("#fxName")).setText("Renamed");
				((javafx.scene.control.ColorPicker) st.getScene().lookup("#fxColor")).setValue(javafx.scene.paint.Color.BLUE);
				((javafx.scene.control.Button) st.getScene().lookup(btn)).fire();
				assertEquals(btn.equals("#btnOk") ? "Renamed" : "Mass 01", item.getName());
				assertEquals(btn.equals("#btnOk") ? javafx.scene.paint.Color.BLUE : before, item.getSegmentationColor());
			}
		});
		Seg3DSet.getInstance().clearSeg3ds();
	}
}
