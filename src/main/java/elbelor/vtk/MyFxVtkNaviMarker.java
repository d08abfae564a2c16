package elbelor.vtk;

import elbelor.cmn.Enums;

import vtk.vtkAnnotatedCubeActor;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkRenderWindowInteractor;

/**
 * Orientation marker of the 3D view: a cube in the lower left corner whose faces name the
 * directions of the volume axes for the view type (x = frame column, y = depth, z = sweep).
 */
public class MyFxVtkNaviMarker {
	private vtkAnnotatedCubeActor cube = new vtkAnnotatedCubeActor();
	private vtkOrientationMarkerWidget widget = null;

	public MyFxVtkNaviMarker() {
		cube.SetFaceTextScale(0.5);
		cube.GetCubeProperty().SetColor(0.6, 0.6, 0.8);
		cube.GetTextEdgesProperty().SetColor(0.2, 0.2, 0.2);
	}

	public void updateType(Enums.MGViewPosition type) {
		// x runs across the transducer, y from the skin into the breast, z along the sweep
		boolean right = type!=null && type.isRight();
		cube.SetXPlusFaceText(right ? "M" : "L");
		cube.SetXMinusFaceText(right ? "L" : "M");
		cube.SetYPlusFaceText("P");
		cube.SetYMinusFaceText("A");
		boolean mlo = type!=null && type.isMLO();
		cube.SetZPlusFaceText(mlo ? "IL" : "I");
		cube.SetZMinusFaceText(mlo ? "SM" : "S");
	}

	public void attach(vtkRenderWindowInteractor iren) {
		if (iren==null) return;
		detach();
		widget = new vtkOrientationMarkerWidget();
		widget.SetOrientationMarker(cube);
		widget.SetInteractor(iren);
		widget.SetViewport(0.0, 0.0, 0.25, 0.25);
		widget.SetEnabled(1);
		widget.InteractiveOff();
	}

	public void detach() {
		if (widget==null) return;
		widget.SetEnabled(0);
		widget = null;
	}

	/** The cube takes the proportions of the volume (sizes in voxels). */
	public void updateMaxFrames(int xlen, int ylen, int zlen) {
		double m = Math.max(xlen, Math.max(ylen, zlen));
		if (m<=0) return;
		cube.SetScale(Math.max(0.2, xlen/m), Math.max(0.2, ylen/m), Math.max(0.2, zlen/m));
	}
}
