/*
 * Renders an MPR layout type in a list as a 16-pixel icon, a label and a tooltip, brightened by a
 * ColorAdjust. Empty or null rows clear the cell. Label and icon come from two five-entry arrays
 * indexed by the enum ordinal, so their order must match the enum's.
 */
package elbelor.abus3d.ctr;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.vm.LayoutCellMprBase;

class MprLayoutCell extends ListCell<LayoutCellMprBase.MPRCELL_TYPE> {
	final Tooltip tooltip = new Tooltip();

	@Override
	public void updateItem(LayoutCellMprBase.MPRCELL_TYPE status, boolean empty) {
		super.updateItem(status, empty);
		if (!empty && status != null) {
			// An ordinal of 5 or more would throw ArrayIndexOutOfBoundsException.
			String[] statusNames = {"Quad", "Orthogonal", "Vertical Ladder", "Horizontal Ladder", "Full"};
			Image[] icons = {
				new Image("/res/ico/layout_quad_24.png"),
				new Image("/res/ico/layout_orth_24.png"),
				new Image("/res/ico/layout_ladv_24.png"),
				new Image("/res/ico/layout_ladh.png"),
				new Image("/res/ico/layout_full_24.png")};
			ImageView imageView = new ImageView();
			imageView.setImage(icons[status.ordinal()]);
			imageView.setPreserveRatio(true);
			imageView.setFitWidth(16);
			imageView.setFitHeight(16);
			HBox hbox = new HBox(imageView);
			hbox.setSpacing(10);
			hbox.setPadding(new Insets(0, 10, 0, 0));
			hbox.setAlignment(Pos.CENTER_LEFT);
			setGraphic(hbox);
			setText(statusNames[status.ordinal()]);
			tooltip.setText(statusNames[status.ordinal()]);
			setTooltip(tooltip);

			ColorAdjust ca = new ColorAdjust();
			// Brightness 0.90 on the -1 to 1 scale lightens the icon nearly to white.
			ca.setBrightness(0.90);
			ca.setContrast(0.00);
			ca.setHue(0.00);
			ca.setSaturation(0.00);
			getGraphic().setEffect(ca);
		} else {
			// Text, graphic and tooltip are all cleared so a reused cell shows nothing.
			setText(null);
			setGraphic(null);
			setTooltip(null);
		}
	}
}
