/*
 * Runs a two-pane report popup for 3D breast segmentation results, and keeps its state in the
 * shared Seg3DSet singleton. The edit pane lists segmentation items in a tree, a mass table driven
 * by Table3DMaker, a BreastQuadrants drawing, captured images, radio groups and note text areas,
 * all reading from and writing to the report data. The preview pane asks ReportMaker3D to render
 * the report either as editable VBox pages or as a temporary PDF shown as page images, with
 * pagination, clipboard copy, PDF save, DICOM upload and printing. The note areas reach the report
 * data only through setAllComments, so that call must come before building a preview and before
 * closing. ReportMaker3D.needUpdate works as a one-shot trigger: setting it to true makes the
 * preview re-render.
 */
package elbelor.abus3d.ctr;

import java.awt.print.PrinterJob;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Pagination;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import elbelor.abus3d.seg3d.BreastQuadrants;
import elbelor.abus3d.seg3d.Mass3DModel;
import elbelor.abus3d.seg3d.ReportMaker3D;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DCaptured;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.seg3d.Table3DMaker;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.ctr.CommentWriteController;
import elbelor.ctr.PopDcmSendController;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.StudyModel;
import elbelor.rpt.BaseReportData;
import elbelor.rpt.CommentTableRow;
import elbelor.rpt.EditableLabel;
import elbelor.rpt.PreviewPDFModel;
import elbelor.util.EtcUtil;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

public class Pop3DSegReportController extends MyFxSceneController {

	
	
	/*******************************************************************
	 * 
	 * Edit Pane FXML 부분
	 * 
	 *******************************************************************/
	
    @FXML
    private TableColumn<Mass3DModel, Boolean> echopatternColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, String> segIDColumn;
    @FXML
    private TableColumn<Mass3DModel, String> natureColumn;
    @FXML
    private TableColumn<Mass3DModel, Boolean> lesionBoundaryColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, String> lymphNodesColumn;
    @FXML
    private TableColumn<Mass3DModel, String> echopatternColumn;
    @FXML
    private TableColumn<Mass3DModel, String> positionColumn;
    @FXML
    private TableColumn<Mass3DModel, Boolean> vascularityColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, Boolean> orientationColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, String> shapeColumn;
    @FXML
    private TableColumn<Mass3DModel, Boolean> acousticPosteriorColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, String> calcificationsColumn;
    @FXML
    private TableColumn<Mass3DModel, Boolean> calcificationsColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, Boolean> lineColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, Boolean> shapeColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, Boolean> lymphNodesColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, String> surroundingTissueColumn;
    @FXML
    private TableColumn<Mass3DModel, Boolean> surroundingTissueColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, String> marginColumn;
    @FXML
    private TableColumn<Mass3DModel, String> modifiableCategoryColumn;
    @FXML
    private TableColumn<Mass3DModel, String> orientationColumn;
    @FXML
    private TableColumn<Mass3DModel, String> sizeColumn;
    @FXML
    private TableColumn<Mass3DModel, String> vascularityColumn;
    @FXML
    private TableColumn<Mass3DModel, Boolean> marginColumnCheck;
    @FXML
    private TableColumn<Mass3DModel, String> acousticPosteriorColumn;
    @FXML
    private TableColumn<Mass3DModel, String> lineComment;
    @FXML
    private TableColumn<Mass3DModel, String> tableIndexColumn;
    @FXML
    private Label patient_label;
    @FXML
    private Label physician_label;
    @FXML
    private Label comment_label;
    @FXML
    private Label report_date_label;
    @FXML
    private Label study_date_label;
    @FXML
    private Button btnDelete;
    @FXML
    private TableView<Mass3DModel> massTable;
    @FXML
    private TableColumn<Mass3DModel, String> lesionBoundaryColumn;
    @FXML
    private TableColumn<Mass3DModel, String> categoryColumn;
    @FXML
    private Label body_part_label;
    @FXML
    private Button btnAdd;
    @FXML
    private Label modality_label;
	
    @FXML
	private AnchorPane apEdit;
    @FXML
	private AnchorPane apPreview;

    @FXML
    private TreeView<Seg3DItem> fxSegList;
    @FXML
    private StackPane breastQuadrantsHolder;
    @FXML
    private ListView<Seg3DCaptured> listCaptured;
    @FXML
	private ToggleGroup	fxTgBreastcomposition;
    @FXML
	private RadioButton homogeneous_fibroglandular_radio_button;
    @FXML
	private RadioButton homogeneous_fat_radio_button;
    @FXML
	private RadioButton heterogeneous_radio_button;
    @FXML
    private Label breast_composition_label;
    @FXML
    private Label purpose_of_study_label;
    @FXML
	private ToggleGroup fxTgPurpose;
    @FXML
	private RadioButton target_radio_button;
    @FXML
	private RadioButton screening_radio_button;    
    @FXML
	private RadioButton duct_left_radio_button;
    @FXML
	private ToggleGroup	fxTgDuctdilatration;
    @FXML
	private RadioButton	duct_right_radio_button;
    @FXML
	private RadioButton	duct_bilateral_radio_button;
    @FXML
	private RadioButton	duct_none_radio_button;

    @FXML
	private TextField breast_radius_value;
    
    /*******************************************************************
     * 
     * Preview Pane FXML 부분
     * 
     *******************************************************************/
    @FXML
    private ScrollPane scrollStack;
    @FXML
    private VBox stackBox;
    @FXML
    private Button previous_button;
    @FXML
    private ToggleButton edit_button;
    @FXML
    private Pagination fxPreviewPagination;
    @FXML
    private ImageView printImage;
    @FXML
	private CheckBox checkattachCapture;
    @FXML
	private CheckBox showBoundChkBox;
	@FXML
	private CheckBox showBreastCompositionChkBox;
    
	@FXML
	private TextArea taComment;
	@FXML
	private TextArea taLAxilla;	
	@FXML
	private TextArea taRBreast;
	@FXML
	private TextArea taRAxilla;
	@FXML
	private TextArea taLBreast;
	
	/******************************************************************
	 * 
	 * 멤버 변수
	 * 
	 ******************************************************************/
	
	// 3D pane 와 관련한 모든 table view 핸들링
	private Table3DMaker tableMaker = new Table3DMaker(true);
	
	/**
	 * Study shown in the header labels and used in export and print file names; it is set only by
	 * makePatientModel and stays null until then, in which case a placeholder name is used.
	 */
	StudyModel smo = null;
	private PreviewPDFModel previewPDFModel;    // PDF Viewer와 관련
    /**
     * Zoom factor passed to PreviewPDFModel.getImageViewer when a PDF page is shown; nothing in
     * this class changes it from 1.0.
     */
    private float zoomPDF = 1.0f;
    /**
     * Page index that updatePageNum restores after each re-render; this class never assigns it, so
     * every re-render shows index 0.
     */
    private int cur_page=0;
    /**
     * Editable report pages produced by rmaker.getPages(); used only while edit_button is
     * selected, and emptied by ClearPreview.
     */
    private ObservableList<VBox> mass_page= FXCollections.observableArrayList();
    private ReportMaker3D rmaker = new ReportMaker3D();
    /**
     * Quadrant drawing that initialize_pageEdit places inside breastQuadrantsHolder and that the
     * add, delete and tree-selection handlers redraw.
     */
    private BreastQuadrants breastQuadrants = new BreastQuadrants();
	
	
	/******************************************************************
	 * 
	 * FXML 이벤트 정의 화면 페이지 전환 관련
	 * 
	 ******************************************************************/
	
