package elbelor.fx;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every FXML controller: keeps the stage, the owner controller and the root node.
 */
public class MyFxController implements Initializable {
	protected Logger log = LoggerFactory.getLogger(getClass());

	protected Stage stage = null;
	protected MyFxController owner = null;
	protected Parent root = null;

	public Stage getStage() { return stage; }
	public Parent getRoot() { return root; }
	public MyFxController getOwnerController() { return owner; }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	// called by the creator after create(...)
	public void afterInit() {
	}

	public void onShown(boolean shown) {
	}

	/**
	 * Loads the FXML; stage and owner are set on the controller before initialize() runs.
	 * Returns null when loading fails.
	 */
	public static MyFxController create(URL fxml, Stage stage, MyFxController owner) {
		try {
			FXMLLoader ld = load(fxml, stage, owner);
			return ld.getController();
		} catch (Exception e) {
			LoggerFactory.getLogger(MyFxController.class).error("create " + fxml, e);
			return null;
		}
	}

	protected static FXMLLoader load(URL fxml, Stage stage, MyFxController owner) throws Exception {
		FXMLLoader ld = new FXMLLoader(fxml);
		ld.setControllerFactory(c -> {
			try {
				Object o = c.getDeclaredConstructor().newInstance();
				if (o instanceof MyFxController) {
					((MyFxController) o).stage = stage;
					((MyFxController) o).owner = owner;
				}
				return o;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Parent root = ld.load();
		((MyFxController) ld.getController()).root = root;
		return ld;
	}
}
