/*
 * Holds PDF pages as raster images for the on-screen preview and turns a PDF file into a DICOM
 * Encapsulated PDF object. Loading renders every page once at a fixed factor, and getImageViewer
 * divides that factor back out before applying the zoom. Pdf2dcm reads the PDF bytes and fills an
 * attribute list with patient and study values from the StudyModel plus fixed report values. It
 * then embeds the bytes and writes the file with its meta information, and on any failure it logs
 * and returns false.
 */
package elbelor.rpt;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.AttributeTag;
import com.pixelmed.dicom.DicomException;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.OtherByteAttribute;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.dicom.TransferSyntax;
import com.pixelmed.dicom.UIDGenerator;

import elbelor.mod.StudyModel;

/**
 * PDF pages rendered as images for the report preview, and the PDF to DICOM conversion.
 */
public class PreviewPDFModel {
	static Logger log = LoggerFactory.getLogger(PreviewPDFModel.class);
	/**
	 * Render factor: a 612-point-wide page becomes a 1224-pixel image, and getImageViewer divides
	 * it back out.
	 */
	static final float RENDER_SCALE = 2f;

	private final List<Image> pages = new ArrayList<>();

	/** an empty model: one blank page */
	public PreviewPDFModel() {
	}

	/** Renders every page of the PDF. */
	public PreviewPDFModel(String pdfPath) throws Exception {
		try (PDDocument doc = PDDocument.load(new File(pdfPath))) {
			PDFRenderer r = new PDFRenderer(doc);
			for (int i = 0; i < doc.getNumberOfPages(); i++)
				pages.add(SwingFXUtils.toFXImage(r.renderImage(i, RENDER_SCALE), null));
		}
	}

	public int numPages() {
		// With no rendered pages, one page is still reported; getImageViewer then returns a view
		// with no image for it.
		return Math.max(1, pages.size());
	}

	/** the page as an image view at zoom (1 = 72 dpi, the size of the screen pages) */
	public Node getImageViewer(int pageIndex, float zoom) {
		ImageView iv = new ImageView();
		// Out-of-range indices, including every index on an empty model, give an empty image view
		// instead of an exception.
		if (pageIndex >= 0 && pageIndex < pages.size()) {
			Image img = pages.get(pageIndex);
			iv.setImage(img);
			// Example: a 1224-pixel image at zoom 1.5 gets fit width 1224 / 2 * 1.5 = 918;
			// preserveRatio keeps the height in proportion.
			iv.setFitWidth(img.getWidth() / RENDER_SCALE * zoom);
			iv.setPreserveRatio(true);
			iv.setSmooth(true);
		}
		return iv;
	}

	/**
	 * Writes the PDF as an Encapsulated PDF DICOM object of the study: series seriesInstUid (a new
	 * one when empty), series number maxSeriesNo + 1.
	 */
	public static boolean Pdf2dcm(StudyModel smo, String seriesInstUid, int maxSeriesNo, String pdfPath, String dcmPath) {
		try {
			byte[] pdf = Files.readAllBytes(new File(pdfPath).toPath());
			UIDGenerator uid = new UIDGenerator();
			Date now = new Date();
			AttributeList l = new AttributeList();
			put(l, TagFromName.SOPClassUID, SOPClass.EncapsulatedPDFStorage);
			put(l, TagFromName.SOPInstanceUID, uid.getAnotherNewUID());
			put(l, TagFromName.PatientName, smo.getPnm());
			put(l, TagFromName.PatientID, smo.getPid());
			put(l, TagFromName.PatientBirthDate, "");
			put(l, TagFromName.PatientSex, smo.getSex());
			// An empty study instance UID is replaced by a newly generated one.
			put(l, TagFromName.StudyInstanceUID, smo.getStdinstuid().isEmpty() ? uid.getAnotherNewUID() : smo.getStdinstuid());
			put(l, TagFromName.StudyDate, smo.getStddt());
			put(l, TagFromName.StudyTime, smo.getStdtm());
			put(l, TagFromName.AccessionNumber, smo.getAcsno());
			put(l, TagFromName.ReferringPhysicianName, smo.getRefPhysicianName());
			put(l, TagFromName.StudyID, "");
			put(l, TagFromName.StudyDescription, smo.getStudyDescription());
			put(l, TagFromName.SeriesInstanceUID, seriesInstUid == null || seriesInstUid.isEmpty() ? uid.getAnotherNewUID() : seriesInstUid);
			// Example: with maxSeriesNo 3 the report becomes series 4.
			put(l, TagFromName.SeriesNumber, String.valueOf(maxSeriesNo + 1));
			put(l, TagFromName.SeriesDescription, "Report");
			put(l, TagFromName.Modality, "DOC");
			put(l, TagFromName.ConversionType, "WSD");
			put(l, TagFromName.Manufacturer, "ABUS3D");
			put(l, TagFromName.InstanceNumber, "1");
			put(l, TagFromName.ContentDate, new SimpleDateFormat("yyyyMMdd").format(now));
			put(l, TagFromName.ContentTime, new SimpleDateFormat("HHmmss").format(now));
			put(l, TagFromName.AcquisitionDateTime, new SimpleDateFormat("yyyyMMddHHmmss").format(now));
			put(l, TagFromName.BurnedInAnnotation, "YES");
			put(l, TagFromName.DocumentTitle, "Breast Ultrasound Report");
			put(l, TagFromName.MIMETypeOfEncapsulatedDocument, "application/pdf");
			l.putNewAttribute(TagFromName.ConceptNameCodeSequence);
			OtherByteAttribute doc = new OtherByteAttribute(TagFromName.EncapsulatedDocument);
			doc.setValues(pdf);
			l.put(doc);
			// Runs after every string value is set, so the chosen character set covers them all,
			// such as non-ASCII patient names.
			l.insertSuitableSpecificCharacterSetForAllStringValues();
			FileMetaInformation.addFileMetaInformation(l, TransferSyntax.ExplicitVRLittleEndian, "ABUS3D");
			File out = new File(dcmPath).getAbsoluteFile();
			// getAbsoluteFile ensures a bare file name still has a parent directory to create.
			out.getParentFile().mkdirs();
			l.write(out, TransferSyntax.ExplicitVRLittleEndian, true, true);
			return true;
		} catch (Exception e) {
			log.error("Pdf2dcm " + pdfPath + " : " + e.getMessage(), e);
			return false;
		}
	}

	static void put(AttributeList l, AttributeTag t, String v) throws DicomException {
		// Null values become empty strings, so each attribute is present even when the study lacks
		// the value.
		l.putNewAttribute(t).addValue(v == null ? "" : v);
	}
}
