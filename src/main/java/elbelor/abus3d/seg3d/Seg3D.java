/*
 * Keeps the 3D segmentation state for one SegKey: the list of mass items, a separate nipple item,
 * the axilla position, a breast surface model read from STL with its bounds, and the VTK cursor
 * and navigator. Views for a key are found through the Seg3DSet singleton, so the key must match
 * the one the pane and viewport were registered under. addNew hands out IDs above any existing one
 * and attaches each item's actor to that pane. Choosing a current item moves the MPR section to
 * its center. applyMask and autoCapture blend masks onto slices, toJson and fromJson save and
 * rebuild the state, and the zoom-fit methods set zoom and pan per plane.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Pos;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import elbelor.abus3d.vm.LayoutViewModel3d;
import elbelor.abus3d.vm.ViewportMpr3d;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.StageModeMgr;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.MyFxVtkNaviMarker;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkCleanPolyData;
import vtk.vtkCursor3D;
import vtk.vtkImageBlend;
import vtk.vtkImageData;
import vtk.vtkMatrix4x4;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkPolyDataNormals;
import vtk.vtkProp3D;
import vtk.vtkProperty;
import vtk.vtkSTLReader;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;

/**
 * Besides the items, holds the nipple, the breast model and the cursor actors for one key; clear()
 * resets the items, the nipple, the axilla and the ID counter, but not the key or the breast
 * model.
 */
public class Seg3D {
	protected Logger log= LoggerFactory.getLogger(getClass());
	
	/**
	 * RGB triples and opacities for the front and back faces of the breast model and the back face
	 * of the nipple.
	 */
	public final static double MODEL_OPACITY= 0.4;
	public final static double[] MODEL_COLOR= {0.909, 0.745, 0.674};
	public final static double[] MODEL_BACKCOLOR= {0.529, 0.403, 0.353};
	public final static double NIPPLE_OPACITY= 1.0;
	public final static double[] NIPPLE_BACKCOLOR= {0.529, 0.403, 0.353};
	
	/**
	 * Kept in insertion order; the position in this list (getItem, findOrder) is not the same as
	 * an item's segID.
	 */
	protected ObservableList<Seg3DItem> items = FXCollections.observableArrayList();
	/**
	 * May be null, meaning no selection; toJson then writes no CurItem.
	 */
	Seg3DItem	curItem= null; 

	/**
	 * While EMPTY, isValidSegKey() is false and the protected setNipplePos does nothing.
	 */
	SegKey key = SegKey.EMPTY;
	LayoutViewModel3d layout= null;
	/**
	 * Own copies of the given arrays; breastBound uses the GetBounds layout
	 * {xmin,xmax,ymin,ymax,zmin,zmax} in world coordinates.
	 */
	double[] nipplePos= null;
	double[] breastBound= null;
	double[] axillaPos= null;
	
	/**
	 * Uses ID 0 and is not in items, so size(), the ID allocation and the JSON item array never
	 * include it; clear() builds a new one.
	 */
	Seg3DItem nipple= new Seg3DItem(this, 0, "nipple");
	/**
	 * Stays empty until setBreastModel reads a file; getBreastModelActor returns null while it has
	 * no points.
	 */
	vtkPolyData modelBreast= new vtkPolyData();
	vtkActor breastModelActor= new vtkActor();
	
	private MyFxVtkNaviMarker navi = new MyFxVtkNaviMarker();
	private vtkCursor3D cursor= new vtkCursor3D();
	private vtkActor cursorActor= new vtkActor();
	Seg3DDisplay seg3dDisplay= null;
	
	/**
	 * Next candidate segment ID; starts at 1 and clear() sets it back to 1.
	 */
	private AtomicInteger newID= new AtomicInteger(1);	
	
	public Seg3D(SegKey key) {
		this.key= key;
		seg3dDisplay= new Seg3DDisplay(key);
		
		// The navigator, nipple actor and cursor are set up once here; clear() repeats only the
		// nipple part for its new nipple.
		getNavigator().updateType(key.getType());
		// Not pickable, so VTK picking skips the breast model and the nipple and only item actors
		// reach pickFromEvent.
		breastModelActor.PickableOff();
		nipple.setSegmentationColor(Color.YELLOW);
		nipple.getSegmentationActor().PickableOff();
		// AllOff then AxesOn leaves only the three axis lines of the cursor, drawn in gray.
		cursor.AllOff();
		cursor.AxesOn();
		vtkPolyDataMapper mapper= new vtkPolyDataMapper();
		mapper.SetInputConnection(cursor.GetOutputPort());
		cursorActor.SetMapper(mapper);
		cursorActor.GetProperty().SetColor(0.5,  0.5,  0.5);
		
	}
	
