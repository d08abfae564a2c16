/*
 * Mirrors the six 3D display flags of the shared Seg3DSet in check boxes. initialize shows the
 * set's current flags. Each click writes the one changed flag back to the set, then reads all six
 * flags again.
 */
package elbelor.abus3d.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.fx.MyFxController;

/**
 * "3D" side pane: what the 3D views show.
 */
public class Side3DCtr extends MyFxController {
	@FXML private CheckBox cbVolume;
	@FXML private CheckBox cbModel;
	@FXML private CheckBox cbNavigator;
	@FXML private CheckBox cb3DCursor;
	@FXML private CheckBox cbOverlayText;
	@FXML private CheckBox cbNipple;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		showFlags();
	}

	@FXML void onCheck(ActionEvent e) {
		Seg3DSet set = Seg3DSet.getInstance();
		CheckBox cb = (CheckBox) e.getSource();
		// Any box not matched above is taken as the nipple box, so a new check box wired to
		// onCheck needs its own branch here.
		if (cb == cbVolume) set.setVisibleVolume(cb.isSelected());
		else if (cb == cbModel) set.setVisibleModel(cb.isSelected());
		else if (cb == cbNavigator) set.setVisibleNavigator(cb.isSelected());
		else if (cb == cb3DCursor) set.setVisible3DCursor(cb.isSelected());
		else if (cb == cbOverlayText) set.setVisibleOverlayText(cb.isSelected());
		else set.setVisibleNipple(cb.isSelected());
		// volume and model: one of them stays on, so the set may have changed the other
		showFlags();
	}

	private void showFlags() {
		Seg3DSet set = Seg3DSet.getInstance();
		// Reads from the set rather than from the boxes, so each box shows the value the set
		// accepted and not the click.
		cbVolume.setSelected(set.getVisibleVolume());
		cbModel.setSelected(set.getVisibleModel());
		cbNavigator.setSelected(set.getVisibleNavigator());
		cb3DCursor.setSelected(set.getVisible3DCursor());
		cbOverlayText.setSelected(set.getVisibleOverlayText());
		cbNipple.setSelected(set.getVisibleNipple());
	}
}
