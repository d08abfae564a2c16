package elbelor.abus3d.vm;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

import elbelor.abus3d.GlobalVariables;
import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.etc.ProgressListener;
import elbelor.geom.Rc;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.util.EtcUtil;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkCamera;
import vtk.vtkColorTransferFunction;
import vtk.vtkFixedPointVolumeRayCastMapper;
import vtk.vtkImageData;
import vtk.vtkImageResample;
import vtk.vtkPiecewiseFunction;
import vtk.vtkProp3D;
import vtk.vtkTextActor;
import vtk.vtkUnsignedCharArray;
import vtk.vtkVolume;
import vtk.vtkVolumeProperty;

/**
 * One ABUS sweep as an isotropic volume: three MPR planes (one Viewport each) and the 3D pane.
 * Section positions (xpos, ypos, zpos) are voxel indices of the resampled volume; world
 * coordinates are mm from the volume origin (index = mm * getScale()).
 */
public class ViewportMpr3d extends ViewportMpr {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private int iin = 0;
	private SegKey segKey = SegKey.EMPTY;
	private DcmDataSet ds = null;
	private double pixelSpacingX = 1.0, pixelSpacingY = 1.0, sliceThickness = 1.0;
	private vtkImageData volume = null;
	private int xpos = 0, ypos = 0, zpos = 0;
	private Viewport vpXy = new Viewport(), vpYz = new Viewport(), vpZx = new Viewport();
	private MyFxVtkPane pane3d = new MyFxVtkPane();
	private vtkVolume volumeActor = null;
	private vtkTextActor overlayActor = null;
	private vtkProp3D modelActor = null;

	public ViewportMpr3d(StudyModel smo, int vpn, int srn, Rc rcXy, Rc rcYz, Rc rcZx, Rc rc3d) {
		super(smo, vpn, srn);
		// the 3D view looks along +z with y down, so x and y run as in the XY plane image
		vtkCamera cam = pane3d.getRenderer().GetActiveCamera();
		cam.SetPosition(0, 0, -1);
		cam.SetFocalPoint(0, 0, 0);
		cam.SetViewUp(0, -1, 0);
	}

	/** Reads the key (as Abus3DCtr.OpenFile builds it), the instance number and the spacings. */
	public void updateFromDS(DcmDataSet dds) {
		if (dds==null) return;
		ds = dds;
		String srsdatetime = dds.findValue("SeriesDate", "") + " " + dds.findValue("SeriesTime", "");
		if (srsdatetime.isBlank()) srsdatetime = dds.findValue("StudyDate", "") + " " + dds.findValue("StudyTime", "");
		int instanceNo = EtcUtil.safeCastInt(dds.findValue("InstanceNumber", "0"));
		segKey = new SegKey(vtk3DUtil.getmgViewPosition(dds.findValue("ImageLaterality", ""), dds.findValue("ViewPosition", "")),
				dds.findValue("SeriesInstanceUID", "NoValue"), srsdatetime, instanceNo);
		iin = instanceNo;
		// PixelSpacing is "row\column": row spacing along y, column spacing along x
		String[] ps = dds.findValue("PixelSpacing", "").split("\\\\");
		if (ps.length==2) {
			pixelSpacingY = positive(EtcUtil.safeCastDbl(ps[0]));
			pixelSpacingX = positive(EtcUtil.safeCastDbl(ps[1]));
		}
		sliceThickness = positive(EtcUtil.safeCastDbl(dds.findValue("SliceThickness", "")));
	}

	private static double positive(double v) { return v>0 ? v : 1.0; }

	/** Stacks the frames (x = column, y = row, z = frame) and resamples them to isotropic voxels of the smallest spacing. Synchronous. */
	public void createMpr(ProgressListener l) {
		if (l!=null) l.beg();
		List<SeriesImageModel> sims = smo==null ? null : smo.getSis().getSims();
		if (sims==null || sims.isEmpty() || sims.get(0).getDcmImg()==null || sims.get(0).getDcmImg().getImage()==null) {
			if (l!=null) l.failed("No frames to build the volume");
			return;
		}
		try {
			BufferedImage first = sims.get(0).getDcmImg().getImage();
			int w = first.getWidth(), h = first.getHeight(), n = sims.size();
			byte[] vox = new byte[w*h*n];
			for (int k=0; k<n; k++) {
				BufferedImage bi = sims.get(k).getDcmImg()==null ? null : sims.get(k).getDcmImg().getImage();
				if (bi!=null) System.arraycopy(grey(bi, w, h), 0, vox, k*w*h, w*h);
				if (l!=null && k%10==0) l.run(0.7*k/n);
			}
			vtkUnsignedCharArray arr = new vtkUnsignedCharArray();
			arr.SetJavaArray(vox);
			vtkImageData raw = new vtkImageData();
			raw.SetDimensions(w, h, n);
			raw.SetSpacing(pixelSpacingX, pixelSpacingY, sliceThickness);
			raw.SetOrigin(0, 0, 0);
			raw.GetPointData().SetScalars(arr);

			double s = 1.0/getScaleOf(pixelSpacingX, pixelSpacingY, sliceThickness);
			vtkImageResample rs = new vtkImageResample();
			rs.SetInputData(raw);
			for (int a=0; a<3; a++) rs.SetAxisOutputSpacing(a, s);
			rs.SetInterpolationModeToLinear();
			rs.Update();
			vtkImageData vol = new vtkImageData();
			vol.DeepCopy(rs.GetOutput());
			vol.SetOrigin(0, 0, 0);
			volume = vol;
			if (l!=null) l.run(0.9);
			xpos = getXlen()/2; ypos = getYlen()/2; zpos = getZlen()/2;
			log.trace("createMpr {} : {}x{}x{} -> {}x{}x{} spacing {}", segKey, w, h, n, getXlen(), getYlen(), getZlen(), s);

			Optional<Seg3D> seg = Seg3DSet.getInstance().get(segKey);
			if (seg.isPresent()) readMammuS2PrivateTags(seg.get());
			if (l!=null) { l.run(1.0); l.succeeded(volume); }
		} catch (Exception e) {
			log.trace("createMpr : " + e.getMessage());
			if (l!=null) l.failed("Create MPR failed : " + e.getMessage());
		}
	}

