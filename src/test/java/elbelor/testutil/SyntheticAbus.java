/*
 * Builds synthetic ABUS DICOM files for tests and loads them into the 3D viewer model. make fills
 * an attribute list with fixed patient and study tags and a new series, adds optional group-0029
 * private tags (nipple and axilla points, breast STL), and applies the caller's overrides. It then
 * stores the frames from frames(), either encoded by an external ffmpeg through encode() or raw,
 * and writes the file in the chosen transfer syntax. A shared counter seeds the speckle and
 * numbers the series, so each file in a JVM differs. key and load rebuild the SegKey and viewer
 * state for a file, register the Seg3D in the Seg3DSet singleton, and finish the view on the
 * JavaFX thread.
 */
package elbelor.testutil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DecimalStringAttribute;
import com.pixelmed.dicom.DicomDictionary;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.OtherByteAttributeMultipleCompressedFrames;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;

import javafx.scene.layout.AnchorPane;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.mod.StudyModel;
import elbelor.util.EtcUtil;
import elbelor.vtk.vtk3DUtil;

/**
 * Writes small synthetic ABUS video DICOM files for tests: W x H pixels, FRAMES frames of speckle with a
 * dark spherical lesion (LESION_MM, LESION_R_MM in world mm = column*SPACING, row*SPACING, frame*THICKNESS),
 * MPEG-2 (or H.264) encoded by ffmpeg and encapsulated with PixelMed. Every file is of the same study STUDY_UID and
 * patient, with its own series UID and series number.
 */
public class SyntheticAbus {
	/**
	 * The volume spans 64 x 0.5 = 32 mm across, 48 x 0.5 = 24 mm deep and 24 x 1 = 24 mm along the
	 * sweep.
	 */
	public static final int W = 64, H = 48, FRAMES = 24;
	public static final double SPACING = 0.5, THICKNESS = 1.0;
	/**
	 * The lesion centre (22, 9, 12) mm lies at column 44, row 18, frame 12; the 4 mm radius covers
	 * 8 pixels in plane and 4 frames.
	 */
	public static final double[] LESION_MM = {22, 9, 12};
	public static final double LESION_R_MM = 4;
	public static final String STUDY_UID = "2.25.1234567890123456789";
	public static final String PATIENT_NAME = "DOE^JANE", PATIENT_ID = "ABUS0001";
	/**
	 * This goes into 0029,0010 as private creator, which reserves the 0029,10xx block used for the
	 * three private tags below.
	 */
	public static final String CREATOR = "ELBELOR MAMMOUS";
	public static final double[] NIPPLE_MM = {16, 1, 12}, AXILLA_MM = {2, 2, 3};

	/**
	 * The atomic counter gives each make call a distinct number even when tests create files from
	 * several threads.
	 */
	private static final AtomicInteger seq = new AtomicInteger();

