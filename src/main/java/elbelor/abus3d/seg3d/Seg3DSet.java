/*
 * Keeps the application-wide set of 3D segmentation results keyed by SegKey, together with the
 * selected key, the checked mass models, the report data and six display toggles, all reached
 * through the single instance from getInstance. Each toggle's listener walks every valid Seg3D,
 * finds the current MPR 3D viewport of its layout view model and attaches or detaches the matching
 * actor there. addActors rebuilds one viewport's whole scene from the toggles and the stored
 * segmentation, while reAddActors only redraws segmentation actors. Save writes the valid entries
 * and the report data to a UTF-8 JSON file; Load clears the data, merges entries back from such a
 * file and then rebuilds the current viewport.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import elbelor.abus3d.ctr.Abus3DCtr;
import elbelor.abus3d.vm.LayoutCellMpr3d;
import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.SegKey;
import elbelor.mod.StudyModel;
import elbelor.util.JsonUtil;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Seg3DSet {

	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Each entry is stored under its Seg3D's own SegKey, so set replaces any entry that has the
	 * same key.
	 */
	protected ObservableMap<SegKey, Seg3D> seg3ds = FXCollections.observableHashMap();
	
	/**
	 * SegKey.EMPTY means nothing is selected, and getCur returns empty for it without a map
	 * lookup.
	 */
	protected SegKey curSel = SegKey.EMPTY;

	/**
	 * Mass models of checked ROIs; addMass and deleteMass keep each model in the list at most once
	 * and mirror its membership in the model's inserted flag.
	 */
	protected ObservableList<Mass3DModel> mass = FXCollections.observableArrayList();

	ReportData3D reportData = new ReportData3D();
	/**
	 * Maps a report item name to its additional text; Save writes each pair as an object with
	 * reportitemname and additionaltext fields.
	 */
	private HashMap<String, String> reportAdditional = new HashMap<String, String>();

	/**
	 * Volume starts hidden and model shown, which already meets the rule that at least one of the
	 * two is shown.
	 */
	private BooleanProperty visibleVolume = new SimpleBooleanProperty(false);
	private BooleanProperty visibleModel = new SimpleBooleanProperty(true);
	private BooleanProperty visibleNavigator = new SimpleBooleanProperty(true);
	private BooleanProperty visibleCursor = new SimpleBooleanProperty(true);
	private BooleanProperty visibleOverlayText = new SimpleBooleanProperty(true);
	private BooleanProperty visibleNipple = new SimpleBooleanProperty(true);

	Abus3DCtr ctrAbus3D = null;

	public Abus3DCtr getCtr() {
		return this.ctrAbus3D;
	}

	public void setCtr(Abus3DCtr ctr) {
		this.ctrAbus3D = ctr;
	}

	/**
	 * Created once when the class loads; the constructor is private, so this is the only instance.
	 */
	private static final Seg3DSet instance = new Seg3DSet();

	public static Seg3DSet getInstance() {
		return instance;
	}

	// 표시 상태가 바뀌면 유효한 모든 Seg3D 뷰포트에 actor 를 붙이거나 뗀다
	private Seg3DSet() {

		// A property listener fires only when the value changes, so setting a toggle to its
		// current value leaves the viewports untouched; each listener skips invalid entries and
		// keys whose layout has no current MPR 3D viewport.
		visibleVolume.addListener((observ, ov, nv) -> {
			seg3ds.forEach((type, s) -> {
				if (!s.isValid()) {
					return;
				}
				ViewportMpr3d vpmpr = getViewportMpr(type);
				if (vpmpr == null) {
					return;
				}

				if(nv) {
					vpmpr.attachVolumeActor();					
				}
				else {
					vpmpr.detachVolumeActor();
				}
			});
		});
		visibleModel.addListener((observ, ov, nv) -> {
			seg3ds.forEach((type, s) -> {
				if (!s.isValid()) {
					return;
				}
				ViewportMpr3d vpmpr = getViewportMpr(type);
				if (vpmpr == null) {
					return;
				}

				if(nv) {
					vpmpr.attachModelActor();					
				}
				else {
					vpmpr.detachModelActor();
				}
			});
		});
		// The navigator attaches to the render window interactor of the 3D pane but detaches
		// without one; the pane is rendered afterwards whenever it exists.
		visibleNavigator.addListener((observ, ov, nv) -> {
			seg3ds.forEach((type, s) -> {
				if (!s.isValid()) {
					return;
				}
				if (nv) {
					MyFxVtkPane pane3d = get3DPane(type);
					if (pane3d == null) {
						return;
					}
					s.getNavigator().attach(pane3d.getCanvas3D().getRenderWindowInteractor());
				} else {
					s.getNavigator().detach();
				}
				MyFxVtkPane paneRender = get3DPane(type);
				if (paneRender != null) {
					paneRender.render();
				}
			});
		});

		visibleCursor.addListener((observ, ov, nv) -> {
			seg3ds.forEach((type, s) -> {
				if (!s.isValid()) {
					return;
				}
				ViewportMpr3d vpmpr = getViewportMpr(type);
				if (vpmpr == null) {
					return;
				}

				if(nv) {
					vpmpr.attach3DCursorActor();					
				}
				else {
					vpmpr.detach3DCursorActor();
				}

			});
		});

		visibleOverlayText.addListener((observ, ov, nv) -> {
			seg3ds.forEach((type, s) -> {
				if (!s.isValid()) {
					return;
				}
				ViewportMpr3d vpmpr = getViewportMpr(type);
				if (vpmpr == null) {
					return;
				}

				if(nv) {
					vpmpr.attachOverlayActor();
				}
				else {
					// Hiding overlay text clears the pane's overlay text actors rather than
					// calling detachOverlayActor on the viewport.
					get3DPane(type).clearOverlayTextActor();
				}

			});
		});

		visibleNipple.addListener((observ, ov, nv) -> {
			seg3ds.forEach((type, s) -> {
				if (!s.isValid()) {
					return;
				}
				ViewportMpr3d vpmpr = getViewportMpr(type);
				if (vpmpr == null) {
					return;
				}

				if(nv) {
					vpmpr.attachNippleActor();					
				}
				else {
					vpmpr.detachNippleActor();
				}
			});
		});

	}

	/**
	 * Returns the map's own key set view, not a copy, so later additions show through it.
	 */
	public Set<SegKey> getAllKey() {
		return seg3ds.keySet();
	}

	// visible volume/model 둘중 하나는 항상 보여야 함
	public Boolean getVisibleVolume() {
		return visibleVolume.get();
	}

	/**
	 * Turning volume off while model is off turns model back on, for example model false then
	 * setVisibleVolume(false) calls setVisibleModel(true); the recursion stops because the partner
	 * toggle ends up true.
	 */
	public void setVisibleVolume(Boolean visibleVolume) {
		this.visibleVolume.set(visibleVolume);
		if (visibleVolume == false && getVisibleModel() == false) {
			setVisibleModel(true);
		}
	}

	public Boolean getVisibleModel() {
		return visibleModel.get();
	}

	/**
	 * Mirror of setVisibleVolume: hiding the model while the volume is hidden forces the volume
	 * back on.
	 */
	public void setVisibleModel(Boolean visibleModel) {
		this.visibleModel.set(visibleModel);
		if (visibleModel == false && getVisibleVolume() == false) {
			setVisibleVolume(true);
		}
	}

	public Boolean getVisibleNavigator() {
		return visibleNavigator.get();
	}

	public void setVisibleNavigator(Boolean visibleNavigator) {
		this.visibleNavigator.set(visibleNavigator);
	}

	public Boolean getVisible3DCursor() {
		return visibleCursor.get();
	}

	public void setVisible3DCursor(Boolean visibleCursor) {
		this.visibleCursor.set(visibleCursor);
	}

	public Boolean getVisibleOverlayText() {
		return visibleOverlayText.get();
	}

	public void setVisibleOverlayText(Boolean visibleOverlayText) {
		this.visibleOverlayText.set(visibleOverlayText);
	}

	public Boolean getVisibleNipple() {
		return visibleNipple.get();
	}

	public void setVisibleNipple(Boolean visibleNipple) {
		this.visibleNipple.set(visibleNipple);
	}

	// Seg3D
	public void setCurKey(SegKey key) {
		curSel = key;
	}

	public SegKey getCurKey() {
		return curSel;
	}

	/**
	 * Empty both for the EMPTY key and for a selected key that has no entry.
	 */
	public Optional<Seg3D> getCur() {
		if (curSel.equals(SegKey.EMPTY)) {
			return Optional.empty();
		}
		return get(curSel);
	}

	/**
	 * Optional.ofNullable also turns a null value stored under an existing key into empty.
	 */
	public Optional<Seg3D> get(SegKey key) {
		if (seg3ds.containsKey(key) == false) {
			return Optional.empty();
		}
		return Optional.ofNullable(seg3ds.get(key));
	}

	/**
	 * A null argument is ignored rather than stored.
	 */
	public void set(Seg3D seg3d) {
		if (seg3d != null) {
			seg3ds.put(seg3d.getSegKey(), seg3d);
		}
	}

	public void addActors(ViewportMpr3d mprvp) {
		// Needs both a viewport and its 3D pane; the viewport's SegKey selects the Seg3D to show.
		if (mprvp == null || mprvp.get3DPane() == null) {
			return;
		}
		SegKey key = mprvp.getSegKey();

		Optional<Seg3D> s = get(key);
		if (s != null && s.isPresent()) {
			log.trace("addActors - " + key);
			// Every actor is removed first so the toggles below start from an empty scene and
			// nothing is added twice.
			mprvp.get3DPane().clearSubActor();
			mprvp.get3DPane().clearAllActor();
			mprvp.detach3DCursorActor();
			mprvp.detachOverlayActor();
			mprvp.detachNippleActor();

			mprvp.detachVolumeActor();
			mprvp.detachModelActor();

			// A Seg3D without a nipple position gets a default one derived from this viewport's
			// volume before the nipple actor may be attached.
			if(s.get().getNipplePos() == null)
			{
				s.get().setDefaultNipple(mprvp.getVolume());
			}

			// Each optional actor is reattached only when its toggle is on, so the scene matches
			// the current toggles.
			if (getVisibleVolume()) {
				mprvp.attachVolumeActor();
			}
			if (getVisibleModel()) {
				mprvp.attachModelActor();
			}
			if (getVisibleOverlayText()) {
				mprvp.attachOverlayActor();
			}
			if (getVisible3DCursor()) {
				mprvp.attach3DCursorActor();
			}
			// Besides attaching, the navigator is told the key's type and the viewport's frame
			// counts in x, y and z.
			if (getVisibleNavigator()) {
				s.get().getNavigator().attach(mprvp.get3DPane().getCanvas3D().getRenderWindowInteractor());
				s.get().getNavigator().updateType(s.get().getSegKey().getType());
				s.get().getNavigator().updateMaxFrames(mprvp.getXlen(), mprvp.getYlen(), mprvp.getZlen());
			}
			if (getVisibleNipple()) {
				mprvp.attachNippleActor();
			}

			// One segmentation actor is added per item of the Seg3D, in index order.
			for (int n = 0; n < s.get().size(); n++) {
				mprvp.get3DPane().addActor(s.get().getItem(n).getSegmentationActor());
			}

			// The breast bound is read as three pairs, and the cursor goes to the midpoint of each
			// pair scaled by the resample scale; e.g. bound[0]=10 and bound[1]=30 give 20, and
			// with a scale of 2 the x position becomes 40.
			if(s.get().getBreastBound() != null) {
				double[] centerBreast = {(s.get().getBreastBound()[0]+s.get().getBreastBound()[1])/2.0,(s.get().getBreastBound()[2]+s.get().getBreastBound()[3])/2.0,(s.get().getBreastBound()[4]+s.get().getBreastBound()[5])/2.0};
				double   resampleScale    = vtk3DUtil.getResampleScale(mprvp.getPixelSpacingX(), mprvp.getPixelSpacingY(), mprvp.getSliceThickness());
				double[] pt3dCenterBreast = new double[3];
				pt3dCenterBreast[0] = centerBreast[0] * resampleScale;
				pt3dCenterBreast[1] = centerBreast[1] * resampleScale;
				pt3dCenterBreast[2] = centerBreast[2] * resampleScale;
									
				mprvp.setXpos((int)Math.round(pt3dCenterBreast[0]));
				mprvp.setYpos((int)Math.round(pt3dCenterBreast[1]));
				mprvp.setZpos((int)Math.round(pt3dCenterBreast[2]));
			}
			else {
				// Without a bound the cursor goes to the middle frame, using integer division,
				// e.g. an x length of 255 gives 127.
				mprvp.setXpos(mprvp.getXlen()/2);
				mprvp.setYpos(mprvp.getYlen()/2);
				mprvp.setZpos(mprvp.getZlen()/2);
			}
				
		}

		// The section position is reset to -1 on every axis even when no Seg3D exists for the key.
		LayoutCellMprBase lc = getLayoutCellMpr(key);
		if (lc != null) {
			lc.setSectionPos(-1.0, -1.0, -1.0);
		}
	}

	// 현재 Seg3D 의 segmentation actor 를 다시 붙인다
	public void reAddActors(SegKey key) {
		// The viewport comes from key, but the actors come from the currently selected Seg3D; if
		// nothing is selected the scene is left as it is.
		ViewportMpr3d mprvp = getViewportMpr(key);
		if (mprvp == null) {
			return;
		}

		Optional<Seg3D> seg = getCur();
		seg.ifPresent(s -> {
			mprvp.get3DPane().clearAllActor();
			for (int n = 0; n < s.size(); n++) {
				mprvp.get3DPane().addActor(s.getItem(n).getSegmentationActor());
			}
		});

		LayoutCellMprBase lc = getLayoutCellMpr(key);
		if (lc != null) {
			lc.setSectionPos(-1.0, -1.0, -1.0);
		}
	}

	/**
	 * Follows key to Seg3D, then to its layout view model, then to its current layout cell,
	 * returning null at any missing step or when the cell is not a LayoutCellMpr3d.
	 */
	public LayoutCellMpr3d getLayoutCellMpr(SegKey key) {
		Optional<Seg3D> seg3d = get(key);
		if (seg3d == null || seg3d.isEmpty()) {
			return null;
		}
		LayoutViewModel3d vm = seg3d.get().getLayoutViewModel();
		if (vm == null) {
			return null;
		}

		IBaseLayoutCell ilc = vm.getLcCur();
		if (ilc instanceof LayoutCellMpr3d) {
			return (LayoutCellMpr3d) ilc;
		}
		return null;
	}

	/**
	 * Same lookup as getViewportMpr, but for the selected key through getCur.
	 */
	public ViewportMpr3d getCurViewportMpr() {
		Optional<Seg3D> seg = getCur();
		if (seg == null || seg.isEmpty()) {
			return null;
		}
		LayoutViewModel3d vm = seg.get().getLayoutViewModel();
		if (vm == null) {
			return null;
		}

		IFinalViewport ivp = vm.getIvpCur();
		if (ivp instanceof ViewportMpr3d) {
			return (ViewportMpr3d) ivp;
		}
		return null;
	}

	/**
	 * Returns the layout's current viewport only when it is a ViewportMpr3d, otherwise null.
	 */
	public ViewportMpr3d getViewportMpr(SegKey key) {
		Optional<Seg3D> seg3d = get(key);
		if (seg3d == null || seg3d.isEmpty()) {
			return null;
		}
		LayoutViewModel3d vm = seg3d.get().getLayoutViewModel();
		if (vm == null) {
			return null;
		}

		IFinalViewport ivp = vm.getIvpCur();
		if (ivp instanceof ViewportMpr3d) {
			return (ViewportMpr3d) ivp;
		}
		return null;
	}

	public MyFxVtkPane get3DPane(SegKey key) {
		ViewportMpr3d vmp = getViewportMpr(key);
		if (vmp == null) {
			return null;
		}

		return vmp.get3DPane();
	}

	// ROI 체크 및 데이터 생성
	public boolean addMass(Seg3DItem item) {
		if (item == null) {
			return false;
		}
		// Membership uses Mass3DModel equality; a duplicate returns false and leaves the inserted
		// flag unchanged.
		if (mass.contains(item.getMass())) {
			return false;
		}
		// The flag is set before the add, so list listeners already see the model marked as
		// inserted.
		item.getMass().setInserted(true);
		return mass.add(item.getMass());
	}

	// ROI Uncheck 및 데이터 삭제
	public boolean deleteMass(Seg3DItem item) {
		if (item == null) {
			return false;
		}

		// Only a model found in the list gets its inserted flag cleared.
		if (mass.contains(item.getMass())) {
			item.getMass().setInserted(false);
			return mass.remove(item.getMass());
		}
		return false;
	}

	public ObservableList<Mass3DModel> getMass() {
		return mass;
	}

	public ReportData3D getReportData() {
		return reportData;
	}

	/**
	 * Copies the entries into the existing map, so later changes to data do not reach this set.
	 */
	public void setReportAdditional(HashMap<String, String> data) {
		this.reportAdditional.clear();
		this.reportAdditional.putAll(data);		
	}

	/**
	 * Returns the internal map itself, so callers' changes go straight into what Save writes.
	 */
	public HashMap<String, String> getReportAdditional() {
		return this.reportAdditional;
	}
	
	public StudyModel getStudyModel() {
		// Takes the first key, in the map's iteration order, whose current viewport is an MPR 3D
		// viewport, and returns null when there is none.
		Optional<SegKey> key = seg3ds.keySet().stream().filter(t -> getViewportMpr(t) != null).findFirst();
		if (key.isEmpty()) {
			return null;
		}
		ViewportMpr vmpr = getViewportMpr(key.get());
		return vmpr.getSmo();
	}

	public boolean Save(String jsonfile) {
		// A null or blank path returns false without writing anything.
		if (jsonfile == null || jsonfile.isBlank()) {
			log.trace("Seg3DSet.Save : path is null or empty.");
			return false;
		}

		Gson gson = JsonUtil.createGson();

		JsonObject jsonRoot = new JsonObject();

		JsonArray jsonSeg3ds = new JsonArray();
		jsonRoot.add("Seg3Ds", jsonSeg3ds);

		// Invalid entries are left out, and each saved object carries its key as a string so Load
		// can rebuild it with SegKey.str2key.
		seg3ds.forEach((key, seg3d) -> {
			if (!seg3d.isValid()) {
				return;
			}
			JsonObject jsonSeg3d = seg3d.toJson();
			jsonSeg3d.addProperty("SegKey", key.toString());
			jsonSeg3ds.add(jsonSeg3d);
		});

		JsonObject jsonRpt = new JsonObject();
		jsonRoot.add("Reports", jsonRpt);
		JsonObject jsonRptData = reportData.toJson();
		jsonRpt.add("ReportData", jsonRptData);
		JsonArray jsonRptAdditional = new JsonArray();
		reportAdditional.forEach((strName, strAdditional) -> {
			JsonObject additionalObj = new JsonObject();
			additionalObj.addProperty("reportitemname",  strName);
			additionalObj.addProperty("additionaltext", strAdditional);
			jsonRptAdditional.add(additionalObj);
		});
		jsonRpt.add("ReportAdditional", jsonRptAdditional);

		String strJson = gson.toJson(jsonRoot);

		File fileJson = new File(jsonfile);
		if (fileJson.getParentFile() != null && fileJson.getParentFile().exists() == false) {
			fileJson.getParentFile().mkdirs();
		}
		// An existing file is deleted before writing; if the delete fails the method returns false
		// and the old file remains.
		if (fileJson.exists() == true) {
			try {
				Files.delete(Paths.get(fileJson.getPath()));
			} catch (IOException e) {
				log.trace("Seg3DSet.Save : " + e.getMessage());
				e.printStackTrace();
				return false;
			}
		}

		// Written as UTF-8 to match the decoding in Load; any exception returns false.
		try (PrintWriter out = new PrintWriter(new FileWriter(jsonfile, StandardCharsets.UTF_8))) {
			out.write(strJson);
		} catch (Exception e) {
			log.trace("Seg3DSet.Save : " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		return true;
	}

	public boolean Load(String jsonfile) {
		if (jsonfile == null || jsonfile.isBlank()) {
			log.trace("Seg3DSet.Load : path is null or empty.");
			return false;
		}

		JsonObject jsonobject = null;
		try {
			String textJson = new String(Files.readAllBytes(Paths.get(jsonfile)), StandardCharsets.UTF_8);
			// A root that is not a JSON object makes the cast throw, which is caught and returns
			// false before any data is cleared.
			jsonobject = (JsonObject) JsonParser.parseString(textJson);
		} catch (Exception e) {
			log.trace("Seg3DSet.Load : " + e.getMessage());
			e.printStackTrace();
			return false;
		}

		// clear empties each Seg3D's contents and the report data but keeps the entries, so
		// existing Seg3D objects are reused below.
		clear();
		if (jsonobject.has("Seg3Ds")) {
			JsonArray jsonSeg3ds = jsonobject.getAsJsonArray("Seg3Ds");
			for (int n = 0; n < jsonSeg3ds.size(); n++) {
				JsonObject jsonSeg3d = jsonSeg3ds.get(n).getAsJsonObject();

				// Entries without a SegKey are skipped.
				if (jsonSeg3d.has("SegKey")) {
					SegKey key = SegKey.str2key(jsonSeg3d.get("SegKey").getAsString());

					if(get3DPane(key) != null)
					{
						get3DPane(key).clearAllActor();
					}
					
					Seg3D seg3d = null;
					Optional<Seg3D> s = get(key);
					// An unknown key gets a new Seg3D whose default nipple is set with a null
					// volume.
					if (s.isEmpty()) {
						seg3d = new Seg3D(key);
						
						//초기화되었을경우 nipple_pos 기본값 입력
						seg3d.setDefaultNipple(null);
					} else {
						seg3d = s.get();
					}

					// A new Seg3D is stored only when fromJson succeeds; a reused one stays in the
					// map whatever the result.
					if (seg3d.fromJson(jsonSeg3d)) {
						set(seg3d);
					}

				}
			}
		}

		if (jsonobject.has("Reports")) {
			JsonObject jsonRpt = jsonobject.getAsJsonObject("Reports");
			if(jsonRpt.has("ReportData")) {
				JsonObject jsonRptData = jsonRpt.getAsJsonObject("ReportData");
				reportData.fromJson(jsonRptData);
			}
			if(jsonRpt.has("ReportAdditional")) {
				JsonArray jsonRptAdditional = jsonRpt.getAsJsonArray("ReportAdditional");
				if(jsonRptAdditional != null) {
					for (int n = 0; n < jsonRptAdditional.size(); n++) {
						JsonObject additionalObj = jsonRptAdditional.get(n).getAsJsonObject();
						String    name        = additionalObj.get("reportitemname").getAsString();
						String    value       = additionalObj.get("additionaltext").getAsString();
						// Loaded pairs overwrite existing names in the additional report map.
						reportAdditional.put(name, value);
					}					
				}
			}
		}

		// After loading, only the selected key's current viewport is rebuilt.
		ViewportMpr3d cvpm = getCurViewportMpr();
		if (cvpm != null) {
			addActors(cvpm);
		}

		return true;
	}

	public void clearSeg3ds() {
		// clear runs first so each Seg3D's contents are emptied before the map drops them; the
		// selection is reset as well.
		clear();
		curSel = SegKey.EMPTY;
		seg3ds.clear();
	}

	/**
	 * Empties the data but keeps every key and Seg3D object.
	 */
	public void clear() {
		for (Seg3D seg3d : seg3ds.values()) {
			seg3d.clear();
		}
		mass.clear();
		reportData.Clear();
		reportAdditional.clear();
	}
	
	int nMaxSeriesNo = 1;
	public void setMaxSeriesNo(int num) {
		// Never below 1, e.g. 0 or -3 are stored as 1.
		nMaxSeriesNo = Math.max(1, num);
	}
	public int getMaxSeriesNo() {
		return nMaxSeriesNo;
	}
	
	List<String> seriesInstUid = null;
	public void setListSeriesInstUid(List<String> seriesInstUid) {
		// Keeps the given list reference as is; the field is null until this is called.
		this.seriesInstUid = seriesInstUid;
	}
	public List<String> getListSeriesInstUid() {
		return seriesInstUid;
	}
	
}
