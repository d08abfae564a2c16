package elbelor.vtk;

import java.awt.image.BufferedImage;

import javafx.scene.paint.Color;

import elbelor.cmn.Enums;
import elbelor.vm.ViewportMpr;

import vtk.vtkImageData;
import vtk.vtkImageMapToColors;
import vtk.vtkImageReslice;
import vtk.vtkLookupTable;
import vtk.vtkMatrix4x4;
import vtk.vtkUnsignedCharArray;

/**
 * Static VTK helpers of the MPR view.
 * Slice layout (fixed here, ViewportMpr3d.imageToModel/modelToImage follow it): pixel (ix, iy) of a
 * plane image, row 0 at the top, is voxel XY (ix, iy, pos), ZY (pos, iy, ix), XZ (ix, pos, iy)
 * of the resampled volume; so XY shows a frame as recorded.
 */
public class vtk3DUtil {

	public static Enums.MGViewPosition getmgViewPosition(String laterality, String viewPosition) {
		String lat = laterality==null ? "" : laterality.trim().toUpperCase();
		String pos = viewPosition==null ? "" : viewPosition.trim().toUpperCase();
		boolean r = lat.startsWith("R"), l = lat.startsWith("L");
		if (!r && !l) return Enums.MGViewPosition.Undefined;
		switch (pos) {
		case "CC": return r ? Enums.MGViewPosition.RCC : Enums.MGViewPosition.LCC;
		case "MLO": return r ? Enums.MGViewPosition.RMLO : Enums.MGViewPosition.LMLO;
		case "AP": return r ? Enums.MGViewPosition.RAP : Enums.MGViewPosition.LAP;
		default: return Enums.MGViewPosition.Undefined;
		}
	}

	/** Reslice axes: column 0 = image x, column 1 = image y, column 3 = slice origin (mm). */
	public static vtkMatrix4x4 CreateSliceMatrix(Enums.MGViewPosition type, ViewportMpr.MPRPLANE plane, int pos, vtkImageData vol) {
		double s = vol.GetSpacing()[plane==ViewportMpr.MPRPLANE.ZY ? 0 : plane==ViewportMpr.MPRPLANE.XZ ? 1 : 2];
		double p = pos*s;
		double[] e;
		switch (plane) {
		case ZY: e = new double[] {0,0,1,p, 0,1,0,0, 1,0,0,0, 0,0,0,1}; break;
		case XZ: e = new double[] {1,0,0,0, 0,0,1,p, 0,1,0,0, 0,0,0,1}; break;
		default: e = new double[] {1,0,0,0, 0,1,0,0, 0,0,1,p, 0,0,0,1}; break;
		}
		vtkMatrix4x4 m = new vtkMatrix4x4();
		m.DeepCopy(e);
		return m;
	}

	/** The masks share the volume grid, so the mask axes are the slice axes. */
	public static vtkMatrix4x4 CreateMaskMatrix(Enums.MGViewPosition type, ViewportMpr.MPRPLANE plane, int pos, vtkImageData vol) {
		return CreateSliceMatrix(type, plane, pos, vol);
	}

	// volume axis (0,1,2) that column c of the axes points along
	private static int axisOf(vtkMatrix4x4 m, int c) {
		for (int a=0; a<3; a++) if (m.GetElement(a, c)!=0) return a;
		return c;
	}

	private static vtkImageData reslice(vtkImageData img, vtkImageData vol, vtkMatrix4x4 m, boolean nearest) {
		int[] dim = vol.GetDimensions();
		double[] sp = vol.GetSpacing();
		int ax = axisOf(m, 0), ay = axisOf(m, 1), az = axisOf(m, 2);
		double pos = m.GetElement(az, 3)/sp[az];
		if (pos < -0.5 || pos > dim[az]-0.5) return null;
		vtkImageReslice rs = new vtkImageReslice();
		rs.SetInputData(img);
		rs.SetResliceAxes(m);
		rs.SetOutputDimensionality(2);
		rs.SetOutputSpacing(sp[ax], sp[ay], 1.0);
		rs.SetOutputOrigin(0, 0, 0);
		rs.SetOutputExtent(0, dim[ax]-1, 0, dim[ay]-1, 0, 0);
		if (nearest) rs.SetInterpolationModeToNearestNeighbor(); else rs.SetInterpolationModeToLinear();
		rs.Update();
		return rs.GetOutput();
	}