	public Seg3DItem getCurItem() {
		return curItem;
	}	
	
	//새 ID는 기존 아이템의 최대 ID보다 커야 한다.
	private int getNewSegmentID()
	{
		// Takes the counter first, then bumps it past the largest existing ID. Example: counter 3,
		// items with IDs 2 and 7 gives 3 <= 7, so the counter becomes 8, 8 is returned and 9 is
		// left for next time. With no items the counter value is returned as is.
		int newindex= newID.getAndIncrement();
		Optional<Seg3DItem> maxIndex= items.stream().max(Comparator.comparingInt(Seg3DItem::getSegID));
		if (maxIndex.isPresent()!=false && newindex <= maxIndex.get().getSegID()) {
			newID.set(maxIndex.get().getSegID()+1);
			newindex= newID.getAndIncrement();
		}
		return newindex;
	}	
	
	
	/**
	 * SegKey가 비어 있지 않은지 확인한다.
	 * @return SegKey가 EMPTY가 아니면 true
	 */
	public boolean isValidSegKey() {
		if (getSegKey().equals(SegKey.EMPTY)) return false;
		return true;
	}
	/**
	 * 정상적일 객체인지 확인한다.
	 * @return 펑션의 리턴은 3차원 객체와 해당 객체가 붙어 있는 디스플레이(스테이지)를 뜻하는 것이니 저장할 수 있는지 알아볼 때 Seg3DSet에 있는 동일객체가 valid일 때만 가능하다.
	 */
	public boolean isValid() {
		// Besides a non-empty key, requires the 3D pane registered in Seg3DSet for this key to be
		// a direct child of the layout's AnchorPane; contains() does not search deeper nodes.
		if (isValidSegKey()==false) return false;
		if (getLayoutViewModel()==null) return false;
		AnchorPane mainApn= getLayoutViewModel().getApn();
		if (mainApn==null) return false;
		MyFxVtkPane pn3d= Seg3DSet.getInstance().get3DPane(getSegKey());
		if (pn3d==null) return false;
		if (mainApn.getChildren().contains(pn3d)==false) return false;
		return true;
	}
	
	/**
	 * Seg3D에 내용이 있는지 확인한다.
	 * @return 내용이 있으면 true
	 */
	public boolean isDataExist() {
		if (items.size()==0) return false;
		return true;
	}	
	
	public void setCurItem_force(Seg3DItem curItem) {
		this.curItem = curItem;
		// The selection is stored even in SGE and SGA mode; only the move of the section position
		// is skipped there.
		if (StageModeMgr.getInstance().getStageMode()==StageModeMgr.StageMode.SGE ||
			StageModeMgr.getInstance().getStageMode()==StageModeMgr.StageMode.SGA) return;	//편집모드일 때는 커서를 생성하는 듯이 센터가 튀게 만들어서는 안된다.
		if (curItem==null || curItem.getSegmentation()==null || curItem.getSegmentationActor()==null) return;
		LayoutCellMprBase layoutcellMpr= Seg3DSet.getInstance().getLayoutCellMpr(getSegKey());
		if (layoutcellMpr==null) return;
		// GetCenter is the center of the segmentation's bounding box, which becomes the new
		// crossing point of the MPR planes.
		double center[]= curItem.getSegmentation().GetCenter();
		layoutcellMpr.setSectionPos(center[0], center[1], center[2]);
	}
	
	public void setCurItem(Seg3DItem curItem, boolean fromEvent) {
		// Passing the item that is already current does nothing, so the section is not centered
		// again; use setCurItem_force for that.
		if (this.curItem!=curItem) 
			setCurItem_force(curItem);
	}

	public MyFxVtkNaviMarker getNavigator() {
		return navi;
	}
	public vtkCursor3D getCursor() {
		return cursor;
	}
	public vtkActor getCursorActor() {
		return cursorActor;
	}
	public Seg3DDisplay getDisplay() {
		return seg3dDisplay;
	}
	
	public void setLayoutViewModel(LayoutViewModel3d layout) {
		this.layout= layout;
		if (layout!=null) {
			// Private tags are read into this object only when the current viewport is a
			// ViewportMpr3d; a null layout just clears the reference.
			IFinalViewport ivp= layout.getIvpCur();
			if (ivp instanceof ViewportMpr3d) {
				((ViewportMpr3d)ivp).readMammuS2PrivateTags(this);
			}
		}		
	}
	public LayoutViewModel3d getLayoutViewModel() {
		return layout;
	}
	
