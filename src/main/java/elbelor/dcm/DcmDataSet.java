package elbelor.dcm;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.TagFromName;

/** The tags of one DICOM file (meta header included), read up to the pixel data without decoding it. */
public class DcmDataSet {
	protected Logger log = LoggerFactory.getLogger(getClass());
	/** private creator of the MammouS2 tags (0029,xx10 nipple, xx11 axilla, xx12 breast STL) */
	public static final String MAMMOUS_CREATOR = "ELBELOR MAMMOUS";

	private final File file;
	private final AttributeList al = new AttributeList();
	// file offset just after the PixelData tag (0 when the file has none)
	private long pixelDataOffset;

	public DcmDataSet(File file) throws IOException, DicomException {
		this.file = file;
		al.setDecompressPixelData(false);
		long end = al.read(file, TagFromName.PixelData);
		pixelDataOffset = end < file.length() ? end : 0;
	}

	public File getFile() { return file; }
	public long getPixelDataOffset() { return pixelDataOffset; }

	/** value of a standard tag by its PS3.6 keyword, multiple values joined with \ ; def when absent or empty */
	public String findValue(String keyword, String def) {
		AttributeTag tag = DicomDictionary.StandardDictionary.getTagFromName(keyword);
		return tag == null ? def : value(al.get(tag), def);
	}

	/** MPEG-2, MPEG-4 AVC or HEVC transfer syntax (1.2.840.10008.1.2.4.100 - .108) */
	public boolean IsVideoDicom() {
		return findValue("TransferSyntaxUID", "").matches("1\\.2\\.840\\.10008\\.1\\.2\\.4\\.10[0-8]");
	}

	/** value of private element (group, xx00 + elementOffset) of the block reserved by creator; def when absent */
	public String findPrivateValue(int group, String creator, int elementOffset, String def) {
		return value(findPrivate(group, creator, elementOffset), def);
	}

	/** bytes of a private element (e.g. OB); null when absent */
	public byte[] findPrivateBytes(int group, String creator, int elementOffset) {
		Attribute a = findPrivate(group, creator, elementOffset);
		try {
			return a == null ? null : a.getByteValues();
		} catch (DicomException e) {
			log.debug("private bytes : " + e.getMessage());
			return null;
		}
	}

	private Attribute findPrivate(int group, String creator, int elementOffset) {
		for (int blk = 0x10; blk <= 0xFF; blk++) {
			Attribute c = al.get(new AttributeTag(group, blk));
			if (c != null && creator.equals(c.getSingleStringValueOrEmptyString().trim()))
				return al.get(new AttributeTag(group, (blk << 8) | (elementOffset & 0xFF)));
		}
		return null;
	}

	private static String value(Attribute a, String def) {
		String v = a == null ? null : a.getDelimitedStringValuesOrNull();
		return v == null || v.isEmpty() ? def : v.trim();
	}
}