	/** Grey slice as RGB unsigned char; the volume's scalar range maps plainly to 0..255. */
	public static vtkImageData sliceImage(vtkImageData vol, vtkMatrix4x4 m) {
		if (vol==null || m==null || vol.GetNumberOfPoints()==0) return null;
		vtkImageData sl = reslice(vol, vol, m, false);
		if (sl==null) return null;
		double[] rng = vol.GetScalarRange();
		vtkLookupTable lut = new vtkLookupTable();
		lut.SetTableRange(rng[0], rng[1]>rng[0] ? rng[1] : rng[0]+1);
		lut.SetSaturationRange(0, 0);
		lut.SetHueRange(0, 0);
		lut.SetValueRange(0, 1);
		lut.SetRampToLinear();
		lut.Build();
		return mapColors(sl, lut, 3);
	}

	/** Mask slice as RGBA of sliceImage's extent: the colour where the mask is set, alpha 0 elsewhere. */
	public static vtkImageData sliceMask(vtkImageData mask, vtkImageData vol, vtkMatrix4x4 m, Color c) {
		if (mask==null || vol==null || m==null || mask.GetNumberOfPoints()==0) return null;
		vtkImageData sl = reslice(mask, vol, m, true);
		if (sl==null) return null;
		if (c==null) c = Color.RED;
		vtkLookupTable lut = new vtkLookupTable();
		lut.SetNumberOfTableValues(2);
		lut.SetTableRange(0, 1);
		lut.SetTableValue(0, 0, 0, 0, 0);
		lut.SetTableValue(1, c.getRed(), c.getGreen(), c.getBlue(), 1);
		return mapColors(sl, lut, 4);
	}

	private static vtkImageData mapColors(vtkImageData sl, vtkLookupTable lut, int comps) {
		vtkImageMapToColors map = new vtkImageMapToColors();
		map.SetInputData(sl);
		map.SetLookupTable(lut);
		if (comps==3) map.SetOutputFormatToRGB(); else map.SetOutputFormatToRGBA();
		map.Update();
		return map.GetOutput();
	}

	/** Unsigned char image (1, 3 or 4 components) to an RGB BufferedImage; image row 0 (VTK y index 0) is the top row. */
	public static BufferedImage vtkImageData2BufferedImage(vtkImageData img, vtkImageData vol) {
		if (img==null || img.GetNumberOfPoints()==0) return null;
		int[] dim = img.GetDimensions();
		int w = dim[0], h = dim[1], nc = img.GetNumberOfScalarComponents();
		byte[] px = ((vtkUnsignedCharArray)img.GetPointData().GetScalars()).GetJavaArray();
		int[] rgb = new int[w*h];
		for (int i=0; i<w*h; i++) {
			int r = px[i*nc]&0xff;
			int g = nc>=3 ? px[i*nc+1]&0xff : r, b = nc>=3 ? px[i*nc+2]&0xff : r;
			rgb[i] = (r<<16)|(g<<8)|b;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, w, h, rgb, 0, w);
		return bi;
	}

	public static double getResampleScale(double sx, double sy, double sz) {
		return 1.0/Math.min(sx, Math.min(sy, sz));
	}

	private static String join(double[] v, int n) {
		if (v==null || v.length<n) return "";
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<n; i++) sb.append(i>0 ? "," : "").append(v[i]);
		return sb.toString();
	}

	private static double[] split(String s, int n) {
		if (s==null) return null;
		String[] t = s.split(",");
		if (t.length!=n) return null;
		double[] v = new double[n];
		try {
			for (int i=0; i<n; i++) v[i] = Double.parseDouble(t[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return v;
	}

	/** "x,y,z"; "" for null. */
	public static String point3d2str(double[] pt) { return join(pt, 3); }
	public static double[] str2point3d(String s) { return split(s, 3); }
	/** "xmin,xmax,ymin,ymax,zmin,zmax"; "" for null. */
	public static String bound2str(double[] b) { return join(b, 6); }
	public static double[] str2bound(String s) { return split(s, 6); }
}
