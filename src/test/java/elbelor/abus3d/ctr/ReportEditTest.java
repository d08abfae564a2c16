/*
 * Exercises the report window and its helpers on two Seg3Ds built in code over one blank shared
 * volume, not loaded from files: an RCC mass of category C4A and an LMLO mass of category C5. The
 * first test checks the report window: the patient label, the mass tree and the mass table. It
 * then commits a typed position through the column's handler and drives the comment dialog with
 * synthetic key events. The second test runs a table of position strings through
 * OCRParsingUtil.Position. The third renders the breast sketch and counts pixels in each category
 * colour. Each test adds its masses to Seg3DSet and deletes them again, and @AfterAll clears the
 * set's Seg3Ds on the FX thread.
 */
package elbelor.abus3d.ctr;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.abus3d.seg3d.BreastQuadrants;
import elbelor.abus3d.seg3d.Mass3DModel;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.OCRParsingUtil;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.Pair;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.StudyModel;
import elbelor.testutil.FxTest;
import vtk.vtkImageData;

/** Report window edit page: opening it with a mass, position parsing, the breast sketch. */
public class ReportEditTest {
	/**
	 * Shared by both Seg3Ds: 100×80×120 voxels of 0.5 spacing (50×40×60 mm), one unsigned char
	 * component (VTK type 3).
	 */
	static vtkImageData vol;
	static Seg3DItem cc, mlo;

	@BeforeAll
	static void init() throws Exception {
		// The native libraries must be loaded before the first vtkImageData is created.
		DcmVtkLib.vtkgdcmLibInit();
		vol = new vtkImageData();
		vol.SetDimensions(100, 80, 120);
		vol.SetSpacing(0.5, 0.5, 0.5);
		vol.AllocateScalars(3, 1);
		cc = mass(Enums.MGViewPosition.RCC, Enums.Category.C4A);
		mlo = mass(Enums.MGViewPosition.LMLO, Enums.Category.C5);
	}

	@AfterAll
	static void done() throws Exception {
		FxTest.run(() -> Seg3DSet.getInstance().clearSeg3ds());
	}

	// a Seg3D in the set with one two-line mass
	static Seg3DItem mass(Enums.MGViewPosition type, Enums.Category cat) {
		// The anonymous subclass hands back the shared volume from getVolume, so no file is
		// needed; the UID suffix from the ordinal keeps the two keys distinct.
		Seg3D s = new Seg3D(new SegKey(type, "1.2.826.0.1.99." + type.ordinal(), "20240102 101010", 1)) {
			@Override
			public vtkImageData getVolume() { return vol; }
		};
		s.setNipplePos(new double[] { 25, 20, 45 }, vol);
		Seg3DItem item = s.addNew();
		// Two lines crossing at (25, 20, 15): one along x from 15 to 35, one along y from 14 to
		// 26, both at z 15.
		item.addLine(new double[] { 15, 20, 15 }, new double[] { 35, 20, 15 });
		item.addLine(new double[] { 25, 14, 15 }, new double[] { 25, 26, 15 });
		item.getMass().setModifiableCategory(cat);
		// Registering in the singleton is what lets the report window and the sketch find these
		// Seg3Ds.
		Seg3DSet.getInstance().set(s);
		return item;
	}

