package elbelor.rpt;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.util.Callback;

/**
 * Check box cell of a locked column (see LockedTableCell); the row index gives the property the
 * box is bound to.
 */
public class LockedCheckBoxTableCell<S, T> extends CheckBoxTableCell<S, T> {
	public LockedCheckBoxTableCell(Callback<Integer, ObservableValue<Boolean>> selectedProperty, boolean freeze) {
		super(selectedProperty);
		LockedTableCell.lock(this, freeze);
	}
}
