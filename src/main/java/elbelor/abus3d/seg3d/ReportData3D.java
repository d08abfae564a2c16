/*
 * Writes the 3D report's study purpose, breast composition and duct dilatation as enum constant
 * names into a flat JSON object, together with five free texts and the report date. fromJson reads
 * the same keys back onto the inherited fields.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonObject;

import elbelor.cmn.Enums;
import elbelor.rpt.BaseReportData;

/**
 * The 3D report's data, saved with the segmentation JSON under Reports.ReportData.
 */
public class ReportData3D extends BaseReportData {

	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("ProposeOfStudy", proposeOfStudy.name());
		o.addProperty("BreastComposition", breastComposition.name());
		o.addProperty("DuctDilatration", ductDilatration.name());
		o.addProperty("RightBreast", rightBreastTextArea);
		o.addProperty("LeftBreast", leftBreastTextArea);
		o.addProperty("RightAxilla", rightAxillaTextArea);
		o.addProperty("LeftAxilla", leftAxillaTextArea);
		o.addProperty("Comment", comment);
		o.addProperty("ReportDate", reportDate);
		return o;
	}

	/** Reads what toJson wrote; a missing or unknown value keeps the current one. */
	public void fromJson(JsonObject o) {
		proposeOfStudy = en(o, "ProposeOfStudy", proposeOfStudy);
		breastComposition = en(o, "BreastComposition", breastComposition);
		ductDilatration = en(o, "DuctDilatration", ductDilatration);
		rightBreastTextArea = str(o, "RightBreast", rightBreastTextArea);
		leftBreastTextArea = str(o, "LeftBreast", leftBreastTextArea);
		rightAxillaTextArea = str(o, "RightAxilla", rightAxillaTextArea);
		leftAxillaTextArea = str(o, "LeftAxilla", leftAxillaTextArea);
		comment = str(o, "Comment", comment);
		reportDate = str(o, "ReportDate", reportDate);
	}

	/**
	 * A missing key, or a value that is not a primitive such as an object, array or JSON null,
	 * yields def.
	 */
	static String str(JsonObject o, String k, String def) {
		return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : def;
	}

	/**
	 * Looks the stored text up among def's enum constants; an unknown name makes valueOf throw,
	 * and def is kept. def must be non-null, because its enum class is taken from it.
	 */
	static <E extends Enum<E>> E en(JsonObject o, String k, E def) {
		try {
			return Enum.valueOf(def.getDeclaringClass(), str(o, k, def.name()));
		} catch (IllegalArgumentException e) {
			return def;
		}
	}
}
