package elbelor.ctr;

import java.io.File;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.*;
import javafx.scene.input.*;
import javafx.stage.Stage;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import elbelor.abus3d.ctr.*;
import elbelor.abus3d.seg3d.*;
import elbelor.cmn.*;
import elbelor.dcm.DcmVtkLib;
import elbelor.fx.MyFxSceneController;
import elbelor.testutil.FxTest;
import vtk.vtkImageData;

public class ScratchRptTmp {
	static vtkImageData vol;
	static Seg3DItem mass(Enums.MGViewPosition type, Enums.Category cat) {
		Seg3D s = new Seg3D(new SegKey(type, "1.2.826.0.1.99." + type.ordinal(), "20240102 101010", 1)) {
			@Override public vtkImageData getVolume() { return vol; }
		};
		s.setNipplePos(new double[] { 25, 20, 45 }, vol);
		Seg3DItem item = s.addNew();
		item.addLine(new double[] { 15, 20, 15 }, new double[] { 35, 20, 15 });
		item.addLine(new double[] { 25, 14, 15 }, new double[] { 25, 26, 15 });
		item.getMass().setModifiableCategory(cat);
		Seg3DSet.getInstance().set(s);
		return item;
	}
	static void shot(Scene sc, String f) throws Exception {
		ImageIO.write(SwingFXUtils.fromFXImage(sc.snapshot(null), null), "png", new File(f));
	}
	@Test
	void run() throws Exception {
		DcmVtkLib.vtkgdcmLibInit();
		vol = new vtkImageData(); vol.SetDimensions(100, 80, 120); vol.SetSpacing(0.5, 0.5, 0.5); vol.AllocateScalars(3, 1);
		Seg3DItem a = mass(Enums.MGViewPosition.RCC, Enums.Category.C4A);
		Seg3DItem b = mass(Enums.MGViewPosition.LMLO, Enums.Category.C5);
		Seg3DSet.getInstance().addMass(a);
		Seg3DSet.getInstance().addMass(b);
		Seg3DSet.getInstance().setCurKey(a.getParent().getSegKey());
		FxTest.run(() -> { try {
			Stage stage = new Stage();
			Pop3DSegReportController ctr = (Pop3DSegReportController) MyFxSceneController.create(
					getClass().getResource("/elbelor/abus3d/vw/Pop3DSegReport.fxml"), stage, 1500, 900,
					getClass().getResource("/res/reportview.css"), false);
			ctr.afterInit();
			stage.setUserData(ctr);
			elbelor.mod.StudyModel sm = new elbelor.mod.StudyModel(); sm.setPnm("DOE^JANE"); sm.setPid("P01"); sm.setStddt("20240102"); sm.setModality("US"); sm.setBodypart("BREAST");
			ctr.makePatientModel(sm);
			stage.show();
			a.getMass().setSegmentComment("irregular, check in 6 months");
			TableView<?> t = (TableView<?>) stage.getScene().lookup("#massTable");
			t.refresh();
			TreeView<Seg3DItem> tree = (TreeView<Seg3DItem>) stage.getScene().lookup("#fxSegList");
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(0).getChildren().get(0));
			stage.getScene().getRoot().applyCss(); stage.getScene().getRoot().layout();
		} catch (Exception e) { throw new RuntimeException(e); } });
		Thread.sleep(1500);
		FxTest.run(() -> { try {
			Stage st = (Stage) javafx.stage.Window.getWindows().get(0);
			shot(st.getScene(), "/tmp/rpt_edit.png");
			// comment popup as activateTemplate builds it
			FXMLLoader ld = new FXMLLoader(getClass().getResource("/elbelor/abus3d/vw/EditComment.fxml"));
			Parent root = ld.load();
			CommentWriteControllerAbus c = ld.getController();
			c.afterInit();
			Scene sc = new Scene(root);
			sc.getStylesheets().add(getClass().getResource("/res/commentBox.css").toExternalForm());
			c.busOrAbus = CommentWriteController.BusOrAbus.abus;
			c.setList();
			c.setInsertText(CommentWriteController.Target.rightBreast);
			Stage ps = new Stage(); ps.setScene(sc); ps.show();
			c.onAdd();
			root.applyCss(); root.layout();
			TextArea ta = c.breastTextareaList.get(c.breastTextareaList.size() - 1);
			System.out.println("editable=" + ta.isEditable() + " id=" + ta.getId());
			ta.setText("Phrase " + System.nanoTime() % 1000);
			ta.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
			System.out.println("items=" + c.arrayListBreastItems + " cfg=" + Config.getInstance().getString("abus3d/comment/breastlist"));
			root.applyCss(); root.layout();
			shot(sc, "/tmp/rpt_comment.png");
			Pop3DSegReportController ctr = (Pop3DSegReportController) st.getUserData();
			c.setParent(ctr);
			ta.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 1, 1, 1, 1, MouseButton.PRIMARY, 2, false, false, false, false, true, false, false, true, false, false, null));
			System.out.println("note=" + ((TextArea) st.getScene().lookup("#taRBreast")).getText());
			// tissue window
			FXMLLoader tl = elbelor.rpt.TissueWindow.CreateTissueWindowLoader();
			Parent tr = tl.load();
			elbelor.rpt.TissueWindow tw = tl.getController();
			tw.setPos(0);
			tw.setTissue(java.util.EnumSet.of(Enums.SurroundingTissue.EDEMA));
			Stage ts = new Stage(); ts.setScene(new Scene(tr)); ts.show(); tw.afterInit();
			((CheckBox) tr.lookupAll(".check-box").iterator().next()).setSelected(true);
			shot(ts.getScene(), "/tmp/rpt_tissue.png");
			tw.lostFocused.addListener((o, ov, nv) -> System.out.println("tissue=" + tw.getTissue()));
			ts.hide();
			System.out.println("lost=" + tw.lostFocused.get() + " showing=" + ts.isShowing());
			// preview page
			((Button) st.getScene().getRoot().lookupAll(".button").stream().filter(n -> "Preview".equals(((Button) n).getText())).findFirst().get()).fire();
			st.getScene().getRoot().applyCss(); st.getScene().getRoot().layout();
			shot(st.getScene(), "/tmp/rpt_preview.png");
		} catch (Exception e) { throw new RuntimeException(e); } });
	}
}
