/*
 * Wraps one file for DICOM checks and reading. setFile clears the cached DcmDataSet that isValid
 * and loadDataSet share. loadVideo works in three steps: extractStream copies the encapsulated
 * video fragments into a temp file, ffmpeg decodes that file, and each Columns×Rows block of grey
 * bytes read from ffmpeg's output becomes one frame. The static vtkgdcmLibInit uses vtkLibDir to
 * find the VTK JNI folder and loads every library it finds there. It does not depend on any file.
 */
package elbelor.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.DicomImage;
import elbelor.cmn.ExtCmdLoader;
import elbelor.etc.ProgressListener;
import elbelor.util.EtcUtil;
import vtk.vtkNativeLibrary;

/** Reads DICOM files (PixelMed) and decodes ABUS videos (ffmpeg); loads VTK's native libraries. */
public class DcmVtkLib {
	protected static Logger slog = LoggerFactory.getLogger(DcmVtkLib.class);
	protected Logger log = LoggerFactory.getLogger(getClass());

	private File file;
	private DcmDataSet ds;
	private String externalPath;

	/** loads jawt, then every VTK JNI library found; the ones that fail are only logged */
	public static void vtkgdcmLibInit() {
		try {
			System.loadLibrary("jawt");
		} catch (Throwable e) {
			slog.warn("jawt : " + e.getMessage());
		}
		File dir = vtkLibDir();
		if (dir == null) {
			slog.error("VTK JNI folder not found; set -Dvtk.lib.dir");
			return;
		}
		System.setProperty("vtk.lib.dir", dir.getAbsolutePath());
		int ok = 0;
		for (vtkNativeLibrary lib : vtkNativeLibrary.values()) {
			File f = new File(dir, System.mapLibraryName(lib.GetLibraryName()));
			try {
				// A library whose file is not in the folder is skipped without logging and is not
				// counted.
				if (!f.exists()) continue;
				System.load(f.getAbsolutePath());
				lib.LoadLibrary(); // marks it loaded
				ok++;
			} catch (Throwable e) {
				slog.debug("VTK library not loaded : " + lib.GetLibraryName() + " " + e.getMessage());
			}
		}
		slog.info("VTK libraries loaded from " + dir + " : " + ok);
	}

	// -Dvtk.lib.dir, a java.library.path entry, or /usr/lib/<multiarch>/java/vtk-Linux-<arch>
	static File vtkLibDir() {
		String core = System.mapLibraryName("vtkCommonCoreJava");
		List<String> cands = new ArrayList<>();
		if (System.getProperty("vtk.lib.dir") != null) cands.add(System.getProperty("vtk.lib.dir"));
		cands.addAll(List.of(System.getProperty("java.library.path", "").split(File.pathSeparator)));
		String arch = System.getProperty("os.arch").replace("amd64", "x86_64").replace("arm64", "aarch64");
		cands.add("/usr/lib/" + arch + "-linux-gnu/java/vtk-Linux-" + arch);
		// The first non-empty candidate that holds the vtkCommonCoreJava library is used. An
		// explicit -Dvtk.lib.dir is listed first, so it wins over java.library.path.
		for (String c : cands)
			if (!c.isEmpty() && new File(c, core).exists()) return new File(c);
		return null;
	}

	public void setFile(File file) {
		this.file = file;
		this.ds = null;
	}

