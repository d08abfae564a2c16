/*
 * Builds JavaFX alert dialogs and shows them modally: an error box, an OK/cancel confirmation and
 * an information box that closes itself after a delay. All three go through make, which gives each
 * alert the same resizable, header-less layout.
 */
package elbelor.fx;

import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.util.Duration;

import elbelor.util.EtcUtil;

public class MyFxAlert {
	// ms a message box stays open
	public static final int NORMAL_WAIT = 1500;

	private static Alert make(AlertType type, String title, String msg) {
		Alert alert = new Alert(type);
		// The alert gets an owner window only once one has been registered; otherwise it opens
		// unowned.
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		alert.setResizable(true);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(msg);
		return alert;
	}

	public static void showErrBox(String msg) {
		make(AlertType.ERROR, "ABUS 3D", msg).showAndWait();
	}

	// true when OK is pressed
	public static boolean showConfirmBox(String title, String msg) {
		Optional<ButtonType> res = make(AlertType.CONFIRMATION, title, msg).showAndWait();
		// Closing the dialog gives an empty result and pressing cancel gives another button, so
		// both count as false.
		return res.isPresent() && res.get() == ButtonType.OK;
	}

	// closes itself after waitMs
	public static void showMsgBox(String msg, int waitMs) {
		Alert alert = make(AlertType.INFORMATION, "ABUS 3D", msg);
		PauseTransition pt = new PauseTransition(Duration.millis(waitMs));
		pt.setOnFinished(e -> alert.close());
		// The timer starts only when the window is shown, so the delay counts from display;
		// showAndWait blocks until the pause or the user closes it.
		alert.setOnShown(e -> pt.play());
		alert.showAndWait();
	}
}
