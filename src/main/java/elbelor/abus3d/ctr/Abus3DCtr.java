/*
 * Runs the ABUS 3D main window. It loads ultrasound DICOM volumes picked from disk or listed by a
 * connected mView instance, checks each file, and registers one Seg3D per file in the shared
 * Seg3DSet. Each file loads on its own thread in three steps: a layout model and DICOM load, then
 * the MPR load, then attaching the views on the JavaFX thread. The main pane shows only the
 * selected volume's page, and the list, layout combo, mouse-mode combos and zoom-fit toggle act on
 * whatever Seg3DSet reports as current. The bottom bar shows shared load progress and a short
 * message history, and window geometry and toolbar state are kept in Config.
 */
package elbelor.abus3d.ctr;

import java.io.File;
import java.net.URL;
import java.rmi.RemoteException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Separator;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import elbelor.abus3d.Abus3DApp;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.ams.AmGlobal;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxSceneController;
import elbelor.geom.Rc;
import elbelor.mod.StudyModel;
import elbelor.mview.plugin.IRmiStubPduPlugin;
import elbelor.mview.plugin.PluginStubClt;
import elbelor.util.EtcUtil;
import elbelor.util.ScreenPositionUtil;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutCellMprBase.MPRCELL_TYPE;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StageModeMgr.IModeChangeListener;
import elbelor.vm.StageModeMgr.Modifier;
import elbelor.vm.StageModeMgr.MouseMode;
import elbelor.vm.StageModeMgr.StageMode;
import elbelor.vm.StageModeMgr.WheelMode;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the ABUS 3D main scene
 * 
 */
public class Abus3DCtr extends MyFxSceneController {
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	@FXML private StackPane mainPane;
	@FXML private Button openFromMView;
	@FXML private SplitPane splitPane;
	@FXML private ListView<Seg3D> lvSeg3D;
	@FXML private ComboBox<LayoutCellMprBase.MPRCELL_TYPE> cbLayout;
	@FXML private ComboBox<MouseMode> cbMouseMode;
	@FXML private ComboBox<MouseMode> cbRMouseMode;
	@FXML private Accordion accordionMain;
	@FXML private ProgressBar progressMain;
	@FXML private Label lbProgressTitle;
	@FXML private Label lbProgressPercent;
	@FXML private Separator sepInformation;
    @FXML private Label lvInformation;
    @FXML private ImageView ivInformation;
    @FXML private Button bnCloseInformation;
    @FXML private ToggleButton tbZoomFit;
    
    /**
     * Message history behind the information label's tooltip; it is read and changed only inside
     * runLater blocks, so it stays on the JavaFX thread.
     */
    private List<String> listInfos = new ArrayList<>();
    /**
     * Placeholder page shown when nothing valid is selected; initialize_main adds it to mainPane
     * next to one hidden AnchorPane per loaded file.
     */
    private AnchorPane noneMprPage = new AnchorPane();
    private Side3DCtr side3DCtr = null;
    private SideMassCtr sideMassCtrl = null;
    
    /**
     * The entry fillSeg3DList selects after rebuilding the list; it ends up as the Seg3D of the
     * last key with a present value.
     */
    private Seg3D lastSeg3D = null;
    private Seg3D s3d = null;
    
	public Seg3D getLastSeg3D() { return lastSeg3D; }
	public void setLastSeg3D(Seg3D s3d) { this.lastSeg3D = s3d; }
	public Seg3D getSeg3D() { return s3d; }
	public void setSeg3D(Seg3D s3d) { this.s3d = s3d; }
	
	/**
	 * Clearing the set and refilling the list empties the selection, which leads onSeg3DSelected
	 * to show the placeholder page.
	 */
	@FXML void onNew() {
		Seg3DSet.getInstance().clearSeg3ds();
		fillSeg3DList();
		updateTitle();
	}
	
	@FXML void onOpenFile() {
		Config cfg = Config.getInstance();
		
		FileChooser fileChooser =  new FileChooser();
        fileChooser.setTitle("Select Local File...");
        
        // Starts the chooser in the last used folder, or in the working directory when that folder
        // no longer exists.
        String sdir = cfg.getString("abus3d/lastpath/lastopendir");
        File fdir = new File(sdir);
        if ( !fdir.exists()) {
        	// Builds a slash-separated path with leading and trailing slashes, so a working
        	// directory of C:\work becomes /C:/work/.
        	sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
        	fdir = new File(sdir);
        }
        fileChooser.setInitialDirectory(fdir);
        
        // The result is null when the dialog is cancelled; OpenFiles returns early on null, and
        // the block below skips saving.
        List<File> files = fileChooser.showOpenMultipleDialog(getScene().getWindow());
        OpenFiles(files);
        // Only the parent folder of the first picked file is remembered for the next dialog.
        if ( files != null && files.size() > 0 ) {
			if ( cfg.getString("abus3d/lastpath/lastopendir") != files.get(0).getParentFile().getPath()) {
				cfg.setString("abus3d/lastpath/lastopendir", files.get(0).getParentFile().getPath());
				cfg.Save(null);
			}
		}		
	}
	
	@FXML void onOpenDirectory() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("Select Local Directory...");
		
		Config cfg = Config.getInstance(); 
		String sdir = cfg.getString("abus3d/lastpath/lastopendir");
		File fdir = new File(sdir);
		if ( !fdir.exists()) {
			sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
			fdir = new File(sdir);
        }		
		dirChooser.setInitialDirectory(fdir);
		
