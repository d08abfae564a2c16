package elbelor.rpt;

import javafx.scene.control.cell.ComboBoxTableCell;

/**
 * Combo box cell of a locked column (see LockedTableCell).
 */
public class LockedComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T> {
	@SafeVarargs
	public LockedComboBoxTableCell(boolean freeze, T... items) {
		super(items);
		LockedTableCell.lock(this, freeze);
	}
}
