/*
 * Builds the main window from the same FXML, size and stylesheet that Abus3DApp.start uses, then
 * checks its wiring: the 3D check boxes drive Seg3DSet's visibility flags, the side accordion and
 * the combos are filled, and the stage is registered as owner. Two plainer tests check the rules
 * the start rests on: the port probe behind the single-instance check, and Config's defaults and
 * save/load round trip. The same test checks the rounding rule that a load's progress sum relies
 * on. UI work is handed to FxTest.call and FxTest.run, so the test thread waits for each block.
 */
package elbelor.abus3d;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Accordion;
import javafx.scene.control.ComboBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import elbelor.abus3d.ctr.Abus3DCtr;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Config;
import elbelor.cmn.ExtCmdLoader;
import elbelor.fx.MyFxSceneController;
import elbelor.net.PortOccupancy;
import elbelor.testutil.FxTest;
import elbelor.util.EtcUtil;
import elbelor.vm.StageModeMgr.MouseMode;

// the main window is built as Abus3DApp.start builds it, and the rules the start rests on
public class StartTest {

	@Test
	@SuppressWarnings("unchecked")
	public void mainSceneJoinsSidePanesAndCombos() throws Exception {
		Class.forName(Abus3DApp.class.getName()); // its static block loads the native libraries
		ExtCmdLoader.getInstance().initialize();
		Seg3DSet.getInstance();
		Stage stg = FxTest.call(() -> {
			// Flags are set before the controller exists, so the check boxes start with the model
			// shown and the volume hidden, as asserted below.
			Seg3DSet.getInstance().setVisibleModel(true);
			Seg3DSet.getInstance().setVisibleVolume(false);
			Stage s = new Stage();
			Abus3DCtr ctr = (Abus3DCtr) MyFxSceneController.create(getClass().getResource("/elbelor/abus3d/vw/Abus3D.fxml"),
					s, 1170.0, 800.0, getClass().getResource("/res/abus3d.css"), true);
			assertNotNull(ctr);
			ctr.afterInit();
			s.show();
			return s;
		});
		FxTest.run(() -> {
			Scene scn = stg.getScene();
			assertSame(stg, EtcUtil.getOwner());
			assertEquals("ABUS 3D", stg.getTitle());
			// 1170.0 is the width passed to MyFxSceneController.create above.
			assertEquals(1170.0, scn.getWidth());
			Accordion acc = (Accordion) scn.lookup("#accordionMain");
			Node side3d = acc.getPanes().get(0).getContent();
			assertEquals(6, side3d.lookupAll(".check-box").size());
			// the 3D pane sets Seg3DSet's flags; hiding the model while the volume is hidden shows the volume
			CheckBox volume = (CheckBox) side3d.lookup("#cbVolume"), model = (CheckBox) side3d.lookup("#cbModel");
			assertFalse(volume.isSelected());
			// The model starts selected, so this fire unchecks it while the volume is hidden,
			// which must turn the volume on.
			model.fire();
			assertTrue(volume.isSelected() && Seg3DSet.getInstance().getVisibleVolume());
			// Model back on, then volume off: the volume flag must follow the box to false.
			model.fire();
			volume.fire();
			assertFalse(Seg3DSet.getInstance().getVisibleVolume());
			assertNotNull(acc.getPanes().get(1).getContent().lookup("#fxMassList"));
			// The mass list pane, not the 3D pane, is the expanded one after start.
			assertSame(acc.getPanes().get(1), acc.getExpandedPane());
			assertEquals(5, ((ComboBox<?>) scn.lookup("#cbLayout")).getItems().size());
			ComboBox<MouseMode> left = (ComboBox<MouseMode>) scn.lookup("#cbMouseMode");
			ComboBox<MouseMode> right = (ComboBox<MouseMode>) scn.lookup("#cbRMouseMode");
			assertEquals(5, left.getItems().size());
			// After the left button is set to ZOOM, the right combo must hold PAN.
			left.getSelectionModel().select(MouseMode.ZOOM);
			assertEquals(MouseMode.PAN, right.getValue());
		});
	}

	@Test
	public void singleInstancePortCheck() throws Exception {
		int port;
		// Port 0 lets the OS pick a free port; isPortOpen must be true while the socket listens
		// and false once the try block closes it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
			assertTrue(PortOccupancy.isPortOpen(port));
		}
		assertFalse(PortOccupancy.isPortOpen(port));
	}

	@Test
	public void configDefaultsAndSaving() throws Exception {
		Config cfg = Config.getInstance();
		// A missing key yields "" or the given default, per type.
		assertEquals("", cfg.getString("abus3d/test/none"));
		assertEquals("d", cfg.getString("abus3d/test/none", "d"));
		assertTrue(cfg.getBoolean("abus3d/test/none", true));
		assertEquals(0.85, cfg.getDouble("abus3d/test/none", 0.85));

		// Saving into a temp directory keeps the working config file untouched.
		File f = new File(Files.createTempDirectory("cfg").toFile(), Config.FILE);
		cfg.setString("abus3d/test/s", "a,b");
		cfg.setBoolean("abus3d/test/b", true);
		cfg.setDouble("abus3d/test/d", 0.9);
		assertTrue(cfg.Save(f.getPath()));
		// Changed after saving, so only a real Load can bring "a,b" back.
		cfg.setString("abus3d/test/s", "changed");
		assertTrue(cfg.Load(f.getPath()));
		assertEquals("a,b", cfg.getString("abus3d/test/s"));
		assertTrue(cfg.getBoolean("abus3d/test/b", false));
		assertEquals(0.9, cfg.getDouble("abus3d/test/d", 0));
		// Reloads the config from the working directory so later code sees the usual settings, not
		// the test keys.
		cfg.Load(new File(System.getProperty("user.dir"), Config.FILE).getPath());

		// "Load done" needs the summed per-file fractions to count as 1 for any file count
		for (int n = 1; n <= 20; n++) {
			double sum = 0;
			// Even with a tolerance argument of 0, doubleEqual must accept the rounding of these
			// sums: ten additions of 0.1 give 0.9999999999999999.
			for (int i = 0; i < n; i++) sum += 1.0 / n;
			assertTrue(EtcUtil.doubleEqual(sum, 1.0, 0), "files " + n);
		}
		// A real difference still fails at tolerance 0.
		assertFalse(EtcUtil.doubleEqual(0.5, 1.0, 0));
		assertEquals(0, EtcUtil.safeCastInt(null));
	}
}
