package elbelor.abus3d.ctr;

import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.fx.MyFxSceneController;
import elbelor.vtk.MyFxVtkPane;

/**
 * "Breast3D Mass Property": edits the current mass's name and colour. OK keeps, Cancel drops.
 */
public class Pop3DSegPropertyController extends MyFxSceneController {

	@FXML
	private TextField fxName;
	@FXML
	private ColorPicker fxColor;

	Seg3D seg = null;
	Seg3DItem item = null;

	@Override
	public void afterInit() {
		seg = Seg3DSet.getInstance().getCur().orElse(null);
		item = seg == null ? null : seg.getCurItem();
		fxName.setDisable(item == null);
		fxColor.setDisable(item == null);
		if (item == null) return;
		fxName.setText(item.getName());
		fxColor.setValue(item.getSegmentationColor());
	}

	@FXML
	void onOk() {
		if (item != null) {
			item.setName(fxName.getText());
			item.setSegmentationColor(fxColor.getValue());
			// replacing the item with itself makes the mass list show the new name
			int idx = seg.getAllItems().indexOf(item);
			if (idx >= 0) seg.getAllItems().set(idx, item);
			MyFxVtkPane pane = Seg3DSet.getInstance().get3DPane(seg.getSegKey());
			if (pane != null) pane.render();
		}
		getStage().close();
	}

	@FXML
	void onCancel() {
		getStage().close();
	}
}