	/**
	 * laterality "R"|"L" ("" = no ImageLaterality), viewPosition "CC"|"MLO"|"AP"...; tags: keyword, value pairs
	 * that override or (value null) remove tags, e.g. "BodyPartExamined", "CHEST"; "TransferSyntaxUID" 1.2.840.10008.1.2.4.102
	 * gives H.264, a non-video syntax writes the frames uncompressed in that syntax.
	 */
	public static File make(File dir, String laterality, String viewPosition, boolean privateTags, String... tags) throws Exception {
		// n is the random seed, the series number, the SeriesTime seconds and part of the file
		// name.
		int n = seq.incrementAndGet();
		byte[] raw = frames(new Random(n));
		String ts = TransferSyntax.MPEG2MPML;
		// This first pass only picks the transfer syntax, with a later pair winning over an
		// earlier one; a trailing key without a value is ignored.
		for (int i = 0; i + 1 < tags.length; i += 2)
			if (tags[i].equals("TransferSyntaxUID")) ts = tags[i + 1];
		// Only the two video syntaxes are encoded; any other syntax stores the raw grey bytes.
		boolean h264 = ts.equals(TransferSyntax.MPEG4HP41), video = h264 || ts.equals(TransferSyntax.MPEG2MPML);

		AttributeList al = new AttributeList();
		put(al, "SOPClassUID", "1.2.840.10008.5.1.4.1.1.3.1");
		put(al, "SOPInstanceUID", uid());
		put(al, "StudyInstanceUID", STUDY_UID);
		put(al, "SeriesInstanceUID", uid());
		put(al, "PatientName", PATIENT_NAME);
		put(al, "PatientID", PATIENT_ID);
		put(al, "PatientSex", "F");
		put(al, "PatientAge", "045Y");
		put(al, "AccessionNumber", "A0001");
		put(al, "StudyDate", "20240102");
		put(al, "StudyTime", "101500");
		put(al, "SeriesDate", "20240102");
		// n % 60 keeps the seconds a valid two-digit field, e.g. n = 61 gives "101601".
		put(al, "SeriesTime", String.format("1016%02d", n % 60));
		put(al, "Modality", "US");
		put(al, "Manufacturer", "ELBELOR");
		put(al, "BodyPartExamined", "BREAST-MAMMOUS");
		put(al, "SeriesNumber", "" + n);
		put(al, "InstanceNumber", "1");
		if (!laterality.isEmpty()) put(al, "ImageLaterality", laterality);
		put(al, "ViewPosition", viewPosition);
		put(al, "PixelSpacing", SPACING + "\\" + SPACING);
		put(al, "SliceThickness", "" + THICKNESS);
		put(al, "Rows", "" + H);
		put(al, "Columns", "" + W);
		put(al, "NumberOfFrames", "" + FRAMES);
		put(al, "FrameTime", "40");
		// The encoded streams are yuv420p, hence three samples and YBR_PARTIAL_420; raw frames are
		// one byte per pixel, hence MONOCHROME2.
		put(al, "SamplesPerPixel", video ? "3" : "1");
		put(al, "PhotometricInterpretation", video ? "YBR_PARTIAL_420" : "MONOCHROME2");
		if (video) put(al, "PlanarConfiguration", "0");
		put(al, "BitsAllocated", "8");
		put(al, "BitsStored", "8");
		put(al, "HighBit", "7");
		put(al, "PixelRepresentation", "0");
		if (privateTags) {
			Attribute a = new LongStringAttribute(new AttributeTag(0x0029, 0x0010));
			a.addValue(CREATOR);
			al.put(a);
			al.put(ds(0x1010, NIPPLE_MM));
			al.put(ds(0x1011, AXILLA_MM));
			a = new OtherByteAttribute(new AttributeTag(0x0029, 0x1012));
			a.setValues(breastStl());
			al.put(a);
		}
		// Overrides are applied after all the defaults so they replace them; a null value removes
		// the tag, and TransferSyntaxUID is skipped because it only picks the encoding.
		for (int i = 0; i + 1 < tags.length; i += 2) {
			if (tags[i].equals("TransferSyntaxUID")) continue;
			if (tags[i + 1] == null) al.remove(DicomDictionary.StandardDictionary.getTagFromName(tags[i]));
			else put(al, tags[i], tags[i + 1]);
		}
		if (video) {
			// The whole elementary stream is placed as one compressed fragment.
			al.put(new OtherByteAttributeMultipleCompressedFrames(TagFromName.PixelData, new byte[][] {encode(dir, raw, h264)}));
		} else {
			Attribute a = new OtherByteAttribute(TagFromName.PixelData);
			a.setValues(raw);
			al.put(a);
		}
		FileMetaInformation.addFileMetaInformation(al, ts, "SYNTH");
		// An empty laterality gives names like "CC_3.dcm".
		File f = new File(dir, laterality + viewPosition + "_" + n + ".dcm");
		al.write(f, ts, true, true);
		return f;
	}

	/**
	 * Values are split on a single backslash into multiple values, e.g. "0.5\0.5" gives two
	 * PixelSpacing values.
	 */
	static void put(AttributeList al, String keyword, String value) throws Exception {
		Attribute a = al.putNewAttribute(DicomDictionary.StandardDictionary.getTagFromName(keyword));
		for (String v : value.split("\\\\")) a.addValue(v);
	}

