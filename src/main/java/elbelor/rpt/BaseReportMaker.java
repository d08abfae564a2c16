/*
 * Turns report data, a study and mass items collected by a subclass into a tree of RMItem nodes,
 * then renders that tree as A4 screen pages, a PDF file or clipboard text. makeReport must run
 * first: it clears the mass lists, lets AnalyzeData refill them and builds the root. Each output
 * then flattens the tree through blocks, which applies the show flags and the user's text edits.
 * Publish and PublishPDF break pages by measuring each block against the same A4 content height,
 * so no block is split across pages. getBiRadsDescription and its helpers compose one sentence per
 * mass.
 */
package elbelor.rpt;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.mod.StudyModel;

/**
 * Builds the report tree from the report data, the masses and the study, and publishes it as
 * A4 screen pages, a PDF or clipboard text. Both page forms share one flattened block list and
 * the same page breaking.
 */
public abstract class BaseReportMaker {
	protected Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * The show flags are read only while blocks are flattened or pages are built, so a change
	 * takes effect on the next Publish, PublishPDF or PublishClipboard call.
	 */
	public BooleanProperty showBound = new SimpleBooleanProperty(true);
	public BooleanProperty showImage = new SimpleBooleanProperty(true);
	public BooleanProperty showEmptystring = new SimpleBooleanProperty(false);
	public BooleanProperty showBreastComposition = new SimpleBooleanProperty(true);
	public BooleanProperty editable = new SimpleBooleanProperty(false);
	public BooleanProperty needUpdate = new SimpleBooleanProperty(false);

	protected BaseReportData reportdata;
	protected StudyModel study;
	protected BufferedImage breastimg;
	protected Font TitleFont = Font.font("System", FontWeight.BOLD, 16);
	protected Font BoldFont = Font.font("System", FontWeight.BOLD, 12);
	protected Font NormalFont = Font.font("System", 12);
	protected Font SmallFont = Font.font("System", 11);
	/**
	 * makeReport clears these lists just before AnalyzeData, so the sections show exactly what
	 * AnalyzeData puts in them.
	 */
	protected List<RMItem> mass_desc_left = new ArrayList<>(), mass_desc_right = new ArrayList<>(),
			mass_desc_ax_left = new ArrayList<>(), mass_desc_ax_right = new ArrayList<>(), mass_desc_error = new ArrayList<>();
	protected RMItem root = null;
	/**
	 * Observable, so views bound to it see each Publish replace the whole list in one setAll.
	 */
	protected ObservableList<VBox> pages = FXCollections.observableArrayList();
	/** user edits of the page texts, keyed by RMItem key (Seg3DSet's live map) */
	protected HashMap<String, String> additional = new HashMap<>();

	// A4 in points (PDF) and pixels (screen) alike
	static final float PW = 595, PH = 842, MARGIN = 40, CW = PW - 2 * MARGIN, CH = PH - 2 * MARGIN;
	/**
	 * Sizes share the page units: IMG_H is the target height of a row of mass images and SKETCH_H
	 * that of the breast sketch. GAP separates blocks and images in a row, and each indent step
	 * moves a block right by INDENT, so indent 4 shifts it by 16.
	 */
	static final float IMG_H = 140, SKETCH_H = 260, GAP = 6, INDENT = 4;

	/** one laid-out unit: a text (img == null) or a row of images */
	record Blk(RMItem item, String text, List<BufferedImage> img) {}

	/**
	 * Called by makeReport after the mass lists are cleared and before any section reads them.
	 */
	protected abstract void AnalyzeData();

	/**
	 * Its item becomes the last section before the signature; flatten draws a BREASTIMAGE item
	 * only while breastimg is set.
	 */
	protected abstract RMItem MakeBreastImage();

