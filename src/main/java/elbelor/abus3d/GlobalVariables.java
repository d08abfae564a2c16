/*
 * Eager singleton that owns one OverlayText, created together with the instance when the class
 * loads, and returns that same object to every caller.
 */
package elbelor.abus3d;

import elbelor.ol.OverlayText;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalVariables {
	protected Logger log = LoggerFactory.getLogger(getClass());

	// singleton
	private static final GlobalVariables instance = new GlobalVariables();

	public static GlobalVariables getInstance() {
		return instance;
	}

	private GlobalVariables() { overlayText = new OverlayText(); }
	
	private OverlayText overlayText;
	public OverlayText getOverlayText() { return overlayText; } 
}
