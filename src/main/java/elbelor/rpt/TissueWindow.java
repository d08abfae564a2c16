/*
 * Lets the user tick surrounding-tissue flags in a small FXML window. setTissue builds one check
 * box per enum value over a private copy of the flags, and each box's listener keeps that copy in
 * step. getTissue returns another copy. afterInit must run once the window is shown, because it
 * needs the scene's window to hook focus loss and hiding.
 */
package elbelor.rpt;

import java.util.EnumSet;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import elbelor.cmn.Enums;

/**
 * Surrounding tissue picker: one check box per Enums.SurroundingTissue in an undecorated window.
 * When the window loses focus (or is closed), lostFocused becomes true (the owner then copies
 * getTissue() back) and the window closes.
 */
public class TissueWindow {
	public BooleanProperty lostFocused = new SimpleBooleanProperty(false);

	@FXML
	private VBox vbTissue;
	@FXML
	private Label lbTitle;

	protected EnumSet<Enums.SurroundingTissue> tissue = EnumSet.noneOf(Enums.SurroundingTissue.class);

	public static FXMLLoader CreateTissueWindowLoader() {
		return new FXMLLoader(TissueWindow.class.getResource("/elbelor/rpt/vw/TissueWindow.fxml"));
	}

	public void setPos(int row) {
		// Rows are zero-based, so row 0 is titled as row 1.
		lbTitle.setText("Surrounding tissue (row " + (row + 1) + ")");
	}

	public void setTissue(EnumSet<Enums.SurroundingTissue> flags) {
		// Copying keeps edits in the window off the caller's set until it reads getTissue.
		tissue = flags == null ? EnumSet.noneOf(Enums.SurroundingTissue.class) : EnumSet.copyOf(flags);
		vbTissue.getChildren().clear();
		for (Enums.SurroundingTissue t : Enums.SurroundingTissue.values()) {
			CheckBox cb = new CheckBox(t.toString());
			cb.setSelected(tissue.contains(t));
			cb.selectedProperty().addListener((o, ov, nv) -> {
				if (nv) {
					tissue.add(t);
				} else {
					tissue.remove(t);
				}
			});
			vbTissue.getChildren().add(cb);
		}
	}

	public EnumSet<Enums.SurroundingTissue> getTissue() {
		return EnumSet.copyOf(tissue);
	}

	/** called after the window is shown */
	public void afterInit() {
		Window w = vbTissue.getScene().getWindow();
		w.focusedProperty().addListener((o, ov, nv) -> {
			if (!nv) {
				close();
			}
		});
		w.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> close());
	}

	@FXML
	void onClose() {
		close();
	}

	void close() {
		// The guard makes close act once, since hide() fires WINDOW_HIDDEN and focus loss, which
		// call close again.
		if (!lostFocused.get()) {
			lostFocused.set(true);
			vbTissue.getScene().getWindow().hide();
		}
	}
}