    @FXML
    void onAddAction(ActionEvent event) {
    	
    	// Uses the tree selection rather than the event, so a double-click can call this with a
    	// null event.
    	TreeItem<Seg3DItem> ti = fxSegList.getSelectionModel().getSelectedItem();
    	if( ti==null ) {
    		return;
    	}
    	
    	Seg3DItem curItem = ti.getValue();
    	// Root and view-type branch nodes carry negative ids (-3, -4), so the id check lets only
    	// real segmentation leaves with a positive id be added.
    	if ( curItem==null || curItem.getSegID() <=0  ||  !curItem.isValid() ) {
    		return;
    	}
    	
    	// The table and drawing are refreshed only when addMass reports success, so adding an item
    	// that is already listed changes nothing on screen.
    	if(Seg3DSet.getInstance().addMass( curItem) ) {
    		tableMaker.updateChecked();
    		massTable.refresh();
    		
    		breastQuadrants.updateBreastImages();
    		// Selects the new item's mass row in the special 3D table and focuses it, so the user
    		// lands on the row just added.
    		tableMaker.getSpecial3DTable().getSelectionModel().select(curItem.getMass());
    		tableMaker.getSpecial3DTable().requestFocus();
    	}
    }

    @FXML
    void onDeleteAction(ActionEvent event) {
    	
    	// Collects the masses whose row check property is true into a separate list before any
    	// deletion begins.
    	List<Mass3DModel> selectedModels = new ArrayList<>();
    	for(Map.Entry<Mass3DModel, BooleanProperty> entry : tableMaker.getCheckedRows().entrySet() ) {
    		if( entry.getValue().get() ) {
    			selectedModels.add(entry.getKey());
    		}
    	}
    	
    	boolean bUpdate = false;
    	for(Mass3DModel selectedModel : selectedModels) {
    		// Rows with a non-positive segment id have no backing Seg3DItem, so they are skipped.
    		if(selectedModel.getSegID() <= 0) {
    			continue;
    		}
			// Each model is resolved back to its Seg3D through its SegKey and then to the item by
			// id; a missing set or item silently skips that row.
			Optional<Seg3D> seg = Seg3DSet.getInstance().get(selectedModel.getSegKey());
			if (seg.isEmpty()) {
				continue;
			}
			Seg3D seg3D = seg.get();

			Seg3DItem item = seg3D.findItem(selectedModel.getSegID() );
			if (item != null && item.isValid()) {
				if(Seg3DSet.getInstance().deleteMass(item)) {
    				bUpdate = true;
				}
			}
    	}

    	// Redraws only if at least one deleteMass call succeeded.
    	if(bUpdate) {
    		massTable.refresh();
    		breastQuadrants.updateBreastImages();
    	}
    }

    @FXML
    void onPreviewAction(ActionEvent event) {
    	
    	// Copies the note text areas into the report data first, so the preview built next
    	// includes the latest edits.
    	setAllComments();
    	
		showPage(PAGE.pagePreview);
    }

    /**
     * Only the preview page triggers a rebuild; going back to the edit page just hides the preview
     * and leaves its content in place.
     */
    protected void showPage(PAGE page) {
    	apEdit.setVisible(page==PAGE.pageEdit);
    	apPreview.setVisible(page==PAGE.pagePreview);
    	
    	if(page==PAGE.pagePreview) {
    		makePreview();
    	}
    }

    void makePreview() {
    	// Drops earlier pages and the maker's content so Make starts from empty.
    	ClearPreview();
    	
    	Seg3DSet seg3Dset = Seg3DSet.getInstance();
    	
    	rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		// Empty-string output is enabled only when the purpose of study is SCREENING; TARGET
		// leaves it off.
		rmaker.showEmptystring.set( seg3Dset.getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING );
		// smo may still be null here if makePatientModel was not called.
		rmaker.Make(seg3Dset.getReportData(), seg3Dset.getMass(), smo );
		rmaker.setAdditionalText( seg3Dset.getReportAdditional() );
		
		updateReport();
    }
    
    /**
     * In editable mode Publish builds VBox pages into mass_page. Otherwise the report is written
     * to a fixed preview.pdf under user.dir and loaded back as page images.
     */
    protected void updateReport() {
    	if( edit_button.isSelected() ) {
			rmaker.showBound.set(showBoundChkBox.isSelected());
			rmaker.Publish(null);
			mass_page = rmaker.getPages(); 
		}else {
			rmaker.showBound.set(showBoundChkBox.isSelected());
			// This is the same temp path that preview_dicom_export writes and deletes, so a DICOM
			// export also replaces this preview file.
			rmaker.PublishPDF(System.getProperty("user.dir")+"\\data\\temp\\preview.pdf", Enums.DigitalCertification.uncertified );
			try {
				// If loading fails, the previous previewPDFModel is kept, so the page count and
				// images come from the earlier PDF.
				previewPDFModel = new PreviewPDFModel(System.getProperty("user.dir")+"\\data\\temp\\preview.pdf");
			} catch (Exception e) {
				log.trace("PreviewPDFModel : "+e.getMessage());
				e.printStackTrace();
			}
		}
	    
    	// previewPaginationChanged is called directly after the count is set, because the
    	// pagination listener fires only when the index changes, and a re-render that keeps index
    	// 0 would otherwise show stale content.
    	updatePageNum();
    	previewPaginationChanged();
    }

    /**
     * Reads ten per-column check-all flags from Config; the first three default to true and the
     * rest to false.
     */
    public void load_properties()  {
    	tableMaker.setEchoPatternColumnsCheckAll( Config.getInstance().getBoolean("abus3d/reportdata/echopatterncolumnscheckall", true)  );
    	tableMaker.setShapeColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/shapecolumnscheckall", true)  );
    	tableMaker.setOrientationColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/orientationcolumnscheckall", true)  );
    	tableMaker.setMarginColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/margincolumnscheckall", false)  );
    	tableMaker.setLesionBoundaryColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/lesionboundarycolumnscheckall", false)  );
    	tableMaker.setAcousticPosteriorColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/acousticposteriorcolumnscheckall", false)  );
    	tableMaker.setSurroundingTissueColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/surroundingtissuecolumnscheckall", false)  );
    	tableMaker.setCalcificationsColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/calcificationscolumnscheckall", false)  );
    	tableMaker.setLymphNodesColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/lymphNodescolumnscheckall", false)  );
    	tableMaker.setVascularityColumnCheckedAll( Config.getInstance().getBoolean("abus3d/reportdata/vascularitycolumnscheckall", false)  );
    	
    	// Runs over the mass list that initialize_pageEdit has already bound to massTable. For
    	// each flag that is false, every row gets a fresh false property; for example, with the
    	// margin flag false each mass's margin_B becomes a new false property, while columns whose
    	// flag is true keep their per-row values.
    	ObservableList<Mass3DModel> data = Seg3DSet.getInstance().getMass();
    	for (Mass3DModel tm : data) {
    		if (!tableMaker.getEchoPatternColumnsCheckAll() ) {
    			tm.setEcho_pattern_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getShapeColumnCheckedAll() ) {
    			tm.setShape_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getOrientationColumnCheckedAll() ) {
    			tm.setOrientation_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getMarginColumnCheckedAll() ) {
    			tm.setMargin_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getLesionBoundaryColumnCheckedAll() ) {
    			tm.setLesion_boundary_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getAcousticPosteriorColumnCheckedAll() ) {
    			tm.setAcoustic_posterior_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getSurroundingTissueColumnCheckedAll() ) {
    			tm.setSurrounding_tissue_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getCalcificationsColumnCheckedAll() ) {
    			tm.setCalcifications_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getLymphNodesColumnCheckedAll() ) {
    			tm.setLymph_nodes_B( new SimpleBooleanProperty(false) );
    		}
    		if (!tableMaker.getVascularityColumnCheckedAll() ) {
    			tm.setVascularity_B( new SimpleBooleanProperty(false) );
    		}
    	}
    }
    /**
     * Writes back the same ten keys read by load_properties, then saves the whole config; any
     * failure is only logged.
     */
    public void save_properties()  {
    	try {
    		Config.getInstance().setBoolean("abus3d/reportdata/echopatterncolumnscheckall", tableMaker.getEchoPatternColumnsCheckAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/shapecolumnscheckall", tableMaker.getShapeColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/orientationcolumnscheckall", tableMaker.getOrientationColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/margincolumnscheckall", tableMaker.getMarginColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/lesionboundarycolumnscheckall", tableMaker.getLesionBoundaryColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/acousticposteriorcolumnscheckall", tableMaker.getAcousticPosteriorColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/surroundingtissuecolumnscheckall", tableMaker.getSurroundingTissueColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/calcificationscolumnscheckall", tableMaker.getCalcificationsColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/lymphNodescolumnscheckall", tableMaker.getLymphNodesColumnCheckedAll()  );
    		Config.getInstance().setBoolean("abus3d/reportdata/vascularitycolumnscheckall", tableMaker.getVascularityColumnCheckedAll()  );

    		Config.getInstance().Save(null);
    	}catch(Exception e) {
    		log.trace("config2 save : "+e.getMessage());
    		e.printStackTrace();
    	}
    }