	private static double getScaleOf(double sx, double sy, double sz) { return vtk3DUtil.getResampleScale(sx, sy, sz); }

	// 8-bit grey pixels of a frame, w x h, row 0 at the top
	private static byte[] grey(BufferedImage bi, int w, int h) {
		if (bi.getType()!=BufferedImage.TYPE_BYTE_GRAY || bi.getWidth()!=w || bi.getHeight()!=h) {
			BufferedImage g = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			Graphics2D g2 = g.createGraphics();
			g2.drawImage(bi, 0, 0, w, h, null);
			g2.dispose();
			bi = g;
		}
		return ((DataBufferByte)bi.getRaster().getDataBuffer()).getData();
	}

	/** Nipple, axilla and breast surface from the MammouS2 private tags (see README); absent tags leave them unset. */
	public void readMammuS2PrivateTags(Seg3D s) {
		if (s==null || ds==null || volume==null) return;
		double[] nipple = vtk3DUtil.str2point3d(ds.findPrivateValue(0x0029, DcmDataSet.MAMMOUS_CREATOR, 0x10, "").replace('\\', ','));
		if (nipple!=null) s.setNipplePos(nipple, volume);
		double[] axilla = vtk3DUtil.str2point3d(ds.findPrivateValue(0x0029, DcmDataSet.MAMMOUS_CREATOR, 0x11, "").replace('\\', ','));
		if (axilla!=null) s.setAxillaPos(axilla);
		byte[] stl = ds.findPrivateBytes(0x0029, DcmDataSet.MAMMOUS_CREATOR, 0x12);
		if (stl!=null && stl.length>84) {
			try {
				File f = File.createTempFile("breast", ".stl");
				f.deleteOnExit();
				Files.write(f.toPath(), stl);
				s.setBreastModel(f.getAbsolutePath(), volume.GetCenter());
			} catch (Exception e) {
				log.trace("readMammuS2PrivateTags : " + e.getMessage());
			}
		}
	}

	private Optional<Seg3D> seg3d() { return Seg3DSet.getInstance().get(segKey); }

	public MyFxVtkPane get3DPane() { return pane3d; }

	public void attachVolumeActor() {
		if (volume==null) return;
		if (volumeActor==null) {
			vtkFixedPointVolumeRayCastMapper mapper = new vtkFixedPointVolumeRayCastMapper();
			mapper.SetInputData(volume);
			vtkPiecewiseFunction opacity = new vtkPiecewiseFunction();
			opacity.AddPoint(0, 0.0);
			opacity.AddPoint(60, 0.0);
			opacity.AddPoint(255, 0.12);
			vtkColorTransferFunction color = new vtkColorTransferFunction();
			color.AddRGBPoint(0, 0, 0, 0);
			color.AddRGBPoint(255, 1, 1, 1);
			vtkVolumeProperty prop = new vtkVolumeProperty();
			prop.SetScalarOpacity(opacity);
			prop.SetColor(color);
			prop.SetInterpolationTypeToLinear();
			volumeActor = new vtkVolume();
			volumeActor.SetMapper(mapper);
			volumeActor.SetProperty(prop);
			volumeActor.PickableOff();
		}
		pane3d.addSubActor(volumeActor);
	}
	public void detachVolumeActor() { if (volumeActor!=null) pane3d.removeSubActor(volumeActor); }

	public void attachModelActor() {
		detachModelActor();
		modelActor = seg3d().map(Seg3D::getBreastModelActor).orElse(null);
		if (modelActor!=null) pane3d.addSubActor(modelActor);
	}
	public void detachModelActor() {
		if (modelActor!=null) pane3d.removeSubActor(modelActor);
		modelActor = null;
	}

