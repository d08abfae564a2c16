package elbelor.abus3d.seg3d;

import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

import elbelor.rpt.LockedTableCell;

/**
 * A text cell of the mass table that edits in a TextField; Enter or leaving the field commits, Escape
 * cancels. With freeze set its column keeps its place, as the locked cells' columns do.
 */
public class Editing3DCell extends TableCell<Mass3DModel, String> {
	public enum ColumnType { Positon, CategoryAI, Category, Size }

	protected TextField textField = null;

	public Editing3DCell(boolean freeze) {
		this(null, freeze);
	}
	public Editing3DCell(ColumnType type, boolean freeze) {
		LockedTableCell.lock(this, freeze);
	}

	@Override
	public void startEdit() {
		if (isEmpty()) return;
		super.startEdit();
		if (!isEditing()) return;
		if (textField == null) {
			textField = new TextField();
			textField.setOnAction(e -> commitEdit(textField.getText()));
			textField.setOnKeyPressed(e -> {
				if (e.getCode() == KeyCode.ESCAPE) cancelEdit();
			});
			textField.focusedProperty().addListener((o, ov, nv) -> {
				if (!nv && isEditing()) commitEdit(textField.getText());
			});
		}
		textField.setText(getItem());
		setText(null);
		setGraphic(textField);
		textField.selectAll();
		textField.requestFocus();
	}

	@Override
	public void cancelEdit() {
		super.cancelEdit();
		setText(getItem());
		setGraphic(null);
	}

	@Override
	public void commitEdit(String value) {
		super.commitEdit(value);
		setText(value);
		setGraphic(null);
	}

	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || isEditing() ? null : item);
		setGraphic(empty || !isEditing() ? null : textField);
	}
}
