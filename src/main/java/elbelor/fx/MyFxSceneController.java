package elbelor.fx;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import elbelor.util.EtcUtil;

import org.slf4j.LoggerFactory;

/**
 * Controller that owns the scene of its stage.
 */
public class MyFxSceneController extends MyFxController {
	protected Scene scene = null;

	public Scene getScene() { return scene; }

	/**
	 * Loads the FXML into a new scene of width x height (0 = the FXML's size) on the stage, adds
	 * the css. bMain registers the stage as the application's owner window. Returns null on
	 * failure; the stage is not shown.
	 */
	public static MyFxSceneController create(URL fxml, Stage stage, double width, double height, URL css, boolean bMain) {
		try {
			FXMLLoader ld = load(fxml, stage, null);
			MyFxSceneController ctr = ld.getController();
			ctr.scene = (width > 0 && height > 0) ? new Scene(ctr.root, width, height) : new Scene(ctr.root);
			if (css != null)
				ctr.scene.getStylesheets().add(css.toExternalForm());
			stage.setScene(ctr.scene);
			if (bMain)
				EtcUtil.setOwner(stage);
			return ctr;
		} catch (Exception e) {
			LoggerFactory.getLogger(MyFxSceneController.class).error("create " + fxml, e);
			return null;
		}
	}
}