	public int size() {
		return items.size();
	}
	public ObservableList<Seg3DItem> getAllItems() { return items; }
	public Seg3DItem getItem(int nOrder) {
		// Out-of-range order gives null and a trace log, not an exception.
		if (nOrder<0 || nOrder>=items.size()) {
			log.trace("Seg3DItem::getItem failed. nOrder ({} <= {} < {} is out of range", 0, nOrder, items.size());
			return null;
		}
		return items.get(nOrder);
	}
	public Seg3DItem findItem(int segID) {
		// First item with that segID, or null; segIDs from getNewSegmentID do not repeat.
		FilteredList<Seg3DItem> find= items.filtered(x->x.getSegID()==segID);
		if (find.isEmpty()) return null;
		return find.get(0);
	}
	public int findOrder(int segID) {	//object's index
		// Returns the list position of the first matching item, or -1.
		OptionalInt result= IntStream.range(0, items.size())
			.filter(i->items.get(i).getSegID()==segID)
			.findFirst();
		if (result.isEmpty()) return -1;
		return result.getAsInt();
	}
	
	public void clear() {
		// The edit display is detached before the items go, then the nipple, the axilla and the ID
		// counter are reset; the breast model and breastBound are kept.
		getDisplay().detachSegEdit();
		items.clear();
		nipple= new Seg3DItem(this, 0, "nipple");
		nipple.setSegmentationColor(Color.YELLOW);
		nipple.getSegmentationActor().PickableOff();
		axillaPos= null;
		// With the list empty, the next addNew returns ID 1.
		newID.set(1);
		ViewportMpr3d vmp= Seg3DSet.getInstance().getViewportMpr(getSegKey());
		if (vmp!=null) {
			// Private tags are read again after the reset, so values held by the viewport can fill
			// the state once more.
			vmp.readMammuS2PrivateTags(this);
			MyFxVtkPane pane3d= vmp.get3DPane();
			if (pane3d!=null) {
				// Removes every actor from the pane, including the old nipple actor that the new
				// nipple replaced.
				pane3d.clearAllActor();
			}
		}
	}
	public Seg3DItem addNew() {
		int segID= getNewSegmentID();
		// The name pads to two digits: ID 7 gives "Mass 07", ID 123 gives "Mass 123".
		Seg3DItem newone= new Seg3DItem(this, segID, String.format("Mass %02d", segID));
		items.add(newone);
		
		// The actor is added only when a pane exists for this key and the viewport for it reports
		// the same key; otherwise the item is only in the list.
		if ((Seg3DSet.getInstance().get3DPane(getSegKey()))!=null) {
			ViewportMpr3d vmp= Seg3DSet.getInstance().getViewportMpr(getSegKey());
			if (vmp!=null && vmp.getSegKey().equals(getSegKey())) {
				vmp.get3DPane().addActor(newone.getSegmentationActor());
			}
		}
		return newone;
	}
	public boolean Remove(ObservableList<Seg3DItem> itemset) {
		// Only the first element of the given list is removed; an empty list returns false and
		// changes nothing.
		if (itemset.isEmpty()) return false;
		Seg3DItem item= itemset.get(0);
		Seg3DSet.getInstance().get3DPane(getSegKey()).removeActor(item.getSegmentationActor());
		return Remove(item);
	}
	public boolean Remove(Seg3DItem item) {
		// Expects a 3D pane for this key, since the lookup result is dereferenced directly.
		Seg3DSet.getInstance().get3DPane(getSegKey()).removeActor(item.getSegmentationActor());
		// removeIf deletes every element equal to the item and returns true if at least one was
		// removed.
		return items.removeIf(x->{return item.equals(x);}); 
	}
	public void pickFromEvent(vtkActor pickedActor) {
		if (pickedActor==null) return;
		// Picks are ignored in SGA mode, so the selection does not change there.
		if (StageModeMgr.getInstance().getStageMode()==StageModeMgr.StageMode.SGA) return;
		
		// Matches by actor reference, so only actors of items in this list can be selected.
		Optional<Seg3DItem> item= items.stream().filter(a->a.getSegmentationActor()==pickedActor).findAny();
		if (item.isPresent()==true) {	//if not found, never changes cursor's position.
			setCurItem_force(item.get());
		}
	}
	
	
	
	
	//볼륨의 단면 이미지에 니플과 각 아이템의 마스크를 블렌드한다.
	public BufferedImage applyMask(ViewportMpr.MPRPLANE plane, int pos, vtkImageData volume) {
		// Returns null for a missing or empty volume or when the slice cannot be made.
		if (volume==null || volume.GetNumberOfPoints()==0) return null;
		// The slice matrix depends on the view type, the plane and the slice index pos.
		vtkMatrix4x4 m= vtk3DUtil.CreateSliceMatrix(getSegKey().getType(), plane, pos, volume);
		vtkImageBlend blend= new vtkImageBlend();
		vtkImageData slicedata= vtk3DUtil.sliceImage(volume, m);
		if (slicedata==null) return null;
		blend.AddInputData(slicedata);
		// Input 0 is the gray slice at full opacity; every mask is blended over it.
		blend.SetOpacity(0, 1.0);
		
		//nipple
		vtkMatrix4x4 mmask= vtk3DUtil.CreateMaskMatrix(getSegKey().getType(), plane, pos, volume);
		vtkImageData bimaskdata= vtk3DUtil.sliceMask(nipple.getMask(), volume, mmask, nipple.getSegmentationColor());
		if (bimaskdata!=null && bimaskdata.GetNumberOfPoints()>0) {
			blend.AddInputData(bimaskdata);
			// GetNumberOfInputs()-1 is the index of the input just added. Example: slice, nipple
			// and two items give inputs 0 to 3, with masks 1 to 3 at 0.6; a mask with no points on
			// this slice adds no input.
			blend.SetOpacity(blend.GetNumberOfInputs()-1, 0.6);
		}
		
		for (int n=0; n<items.size(); n++) {
			bimaskdata= vtk3DUtil.sliceMask(items.get(n).getMask(), volume, mmask, items.get(n).getSegmentationColor());
			if (bimaskdata!=null && bimaskdata.GetNumberOfPoints()>0) {
				blend.AddInputData(bimaskdata);
				blend.SetOpacity(blend.GetNumberOfInputs()-1, 0.6);
			}
		}
		blend.Update();
		
		// The blended output is converted to an AWT image; the volume is passed along to the
		// converter.
		BufferedImage slice= vtk3DUtil.vtkImageData2BufferedImage(blend.GetOutput(), volume);

		return slice;
	}
	
