/*
 * Tests the 3D report output chain. Masses and report data are laid out by ReportMaker3D into
 * JavaFX page boxes, and an edit made in a page text area is kept in the additional-text map when
 * the pages are published again. The pages are then written as a PDF, the PDF is wrapped as an
 * encapsulated-PDF DICOM object, and that object is sent by C-STORE to a local storage SCP. The
 * other tests pin down the BI-RADS sentence wording, the page layout rules and the JSON round trip
 * of ReportData3D. Page building runs on the JavaFX thread through FxTest.call, and the Seg3DSet
 * singleton filled by reportOutputs is cleared at the end of that test.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.SOPClass;
import com.pixelmed.dicom.TagFromName;
import com.pixelmed.network.ReceivedObjectHandler;
import com.pixelmed.network.StorageSOPClassSCPDispatcher;

import elbelor.abus3d.seg3d.Mass3DModel;
import elbelor.abus3d.seg3d.ReportData3D;
import elbelor.abus3d.seg3d.ReportMaker3D;
import elbelor.abus3d.seg3d.Seg3DCaptured;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.Enums;
import elbelor.ctr.PopDcmSendController;
import elbelor.mod.StudyModel;
import elbelor.testutil.FxTest;

public class ReportOutTest {
	/**
	 * JUnit injects a fresh temporary directory for each test, so the PDF, the DICOM file and the
	 * SCP store never collide between tests.
	 */
	@TempDir
	File tmp;

	/**
	 * The tests expect ReportMaker3D to turn mass("R 10-3") into exactly this text: "R 10-3" reads
	 * as right breast, 10 o'clock, 3 cm, and the spiculated margin is left out because its tick
	 * box is off.
	 */
	static final String SENTENCE = "1. Right breast, 10 o'clock, 3 cm from the nipple: 12 x 8 mm mass, oval shape, hypoechoic echo pattern; BI-RADS category 4A.";

	/**
	 * Builds a mass with fixed descriptors at a position string of side, clock hour and distance;
	 * the tests use "R 10-3", "L 2-4" and "U 1-1".
	 */
	static Mass3DModel mass(String pos) {
		Mass3DModel m = new Mass3DModel(null);
		m.setPosition(new SimpleStringProperty(pos));
		m.setSizeAsMm_UserDefined(new SimpleStringProperty("12 x 8"));
		m.setNature(Enums.Nature.MASS);
		m.setShape(Enums.Shape.OVAL);
		m.setEchoPattern(Enums.EchoPattern.HYPOECHOIC);
		m.setMargin(Enums.Margin.SPICULATED);
		m.setMargin_B(new SimpleBooleanProperty(false));	// unticked: not reported
		m.setModifiableCategory(Enums.Category.C4A);
		return m;
	}

	/**
	 * The date is given as yyyymmdd and the name with a caret; the assertions expect the pages to
	 * show them as "2024-01-02" and "DOE JANE".
	 */
	static StudyModel study() {
		StudyModel smo = new StudyModel();
		smo.setPid("P123");
		smo.setPnm("DOE^JANE");
		smo.setStddt("20240102");
		smo.setStdinstuid("1.2.826.0.1.3680043.2.1125.1");
		return smo;
	}

	/**
	 * Only the direct children of each page are read, one line per child; a node that is neither
	 * Text nor TextArea adds an empty line, and nested children are not searched.
	 */
	static String pageText(List<VBox> pages) {
		StringBuilder sb = new StringBuilder();
		for (VBox p : pages)
			for (Node n : p.getChildren())
				sb.append(n instanceof Text t ? t.getText() : n instanceof TextArea ta ? ta.getText() : "").append('\n');
		return sb.toString();
	}

	/**
	 * Port 0 lets the OS pick a free port; the socket is closed on return so the SCP can bind the
	 * number, or so that nothing is left listening on it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** the report: masses → pages, page edit, PDF, DICOM, C-STORE */
	@Test
	void reportOutputs() throws Exception {
		// The singleton is shared with the rest of the application model, so it is emptied at the
		// end of this test.
		Seg3DSet set = Seg3DSet.getInstance();
		Mass3DModel m = mass("R 10-3");
		// A 64 x 48 automatic axial capture is attached to the mass and marked as inserted.
		m.addCapture("Axial", new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), Seg3DCaptured.CaptureType.automatic);
		m.getCaptured().get(0).setInserted(true);
		set.getMass().setAll(m);
		set.getReportData().setComment("Follow-up in six months.");
		ReportMaker3D rm = new ReportMaker3D();
		// Make and Publish build JavaFX nodes, so they run on the FX thread; FxTest.call waits up
		// to 60 s for the result.
		String pageText = FxTest.call(() -> {
			rm.Make(set.getReportData(), set.getMass(), study());
			rm.setAdditionalText(set.getReportAdditional());
			rm.editable.set(true);
			// With editable set, the mass sentences come out as TextAreas, which is what the loop
			// below searches for.
			rm.Publish(null);
			// an edit on a page goes into the additional map and survives the next Publish
			for (Node n : rm.getPages().get(0).getChildren())
				if (n instanceof TextArea ta && ta.getText().equals(SENTENCE)) ta.setText(SENTENCE + " Edited.");
			// Publishing again rebuilds the pages; the edited sentence can only reappear if it was
			// stored in the additional map before the rebuild.
			rm.Publish(null);
			return pageText(rm.getPages());
		});
		assertTrue(pageText.contains(SENTENCE + " Edited."), pageText);
		assertTrue(pageText.contains("Patient: DOE JANE (P123)") && pageText.contains("Study Date: 2024-01-02"), pageText);
		assertTrue(pageText.contains("Right Breast") && pageText.contains("Follow-up in six months."), pageText);
		assertFalse(pageText.contains("Left Breast"), "empty section shown without showEmptystring");
		// The edit is stored under the key brright-0, the first sentence of the right-breast
		// section.
		assertEquals(SENTENCE + " Edited.", set.getReportAdditional().get("brright-0"));

		// The sub directory does not exist yet, so PublishPDF has to create it for the assertion
		// to hold.
		File pdf = new File(tmp, "sub/report.pdf");
		assertTrue(rm.PublishPDF(pdf.getPath(), Enums.DigitalCertification.uncertified));
		try (PDDocument doc = PDDocument.load(pdf)) {
			// Whitespace is collapsed because text extraction breaks lines where the PDF wraps
			// them.
			String t = new PDFTextStripper().getText(doc).replaceAll("\\s+", " ");
			assertTrue(t.contains("10 o'clock, 3 cm from the nipple") && t.contains("Edited."), t);
		}
		assertTrue(FxTest.call(() -> new PreviewPDFModel(pdf.getPath()).numPages()) >= 1);

		File dcm = new File(tmp, "report.dcm");
		assertTrue(PreviewPDFModel.Pdf2dcm(study(), "1.2.826.0.1.3680043.2.1125.2", 5, pdf.getPath(), dcm.getPath()));
		AttributeList al = new AttributeList();
		al.read(dcm);
		assertEquals(SOPClass.EncapsulatedPDFStorage, al.get(TagFromName.SOPClassUID).getSingleStringValueOrEmptyString());
		assertEquals("P123", al.get(TagFromName.PatientID).getSingleStringValueOrEmptyString());
		assertEquals("1.2.826.0.1.3680043.2.1125.1", al.get(TagFromName.StudyInstanceUID).getSingleStringValueOrEmptyString());
		assertEquals("1.2.826.0.1.3680043.2.1125.2", al.get(TagFromName.SeriesInstanceUID).getSingleStringValueOrEmptyString());
		assertEquals("6", al.get(TagFromName.SeriesNumber).getSingleStringValueOrEmptyString());
		// The first four bytes of the encapsulated document must be the PDF file signature.
		assertEquals("%PDF", new String(al.get(TagFromName.EncapsulatedDocument).getByteValues(), 0, 4));

		// C-STORE to an SCP on a free port, then to a port where nothing listens
		int port = freePort(), deadPort = freePort();
		File store = new File(tmp, "pacs");
		store.mkdirs();
		AtomicReference<String> received = new AtomicReference<>();
		// The handler records the calling AE title of each received object, so the test can check
		// who sent it.
		StorageSOPClassSCPDispatcher scp = new StorageSOPClassSCPDispatcher(port, "PACS", store, new ReceivedObjectHandler() {
			@Override
			public void sendReceivedObjectIndication(String file, String ts, String caller) {
				received.set(caller);
			}
		});
		// The SCP runs on its own thread; the loop below polls isReady every 20 ms before sending.
		new Thread(scp).start();
		try {
			while (!scp.isReady()) Thread.sleep(20);
			assertEquals("sent", PopDcmSendController.send("localhost", port, "PACS", dcm.getPath()));
			assertEquals(PopDcmSendController.CALLING_AE, received.get());
		} finally {
			// Shutdown sits in finally so the listener is released even when an assertion above
			// fails.
			scp.shutdown();
		}
		// A send to a port with no listener returns a message starting with "failed" instead of
		// throwing.
		String fail = PopDcmSendController.send("localhost", deadPort, "PACS", dcm.getPath());
		assertTrue(fail.startsWith("failed"), fail);
		// Empties the singleton so later tests start without these masses, comments or edits.
		set.getMass().clear();
		set.getReportData().Clear();
		set.getReportAdditional().clear();
	}

	/** getBiRadsDescription wording by side, location and descriptors */
	@Test
	void biRadsSentence() {
		List<Enums.SurroundingTissue> none = List.of();
		// Arguments: side (1 left, 2 right, 0 unknown by these results), clock hour, distance in
		// cm, size text, nature, category, the descriptors, the surrounding-tissue list and three
		// flags. Here (1, 2, 4.5) gives "Left breast, 2 o'clock, 4.5 cm", and Shape.EMPTY is
		// dropped from the phrase list.
		String left = BaseReportMaker.getBiRadsDescription(1, 2, 4.5, "10 x 7", Enums.Nature.CYST, Enums.Category.C2,
				Enums.EchoPattern.ANECHOIC, Enums.Shape.EMPTY, Enums.Orientation.PARALLEL, Enums.Margin.CIRCUMSCRIBED,
				Enums.LesionBoundary.EMPTY, Enums.AcousticPosterior.ENHANCEMENT, Enums.Vascularity.ABSENT,
				Enums.Calcification.EMPTY, Enums.LymphNode.EMPTY, List.of(Enums.SurroundingTissue.SKIN_THICKENING), false, false, false);
		assertEquals("Left breast, 2 o'clock, 4.5 cm from the nipple: 10 x 7 mm cyst, parallel orientation, circumscribed margin, "
				+ "anechoic echo pattern, posterior enhancement, vascularity absent, associated with skin thickening; BI-RADS category 2.", left);
		// all descriptors EMPTY, no category: only location and nature
		String bare = BaseReportMaker.getBiRadsDescription(2, 0, 0, "", Enums.Nature.EMPTY, Enums.Category.C0,
				Enums.EchoPattern.EMPTY, Enums.Shape.EMPTY, Enums.Orientation.EMPTY, Enums.Margin.EMPTY, Enums.LesionBoundary.EMPTY,
				Enums.AcousticPosterior.EMPTY, Enums.Vascularity.EMPTY, Enums.Calcification.EMPTY, Enums.LymphNode.EMPTY, none, false, false, false);
		// Hour 0 and distance 0 drop the location, the empty size is dropped, Nature.EMPTY reads
		// "lesion" and C0 adds no category.
		assertEquals("Right breast: lesion.", bare);
		// With the second flag set, the location becomes "Right axilla" with no clock or distance,
		// and a null size is accepted.
		assertEquals("Right axilla: lymph node, axillary lymph node.", BaseReportMaker.getBiRadsDescription(2, 9, 3, null,
				Enums.Nature.LYMPH_NODE, Enums.Category.C0, Enums.EchoPattern.EMPTY, Enums.Shape.EMPTY, Enums.Orientation.EMPTY,
				Enums.Margin.EMPTY, Enums.LesionBoundary.EMPTY, Enums.AcousticPosterior.EMPTY, Enums.Vascularity.EMPTY,
				Enums.Calcification.EMPTY, Enums.LymphNode.AXILLARY, none, false, true, false));
		// Side 0 reads "Breast, side unknown", the location becomes "subareolar", and with the
		// first and third flags set "at the surgical scar" follows the nature.
		assertEquals("Breast, side unknown, subareolar: 5 mm mass at the surgical scar; BI-RADS category 3.",
				BaseReportMaker.getBiRadsDescription(0, 12, 1, "5 mm", Enums.Nature.MASS, Enums.Category.C3, Enums.EchoPattern.EMPTY,
						Enums.Shape.EMPTY, Enums.Orientation.EMPTY, Enums.Margin.EMPTY, Enums.LesionBoundary.EMPTY,
						Enums.AcousticPosterior.EMPTY, Enums.Vascularity.EMPTY, Enums.Calcification.EMPTY, Enums.LymphNode.EMPTY,
						none, true, false, true));
	}

	/** side routing, empty texts, composition flag and page breaking in pages and PDF */
	@Test
	void layoutRules() throws Exception {
		ObservableList<Mass3DModel> masses = FXCollections.observableArrayList();
		// Even indices are left breast at 2 o'clock and odd indices have side U, so the right
		// breast gets no mass.
		for (int i = 0; i < 30; i++) masses.add(mass(i % 2 == 0 ? "L 2-4" : "U 1-1"));
		// Mass index 1 gets the axilla flag; the expected "2. Axilla, side unknown" shows that
		// numbering follows list order across all sections.
		masses.get(1).getAXArea_B().set(true);
		ReportData3D rd = new ReportData3D();
		ReportMaker3D rm = new ReportMaker3D();
		// With showEmptystring set, the empty right section prints its no-mass sentence;
		// composition is hidden.
		rm.showEmptystring.set(true);
		rm.showBreastComposition.set(false);
		String text = FxTest.call(() -> {
			rm.Make(rd, masses, study());
			rm.setAdditionalText(new HashMap<>());
			rm.Publish(null);
			return pageText(rm.getPages());
		});
		// Thirty sentences do not fit on one page, so the maker must break them onto more pages.
		assertTrue(rm.getPages().size() > 1, "30 masses need more than one page");
		assertTrue(text.contains("Unknown Side") && text.contains("2. Axilla, side unknown") && text.contains("3. Left breast, 2 o'clock"), text);
		assertTrue(text.contains("No definite mass is seen in the right breast."), text);
		assertFalse(text.contains("Breast composition"), text);
		File pdf = new File(tmp, "many.pdf");
		rm.PublishPDF(pdf.getPath(), Enums.DigitalCertification.uncertified);
		try (PDDocument doc = PDDocument.load(pdf)) {
			assertTrue(doc.getNumberOfPages() > 1);
		}
		// an empty maker still gives one page
		ReportMaker3D empty = new ReportMaker3D();
		FxTest.run(() -> empty.Publish(null));
		assertEquals(1, empty.getPages().size());
		assertEquals(1, new PreviewPDFModel().numPages());
	}

	@Test
	void reportDataJson() {
		ReportData3D rd = new ReportData3D();
		rd.setProposeOfStudy(Enums.ProposeOfStudy.TARGET);
		rd.setBreastComposition(Enums.BreastComposition.HOMOGENEOUS_FAT);
		rd.setDuctDilatration(Enums.DuctDilatration.LEFT);
		rd.setRightBreastTextArea("rb");
		rd.setLeftAxillaTextArea("la");
		rd.setComment("c");
		ReportData3D back = new ReportData3D();
		back.fromJson(rd.toJson());
		// The round trip is compared by JSON text, so every field written must be read back
		// unchanged.
		assertEquals(rd.toJson(), back.toJson());
		// Clear returns the data to its defaults: SCREENING purpose and an empty comment.
		back.Clear();
		assertEquals(Enums.ProposeOfStudy.SCREENING, back.getProposeOfStudy());
		assertEquals("", back.getComment());
		back.fromJson(new com.google.gson.JsonObject());	// missing keys keep the defaults
		assertEquals(Enums.DuctDilatration.NONE, back.getDuctDilatration());
		// studyDataFormat turns yyyymmdd into yyyy-mm-dd, e.g. 20240102 into 2024-01-02.
		assertEquals("2024-01-02", BaseReportData.studyDataFormat("20240102"));
	}
}
