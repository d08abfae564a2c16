/*
 * Writes an RCC sweep, an LMLO sweep and a text file into a temp directory, then opens both sweeps
 * through the controller. The test waits on the list view and the information bar's tooltip
 * history until both sweeps are listed and "Load done" is logged. Each loaded Seg3D must then have
 * a volume with non-zero sizes, an attached 3D pane and a mask slice, and the current one must
 * have a nipple position. Opening the text file alone must log its reason and leave the set at two
 * keys.
 */
package elbelor.abus3d.ctr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import elbelor.abus3d.Abus3DApp;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.ExtCmdLoader;
import elbelor.fx.MyFxSceneController;
import elbelor.testutil.FxTest;
import elbelor.testutil.SyntheticAbus;

// Open File of an RCC and an LMLO sweep shows each as MPR planes and a 3D view
public class OpenFilesTest {

	@Test
	public void openTwoSweeps() throws Exception {
		Class.forName(Abus3DApp.class.getName());
		ExtCmdLoader.getInstance().initialize();
		File dir = Files.createTempDirectory("abus").toFile();
		File rcc = SyntheticAbus.make(dir, "R", "CC", true);
		File lmlo = SyntheticAbus.make(dir, "L", "MLO", false);
		File txt = new File(dir, "note.txt");
		Files.writeString(txt.toPath(), "not dicom");

		Abus3DCtr ctr = FxTest.call(() -> {
			Stage s = new Stage();
			Abus3DCtr c = (Abus3DCtr) MyFxSceneController.create(getClass().getResource("/elbelor/abus3d/vw/Abus3D.fxml"),
					s, 1170.0, 800.0, getClass().getResource("/res/abus3d.css"), true);
			Seg3DSet.getInstance().setCtr(c);
			c.afterInit();
			s.show();
			// The loading goes on after this block returns, which is why the test polls below.
			c.OpenFiles(List.of(rcc, lmlo));
			return c;
		});
		@SuppressWarnings("unchecked")
		ListView<Seg3D> list = (ListView<Seg3D>) ctr.getScene().lookup("#lvSeg3D");
		Label info = (Label) ctr.getScene().lookup("#lvInformation");
		// Waits up to 60 s for both conditions; the list size is read through FxTest.call.
		for (int i = 0; i < 600 && !(FxTest.call(() -> list.getItems().size()) == 2 && history(info).contains("Load done")); i++)
			Thread.sleep(100);
		// The history is the failure message, so a failed run shows what was logged.
		assertTrue(history(info).contains("[I] Load done"), history(info));
		assertEquals(2, FxTest.call(() -> list.getItems().size()));
		for (Seg3D s : Seg3DSet.getInstance().getAllKey().stream().map(k -> Seg3DSet.getInstance().get(k).get()).toList()) {
			ViewportMpr3d vp = Seg3DSet.getInstance().getViewportMpr(s.getSegKey());
			assertTrue(vp.getXlen() > 0 && vp.getYlen() > 0 && vp.getZlen() > 0);
			assertTrue(FxTest.call(() -> s.isValid()), "3D pane attached for " + s.getSegKey());
			// A mask slice of the XY plane at the viewport's current z position must be produced.
			assertNotNull(FxTest.call(() -> s.applyMask(elbelor.vm.ViewportMpr.MPRPLANE.XY, vp.getZpos(), vp.getVolume())));
		}
		assertNotNull(Seg3DSet.getInstance().getCur().get().getNipplePos());

		// a non-DICOM file fails with its reason and loads nothing
		FxTest.run(() -> ctr.OpenFiles(List.of(txt)));
		// Up to 300 polls of 100 ms (30 s) for the failure line.
		for (int i = 0; i < 300 && !history(info).contains("Load failed"); i++)
			Thread.sleep(100);
		// The exact line: the "[E]" prefix, the file name and the reason.
		assertTrue(history(info).contains("[E] Load failed : note.txt is no DICOM file."), history(info));
		// Still two keys: the failed file added nothing to the set.
		assertEquals(2, Seg3DSet.getInstance().getAllKey().size());
	}

	// the information bar keeps its recent lines in its tooltip
	private static String history(Label info) throws Exception {
		// No tooltip exists before the first message, so that case reads as "".
		return FxTest.call(() -> info.getTooltip() == null ? "" : info.getTooltip().getText());
	}
}