	public SegKey getSegKey() {
		return key;
	}
	public void setSegKey(SegKey key) {
		this.key= key;
	}
	
	public void setDefaultNipple(vtkImageData vol) {
		// Falls back to the current viewport's volume; if both are null the nipple is left as it
		// is.
		if (vol==null) vol= getVolume();
		if (vol!=null) {
			double[] pos= vol.GetCenter();
			setNipplePos(pos, vol);
		}
	}
	public void setNipplePos(double[] pos, vtkImageData vol) {
		// A null or non-3-element position clears nipplePos but leaves the nipple actor untouched.
		if (pos==null || pos.length!=3) {
			nipplePos= null;
			return;
		}
		nipplePos= new double[] { pos[0], pos[1], pos[2] };
		// Rotation angles in degrees about X, Y and Z, chosen by view type. Example: RAP starts at
		// {0,0,-90}, the AP rule sets Z to 0, giving {0,0,0}; RCC gets Y set to 180, giving
		// {0,180,-90}; X drops by 45 only when the type reports isMLO().
		double[] rotate= { 0.0, 0.0, -90.0 };				
		if (getSegKey().getType()==Enums.MGViewPosition.RCC || getSegKey().getType()==Enums.MGViewPosition.RMLO) {
			rotate[1]= 180.0;
		}
		if (getSegKey().getType()==Enums.MGViewPosition.LAP || getSegKey().getType()==Enums.MGViewPosition.RAP) {
			rotate[2]= 0.0;
		}
		if (getSegKey().getType().isMLO()) {
			rotate[0] -= 45.0;
		}
		setNipplePos(pos, rotate, vol);
	}
	protected void setNipplePos(double[] pos, double[] rotAngle, vtkImageData vol) {
		// For an EMPTY key the actor is not placed, although the public overload has already
		// stored nipplePos.
		if (isValidSegKey()==false) return;
		nipple.setNipplePosition(pos, rotAngle, vol);
		// Back faces are drawn with their own property so the inside of the nipple surface shows
		// in NIPPLE_BACKCOLOR.
		nipple.getSegmentationActor().GetProperty().BackfaceCullingOff();
		nipple.getSegmentationActor().SetBackfaceProperty(new vtkProperty());
		nipple.getSegmentationActor().GetBackfaceProperty().SetColor(NIPPLE_BACKCOLOR);
		nipple.getSegmentationActor().GetBackfaceProperty().SetOpacity(NIPPLE_OPACITY);
	}
	public double[] getNipplePos() {
		return nipplePos;
	}
	public vtkActor getNippleActor() {
		return nipple.getSegmentationActor();
	}
	
	public void setAxillaPos(double[] pos) {
		// Unlike setNipplePos, bad input keeps the previous axilla position.
		if (pos==null || pos.length!=3) {
			return;
		}
		axillaPos= new double[] { pos[0], pos[1], pos[2] };
	}
	public double[] getAxillaPos() {
		return axillaPos;
	}