	/** Builds the report tree; reportdata (and study, masses of the subclass) must be set. */
	public void makeReport() {
		// Clearing first keeps repeated makeReport calls from listing the same masses twice.
		clearMassLists();
		AnalyzeData();
		root = new RMItem(RMItem.Type.CONTAINER, "report");
		root.addChild(text("title", "Breast Ultrasound Report", TitleFont));
		// Without a study, the patient and study date lines still appear, with empty values.
		String name = study == null ? "" : study.getFullPatientName(), pid = study == null ? "" : study.getPid();
		root.addChild(text("patient", "Patient: " + name + " (" + pid + ")", NormalFont));
		root.addChild(text("studydate", "Study Date: " + BaseReportData.studyDataFormat(study == null ? "" : study.getStddt()), NormalFont));
		root.addChild(text("reportdate", "Report Date: " + reportdata.getReportDate(), NormalFont));
		root.addChild(new RMItem(RMItem.Type.BLANK, "blank-head"));
		root.addChild(text("composition", "Breast composition: " + reportdata.getBreastCompositionString(), NormalFont));
		root.addChild(text("purpose", "Purpose of study: " + reportdata.getProposeOfStudyString(), NormalFont));
		root.addChild(text("duct", "Duct dilatation: " + reportdata.getDuctDilatrationString(), NormalFont));
		root.addChild(section("right", "Right Breast", mass_desc_right, reportdata.getRightBreastTextArea(), "No definite mass is seen in the right breast."));
		root.addChild(section("left", "Left Breast", mass_desc_left, reportdata.getLeftBreastTextArea(), "No definite mass is seen in the left breast."));
		root.addChild(section("axright", "Right Axilla", mass_desc_ax_right, reportdata.getRightAxillaTextArea(), "No abnormal lymph node is seen in the right axilla."));
		root.addChild(section("axleft", "Left Axilla", mass_desc_ax_left, reportdata.getLeftAxillaTextArea(), "No abnormal lymph node is seen in the left axilla."));
		// Unknown-side masses and the comment have no no-findings text, so when empty these
		// sections vanish entirely in flatten.
		root.addChild(section("unknown", "Unknown Side", mass_desc_error, "", null));
		root.addChild(section("comment", "Comment", List.of(), reportdata.getComment(), null));
		root.addChild(MakeBreastImage());
		// A blank or whitespace-only configured signature adds nothing.
		String sign = Config.getInstance().getString("bus/reportdata/signature");
		if (!sign.isBlank()) root.addChild(text("signature", sign, NormalFont));
	}

	/**
	 * CONTEXT items are the plain text leaves; blocks and both renderers read their text and font.
	 */
	RMItem text(String key, String s, Font f) {
		RMItem it = new RMItem(RMItem.Type.CONTEXT, key);
		it.text.set(s);
		it.font.set(f);
		return it;
	}

	/** heading (the container's text) with the masses, the note and the no-findings text */
	RMItem section(String key, String title, List<RMItem> masses, String note, String empty) {
		// The key prefixes let flatten recognise no-findings lines by "empty-" and keep user edits
		// separate per section.
		RMItem sec = new RMItem(RMItem.Type.CONTAINER, "sec-" + key);
		sec.text.set(title);
		sec.font.set(BoldFont);
		masses.forEach(sec::addChild);
		// The no-findings line appears only when the list has no masses, and it comes before the
		// note.
		if (masses.isEmpty() && empty != null) {
			RMItem e = text("empty-" + key, empty, SmallFont);
			e.indent.set(4);
			sec.addChild(e);
		}
		// A blank note adds nothing; any other note is stripped of surrounding whitespace.
		if (note != null && !note.isBlank()) {
			RMItem n = text("note-" + key, note.strip(), SmallFont);
			n.indent.set(4);
			sec.addChild(n);
		}
		return sec;
	}

	/** Resets the report (tree, lists, pages, sketch); the show flags stay. */
	public void Clear() {
		clearMassLists();
		root = null;
		pages.clear();
		breastimg = null;
	}

	private void clearMassLists() {
		for (List<RMItem> l : List.of(mass_desc_left, mass_desc_right, mass_desc_ax_left, mass_desc_ax_right, mass_desc_error))
			l.clear();
	}

	public void setAdditionalText(HashMap<String, String> map) {
		// The map is kept, not copied, so edits made in Publish's text areas go straight into the
		// caller's map.
		additional = map == null ? new HashMap<>() : map;
	}

