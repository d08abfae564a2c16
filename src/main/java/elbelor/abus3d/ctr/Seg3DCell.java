/*
 * Shows each loaded sweep in the series list as two lines of text, its view type above its series
 * date and time, with the date and time reformatted by dateTime.
 */
package elbelor.abus3d.ctr;

import javafx.scene.control.ListCell;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.cmn.SegKey;

/**
 * Series list cell: view type and series date/time of a loaded sweep.
 */
public class Seg3DCell extends ListCell<Seg3D> {
	@Override
	protected void updateItem(Seg3D item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null || item.getSegKey() == null) {
			setText(null);
			return;
		}
		SegKey key = item.getSegKey();
		setText(key.getType() + "\n" + dateTime(key.getSrsDateTime()));
	}

	// "20240131 093015.000" -> "2024-01-31 09:30:15"
	static String dateTime(String s) {
		// A date that is not 8 characters long, or a time shorter than 6, is kept as it is; with
		// no time part the result is the date alone, because trim drops the trailing space.
		String[] p = s.trim().split(" ");
		String d = p[0], t = p.length > 1 ? p[1] : "";
		if (d.length() == 8)
			d = d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6);
		if (t.length() >= 6)
			t = t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4, 6);
		return (d + " " + t).trim();
	}
}