	public void setBreastModel(String strfilepath, double volumeCenter[]) {
    	vtkSTLReader reader= new vtkSTLReader();
    	// If SetFileName throws, the model is reset to empty and no actor is built.
    	try {
    		reader.SetFileName(strfilepath);
    	}
    	catch(Exception e) {
    		e.printStackTrace();
    		modelBreast= new vtkPolyData();
    		return;
    	}
    	
  		// The return of makeBreastModel is ignored; an empty or unreadable file leaves the
  		// previous mapper on the actor.
  		reader.Update();
  		modelBreast= reader.GetOutput();
  		
  		makeBreastModel(volumeCenter);
	}
	
	protected boolean makeBreastModel(double[] volCenter) {
		// Returns false without touching the actor or breastBound when the model is empty or the
		// center is not 3 values.
		if (modelBreast.GetNumberOfPoints()==0) return false;
		
		if (volCenter==null || volCenter.length!=3) return false;
		// Center of the untransformed model; only the LAP case uses it.
		double[] breastCenter= modelBreast.GetCenter();
		vtkTransform trans= new vtkTransform();
		trans.Identity();
		switch(getSegKey().getType()) {
		case RCC:
		case RMLO:
		{
			// STL 모델 좌표를 볼륨 좌표로 옮기는 행렬 (오른쪽 유방)
			double[] rightElements= {-1, 0, 0, volCenter[0],
									 0, 0, 1, 0,
									 0, -1, 0, volCenter[2],
									 0, 0, 0, 1};
			trans.SetMatrix(rightElements);
		}break;
		case LCC:
		case LMLO:
		{	
			// STL 모델 좌표를 볼륨 좌표로 옮기는 행렬 (왼쪽 유방)
			double[] leftElements= {1, 0, 0, volCenter[0],
									0, 0, 1, 0,
									0, 1, 0, volCenter[2],
									0, 0, 0, 1};
			trans.SetMatrix(leftElements);
		}break;
		case RAP:
			// vtkTransform multiplies in pre-multiply mode by default, so points get the last call
			// first: RotateY, then RotateX, then the translation.
			trans.Translate(volCenter[0], volCenter[1]*2, volCenter[2]);
			trans.RotateX(-90.0);
			trans.RotateY(180.0);
			break;
		case LAP:
			trans.Translate(volCenter[0]*2, volCenter[1]*2, volCenter[2]);
			trans.RotateX(-90.0);
			// Moves by the model's original Y center in the frame after RotateY(180); the
			// translation to twice the volume center in X and Y is applied to points last.
			trans.Translate(0, -breastCenter[1], 0);
			trans.RotateY(180.0);
			break;
		default:
			// Any other view type gets no model, and breastBound is left as it was.
			return false;
		}
		vtkTransformPolyDataFilter tf= new vtkTransformPolyDataFilter();
		tf.SetInputData(modelBreast);		
		tf.SetTransform(trans);
		
		// Merges duplicate points from the STL so the normals are shared across neighbouring
		// triangles.
		vtkCleanPolyData cleanfilter= new vtkCleanPolyData();
		cleanfilter.SetInputConnection(tf.GetOutputPort());
		cleanfilter.Update();
		
		vtkPolyDataNormals skinNormals= new vtkPolyDataNormals();
		skinNormals.SetInputConnection(cleanfilter.GetOutputPort());
		// Normals are turned to face outward, and edges sharper than 60 degrees are split so they
		// stay crisp under the specular lighting.
		skinNormals.SetAutoOrientNormals(1);
		skinNormals.SetComputeCellNormals(1);
		skinNormals.SetComputePointNormals(1);
		skinNormals.SetFeatureAngle(60.0);
		skinNormals.Update();

		vtkPolyDataMapper mapper= new vtkPolyDataMapper();
		mapper.SetInputConnection(skinNormals.GetOutputPort());
		breastModelActor.SetMapper(mapper);
		breastModelActor.GetProperty().SetColor(MODEL_COLOR);
		breastModelActor.GetProperty().SetOpacity(MODEL_OPACITY);
		breastModelActor.GetProperty().BackfaceCullingOff();
		breastModelActor.GetProperty().SetAmbient(0.80);
		breastModelActor.GetProperty().SetDiffuse(0.80);
		breastModelActor.GetProperty().SetSpecular(0.80);
		breastModelActor.GetProperty().SetSpecularColor( 1.0, 1.0, 1.0);
		breastModelActor.GetProperty().SetSpecularPower(20);	
		// Back faces use a separate property with MODEL_BACKCOLOR at the same opacity, since
		// culling is off and the inside is visible through the translucent front.
		breastModelActor.SetBackfaceProperty(new vtkProperty());
		breastModelActor.GetBackfaceProperty().SetColor(MODEL_BACKCOLOR);
		breastModelActor.GetBackfaceProperty().SetOpacity(MODEL_OPACITY);
		
		// Computed only here, so an axilla position set later does not change breastBound until
		// the model is built again.
		breastBound= calcBreastBound();
		return true;
	}
	
