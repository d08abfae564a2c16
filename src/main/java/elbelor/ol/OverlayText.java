package elbelor.ol;

import elbelor.cmn.SegKey;
import elbelor.mod.StudyModel;

/**
 * Text shown over the 3D views; the application keeps one (GlobalVariables).
 */
public class OverlayText {
	/** Patient name and id, then the view type. */
	public String getText(StudyModel smo, SegKey key) {
		StringBuilder sb = new StringBuilder();
		if (smo != null) sb.append(smo.getFullPatientName()).append(" (").append(smo.getPid()).append(")\n");
		return sb.append(key.getType()).toString();
	}
}
