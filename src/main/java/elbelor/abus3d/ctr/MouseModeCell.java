/*
 * Renders a mouse-mode value in a list as a 16-pixel icon, a label and a matching tooltip, with
 * the icon brightened by a ColorAdjust. MAG, SRL, null and empty rows clear the cell. Label and
 * icon are both looked up by the enum's ordinal, so the arrays must follow the enum order.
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

import elbelor.vm.StageModeMgr;

class MouseModeCell extends ListCell<StageModeMgr.MouseMode> {
	/**
	 * One tooltip per cell, reused across updates with new text.
	 */
	final Tooltip tooltip = new Tooltip();

	@Override
	public void updateItem(StageModeMgr.MouseMode status, boolean empty) {
		super.updateItem(status, empty);
		if (!empty && status != null
			&& status != StageModeMgr.MouseMode.MAG
			&& status != StageModeMgr.MouseMode.SRL) {
			// Both arrays are rebuilt on every update. An ordinal of 7 or more would throw
			// ArrayIndexOutOfBoundsException.
			String[] statusNames = {"Select", "Zoom", "Pan", "Brightness & Contrast", "Magnifier", "Slice position", "Scrollbar"};
			Image[] icons = {
				new Image("/res/ico/select1_24.png"),
				new Image("/res/ico/zoom1_24.png"),
				new Image("/res/ico/pan1_24.png"),
				new Image("/res/ico/brightness1_24.png"),
				new Image("/res/ico/select1_24.png"),
				new Image("/res/ico/position_24.png"),
				new Image("/res/ico/select1_24.png")};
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
			// Brightness 0.90 on JavaFX's -1 to 1 scale pushes the icon close to white.
			ca.setBrightness(0.90);
			ca.setContrast(0.00);
			ca.setHue(0.00);
			ca.setSaturation(0.00);
			getGraphic().setEffect(ca);
		} else {
			// Clearing all three keeps a reused cell from showing a previous mode.
			setText(null);
			setGraphic(null);
			setTooltip(null);
		}
	}
}