	public vtkProp3D getBreastModelActor() {
		// The actor object always exists; null here means no model has been loaded.
		if (modelBreast.GetNumberOfPoints()==0) return null;
		return breastModelActor;
	}
	
	//실좌표
	public double[] getBreastBound() {
		return breastBound;
	}
	
	protected double[] calcBreastBound() {
		vtkActor modelactor= (vtkActor)getBreastModelActor();
		if (modelactor==null) {
			modelactor= (vtkActor)getBreastModelActor();
			if (modelactor==null) {
				log.trace("getBreastBound : modelActor is null");
				return null;
			}
		}
		vtkPolyDataMapper modelmapper= (vtkPolyDataMapper)modelactor.GetMapper();
		if (modelmapper==null) {
			log.trace("getBreastBound : modelMapper is null");
			return null;
		}
		// The mapper's input is the transformed, cleaned polydata with normals, so the bounds are
		// in volume coordinates.
		vtkPolyData modeldata= modelmapper.GetInput();
		if (modeldata==null) {
			log.trace("getBreastBound : model is null");
			return null;
		}
		double[] bounds = modeldata.GetBounds();
		// For RMLO the lower Z bound is raised to the axilla height; for LMLO the upper Z bound is
		// lowered to it; for AP the Y range is doubled upward. Example: y 10 to 50 becomes 10 to
		// 90.
		if (getSegKey().getType()==Enums.MGViewPosition.RMLO && axillaPos!=null) {
			if (bounds[4]<axillaPos[2]) {
				bounds[4]= axillaPos[2];
			}
		} else if (getSegKey().getType()==Enums.MGViewPosition.LMLO && axillaPos!=null) {
			if (axillaPos[2]<bounds[5]) {
				bounds[5]= axillaPos[2];
			}
		} else if (getSegKey().getType().isAP()) {
			bounds[3] += (bounds[3]-bounds[2]);
		}
		return bounds;
	}
	
	
	
	public boolean capture3D() {
		// Without a current item nothing is captured and false is returned.
		if (curItem==null) return false;
		return curItem.capture3D(getSegKey());
	}
	


	
	public vtkImageData getVolume() {
		LayoutViewModel3d vm= getLayoutViewModel();
		if (vm==null) return null;
		IFinalViewport ivp= vm.getIvpCur();
		// A volume exists only when the current viewport is a ViewportMpr3d.
		if (ivp instanceof ViewportMpr3d) {
			ViewportMpr3d vmpr= (ViewportMpr3d)ivp;
			return vmpr.getVolume();
		}
		return null;
	}
	public boolean autoCapture() {
		if (curItem==null) return false;
		vtkImageData vol= getVolume();
		if (vol==null) return false;
		double spacing[]= vol.GetSpacing();
		double center[]= curItem.getCenter();
		//Mas3D zy, xy, xz 사이즈를 스케일링 해야한다.
		double resampleScale = vtk3DUtil.getResampleScale(spacing[0], spacing[1], spacing[2]);
		BufferedImage biX= applyMask(ViewportMpr.MPRPLANE.ZY, (int)Math.round(center[0]*resampleScale), vol);	//ZY이기 때문에 좌표가 X여야 한다.
		BufferedImage biY= applyMask(ViewportMpr.MPRPLANE.XZ, (int)Math.round(center[1]*resampleScale), vol);	//XZ
		BufferedImage biZ= applyMask(ViewportMpr.MPRPLANE.XY, (int)Math.round(center[2]*resampleScale), vol);	//XY
		

		//3D Image
		BufferedImage bi3D= Seg3DSet.getInstance().get3DPane(getSegKey()).capture();
		
		// Earlier automatic captures are cleared first, so calling this again replaces the four
		// images instead of adding more.
		curItem.getMass().clearCapture(Seg3DCaptured.CaptureType.automatic);
		curItem.getMass().addCapture("Sagittal", biZ, Seg3DCaptured.CaptureType.automatic);
		curItem.getMass().addCapture("Axial", biX, Seg3DCaptured.CaptureType.automatic);
		curItem.getMass().addCapture("Coronal", biY, Seg3DCaptured.CaptureType.automatic);
		curItem.getMass().addCapture("3D", bi3D, Seg3DCaptured.CaptureType.automatic);

		return true;
	}


	
	
