/*
 * Checks the DICOM layer on synthetic files. SegKey text round trips and equality, enum text
 * parsing, and tag lookup, including private tags under a named creator, are covered. Frames are
 * decoded with progress reporting, and files that are not DICOM or not video are refused.
 */
package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.etc.ProgressListener;
import elbelor.testutil.SyntheticAbus;

class DcmVtkLibTest {
	@TempDir
	File dir;

	@Test
	void segKeyRoundTripAndEquality() {
		// str2key must rebuild an equal key with the same hash from toString. Both the view
		// position and the trailing index take part in equality.
		SegKey k = new SegKey(Enums.MGViewPosition.RMLO, "1.2.840.99.1", "20240102 101500", 3);
		assertEquals(k, SegKey.str2key(k.toString()));
		assertEquals(k.hashCode(), SegKey.str2key(k.toString()).hashCode());
		assertEquals(k, new SegKey(Enums.MGViewPosition.RMLO, "1.2.840.99.1", "20240102 101500", 3));
		assertNotEquals(k, new SegKey(Enums.MGViewPosition.RMLO, "1.2.840.99.1", "20240102 101500", 4));
		assertNotEquals(k, new SegKey(Enums.MGViewPosition.LMLO, "1.2.840.99.1", "20240102 101500", 3));
		// Placeholder and blank fields must also survive the text round trip.
		SegKey blank = new SegKey(Enums.MGViewPosition.LCC, "NoValue", " ", 0);
		assertEquals(blank, SegKey.str2key(blank.toString()));
		assertEquals(SegKey.EMPTY, SegKey.str2key(SegKey.EMPTY.toString()));
	}

	@Test
	void enumTextsRoundTrip() {
		// Every Category parses back from its own text, and lower-case text such as "4a" is
		// accepted. Unknown or empty text throws instead of returning null.
		for (Enums.Category c : Enums.Category.values()) assertEquals(c, Enums.Category.getType(c.toString()));
		assertEquals(Enums.Category.C4A, Enums.Category.getType("4a"));
		assertThrows(IllegalArgumentException.class, () -> Enums.Category.getType("benign"));
		assertThrows(IllegalArgumentException.class, () -> Enums.Category.getType(""));
		for (String s : Enums.Margin.getStrings()) assertEquals(s, Enums.Margin.getType(s).toString());
		// The dash parses to the EMPTY margin.
		assertEquals(Enums.Margin.EMPTY, Enums.Margin.getType("-"));
		assertEquals(Enums.Shape.EMPTY, Enums.Shape.getType(Enums.Shape.EMPTY.toString()));
		assertEquals(Enums.BreastComposition.HEREROGENEOUS, Enums.BreastComposition.getType(2));
	}

	@Test
	void dataSetTagsAndVideoFrames() throws Exception {
		File f = SyntheticAbus.make(dir, "R", "CC", true);
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(f);
		assertTrue(lib.isDcmFile() && lib.isValid());
		DcmDataSet ds = lib.loadDataSet();
		assertEquals("1.2.840.10008.1.2.4.100", ds.findValue("TransferSyntaxUID", ""));
		assertTrue(ds.IsVideoDicom());
		assertEquals("BREAST-MAMMOUS", ds.findValue("BodyPartExamined", ""));
		assertEquals("0.5\\0.5", ds.findValue("PixelSpacing", ""));
		// A keyword that is absent yields the default passed in, which may be null.
		assertEquals("def", ds.findValue("AcquisitionDate", "def"));
		assertNull(ds.findValue("NoSuchKeyword", null));
		assertEquals("16\\1\\12", ds.findPrivateValue(0x0029, DcmDataSet.MAMMOUS_CREATOR, 0x10, ""));
		byte[] stl = ds.findPrivateBytes(0x0029, DcmDataSet.MAMMOUS_CREATOR, 0x12);
		// A binary STL body is an 84-byte header and triangle count followed by 50-byte triangles,
		// so the length minus 84 must be a multiple of 50.
		assertEquals(0, (stl.length - 84) % 50);

		// The array lets the anonymous listener record the last progress value, because a captured
		// local must be effectively final.
		double[] last = {0};
		List<DicomImage> imgs = lib.loadVideo(ds, dir.getPath(), true, new ProgressListener() {
			public void beg() {}
			public boolean run(double cur) { last[0] = cur; return true; }
			public void succeeded(Object result) {}
			public void failed(String reason) { fail(reason); }
			public void cancelled() {}
			public void information(String message) {}
		});
		assertEquals(SyntheticAbus.FRAMES, imgs.size());
		// Progress must end at exactly 1.0 once every frame is decoded.
		assertEquals(1.0, last[0]);
		assertTrue(new File(lib.getExternalPath()).isFile());
		// The frame holding the lesion is its z position divided by the frame thickness.
		BufferedImage mid = imgs.get((int) (SyntheticAbus.LESION_MM[2] / SyntheticAbus.THICKNESS)).getImage();
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, mid.getType());
		assertEquals(SyntheticAbus.W, mid.getWidth());
		int lx = (int) (SyntheticAbus.LESION_MM[0] / SyntheticAbus.SPACING), ly = (int) (SyntheticAbus.LESION_MM[1] / SyntheticAbus.SPACING);
		// The lesion pixel must be dark and the corner pixel bright, so the pixels decoded in the
		// correct order and position.
		assertTrue(mid.getRaster().getSample(lx, ly, 0) < 50 && mid.getRaster().getSample(4, 4, 0) > 80);
		// Every frame keeps a reference to the same dataset object rather than to a copy.
		assertSame(ds, imgs.get(0).getDs());
	}

	@Test
	void refusedFiles() throws Exception {
		File txt = new File(dir, "note.txt");
		Files.writeString(txt.toPath(), "not a DICOM file");
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(txt);
		assertFalse(lib.isDcmFile());
		assertFalse(lib.isValid());

		// The transfer syntax is overridden, so the file still parses as DICOM but is not treated
		// as video. Lookups of the private tags then return the default "" and null.
		lib.setFile(SyntheticAbus.make(dir, "L", "MLO", false, "TransferSyntaxUID", "1.2.840.10008.1.2.1"));
		DcmDataSet ds = lib.loadDataSet();
		assertTrue(lib.isDcmFile());
		assertFalse(ds.IsVideoDicom());
		assertEquals("", ds.findPrivateValue(0x0029, DcmDataSet.MAMMOUS_CREATOR, 0x10, ""));
		assertNull(ds.findPrivateBytes(0x0029, DcmDataSet.MAMMOUS_CREATOR, 0x12));
	}
}
