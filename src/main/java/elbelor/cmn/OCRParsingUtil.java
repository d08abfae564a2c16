package elbelor.cmn;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elbelor.etc.Pair;

/**
 * Parses the position text typed into the report table.
 */
public class OCRParsingUtil {
	// a BI-RADS category written anywhere in the text, e.g. "C4A", "cat 3", "category 5"
	static final Pattern CATEGORY = Pattern.compile("(?i)(?:^|\\s)C(?:AT(?:EGORY)?)?\\s*\\.?\\s*([0-6][ABC]?)(?=\\s|$)");
	// side, clock and distance, e.g. "R 10-3", "rt 10:3cm", "L2 4"
	static final Pattern POSITION = Pattern.compile("(?i)^(RIGHT|LEFT|RT|LT|R|L)(?![A-Z])\\s*\\.?\\s*(\\d+(?:\\.\\d+)?)\\s*(?:h|o'?clock)?\\s*[-:/,\\s]\\s*(\\d+(?:\\.\\d+)?)\\s*(?:cm)?$");

	/**
	 * Normalises a typed position to "<side> <clock>-<cm>" (side R or L). A BI-RADS category in
	 * the text is returned as V (C0 when there is none) and removed from K. Text that is not a
	 * position (e.g. "scar") is returned trimmed.
	 */
	public static Pair<String, Enums.Category> Position(String text) {
		if (text == null) {
			return new Pair<>("", Enums.Category.C0);
		}
		Enums.Category cat = Enums.Category.C0;
		String rest = text.trim();
		Matcher mc = CATEGORY.matcher(rest);
		if (mc.find()) {
			Enums.Category found = toCategory(mc.group(1));
			if (found != null) {
				cat = found;
				rest = (rest.substring(0, mc.start()) + " " + rest.substring(mc.end())).trim();
			}
		}
		Matcher mp = POSITION.matcher(rest);
		if (mp.matches()) {
			String side = mp.group(1).toUpperCase().startsWith("L") ? "L" : "R";
			rest = side + " " + num(mp.group(2)) + "-" + num(mp.group(3));
		}
		return new Pair<>(rest, cat);
	}

	// "03" -> "3", "3.0" -> "3"
	static String num(String s) {
		double d = Double.parseDouble(s);
		return d == Math.rint(d) ? Long.toString((long) d) : Double.toString(d);
	}

	static Enums.Category toCategory(String s) {
		for (Enums.Category c : Enums.Category.values()) {
			if (c.name().equalsIgnoreCase("C" + s)) {
				return c;
			}
		}
		return null;
	}
}