	@SuppressWarnings("unchecked")
	@Test
	void reportWindowShowsAddedMass() throws Exception {
		// Only the RCC mass is added for this test.
		Seg3DSet.getInstance().addMass(cc);
		Mass3DModel m = cc.getMass();
		Stage report = FxTest.call(() -> {
			// as SideMassCtr.onReport
			Stage stage = new Stage();
			Pop3DSegReportController ctr = (Pop3DSegReportController) MyFxSceneController.create(
					getClass().getResource("/elbelor/abus3d/vw/Pop3DSegReport.fxml"), stage, 0, 0,
					getClass().getResource("/res/reportview.css"), false);
			assertNotNull(ctr);
			ctr.afterInit();
			StudyModel sm = new StudyModel();
			// A DICOM caret-separated name; the label must show it as "DOE JANE (P01)".
			sm.setPnm("DOE^JANE");
			sm.setPid("P01");
			sm.setStddt("20240102");
			ctr.makePatientModel(sm);
			stage.show();
			var root = stage.getScene().getRoot();
			// CSS and layout are applied first so visibility checks and lookups of row cells see a
			// laid-out scene.
			root.applyCss();
			root.layout();
			assertTrue(root.lookup("#apEdit").isVisible());
			assertFalse(root.lookup("#apPreview").isVisible());
			assertTrue(((Label) root.lookup("#patient_label")).getText().contains("DOE JANE (P01)"));
			// the tree: one branch per view type with its masses
			TreeView<Seg3DItem> tree = (TreeView<Seg3DItem>) root.lookup("#fxSegList");
			assertEquals(2, tree.getRoot().getChildren().size());
			// the table shows the mass row
			TableView<Mass3DModel> table = (TableView<Mass3DModel>) root.lookup("#massTable");
			assertEquals(1, table.getItems().size());
			assertTrue(root.lookupAll(".table-row-cell").stream().anyMatch(n -> ((TableRow<?>) n).getItem() == m));
			// a position typed with a category, through the column's own commit handler
			TableColumn<Mass3DModel, String> pos = (TableColumn<Mass3DModel, String>) table.getColumns().get(5);
			// A hand-built commit event goes straight to the column's handler, with no cell editor
			// open; "l 2-4 c4b" must split into position "L 2-4" and category C4B.
			pos.getOnEditCommit().handle(new TableColumn.CellEditEvent<>(table, new TablePosition<>(table, 0, pos),
					TableColumn.editCommitEvent(), "l 2-4 c4b"));
			assertEquals("L 2-4", m.getPosition().get());
			assertEquals(Enums.Category.C4B, m.getModifiableCategory());
			return stage;
		});
		// the Right breast box opens the comment dialog; a phrase typed right after Add lands in the new row,
		// also when the list holds more phrases than it shows; a phrase typed twice shows in both rows
		Config.getInstance().setString("abus3d/comment/breastlist", "[\"p1\", \"p2\", \"p3\", \"p4\", \"p5\", \"p6\", \"p7\", \"p8\"]");
		FxTest.run(() -> report.getScene().lookup("#taRBreast").requestFocus());
		Stage[] shown = { null };
		// Polls up to 10 s for the stage titled "Comment Report" that the focus change opens.
		for (int i = 0; i < 100 && shown[0] == null; i++) {
			Thread.sleep(100);
			shown[0] = FxTest.call(() -> (Stage) Window.getWindows().stream().filter(w -> "Comment Report".equals(((Stage) w).getTitle())).findFirst().orElse(null));
		}
		Stage dlg = shown[0];
		for (String phrase : new String[] { "Simple cyst suspected.", "p8" }) {
			FxTest.run(() -> {
				// The Add button is found by its text, then focused before firing, as a click
				// would do.
				Button add = (Button) dlg.getScene().getRoot().lookupAll(".button").stream().filter(b -> "Add".equals(((Button) b).getText())).findFirst().get();
				add.requestFocus();
				add.fire();
			});
			// The pause lets the new row take focus before the keys are sent.
			Thread.sleep(500);
			FxTest.run(() -> {
				// Keys go to whatever holds focus, which the assertions below expect to be the new
				// row's editor.
				Node to = dlg.getScene().getFocusOwner();
				for (char ch : phrase.toCharArray())
					to.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "" + ch, "", KeyCode.UNDEFINED, false, false, false, false));
				// ENTER commits the typed phrase.
				to.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			});
		}
		FxTest.run(() -> {
			ListView<?> lv = (ListView<?>) dlg.getScene().lookup("#breast_listView");
			assertTrue(lv.getItems().contains("Simple cyst suspected."));
			// Layout first so the list cells and their text areas exist for lookupAll.
			lv.layout();
			// "p8" must show in two rows: the preset phrase and the newly typed one.
			assertEquals(2, lv.lookupAll(".text-area").stream().filter(n -> "p8".equals(((TextArea) n).getText())).count());
			report.close();
		});
		// Removes the mass so the other tests start from the init state.
		Seg3DSet.getInstance().deleteMass(cc);
	}

	@Test
	void positionIsNormalisedAndCategoryExtracted() {
		// Each row is input, expected position, expected category: "rt 10:3cm" becomes "R 10-3";
		// in "L03-3.0" the leading zero and ".0" are dropped, but "2.5" in "R 7-2.5" is kept;
		// "scar" passes through unchanged; C0 means no category was found.
		String[][] cases = { { "R 10-3 C4A", "R 10-3", "C4A" }, { "rt 10:3cm", "R 10-3", "C0" }, { "L03-3.0", "L 3-3", "C0" },
				{ "C5 left 1 2", "L 1-2", "C5" }, { "R 7-2.5 category 3", "R 7-2.5", "C3" }, { "scar", "scar", "C0" }, { "", "", "C0" } };
		for (String[] c : cases) {
			Pair<String, Enums.Category> p = OCRParsingUtil.Position(c[0]);
			assertEquals(c[1], p.getK(), c[0]);
			assertEquals(Enums.Category.valueOf(c[2]), p.getV(), c[0]);
		}
		// Null input is treated like "".
		assertEquals("", OCRParsingUtil.Position(null).getK());
		assertEquals(Enums.Category.C0, OCRParsingUtil.Position(null).getV());
	}

	@Test
	void sketchDrawsCcAndMloMassesInCategoryColours() throws Exception {
		Seg3DSet.getInstance().addMass(cc);
		Seg3DSet.getInstance().addMass(mlo);
		BufferedImage img = FxTest.call(() -> {
			BreastQuadrants bq = new BreastQuadrants();
			bq.setInverse(true);
			bq.setDisplay_type(BreastQuadrants.QuadrantsDisplay.mass);
			bq.setDisplay_color(BreastQuadrants.QuadrantsColor.category);
			// Every quadrant type is added, so both the CC and the MLO masses can be drawn.
			for (BreastQuadrants.QuadrantsType t : BreastQuadrants.QuadrantsType.values()) {
				bq.addType(t);
			}
			return bq.snapshot();
		});
		// Removed before the pixel checks, so a failed assertion cannot leave the masses in the
		// set.
		Seg3DSet.getInstance().deleteMass(cc);
		Seg3DSet.getInstance().deleteMass(mlo);
		int orange = 0, red = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				java.awt.Color c = new java.awt.Color(img.getRGB(x, y));
				// Orange (255, 165, 0), with green allowed ±1, marks C4A; pure red marks C5.
				orange += c.getRed() == 255 && Math.abs(c.getGreen() - 165) <= 1 && c.getBlue() == 0 ? 1 : 0;	// C4A
				red += c.getRed() == 255 && c.getGreen() == 0 && c.getBlue() == 0 ? 1 : 0;	// C5
			}
		}
		// The message carries both counts, showing which colour is missing.
		assertTrue(orange > 0 && red > 0, orange + " / " + red);
	}
}