        // A cancelled dialog gives null, which OpenDirectory_Recursive turns into null and
        // OpenFiles then ignores.
        File fdirsel = dirChooser.showDialog(getScene().getWindow());
        OpenDirectory(fdirsel);
        if ( fdirsel != null && cfg.getString("abus3d/lastpath/lastopendir") != fdirsel.getPath() ) {
			cfg.setString("abus3d/lastpath/lastopendir", fdirsel.getPath());
			cfg.Save(null);
		}		
	}
	
	@FXML void onOpenFromMView() {
		PluginStubClt stub = PluginStubClt.getInstance();
		// Looks up the mView RMI binding before testing the connection, unlike onFirstShown, which
		// only uses a connection that already exists.
		Abus3DApp.rmiLookup(stub, null, null);
		
		if ( stub.isConnected() ) {
			checkIsMammousNAndOpenFile(stub);
		} else {
			Alert alert = new Alert(AlertType.ERROR);
			if ( EtcUtil.getOwner() != null ) {
				alert.initOwner(EtcUtil.getOwner());
			}
			alert.setResizable(true);
			alert.setHeaderText("데이터를 받아올 mView 인스턴스가 존재하지 않습니다.\n"
					+ "mView에서 스터디 선택 후 다시 실행해 주세요.");
			ShowInformation(AlertType.ERROR, "rmi not binded");
			alert.showAndWait();
		}
	}
	
	/**
	 * fxml이 최초로 표시 되었을 때 autoload하기 위한 용도.
	 */
	public void onFirstShown() {
		// Loads silently only when a connection exists; with no connection it shows no alert.
		PluginStubClt stub = PluginStubClt.getInstance();
		if ( stub.isConnected() ) {
			checkIsMammousNAndOpenFile(stub);
		}
	}
	
	/**
	 * Tells mView that ABUS is open, then branches on the reply of plugin_isMammousN: 1 loads the
	 * study's files, -1 asks the user to pick a study in mView, and any other value reports that
	 * the data cannot be read. A RemoteException from either call shows a lost-connection alert.
	 * The alerts block with showAndWait, so this must run on the JavaFX thread.
	 */
	public void checkIsMammousNAndOpenFile(PluginStubClt stub) {
		try {
			IRmiStubPduPlugin ipdu = stub.getPduObj();				
			ipdu.plugin_isABUSOpened(true);
			final int isMammousN = ipdu.plugin_isMammousN();
			if ( isMammousN == 1 ) {
				OpenFilesFromMView();
			} else if ( isMammousN == -1 ){
				Alert alert = new Alert(AlertType.INFORMATION);
				if ( EtcUtil.getOwner() != null ) {
					alert.initOwner(EtcUtil.getOwner());
				}
				alert.setResizable(true);
				alert.setHeaderText("mView의 데이터 로드를 위해 study를 선택 후 Open from mView를 실행해 주세요.");
				alert.showAndWait();				
			} else {
				// Every reply other than 1 and -1 ends here, with both a blocking alert and a line
				// in the information bar.
				Alert alert = new Alert(AlertType.ERROR);
				if ( EtcUtil.getOwner() != null ) { 
					alert.initOwner(EtcUtil.getOwner());
				}
				alert.setResizable(true);
				alert.setTitle("mView - plugin execute");
				alert.setHeaderText("mammous-N DICOM 파일이 아니므로, ABUS를 사용하여 읽을 수 없습니다.");
				alert.showAndWait();
				ShowInformation(AlertType.INFORMATION, "binded with mView, but not displaying becacuse the data is not from mammous-N");
			}
		} catch (RemoteException e) {
			// Reached when the first remote call fails as well as the second, so the open flag may
			// not have reached mView.
			Alert alert = new Alert(AlertType.ERROR);
			if ( EtcUtil.getOwner() != null ) { 
				alert.initOwner(EtcUtil.getOwner());
			}
			alert.setResizable(true);
			alert.setHeaderText("mView와의 연결이 유실되었습니다.");
			alert.showAndWait();
			ShowInformation(AlertType.ERROR, "connection with mView refused");
			e.printStackTrace();
		}
	}
	
	/**
	 * Refits the current volume's active viewport. The fit is deferred with runLater, while
	 * updateSegEdit and drawLcs below run at once, before the fit.
	 */
	public void setZoomFit() {
		Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent(s -> {
			LayoutViewModel3d lvm = s.getLayoutViewModel();
			if (lvm == null) return;
			IFinalViewport ivp = lvm.getIvpCur();
			if(ivp == null) return;
			
			// Assumes the active viewport of a 3D layout is a ViewportMpr3d; the cast throws for
			// any other type.
			ViewportMpr3d vmp3d = (ViewportMpr3d)ivp;
			if (vmp3d != null) {
				Platform.runLater(() -> { 
					vmp3d.Abus3dFit();
				});
			}	
			s.getDisplay().updateSegEdit();
			lvm.drawLcs(true);
		});
	}
	
	@FXML public void onCloseInformation() {
		Platform.runLater(() -> {
			sepInformation.setVisible(false);
			ivInformation.setVisible(false);
			lvInformation.setVisible(false);
			bnCloseInformation.setVisible(false);
			
			// Clears the history along with hiding the bar, so the next message starts a new
			// tooltip list.
			listInfos.clear();
			lvInformation.setTooltip(new Tooltip(""));
		});
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The order matters: initialize_leftside creates sideMassCtrl, which onSeg3DSelected and
		// the picked-actor listener in OpenFile_step3 use later.
		initialize_main();
		initialize_leftside();
		initialize_topToolbar();
		initialize_bottomToolbar();
		
		AmGlobal.getInstance().setMeasuresVisible(true);
	}
	
	/**
	 * Selecting a different value fires the combo's listener and so onChangedMPRLayout; selecting
	 * the value already shown fires nothing.
	 */
	public void changeLayoutCombobox_force(MPRCELL_TYPE type) {
		cbLayout.getSelectionModel().select(type);
	}
	
    protected void initialize_main() {
    	// The placeholder page is added to mainPane before any per-file page, and onSeg3DSelected
    	// hides or shows it together with them.
    	Label lbEmpty = new Label();
    	lbEmpty.setText("Select View Position");
    	noneMprPage.getChildren().add(lbEmpty);
    	
    	mainPane.getChildren().add(noneMprPage);
		noneMprPage.setVisible(false);
    	// Width and height changes fire separately, so a resize in both directions relays out the
    	// current volume twice.
    	mainPane.widthProperty().addListener((v, ov, nv) -> { onMainpaneResized(); });
    	mainPane.heightProperty().addListener((v, ov, nv) -> {onMainpaneResized();});
    	
    	lvSeg3D.setCellFactory((lv) -> { return new Seg3DCell(); });
    	// Every selection change, including a change to null when the items are cleared, goes
    	// through onSeg3DSelected.
    	lvSeg3D.getSelectionModel().selectedItemProperty().addListener((v, ov, nv) -> {
    		onSeg3DSelected(ov, nv, true);
    	});
    	
    	splitPane.getDividers().get(0).positionProperty().addListener((v, ov, nv) -> { 
    		// Snaps the divider back to 0.85 or 0.92 when the new position is outside that
    		// range. runLater defers the change so the position is not reset inside its own change
    		// notification.
    		if ( nv.doubleValue() < 0.85 ) {
    			Platform.runLater(() -> splitPane.setDividerPositions(0.85));
    		} else if ( nv.doubleValue() > 0.92 ) {
    			Platform.runLater(() -> splitPane.setDividerPositions(0.92));
    		}
    	});
    }
    
    /**
     * Fills the layout combo with every MPRCELL_TYPE and both mouse-mode combos with every
     * MouseMode except MAG and SRL. It then keeps the left and right buttons on opposite ZOOM and
     * PAN modes and mirrors outside mode changes back into the combos.
     */
    protected void initialize_topToolbar() {
    	cbLayout.setCellFactory((v)-> { return new MprLayoutCell(); });
    	cbLayout.setButtonCell(new MprLayoutCell());
    	cbLayout.getItems().addAll(MPRCELL_TYPE.values());    	
    	cbLayout.getSelectionModel().selectedItemProperty().addListener((v, ov, nv) -> {
    		onChangedMPRLayout(nv);
    	});
    	
    	// Left and right combos carry the same list, so a mode taken from StageModeMgr can be
    	// selected in either one.
    	cbMouseMode.setCellFactory((v) -> { return new MouseModeCell(); });
    	cbMouseMode.setButtonCell(new MouseModeCell());
    	cbMouseMode.getItems().addAll(MouseMode.values());
    	
    	cbMouseMode.getItems().remove(MouseMode.MAG);
    	cbMouseMode.getItems().remove(MouseMode.SRL);
    	
    	cbMouseMode.getSelectionModel().selectedItemProperty().addListener((v, ov, nv) -> {
    		StageModeMgr.getInstance().setLeftMouseMode(nv);
    		// Keeps ZOOM and PAN on opposite buttons. Choosing ZOOM on the left selects PAN on the
    		// right; the right listener then selects ZOOM on the left, which is already selected,
    		// so no further change fires.
    		if ( nv == MouseMode.ZOOM ) {
    			cbRMouseMode.getSelectionModel().select(MouseMode.PAN);
    		} else if ( nv == MouseMode.PAN ) {
    			cbRMouseMode.getSelectionModel().select(MouseMode.ZOOM);
    		}
    	});
    	// This initial selection already runs the listener above, so a starting left mode of ZOOM
    	// or PAN pushes its partner onto the right combo before the right combo's own start value
    	// is set below.
    	cbMouseMode.getSelectionModel().select(StageModeMgr.getInstance().getLeftMouseMode(EnumSet.noneOf(Modifier.class)));
    	
    	cbRMouseMode.setCellFactory((v) -> { return new MouseModeCell(); });
    	cbRMouseMode.setButtonCell(new MouseModeCell());
    	cbRMouseMode.getItems().addAll(MouseMode.values());
    	
    	cbRMouseMode.getItems().remove(MouseMode.MAG);
    	cbRMouseMode.getItems().remove(MouseMode.SRL);    	
    	
    	cbRMouseMode.getSelectionModel().selectedItemProperty().addListener((v, ov, nv) -> {
    		StageModeMgr.getInstance().setRightMouseMode(nv);
    		if ( nv == MouseMode.ZOOM ) {
    			cbMouseMode.getSelectionModel().select(MouseMode.PAN);
    		} else if ( nv == MouseMode.PAN ) {
    			cbMouseMode.getSelectionModel().select(MouseMode.ZOOM);
    		}
    	});
    	
    	// The right button's stored mode is applied last, and its listener can still move the left
    	// combo if it is ZOOM or PAN.
    	cbRMouseMode.getSelectionModel().select(StageModeMgr.getInstance().getRightMouseMode(EnumSet.noneOf(Modifier.class)));
    	StageModeMgr msmode = StageModeMgr.getInstance();
    	// Only left and right button changes are shown in the toolbar; stage, middle-button and
    	// wheel changes are ignored here.
    	msmode.setListener(new IModeChangeListener() {
			@Override
			public void onStageModeChanged(StageMode mode) { }
			@Override
			public void onLeftMouseModeChanged(MouseMode mode) {
				cbMouseMode.getSelectionModel().select(mode);
			}
			@Override
			public void onMiddleMouseModeChanged(MouseMode mode) { }
			@Override
			public void onRightMouseModeChanged(MouseMode mode) {
				cbRMouseMode.getSelectionModel().select(mode);
			}
			@Override
			public void onMouseWheelModeChanged(WheelMode mode) { }
    	});
    	
    	// The toggle state persists under abus3d/toolbar/zoomfit, default false; each toggle saves
    	// Config, and turning it on fits the current view at once.
    	tbZoomFit.setSelected(Config.getInstance().getBoolean("abus3d/toolbar/zoomfit", false));
    	tbZoomFit.selectedProperty().addListener(o -> {
    		Config.getInstance().setBoolean("abus3d/toolbar/zoomfit", tbZoomFit.isSelected());
    		Config.getInstance().Save(null);
    		if ( tbZoomFit.isSelected() ) {
    			setZoomFit();
    		}
    	});
    }
    
    protected void initialize_bottomToolbar() {
    	// Rounds progress to one decimal percent; for example, 0.4567 times 1000 is 456.7, which
    	// rounds to 457 and then divides to 45.7, shown as "45.7%".
    	lbProgressPercent.textProperty().bind(
    		Bindings.createStringBinding(
    			() -> (Double.toString(Math.round(progressMain.progressProperty().get() * 1000.0) / 10.0) + "%"),
    			progressMain.progressProperty()
    		)
    	);
    	
    	// Scales every status icon into a 24 by 24 box without distortion.
    	ivInformation.setPreserveRatio(true);
        ivInformation.setFitWidth(24);
        ivInformation.setFitHeight(24);
    }
    
    /**
     * Loads the two side panels from FXML with this controller as their parent and puts them into
     * the first and second accordion panes. The FXML must therefore declare at least two panes.
     */
    protected void initialize_leftside() {
    	side3DCtr = (Side3DCtr)MyFxController.create( 
    			getClass().getResource("/elbelor/abus3d/vw/Side3D.fxml"), 
    			getStage(), 
    			this
    		);
    	
    	final TitledPane pane3d = accordionMain.getPanes().get(0);
    	pane3d.setContent(side3DCtr.getRoot());

    	sideMassCtrl = (SideMassCtr)MyFxController.create( 
    			getClass().getResource("/elbelor/abus3d/vw/SideMass.fxml"), 
    			getStage(), 
    			this
    		);    	
    	final TitledPane panemass = accordionMain.getPanes().get(1);
    	panemass.setContent(sideMassCtrl.getRoot());
    	
    	// The mass panel is open at startup, and the 3D panel starts collapsed.
    	accordionMain.setExpandedPane(panemass);
    }
    
    /**
     * Sends every key event in the scene to the active layout cell of the current volume before
     * the focused control sees it. The scene must exist, so this runs at the end of afterInit.
     */
    protected void afterInit_hotkey() {
    	Scene scn = this.getRoot().getScene();
    	
    	EventHandler<KeyEvent> keyEventHdlr = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
				seg.ifPresent(s -> {
					LayoutViewModel3d lvm = s.getLayoutViewModel();
					if (lvm == null) return;
					IBaseLayoutCell lcc = lvm.getLcCur();
					if ( lcc != null ) {
						lcc.onKeyDn( ke );
					}	
				});
			}
    	};
    	
    	// An event filter runs in the capture phase for key pressed, released and typed events,
    	// and it does not consume them, so controls still get each key.
    	scn.addEventFilter( KeyEvent.ANY,  keyEventHdlr );
    }
    
    @Override
    public void afterInit() {
    	log.trace("after Init");
    	updateTitle();
    	
    	// Adds the stylesheet to the scene of each accordion pane that is already attached to one;
    	// panes without a scene are skipped.
    	URL css = getClass().getResource("/res/abus3d.css");
    	for(TitledPane pane : accordionMain.getPanes()) {
    		if ( pane.getScene() != null ) {
    			pane.getScene().getStylesheets().add(css.toExternalForm());
    		}
    	}
    	
    	fillSeg3DList();
    	    	
    	// Hides the progress widgets and the information bar that the FXML may show at first.
    	EndProgress();
    	onCloseInformation();
    	
    	// Load last divider position
    	double splitPaneDividerPosition = Config.getInstance().getDouble("abus3d/geometry/splitpanedividerposition", 0.85);
    	// Restores the saved divider, default 0.85; a saved value outside 0.85 to 0.92 is pulled
    	// back by the divider listener from initialize_main.
    	splitPane.getDividers().get(0).setPosition(splitPaneDividerPosition);
    	
    	afterInit_hotkey();
    }
    
	/**
	 * Saves the window geometry and divider, tells mView that ABUS is closing, and ends the JVM.
	 * The stage position is stored only when the helper returns a non-blank string.
	 */
	public void closeApp() {
    	log.trace("Stage is closing");
		
    	// Save last stage position and divider position
    	String strPosition = ScreenPositionUtil.getStagePosition(getStage());
    	if ( !strPosition.isBlank() ) {
    		Config.getInstance().setString("abus3d/geometry/position", strPosition);
    		Config.getInstance().Save(null);
	    } 	
    	
    	double splitPaneDividerPosition = splitPane.getDividers().get(0).getPosition();
	    Config.getInstance().setDouble("abus3d/geometry/splitpanedividerposition", splitPaneDividerPosition);
	    Config.getInstance().Save(null);
    	
    	// Tell mView that ABUS is closing
    	PluginStubClt stub = PluginStubClt.getInstance();
    	// The close notice is sent only over an existing connection; a RemoteException is printed,
    	// and shutdown goes on.
    	if ( stub.isConnected() ) {
			IRmiStubPduPlugin ipdu = stub.getPduObj();
			try {
				ipdu.plugin_isABUSOpened(false);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	    	    
	    // Ends the JVM directly with status 0, so nothing queued after this call runs.
	    Runtime.getRuntime().exit(0);
    }
    
    /**
     * Shows the progress widgets and sets the bar to value even when it is lower than the current
     * one, unlike ProcessProgress.
     */
    protected void StartProgress(double value, String Message) {
    	Platform.runLater(() -> {
    		lbProgressTitle.setText(Message);
    		lbProgressTitle.setVisible(true);
    		progressMain.setVisible(true);
    		progressMain.setProgress(value);
    		lbProgressPercent.setVisible(true);
    	});
    }
    
    /**
     * Raises the bar only. A lower value is ignored, so updates from parallel loaders that arrive
     * out of order never move the bar back; a null message keeps the current title.
     */
    protected void ProcessProgress(double value, String Message) {
    	Platform.runLater(() -> {
	    	if ( Message != null) {
	    		lbProgressTitle.setText(Message);
	    	}
	    	if ( progressMain.getProgress() < value ) {
	    		progressMain.setProgress(value);
	    	}
    	});
    }
    
    /**
     * Hides the progress widgets on the JavaFX thread and refreshes the window title, which
     * updateTitle also sets through runLater.
     */
    protected void EndProgress() {
    	Platform.runLater(() -> {
    		lbProgressTitle.setVisible(false);
    		progressMain.setVisible(false);
    		lbProgressPercent.setVisible(false);
    	});
    	
    	updateTitle();
    }
    
    /**
     * Shows a message with an icon for its alert type and appends it to the tooltip history. A
     * null type or blank text is dropped.
     */
    protected void ShowInformation(AlertType type, String info) {
    	if ( type == null || info.isBlank() ) return;
    	
    	Platform.runLater(() -> {    	

    	switch(type) {
    		case NONE:
    			ivInformation.setImage(null);
    			break;
    		case INFORMATION:
    			ivInformation.setImage(new Image("/res/ico/information.png"));
    			break;
    		case WARNING:
    			ivInformation.setImage(new Image("/res/ico/warning.png"));
    			break;
    		case CONFIRMATION:
    			ivInformation.setImage(new Image("/res/ico/confirm.png"));
    			break;
    		case ERROR:
    			ivInformation.setImage(new Image("/res/ico/error.png"));
    			break;
			default:
    			ivInformation.setImage(new Image("/res/ico/default.png"));
				break;
    	}
    	
    	sepInformation.setVisible(true);
    	
    	ivInformation.setVisible(true);
    	
    	lvInformation.setText(info);
    	lvInformation.setVisible(true);
    	
    	bnCloseInformation.setVisible(true);
    	
    	// Drops the oldest entry once there are more than ten, so the history grows to eleven
    	// entries and then stays at eleven.
    	if ( listInfos.size() > 10 ) {
    		listInfos.remove(0);
    	}
    	DateTimeFormatter dtf = DateTimeFormatter.ofPattern("HH:mm:ss");  
	    LocalDateTime now = LocalDateTime.now();
	    // Each entry is the time, the first letter of the alert type and the text, for example
	    // "[E]" for ERROR and "[W]" for WARNING; entries are joined with CRLF for the tooltip.
	    listInfos.add(dtf.format(now) + " [" + type.toString().charAt(0) + "] " + info);
	    lvInformation.setTooltip(new Tooltip(listInfos.stream().collect(Collectors.joining("\r\n"))));
	    
    	});
    }
    
    /**
     * Starts one loader thread per file, all sharing one progress bar, and lists the file names in
     * the progress title's tooltip. Null or empty input only clears that tooltip.
     */
    protected void OpenFiles(List<File> files) {
	   	if ( files == null || files.isEmpty() ) { lbProgressTitle.setTooltip(null); return; }

	   	// Each file owns slot idx in curlist and fills at most 1/tot of the bar, so the summed
	   	// slots reach 1.0 only when every file has ended. For example, with 4 files, a finished
	   	// file sets its slot to 0.25, and the bar closes when all four slots hold 0.25. The loader
	   	// threads share the list, so it is thread-safe and holds every slot from the start.
	   	final double tot = files.size();
	   	List<Double> curlist = new CopyOnWriteArrayList<Double>(Collections.nCopies(files.size(), 0.0));
	   	
	   	StringJoiner sj = new StringJoiner(",");
    	for(File file : files) {
    		sj.add(file.getName());
    	}
    	lbProgressTitle.setTooltip(new Tooltip(sj.toString()));
	   	
		for(int n=0;n<files.size();n++) {			
			final File f = files.get(n);
			final int idx = n;
	        // Each file gets its own hidden page in mainPane, added here on the calling thread
	        // before its loader starts; OpenFile_step3 later attaches the views into it.
	        AnchorPane mprMain = new AnchorPane();
	        mprMain.setVisible(false);
	        mainPane.getChildren().add(mprMain);
	        
			(new Thread(() -> {
				// Each thread runs OpenFile with a listener that writes this file's share into its
				// slot; any run and any information message goes back to the JavaFX thread through
				// StartProgress, ProcessProgress or ShowInformation.
				OpenFile(f, mprMain, new ProgressListener() {
					@Override
					public void beg() {
						// OpenFile calls beg itself and loadDcm may call it again; each call
						// resets this slot, and the bar restarts at the other files' sum, for
						// example 0.5 when one of two files has already ended.
						curlist.set(idx, 0.0);
						double cursum = curlist.stream().reduce(0.0, Double::sum);
						StartProgress(cursum, "Loading...");
					}
					
					@Override
					public boolean run(double cur) {
						// Every file's slot exists from the start, so the bounds check always
						// passes.
						if ( idx < curlist.size() ) {
							curlist.set(idx, cur/tot);
						}
						// The sum of all slots is the bar value. For example, with two files, a
						// file at 0.75 of its own load writes 0.375, so a finished partner at 0.5
						// gives 0.875.
						double cursum = curlist.stream().reduce(0.0, Double::sum);
						ProcessProgress(cursum, "Loading...");
						return false;
					}
		
					@Override
					public void succeeded(Object result) {
						// Success, failure and cancellation all fill the slot with its full share,
						// so a file counts as ended whatever the outcome; only the call that
						// completes the sum hides the bar.
						if ( idx < curlist.size() ) {
							curlist.set(idx, 1.0/tot);
						}
						double cursum = curlist.stream().reduce(0.0, Double::sum);
						// The closing message depends on how the file that ended last finished, so
						// the earlier files' outcomes show only through their own information
						// messages.
						if ( EtcUtil.doubleEqual(cursum, 1.0, 0) ) {
							EndProgress();
							ShowInformation(AlertType.INFORMATION, "Load done");
						}
					}
		
					@Override
					public void failed(String reason) {
						if ( idx < curlist.size() ) {
							curlist.set(idx, 1.0/tot);
						}
						double cursum = curlist.stream().reduce(0.0, Double::sum);
						if ( EtcUtil.doubleEqual(cursum, 1.0, 0) ) {
							EndProgress();
							ShowInformation(AlertType.ERROR, "Load failed : " + reason);
						}
					}
		
					@Override
					public void cancelled() {
						if ( idx < curlist.size() ) {
							curlist.set(idx, 1.0/tot);
						}
						double cursum = curlist.stream().reduce(0.0, Double::sum);
						if ( EtcUtil.doubleEqual(cursum, 1.0, 0) ) {
							EndProgress();
							ShowInformation(AlertType.WARNING, "Cancelled");
						}
					}
		
					@Override
					public void information(String message) {
						// Information messages go straight to the bar, so parallel loaders
						// interleave their messages in the history.
						ShowInformation(AlertType.INFORMATION, message);
					}
				});
			})).start();
		}	    	
    }
    
    /**
     * Loads one DICOM file on the caller's thread. It checks, in order, that the file is DICOM,
     * that its tags load, that BodyPartExamined is BREAST-MAMMOUS, that the data is video DICOM
     * and that the view position is known. It then runs the three load steps and returns false at
     * the first failure. The listener may be null.
     */
    protected boolean OpenFile(File file, AnchorPane mprMain, ProgressListener lsnr) {
    	TimeSpan ts = new TimeSpan();
    	ts.beg("Abus3DCtr OpenFile " + file.getName());
    	
    	log.trace("Abus3DCtr OpenFile " + file.getName());
    	
    	if ( lsnr != null ) {
    		lsnr.beg();
    		lsnr.information("Read DICOM tags");
    	}
    	
    	DcmVtkLib dcmVtk = new DcmVtkLib();
    	dcmVtk.setFile(file);
    	
    	// Each rejection reports through failed, so its OpenFiles slot fills and the shared bar
    	// can still finish.
    	if ( !dcmVtk.isDcmFile() ) {
    		if ( lsnr != null ) lsnr.failed(file.getName()  + " is no DICOM file.");
    		return false;
    	}
    	
    	DcmDataSet dds = dcmVtk.loadDataSet();
    	
    	if ( dds == null ) {
    		if ( lsnr != null ) lsnr.failed("Can not load DICOM tags from " + file.getName());
    		return false;
    	}
    	
    	String laterality = dds.findValue("ImageLaterality", "");
    	String position = dds.findValue("ViewPosition", "");
    	String srsinstuid = dds.findValue("SeriesInstanceUID", "NoValue");
    	// Combines laterality and view position into a single view position; an Undefined result
    	// rejects the file below.
    	Enums.MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition(laterality, position);
    	String strBodypart = dds.findValue("BodyPartExamined", "");
    	
    	boolean bIsMammous2Data = false;
    	
    	// The body-part match ignores case, so "breast-mammous" is accepted too.
    	if ( strBodypart.compareToIgnoreCase("BREAST-MAMMOUS") == 0 ) {
    		bIsMammous2Data = true;
    	}
    	
    	if ( !bIsMammous2Data ) {
    		if ( lsnr != null ) lsnr.failed(file.getName() + " is no MammouS2 DICOM file. (Unknown body part : " + strBodypart + ")");
    		return false;
    	}
    	
    	// Rejected data reports its TransferSyntaxUID so the user can see why it was refused.
    	if ( !dds.IsVideoDicom() ) {
    		if ( lsnr != null ) {
    			final String transferSyntax = dds.findValue("TransferSyntaxUID", "");
    			lsnr.failed(file.getName() + " is no MammouS2 DICOM file. (Unsupported TransferSyntaxUID : " + transferSyntax + ")");
    		}
    		return false;    		
    	}    	
		
    	if ( mgViewPosition == Enums.MGViewPosition.Undefined ) {
    		if ( lsnr != null ) lsnr.failed(file.getName() + " is no MammouS2 DICOM file. (Unknown view position)");
    		return false;
    	}
    	
    	// The joined value is a single space only when both series tags are empty, which isBlank
    	// catches, and the study date and time are then used; one non-empty tag keeps the series
    	// values.
    	String srsdatetime = dds.findValue("SeriesDate", "") + " " + dds.findValue("SeriesTime", "");
    	if ( srsdatetime.isBlank() ) {
    		srsdatetime = dds.findValue("StudyDate", "") + " " + dds.findValue("StudyTime", "");
    	}
    	
    	// A missing InstanceNumber falls back to "0" before conversion.
    	int instanceNo = EtcUtil.safeCastInt(dds.findValue("InstanceNumber", "0"));
    	
    	// The key is built from view position, series UID, series time and instance number, so two
    	// files differing in any of these load as separate volumes.
    	final SegKey key = new SegKey(mgViewPosition, srsinstuid, srsdatetime, instanceNo);
    			
    	// Check if loaded
    	Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(key);
    	// An already loaded key counts as success, so reopening a file fills its progress slot
    	// without loading again.
    	if ( seg3d != null && seg3d.isPresent() ){ 
    		if ( lsnr != null ) {
    			lsnr.information("Already loaded!");
    			lsnr.succeeded(null);
    		}
    		
    		ts.end();
    		
    		return true;
    	}
    	
    	ts.elapsed("Before step1");
    	if (OpenFile_step1(file, dds, key, lsnr) == false )
    		return false;
    	ts.elapsed("After step1");
    	
    	if (OpenFile_step2(file, dds, mprMain, key, lsnr) == false )
    		return false;
    	ts.elapsed("After step2");
    	
    	if (OpenFile_step3(mprMain, key, lsnr) == false )
    		return false;
    	ts.elapsed("After step3");
    	
    	log.trace("Abus3DCtr OpenFile " + file.getName() + " - end " + mprMain);
    	        		
    	if ( lsnr != null ) {
			lsnr.information("Read DICOM OK!");
			lsnr.succeeded(null);
		}
    	
    	ts.end();
    	
		return true;
    }
    
    /**
     * Ensures a Seg3D exists for the key and has a layout model on this stage, creating both when
     * needed, and then runs the DICOM load. Its result is the result of loadDcm.
     */
    protected boolean OpenFile_step1(File file, DcmDataSet dds, SegKey key, ProgressListener lsnr) {
    	Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(key);    	    	
    	
    	// Stores a new Seg3D and reads it back, so the check below confirms that the set really
    	// holds one for this key.
    	if ( seg3d == null || seg3d.isEmpty() ) {
    		log.trace("Seg3D create : " + key);
    		Seg3D newseg3d = new Seg3D(key);
    		Seg3DSet.getInstance().set(newseg3d);
    		seg3d = Seg3DSet.getInstance().get(key);
    	}
    	
    	if ( seg3d == null || seg3d.isEmpty() ) {
    		if ( lsnr != null ) lsnr.failed("Cannot create Seg3D instance : " + key.getType());
    		log.trace("Cannot create Seg3D instance : " + key.getType());
    		return false;
    	}
    	
    	// A layout model made for another stage is replaced, so this window always draws through a
    	// model bound to its own stage.
    	if ( seg3d.get().getLayoutViewModel() == null || seg3d.get().getLayoutViewModel().getStage() != getStage() ) {    	
    		if ( lsnr != null ) lsnr.information("Create Layout View");
    			
	    	// Fills the study model from the file's tags with empty or "0" defaults; only this
	    	// file's path is recorded as local.
	    	StudyModel smo = new StudyModel();
	    	
	    	String stdinstuid = dds.findValue("StudyInstanceUID", "");
	    	smo.setStdinstuid(stdinstuid);
	    	
	    	smo.setAcsno(dds.findValue("AccessionNumber", "0"));
	    	smo.setPid(dds.findValue("PatientID", ""));
	    	smo.setPnm(dds.findValue("PatientName", ""));
	    	smo.setSex(dds.findValue("PatientSex", ""));
	    	smo.setAge(dds.findValue("PatientAge", "0"));
	    	smo.setStddt(dds.findValue("StudyDate", ""));
	    	smo.setStdtm(dds.findValue("StudyTime", ""));
	    	smo.setModality(dds.findValue("Modality", ""));
	    	smo.setBodypart(dds.findValue("BodyPartExamined", ""));
	    	smo.setRefPhysicianName(dds.findValue("ReferringPhysicianName", ""));
	    	smo.setOperatorName(dds.findValue("OperatorsName", ""));
	    	smo.setInstitutionName(dds.findValue("InstitutionName", ""));
	    	smo.setManufacturer(dds.findValue("Manufacturer", ""));
	    	smo.setManufacturerModelName(dds.findValue("ManufacturerModelName", ""));
	    	
	    	smo.getLocalPaths().add(file.getAbsolutePath());
	    	
	    	seg3d.get().setLayoutViewModel(new LayoutViewModel3d(this));
	    	seg3d.get().getLayoutViewModel().setStudyModel(smo);
	    	
	    	// ABUS study에서 최대 SeriesNo를 관리.
	    	int srn = EtcUtil.safeCastInt(dds.findValue("SeriesNumber", ""));    	    	
	    	if ( srn > Seg3DSet.getInstance().getMaxSeriesNo() ) {
	    		Seg3DSet.getInstance().setMaxSeriesNo(srn);
	    	}
	    	
	    	String srsinstuid = dds.findValue("SeriesInstanceUID", "NoValue");    	    	
	    	// Missing series UIDs are stored as "NoValue", and any case of that word is kept out
	    	// of the shared UID list.
	    	if ( srsinstuid.compareToIgnoreCase("NoValue") != 0 ) {
	    		List<String> list_suid = Seg3DSet.getInstance().getListSeriesInstUid();
	    		if ( list_suid == null ) {
	    			list_suid = new ArrayList<>();
	    		}
	    		list_suid.add(srsinstuid);
	    		Seg3DSet.getInstance().setListSeriesInstUid(list_suid);
		    }
    	}
    	    	
    	return seg3d.get().getLayoutViewModel().loadDcm(
    			seg3d.get().getSegKey(),
    			Enums.ImageSortType.none, 
    			Enums.MGSortType.none,
    			new ProgressListener() {
					@Override
					public void beg() {
						log.trace("loadDcm - begin");
						if ( lsnr != null ) {
							lsnr.beg();
							lsnr.information("Load DICOMs");
						}
					}

					@Override
					public boolean run(double cur) {
						// loadDcm progress fills the first half of this file's share, so 0.6 from
						// loadDcm reports 0.3 to OpenFiles.
						if ( lsnr != null ) 
							return lsnr.run(cur*0.5);
						return false;
					}

					@Override
					public void succeeded(Object result) {
						// Success only sends a message; the file is not done until steps 2 and 3
						// end.
						if ( lsnr != null ) 
							lsnr.information("Load DICOMs OK");
					}

					@Override
					public void failed(String reason) {
						if ( lsnr != null ) 
							lsnr.failed(reason);
					}

					@Override
					public void cancelled() {
						if ( lsnr != null ) 
							lsnr.cancelled();
					}

					@Override
					public void information(String message) {
						if ( lsnr != null ) 
							lsnr.information(message);
					}
       			
    			}
    		);
    }
    
    /**
     * Starts the MPR load for the key's Seg3D and maps its progress onto the second half of the
     * file's share. It returns true once loadMpr has been called.
     */
    protected boolean OpenFile_step2(File file, DcmDataSet dds, AnchorPane mprMain, SegKey key, ProgressListener lsnr) {
    	Optional<Seg3D> seg3d = Seg3DSet.getInstance().get(key);
    	if ( seg3d == null ) return false;
    	
		// A null default is passed to safeCastInt when SeriesNumber is missing.
		String strSrnno = dds.findValue("SeriesNumber", null);
		int srn = EtcUtil.safeCastInt(strSrnno);
		
		log.trace("loadMpr : " + seg3d.get().getSegKey() + " mprMain : " + mprMain);
		
		seg3d.get().getLayoutViewModel().loadMpr(file, mprMain, srn, key, dds, mprMain,  
			new ProgressListener() {
				@Override
				public void beg() {
					// Start of the MPR load marks the file as half done, where the DICOM load
					// ended.
					if ( lsnr != null ) lsnr.run(0.5);
				}
	
				@Override
				public boolean run(double cur) {
					// MPR progress of 0.4 reports 0.5 + 0.2 = 0.7 of this file's share.
					if ( lsnr != null ) lsnr.run(0.5 + cur*0.5);
					return false;
				}
	
				@Override
				public void succeeded(Object result) {
					// onLoadMpr는 step3에서 하도록 분할됨
				}
	
				@Override
				public void failed(String reason) {
					if ( lsnr != null ) lsnr.failed(reason);
				}
	
				@Override
				public void cancelled() {
					if ( lsnr != null ) lsnr.cancelled();
				}
	
				@Override
				public void information(String message) {
					if ( lsnr != null ) lsnr.information(message);
				}
				
			});
    	
    	return true;
    }
    
    /**
     * Queues the view attachment on the JavaFX thread and returns whether the Seg3D exists. Its
     * true result does not wait for the attachment to finish.
     */
    protected boolean OpenFile_step3(AnchorPane mprMain, SegKey key, ProgressListener lsnr) {
		if ( lsnr != null ) lsnr.information("Attach MPR view");

		Optional<Seg3D> seg3d2 = Seg3DSet.getInstance().get(key);
		seg3d2.ifPresent(s-> {
			// Scene-graph changes must run on the JavaFX thread, while the loader thread reaching
			// here is a background thread.
			Platform.runLater(() -> {
				ViewportMpr3d mprvp3d = Seg3DSet.getInstance().getViewportMpr(key);
				
				// Attaches the MPR view into this file's page, sized to the current bounds of
				// mainPane.
				s.getLayoutViewModel().attachMprView(mprMain, s.getLayoutViewModel().getSmo(), "Abus3D", mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
				
				long ms_beg = System.currentTimeMillis();

				// Without an MPR viewport for the key, only the attachment and list refresh
				// happen, and no 3D pane is added.
				if ( mprvp3d != null ) {
					s.getLayoutViewModel().onLoadMpr(mprvp3d);
					
					s.getLayoutViewModel().resizeRelocate(mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
										
					IFinalViewport ivp = s.getLayoutViewModel().getIvpCur();
					if ( ivp != null ) {
						ivp.finalImpl_fit();
					}
					s.getLayoutViewModel().drawLcs(true);
    				
					MyFxVtkPane pn3d = mprvp3d.get3DPane();
	    			
					mprMain.getChildren().add(pn3d);
					
					Seg3DSet.getInstance().addActors(mprvp3d);
					
					log.trace("Add 3dPane");
	    			if ( lsnr != null ) {
	    				lsnr.information("Add 3D Pane");
	    			}
	    			
	    			// Picking an actor in the 3D pane selects the matching segment and updates the
	    			// mass panel only when the current item actually changed.
	    			pn3d.getPickedActor().addListener((v, o, n)-> {
	    				if ( n != null ) {
	    					Seg3DItem prev = s.getCurItem();
	    					s.pickFromEvent(n);
	    					if ( s.getCurItem() != prev ) sideMassCtrl.setSelect(s.getCurItem().getSegID());
	    				}
	    			});
	    			
	    			// Names the pane by view type and the last five characters of the series UID;
	    			// Math.max keeps shorter UIDs whole, so a three-character UID is used as is.
	    			pn3d.setName(key.getType().toString() 
							+ "," + key.getSrsInstUID().substring(Math.max(0, key.getSrsInstUID().length() - 5)));

	    			// Places the 3D pane in a fixed 100 by 100 box with a 5 pixel gap on each
	    			// side, which gives a 90 by 90 pane at (5, 5).
	    			Rc rc = new Rc(0.0, 0.0, 100.0, 100.0);
    				if ( rc != null ) {
    					final double GAP_3D = 5;
    					pn3d.setSize((int)(rc.w - GAP_3D*2), (int)(rc.h - GAP_3D*2)); 
	   	    			pn3d.setLayoutX(rc.x + GAP_3D);
	   	    			pn3d.setLayoutY(rc.y + GAP_3D);
		   	    		pn3d.setPrefWidth(rc.w - GAP_3D*2);
		   	    		pn3d.setPrefHeight(rc.h - GAP_3D*2);
    				}
				}
    			
				double sec_elps = (System.currentTimeMillis() - ms_beg)/1000.0;
				log.trace(String.format("onLoadMpr takes %.03f sec.", sec_elps));
				
				// Refreshing the list makes the newest entry current, so a finished load takes
				// over the main pane.
				fillSeg3DList();
				log.trace("fillSeg3DList done");    			

			});
		});
    	
    	return seg3d2.isPresent();
    }
    
    /**
     * Collects every file under the folder and loads them together through one OpenFiles call,
     * which sets up one shared progress bar.
     */
    protected void OpenDirectory(File dir) {
    	List<File> files = OpenDirectory_Recursive(dir);
    	OpenFiles(files);
    }
    
    /**
     * Returns every regular file below dir, depth first, with no filter; non-DICOM files are
     * rejected later by OpenFile. A null, missing or non-directory argument returns null.
     */
    protected List<File> OpenDirectory_Recursive(File dir) {
    	if ( dir == null || dir.exists() == false || dir.isDirectory() == false )
    		return null;
    	
    	List<File> result = new ArrayList<File>();
    	
    	// An unreadable directory lists as null and adds nothing.
    	for(File f : Objects.requireNonNullElse(dir.listFiles(), new File[0])) {
    		// A subfolder is itself an existing directory, so the recursive call never returns
    		// null here.
    		if ( f.isDirectory() ) {
    			List<File> subresult = OpenDirectory_Recursive(f);
    			result.addAll(subresult);
    		} else {
    			result.add(f);
    		}
    	}
    	
    	return result;
    }
    
	/**
	 * Loads the study that mView offers. Only the first map of the returned list is read, and it
	 * is queried with keys 0 to size - 1 as file paths.
	 */
	protected void OpenFilesFromMView() {
    	PluginStubClt stub = PluginStubClt.getInstance();
    	if ( stub.isConnected() ) {
    		IRmiStubPduPlugin ipdu = stub.getPduObj();
    		// Starts empty so that a failed remote call falls through to the empty-list warning
    		// below as well.
    		List<Map<Object, Object>> paths = new ArrayList<Map<Object, Object>>();
    		
    		try {
    			paths = ipdu.plugin_getDicomPathList();
    		} catch (RemoteException e) {
    			ShowInformation(AlertType.WARNING, "plugin_getListFilePath failed.");
    			e.printStackTrace();
    		}
    		
    		if ( paths == null || paths.size() == 0 ) {
    			ShowInformation(AlertType.WARNING, "plugin connection was succesful, but the list from mView is Empty.");
    			return;
    		}
    		
    		for ( int i = 0; i < paths.get(0).size(); i++ ) {
    			// Normalizes backslashes to forward slashes before building the File.
    			File dcmFile = new File(((String) paths.get(0).get(i)).replace("\\", "/"));
    			List<File> files = new ArrayList<File>();
    			files.add(dcmFile);
    			// Each path gets its own OpenFiles call, so each file drives the bar alone with a
    			// share of 1.0 instead of sharing slots.
    			OpenFiles(files);
    		}
    		
    	}
    }
    
    /**
     * Rebuilds the list from the keys in the set, then on the JavaFX thread selects the last entry
     * added and fits its active viewport.
     */
    protected void fillSeg3DList() {
    	Seg3DSet seg3dset = Seg3DSet.getInstance();
    	// Clearing the items drops the selection, which runs onSeg3DSelected with null and shows
    	// the placeholder page until the deferred selection below.
    	lvSeg3D.getItems().clear();
    	
    	for(SegKey key : seg3dset.getAllKey()) {
    		Optional<Seg3D> seg3d = seg3dset.get(key);
    		if ( seg3d != null && !seg3d.isEmpty() ) {
    			lvSeg3D.getItems().add(seg3d.get());
    			// Overwritten on each pass, so after the loop it holds the Seg3D of the last key;
    			// an empty set leaves the previous value.
    			setLastSeg3D(seg3d.get());
    		}
		}
    	
    	// Deferred so the selection happens after the listener has handled the cleared list.
    	Platform.runLater(() -> {
    		for(int i = 0; i < lvSeg3D.getItems().size(); i++) {
    			if (lvSeg3D.getItems().get(i).equals(getLastSeg3D())) {
    				lvSeg3D.getSelectionModel().select(i);
    				LayoutViewModel3d layout =  getLastSeg3D().getLayoutViewModel();
    				IFinalViewport ivp = layout.getIvpCur();
    				if ( ivp != null ) {
    					ivp.finalImpl_fit();
    				}
    			}
    		}
    	});
    }    
        
    /**
     * Makes newSeg3d the current volume and shows only its page. A null value, an invalid Seg3D or
     * a layout model from another stage shows the placeholder page and sets the empty key.
     */
    protected void onSeg3DSelected(Seg3D oldSeg3d, Seg3D newSeg3d, boolean calledByList) {
    	if ( oldSeg3d == newSeg3d ) return;
    	
    	// Hides the placeholder and every per-file page, so at most one page is visible after this
    	// method.
    	for(Node page : mainPane.getChildren()) {
    		page.setVisible(false);
    	}
    	
    	if ( newSeg3d == null ) {
    		noneMprPage.setVisible(true);
    		Seg3DSet.getInstance().setCurKey(SegKey.EMPTY);
    		return;
    	}
    	
    	if ( !newSeg3d.isValid() ) {
    		noneMprPage.setVisible(true);
    		Seg3DSet.getInstance().setCurKey(SegKey.EMPTY);
    		return;
    	}
    	
    	LayoutViewModel3d layout = newSeg3d.getLayoutViewModel();
    	if ( layout == null || layout.getStage() != getStage() ) {
    		noneMprPage.setVisible(true);
    		Seg3DSet.getInstance().setCurKey(SegKey.EMPTY);
    		return;
    	}
    	
    	// The current key is set before the layout combo changes below, so onChangedMPRLayout acts
    	// on this volume and not on the previous one.
    	Seg3DSet.getInstance().setCurKey(newSeg3d.getSegKey());
    	
    	if ( layout.getApn() != null ) {
    		layout.getApn().setVisible(true);
    		layout.resizeRelocate(mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
		}
    	
    	// Rendering starts the first time a volume is shown and resumes on later visits; only the
    	// first time refits and redraws.
    	MyFxVtkPane pane3d = Seg3DSet.getInstance().get3DPane(newSeg3d.getSegKey());
    	if ( pane3d.isRenderStarted() ) {
    		pane3d.renderResume();
    	} else {
    		pane3d.renderStart();
    		IFinalViewport ivp = layout.getIvpCur();
    		if ( ivp != null ) {
    			ivp.finalImpl_fit();
    			layout.drawLcs(true);
    		}
    	}
    	
    	// Syncs the combo to this volume's cell type; a changed value fires onChangedMPRLayout,
    	// which reapplies that type.
    	cbLayout.getSelectionModel().select(layout.getCellType());
    	
    	if(sideMassCtrl !=null) {
    		sideMassCtrl.updateMassList();
    	}
    	
    	if(tbZoomFit.isSelected()) {
    		setZoomFit();
    	}
    }
    
    /**
     * Applies the chosen cell type to the current volume's layout model, then refits when zoom fit
     * is on. With no current volume only the refit runs.
     */
    protected void onChangedMPRLayout(MPRCELL_TYPE type) {
    	Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
    	seg.ifPresent(s -> {
    		LayoutViewModel3d lvm = s.getLayoutViewModel();
    		lvm.changeMprCellType(type);
    	});
    	
    	if(tbZoomFit.isSelected()) {
    		setZoomFit();
    	}
    }
    
    /**
     * Relays out the current volume's layout model to the new bounds of mainPane and refits when
     * zoom fit is on.
     */
    protected void onMainpaneResized() {
    	Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
    	seg.ifPresent(s -> {
    		LayoutViewModel3d lvm = s.getLayoutViewModel();
    		if ( lvm != null ) {
    			lvm.resizeRelocate(mainPane.getLayoutX(), mainPane.getLayoutY(), mainPane.getWidth(), mainPane.getHeight());
    		}
    	});
    	
    	if(tbZoomFit.isSelected()) {
    		setZoomFit();
    	}
    }
    
    /**
     * Sets the title to the patient name and ID of the set's study model, or to plain "ABUS 3D"
     * when there is none. It does nothing before the stage exists.
     */
    protected void updateTitle() {
    	if ( getStage() == null ) return;
    	
    	StudyModel smo = Seg3DSet.getInstance().getStudyModel();
    	if ( smo == null ) {
    		Platform.runLater(() -> { getStage().setTitle("ABUS 3D"); });
    	} else {
    		String strTitle = String.format("ABUS 3D - %s (%s)", smo.getFullPatientName(), smo.getPid());
        	Platform.runLater(() -> { getStage().setTitle(strTitle); });
    	}    	
    }
}