	String textOf(RMItem it) {
		// An edit stored under the item's key replaces the item's own text in every output.
		return additional.getOrDefault(it.key, it.text.get());
	}

	/** the report as blocks, honouring the show flags */
	List<Blk> blocks() {
		List<Blk> out = new ArrayList<>();
		// Before makeReport there is no root, so the list is empty and Publish gives one empty
		// page.
		if (root != null) flatten(root, out);
		return out;
	}

	void flatten(RMItem it, List<Blk> out) {
		switch (it.type) {
		case BLANK:
			// A blank block has empty text: it takes a line of space but does not count as content
			// for its parent group.
			out.add(new Blk(it, "", null));
			break;
		case BREASTIMAGE:
			if (breastimg != null) out.add(new Blk(it, null, List.of(breastimg)));
			break;
		case CONTEXT:
			// The composition line is dropped when hidden; the no-findings lines appear only when
			// showEmptystring is on, which is off by default.
			if (it.key.equals("composition") && !showBreastComposition.get()) break;
			if (it.key.startsWith("empty-") && !showEmptystring.get()) break;
			out.add(new Blk(it, textOf(it), null));
			// Images whose DicomImage or pixel data is null are skipped; all usable ones form one
			// row under the text.
			List<BufferedImage> imgs = new ArrayList<>();
			for (DicomImage di : it.getImages())
				if (di != null && di.getImage() != null) imgs.add(di.getImage());
			if (showImage.get() && !imgs.isEmpty()) out.add(new Blk(it, null, imgs));
			break;
		case CONTAINER:
			List<Blk> sub = new ArrayList<>();
			it.getChildren().forEach(c -> flatten(c, sub));
			// a group without any shown content is left out together with its heading
			if (sub.stream().noneMatch(b -> b.img != null || !b.text.isEmpty())) break;
			// A container with empty text adds no heading, so the root contributes only its
			// children.
			if (!it.text.get().isEmpty()) out.add(new Blk(it, textOf(it), null));
			out.addAll(sub);
			break;
		}
	}

	/** sizes {w, h} of a row of images fitted into the content width */
	static float[][] imageSizes(Blk b) {
		// Sketches target SKETCH_H and other rows IMG_H; the width available shrinks by the item's
		// indent.
		float h = b.item.type == RMItem.Type.BREASTIMAGE ? SKETCH_H : IMG_H, avail = CW - b.item.indent.get() * INDENT, total = 0;
		for (BufferedImage bi : b.img) total += h * bi.getWidth() / bi.getHeight();
		// Example: two 200x100 images at IMG_H 140 want 280 each, 560 in all; 515 less one GAP
		// leaves 509, so s is about 0.909 and each image is drawn about 254.5 by 127.3. A row that
		// already fits is never enlarged.
		float s = Math.min(1f, (avail - GAP * (b.img.size() - 1)) / total);
		float[][] r = new float[b.img.size()][];
		for (int i = 0; i < r.length; i++) {
			BufferedImage bi = b.img.get(i);
			// All images in a row share the height s * h and keep their aspect ratios.
			r[i] = new float[] { s * h * bi.getWidth() / bi.getHeight(), s * h };
		}
		return r;
	}