	public JsonObject toJson() {
		JsonObject object= new JsonObject();
		object.addProperty("SegKey", key.toString());
		// NipplePos is always written; AxillaPos, BreastBound and CurItem only when set, and
		// CurItem is stored as a segID, not a list position.
		object.addProperty("NipplePos", vtk3DUtil.point3d2str(getNipplePos()));
		if (getAxillaPos()!=null) object.addProperty("AxillaPos", vtk3DUtil.point3d2str(getAxillaPos()));
		if (breastBound!=null) object.addProperty("BreastBound", vtk3DUtil.bound2str(breastBound));
		JsonArray array= new JsonArray();
		for (Seg3DItem item : items) {
			array.add(item.toJson());
		}
		object.add("Seg3DItems", array);
		if (curItem!=null) object.addProperty("CurItem", curItem.getSegID());
		return object;
	}
	public boolean fromJson(JsonObject data) {
		if (data==null) {
			log.trace("Seg3D fromJson : JsonObject is null");
			return false;
		}
		// clear() resets items, nipple and axilla first; a later false return leaves the items
		// read so far in place.
		clear();
		assert(getVolume()!=null);
		if (data.has("SegKey")) {
			// The key is replaced before the nipple is placed, so the rotation chosen in
			// setNipplePos follows the restored view type.
			key= SegKey.str2key(data.get("SegKey").getAsString());
		}
		if (data.has("NipplePos")) {
			String strNipplePos = data.get("NipplePos").getAsString();
			double[] nipplePos= vtk3DUtil.str2point3d(strNipplePos);
			if (nipplePos!=null && nipplePos.length>=3) setNipplePos(nipplePos, getVolume());
		}
		if (data.has("AxillaPos")) {
			String strAxillaPos = data.get("AxillaPos").getAsString();
			double[] axillaPos= vtk3DUtil.str2point3d(strAxillaPos);
			if (axillaPos!=null && axillaPos.length>=3) setAxillaPos(axillaPos);
		}
		if (data.has("BreastBound")) {
			String strBreastBound = data.get("BreastBound").getAsString();
			// The saved bound is used as is, not recomputed from the breast model.
			breastBound= vtk3DUtil.str2bound(strBreastBound);
		}
		if (data.has("Seg3DItems")) {
			JsonArray array= data.get("Seg3DItems").getAsJsonArray();
			for (int n=0; n<array.size(); n++) {
				// Each item is made through addNew so it gets a fresh ID and its actor joins the
				// pane, then it is filled from its JSON.
				Seg3DItem item= addNew();
				JsonObject itemData= array.get(n).getAsJsonObject();
				if (item.fromJson(itemData)==false) {
					log.trace("Seg3D fromJson : Seg3DItem fromJson failed");
					return false;
				}
			}
			// Selects the last item; the CurItem step below then decides the final selection.
			if (size()>0) setCurItem(getItem(size()-1), false);
		}
		if (data.has("CurItem")) {
			int curSegId= data.get("CurItem").getAsInt();
			Seg3DItem curitem= findItem(curSegId);
			// findItem gives null for an unknown ID, which clears the selection; without CurItem
			// the selection is cleared too.
			setCurItem_force(curitem);
		}
		else setCurItem_force(null);
		return true;
	}
	
	public boolean setZoomfit(ViewportMpr.MPRPLANE plane) {
		getBreastBound();
		// Always takes the layout without the breast model.
		return setZoomfit_no_breastmodel(plane);
	}
	
	//유방 모델의 범위에 맞춰서 스케일을 조절한다.
	protected boolean setZoomfit_breastmodel(ViewportMpr.MPRPLANE plane) {
		ViewportMpr3d vpmpr = Seg3DSet.getInstance().getViewportMpr(key);
		if (vpmpr==null) return false;
		Viewport vp= null;
		switch(plane) {
		case XY: vp= vpmpr.getVpXy(); break;
		case ZY: vp= vpmpr.getVpYz(); break;
		case XZ: vp= vpmpr.getVpZx(); break;
		default: return false;
		}
		if (vp==null) return false;
		
		
		// Expects breastBound to be set; its min and max corners are projected into the plane.
		double[] bBound= getBreastBound();
		// make Pt2d pair (top_left, bottom_right)
		double[] tl= { bBound[0], bBound[2], bBound[4] };
		double[] br= { bBound[1], bBound[3], bBound[5] };
		// The viewport is fit first, then the corners are converted to plane points and set as the
		// zoom area.
		vp.finalImpl_fit();
		Pt ptTopLeft= getDisplay().convert(tl, plane);
		Pt ptBottomRight= getDisplay().convert(br, plane);
		double zZoomRatioH= (ptBottomRight.y-ptTopLeft.y)/vp.getOrgH();
		double zZoomRatioW= (ptBottomRight.x-ptTopLeft.x)/vp.getOrgW();
		double zZoomRatio= Math.max(zZoomRatioH, zZoomRatioW);
		log.trace("setZoomfit({}) x {}~{} / {}, y {}~{} / {}", plane, ptTopLeft.x, ptBottomRight.x, vp.getDstW(), ptTopLeft.y, ptBottomRight.y, vp.getDstH());
		
		vp.setZoomArea(ptTopLeft.x, ptTopLeft.y, ptBottomRight.x-ptTopLeft.x, ptBottomRight.y-ptTopLeft.y);
		return false;
	}
	
