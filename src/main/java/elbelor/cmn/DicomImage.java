package elbelor.cmn;

import java.awt.image.BufferedImage;

import elbelor.dcm.DcmDataSet;

/** One image (a video frame or a capture) with the data set it belongs to. */
public class DicomImage {
	private final BufferedImage img;
	private final DcmDataSet ds;

	/** ext: extra data of the image; no caller gives any */
	public DicomImage(BufferedImage img, DcmDataSet ds, Object ext) {
		this.img = img;
		this.ds = ds;
	}

	public BufferedImage getImage() { return img; }
	public DcmDataSet getDs() { return ds; }
}
