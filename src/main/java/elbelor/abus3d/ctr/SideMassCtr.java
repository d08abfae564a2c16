/*
 * Runs the side panel that lists the 3D mass items of the current Seg3D held by Seg3DSet and lets
 * the user add, append to, edit, remove, capture, save and load them. The add, append and edit
 * toggles switch StageModeMgr between SGA (drawing with the LINE4SEG3D shape), SGE and SEL. Those
 * handlers then call updateCellMPR and updateToggleButton, so the MPR cell is refreshed and the
 * toggles follow the mode. updateMassList binds the list to the current Seg3D's items and keeps a
 * single selection listener that makes the chosen item current. Save and load share the last
 * folder through the config key "abus3d/lastpath/seg3d".
 */
package elbelor.abus3d.ctr;

import java.io.File;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.ToggleButton;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DItem;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.ams.AmGlobal;
import elbelor.cmn.Config;
import elbelor.cmn.SegKey;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.StudyModel;
import elbelor.util.EtcUtil;
import elbelor.vm.StageModeMgr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SideMassCtr extends MyFxController {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML // fx:id="fxMassList"
	private ListView<Seg3DItem> fxMassList; // Value injected by FXMLLoader

	@FXML // fx:id="fxToggleAppend"
	private ToggleButton fxToggleAppend; // Value injected by FXMLLoader

	@FXML // fx:id="btnProperty"
	private Button btnProperty; // Value injected by FXMLLoader

	@FXML // fx:id="fxToggleAdd"
	private ToggleButton fxToggleAdd; // Value injected by FXMLLoader

	@FXML // fx:id="btnCapture3D"
	private Button btnCapture3D; // Value injected by FXMLLoader

	@FXML // fx:id="fxToggleEdit"
	private ToggleButton fxToggleEdit; // Value injected by FXMLLoader

    @FXML // fx:id="onToggleAdd"
    private Button onToggleAdd; // Value injected by FXMLLoader

	// the one selection listener updateMassList keeps on fxMassList
	private ChangeListener<Seg3DItem> massSelectionListener;
    

	/**
	 * Makes the item at the list's selected index current through setCurItem_force; nothing
	 * happens without a current Seg3D.
	 */
	@FXML
	public void onSegListClicked() {
		int selIdx = fxMassList.getSelectionModel().getSelectedIndex();
		Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent(s -> {
			Seg3DItem item = s.getItem(selIdx);
			s.setCurItem_force(item);
		});
	}

	/**
	 * Selecting starts a new item: the list is filled first if still empty, the mode becomes SGA,
	 * a new item is added and made current, and appending starts on it. Deselecting ends the
	 * append, returns to SEL and reselects the current item by its seg ID. Both paths refresh the
	 * MPR cell and the toggles.
	 */
	@FXML
	void onToggleAdd() {
		if ( fxToggleAdd.isSelected() ) {
			if (fxMassList.getItems().isEmpty()) {
				// no item-list yet : update list
				updateMassList();
			}
            StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SGA);
			AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.LINE4SEG3D);
			// create new seg item and start appending to it
			Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
			seg.ifPresent(s -> {
				// create new
				Seg3DItem item = s.addNew();
				// The new item is made current before segAppendStart, so the display starts
				// appending with it already current.
				s.setCurItem(item, true);
				s.getDisplay().segAppendStart();
			});
		}
		else {
            StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
            Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
			seg3d.ifPresent(s -> {
				s.getDisplay().segAppendDone();
				// setSelect is deferred with Platform.runLater, so the list selection happens
				// after this handler returns, when the mode is already SEL.
				if (s.getCurItem() != null) setSelect(s.getCurItem().getSegID());
			});
		}
		updateCellMPR();
		updateToggleButton();
	}

	/**
	 * Removes the selected list items from the current Seg3D. Only when Remove reports true is the
	 * item now selected in the list (possibly none) forced current, the mode reset to SEL and the
	 * view refreshed.
	 */
	@FXML
	void onBtnRemove() {
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent(s -> {
            // remove from list
			if( s.Remove(fxMassList.getSelectionModel().getSelectedItems()) ) {
				// reset selection
				s.setCurItem_force( fxMassList.getSelectionModel().getSelectedItem() );
				StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
				updateToggleButton();
				updateCellMPR();
			} 
		});
	}
	
	/**
	 * Any running add or append is ended first by deselecting its toggle and calling its handler,
	 * which finishes the append and refreshes the toggles. The mode is then set from fxToggleEdit
	 * as it stands at that point: SGE if selected, otherwise SEL.
	 */
	@FXML
	void onToggleEdit() {
		if(fxToggleAdd.isSelected()) {
			fxToggleAdd.setSelected(false);
			onToggleAdd();
		}
		if(fxToggleAppend.isSelected()) {
			fxToggleAppend.setSelected(false);
			onToggleAppend();
		}
		if ( fxToggleEdit.isSelected() ) {
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SGE);
		} else {
            StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
        }
		updateCellMPR();
		updateToggleButton();
	}

	/**
	 * Like onToggleAdd, but appends to the existing current item instead of creating one.
	 */
	@FXML
	void onToggleAppend() {
		if ( fxToggleAppend.isSelected() ) {
			if (fxMassList.getItems().isEmpty()) {
				// no item-list yet : update list
				updateMassList();
			}
            StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SGA);
			AmGlobal.getInstance().setAmShape(AmGlobal.AM_SHAPE.LINE4SEG3D);
			// append to current seg item
			Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
			seg.ifPresent(s -> {
				// get current
				if (s.getCurItem() == null) {
					// With no current item the append cannot start, so the toggle is cleared and
					// the mode falls back to SEL.
					fxToggleAppend.setSelected(false);
					// no current : back to select mode
					StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
					// This return only leaves the lambda, so updateCellMPR and updateToggleButton
					// below still run.
					return;
				}
				s.getDisplay().segAppendStart();
			});
		}
		else {
            StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
            Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
			seg3d.ifPresent(s -> {
				s.getDisplay().segAppendDone();
				if (s.getCurItem() != null) setSelect(s.getCurItem().getSegID());
			});
		}
		updateCellMPR();
		updateToggleButton();
	}
	

	/**
	 * A confirmation is shown only when capture3D returns true; a false result shows nothing.
	 */
	@FXML
	void onCapture3D() {
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent(s -> {
			if(s.capture3D())
				MyFxAlert.showConfirmBox("Capture 3D cell", "done");
		});
	}

	/**
	 * Opens the property dialog for the mass items, waits for it to close, then refreshes the list
	 * and MPR and calls autoCapture on the current Seg3D.
	 */
	@FXML
	void onProperty() {
		URL dlgCssUrl = getClass().getResource("/res/dialogbox.css");	

		Stage Pop3DSegPropertyStg = new Stage();
		Pop3DSegPropertyStg.setTitle("Breast3D Mass Property");
		Pop3DSegPropertyStg.initOwner(EtcUtil.getOwner());
		URL Pop3DSegPropertyFxml = getClass().getResource("/elbelor/abus3d/vw/Pop3DSegProperty.fxml");
		Pop3DSegPropertyController popBreast3DSegmentCtr = 
				(Pop3DSegPropertyController) MyFxSceneController.create(Pop3DSegPropertyFxml, Pop3DSegPropertyStg,
						0, 0, dlgCssUrl, false);
		popBreast3DSegmentCtr.afterInit();
		// showAndWait blocks until the dialog closes, so the refresh below sees any changes made
		// in it.
		Pop3DSegPropertyStg.showAndWait();

		// refresh list and MPR
		updateMassList();
		updateCellMPR();

		Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent(s -> {
            s.autoCapture();   
        });
	}
	
	/**
	 * Requires a loaded study model; without one, an error is shown through the owner controller
	 * and nothing opens. The report window is maximized and not waited on; when it is hidden, its
	 * controller's onClose runs.
	 */
	@FXML
	void onReport() {
        // check if there is no DicomImage loaded
        StudyModel sm = Seg3DSet.getInstance().getStudyModel();
		if(sm == null ) {
            // The owner controller must be an Abus3DCtr, otherwise this cast throws
            // ClassCastException.
            Abus3DCtr mainCtr = (Abus3DCtr)getOwnerController();
            if(mainCtr != null)
                mainCtr.ShowInformation(Alert.AlertType.ERROR, "Load the DICOM files first");
            return;
        } 

		URL dlgCssUrl = getClass().getResource("/res/reportview.css");
		Stage Pop3DSegReportStg = new Stage();
		Pop3DSegReportStg.setTitle("Breast3D Report");
		Pop3DSegReportStg.initOwner(EtcUtil.getOwner());
		URL Pop3DSegReportFxml = getClass().getResource("/elbelor/abus3d/vw/Pop3DSegReport.fxml");
		Pop3DSegReportController  pop3DSegReportCtr = (Pop3DSegReportController) 
			MyFxSceneController.create(Pop3DSegReportFxml, Pop3DSegReportStg,
				0, 0, dlgCssUrl, false );
		// If the report scene could not be created, the handler returns without showing anything.
		if(pop3DSegReportCtr == null) return;
		pop3DSegReportCtr.afterInit();
		pop3DSegReportCtr.makePatientModel(sm);
		Pop3DSegReportStg.setMaximized(true);
		Pop3DSegReportStg.show();
		Pop3DSegReportStg.setOnHidden(e -> {
			pop3DSegReportCtr.onClose(null);
		});
	}

	/**
	 * Writes all segmentations through Seg3DSet.Save to a JSON file the user picks; a study must
	 * be loaded.
	 */
	@FXML
	void onSaveSeg3D() {
        // check if there is no DicomImage loaded
        StudyModel sm = Seg3DSet.getInstance().getStudyModel();
		if(sm == null ) {
            Abus3DCtr mainCtr = (Abus3DCtr)getOwnerController();
            if(mainCtr != null)
                mainCtr.ShowInformation(Alert.AlertType.ERROR, "Load the DICOM files first");
            return;
        } 

		Config cfg = Config.getInstance();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save file");

		//Set extension filter
        FileChooser.ExtensionFilter jsonFileFilter = new FileChooser.ExtensionFilter("JSon File", "*.json");
        fileChooser.getExtensionFilters().add(jsonFileFilter);
		fileChooser.setSelectedExtensionFilter(jsonFileFilter);

		// The suggested name is built from the study, e.g. getStdinstuid() "1.2.3" gives
		// "SEG3D_1.2.3.json".
		fileChooser.setInitialFileName("SEG3D_"+sm.getStdinstuid()+".json");
		// The remembered folder is used only when it is non-blank and still exists.
		if(!cfg.getString("abus3d/lastpath/seg3d", "").isBlank()) {
			File f = new File(cfg.getString("abus3d/lastpath/seg3d", ""));
			if(f.exists()) fileChooser.setInitialDirectory(f);
		}
		File selectedFile = null;
		// If the dialog rejects the initial directory with IllegalArgumentException, it is opened
		// once more without one; a second failure propagates.
		try {
			selectedFile = fileChooser.showSaveDialog(EtcUtil.getOwner());
		} catch (IllegalArgumentException ex) {
			log.trace("fileChooser.showSaveDialog : " + ex.getMessage());
			ex.printStackTrace();
			fileChooser.setInitialDirectory(null);
			selectedFile = fileChooser.showSaveDialog(EtcUtil.getOwner());
		}
		if(selectedFile != null) {
			boolean result = Seg3DSet.getInstance().Save(selectedFile.getAbsolutePath());
			if(result) {
				// The config is written only when the chosen folder differs from the stored one.
				if(!cfg.getString("abus3d/lastpath/seg3d", "").equals(selectedFile.getParentFile().getPath())) {
					cfg.setString("abus3d/lastpath/seg3d", selectedFile.getParentFile().getPath());
					cfg.Save(null);
				}
				MyFxAlert.showMsgBox("Save OK!", MyFxAlert.NORMAL_WAIT);
			}
			else
				MyFxAlert.showErrBox("Save Failed.");
		}		
	}

	/**
	 * Same flow as onSaveSeg3D with an open dialog; on a successful load the list, MPR and toggles
	 * are refreshed before the folder is stored.
	 */
	@FXML
	void onLoadSeg3D() {
        // check if there is no DicomImage loaded
        StudyModel sm = Seg3DSet.getInstance().getStudyModel();
		if(sm == null ) {
            Abus3DCtr mainCtr = (Abus3DCtr)getOwnerController();
            if(mainCtr != null)
                mainCtr.ShowInformation(Alert.AlertType.ERROR, "Load the DICOM files first");
            return;
        } 

		Config cfg = Config.getInstance();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save file");

		//Set extension filter
        FileChooser.ExtensionFilter jsonFileFilter = new FileChooser.ExtensionFilter("JSon File", "*.json");
        fileChooser.getExtensionFilters().add(jsonFileFilter);
		fileChooser.setSelectedExtensionFilter(jsonFileFilter);

		fileChooser.setInitialFileName("SEG3D_"+sm.getStdinstuid()+".json");
		if(!cfg.getString("abus3d/lastpath/seg3d", "").isBlank()) {
			File f = new File(cfg.getString("abus3d/lastpath/seg3d", ""));
			if(f.exists()) fileChooser.setInitialDirectory(f);
		}
		File selectedFile = null;
		try {
			selectedFile = fileChooser.showOpenDialog(EtcUtil.getOwner());
		} catch (IllegalArgumentException ex) {
			log.trace("fileChooser.showOpenDialog : " + ex.getMessage());
			ex.printStackTrace();
			fileChooser.setInitialDirectory(null);
			selectedFile = fileChooser.showOpenDialog(EtcUtil.getOwner());
		}
		if(selectedFile != null) {
			boolean result = Seg3DSet.getInstance().Load(selectedFile.getAbsolutePath());
			if(result) {
				// refresh
				updateMassList();
				updateCellMPR();
				updateToggleButton();

				// save last path to config
				if(!cfg.getString("abus3d/lastpath/seg3d", "").equals(selectedFile.getParentFile().getPath())) {
					cfg.setString("abus3d/lastpath/seg3d", selectedFile.getParentFile().getPath());
					cfg.Save(null);
				}
				MyFxAlert.showMsgBox("Load OK!", MyFxAlert.NORMAL_WAIT);
			} else
				MyFxAlert.showErrBox("Load Failed.");
		}		
	}


	@Override
	public void initialize(URL location, ResourceBundle resources) {

	}

	@Override
	public void afterInit() {

	}

	/**
	 * Called when the panel is shown, so the list and toggles reflect the current Seg3D and mode
	 * each time.
	 */
	public void onShow() {
		log.trace("sideMassCtr - show");

		updateMassList();
		updateToggleButton();
	}

	/**
	 * Does nothing without a current Seg3D. The previous selected index is kept and selected again
	 * after rebinding. For example, index 2 selected before gives the third item of the new list,
	 * which the new listener then makes current.
	 */
	protected void updateMassList() {
        Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
		seg.ifPresent(s -> {
			int nPrevSelected = fxMassList.getSelectionModel().getSelectedIndex();
			// This clear runs while the previous listener is still attached, so outside SGA it
			// sets that Seg3D's current item to null before the reselect.
			fxMassList.getSelectionModel().clearSelection();
			fxMassList.setItems(s.getAllItems());
			fxMassList.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
			
			// Each call replaces the previous listener on the selection. Every later selection
			// change makes the chosen item current through setCurItem(newVal, true); a selection
			// cleared while appending (SGA) keeps the item that is appended to.
			if (massSelectionListener != null)
				fxMassList.getSelectionModel().selectedItemProperty().removeListener(massSelectionListener);
			massSelectionListener = (arg, oldVal, newVal) -> {
				// A null selection is ignored only in SGA, so clearing the list while appending
				// never drops the item being appended to.
				if (newVal != null || StageModeMgr.getInstance().getStageMode() != StageModeMgr.StageMode.SGA)
					s.setCurItem(newVal, true);
			};
			fxMassList.getSelectionModel().selectedItemProperty().addListener(massSelectionListener);
			fxMassList.getSelectionModel().select(nPrevSelected);
        });
	}

	/**
	 * The add and append toggles stay selected only in SGA, and the edit toggle mirrors SGE. The
	 * display's segment-edit state is then updated.
	 */
	protected void updateToggleButton() {
		
		// append
		if(StageModeMgr.getInstance().getStageMode() != StageModeMgr.StageMode.SGA) {
			fxToggleAdd.setSelected(false);
			fxToggleAppend.setSelected(false);
		}
		
		// edit
		fxToggleEdit.setSelected(StageModeMgr.getInstance().getStageMode() == StageModeMgr.StageMode.SGE);
		
		Optional<Seg3D> seg3d = Seg3DSet.getInstance().getCur();
		seg3d.ifPresent(s -> {
			s.getDisplay().updateSegEdit();
		});		
	}

	/**
	 * Runs later on the FX thread and maps the seg ID to a list index with findOrder. For example,
	 * ID 7 at order 3 selects, scrolls to and focuses row 3. A negative index or SGA mode clears
	 * the selection instead, which the listener ignores in SGA.
	 */
	public void setSelect(int segID) {
		Platform.runLater( new Runnable () {
            @Override
            public void run() {
				Optional<Seg3D> seg = Seg3DSet.getInstance().getCur();
				seg.ifPresent(s -> {
					
					int idx = s.findOrder(segID);
					
					log.trace("PnSegSegListController::setSelect segID="+segID+", Index(order)="+idx);
					if(StageModeMgr.getInstance().getStageMode() != StageModeMgr.StageMode.SGA && idx>=0) {
						fxMassList.getSelectionModel().clearAndSelect(idx);
						fxMassList.scrollTo(idx);
						fxMassList.getFocusModel().focus(idx);
					} else
						fxMassList.getSelectionModel().clearSelection();
				});
            }   
        });   
	}

	/**
	 * Reflects the toggle button, not the mode kept by StageModeMgr.
	 */
	boolean IsEditmode() {
		return fxToggleEdit.isSelected();
	}

	/**
	 * Finds the MPR cell registered for the current key and resets its section position; it does
	 * nothing when no cell is found.
	 */
	protected void updateCellMPR() {
		// Cell(MPR) - notify(update) : forced update
		SegKey key = Seg3DSet.getInstance().getCurKey();
		LayoutCellMpr3d lcmp = Seg3DSet.getInstance().getLayoutCellMpr(key);
		if(lcmp != null) {
			lcmp.setSectionPos(-1,-1,-1);
		}		
	}
	
	/**
	 * Unlike updateCellMPR, this only calls draw(true) on the cell and leaves its section position
	 * unchanged.
	 */
	protected void redrawMPR() {
        // Cell(MPR) - notify(update)
        SegKey key = Seg3DSet.getInstance().getCurKey();
        LayoutCellMpr3d lcmp =  Seg3DSet.getInstance().getLayoutCellMpr(key);
        if(lcmp != null) {
			lcmp.draw(true);
		}
    }	
}