	public void attach3DCursorActor() {
		seg3d().ifPresent(s -> {
			if (volume!=null) s.getCursor().SetModelBounds(volume.GetBounds());
			pane3d.addSubActor(s.getCursorActor());
		});
	}
	public void detach3DCursorActor() { seg3d().ifPresent(s -> pane3d.removeSubActor(s.getCursorActor())); }

	public void attachNippleActor() { seg3d().ifPresent(s -> pane3d.addSubActor(s.getNippleActor())); }
	public void detachNippleActor() { seg3d().ifPresent(s -> pane3d.removeSubActor(s.getNippleActor())); }

	/** The application's overlay text (patient and view) in the upper left corner. */
	public void attachOverlayActor() {
		pane3d.clearOverlayTextActor();
		overlayActor = new vtkTextActor();
		overlayActor.SetInput(GlobalVariables.getInstance().getOverlayText().getText(smo, segKey));
		overlayActor.GetTextProperty().SetFontSize(12);
		overlayActor.GetTextProperty().SetColor(1, 1, 1);
		overlayActor.GetTextProperty().SetVerticalJustificationToTop();
		overlayActor.GetPositionCoordinate().SetCoordinateSystemToNormalizedViewport();
		overlayActor.GetPositionCoordinate().SetValue(0.02, 0.98);
		pane3d.addOverlayTextActor(overlayActor);
	}
	public void detachOverlayActor() { pane3d.clearOverlayTextActor(); }

	/** Zoom-fits every plane as Seg3D.setZoomfit says for the view type, then redraws the cell. */
	public void Abus3dFit() {
		seg3d().ifPresent(s -> {
			for (MPRPLANE p : MPRPLANE.values()) s.setZoomfit(p);
		});
		LayoutCellMpr3d lc = Seg3DSet.getInstance().getLayoutCellMpr(segKey);
		if (lc!=null) lc.draw(true);
	}

	public vtkImageData getVolume() { return volume; }
	public int getXlen() { return volume==null ? 0 : volume.GetDimensions()[0]; }
	public int getYlen() { return volume==null ? 0 : volume.GetDimensions()[1]; }
	public int getZlen() { return volume==null ? 0 : volume.GetDimensions()[2]; }
	public double getPixelSpacingX() { return pixelSpacingX; }
	public double getPixelSpacingY() { return pixelSpacingY; }
	public double getSliceThickness() { return sliceThickness; }
	public void setXpos(int x) { xpos = x; }
	public void setYpos(int y) { ypos = y; }
	public void setZpos(int z) { zpos = z; }
	public int getXpos() { return xpos; }
	public int getYpos() { return ypos; }
	public int getZpos() { return zpos; }
	/** voxel index per mm of the resampled volume */
	public double getScale() { return getScaleOf(pixelSpacingX, pixelSpacingY, sliceThickness); }
	public Viewport getVpXy() { return vpXy; }
	public Viewport getVpYz() { return vpYz; }
	public Viewport getVpZx() { return vpZx; }

	/** Pixel (ix, iy) of the plane's slice image at the current section to world mm {x, y, z} (layout of vtk3DUtil). */
	public double[] imageToModel(MPRPLANE pln, double ix, double iy) {
		double s = 1.0/getScale();
		switch (pln) {
		case ZY: return new double[] {xpos*s, iy*s, ix*s};
		case XZ: return new double[] {ix*s, ypos*s, iy*s};
		default: return new double[] {ix*s, iy*s, zpos*s};
		}
	}

	/** World mm {x, y, z} to pixel {ix, iy} of the plane's slice image. */
	public double[] modelToImage(MPRPLANE pln, double[] xyz) {
		double k = getScale();
		switch (pln) {
		case ZY: return new double[] {xyz[2]*k, xyz[1]*k};
		case XZ: return new double[] {xyz[0]*k, xyz[2]*k};
		default: return new double[] {xyz[0]*k, xyz[1]*k};
		}
	}

	@Override
	public int getIin() { return iin; }
	@Override
	public SegKey getSegKey() { return segKey; }

	/** The frame nearest to the current z section. */
	@Override
	public SeriesImageModel getCurrentSi() {
		if (smo==null || smo.getSis().getSims().isEmpty()) return null;
		List<SeriesImageModel> sims = smo.getSis().getSims();
		int k = (int)Math.round(zpos/getScale()/sliceThickness);
		return sims.get(Math.max(0, Math.min(sims.size()-1, k)));
	}

	@Override
	/** Gives each plane its image size and, on the first sizing (b), a quad slot of w x h until the cell lays it out. */
	public void finalImpl_resize(double w, double h, boolean b) {
		vpXy.setOrgSize(getXlen(), getYlen());
		vpYz.setOrgSize(getZlen(), getYlen());
		vpZx.setOrgSize(getXlen(), getZlen());
		if (!b || w<=0 || h<=0) return;
		for (Viewport v : new Viewport[] {vpXy, vpYz, vpZx}) {
			v.setDstSize(w/2, h/2);
			v.finalImpl_fit();
		}
	}

	@Override
	public void finalImpl_fit() {
		vpXy.finalImpl_fit();
		vpYz.finalImpl_fit();
		vpZx.finalImpl_fit();
	}
}
