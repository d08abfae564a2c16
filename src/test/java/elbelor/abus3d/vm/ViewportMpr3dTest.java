/*
 * Builds a synthetic ultrasound sweep, runs it through ViewportMpr3d's resampling, and checks the
 * resulting volume against the model coordinates used by the planes. The first test decodes the
 * frames, wraps each in a SeriesImageModel inside a StudyModel, and registers a Seg3D under the
 * viewport's key before createMpr. The assertions then read the resampled volume and that Seg3D.
 * The second test checks that two files sharing one key each add their frames to the study once.
 */
package elbelor.abus3d.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.abus3d.seg3d.Seg3D;
import elbelor.abus3d.seg3d.Seg3DSet;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.geom.Rc;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;
import elbelor.testutil.SyntheticAbus;
import elbelor.vm.ViewportMpr.MPRPLANE;
import elbelor.vtk.vtk3DUtil;

class ViewportMpr3dTest {
	@TempDir
	static File dir;

	@BeforeAll
	static void init() { DcmVtkLib.vtkgdcmLibInit(); }

	/**
	 * Seg3DSet is a process-wide singleton, so the Seg3Ds registered here are dropped before other
	 * test classes run.
	 */
	@AfterAll
	static void done() { Seg3DSet.getInstance().clearSeg3ds(); }

	@Test
	void createMprGivesIsotropicVolumeAndPlanesAgreeWithModel() throws Exception {
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(SyntheticAbus.make(dir, "R", "CC", true));
		DcmDataSet ds = lib.loadDataSet();
		StudyModel smo = new StudyModel();
		List<DicomImage> frames = lib.loadVideo(ds, Files.createTempDirectory(dir.toPath(), "v").toString(), false, null);
		int iin = 1;
		for (DicomImage fr : frames) {
			// Frames are numbered 1, 2, … in file order, so each frame's position in the study
			// matches its frame index.
			SeriesImageModel si = new SeriesImageModel("", "", "", 1, iin++, null, "");
			si.setDcmImg(fr);
			smo.getSis().add(si);
		}
		ViewportMpr3d vp = new ViewportMpr3d(smo, 0, 1, new Rc(0, 0, 100, 100), new Rc(0, 0, 100, 100), new Rc(0, 0, 100, 100), new Rc(0, 0, 100, 100));
		vp.updateFromDS(ds);
		// The Seg3D is registered under the viewport's own key before createMpr; the assertions
		// below then find the nipple, axilla and breast model on this same object.
		Seg3D seg = new Seg3D(vp.getSegKey());
		Seg3DSet.getInstance().set(seg);
		vp.createMpr(null);

		// 64 x 48 frames at 0.5 mm, 24 frames 1 mm apart -> 0.5 mm voxels, 64 x 48 x 47
		double s = SyntheticAbus.SPACING;
		// The 24 frames, 1 mm apart, span 23 mm; at 0.5 mm that is 46 steps, so there are 47 z
		// samples, and a scale of 2 voxels per millimetre.
		assertEquals(2.0, vp.getScale());
		assertArrayEquals(new int[] {64, 48, 47}, new int[] {vp.getXlen(), vp.getYlen(), vp.getZlen()});
		assertArrayEquals(new double[] {s, s, s}, vp.getVolume().GetSpacing());
		// private tags reached the Seg3D
		assertArrayEquals(SyntheticAbus.NIPPLE_MM, seg.getNipplePos(), 1e-6);
		assertArrayEquals(SyntheticAbus.AXILLA_MM, seg.getAxillaPos(), 1e-6);
		assertNotNull(seg.getBreastModelActor());

		// each plane through the lesion centre: the pixel modelToImage gives is dark, the corner is not
		double[] c = SyntheticAbus.LESION_MM;
		// Millimetres become voxel indices by dividing by the spacing and rounding.
		vp.setXpos((int)Math.round(c[0]/s)); vp.setYpos((int)Math.round(c[1]/s)); vp.setZpos((int)Math.round(c[2]/s));
		for (MPRPLANE pl : MPRPLANE.values()) {
			// Each plane is cut at the index along its normal: XY at z, ZY at x, and XZ at y.
			int pos = pl==MPRPLANE.XY ? vp.getZpos() : pl==MPRPLANE.ZY ? vp.getXpos() : vp.getYpos();
			BufferedImage bi = vtk3DUtil.vtkImageData2BufferedImage(vtk3DUtil.sliceImage(vp.getVolume(),
					vtk3DUtil.CreateSliceMatrix(vp.getSegKey().getType(), pl, pos, vp.getVolume())), vp.getVolume());
			double[] ij = vp.modelToImage(pl, c);
			// The low byte of the RGB value is the blue channel, which carries the intensity in a
			// grey slice.
			assertTrue((bi.getRGB((int)ij[0], (int)ij[1])&0xff) < 70, pl.name());
			assertTrue((bi.getRGB(1, 1)&0xff) > 90, pl.name());
			// Mapping back from image to model must return the lesion centre, so modelToImage and
			// imageToModel are inverses for every plane.
			assertArrayEquals(c, vp.imageToModel(pl, ij[0], ij[1]), 1e-9, pl.name());
		}
	}

	// a study with two files of one key: loadDcm adds each file's frames once
	@Test
	void loadDcmAddsEachFileOnce() throws Exception {
		// Both files get the same series UID and time, so they share one key while remaining two
		// files.
		File a = SyntheticAbus.make(dir, "R", "MLO", false, "SeriesInstanceUID", "2.25.77", "SeriesTime", "101700");
		File b = SyntheticAbus.make(dir, "R", "MLO", false, "SeriesInstanceUID", "2.25.77", "SeriesTime", "101700");
		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(a);
		LayoutViewModel3d lvm = new LayoutViewModel3d(null);
		lvm.setStudyModel(new StudyModel());
		lvm.getSmo().getLocalPaths().addAll(List.of(a.getAbsolutePath(), b.getAbsolutePath()));
		assertTrue(lvm.loadDcm(SyntheticAbus.key(lib.loadDataSet()), Enums.ImageSortType.none, Enums.MGSortType.none, null));
		// The count is twice the frames in one file: each file contributes its frames once, with
		// none duplicated.
		assertEquals(2 * SyntheticAbus.FRAMES, lvm.getSmo().getImgcnt());
	}
}
