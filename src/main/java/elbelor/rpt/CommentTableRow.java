/*
 * Draws a table row with an optional comment line beneath its cells. The row's skin adds the label
 * as a child and pins it to the bottom only when the item is a Mass3DModel with a non-empty
 * comment. The skin also grows the preferred height by the label's height to make room for it.
 */
package elbelor.rpt;

import javafx.scene.control.Skin;
import javafx.scene.control.TableRow;
import javafx.scene.control.skin.TableRowSkin;

import elbelor.abus3d.seg3d.Mass3DModel;

/**
 * Table row that shows its mass comment as an editable line under the cells, only while the
 * comment is not empty.
 */
public class CommentTableRow<T> extends TableRow<T> {
	protected EditableLabel label;

	public CommentTableRow(EditableLabel label) {
		this.label = label;
	}

	@Override
	protected void updateItem(T item, boolean empty) {
		super.updateItem(item, empty);
		// Without a new layout, a reused row would keep the previous item's label and height.
		requestLayout();
	}

	protected boolean hasComment() {
		return !isEmpty() && getItem() instanceof Mass3DModel m && m.getSegmentComment() != null && !m.getSegmentComment().isEmpty();
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new TableRowSkin<T>(this) {
			@Override
			protected void layoutChildren(double x, double y, double w, double h) {
				super.layoutChildren(x, y, w, h);
				if (!hasComment()) {
					getChildren().remove(label);
					return;
				}
				if (!getChildren().contains(label)) {
					getChildren().add(label);
				}
				double lh = label.prefHeight(-1);
				label.resizeRelocate(x, y + h - lh, w, lh);
			}

			@Override
			protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
				return super.computePrefHeight(width, top, right, bottom, left) + (hasComment() ? label.prefHeight(-1) : 0);
			}
		};
	}
}
