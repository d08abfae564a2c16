package elbelor.mod;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;

/** One image of a series: a frame of an ABUS video with its ids. */
public class SeriesImageModel {
	private final String stdinstuid, sopinstuid;
	private final int srn, iin;
	private DicomImage dcmImg;
	private String externalPath;

	public SeriesImageModel(String stdinstuid, String srsinstuid, String sopinstuid, int srn, int iin, Enums.MGViewPosition pos, String fpath) {
		this.stdinstuid = stdinstuid;
		this.sopinstuid = sopinstuid;
		this.srn = srn;
		this.iin = iin;
	}

	public String getStdinstuid() { return stdinstuid; }
	public String getSopinstuid() { return sopinstuid; }
	public int getSrsno() { return srn; }
	public int getImgno() { return iin; }
	public DicomImage getDcmImg() { return dcmImg; }
	public void setDcmImg(DicomImage dcmImg) { this.dcmImg = dcmImg; }
	public String getExternalPath() { return externalPath; }
	public void setExternalPath(String externalPath) { this.externalPath = externalPath; }
	/** data set of the file the image comes from */
	public DcmDataSet getDs() { return dcmImg == null ? null : dcmImg.getDs(); }
}