	/** Part-10 file: "DICM" at offset 128 */
	public boolean isDcmFile() {
		byte[] b = new byte[4];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
			raf.seek(128);
			raf.readFully(b);
			// If the file is shorter than 132 bytes, readFully throws EOFException, which is an
			// IOException, so the method returns false.
			return new String(b, "US-ASCII").equals("DICM");
		} catch (IOException e) {
			return false;
		}
	}

	/** readable as DICOM */
	public boolean isValid() {
		return loadDataSet() != null;
	}

	/** the file's tags; null when it cannot be read */
	public DcmDataSet loadDataSet() {
		// A failed read leaves ds null, so every later call tries to read the file again.
		if (ds == null) {
			try {
				ds = new DcmDataSet(file);
			} catch (Exception e) {
				log.debug("loadDataSet " + file + " : " + e.getMessage());
			}
		}
		return ds;
	}

	/** path of the video stream written by loadVideo */
	public String getExternalPath() {
		return externalPath;
	}

	/**
	 * Writes the encapsulated video of ds into tempDir (getExternalPath()), decodes every frame with ffmpeg to
	 * 8-bit grey and returns one DicomImage a frame; null on failure. keepVideo false deletes the video file after.
	 */
	public List<DicomImage> loadVideo(DcmDataSet ds, String tempDir, boolean keepVideo, ProgressListener lsnr) {
		int w = EtcUtil.safeCastInt(ds.findValue("Columns", "0")), h = EtcUtil.safeCastInt(ds.findValue("Rows", "0"));
		int nfr = Math.max(1, EtcUtil.safeCastInt(ds.findValue("NumberOfFrames", "1")));
		String ts = ds.findValue("TransferSyntaxUID", "");
		// Transfer syntaxes ending .100 or .101 get .m2v, and .107 or .108 get .hevc. All others,
		// including the AVC ones, get .h264.
		File video = new File(tempDir, "video" + (ts.matches(".*\\.10[01]") ? ".m2v" : ts.matches(".*\\.10[78]") ? ".hevc" : ".h264"));
		List<DicomImage> imgs = new ArrayList<>();
		try {
			if (w <= 0 || h <= 0) throw new IOException("no Rows/Columns");
			extractStream(ds, video);
			externalPath = video.getAbsolutePath();
			if (lsnr != null) lsnr.information("Decode video");
			// ffmpeg scales each frame to Columns x Rows and writes raw 8-bit grey pixels to
			// standard output. Its error messages go to ffmpeg.log in tempDir.
			Process p = new ProcessBuilder(ExtCmdLoader.getInstance().getFfmpeg(), "-v", "error", "-i", externalPath,
					"-f", "rawvideo", "-pix_fmt", "gray", "-s", w + "x" + h, "-")
					.redirectError(new File(tempDir, "ffmpeg.log")).start();
			try (InputStream is = new BufferedInputStream(p.getInputStream(), 1 << 20)) {
				byte[] buf = new byte[w * h];
				// Only whole frames are kept. A short last read ends the loop, and its partial
				// bytes are dropped. For example, a 640x480 frame is 307200 bytes.
				while (is.readNBytes(buf, 0, buf.length) == buf.length) {
					BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
					System.arraycopy(buf, 0, ((DataBufferByte) img.getRaster().getDataBuffer()).getData(), 0, buf.length);
					imgs.add(new DicomImage(img, ds, null));
					// Progress is frames read divided by NumberOfFrames, capped at 1 in case
					// ffmpeg returns more frames than the tag states.
					if (lsnr != null) lsnr.run(Math.min(1.0, imgs.size() / (double) nfr));
				}
			}
			// waitFor is called only after standard output has been read to the end. A non-zero
			// exit code or zero frames fails the whole load.
			if (p.waitFor() != 0 || imgs.isEmpty()) throw new IOException("ffmpeg failed, see " + new File(tempDir, "ffmpeg.log"));
			if (!keepVideo) video.delete();
		} catch (Exception e) {
			log.error("loadVideo " + ds.getFile() + " : " + e.getMessage());
			if (lsnr != null) lsnr.failed("Can not decode video : " + e.getMessage());
			return null;
		}
		log.trace("loadVideo " + ds.getFile().getName() + " : " + imgs.size() + " frames");
		if (lsnr != null) lsnr.succeeded(imgs);
		return imgs;
	}

	// copies the fragments of the encapsulated PixelData (explicit VR little endian) into one file
	private static void extractStream(DcmDataSet ds, File out) throws IOException {
		// The stored offset points just past the PixelData tag, so stepping back 4 bytes lands on
		// the tag, which is then checked. An offset of 0, meaning there is no PixelData, gives a
		// negative value and throws.
		long off = ds.getPixelDataOffset() - 4;
		if (off <= 0) throw new IOException("no PixelData");
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(ds.getFile()), 1 << 20));
				OutputStream os = new FileOutputStream(out)) {
			in.skipNBytes(off);
			if (u16(in) != 0x7FE0 || u16(in) != 0x0010) throw new IOException("PixelData not found");
			in.skipNBytes(4); // VR OB + reserved
			// A length of 0xFFFFFFFF marks encapsulated data. Any defined length means native
			// pixels, which have no fragments.
			if (u32(in) != 0xFFFFFFFFL) throw new IOException("PixelData is not encapsulated");
			boolean first = true;
			byte[] buf = new byte[1 << 16];
			while (true) {
				int g = u16(in), e = u16(in);
				long len = u32(in);
				if (g != 0xFFFE || e != 0xE000) break; // sequence delimiter
				// The first item is the basic offset table, which may have length 0, and it is
				// skipped. Every later item is a fragment of the stream and is copied in order.
				if (first) { in.skipNBytes(len); first = false; continue; } // basic offset table
				for (long n = len; n > 0;) {
					int r = in.read(buf, 0, (int) Math.min(buf.length, n));
					if (r < 0) throw new EOFException();
					os.write(buf, 0, r);
					n -= r;
				}
			}
		}
	}

	/**
	 * DataInputStream reads big endian, so the bytes are swapped to get the little endian value.
	 */
	private static int u16(DataInputStream in) throws IOException {
		return Short.toUnsignedInt(Short.reverseBytes(in.readShort()));
	}

	private static long u32(DataInputStream in) throws IOException {
		return Integer.toUnsignedLong(Integer.reverseBytes(in.readInt()));
	}
}
