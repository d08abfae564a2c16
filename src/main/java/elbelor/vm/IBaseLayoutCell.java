package elbelor.vm;

import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

/**
 * A cell of a layout: it shows its viewport in a rectangle of the layout's pane.
 */
public interface IBaseLayoutCell {
	void attach(AnchorPane apn, double x, double y, double w, double h);
	void setIvp(IFinalViewport ivp, boolean b);
	void resizeRelocate(double x, double y, double w, double h);
	void draw(boolean force);
	void onMouseDblClick(MouseEvent e);
	// receives every key event type
	void onKeyDn(KeyEvent e);
}
