/*
 * Groups the enums used for view positions, sorting, BI-RADS categories, lesion descriptors and
 * report toggles. Most descriptor enums carry a display word that toString returns, and their
 * getStrings and getType go through the shared helpers strs and find, so a word shown in a list
 * and the same word read back map to one constant. Category parses text by its own prefix rule,
 * and the report enums map a toggle index to a constant by declaration order.
 */
package elbelor.cmn;

import java.util.Arrays;

import javafx.scene.paint.Color;

/** Shared enumerations; the finding words are those of the ACR BI-RADS ultrasound lexicon. */
public class Enums {

	// display words of an enum's constants, in declaration order
	static String[] strs(Enum<?>[] v) {
		// Uses toString, so descriptor enums give their display words: Shape gives {"", "Oval",
		// "Round", "Irregular"}.
		return Arrays.stream(v).map(Object::toString).toArray(String[]::new);
	}

	// constant whose display word (or name) matches s, else def
	static <E extends Enum<E>> E find(E[] v, String s, E def) {
		if (s == null) return def;
		// A blank string trims to "", and "-" is turned into "", so both match an EMPTY("")
		// constant; an enum without one returns def.
		String t = s.trim();
		if (t.equals("-")) t = "";
		// Both the display word and the constant name match, ignoring case: "not parallel" and
		// "NOT_PARALLEL" both give NOT_PARALLEL, and the first match in declaration order wins.
		for (E e : v)
			if (e.toString().equalsIgnoreCase(t) || e.name().equalsIgnoreCase(t)) return e;
		return def;
	}

	public enum MGViewPosition {
		/**
		 * Undefined answers false to all five tests below.
		 */
		RCC, LCC, RMLO, LMLO, RAP, LAP, Undefined;
		public boolean isCC() { return this == RCC || this == LCC; }
		public boolean isAP() { return this == RAP || this == LAP; }
		public boolean isMLO() { return this == RMLO || this == LMLO; }
		public boolean isLeft() { return this == LCC || this == LMLO || this == LAP; }
		public boolean isRight() { return this == RCC || this == RMLO || this == RAP; }
	}

	public enum ImageSortType { none, instanceNumber, seriesNumber }

	public enum MGSortType { none }

	public enum DigitalCertification { uncertified, certified }

	/** BI-RADS assessment category; C0 = none. */
	public enum Category {
		C0(null), C1(Color.LIMEGREEN), C2(Color.GREEN), C3(Color.YELLOW), C4A(Color.ORANGE),
		C4B(Color.DARKORANGE), C4C(Color.ORANGERED), C5(Color.RED), C6(Color.DARKRED);
		private final Color color;
		Category(Color c) { color = c; }
		/** null = draw an outline only */
		public Color getColor() { return color; }
		public static String[] getStrings() { return strs(values()); }
		/** "C4A", "4A", "4a", "Category 4A"; throws IllegalArgumentException on anything else */
		public static Category getType(String s) {
			// Traces: "Category 4a" becomes "CATEGORY 4A", then "4A" once the prefix is stripped,
			// then "C4A"; "BI-RADS 3" gives "C3"; null or "" gives "C", which valueOf rejects.
			String t = s == null ? "" : s.trim().toUpperCase().replaceFirst("^(CATEGORY|BI-?RADS)\\s*", "");
			return valueOf(t.startsWith("C") ? t : "C" + t);
		}
	}

