package elbelor.rpt;

import javafx.scene.control.TextField;

import elbelor.abus3d.seg3d.Mass3DModel;

/**
 * The comment line under a report table row: a label that becomes editable on click. The owner
 * stores the text into the model when it loses focus and makes it read-only again.
 */
public class EditableLabel extends TextField {
	protected Mass3DModel curModel = null;

	public EditableLabel(double width, double height) {
		if (width > 0) {
			setPrefWidth(width);
		}
		if (height > 0) {
			setPrefHeight(height);
		}
		setEditable(false);
		setOnMouseClicked(e -> {
			setEditable(true);
			requestFocus();
		});
	}

	public Mass3DModel getCurModel() {
		return curModel;
	}

	public void setCurModel(Mass3DModel model) {
		curModel = model;
	}
}
