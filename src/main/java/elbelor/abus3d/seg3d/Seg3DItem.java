/*
 * Models one mass as an ellipsoid fitted to caliper lines given in millimetres. addLine or
 * fromJson fills the line list, and rebuild derives the centre, semi-axes and the long and short
 * lengths. build turns these into a VTK surface shown by the item's single actor and, when the
 * parent has a volume, into a 0/1 voxel mask on that volume's grid. After each fit, updateMass
 * pushes position and size text into the Mass3DModel row. The nipple calls build directly with a
 * fixed-radius sphere.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import elbelor.cmn.SegKey;
import elbelor.vtk.MyFxVtkPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkImageData;
import vtk.vtkImageEllipsoidSource;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkSphereSource;
import vtk.vtkTransform;
import vtk.vtkTransformPolyDataFilter;

/**
 * One mass of a Seg3D: the ellipsoid fitted to the caliper lines drawn on the MPR planes (world mm).
 * Items with a null parent are only grouping nodes of the report tree.
 */
public class Seg3DItem {
	protected Logger log = LoggerFactory.getLogger(getClass());

	Seg3D parent;
	int segID;
	String name;
	Color color;
	// each line {p0, p1}, each point {x,y,z} in mm
	List<double[][]> lines = new ArrayList<>();
	double[] center = new double[3];
	/**
	 * These are the longest and shortest line lengths, not the ellipsoid's semi-axes.
	 */
	double longAxis = 0, shortAxis = 0;
	vtkImageData mask = null;
	/**
	 * mask and segmentation stay null until a fit; isValid tests segmentation.
	 */
	vtkPolyData segmentation = null;
	vtkActor actor = new vtkActor();
	vtkPolyDataMapper mapper = new vtkPolyDataMapper();
	/**
	 * Null for parentless grouping items, so each use checks it first.
	 */
	Mass3DModel mass;

	// the ctor must not call back into the parent: Seg3D builds its nipple item while half-built
	public Seg3DItem(Seg3D parent, int segID, String name) {
		this.parent = parent;
		this.segID = segID;
		this.name = name;
		this.mass = parent == null ? null : new Mass3DModel(this);
		// An empty polydata keeps the actor renderable before any fit.
		mapper.SetInputData(new vtkPolyData());
		actor.SetMapper(mapper);
		// The hue steps 137.5 degrees per id so that neighbouring ids get far-apart colours; for
		// example, id 0 gives 200, id 1 gives 337.5 and id 2 gives 115.
		setSegmentationColor(Color.hsb((segID * 137.5 + 200) % 360, 0.8, 1.0));
	}