    @FXML
    void onShowBound(ActionEvent event) {
    	// Editable pages are plain VBoxes, so bounds are toggled by setting or clearing a black
    	// border on each page without rebuilding. In PDF mode the bounds are part of the rendered
    	// file, so the report is re-published.
    	if( edit_button.isSelected() ) {
			if( showBoundChkBox.isSelected() ) {
				for(VBox page:mass_page) {
					page.setBorder( new Border( new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderStroke.DEFAULT_WIDTHS)) );
				}
			}else {
				for(VBox page:mass_page) {
					page.setBorder(Border.EMPTY);
				}
			}
		}else {
			updateReport();
		}
    }

    @FXML
    void onShowComposition(ActionEvent event) {
    	// Setting needUpdate makes the listener from initialize_pagePreview reset it and call
    	// updateReport with the new composition flag.
    	rmaker.showBreastComposition.set(showBreastCompositionChkBox.isSelected());
    	rmaker.needUpdate.set(true);
    }

    @FXML
    void onEditable(ActionEvent event) {
    	// The source is cast to ToggleButton, so this handler must be wired only to a toggle
    	// button; its state selects editable or PDF rendering in updateReport.
    	ToggleButton btnEditable = (ToggleButton)event.getSource();
    	rmaker.editable.set(btnEditable.isSelected());
    	
    	updateReport();
    }
    
    @FXML
	void preview_clipboard_export() {
		// The confirmation dialog is built up front but shown only when PublishClipboard returns
		// true.
		Dialog<ButtonType> copiedSuccessDialog = new Dialog<ButtonType>();
		copiedSuccessDialog.setTitle("Copy success");
		copiedSuccessDialog.setContentText("Finding text copied!");

		ButtonType type = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
		copiedSuccessDialog.getDialogPane().getButtonTypes().add(type);

		boolean chk = copyContentsToClipboard();
		if (chk) {
			// A daemon thread waits one second and then closes the dialog through
			// Platform.runLater, because dialog changes must run on the FX thread while
			// showAndWait blocks that thread's caller; being a daemon, the thread does not keep
			// the JVM alive.
			Thread thread = new Thread(() -> {
				try {
					Thread.sleep(1000);
					if (copiedSuccessDialog.isShowing()) {
						Platform.runLater(() -> {
							copiedSuccessDialog.close();
						});
					}
				} catch (Exception ex) {
					log.trace("copiedSuccessDialog close : "+ex.getMessage());
					ex.printStackTrace();
				}
			});
			thread.setDaemon(true);
			thread.start();

			copiedSuccessDialog.showAndWait();
		}
	}
    
    @FXML
    void preview_pdf_export(){
    	try {
    		FileChooser fc = new FileChooser();
    		FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf");
    		fc.getExtensionFilters().add(filter);
    		
    		// The timestamp pattern gives a two-digit year, month, day, an underscore, then hour
    		// and minute, and it ends the suggested file name "Report_<pid>_<name>_<stamp>.pdf".
    		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmm", Locale.KOREA);
    		Date currentTime = new Date();
    		String s = mSimpleDateFormat.format(currentTime);
    		if( smo==null ) {
    			fc.setInitialFileName("Report_" + "unknownPatientIDandName" +"_"+s+".pdf");
    		}else {
    			fc.setInitialFileName("Report_" + smo.getPid() +"_"+ smo.getFullPatientName() +"_"+s+".pdf");
    		}

    		File f = null;
    		try {
    			// Opened without an owner window. If the chooser rejects its settings with
    			// IllegalArgumentException, it is retried once with the initial directory cleared.
    			f = fc.showSaveDialog(null);
    		} catch (IllegalArgumentException ex) {
    			log.trace("preview_pdf_export : "+ex.getMessage());
    			ex.printStackTrace();
    			fc.setInitialDirectory(null);
    			f = fc.showSaveDialog(null);
    		}
    		// Cancelling returns here, before the file is written and before needUpdate is set at
    		// the end.
    		if (f == null) {
    			return;
    		}

    		String filePath = f.getPath();
    		createPDFContents(filePath);

    		Dialog<ButtonType> successdialog = new Dialog<ButtonType>();
    		successdialog.setTitle("Save report pdf file");
    		successdialog.setContentText("Your report has been saved successfully pdf file!");
    		ButtonType type = new ButtonType("OK", ButtonBar.ButtonData.OK_DONE);
    		successdialog.getDialogPane().getButtonTypes().add(type);

    		// Same one-second auto-close as the clipboard dialog.
    		Thread thread = new Thread(() -> {
    			try {
    				Thread.sleep(1000);
    				if (successdialog.isShowing()) {
    					Platform.runLater(() -> {
    						successdialog.close();
    					});
    				}
    			} catch (Exception ex) {
    				log.trace("successdialog close : "+ex.getMessage());
    				ex.printStackTrace();
    			}
    		});
    		thread.setDaemon(true);
    		thread.start();

    		successdialog.showAndWait();

    	} catch (Exception ex) {
    		log.trace("Failed to save report pdf file : "+ex.getMessage());
    		ex.printStackTrace();
    		// Any failure during file choice, writing or dialog display ends up in this single
    		// error alert, owned by the application window when EtcUtil provides one.
    		Alert alert = new Alert(Alert.AlertType.ERROR);
    		if (EtcUtil.getOwner() != null) {
    			alert.initOwner(EtcUtil.getOwner());
    		}
    		alert.setResizable(true);
    		alert.setTitle("Save report pdf file");
    		alert.setHeaderText("Failed to save report pdf file!");
    		alert.setContentText("error of unknown cause");
    		alert.showAndWait();
    	}
    	
    	// createPDFContents changes the maker's show flags, so the preview is re-rendered through
    	// the needUpdate listener to match the current checkboxes.
    	rmaker.needUpdate.set(true);
    }
    
    @FXML
    void preview_dicom_export(){
    	Seg3DSet seg3Dset = Seg3DSet.getInstance();
    	
    	// This local smo comes from Seg3DSet and hides the field, so the DICOM export does not
    	// depend on makePatientModel.
    	StudyModel smo = null;
    	try {
			smo = seg3Dset.getStudyModel();
		} catch (Exception e) {
			log.trace("error while getting studyModel : " + e.getMessage());
			e.printStackTrace();
		}
    	assert ( smo != null );
    	if( smo == null ) {
    		log.warn("preview_dicom_export : studyModel is null");
    		return;
    	}
    	
    	// Both temp files have fixed names under user.dir and are deleted after the upload dialog
    	// closes or after a failed conversion.
    	String pathPDF = System.getProperty("user.dir")+"\\data\\temp\\preview.pdf";
		String pathDCM = System.getProperty("user.dir")+"\\data\\temp\\preview.dcm";
		
    	try {
			// Unlike the PDF and clipboard exports, this does not reset the show flags first, so
			// the flags from the last render apply.
			rmaker.PublishPDF(pathPDF, Enums.DigitalCertification.uncertified );
			
			// Uses the first series UID when one exists, and an empty string when the list is null
			// or empty.
			List<String> seriesuids = seg3Dset.getListSeriesInstUid();
			String strSeriesUid="";
			if( seriesuids!=null && seriesuids.size()>0 ) {
				strSeriesUid = seriesuids.get(0);
			}
			
			int nMaxSeriesNo = seg3Dset.getMaxSeriesNo();
			// Conversion takes the study, the series UID and the current highest series number. On
			// failure both temp files are removed and the method returns inside the try, so
			// needUpdate at the end is not set.
			final boolean bConverted = PreviewPDFModel.Pdf2dcm(smo, strSeriesUid, nMaxSeriesNo, pathPDF, pathDCM);
			if( !bConverted ) {
				File filetoDelete = new File(pathPDF);
				if (filetoDelete.exists()) {
					filetoDelete.delete();
				}
				filetoDelete = new File(pathDCM);
				if (filetoDelete.exists()) {
					filetoDelete.delete();
				}
				
				Alert alert = new Alert(Alert.AlertType.ERROR);
				alert.setResizable(true);
				if (EtcUtil.getOwner() != null) {
					alert.initOwner(EtcUtil.getOwner());
				}

				alert.setResizable(true);
				alert.setTitle("Convert report pdf to DICOM");
				alert.setHeaderText("Failed to convert report pdf DICOM!");
				alert.setContentText("error of unknown cause");
				alert.showAndWait();				
				return;
			}
			
			// The upload window is a separate Stage owned by this one, 600 by 280, built from
			// PopDcmSend.fxml with dialogbox.css. Its hidden event is forwarded to the
			// controller's onHidden.
			Stage popDcmSendStg = new Stage();
			popDcmSendStg.initOwner(getStage());
			popDcmSendStg.setTitle("Report DICOM Upload" );
			popDcmSendStg.setWidth(600);
			popDcmSendStg.setHeight(280);	        
			URL css = Pop3DSegReportController.this.getClass().getResource("/res/dialogbox.css");
			URL fxml= Pop3DSegReportController.this.getClass().getResource("/elbelor/vw/PopDcmSend.fxml");
			MyFxSceneController ctr = MyFxSceneController.create(fxml, popDcmSendStg, 600, 280, css, false);
			PopDcmSendController popDcmSendCtr = (PopDcmSendController)ctr;			
			popDcmSendCtr.setUser(null);    		
			popDcmSendStg.setOnHidden((e)->{
				popDcmSendCtr.onHidden();
			});
			// The controller receives the study instance UID and a one-element list holding the
			// converted DICOM path; showAndWait blocks until the upload window closes.
			popDcmSendCtr.setFilelist(smo.getStdinstuid(), List.of(pathDCM) );
			popDcmSendStg.showAndWait();
			
			File filetoDelete = new File(pathPDF);
			if (filetoDelete.exists()) {
				filetoDelete.delete();
			}
			filetoDelete = new File(pathDCM);
			if (filetoDelete.exists()) {
				filetoDelete.delete();
			}
    		
    	} catch (Exception ex) {
    		log.trace("save report pdf to dicom error : "+ex.getMessage());
    		ex.printStackTrace();
    		// Exceptions from publishing, conversion or window creation land here; the temp files
    		// are not deleted on this path.
    		Alert alert = new Alert(Alert.AlertType.ERROR);
    		if (EtcUtil.getOwner() != null) {
    			alert.initOwner(EtcUtil.getOwner());
    		}
    		alert.setResizable(true);
    		alert.setTitle("Save report pdf file");
    		alert.setHeaderText("Failed to upload report pdf DICOM!");
    		alert.setContentText("error of unknown cause");
    		alert.showAndWait();
    	}
    	
    	rmaker.needUpdate.set(true);
    }
    
    @FXML
    void onPrevious() {
		showPage(PAGE.pageEdit);
    }
    
    @FXML
    void onSignatureAction(ActionEvent event) {
    	try {
    		// Edits the signature text held in Config under "bus/reportdata/signature"; the dialog
    		// has no window decorations.
    		Dialog<String> dialog = new Dialog<String>();
    		dialog.setTitle("Signature write content");
    		DialogPane dialogPane = dialog.getDialogPane();
    		dialogPane.getButtonTypes().addAll( ButtonType.OK,ButtonType.CANCEL);
    		Label textChanged = new Label("Signature write content");

    		String getText = Config.getInstance().getString("bus/reportdata/signature");
    		log.trace("getText ok: " + getText);

    		TextArea textArea = new TextArea(getText);
    		textArea.setPrefHeight(50.);
    		dialogPane.setContent(new VBox(10.0, textChanged, textArea));
    		dialog.initStyle(StageStyle.UNDECORATED);

    		// Focus is requested later through runLater so it applies after the dialog content is
    		// shown.
    		Platform.runLater(() -> textArea.requestFocus());

    		// OK stores the text and saves the config immediately. Both buttons make the converter
    		// return null, so showAndWait gives no value and the stored config is the only
    		// outcome.
    		dialog.setResultConverter(button -> {
    			if (button == ButtonType.OK) {
    				String insertText = textArea.getText();
    				log.trace("insertText ok: " + insertText);

    				Config.getInstance().setString("bus/reportdata/signature", insertText  );
    				Config.getInstance().Save(null);

    				return null;
    			} else {
    				return null;
    			}
    		});
    		dialog.showAndWait();

    	} catch (Exception e) {
    		log.trace("signature : " + e.getMessage());
    		e.printStackTrace();
    	}
    }
    
    @FXML
    public void onClose(ActionEvent event) {
    	// Order matters: note text goes into the report data and the column flags are persisted
    	// before the stage closes.
    	setAllComments();
    	save_properties();
    	
    	getStage().close();
    }
    
    /**
     * Selects which of the two anchor panes showPage makes visible.
     */
    enum PAGE {
		pageEdit,
		pagePreview
	}
    
    
    
    
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The edit page is wired first because it binds the mass table, column factories and radio
		// state. Preview setup then installs the maker flags and the needUpdate listener, the edit
		// page is shown, and the note-template focus handlers are attached last.
		initialize_pageEdit();
		initialize_pagePreview();
		
		showPage(PAGE.pageEdit);
		
		allocateCommentAction();
	}
	
	
	protected void initialize_pageEdit() {
		// Hands every FXML column to Table3DMaker, which builds their cell factories; these
		// setters must run before the init calls below.
		tableMaker.setMassTable(massTable);
		tableMaker.setTableIndexColumn(tableIndexColumn );
		tableMaker.setLineColumnCheck(lineColumnCheck);
		tableMaker.setLineComment(lineComment);
		tableMaker.setSegmentIDColumn(segIDColumn);
		tableMaker.setNatureColumn(natureColumn);
		tableMaker.setPositionColumn(positionColumn);
		tableMaker.setSizeColumn(sizeColumn);
		tableMaker.setModifiableCategoryColumn(modifiableCategoryColumn);
		tableMaker.setCategoryColumn(categoryColumn);
		tableMaker.setEchopatternColumn(echopatternColumn);
		tableMaker.setShapeColumn(shapeColumn);
		tableMaker.setOrientationColumn(orientationColumn);
		tableMaker.setMarginColumn(marginColumn);
		tableMaker.setLesionBoundaryColumn(lesionBoundaryColumn);
		tableMaker.setAcousticPosteriorColumn(acousticPosteriorColumn);
		tableMaker.setSurroundingTissueColumn(surroundingTissueColumn);
		tableMaker.setCalcificationsColumn(calcificationsColumn);
		tableMaker.setLymphNodesColumn(lymphNodesColumn);
		tableMaker.setVascularityColumn(vascularityColumn);
		tableMaker.setEchopatternColumnCheck(echopatternColumnCheck);
		tableMaker.setShapeColumnCheck(shapeColumnCheck);
		tableMaker.setOrientationColumnCheck(orientationColumnCheck);
		tableMaker.setMarginColumnCheck(marginColumnCheck);
		tableMaker.setLesionBoundaryColumnCheck(lesionBoundaryColumnCheck);
		tableMaker.setAcousticPosteriorColumnCheck(acousticPosteriorColumnCheck);
		tableMaker.setSurroundingTissueColumnCheck(surroundingTissueColumnCheck);
		tableMaker.setCalcificationsColumnCheck(calcificationsColumnCheck);
		tableMaker.setLymphNodesColumnCheck(lymphNodesColumnCheck);
		tableMaker.setVascularityColumnCheck(vascularityColumnCheck);

		// The three init stages run in this order, after all columns are registered.
		tableMaker.init();
		tableMaker.init2();
		tableMaker.init3();
		
		// The redraw flag is put back to false after each redraw, because a property notifies only
		// on change; left at true, later requests to redraw would not fire.
		tableMaker.getRedrawBreastQuadrants().addListener( (o, oldval, newval)->{
			if( newval ) {
				breastQuadrants.updateBreastImages();
				tableMaker.getRedrawBreastQuadrants().set(false);
			}
		});
		
		breastQuadrants.setInverse(true);
		
		// The drawing copies the holder's size hints, then follows the holder's layout bounds, so
		// it always fills the StackPane.
		breastQuadrants.setMinWidth(breastQuadrantsHolder.getMinWidth());
		breastQuadrants.setMinHeight(breastQuadrantsHolder.getMinHeight());
		breastQuadrants.setPrefWidth(breastQuadrantsHolder.getPrefWidth());
		breastQuadrants.setPrefHeight(breastQuadrantsHolder.getPrefHeight());
		breastQuadrantsHolder.getChildren().add(breastQuadrants);
		StackPane.setAlignment(breastQuadrants, Pos.CENTER);
		breastQuadrantsHolder.layoutBoundsProperty().addListener((observable,oldValue,newValue)->{		
			double w= newValue.getWidth();
			double h = newValue.getHeight();
			breastQuadrants.resize(w, h);
		});
		breastQuadrants.setQuadrantsAlignment( BreastQuadrants.QuadrantsAlign.vertical);
		breastQuadrants.setDisplay_type( BreastQuadrants.QuadrantsDisplay.mass );
		breastQuadrants.setDisplay_color(BreastQuadrants.QuadrantsColor.category);
		
		fillTreeview();
		
		listCaptured.setOrientation( Orientation.VERTICAL );
		// Each captured-image row is drawn by CapturedCell, which shows a checkbox, a thumbnail
		// and a type tag.
		listCaptured.setCellFactory( new Callback<ListView<Seg3DCaptured>, ListCell<Seg3DCaptured>>(){
			@Override
            public ListCell<Seg3DCaptured> call(ListView<Seg3DCaptured> arg0) {
                return new CapturedCell();
            }
		});
		
		// The table shows Seg3DSet's shared mass list itself, so addMass and deleteMass change the
		// rows directly, and refresh only redraws them.
		massTable.setItems( Seg3DSet.getInstance().getMass() );
		
		// Must follow the table binding and tableMaker.init, because it rewrites check properties
		// on the masses already listed.
		load_properties();
		
		
		// Pre-selects the purpose radio from the report data; any other value leaves both radios
		// unselected.
		Enums.ProposeOfStudy propose = Seg3DSet.getInstance().getReportData().getProposeOfStudy();
		if ( propose == Enums.ProposeOfStudy.TARGET ) {
			target_radio_button.setSelected( true );
		} else if ( propose == Enums.ProposeOfStudy.SCREENING ) {
			screening_radio_button.setSelected(true);
		}
		// The toggle's position in the group is passed to ProposeOfStudy.getType, so the FXML
		// toggle order must match the enum's indices. For example, the toggle at index 1 becomes
		// getType(1). A lookup failure falls back to SCREENING, and an empty selection re-selects
		// the screening radio.
		fxTgPurpose.selectedToggleProperty().addListener( (observable, oldValue, newValue)->{
			if( newValue==null ) {
				// 아무것도 선택안됨
				screening_radio_button.setSelected(true);
			}else {
				int selectedIndexValue = fxTgPurpose.getToggles().indexOf( newValue );

				Enums.ProposeOfStudy propose_s = Enums.ProposeOfStudy.SCREENING;
				try {
					propose_s = Enums.ProposeOfStudy.getType(selectedIndexValue);
				} catch ( Exception e ) {
					log.trace("ProposeOfStudy.getType : " + e.getMessage());
					e.printStackTrace();
				}
				Seg3DSet.getInstance().getReportData().setProposeOfStudy( propose_s );
				log.trace("target: " + selectedIndexValue + " / target_s: " + Seg3DSet.getInstance().getReportData().getProposeOfStudyString());
			}
		});
		
		// Same pattern as the purpose group: the radio is chosen from the report data, and the
		// listener maps toggle index to enum with a HEREROGENEOUS fallback, re-selecting the
		// heterogeneous radio when nothing is selected.
		Enums.BreastComposition breastcomposition = Seg3DSet.getInstance().getReportData().getBreastComposition();
		if ( breastcomposition == Enums.BreastComposition.HEREROGENEOUS ) {
			heterogeneous_radio_button.setSelected( true );
		} else if (breastcomposition == Enums.BreastComposition.HOMOGENEOUS_FIBROGLANDULAR ) {
			homogeneous_fibroglandular_radio_button.setSelected(true);
		} else if (breastcomposition == Enums.BreastComposition.HOMOGENEOUS_FAT ) {
			homogeneous_fat_radio_button.setSelected(true);
		}
		fxTgBreastcomposition.selectedToggleProperty().addListener( (observable, oldValue, newValue)->{
			if( newValue==null ) {
				// 아무것도 선택안됨
				heterogeneous_radio_button.setSelected(true);
			}else {
				int selectedIndexValue = fxTgBreastcomposition.getToggles().indexOf( newValue );

				Enums.BreastComposition breastCompo_s = Enums.BreastComposition.HEREROGENEOUS;
				try {
					breastCompo_s = Enums.BreastComposition.getType(selectedIndexValue);
				} catch ( Exception e ) {
					log.trace("BreastComposition.getType : " + e.getMessage());
					e.printStackTrace();
				}
				Seg3DSet.getInstance().getReportData().setBreastComposition( breastCompo_s );
				System.out.println("breast compo: " + selectedIndexValue + " / breast_s: " + Seg3DSet.getInstance().getReportData().getBreastCompositionString());
			}
		});
		
		// Duct dilatation
		Enums.DuctDilatration ductdilatration = Seg3DSet.getInstance().getReportData().getDuctDilatration();
		// Each duct radio is set from a comparison, so a value matching none of them leaves all
		// four unselected.
		duct_left_radio_button.setSelected( ductdilatration == Enums.DuctDilatration.LEFT );
		duct_right_radio_button.setSelected( ductdilatration == Enums.DuctDilatration.RIGHT );
		duct_bilateral_radio_button.setSelected( ductdilatration == Enums.DuctDilatration.BILATERAL);
		duct_none_radio_button.setSelected( ductdilatration == Enums.DuctDilatration.NONE );
		// When nothing is selected, "none" is selected instead; that selection fires this listener
		// again with a non-null toggle, which then writes its index-mapped value into the report
		// data.
		fxTgDuctdilatration.selectedToggleProperty().addListener( (observable, oldValue, newValue)->{
			if( newValue==null ) {
				// 아무것도 선택안됨
				duct_left_radio_button.setSelected(false);
				duct_right_radio_button.setSelected(false);
				duct_bilateral_radio_button.setSelected(false);
				duct_none_radio_button.setSelected(true);
			}else {
				int selectedIndexValue = fxTgDuctdilatration.getToggles().indexOf( newValue );

				Enums.DuctDilatration ductdilatration_s = Enums.DuctDilatration.NONE;
				try {
					ductdilatration_s = Enums.DuctDilatration.getType( selectedIndexValue );
				} catch ( Exception e ) {
					log.trace("DuctDilatration.getType : " + e.getMessage());
					e.printStackTrace();
				}
				Seg3DSet.getInstance().getReportData().setDuctDilatration( ductdilatration_s );
				log.trace("Duct Dilatration: " + selectedIndexValue + " / ductdilatration_s: " + Seg3DSet.getInstance().getReportData().getDuctDilatrationString());
			}
		});

		// note 설정
		taRBreast.setText( Seg3DSet.getInstance().getReportData().getRightBreastTextArea() );
		// Note areas start from the report data; they are written back only by setAllComments.
		taLBreast.setText( Seg3DSet.getInstance().getReportData().getLeftBreastTextArea() );
		taRAxilla.setText( Seg3DSet.getInstance().getReportData().getRightAxillaTextArea() );
		taLAxilla.setText( Seg3DSet.getInstance().getReportData().getLeftAxillaTextArea() );
		taComment.setText( Seg3DSet.getInstance().getReportData().getComment() );
		
		// Installs the comment-row factory and locks the column order after the columns are
		// configured.
		AppendCommentRow(massTable);
		moveableFalse(massTable);
	}
	
	public void setAllComments() {
		// Copies all five note areas into the shared report data; preview and close call this so
		// the report sees the latest text.
		Seg3DSet.getInstance().getReportData().setRightBreastTextArea(taRBreast.getText());
		Seg3DSet.getInstance().getReportData().setLeftBreastTextArea(taLBreast.getText());
		Seg3DSet.getInstance().getReportData().setRightAxillaTextArea(taRAxilla.getText());
		Seg3DSet.getInstance().getReportData().setLeftAxillaTextArea(taLAxilla.getText());
		Seg3DSet.getInstance().getReportData().setComment(taComment.getText());
	}
	
	public void allocateCommentAction() {

		// One template controller is shared by all five note areas. It receives this controller so
		// it can read and write the areas through getAllTypeOfTextArea and setCommentAllType.
		CommentWriteControllerAbus cwc = new CommentWriteControllerAbus();
    	
		// The listener's second argument is the old focus state and the third the new one, so the
		// template is activated only when the area gains focus.
		taRBreast.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.rightBreast, taRBreast,  this);
			}
        });

		taLBreast.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.leftBreast, taLBreast, this);
			}
        });
		
		taRAxilla.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.rightAxilla, taRAxilla, this);
			}
        });

		taLAxilla.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.leftAxilla, taLAxilla, this);
			}
        });
		
		taComment.focusedProperty().addListener((ov, onHidden, onShown) -> {
			if (onShown) {
				cwc.activateTemplate(CommentWriteController.Target.comment, taComment, this);
			}
        });

    }	
	
	protected void initialize_pagePreview() {
		// Quadrant views follow the current segmentation's view position: CC or AP adds front and
		// side, MLO adds the two MLO views, and with no current segmentation nothing is added.
		Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent( s->{
			Enums.MGViewPosition type = s.getSegKey().getType();
			if( type.isCC() || type.isAP() ) {
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.front);
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.side);
			}
			if( type.isMLO() ) {
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_front);
				breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_side);
			}
		});
		
		// An empty PDF model supplies the initial page count before any report is built.
		previewPDFModel = new PreviewPDFModel();

		fxPreviewPagination.setPageCount(previewPDFModel.numPages());
		fxPreviewPagination.currentPageIndexProperty().addListener((observable, oldValue, newValue) -> {
			previewPaginationChanged();
		});
		
		// Both checkboxes start selected, and the maker's composition flag is synced to match.
		showBoundChkBox.setSelected(true);
		showBreastCompositionChkBox.setSelected(true);
		
		rmaker.editable.set(true);
		rmaker.showBreastComposition.set( showBreastCompositionChkBox.isSelected() );
		// The listener resets needUpdate before calling updateReport, so the flag is ready to fire
		// again and any request raised during the update causes a new change.
		rmaker.needUpdate.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if(newValue) {
					rmaker.needUpdate.set(false);
					updateReport();
				}
			}
		});
		
		// The printer icon is brightened through a ColorAdjust effect and starts printStart when
		// clicked.
		Image img = new Image("/res/ico/printer_icon.png" );
		printImage.setImage(img);
		ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(0.9);
		printImage.setEffect(ca);
		printImage.setOnMouseClicked(e->printStart());
		
		
		// scrolling past the top or bottom of the page moves to the neighbouring page
		scrollStack.addEventFilter( ScrollEvent.SCROLL, event -> {
			// At the top of the scroll range, wheel-up (positive delta) moves to the previous page
			// and jumps to its bottom; for example, on page index 2 this shows page 1 scrolled to
			// the end. The second check needs a negative delta, so a move made by the first never
			// triggers it too.
			if( scrollStack.getVvalue()==scrollStack.getVmin() && event.getDeltaY()>0. ) {
				if( fxPreviewPagination.getCurrentPageIndex()>0 ) {
					fxPreviewPagination.setCurrentPageIndex( fxPreviewPagination.getCurrentPageIndex()-1 );
					scrollStack.setVvalue( scrollStack.getVmax() );
				}
			}
			if( scrollStack.getVvalue()==scrollStack.getVmax() && event.getDeltaY()<0. ) {
				if( fxPreviewPagination.getCurrentPageIndex()<(fxPreviewPagination.getPageCount()-1) ) {
					fxPreviewPagination.setCurrentPageIndex( fxPreviewPagination.getCurrentPageIndex()+1 );
					scrollStack.setVvalue( scrollStack.getVmin() );
				}
			}
		});		
	}

	/**
	 * Every table row carries an EditableLabel for its segment comment, drawn by CommentTableRow.
	 */
	protected void AppendCommentRow(TableView<Mass3DModel> tableview) {
		tableview.setRowFactory(tv -> {
			EditableLabel label = new EditableLabel(0.,0.);
			label.setId("labelComment");
			label.setStyle("-fx-background-color : #202020;");
			// The old focus value is the second argument, so this branch runs when the label loses
			// focus. It saves the text into the row's model, turns a blank comment into an empty
			// string with a table refresh, then makes the label read-only again.
			label.focusedProperty().addListener((ov, lostFocus, gainFocus) -> {
				if (lostFocus) {
					if (label.getCurModel() != null) {
						label.getCurModel().setSegmentComment(label.getText());
						if (label.getText().isBlank()) {
							label.getCurModel().setSegmentComment("");
							tableview.refresh();
						}
					}
					label.setEditable(false);
				}
			});
			
			// Each time a row is given a mass, the label's model and text are set later through
			// runLater; a null item leaves the label as it was.
			TableRow<Mass3DModel> row = new CommentTableRow<Mass3DModel>(label) {
				@Override
				protected void updateItem(Mass3DModel tm, boolean empty) {
					super.updateItem(tm, empty);
					
					Platform.runLater(() -> {
						if (tm != null) {
							label.setCurModel(tm);
							label.setText(tm.getSegmentComment());
						}
					});
				}
			};
			return row;
		});
	}
	
	protected void fillTreeview() {
		// Builds a hidden root (id -3, patient name) with one branch per view type (id -4, named
		// by the type) and the Seg3DItems as leaves.
		Seg3DSet seg3dset = Seg3DSet.getInstance();
		
		String patientName="";
		if ( seg3dset.getStudyModel() != null ) {
			patientName = seg3dset.getStudyModel().getPnm();
		}
		TreeItem<Seg3DItem> root = new TreeItem<>( new Seg3DItem(null, -3, patientName) );
		root.setExpanded(true);
		
		for ( SegKey key : seg3dset.getAllKey() ) {
			Optional<Seg3D> seg3d = seg3dset.get(key);
			// Keys whose Seg3D is absent or holds no data get no branch at all.
			if ( seg3d != null && !seg3d.isEmpty() ) {
				if( !seg3d.get().isDataExist() ) {
					continue;
				}
			}else {
				continue;
			}

			TreeItem<Seg3DItem> branchSeg3D = new TreeItem<>( new Seg3DItem(null, -4, key.getType().toString()) );
			branchSeg3D.setExpanded(true);
			root.getChildren().add(branchSeg3D);

			for ( Seg3DItem segitem : seg3d.get().getAllItems()) {
				TreeItem<Seg3DItem> branchSegItem = new TreeItem<>(segitem);
				branchSeg3D.getChildren().add(branchSegItem);
			}
		}

		fxSegList.setRoot(root);
		fxSegList.setShowRoot(false);
		
		fxSegList.getSelectionModel().selectedItemProperty().addListener((v, ov, nv) -> {
			if(nv==null) {
				onSeg3DItemSelected( Enums.MGViewPosition.Undefined, null, true );
				return;
			}
			
			// A leaf's view type is recovered by parsing its parent branch name with valueOf. A
			// selected branch has the root as parent, whose patient name fails to parse, so the
			// type stays Undefined and the branch's negative id then clears the drawing.
			Enums.MGViewPosition type = Enums.MGViewPosition.Undefined;
			if ( nv.getParent() != null ) {
				try {
					String typeString = nv.getParent().getValue().getName();
					type = Enums.MGViewPosition.valueOf(typeString);
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
			
			Seg3DItem item = nv.getValue();
			onSeg3DItemSelected( type, item, true );
		});		
		
		fxSegList.setOnMouseClicked( e -> {
			// Every click mirrors the tree selection in the special 3D table; a primary
			// double-click also adds the item, as the Add button does.
			TreeItem<Seg3DItem> selected = fxSegList.getSelectionModel().getSelectedItem();
			if ( selected != null && selected.getValue()!=null ) {
				tableMaker.getSpecial3DTable().getSelectionModel().select( selected.getValue().getMass() );
			}
			if ( e.getButton().equals(MouseButton.PRIMARY) && e.getClickCount() == 2 ) {
				onAddAction(null);
			}
		});
	}	
	
	void onSeg3DItemSelected( Enums.MGViewPosition type, Seg3DItem item, boolean calledByMassTreelist ) {
		// Null, group-node (negative id) and invalid items all clear the quadrant types, focus and
		// captured list. An id of 0 passes the id check and is left to isValid.
		if( item == null ) {
			breastQuadrants.clearTypes();
			breastQuadrants.setFocusedItem(null);
			breastQuadrants.updateBreastImages();
			listCaptured.setItems(null);
			return;
		}
		
		if ( item.getSegID() < 0 ) {
			log.trace("Type\uc5d0 \ud574\ub2f9\ud558\ub294 \ubaa8\ub4e0 data\ub4e4\uc744 \ubcf4\uc5ec\uc8fc\ub294 \uac74 \uc5b4\ub5a8\uae4c? \uc77c\ub2e8 \uc9c0\uae08\uc740 \uadf8\ub0e5 clear");
			breastQuadrants.clearTypes();
			breastQuadrants.setFocusedItem(null);
			breastQuadrants.updateBreastImages();
			listCaptured.setItems(null);
			return;
		}
		if ( !item.isValid() ) {
			breastQuadrants.clearTypes();
			breastQuadrants.setFocusedItem(null);
			breastQuadrants.updateBreastImages();
			listCaptured.setItems(null);
			return;
		}

		// Quadrant types are rebuilt for each selection, so switching from a CC item to an MLO
		// item replaces the views rather than adding to them.
		breastQuadrants.clearTypes();
		if( type.isCC() || type.isAP() ) {
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.front);
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.side);
		}
		if( type.isMLO() ) {
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_front);
			breastQuadrants.addType(BreastQuadrants.QuadrantsType.mlo_side);
		}
		
		breastQuadrants.setFocusedItem(item);
		breastQuadrants.updateBreastImages();
		listCaptured.setItems( item.getMass().getCaptured() );
	}
	
	// restores the original column order whenever the user drags a column
	public void moveableFalse( TableView tableView){
        // Takes a snapshot of the columns when called. Dragging a column shows up as a replace
        // change, and the snapshot is then restored. The suspended flag stops the restore's own
        // replace change from recursing. Only the first sub-change of each notification is
        // examined.
        List<TableColumn<?, ?>> columns = new ArrayList<>(tableView.getColumns());

        tableView.getColumns().addListener(new ListChangeListener(){
            public boolean suspended;

            @Override
            public void onChanged(Change change) {
                change.next();
                if (change.wasReplaced() && !suspended) {
                    suspended = true;
                    tableView.getColumns().setAll(columns);
                    tableView.refresh();
                    suspended = false;
                }
            }
        });
    }
	
	protected void previewPaginationChanged() {
		int curPage = fxPreviewPagination.currentPageIndexProperty().get();
		log.trace("previewPaginationChanged : current page = " + curPage);
		
		// Clears the view and shows one page; the index must be below mass_page's size in editable
		// mode or the PDF page count otherwise.
		stackBox.getChildren().clear();
		if( edit_button.isSelected() ) {
			// Editable pages are shown on a white background with a 20-pixel margin; PDF pages
			// come as image viewers at zoomPDF.
			stackBox.getChildren().add( mass_page.get(curPage) );
			stackBox.setStyle("-fx-background-color:white;");
			VBox.setMargin( mass_page.get(curPage), new Insets(20));
		}else {
			stackBox.getChildren().add( previewPDFModel.getImageViewer(curPage, zoomPDF) );
		}
	}
	
	protected void updatePageNum() {
		// The page count follows the active mode's source, then the index is set to cur_page,
		// which fires the pagination listener only if the index changes.
		if( edit_button.isSelected() ) {
			fxPreviewPagination.setPageCount(mass_page.size());
			fxPreviewPagination.setCurrentPageIndex(cur_page);
		}else {
			fxPreviewPagination.setPageCount(previewPDFModel.numPages());
			fxPreviewPagination.setCurrentPageIndex(cur_page);
		}
	}
	
	public boolean copyContentsToClipboard() {
		// Sets the same three show flags as makePreview; the return value decides whether the
		// confirmation dialog appears.
		rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		rmaker.showEmptystring.set( Seg3DSet.getInstance().getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING );
		return rmaker.PublishClipboard();		
	}
	
	public void createPDFContents(String filePath){
    	// Writes an uncertified PDF to the given path with the current checkbox settings.
    	rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		rmaker.showEmptystring.set( Seg3DSet.getInstance().getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING );
		rmaker.PublishPDF(filePath, Enums.DigitalCertification.uncertified );
    }

	/**
	 * Stops a second print from starting while one is still running; it is cleared at the end of
	 * printStart whether printing succeeds or fails.
	 */
	boolean bIsPrinting=false;
	public void printStart(){
		if(bIsPrinting) {
			return;
		}
		bIsPrinting=true;

		// The temp file name includes seconds, giving each print its own file; the temp folder is
		// created if it is missing.
		SimpleDateFormat format1 = new SimpleDateFormat ("yyMMdd_HHmmss");
		Date time = new Date();
		String strTime = format1.format(time);
		File isExistedFolder = new File( System.getProperty("user.dir")+"\\data\\temp" );
		if(isExistedFolder.exists()==false) isExistedFolder.mkdirs();
		String tempPrint = System.getProperty("user.dir")+"\\data\\temp"+"\\temp_"+strTime+".pdf";

		rmaker.showBound.set(showBoundChkBox.isSelected());
		rmaker.showImage.set(checkattachCapture.isSelected());
		rmaker.showEmptystring.set(Seg3DSet.getInstance().getReportData().getProposeOfStudy() == Enums.ProposeOfStudy.SCREENING);
		rmaker.PublishPDF(tempPrint, Enums.DigitalCertification.uncertified );
		// The PDF is written and then reloaded with PDFBox; try-with-resources closes the document
		// after printing.
		try (PDDocument document = PDDocument.load(new File(tempPrint))) {
			PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
			PrinterJob pjob = PrinterJob.getPrinterJob();

			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyMMdd_HHmm", Locale.KOREA);
			Date currentTime = new Date();
			String s = mSimpleDateFormat.format(currentTime);
			String strJobname;
			if( smo==null ) {
				strJobname = "Report_" + "unknownPatientIDandName" +"_"+s;
			}else {
				strJobname = "Report_" + smo.getPid() +"_"+ smo.getFullPatientName() +"_"+s;
			}
			// The job name has the same form as the export file name, without extension, with all
			// spaces removed.
			strJobname = strJobname.replace(" ", "");
			pjob.setJobName( strJobname );

			pjob.setPageable(new PDFPageable(document));
			pjob.setPrintService(printService);
			// Printing happens only if the user confirms the print dialog, which starts on the
			// default print service.
			if (pjob.printDialog()) {
				try {
					pjob.print();
				} catch (Exception exc) {
					log.trace("PrintJob : "+exc.getMessage());
					exc.printStackTrace();
				}
			}

		} catch (Exception ex) {
			log.trace("Print Document : "+ex.getMessage());
			ex.printStackTrace();
		}
		bIsPrinting=false;
	}
	
	@FXML
	public void onAttachCapturedImage(ActionEvent event) {
		// Only checkbox events apply the capture flag and request a re-render.
		if( event.getSource() instanceof CheckBox ) {
			rmaker.showImage.set(checkattachCapture.isSelected());
			rmaker.needUpdate.set(true);
		}
	}
	
	void ClearPreview() {
		// Each page's children are cleared before the list itself is emptied, then the displayed
		// page and the maker's content are cleared too.
		for( int i=0; i< mass_page.size();i++){
			mass_page.get(i).getChildren().clear();
		}
		mass_page.clear();
		stackBox.getChildren().clear();
		rmaker.Clear();
	}
	
	public void makePatientModel(StudyModel smo) {
		// A null study is ignored, so the labels and smo keep any earlier values.
		if (smo == null) {
			return;
		}
		this.smo = smo;
		patient_label.setText("Patient: " + smo.getFullPatientName() + " ("+ smo.getPid() + ")");
		modality_label.setText("Modality: " + smo.getModality() );
		body_part_label.setText("Body Part: " + smo.getBodypart() );
		// The raw study date is formatted by BaseReportData; the report date comes from the report
		// data, not from the study.
		String strStudyDataFormat = BaseReportData.studyDataFormat( smo.getStddt() );
		study_date_label.setText("Study Date: " + strStudyDataFormat);
		report_date_label.setText("Report Date: " + Seg3DSet.getInstance().getReportData().getReportDate() );
		physician_label.setText("Physician: " + smo.getRefPhysicianName() );
	}

	// 지정한 종류의 text area comment 를 획득
	public String getAllTypeOfTextArea(CommentWriteController.Target type) {
		// Returns the text of the area for the target, and an empty string for any target without
		// a case.
		switch (type) {
		case rightBreast:
			return taRBreast.getText();
		case leftBreast:
			return taLBreast.getText();
		case rightAxilla:
			return taRAxilla.getText();
		case leftAxilla:
			return taLAxilla.getText();
		case comment:
			return taComment.getText();
		}
		return "";
	}

	
	public void setCommentAllType(CommentWriteController.Target type, String result) {
		// Replaces the text of the matching area; an unhandled target is only logged.
		switch (type) {
		case rightBreast:
			taRBreast.setText(result);
			break;
		case leftBreast:
			taLBreast.setText(result);
			break;
		case rightAxilla:
			taRAxilla.setText(result);
			break;
		case leftAxilla:
			taLAxilla.setText(result);
			break;
		case comment:
			taComment.setText(result);
			break;
		default:
			log.trace("setCommentAllType unused type {}, comment ={}", type, result);
		}
	}
	
	
	
	
	
	// Seg3DCaptured list cell for listview listCaptured
	static class CapturedCell extends ListCell<Seg3DCaptured> {
		final Tooltip tooltip = new Tooltip();
		/**
		 * A new checkbox, thumbnail and HBox are built on each update. The checkbox writes its
		 * state straight into the item's inserted flag, and the image is converted from the item's
		 * captured image and scaled to 300 pixels high with its aspect ratio kept. The label adds
		 * " [user]" for user-appended captures and " [auto]" otherwise. Empty cells clear text,
		 * graphic and tooltip so reused cells show no stale entry.
		 */
		@Override
        public void updateItem(Seg3DCaptured item, boolean empty) {
            super.updateItem(item, empty);
            if ( !empty && item!=null ) {
	            CheckBox check = new CheckBox();
	            check.setId( item.getName() );
	            check.setSelected( item.isInserted() );
	            check.setOnAction( evt -> {
	            	CheckBox chBox = (CheckBox) evt.getSource();
	                item.setInserted(chBox.isSelected());
	            });
	            
	            Image img = SwingFXUtils.toFXImage( item.getCaptured(), null);
	            ImageView imageView = new ImageView();
	            imageView.setImage(img);
	            imageView.setPreserveRatio(true);
	            imageView.setFitHeight(300.0);
	            
	            HBox hbox = new HBox(check, imageView);
	            hbox.setSpacing(10.0);
	            hbox.setPadding( new Insets(0, 10, 0, 0 ) );
	            hbox.setAlignment( Pos.CENTER_LEFT  );
	            
	            setGraphic( hbox ); 
	            String strType = " [auto]";
	            if ( item.getType() == Seg3DCaptured.CaptureType.userappended ) {
	            	strType = " [user]";
	            }
	            setText(item.getName() + strType);
	            tooltip.setText(item.getName() + strType);
	            setTooltip(tooltip);
            }else{
                setText(null);
                setGraphic(null);
                setTooltip(null);
            }
        }
	}
	
}
