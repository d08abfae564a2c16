package elbelor.util;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import elbelor.cmn.Config;
import elbelor.geom.Pt;

/**
 * Keeps a stage's position in Config per plug-in, as "x,y,width,height".
 */
public class ScreenPositionUtil {
	public enum PluginName { abus, bus }

	private static String key(PluginName pn) {
		return pn == PluginName.abus ? "abus3d/geometry/position" : "abus3d/geometry/" + pn + "position";
	}

	public static void saveScreenPosition(Stage stg, PluginName pn) {
		String pos = getStagePosition(stg);
		if (pos.isBlank())
			return;
		Config.getInstance().setString(key(pn), pos);
		Config.getInstance().Save(null);
	}

	/**
	 * Applies the saved position of pn; when none is saved or it is off every screen and bCenter
	 * is set, centres the stage on parent (or on the screen when parent is null).
	 */
	public static void restoreScreenPosition(Stage stg, Window parent, boolean bCenter, PluginName pn) {
		if (setStagePosition(Config.getInstance().getString(key(pn)), stg) || !bCenter)
			return;
		if (parent == null) {
			stg.centerOnScreen();
		} else {
			stg.setX(parent.getX() + (parent.getWidth() - stg.getWidth()) / 2);
			stg.setY(parent.getY() + (parent.getHeight() - stg.getHeight()) / 2);
		}
	}

	// "" when there is no stage
	public static String getStagePosition(Stage stg) {
		if (stg == null || Double.isNaN(stg.getX()))
			return "";
		return String.format("%d,%d,%d,%d", (int) stg.getX(), (int) stg.getY(), (int) stg.getWidth(), (int) stg.getHeight());
	}

	// true when pos was applied; null, blank, malformed or off-screen positions are ignored
	public static boolean setStagePosition(String pos, Stage stg) {
		if (pos == null || stg == null)
			return false;
		String[] p = pos.split(",");
		if (p.length != 4)
			return false;
		double x = EtcUtil.safeCastDbl(p[0]), y = EtcUtil.safeCastDbl(p[1]);
		double w = EtcUtil.safeCastDbl(p[2]), h = EtcUtil.safeCastDbl(p[3]);
		if (w <= 0 || h <= 0 || !decideInScreen(new Pt(x, y)))
			return false;
		stg.setX(x);
		stg.setY(y);
		stg.setWidth(w);
		stg.setHeight(h);
		return true;
	}

	// true when p lies on a screen
	public static boolean decideInScreen(Pt p) {
		for (Screen s : Screen.getScreens()) {
			Rectangle2D b = s.getVisualBounds();
			if (b.contains(p.x, p.y))
				return true;
		}
		return false;
	}
}
