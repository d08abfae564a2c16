package elbelor.rpt;

import javafx.scene.control.TableCell;

/**
 * Text cell of a locked column: with freeze set, its column keeps its place (cannot be dragged).
 */
public class LockedTableCell<S, T> extends TableCell<S, T> {
	public LockedTableCell(boolean freeze) {
		lock(this, freeze);
	}

	@Override
	public void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		setText(empty || item == null ? null : item.toString());
		setGraphic(null);
	}

	// a frozen column is not reorderable
	public static void lock(TableCell<?, ?> cell, boolean freeze) {
		cell.tableColumnProperty().addListener((o, ov, col) -> {
			if (col != null && freeze) {
				col.setReorderable(false);
			}
		});
	}
}