	public int getSegID() { return segID; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Seg3D getParent() { return parent; }
	@Override
	public String toString() { return name; }

	public boolean isValid() { return segmentation != null; }
	public Mass3DModel getMass() { return mass; }

	public Color getSegmentationColor() { return color; }
	public void setSegmentationColor(Color c) {
		color = c;
		actor.GetProperty().SetColor(c.getRed(), c.getGreen(), c.getBlue());
	}
	public vtkActor getSegmentationActor() { return actor; }
	public vtkPolyData getSegmentation() { return segmentation; }
	public vtkImageData getMask() { return mask; }

	public List<double[][]> getLines() { return lines; }
	public void addLine(double[] p0, double[] p1) {
		if (dist(p0, p1) == 0) return;	// a click is no line
		// The points are cloned, so later changes to the caller's arrays do not move the line.
		lines.add(new double[][] { p0.clone(), p1.clone() });
		rebuild();
	}

	/**
	 * Ellipsoid from the lines: centre = mean of the line midpoints, semi-axis per axis = half the largest
	 * extent a line reaches along it; an axis no line reaches takes the mean of the others.
	 */
	public void rebuild() {
		if (lines.isEmpty()) {
			center = new double[3]; longAxis = shortAxis = 0;
			mask = null; segmentation = null;
			mapper.SetInputData(new vtkPolyData());
			return;
		}
		double[] c = new double[3], r = new double[3];
		longAxis = 0; shortAxis = Double.MAX_VALUE;
		for (double[][] l : lines) {
			for (int a = 0; a < 3; a++) {
				// Adding each midpoint divided by the line count gives the mean. For example,
				// lines (0,0,0)-(10,0,0) and (5,2,0)-(5,8,0) have midpoints (5,0,0) and (5,5,0),
				// so the centre is (5,2.5,0).
				c[a] += (l[0][a] + l[1][a]) / 2 / lines.size();
				// For the example, r becomes 5 on x, 3 on y and 0 on z; the lengths 10 and 6
				// become the long and short axes.
				r[a] = Math.max(r[a], Math.abs(l[1][a] - l[0][a]) / 2);
			}
			longAxis = Math.max(longAxis, dist(l[0], l[1]));
			shortAxis = Math.min(shortAxis, dist(l[0], l[1]));
		}
		double sum = 0; int n = 0;
		for (double v : r) if (v > 0) { sum += v; n++; }
		// In the example, z gets (5+3)/2 = 4. If every extent is zero, Math.max keeps the divisor
		// at 1 and all radii stay 0.
		for (int a = 0; a < 3; a++) if (r[a] == 0) r[a] = sum / Math.max(n, 1);
		// Without a parent, build gets no volume and makes no mask.
		build(c, r, parent == null ? null : parent.getVolume());
		updateMass();
	}

	// surface into the one actor, mask on the volume grid
	protected void build(double[] c, double[] r, vtkImageData vol) {
		center = c;
		vtkSphereSource sphere = new vtkSphereSource();
		sphere.SetRadius(1.0);
		sphere.SetThetaResolution(32);
		sphere.SetPhiResolution(25);
		vtkTransform t = new vtkTransform();
		t.Translate(c);
		// The unit sphere is scaled per axis by the semi-axes and then moved to the centre, which
		// gives the ellipsoid.
		t.Scale(r);
		vtkTransformPolyDataFilter tf = new vtkTransformPolyDataFilter();
		tf.SetInputConnection(sphere.GetOutputPort());
		tf.SetTransform(t);
		tf.Update();
		segmentation = tf.GetOutput();
		mapper.SetInputData(segmentation);
		// The old mask is dropped first, so a missing or empty volume leaves mask null.
		mask = null;
		if (vol == null || vol.GetNumberOfPoints() == 0) return;
		double[] sp = vol.GetSpacing(), org = vol.GetOrigin();
		int[] ext = vol.GetExtent();
		vtkImageEllipsoidSource src = new vtkImageEllipsoidSource();
		src.SetWholeExtent(ext[0], ext[1], ext[2], ext[3], ext[4], ext[5]);
		// Centre and radii are converted from mm to voxel indices using origin and spacing; for
		// example, a centre x of 12 mm with origin 2 and spacing 0.5 gives index 20.
		src.SetCenter((c[0] - org[0]) / sp[0], (c[1] - org[1]) / sp[1], (c[2] - org[2]) / sp[2]);
		src.SetRadius(r[0] / sp[0], r[1] / sp[1], r[2] / sp[2]);
		src.SetInValue(1);
		src.SetOutValue(0);
		src.SetOutputScalarTypeToUnsignedChar();
		src.Update();
		mask = new vtkImageData();
		// Spacing and origin are set on the copy so that the mask lines up with the volume in mm.
		mask.ShallowCopy(src.GetOutput());
		mask.SetSpacing(sp);
		mask.SetOrigin(org);
	}

	// position and size of the report row follow the geometry
	void updateMass() {
		if (mass == null || parent == null) return;
		double[] bb = getBreastBound();
		// Each helper gets its own copy of the bound, so neither can change the parent's array.
		mass.getPosition().set(Seg3DPosStr.GetSimplePositionStr(parent.getSegKey().getType(), getCenter(), parent.getNipplePos(), bb == null ? null : bb.clone()));
		mass.rawPosition = Seg3DPosStr.GetPositionStr(parent.getSegKey().getType(), getCenter(), parent.getNipplePos(), bb == null ? null : bb.clone());
		// Long by short line length to one decimal; for example, 10 and 6 give "10.0 x 6.0".
		mass.getSizeAsMm_UserDefined().set(String.format("%.1f x %.1f", longAxis, shortAxis));
	}

	// the nipple: a small sphere; a sphere needs no rotation
	public void setNipplePosition(double[] pos, double[] rotDeg, vtkImageData vol) {
		double nr = Seg3DPosStr.nippleRadius;
		// build keeps the centre array it is given, hence the copy; lines and the mass row are
		// left untouched.
		build(pos.clone(), new double[] { nr, nr, nr }, vol);
	}

	public boolean capture3D(SegKey key) {
		MyFxVtkPane pane = Seg3DSet.getInstance().get3DPane(key);
		// Fails for grouping items, which have no mass, and when the sweep has no 3D pane;
		// otherwise it appends a user-appended capture named 3D.
		if (pane == null || mass == null) return false;
		mass.addCapture("3D", pane.capture(), Seg3DCaptured.CaptureType.userappended);
		return true;
	}

	/**
	 * Returns a copy, so callers cannot move the centre.
	 */
	public double[] getCenter() { return center.clone(); }
	public double getLongAxis() { return longAxis; }
	public double getShortAxis() { return shortAxis; }

	// the owning Seg3D's breast bound, or the volume's bounds without a breast model
	public double[] getBreastBound() {
		if (parent == null) return null;
		if (parent.getBreastBound() != null) return parent.getBreastBound();
		vtkImageData vol = parent.getVolume();
		return vol == null ? null : vol.GetBounds();
	}

	static double dist(double[] a, double[] b) {
		return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
	}

	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("SegID", segID);
		o.addProperty("Name", name);
		// Color.toString gives a hex form that Color.web reads back in fromJson.
		o.addProperty("Color", color.toString());
		JsonArray arr = new JsonArray();
		for (double[][] l : lines) {
			JsonArray a = new JsonArray();
			// Each line is flattened to six numbers: p0's x, y, z, then p1's.
			for (double[] p : l) for (double v : p) a.add(v);
			arr.add(a);
		}
		o.add("Lines", arr);
		if (mass != null) o.add("Mass", mass.toJson());
		return o;
	}

