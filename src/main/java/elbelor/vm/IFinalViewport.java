package elbelor.vm;

import elbelor.cmn.SegKey;
import elbelor.mod.SeriesImageModel;

/**
 * A viewport that shows images of one series in a layout cell.
 */
public interface IFinalViewport {
	int getSrn();
	int getIin();
	SegKey getSegKey();
	SeriesImageModel getCurrentSi();
	// resizes to the display size w x h
	void finalImpl_resize(double w, double h, boolean b);
	// fits the image(s) to the display
	void finalImpl_fit();
}