	/**
	 * Writes one decimal-string value per array element into group 0029 at the given element.
	 */
	static Attribute ds(int elem, double[] v) throws Exception {
		Attribute a = new DecimalStringAttribute(new AttributeTag(0x0029, elem));
		for (double d : v) a.addValue(d);
		return a;
	}

	/**
	 * The UID is "2.25." followed by the UUID's 128 bits as an unsigned decimal number.
	 */
	static String uid() { return "2.25." + new BigInteger(UUID.randomUUID().toString().replace("-", ""), 16); }

	/** speckle around 130 with a dark lesion around 20; frame-major, row-major bytes */
	static byte[] frames(Random rnd) {
		byte[] b = new byte[W * H * FRAMES];
		int i = 0;
		for (int z = 0; z < FRAMES; z++)
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++) {
					// Pixel indices are scaled to mm; e.g. x = 44, y = 18, z = 12 gives dx = dy =
					// dz = 0, the lesion centre.
					double dx = x * SPACING - LESION_MM[0], dy = y * SPACING - LESION_MM[1], dz = z * THICKNESS - LESION_MM[2];
					boolean in = dx * dx + dy * dy + dz * dz <= LESION_R_MM * LESION_R_MM;
					// Inside the sphere values are 10 to 29 and outside 90 to 169.
					b[i++] = (byte) (in ? 10 + rnd.nextInt(20) : 90 + rnd.nextInt(80));
				}
		return b;
	}

	/** MPEG-2 (or H.264) elementary stream of the grey frames, by ffmpeg */
	static byte[] encode(File dir, byte[] raw, boolean h264) throws Exception {
		// The output file is created in the caller's directory and deleted after it has been read.
		File out = File.createTempFile("synth", ".es", dir);
		// ffmpeg reads W x H grey frames from stdin at 25 fps, which matches FrameTime 40 ms, and
		// writes a yuv420p elementary stream with no container.
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "rawvideo", "-pix_fmt", "gray", "-s", W + "x" + H,
				"-r", "25", "-i", "-", "-c:v", h264 ? "libx264" : "mpeg2video", h264 ? "-crf" : "-q:v", h264 ? "10" : "2",
				"-pix_fmt", "yuv420p", "-f", h264 ? "h264" : "mpeg2video", out.getPath())
				.redirectErrorStream(true).start();
		// Closing stdin after the frames marks the end of input, so ffmpeg can finish and exit.
		try (OutputStream os = p.getOutputStream()) { os.write(raw); }
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try (InputStream is = p.getInputStream()) { is.transferTo(log); }
		// A non-zero exit throws with ffmpeg's output as the message.
		if (p.waitFor() != 0) throw new IllegalStateException("ffmpeg: " + log);
		byte[] b = Files.readAllBytes(out.toPath());
		out.delete();
		return b;
	}

	/**
	 * Binary STL of a half-ellipsoid breast surface in the model frame that Seg3D.makeBreastModel moves onto
	 * the volume: x across (centred), y along the sweep (centred), z depth from the skin.
	 */
	static byte[] breastStl() {
		// Semi-axes: a = 16 mm across, b = 12 mm along the sweep, c = 48 x 0.5 x 0.8 = 19.2 mm
		// deep.
		double a = W * SPACING / 2, b = FRAMES * THICKNESS / 2, c = H * SPACING * 0.8;
		// nt rings run from the apex to the rim, and each ring has np points.
		int nt = 8, np = 16;
		float[][][] v = new float[nt + 1][np][];
		for (int i = 0; i <= nt; i++)
			for (int j = 0; j < np; j++) {
				// At t = 0 every point collapses to the origin; at t = pi/2 the ring is the full
				// ellipse at depth c.
				double t = Math.PI / 2 * i / nt, f = 2 * Math.PI * j / np;
				v[i][j] = new float[] {(float) (a * Math.sin(t) * Math.cos(f)), (float) (b * Math.sin(t) * Math.sin(f)), (float) (c * (1 - Math.cos(t)))};
			}
		// 8 x 16 quads with two triangles each gives 256 triangles.
		int tri = nt * np * 2;
		// Binary STL layout is an 80-byte header, a 4-byte count and 50 bytes per triangle
		// (normal, three vertices, 2-byte attribute), little-endian: 84 + 256 x 50 = 12884 bytes.
		ByteBuffer bb = ByteBuffer.allocate(84 + tri * 50).order(ByteOrder.LITTLE_ENDIAN);
		bb.position(80);
		bb.putInt(tri);
		for (int i = 0; i < nt; i++)
			for (int j = 0; j < np; j++) {
				// The quad joins ring i to ring i + 1, and index j wraps with % np to close each
				// ring.
				float[] p0 = v[i][j], p1 = v[i + 1][j], p2 = v[i + 1][(j + 1) % np], p3 = v[i][(j + 1) % np];
				for (float[][] t : new float[][][] {{p0, p1, p2}, {p0, p2, p3}}) {
					// Normals are written as zero.
					bb.putFloat(0).putFloat(0).putFloat(0);
					for (float[] p : t) bb.putFloat(p[0]).putFloat(p[1]).putFloat(p[2]);
					bb.putShort((short) 0);
				}
			}
		return bb.array();
	}

	/** the key Abus3DCtr.OpenFile builds for a file */
	public static SegKey key(DcmDataSet ds) {
		// Missing tags fall back to defaults: "NoValue" for the series UID and 0 for the instance
		// number.
		return new SegKey(vtk3DUtil.getmgViewPosition(ds.findValue("ImageLaterality", ""), ds.findValue("ViewPosition", "")),
				ds.findValue("SeriesInstanceUID", "NoValue"), ds.findValue("SeriesDate", "") + " " + ds.findValue("SeriesTime", ""),
				EtcUtil.safeCastInt(ds.findValue("InstanceNumber", "0")));
	}

	/** Loads a file as Abus3DCtr.OpenFile steps 1-3 join the model, in an 800 x 600 page; returns its viewport. */
	public static ViewportMpr3d load(File f) throws Exception {
		// Steps run in order: read the dataset, build the key, register the Seg3D and make it
		// current, then load the pixels and the MPR into the layout model.
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(f);
		DcmDataSet ds = lib.loadDataSet();
		SegKey key = key(ds);
		Seg3D seg = new Seg3D(key);
		Seg3DSet.getInstance().set(seg);
		Seg3DSet.getInstance().setCurKey(key);
		LayoutViewModel3d lvm = new LayoutViewModel3d(null);
		seg.setLayoutViewModel(lvm);
		lvm.setStudyModel(new StudyModel());
		lvm.getSmo().getLocalPaths().add(f.getAbsolutePath());
		// A failed load throws at once so a test does not go on with a half-built view.
		if (!lvm.loadDcm(key, Enums.ImageSortType.none, Enums.MGSortType.none, null)) throw new IllegalStateException("loadDcm");
		AnchorPane apn = new AnchorPane();
		if (!lvm.loadMpr(f, apn, EtcUtil.safeCastInt(ds.findValue("SeriesNumber", "")), key, ds, apn, null)) throw new IllegalStateException("loadMpr");
		ViewportMpr3d vp = Seg3DSet.getInstance().getViewportMpr(key);
		// These steps build and place JavaFX nodes, so they run on the FX thread and the method
		// waits for them before returning the viewport.
		FxTest.run(() -> {
			lvm.attachMprView(apn, lvm.getSmo(), "Abus3D", 0, 0, 800, 600);
			lvm.onLoadMpr(vp);
			lvm.resizeRelocate(0, 0, 800, 600);
			vp.finalImpl_fit();
			lvm.drawLcs(true);
			apn.getChildren().add(vp.get3DPane());
			Seg3DSet.getInstance().addActors(vp);
		});
		return vp;
	}
}