	/**
	 * Returns false on null or on any exception, which is logged at trace level; fields read
	 * before a failure keep their new values.
	 */
	public boolean fromJson(JsonObject o) {
		if (o == null) return false;
		try {
			if (o.has("SegID")) segID = o.get("SegID").getAsInt();
			if (o.has("Name")) name = o.get("Name").getAsString();
			if (o.has("Color")) setSegmentationColor(Color.web(o.get("Color").getAsString()));
			// The lines are cleared even when there is no Lines key, so such an item ends with no
			// fit.
			lines.clear();
			if (o.has("Lines")) for (JsonElement e : o.getAsJsonArray("Lines")) {
				JsonArray a = e.getAsJsonArray();
				double[] v = new double[6];
				// Only the first six numbers of each entry are read; fewer than six throws, and
				// the load fails.
				for (int i = 0; i < 6; i++) v[i] = a.get(i).getAsDouble();
				lines.add(new double[][] { { v[0], v[1], v[2] }, { v[3], v[4], v[5] } });
			}
			// The fit runs before the mass is read, so a saved Position and Size override what
			// updateMass has just written.
			rebuild();
			if (mass != null && o.has("Mass")) {
				mass.fromJson(o.getAsJsonObject("Mass"));
				if (mass.isInserted()) Seg3DSet.getInstance().addMass(this);
			}
		} catch (Exception e) {
			log.trace("Seg3DItem fromJson : " + e.getMessage());
			return false;
		}
		return true;
	}
}