	protected boolean setZoomfit_no_breastmodel(ViewportMpr.MPRPLANE plane) {
		ViewportMpr3d vpmpr = Seg3DSet.getInstance().getViewportMpr(key);
		if (vpmpr==null) return false;
		Viewport vp= null;
		switch(plane) {
		case XY: vp= vpmpr.getVpXy(); break;
		case ZY: vp= vpmpr.getVpYz(); break;
		case XZ: vp= vpmpr.getVpZx(); break;
		default: return false;
		}
		if (vp==null) return false;
		// Ratio of the target size to the original size per axis. Example: target 800x600,
		// original 400x500 gives H 1.2 and W 2.0, so the max is 2.0. XY uses the larger ratio, ZY
		// the width ratio and XZ the height ratio.
		double zZoomRatioH= vp.getDstH()/vp.getOrgH();
		double zZoomRatioW= vp.getDstW()/vp.getOrgW();
		double zZoomRatio= Math.max(zZoomRatioH, zZoomRatioW);
		// Pan is reset to the centered value before each case anchors the image to an edge or
		// corner.
		vp.setPan(0.0, 0.0);//중앙 ( = 상하좌우 대칭) 은 (0.0, 0.0) 값을 가진다.
		Enums.MGViewPosition type= getSegKey().getType();
		// The anchors mirror between the sides, e.g. XY sits at bottom right for RCC and bottom
		// left for LCC; a view type or plane not listed returns false after only resetting the
		// pan.
		switch(type) {
		case RCC: {
			switch(plane) {
			case XY: {
				vp.setZoomRate(zZoomRatio);
				vp.setPan(Pos.BOTTOM_RIGHT);
				return true;
			}case ZY: {
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			}case XZ: {
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.CENTER_RIGHT);
				return true;
			}
			}
		}break;
		case LCC: {
			switch(plane) {
			case XY: {
				vp.setZoomRate(zZoomRatio);
				vp.setPan(Pos.BOTTOM_LEFT);
				log.trace("plane {} zoom {} {}", plane, zZoomRatioW, zZoomRatioH);
				log.trace("current coordinate : {}", vp.toString());
				return true;
			}
			case ZY: {
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			}
			case XZ: {
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.CENTER_LEFT);
				return true;
			}
			}
		}break;
		case RMLO: {
			switch(plane) {
			case XY: {
				vp.setZoomRate(zZoomRatio);
				vp.setPan(Pos.TOP_RIGHT);
				return true;
			}case ZY: {
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_LEFT);
				return true;
			}case XZ: {
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.CENTER_RIGHT);
				return true;
			}
			}
		}break;
		case LMLO: {
			switch(plane) {
			case XY: {
				vp.setZoomRate(zZoomRatio);
				vp.setPan(Pos.TOP_LEFT);
				return true;
			}case ZY: {
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_LEFT);
				return true;
			}case XZ: {
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.TOP_LEFT);
				return true;
			}
			}
		}break;
		case RAP: {
			switch(plane) {
			case XY: {
				vp.setZoomRate(zZoomRatio);
				vp.setPan(Pos.BOTTOM_RIGHT);
				return true;
			}case ZY: {
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			}case XZ: {
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.CENTER);
				return true;
			}
			}
		}break;
		case LAP: {
			switch(plane) {
			case XY: {
				vp.setZoomRate(zZoomRatio);
				vp.setPan(Pos.BOTTOM_LEFT);
				return true;
			}case ZY: {
				vp.setZoomRate(zZoomRatioW);
				vp.setPan(Pos.BOTTOM_CENTER);
				return true;
			}case XZ: {
				vp.setZoomRate(zZoomRatioH);
				vp.setPan(Pos.CENTER);
				return true;
			}
			}
		}break;
		}
		
		return false;
	}
}
