package elbelor.ams;

import java.util.ArrayList;
import java.util.List;

/**
 * Application-wide annotation state: drawing tool, visibility, objects being drawn.
 */
public class AmGlobal {
	public enum AM_SHAPE { NONE, LINE4SEG3D }

	private static final AmGlobal instance = new AmGlobal();
	public static AmGlobal getInstance() { return instance; }

	private AM_SHAPE amShape = AM_SHAPE.NONE;
	private boolean measuresVisible = true;
	// object being drawn, and the one pressed but not yet dragged
	private Object tempObj = null, preCreateObj = null;

	private AmGlobal() {}

	public void setAmShape(AM_SHAPE s) { amShape = s; }
	public void setMeasuresVisible(boolean b) { measuresVisible = b; }

	public void tempObjClear() { tempObj = null; }
	public void preCreateObjClear() { preCreateObj = null; }

	/**
	 * Annotations that mView's legacy store keeps for the study. ABUS has no such store (its
	 * masses are saved by Seg3DSet), so the list is empty.
	 */
	public static List<AnnMea> loadAms_legacy_imp(String wkl, String stdinstuid, String localDir) {
		return new ArrayList<>();
	}
}
