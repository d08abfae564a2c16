/*
 * Stands up a local RMI registry serving a fake mView host, connects the plugin stub to it through
 * Abus3DApp.rmiLookup, and checks how the controller answers. With mammousN 1 it reports ABUS as
 * opened and loads the synthetic RCC file the host lists. With -1 or 0 it shows a warning alert,
 * and the header text is compared. A failed lookup must leave the stub disconnected. alertOf runs
 * each call that shows an alert, closes the dialog by pressing OK and returns its header.
 */
package elbelor.abus3d.ctr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

import elbelor.abus3d.Abus3DApp;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.net.PortOccupancy;
import elbelor.testutil.FxTest;
import elbelor.testutil.SyntheticAbus;

// ABUS looks mView up over RMI, loads the study it serves, and answers each reply
public class MViewLinkTest {
	/**
	 * Fake host side: it records every plugin_isABUSOpened flag and serves a fixed series number
	 * and one path map.
	 */
	static class Host implements IRmiStubPduPlugin {
		/**
		 * Answer of plugin_isMammousN; the test later switches it to -1 and 0 to reach the warning
		 * branches.
		 */
		int mammousN = 1;
		final List<Boolean> opened = new ArrayList<>();
		final Map<Object, Object> paths = new HashMap<>();
		public void plugin_isABUSOpened(boolean b) { opened.add(b); }
		public int plugin_isMammousN() { return mammousN; }
		public int plugin_getMaxSeriesNo() { return 3; }
		public List<Map<Object, Object>> plugin_getDicomPathList() { return List.of(paths); }
	}

	@Test
	public void openFromMViewAndAnswers() throws Exception {
		Host host = new Host();
		File f = SyntheticAbus.make(Files.createTempDirectory("mv").toFile(), "R", "CC", true);
		// The path is stored with backslashes, so loading must still work with that separator.
		host.paths.put(0, f.getPath().replace("/", "\\"));
		int port;
		// Opening and closing a ServerSocket on port 0 yields a free port for the registry.
		try (ServerSocket ss = new ServerSocket(0)) { port = ss.getLocalPort(); }
		Registry reg = LocateRegistry.createRegistry(port);
		// exportObject on port 0 exports the host on an anonymous port; the registry binds that
		// stub under the test name.
		reg.rebind("MVWTEST", UnicastRemoteObject.exportObject(host, 0));

		PluginStubClt stub = PluginStubClt.getInstance();
		assertTrue(Abus3DApp.rmiLookup(stub, "MVWTEST", "" + port));
		// Proves a remote call reaches the host: 3 comes from plugin_getMaxSeriesNo.
		assertEquals(3, stub.getPduObj().plugin_getMaxSeriesNo());
		Abus3DCtr ctr = FxTest.call(() -> {
			Abus3DCtr c = (Abus3DCtr) MyFxSceneController.create(getClass().getResource("/elbelor/abus3d/vw/Abus3D.fxml"),
					new Stage(), 1170.0, 800.0, getClass().getResource("/res/abus3d.css"), true);
			c.afterInit();
			return c;
		});
		// 1: every file of the list is opened
		FxTest.run(() -> ctr.checkIsMammousNAndOpenFile(stub));
		assertEquals(List.of(true), host.opened);
		// loaded, listed and selected
		for (int i = 0; i < 600 && Seg3DSet.getInstance().getCur().isEmpty(); i++) Thread.sleep(100);
		// The file was made with "R" and "CC", so its key type is RCC.
		assertEquals("RCC", Seg3DSet.getInstance().getCur().get().getSegKey().getType().toString());

		host.mammousN = -1;
		assertTrue(alertOf(() -> ctr.checkIsMammousNAndOpenFile(stub)).contains("study를 선택"));
		host.mammousN = 0;
		assertTrue(alertOf(() -> ctr.checkIsMammousNAndOpenFile(stub)).contains("mammous-N DICOM 파일이 아니므로"));
		// no mView: a failed lookup leaves it not connected; Open from mView looks up the defaults
		assertFalse(Abus3DApp.rmiLookup(stub, "NONE", "" + port));
		assertFalse(stub.isConnected());
		// The no-instance alert is checked only when nothing listens on port 32311.
		if (!PortOccupancy.isPortOpen(32311))
			assertTrue(alertOf(() -> ctr.onOpenFromMView()).contains("mView 인스턴스가 존재하지 않습니다"));
		// Forces the registry down so its port and threads do not outlive the test.
		UnicastRemoteObject.unexportObject(reg, true);
	}

	// runs r on the FX thread, closes the alert it shows and returns its header
	static String alertOf(Runnable r) throws Exception {
		// The call is posted, not awaited, so an alert that blocks the FX call does not block this
		// thread; the loop below closes it.
		Platform.runLater(r);
		// Up to 100 polls of 100 ms, so about 10 s before giving up.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			String h = FxTest.call(() -> {
				for (Window w : Window.getWindows()) {
					// Dialog windows are recognised by a DialogPane as scene root.
					if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane) {
						DialogPane dp = (DialogPane) w.getScene().getRoot();
						((Button) dp.lookupButton(ButtonType.OK)).fire();
						return dp.getHeaderText();
					}
				}
				return null;
			});
			if (h != null) return h;
		}
		// "" when no alert came, which makes the caller's contains check fail.
		return "";
	}
}
