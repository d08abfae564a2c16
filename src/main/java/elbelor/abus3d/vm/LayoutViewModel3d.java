/*
 * Keeps the viewing state for one 3D breast-ultrasound layout: one MPR layout cell on an anchor
 * pane, the viewports shown in it, and the annotation/measurement objects for the study. The usual
 * order is attachMprView, then loadDcm to turn the matching video DICOM files into series image
 * models on the study model, then loadMpr to build a ViewportMpr3d, and onLoadMpr to size it and
 * place it in its cell. Most lookups use only the first cell and the first viewport. The
 * annotation list is filled by a background thread in loadAms and read from the FX thread, so
 * iteration over it is done under the list's own lock.
 */
package elbelor.abus3d.vm;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

import elbelor.abus3d.ctr.Abus3DCtr;
import elbelor.ams.AmGlobal;
import elbelor.ams.AnnMea;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.fx.MyFxController;
import elbelor.geom.Rc;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.util.EtcUtil;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModelBase;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LayoutViewModel3d  extends LayoutViewModelBase 
{
	protected Logger						log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Single add, remove and clear calls are atomic on this synchronized wrapper, but iteration
	 * must hold the list's lock, as getAnnMea and releaseAms do.
	 */
	private List<AnnMea>					ams = Collections.synchronizedList(new ArrayList<AnnMea>());

	public LayoutViewModel3d(MyFxController ownerCtr) 
	{
		super(ownerCtr);
		// New layouts start in the quad MPR arrangement until changeMprCellType is called.
		this.setCellType(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD);
	}
	
	public void attachMprView(AnchorPane apn, StudyModel smo, String wkl, double x, double y, double w, double h)
	{
		// The base setup runs first so that apn, smo and wkl are in place before the cell attaches
		// to the pane.
		super.setupMprView(apn, smo, wkl);
		
		// Only one cell, with index 0, is ever created here; getLcCur and resizeRelocate rely on
		// it being at position 0 of lcs.
		IBaseLayoutCell		lc = new LayoutCellMpr3d(this, 0, this.cellType, false);
		lc.attach(apn, x, y, w, h);
		this.lcs.add(lc);
		
		((LayoutCellMpr3d)lc).setPlaneOrder(0, 1, 2, 3);
		this.attach();
	}
	
	@Override
	public boolean hasSrnVp(int srn)
	{
		// Linear scan of the viewports that stops at the first one with a matching series number;
		// false when there are no viewports.
		boolean res = false;
		Iterator<IFinalViewport> itr = this.ivps.iterator();
		while(itr.hasNext())
		{
			IFinalViewport ivp = itr.next();
			if(ivp.getSrn()==srn)
			{
				res=true;
				break;
			}
		}
		
		return res;
	}
	
	
	@Override
	protected void attach()
	{
		// The grid pane copies the host pane's position and preferred size before the base attach,
		// so both start with the same bounds.
		this.gridApn.setLayoutX(this.apn.getLayoutX());
		this.gridApn.setLayoutY(this.apn.getLayoutY());
		this.gridApn.setPrefWidth(this.apn.getPrefWidth());
		this.gridApn.setPrefHeight(this.apn.getPrefHeight());
		
		super.attach();
	}
	
	public void refreshAm()
	{
		this.resetAm();
	}
	
	public void changeMprCellType(LayoutCellMprBase.MPRCELL_TYPE celltype)
	{
		// The current layout is saved before switching to full view so that a later double-click
		// can restore it.
		if(celltype==LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL)
		{
			this.cellTypeBeforeFull = this.getCellType();
		}

		Iterator<IBaseLayoutCell> lcitr = this.lcs.iterator();
		while(lcitr.hasNext())
		{
			IBaseLayoutCell lc = lcitr.next();
			// Each cell is cast to LayoutCellMpr3d, so lcs must hold only cells of that type, or a
			// ClassCastException is thrown.
			LayoutCellMpr3d lcm = (LayoutCellMpr3d)lc;
			lcm.changeMprCellType(celltype);
		}
		
		this.cellType=celltype;
	}
	
	@Override
	public void detach()
	{
		// Only the 3D pane of the current (first) viewport is finalized and taken off the host
		// pane before the base class detaches.
		IFinalViewport ivp = this.getIvpCur();
		if(ivp instanceof ViewportMpr3d) 
		{
			log.trace("Remove 3dPane");
			((ViewportMpr3d)ivp).get3DPane().finalize();
			this.apn.getChildren().remove(((ViewportMpr3d)ivp).get3DPane());
		}

		super.detach();
	}
	
	@Override
	public IBaseLayoutCell getLcCur()
	{
		// Always the first cell, or null when no cell exists yet.
		IBaseLayoutCell lc = null;
		if(this.lcs.size() > 0)
		{
			lc = this.lcs.get(0);
		}
		
		return lc;
	}
	
	@Override
	public IFinalViewport getIvpCur() 
	{
		// Always the first viewport, or null when none has been created.
		IFinalViewport ivp = null;
		if(this.ivps.size() > 0)
		{
			ivp = this.ivps.get(0);
		}
		
		return ivp;
	}

	/**
	 * Returns false when there is no study model, when an exception occurs, or on the first
	 * matching file that is not a video DICOM. Returns true when the load is cancelled, but in
	 * that case listSi is never added to the study model.
	 */
	public Boolean loadDcm(SegKey key, Enums.ImageSortType sorttype, Enums.MGSortType mgsorttype, ProgressListener listener)
	{
		try
        {
            if(this.smo==null)
            {
				return false;
            } 
            
			// Existing viewports are cleared before loading.
			this.clearVps();
			
            List<String>			fpaths = this.smo.getLocalPaths();	//local path
            File					f;
            DcmVtkLib				dcmVtk;
            DcmDataSet        		ds;
            
            loadCntProp.set(0);
            // The progress total starts at the number of paths and is adjusted as files are
            // skipped or expand into frames. For example, with 3 paths where one does not match
            // the key and one is a 5-frame video, the total becomes 3 - 1 + 4 = 6.
            loadTotProp.set(fpaths.size());
            
            List<SeriesImageModel>  listSi	 = new ArrayList<SeriesImageModel>();
            List<String> listSopUid = new ArrayList<String>();
            int						fileNum = 0;
            List<DicomImage>		dcmImgs	= null;
            
    		String 					sopinstuid, srsinstuid, laterality, position;
    		Enums.MGViewPosition	mgViewPosition;
    		SegKey					curkey;
    		String  				stdinstuid;
    		String					srsdatetime;
    		String					refPhysicianName;
    		String					operator;
    		String					institutionName;
    		int						srn			= 0;
    		int						iin			= 0;
    		int						instanceNo	= 0;
            
            for(String fpath : fpaths) 
            {
            	loadCntProp.set(fileNum);
            	if(this.cancelFlag) {return true;}
            	
            	// Annotation files found among the study paths are counted as processed but are
            	// not loaded.
            	if(fpath.toLowerCase().endsWith(".ann")) {fileNum++; continue;}
            	
            	f = new File(fpath);
        		if(f.exists())
        		{
        			dcmVtk = new DcmVtkLib();
	                dcmVtk.setFile(f);
	                
	                if(dcmVtk.isValid()==true)
	                {
	        			ds   			= dcmVtk.loadDataSet();
	        			sopinstuid		= ds.findValue("SOPInstanceUID", "");
	        			laterality  	= ds.findValue("ImageLaterality", "");
	        			position    	= ds.findValue("ViewPosition", "");
	        			mgViewPosition  = vtk3DUtil.getmgViewPosition(laterality, position);
	        			
	        			srsinstuid  	= ds.findValue("SeriesInstanceUID", "NoValue");
	        			// If both series fields are missing, the value is " ", which isBlank
	        			// treats as blank, so the study date and time are used instead.
	        			srsdatetime 	= ds.findValue("SeriesDate", "") + " " + ds.findValue("SeriesTime", "");
	        			if(srsdatetime.isBlank()) {srsdatetime = ds.findValue("StudyDate", "") + " " + ds.findValue("StudyTime", "");}
	        			instanceNo  	= EtcUtil.safeCastInt(ds.findValue("InstanceNumber", "0"));
                        
	        			// A file is kept only when its view position, series UID, date-time and
	        			// instance number together equal the requested key.
	        			curkey = new SegKey(mgViewPosition, srsinstuid, srsdatetime, instanceNo);
	        			if(curkey.equals(key)==false) {fileNum++;loadTotProp.set(loadTotProp.get()-1); continue;}
	        			
	        			// skip duplicated SOP instances
	        			if(listSopUid.indexOf(sopinstuid) >= 0) {fileNum++;loadTotProp.set(loadTotProp.get()-1); continue;}
	        			listSopUid.add(sopinstuid);

	        			stdinstuid		= this.smo.getStdinstuid();
	        			refPhysicianName= ds.findValue("ReferringPhysicianName", "");
	        			operator		= ds.findValue("OperatorsName", "");
	        			institutionName	= ds.findValue("InstitutionName", "");
	        			
	        			srn  = EtcUtil.safeCastInt(ds.findValue("SeriesNumber", ""));
	        			iin  = EtcUtil.safeCastInt(ds.findValue("InstanceNumber", ""));

		                dcmImgs = null;
		                
		                boolean bLoadVideo = false;
		                // only video (MPEG) DICOM files are supported here
		                if(ds.IsVideoDicom()==false)
		                {
		                	if(listener!=null) {listener.failed("This is is no MammouS2 DICOM file. ( no MPEG )");}
		                	return false;
		                }
		                else
		                {
		                	bLoadVideo = true;
		                	// Each video file is unpacked into a new temporary directory, and each
		                	// decoded frame becomes one DicomImage.
		                	dcmImgs = dcmVtk.loadVideo(ds, 
		                						Files.createTempDirectory("video").toAbsolutePath().toString(), 
		                						true, 
		                						listener);
		                }
		                
		                if(dcmImgs==null) {fileNum++; continue;}
		                
		                // A file that yields n frames adds n - 1 to the total, because the file
		                // itself was already counted once.
		                if(dcmImgs.size() > 1) {loadTotProp.set(loadTotProp.get()+dcmImgs.size()-1);}
		                
		                for(DicomImage dcmImg : dcmImgs)
		                {
			        		// All frames of one file share the SOP instance UID and the file path.
			        		SeriesImageModel si			= new SeriesImageModel(
			        										stdinstuid,
			        										srsinstuid,
			        										sopinstuid,
			        										srn,
			        										iin,
			        										mgViewPosition,
			        										fpath);
			        		
			        		si.setDcmImg(dcmImg);
			        		si.setExternalPath(dcmVtk.getExternalPath());
			        		listSi.add(si);
			        		
			        		// each video frame gets its own instance number
			        		if(bLoadVideo) {iin+=1;}
		                }
		        		
		        		// These study-level fields are overwritten by each loaded file, so the
		        		// values from the last matching file remain.
		        		this.smo.setRefPhysicianName( refPhysicianName);
		        		this.smo.setOperatorName(     operator         );
		        		this.smo.setInstitutionName(  institutionName  );
		        		this.smo.setStudyDescription( ds.findValue("StudyDescription","") );
		        		this.smo.setSeriesDescription(ds.findValue("SeriesDescription","") );
		        		this.smo.setManufacturer(     ds.findValue("Manufacturer","") );
		        		this.smo.setManufacturerModelName(ds.findValue("ManufacturerModelName","") );		        		
	                }
        		}
        		
                if(fileNum % 100 == 0) {System.gc();}
                
                fileNum++;
                System.gc();
            }
            
	            //add siList to smo
	            this.sortStudyModelList(listSi, sorttype, mgsorttype);
	            
	            loadCntProp.set(0);
	            
	            for(SeriesImageModel si : listSi) {this.smo.getSis().add(si);}
	            
	            String str_cnt = String.format("image count : %d / loaded count : %d", this.smo.getImgcnt(), listSi.size());
	            // A mismatch between the study's expected image count and the number of loaded
	            // images is printed to standard error, not treated as a failure.
	            if(this.smo.getImgcnt()!= listSi.size())
	            {
	            	System.err.println(str_cnt);
	            }
	            else
	            {
	            	log.trace(str_cnt);
	            }
            
            System.gc();
        }
        catch(Exception e)
        {
            log.trace("load dicom : "+e.getMessage());
            e.printStackTrace();
            return false;
        }
		
		return true;
	}

	public boolean loadMpr(File file, 
			AnchorPane apn, 
			int srn, 
			SegKey key, 
			DcmDataSet dds, 
			AnchorPane mprViewPane, 
			ProgressListener lsnr)
	{
		// Returns true only when a new viewport was created and MPR creation was started. The
		// result of the creation arrives later through lsnr.
		if(this.smo==null) 
		{
			if(lsnr!=null) {lsnr.failed("StudyModel is empty");}
			return false;
		}
		
		Iterator<IFinalViewport> itr = this.ivps.iterator();
		IFinalViewport			 ivp	= null;
		boolean                  exist  = false;
		while(itr.hasNext())
		{
			ivp = itr.next();
			
			// A viewport already exists for this request when both its series number and its
			// SegKey match.
			if(ivp.getSrn() == srn && ivp.getSegKey().equals(key))
			{
				exist = true;
				break;
			}
		}
		
		if(!exist)
		{
			// The new viewport's number is its index in ivps, which onLoadMpr later uses to find
			// the cell that should show it.
			int			vpn	= this.ivps.size();
			ViewportMpr3d vp  = new ViewportMpr3d(this.smo, vpn, srn, 
								new Rc(0d, 0d, 100d, 100d), 
								new Rc(0d, 0d, 100d, 100d), 
								new Rc(0d, 0d, 100d, 100d), 
								new Rc(0d, 0d, 100d, 100d));
			// The viewport reads its settings from the data set before it is added to the list and
			// before MPR creation starts.
			vp.updateFromDS(dds);
			this.ivps.add(vp);
			
			// This adapter forwards each callback to lsnr when it is not null, adds an information
			// message at the start and logs the failure reason.
			vp.createMpr(new ProgressListener()
			{
				@Override
				public void beg() {if(lsnr!=null) {lsnr.beg();lsnr.information("Create MPR");}}
				@Override
				public boolean run(double cur) {if(lsnr!=null) {lsnr.run(cur);} return true;}
				@Override
				public void succeeded(Object result) {if(lsnr!=null) {lsnr.succeeded(result);}}
				@Override
				public void failed(String reason) {log.trace("create mpr failed : "+reason);if(lsnr!=null) {lsnr.failed(reason);}}
				@Override
				public void cancelled() {if(lsnr!=null) {lsnr.cancelled();}}
				@Override
				public void information(String message) {if(lsnr!=null) {lsnr.information(message);}}
			});
		}
		else
		{
			// When a matching viewport already exists, this path reports failure to lsnr and
			// returns false without creating a second one.
			if(lsnr!=null) {lsnr.failed("Viewport is empty");}
			return false;
		}
		
		return true;
	}
	
	public void onLoadMpr(ViewportMpr3d mprvp)
	{
		if(mprvp!=null)
		{
			if(this.apn!=null)
			{
				double w = this.apn.getPrefWidth();
				double h = this.apn.getPrefHeight();
				// The viewport is sized to the host pane's preferred size before it is assigned to
				// its cell.
				mprvp.finalImpl_resize(w, h, true);
			}
			
			int             vpn = mprvp.getVpn();
			IBaseLayoutCell lc  = this.getLc(vpn);
			// The true flag is passed on to the cell together with the viewport; the cell is
			// looked up by the viewport number assigned in loadMpr.
			if(lc!=null) {lc.setIvp(mprvp, true);}
		}

		// Redraws the current cell even when mprvp is null.
		this.updateVpCur();
	}
	
	@Override
	public void resizeVps()
	{
		double					w;
		double					h;
		
		// Every viewport is sized to the host pane's preferred size, not to the grid pane's
		// bounds.
		w = this.apn.getPrefWidth();
		h = this.apn.getPrefHeight();
		
		Iterator<IFinalViewport> ivpitr = this.ivps.iterator();
		
		while(ivpitr.hasNext())
		{
			IFinalViewport vp = ivpitr.next();
			vp.finalImpl_resize(w, h, false);
		}
	}
	
	@Override
	protected void onDrawGrid(List<Node> listNode, double cw, double ch)
	{
	}
	
	public void resizeRelocate(double x, double y, double w, double h)
	{
		// Nothing changes when the position and size are the same as the grid pane's current
		// bounds, which avoids a redraw.
		if(this.gridApn.getLayoutX()==x 
		&& this.gridApn.getLayoutY()==y 
		&& this.gridApn.getPrefWidth() ==w 
		&& this.gridApn.getPrefHeight()==h)
		{
			return;
		}
		
		// Viewports are resized from the host pane before the grid pane receives its new bounds.
		this.resizeVps();
		
		if(this.lcs.size() > 0)
		{
			this.lcs.get(0).resizeRelocate(x, y, w, h);
		}
		
		this.gridApn.setLayoutX(x);
		this.gridApn.setLayoutY(y);
		this.gridApn.setPrefWidth(w);
		this.gridApn.setPrefHeight(h);
		this.gridApn.redraw();
	}
	
	@Override
	protected void onMouseUp(MouseEvent e)
	{
	}

	
	@Override
	protected void onMouseDblClick(MouseEvent e)
	{
		log.trace("onMouseDblClick");
		IBaseLayoutCell lc = this.getLcCur();
		// The layout toggle runs before the cell sees the event.
		this.onMouseDblClick_ToggleFull(lc);
		if(lc!=null) {lc.onMouseDblClick(e);}
	}
	
	protected void onMouseDblClick_ToggleFull(IBaseLayoutCell lc)
	{
		// Assumes the owner controller is an Abus3DCtr, because the cast would otherwise fail. The
		// toggle goes through the controller's combobox instead of calling changeMprCellType
		// directly.
		if(lc!=null && lc.getClass() == LayoutCellMpr3d.class && this.ownerCtr!=null)
		{
			Abus3DCtr ctr3d = (Abus3DCtr)this.ownerCtr;
			if(ctr3d!=null)
			{
				if(this.getCellType() == LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL)
				{
					// When in full view with no saved layout, the double-click does not change the
					// layout.
					if(this.cellTypeBeforeFull!=null)
					{
						ctr3d.changeLayoutCombobox_force(this.cellTypeBeforeFull);	
					}
				}
				else
				{
					ctr3d.changeLayoutCombobox_force(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL);
				}
			}
		}
		
		// clear temporary AnnMea objects
		AmGlobal		amg = AmGlobal.getInstance();
		// Temporary and pre-created annotation objects are cleared on every double-click, even
		// when no toggle happened.
		amg.tempObjClear();
		amg.preCreateObjClear();
	}
	
	public AnnMea getAnnMea(IFinalViewport ivp)
	{
		if(ivp==null) {return null;}
		AnnMea 	am  = null;

		// Matches on series and image number only and returns the first match. The viewport's
		// plane and key are not compared.
		int srn = ivp.getSrn();
		int inn = ivp.getIin();
		
		AnnMea			tmp;
		// The loader thread adds to the list, so it is iterated under its lock.
		synchronized(this.ams) {
			Iterator<AnnMea>itr = this.ams.iterator();
			while(itr.hasNext())
			{
				tmp=itr.next();
				if(tmp.getSrn()==srn && tmp.getIin()==inn)
				{
					am  = tmp;
					break;
				}
			}
		}
		
		return am;
	}
	
	public DcmDataSet getCurrentDs()
	{
		IFinalViewport ivp = this.getIvpCur();
		// Returns the data set of the current image in the first viewport.
		return ivp!=null ? ivp.getCurrentSi().getDs() : null;
	}


	public IFinalViewport findIvpBySOPInstUid(String sopInstUid)
	{
		//find the series image model by sopinstuid
		SeriesImageModel curSim	=  null;
		// Requires smo to be set. The SOP UID comparison ignores case.
		List<SeriesImageModel> 	sims	=  smo.getSis().getSims(); 

		for(SeriesImageModel sim : sims)
		{
			if(sim.getSopinstuid().compareToIgnoreCase(sopInstUid)==0)
			{
				curSim = sim;
				break;
			} 
		}
		
		if(curSim==null) {return null;}
		
		IFinalViewport findIvp = null;
		
		Iterator<IFinalViewport> ivpitr = this.ivps.iterator();
		while(ivpitr.hasNext())
		{
			IFinalViewport ivp = ivpitr.next();
			// The viewport is matched through the found image's series number and image number,
			// not through the UID itself.
			if(ivp.getSrn()==curSim.getSrsno() && ivp.getIin()==curSim.getImgno())
			{
				findIvp = ivp;
				break;
			}
		}

		return findIvp;
	}
	
	
	public void updateVpCur()
	{
		IBaseLayoutCell lc = this.getLcCur();
		if(lc!=null) {lc.draw(true);}
	}
	
	//AnnObj Util
	@Override
	public List<AnnMea> getAms()
	{
		return this.ams;
	}
	
	@Override
	public void releaseAms()
	{
		synchronized(this.ams) {
			// Each object's contents are removed before the list is cleared, inside one lock, so
			// the loader thread cannot add objects in between.
			Iterator<AnnMea> itr = this.ams.iterator();
			while(itr.hasNext())
			{
				AnnMea am = itr.next();
				am.delAll();
			}
			this.ams.clear();
		}
	}
	
	@Override
	public void addAm(AnnMea am)
	{
		this.ams.add(am);
	}
	
	@Override
	public void delAm(AnnMea am)
	{
		this.ams.remove(am);
	}
	
	public void loadAms()
	{
		// Only starts a load when the list is empty, so a second call while objects exist does
		// nothing.
		if(this.ams.isEmpty())
		{
			Thread tr = new Thread(new Runnable() 
			{
				@Override
				public void run() 
				{
					ams.clear();
					
					log.trace(String.format("LayoutViewModel loadAms smo.getStdinstuid(): %s", smo.getStdinstuid()));
					
					String   localamdir = "";
					// If creating the temporary directory fails, the error is printed and the
					// loader is still called.
					try {localamdir = Files.createTempDirectory("ams").toAbsolutePath().toString();} catch (IOException e) {e.printStackTrace();}
					
					List<AnnMea> loads = AmGlobal.loadAms_legacy_imp(wkl, smo.getStdinstuid(), localamdir);
					if(!loads.isEmpty()) {ams.addAll(loads);}
					// resetAm is run on the FX thread because it is called from the background
					// loader thread.
					Platform.runLater(()-> resetAm());
				}
			});
			
			// A daemon thread does not keep the JVM alive if the application exits during loading.
			tr.setDaemon(true);
			tr.start();
		}
	}
	
	@Override
	public AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE pln, SegKey segKey)
	{
		// Returns the first object matching series number, image number and plane. The segKey
		// argument is not used in the match.
		Iterator<AnnMea> itr = this.ams.iterator();
		
		AnnMea am;
		while(itr.hasNext())
		{
			am = itr.next();
			if(am.getSrn()==srn && am.getIin()==iin && am.getPln()==pln) {return am;}
		}
		
		return null;
	}
}
