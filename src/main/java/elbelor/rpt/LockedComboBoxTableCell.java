package elbelor.rpt;

import javafx.scene.control.cell.ComboBoxTableCell;

/**
 * Combo box cell of a locked column (see LockedTableCell).
 */
public class LockedComboBoxTableCell<S, T> extends ComboBoxTableCell<S, T> {
	protected boolean freeze;

	@SafeVarargs
	public LockedComboBoxTableCell(boolean freeze, T... items) {
		super(items);
		this.freeze = freeze;
		LockedTableCell.lock(this, freeze);
	}
}