	public enum Nature {
		EMPTY(""), MASS("Mass"), CYST("Cyst"), COMPLICATED_CYST("Complicated cyst"), CLUSTERED_MICROCYSTS("Clustered microcysts"),
		NON_MASS("Non-mass"), LYMPH_NODE("Lymph node"), SCAR("Scar"), OTHER("Other");
		private final String txt;
		Nature(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		/**
		 * Null, blank, "-" or an unknown word gives EMPTY.
		 */
		public static Nature getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum Shape {
		EMPTY(""), OVAL("Oval"), ROUND("Round"), IRREGULAR("Irregular");
		private final String txt;
		Shape(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static Shape getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum Orientation {
		EMPTY(""), PARALLEL("Parallel"), NOT_PARALLEL("Not parallel");
		private final String txt;
		Orientation(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static Orientation getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum Margin {
		EMPTY(""), CIRCUMSCRIBED("Circumscribed"), INDISTINCT("Indistinct"), ANGULAR("Angular"),
		MICROLOBULATED("Microlobulated"), SPICULATED("Spiculated");
		private final String txt;
		Margin(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static Margin getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum EchoPattern {
		/**
		 * "complex" matches COMPLEX through its name, and "Complex cystic and solid" matches
		 * through its display word.
		 */
		EMPTY(""), ANECHOIC("Anechoic"), HYPERECHOIC("Hyperechoic"), COMPLEX("Complex cystic and solid"),
		HYPOECHOIC("Hypoechoic"), ISOECHOIC("Isoechoic"), HETEROGENEOUS("Heterogeneous");
		private final String txt;
		EchoPattern(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static EchoPattern getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum LesionBoundary {
		EMPTY(""), ABRUPT("Abrupt interface"), ECHOGENIC_HALO("Echogenic halo");
		private final String txt;
		LesionBoundary(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static LesionBoundary getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum AcousticPosterior {
		/**
		 * EMPTY and NONE differ: "" gives EMPTY, while "none" (by name) or "No posterior features"
		 * gives NONE.
		 */
		EMPTY(""), NONE("No posterior features"), ENHANCEMENT("Enhancement"), SHADOWING("Shadowing"),
		COMBINED("Combined pattern");
		private final String txt;
		AcousticPosterior(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static AcousticPosterior getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum Calcification {
		EMPTY(""), IN_MASS("Calcifications in a mass"), OUTSIDE_MASS("Calcifications outside of a mass"),
		INTRADUCTAL("Intraductal calcifications");
		private final String txt;
		Calcification(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static Calcification getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum LymphNode {
		EMPTY(""), INTRAMAMMARY("Intramammary"), AXILLARY("Axillary");
		private final String txt;
		LymphNode(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static LymphNode getType(String s) { return find(values(), s, EMPTY); }
	}

	public enum Vascularity {
		EMPTY(""), ABSENT("Absent"), INTERNAL("Internal vascularity"), RIM("Vessels in rim");
		private final String txt;
		Vascularity(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		public static Vascularity getType(String s) { return find(values(), s, EMPTY); }
	}

	/** associated features around a lesion; a mass holds an EnumSet of them */
	public enum SurroundingTissue {
		ARCHITECTURAL_DISTORTION("Architectural distortion"), DUCT_CHANGES("Duct changes"),
		SKIN_THICKENING("Skin thickening"), SKIN_RETRACTION("Skin retraction"), EDEMA("Edema");
		private final String txt;
		SurroundingTissue(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static String[] getStrings() { return strs(values()); }
		/**
		 * This enum has no EMPTY constant, so null is passed as the default and an unknown word
		 * returns null, which callers must check.
		 */
		public static SurroundingTissue getType(String s) { return find(values(), s, null); }
	}

	/** getType(int): index in the report page's toggle group (target, screening) */
	public enum ProposeOfStudy {
		TARGET("Target"), SCREENING("Screening");
		private final String txt;
		ProposeOfStudy(String t) { txt = t; }
		@Override public String toString() { return txt; }
		/**
		 * Indexes values() directly, so an index outside 0..1 throws
		 * ArrayIndexOutOfBoundsException; reordering the constants changes what each toggle maps
		 * to.
		 */
		public static ProposeOfStudy getType(int i) { return values()[i]; }
	}

	/** getType(int): toggle order fibroglandular, fat, heterogeneous */
	public enum BreastComposition {
		HOMOGENEOUS_FIBROGLANDULAR("Homogeneous background echotexture - fibroglandular"),
		HOMOGENEOUS_FAT("Homogeneous background echotexture - fat"),
		HEREROGENEOUS("Heterogeneous background echotexture");
		private final String txt;
		BreastComposition(String t) { txt = t; }
		@Override public String toString() { return txt; }
		public static BreastComposition getType(int i) { return values()[i]; }
	}

	/** getType(int): toggle order left, right, bilateral, none */
	public enum DuctDilatration {
		LEFT("Left"), RIGHT("Right"), BILATERAL("Bilateral"), NONE("None");
		private final String txt;
		DuctDilatration(String t) { txt = t; }
		@Override public String toString() { return txt; }
		/**
		 * Index 3 gives NONE; any index above 3 throws.
		 */
		public static DuctDilatration getType(int i) { return values()[i]; }
	}
}