	/** Lays the report out as A4 pages (at least one); texts are editable when editable is set. */
	public void Publish(Object dummy) {
		// One page exists even when there are no blocks.
		List<VBox> out = new ArrayList<>();
		VBox page = newPage();
		out.add(page);
		double used = 0;
		for (Blk b : blocks()) {
			Node n;
			double h;
			double left = b.item.indent.get() * INDENT;
			if (b.img != null) {
				HBox row = new HBox(GAP);
				h = 0;
				float[][] sz = imageSizes(b);
				for (int i = 0; i < sz.length; i++) {
					ImageView iv = new ImageView(SwingFXUtils.toFXImage(b.img.get(i), null));
					iv.setFitWidth(sz[i][0]);
					iv.setFitHeight(sz[i][1]);
					row.getChildren().add(iv);
					// The row is as tall as its tallest image, which is the common height.
					h = Math.max(h, sz[i][1]);
				}
				n = row;
			} else {
				boolean edit = editable.get() && b.item.type != RMItem.Type.BLANK;
				// An empty text is measured as one space, so blank blocks still take one line of
				// height.
				Text t = new Text(b.text.isEmpty() ? " " : b.text);
				t.setFont(b.item.font.get());
				// a text area wraps inside its own padding
				t.setWrappingWidth(CW - left - (edit ? 24 : 0));
				// The height is taken from an off-screen Text node wrapped to the same width,
				// whether the block ends up as that Text or as a TextArea.
				h = t.getLayoutBounds().getHeight();
				if (edit) {
					TextArea ta = new TextArea(b.text);
					ta.setFont(b.item.font.get());
					ta.setWrapText(true);
					// The text area gets 14 units more than the measured text and may not shrink
					// below that.
					h += 14;
					ta.setPrefSize(CW - left, h);
					ta.setMinHeight(h);
					ta.setStyle("-fx-control-inner-background: white; -fx-background-color: white; -fx-text-fill: black; -fx-background-insets: 0; -fx-padding: 0;");
					// orig is the tree's text, not an earlier edit, so typing the generated text
					// back removes the override instead of storing a copy.
					String key = b.item.key, orig = b.item.text.get();
					ta.textProperty().addListener((o, ov, nv) -> {
						if (nv.equals(orig)) additional.remove(key);
						else additional.put(key, nv);
					});
					n = ta;
				} else
					n = t;
			}
			// A block that does not fit starts a new page unless the page is still empty, so a
			// block taller than a page sits alone on its page.
			if (used + h > CH && used > 0) {
				page = newPage();
				out.add(page);
				used = 0;
			}
			VBox.setMargin(n, new Insets(0, 0, 0, left));
			page.getChildren().add(n);
			// GAP is added after every block to match the VBox spacing; a 14-high text on an empty
			// page leaves used at 20.
			used += h + GAP;
		}
		// The list is replaced once, after the loop, so listeners only ever see a finished set of
		// pages.
		pages.setAll(out);
	}

