package elbelor.abus3d.ctr;

import java.io.File;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import elbelor.abus3d.Abus3DApp;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.ExtCmdLoader;
import elbelor.fx.MyFxSceneController;
import elbelor.testutil.FxTest;
import elbelor.testutil.SyntheticAbus;

// scratch, to be deleted
public class ZzVtkScratchTest {
	@Test
	public void open() throws Exception {
		Class.forName(Abus3DApp.class.getName());
		ExtCmdLoader.getInstance().initalize();
		File dir = new File("/tmp/vtkscratch"); dir.mkdirs();
		File a = SyntheticAbus.make(dir, "R", "CC", true), b = SyntheticAbus.make(dir, "L", "MLO", false);
		Object[] r = FxTest.call(() -> {
			Stage s = new Stage();
			Abus3DCtr ctr = (Abus3DCtr) MyFxSceneController.create(getClass().getResource("/elbelor/abus3d/vw/Abus3D.fxml"),
					s, 1170.0, 800.0, getClass().getResource("/res/abus3d.css"), true);
			ctr.afterInit();
			s.show();
			return new Object[] {s, ctr};
		});
		Stage stg = (Stage)r[0]; Abus3DCtr ctr = (Abus3DCtr)r[1];
		FxTest.run(() -> ctr.OpenFiles(List.of(a, b)));
		for (int i=0; i<60; i++) {
			Thread.sleep(1000);
			long n = Seg3DSet.getInstance().getAllKey().stream().filter(k -> Seg3DSet.getInstance().get3DPane(k)!=null && Seg3DSet.getInstance().get3DPane(k).isRenderStarted()).count();
			System.out.println("started panes " + n);
			if (n>=1 && i>8) break;
		}
		Thread.sleep(2000);
		FxTest.run(() -> {
			try { javax.imageio.ImageIO.write(SwingFXUtils.fromFXImage(stg.getScene().snapshot(null), null), "png", new File("/tmp/vtkscratch/shot.png")); } catch (Exception e) { e.printStackTrace(); }
		});
		ViewportMpr3d vp = Seg3DSet.getInstance().getCurViewportMpr();
		System.out.println("cur vp " + (vp==null ? null : vp.getSegKey() + " " + vp.getXlen()+"x"+vp.getYlen()+"x"+vp.getZlen()));
		if (vp!=null) javax.imageio.ImageIO.write(vp.get3DPane().capture(), "png", new File("/tmp/vtkscratch/3d.png"));
		FxTest.run(() -> System.out.println("title " + stg.getTitle()));
		FxTest.run(() -> { ((javafx.scene.control.ListView<?>)stg.getScene().lookup("#lvSeg3D")).getSelectionModel().select(0); });
		Thread.sleep(1500);
		FxTest.run(() -> { Seg3DSet.getInstance().setVisibleVolume(true); });
		for (elbelor.cmn.SegKey k : Seg3DSet.getInstance().getAllKey()) {
			elbelor.vtk.MyFxVtkPane pn = Seg3DSet.getInstance().get3DPane(k);
			FxTest.run(() -> pn.setSize(300, 300));
			Thread.sleep(1500);
			javax.imageio.ImageIO.write(pn.capture(), "png", new File("/tmp/vtkscratch/3d_" + k.getType() + ".png"));
		}
		Thread.sleep(3000);
		FxTest.run(() -> {
			try { javax.imageio.ImageIO.write(SwingFXUtils.fromFXImage(stg.getScene().snapshot(null), null), "png", new File("/tmp/vtkscratch/shot2.png")); } catch (Exception e) { e.printStackTrace(); }
		});
	}
}
