/*
 * Holds one study's descriptive tags as strings, its local file paths and the series images loaded
 * for it. Every tag starts as an empty string, so a getter returns "" until its setter runs; the
 * setters store whatever they are given, null included. The image count and the first data set
 * both come from the nested image list, which keeps the order in which add was called.
 */
package elbelor.mod;

import java.util.ArrayList;
import java.util.List;

import elbelor.dcm.DcmDataSet;

/** A study: its tags, local file paths and loaded series images. */
public class StudyModel {

	/** the study's series images in load order */
	public static class Sis {
		/**
		 * Filled only through add; getSims hands out this same list, so callers see later
		 * additions and can change it.
		 */
		private final List<SeriesImageModel> sims = new ArrayList<>();
		public void add(SeriesImageModel sim) { sims.add(sim); }
		public List<SeriesImageModel> getSims() { return sims; }
		/** data set of the first image, null when there is none */
		public DcmDataSet get1stDs() { return sims.isEmpty() ? null : sims.get(0).getDs(); }
	}

	private final Sis sis = new Sis();
	/**
	 * getLocalPaths returns this list itself, and the class never adds to it, so callers fill it.
	 */
	private final List<String> localPaths = new ArrayList<>();
	private String stdinstuid = "", acsno = "", pid = "", pnm = "", sex = "", age = "", stddt = "", stdtm = "", modality = "",
			bodypart = "", refPhysicianName = "", operatorName = "", institutionName = "", manufacturer = "",
			manufacturerModelName = "", studyDescription = "", seriesDescription = "";

	public Sis getSis() { return sis; }
	public List<String> getLocalPaths() { return localPaths; }
	/**
	 * Counts the series images added to sis, not the entries of localPaths.
	 */
	public int getImgcnt() { return sis.getSims().size(); }
	/** PatientName for display: DICOM ^ separators become spaces */
	public String getFullPatientName() { return pnm.replace('^', ' ').trim().replaceAll(" +", " "); }

	public String getStdinstuid() { return stdinstuid; }
	public void setStdinstuid(String v) { stdinstuid = v; }
	public String getAcsno() { return acsno; }
	public void setAcsno(String v) { acsno = v; }
	public String getPid() { return pid; }
	public void setPid(String v) { pid = v; }
	public String getPnm() { return pnm; }
	public void setPnm(String v) { pnm = v; }
	public String getSex() { return sex; }
	public void setSex(String v) { sex = v; }
	/**
	 * Age, operator, institution, manufacturer and the descriptions have setters here but no
	 * getter in this class.
	 */
	public void setAge(String v) { age = v; }
	public String getStddt() { return stddt; }
	public void setStddt(String v) { stddt = v; }
	public String getStdtm() { return stdtm; }
	public void setStdtm(String v) { stdtm = v; }
	public String getModality() { return modality; }
	public void setModality(String v) { modality = v; }
	public String getBodypart() { return bodypart; }
	public void setBodypart(String v) { bodypart = v; }
	public String getRefPhysicianName() { return refPhysicianName; }
	public void setRefPhysicianName(String v) { refPhysicianName = v; }
	public void setOperatorName(String v) { operatorName = v; }
	public void setInstitutionName(String v) { institutionName = v; }
	public void setManufacturer(String v) { manufacturer = v; }
	public void setManufacturerModelName(String v) { manufacturerModelName = v; }
	public String getStudyDescription() { return studyDescription; }
	public void setStudyDescription(String v) { studyDescription = v; }
	public void setSeriesDescription(String v) { seriesDescription = v; }
}