	VBox newPage() {
		VBox p = new VBox(GAP);
		p.setPadding(new Insets(MARGIN));
		p.setMinSize(PW, PH);
		p.setPrefSize(PW, PH);
		p.setMaxSize(PW, PH);
		p.setStyle("-fx-background-color: white;");
		if (showBound.get())
			p.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)));
		return p;
	}

	public ObservableList<VBox> getPages() {
		return pages;
	}

	/** Writes the report as an A4 PDF (parent folder created). */
	public boolean PublishPDF(String path, Enums.DigitalCertification cert) {
		File f = new File(path);
		// Missing parent folders are created first; if that fails, the error appears when save
		// throws and the method returns false.
		if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
		try (PDDocument doc = new PDDocument()) {
			PDPageContentStream cs = null;
			// y is the PDF cursor, measured up from the page bottom; it starts at the top margin
			// and falls.
			float y = 0;
			for (Blk b : blocks()) {
				float left = MARGIN + b.item.indent.get() * INDENT;
				PDFont font = b.img == null ? pdfFont(b.item.font.get()) : null;
				// Line height is 1.25 times the font size, so each wrapped line of a 12-point font
				// takes 15 points.
				float size = (float) b.item.font.get().getSize(), lh = size * 1.25f;
				// Lines wrap at the right margin, so the width is PW - MARGIN minus the block's
				// left edge.
				List<String> lines = b.img == null ? wrap(font, size, b.text, PW - MARGIN - left) : List.of();
				float[][] sz = b.img == null ? null : imageSizes(b);
				// A text block reserves at least one line, and an image row reserves its tallest
				// image.
				float h = b.img == null ? Math.max(1, lines.size()) * lh : 0;
				if (sz != null) for (float[] s : sz) h = Math.max(h, s[1]);
				// A page starts for the first block, or when the block would cross the bottom
				// margin on a page that has content. y below PH - MARGIN means something was
				// drawn, so an oversized block still stays on a new page.
				if (cs == null || (y - h < MARGIN && y < PH - MARGIN)) {
					if (cs != null) cs.close();
					PDPage pg = new PDPage(PDRectangle.A4);
					doc.addPage(pg);
					cs = new PDPageContentStream(doc, pg);
					if (showBound.get()) {
						// The frame is inset by one point on every side of the A4 page.
						cs.addRect(1, 1, PW - 2, PH - 2);
						cs.stroke();
					}
					y = PH - MARGIN;
				}
				if (sz != null) {
					float x = left;
					for (int i = 0; i < sz.length; i++) {
						// Images are placed by their lower-left corner, hence y minus the height;
						// each is embedded losslessly.
						cs.drawImage(LosslessFactory.createFromImage(doc, b.img.get(i)), x, y - sz[i][1], sz[i][0], sz[i][1]);
						x += sz[i][0] + GAP;
					}
				} else {
					float ly = y;
					for (String l : lines) {
						// Each line steps down by lh, and its baseline sits a quarter of a line
						// above the bottom of that step.
						ly -= lh;
						cs.beginText();
						cs.setFont(font, size);
						cs.newLineAtOffset(left, ly + lh * 0.25f);
						cs.showText(l);
						cs.endText();
					}
				}
				y -= h + GAP;
			}
			// With no blocks, one blank page is added so the saved file still has a page.
			if (cs == null) doc.addPage(new PDPage(PDRectangle.A4));
			else cs.close();
			// try-with-resources closes the document after saving, and on failure too.
			doc.save(f);
			return true;
		} catch (Exception e) {
			log.error("PublishPDF " + path + " : " + e.getMessage(), e);
			return false;
		}
	}

	static PDFont pdfFont(Font f) {
		// Only bold versus regular is kept: any style naming bold maps to Helvetica Bold and all
		// others to Helvetica; the size comes from the caller.
		return f.getStyle().toLowerCase().contains("bold") ? PDType1Font.HELVETICA_BOLD : PDType1Font.HELVETICA;
	}

	/** word-wrapped lines; characters the font cannot encode become '?' */
	static List<String> wrap(PDFont font, float size, String text, float width) throws Exception {
		List<String> lines = new ArrayList<>();
		// The -1 limit keeps trailing empty paragraphs, so a text ending in a newline ends with an
		// empty line.
		for (String para : text.split("\r?\n", -1)) {
			StringBuilder safe = new StringBuilder();
			para.codePoints().forEach(c -> {
				// Each code point is tried alone: tabs become spaces, and anything the standard
				// font cannot encode becomes "?", so showText later gets only encodable text.
				String s = c == '\t' ? " " : new String(Character.toChars(c));
				try {
					font.encode(s);
				} catch (Exception e) {
					s = "?";
				}
				safe.append(s);
			});
			String line = "";
			// Runs of spaces give empty words, which join back as the same spaces between words.
			for (String w : safe.toString().split(" ")) {
				String cand = line.isEmpty() ? w : line + " " + w;
				// Widths are in thousandths of the font size: at 12 points, a string of 43000
				// units is 516 points and breaks a 515-point line. A word is moved down only when
				// the line already holds one, so a single over-wide word keeps its own line.
				if (!line.isEmpty() && font.getStringWidth(cand) / 1000 * size > width) {
					lines.add(line);
					line = w;
				} else
					line = cand;
			}
			// Every paragraph closes its last line, so an empty paragraph gives one empty line.
			lines.add(line);
		}
		return lines;
	}

	/** Puts the report text on the system clipboard (on the FX thread). */
	public boolean PublishClipboard() {
		if (root == null) return false;
		StringBuilder sb = new StringBuilder();
		// Only text blocks are copied, one per line, with the same order, flags and edits as the
		// pages.
		for (Blk b : blocks())
			if (b.img == null) sb.append(b.text).append('\n');
		FutureTask<Boolean> task = new FutureTask<>(() -> {
			ClipboardContent cc = new ClipboardContent();
			cc.putString(sb.toString());
			return javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
		});
		// On the FX thread the task runs at once, since waiting on runLater there would never
		// return; elsewhere the caller blocks until the FX thread has set the clipboard.
		if (Platform.isFxApplicationThread()) task.run();
		else Platform.runLater(task);
		try {
			return task.get();
		} catch (Exception e) {
			log.error("PublishClipboard : " + e.getMessage());
			return false;
		}
	}

	/** the mass comment as appended after its sentence ("" when blank) */
	public String GetSegmentComment(String segmentComment) {
		// Example: "  nodular  " becomes " nodular", ready to follow the sentence; null and blank
		// give "".
		return segmentComment == null || segmentComment.isBlank() ? "" : " " + segmentComment.strip();
	}

	/**
	 * One BI-RADS sentence for a mass. idxLR 0 unknown side, 1 left, 2 right; clock and distance
	 * (cm) are left out when 0; EMPTY descriptors are left out.
	 */
	public static String getBiRadsDescription(int idxLR, double clock, double distance, String size, Enums.Nature nature,
			Enums.Category category, Enums.EchoPattern echo, Enums.Shape shape, Enums.Orientation orientation,
			Enums.Margin margin, Enums.LesionBoundary boundary, Enums.AcousticPosterior posterior,
			Enums.Vascularity vascularity, Enums.Calcification calcification, Enums.LymphNode lymphNode,
			List<Enums.SurroundingTissue> tissues, boolean subareolar, boolean axillary, boolean scar) {
		// Any idxLR other than 1 or 2 counts as an unknown side.
		String side = idxLR == 1 ? "Left" : idxLR == 2 ? "Right" : null;
		List<String> loc = new ArrayList<>();
		if (axillary) loc.add(side == null ? "Axilla, side unknown" : side + " axilla");
		else loc.add(side == null ? "Breast, side unknown" : side + " breast");
		// Subareolar and axillary masses leave out clock position and distance.
		if (subareolar) loc.add("subareolar");
		else if (!axillary) {
			if (clock > 0) loc.add(num(clock) + " o'clock");
			if (distance > 0) loc.add(num(distance) + " cm from the nipple");
		}
		// With no nature, the noun is "lesion"; otherwise it is the enum's lowercased text.
		String what = nature == null || nature == Enums.Nature.EMPTY ? "lesion" : nature.toString().toLowerCase();
		// A size that already contains mm is used as it is: "12" gives "12 mm lesion" and "12mm"
		// gives "12mm lesion".
		if (size != null && !size.isBlank()) what = size.strip() + (size.contains("mm") ? " " : " mm ") + what;
		if (scar) what += " at the surgical scar";
		List<String> d = new ArrayList<>();
		add(d, shape, "%s shape");
		add(d, orientation, "%s orientation");
		add(d, margin, "%s margin");
		add(d, echo, "%s echo pattern");
		add(d, boundary, "%s");
		// Posterior NONE stands as its own word while other values get a posterior prefix; absent
		// vascularity is the other way round.
		add(d, posterior, posterior == Enums.AcousticPosterior.NONE ? "%s" : "posterior %s");
		add(d, calcification, "%s");
		add(d, vascularity, vascularity == Enums.Vascularity.ABSENT ? "vascularity %s" : "%s");
		add(d, lymphNode, "%s lymph node");
		if (tissues != null && !tissues.isEmpty())
			d.add("associated with " + String.join(", ", tissues.stream().map(t -> t.toString().toLowerCase()).toList()));
		StringBuilder sb = new StringBuilder(String.join(", ", loc)).append(": ").append(what);
		if (!d.isEmpty()) sb.append(", ").append(String.join(", ", d));
		// C0 and null leave out the category; otherwise the name minus its first character is
		// used, so a constant named C4A gives 4A.
		if (category != null && category != Enums.Category.C0) sb.append("; BI-RADS category ").append(category.name().substring(1));
		return sb.append('.').toString();
	}

	static void add(List<String> d, Enum<?> e, String fmt) {
		// A constant named EMPTY is skipped in any enum type; the format gets the lowercased
		// toString.
		if (e != null && !e.name().equals("EMPTY")) d.add(String.format(fmt, e.toString().toLowerCase()));
	}

	static String num(double v) {
		// Whole numbers print without a decimal point; others round to one decimal, so 2.46 gives
		// 2.5 and 2.96 gives 3.0.
		return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(Math.round(v * 10) / 10.0);
	}
}
