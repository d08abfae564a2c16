/*
 * Tests vtk3DUtil helpers: the view-position mapping from laterality and view code, the string
 * forms of points and bounds, the resample scale, and slice and mask extraction on each MPR plane
 * with conversion to BufferedImage. The VTK native libraries are loaded once before all tests.
 */
package elbelor.vtk;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Enums.MGViewPosition;
import elbelor.dcm.DcmVtkLib;
import elbelor.vm.ViewportMpr.MPRPLANE;

import vtk.vtkImageData;
import vtk.vtkMatrix4x4;

class vtk3DUtilTest {
	@BeforeAll
	static void init() { DcmVtkLib.vtkgdcmLibInit(); }

	@Test
	void viewPosition() {
		// Only R or L combined with CC, MLO or AP map to a view; an empty side, an unknown code or
		// nulls give Undefined.
		assertEquals(MGViewPosition.RCC, vtk3DUtil.getmgViewPosition("R", "CC"));
		assertEquals(MGViewPosition.LMLO, vtk3DUtil.getmgViewPosition("L", "MLO"));
		assertEquals(MGViewPosition.RAP, vtk3DUtil.getmgViewPosition("R", "AP"));
		assertEquals(MGViewPosition.LAP, vtk3DUtil.getmgViewPosition("L", "AP"));
		assertEquals(MGViewPosition.Undefined, vtk3DUtil.getmgViewPosition("", "CC"));
		assertEquals(MGViewPosition.Undefined, vtk3DUtil.getmgViewPosition("R", "LM"));
		assertEquals(MGViewPosition.Undefined, vtk3DUtil.getmgViewPosition(null, null));
	}

	@Test
	void stringsAndScale() {
		double[] p = {1.5, -2.25, 1e-7};
		// The exact round trip, including 1e-7, shows that the string form keeps full double
		// precision.
		assertArrayEquals(p, vtk3DUtil.str2point3d(vtk3DUtil.point3d2str(p)));
		double[] b = {0, 10.5, 1, 2, -3, 4.125};
		assertArrayEquals(b, vtk3DUtil.str2bound(vtk3DUtil.bound2str(b)));
		// A null point becomes "" and then back to null; bounds need six numbers, so three give
		// null.
		assertEquals("", vtk3DUtil.point3d2str(null));
		assertNull(vtk3DUtil.str2point3d(vtk3DUtil.point3d2str(null)));
		assertNull(vtk3DUtil.str2point3d(null));
		assertNull(vtk3DUtil.str2bound("1,2,3"));
		// Both expected values equal 1 divided by the smallest argument: 1 / 0.5 = 2 and 1 / 0.25
		// = 4.
		assertEquals(2.0, vtk3DUtil.getResampleScale(0.5, 0.8, 1.0));
		assertEquals(4.0, vtk3DUtil.getResampleScale(1.0, 1.0, 0.25));
	}

	@Test
	void sliceAndMaskAgree() {
		// 6 x 5 x 4 volume, value = x*10; a mask voxel set at (4, 1, 2)
		vtkImageData vol = new vtkImageData(), mask = new vtkImageData();
		for (vtkImageData d : new vtkImageData[] {vol, mask}) {
			d.SetDimensions(6, 5, 4);
			d.SetSpacing(0.5, 0.5, 0.5);
			d.AllocateScalars(3, 1);	// VTK_UNSIGNED_CHAR
		}
		for (int z=0; z<4; z++) for (int y=0; y<5; y++) for (int x=0; x<6; x++) {
			vol.SetScalarComponentFromDouble(x, y, z, 0, x*10);
			mask.SetScalarComponentFromDouble(x, y, z, 0, x==4 && y==1 && z==2 ? 1 : 0);
		}
		// Expected image sizes per plane: XY is x by y, ZY is z by y, and XZ is x by z.
		int[][] size = {{6, 5}, {4, 5}, {6, 4}};	// XY, ZY, XZ
		for (MPRPLANE pl : MPRPLANE.values()) {
			// Each plane is cut through the marked voxel (4, 1, 2): XY at z = 2, ZY at x = 4, XZ
			// at y = 1.
			int pos = pl==MPRPLANE.XY ? 2 : pl==MPRPLANE.ZY ? 4 : 1;
			vtkMatrix4x4 m = vtk3DUtil.CreateSliceMatrix(MGViewPosition.RCC, pl, pos, vol);
			vtkImageData img = vtk3DUtil.sliceImage(vol, m);
			// The mask slice must have the same extent as the image slice so the two overlay pixel
			// for pixel.
			vtkImageData msk = vtk3DUtil.sliceMask(mask, vol, vtk3DUtil.CreateMaskMatrix(MGViewPosition.RCC, pl, pos, vol), Color.RED);
			assertArrayEquals(img.GetExtent(), msk.GetExtent(), pl.name());
			assertEquals(3, img.GetNumberOfScalarComponents());
			// The image slice has 3 components and the mask slice 4, the fourth being alpha.
			assertEquals(4, msk.GetNumberOfScalarComponents());
			BufferedImage bi = vtk3DUtil.vtkImageData2BufferedImage(msk, vol);
			assertEquals(size[pl.ordinal()][0], bi.getWidth(), pl.name());
			assertEquals(size[pl.ordinal()][1], bi.getHeight(), pl.name());
			// the marked voxel is red, everything else transparent (alpha 0)
			int ix = pl==MPRPLANE.ZY ? 2 : 4, iy = pl==MPRPLANE.XZ ? 2 : 1;
			// In-plane the voxel sits at column 4 and row 1, except in ZY where z = 2 is the
			// column and in XZ where z = 2 is the row.
			int set = 0;
			for (int y=0; y<bi.getHeight(); y++) for (int x=0; x<bi.getWidth(); x++) {
				double a = msk.GetScalarComponentAsDouble(x, y, 0, 3);
				// The marked pixel has alpha 255 and colour 0xff0000; every other pixel has alpha
				// 0.
				if (x==ix && y==iy) { assertEquals(255, a, pl.name()); assertEquals(0xff0000, bi.getRGB(x, y)&0xffffff); set++; }
				else assertEquals(0, a, pl.name()+" "+x+","+y);
			}
			assertEquals(1, set);
		}
		// grey mapping: x=5 (value 50, the maximum) is white, x=0 black, in the XY slice
		BufferedImage g = vtk3DUtil.vtkImageData2BufferedImage(vtk3DUtil.sliceImage(vol, vtk3DUtil.CreateSliceMatrix(MGViewPosition.RCC, MPRPLANE.XY, 0, vol)), vol);
		// The grey mapping uses vol's values, so 50 maps to white and 0 maps to black.
		assertEquals(0xffffff, g.getRGB(5, 3)&0xffffff);
		assertEquals(0, g.getRGB(0, 3)&0xffffff);
		// Position 9 lies outside the z range 0 to 3, so no slice is returned.
		assertNull(vtk3DUtil.sliceImage(vol, vtk3DUtil.CreateSliceMatrix(MGViewPosition.RCC, MPRPLANE.XY, 9, vol)));
	}
}
