/*
 * Holds the report's editable inputs, gives them defaults at construction and in Clear, and turns
 * DICOM dates into a display form. The note setters turn null into an empty string, so those texts
 * are never null after a setter call. The enum setters store any value, null included, and the
 * String getters then render null as "null".
 */
package elbelor.rpt;

import java.text.SimpleDateFormat;
import java.util.Date;

import elbelor.cmn.Enums;

/**
 * The report's own inputs besides the masses: purpose of study, breast composition, duct
 * dilatation, the five note texts and the report date.
 */
public class BaseReportData {
	protected Enums.ProposeOfStudy proposeOfStudy;
	protected Enums.BreastComposition breastComposition;
	protected Enums.DuctDilatration ductDilatration;
	protected String rightBreastTextArea, leftBreastTextArea, rightAxillaTextArea, leftAxillaTextArea, comment;
	protected String reportDate;

	public BaseReportData() {
		// Defaults come only from Clear, so a new object and a cleared one are alike, down to
		// today's date.
		Clear();
	}

	/** Resets every value to its default; the report date becomes today. */
	public void Clear() {
		proposeOfStudy = Enums.ProposeOfStudy.SCREENING;
		breastComposition = Enums.BreastComposition.HEREROGENEOUS;
		ductDilatration = Enums.DuctDilatration.NONE;
		rightBreastTextArea = leftBreastTextArea = rightAxillaTextArea = leftAxillaTextArea = comment = "";
		// Formatted in the default time zone at the moment Clear runs; with no setter, only
		// another Clear changes it.
		reportDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** "YYYYMMDD" (DICOM DA) to "YYYY-MM-DD"; anything else is returned as it is. */
	public static String studyDataFormat(String dicomDate) {
		// Null gives an empty string rather than null.
		if (dicomDate == null) return "";
		String d = dicomDate.trim();
		// Example: " 12345678 " trims to 12345678 and becomes 1234-56-78, while "1234-56-78" or
		// "123456" come back unchanged apart from trimming.
		if (d.length() != 8 || !d.chars().allMatch(Character::isDigit)) return d;
		return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6);
	}

	public Enums.ProposeOfStudy getProposeOfStudy() { return proposeOfStudy; }
	public void setProposeOfStudy(Enums.ProposeOfStudy v) { proposeOfStudy = v; }
	/**
	 * String.valueOf uses the enum's toString, or gives "null" when the value is unset.
	 */
	public String getProposeOfStudyString() { return String.valueOf(proposeOfStudy); }

	public Enums.BreastComposition getBreastComposition() { return breastComposition; }
	public void setBreastComposition(Enums.BreastComposition v) { breastComposition = v; }
	public String getBreastCompositionString() { return String.valueOf(breastComposition); }

	public Enums.DuctDilatration getDuctDilatration() { return ductDilatration; }
	public void setDuctDilatration(Enums.DuctDilatration v) { ductDilatration = v; }
	public String getDuctDilatrationString() { return String.valueOf(ductDilatration); }

	public String getRightBreastTextArea() { return rightBreastTextArea; }
	public void setRightBreastTextArea(String s) { rightBreastTextArea = s == null ? "" : s; }
	public String getLeftBreastTextArea() { return leftBreastTextArea; }
	public void setLeftBreastTextArea(String s) { leftBreastTextArea = s == null ? "" : s; }
	public String getRightAxillaTextArea() { return rightAxillaTextArea; }
	public void setRightAxillaTextArea(String s) { rightAxillaTextArea = s == null ? "" : s; }
	public String getLeftAxillaTextArea() { return leftAxillaTextArea; }
	public void setLeftAxillaTextArea(String s) { leftAxillaTextArea = s == null ? "" : s; }
	public String getComment() { return comment; }
	public void setComment(String s) { comment = s == null ? "" : s; }

	public String getReportDate() { return reportDate; }
}
