package elbelor.util;

import java.io.File;

import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EtcUtil {
	protected static Logger log = LoggerFactory.getLogger(EtcUtil.class);

	// main window, owner of dialogs and choosers (set by MyFxSceneController.create)
	private static Window owner = null;
	public static Window getOwner() { return owner; }
	public static void setOwner(Window w) { owner = w; }

	// deletes the files in dir older than days; a missing dir is nothing to do
	public static void removeOldLog(String dir, int days) {
		File[] files = new File(dir).listFiles();
		if (files == null)
			return;
		long limit = System.currentTimeMillis() - days * 24L * 3600L * 1000L;
		for (File f : files) {
			if (f.isFile() && f.lastModified() < limit && !f.delete())
				log.warn("cannot delete old log " + f);
		}
	}

	// null, blank or unparsable = 0
	public static int safeCastInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public static double safeCastDbl(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (Exception e) {
			return 0.0;
		}
	}

	// |a-b| <= eps; eps <= 0 means a small default tolerance for summed fractions
	public static boolean doubleEqual(double a, double b, double eps) {
		return Math.abs(a - b) <= (eps > 0 ? eps : 1e-9);
	}
}
