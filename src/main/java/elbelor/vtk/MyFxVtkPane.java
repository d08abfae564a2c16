package elbelor.vtk;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkGenericRenderWindowInteractor;
import vtk.vtkInteractorStyleTrackballCamera;
import vtk.vtkProp;
import vtk.vtkPropPicker;
import vtk.vtkRenderWindow;
import vtk.vtkRenderer;
import vtk.vtkUnsignedCharArray;

/**
 * A JavaFX pane showing an offscreen vtkRenderWindow: every render copies the window's pixels into
 * the ImageView. Mouse drags go to a generic interactor with the trackball camera style, a click picks.
 * VTK rendering runs on the FX thread only.
 */
public class MyFxVtkPane extends Pane {
	protected Logger log = LoggerFactory.getLogger(getClass());

	/** Owner of the render window and its interactor. */
	public class Canvas3D {
		public vtkGenericRenderWindowInteractor getRenderWindowInteractor() { return iren; }
	}

	private vtkRenderWindow rw = new vtkRenderWindow();
	private vtkRenderer ren = new vtkRenderer();
	private vtkGenericRenderWindowInteractor iren = new vtkGenericRenderWindowInteractor();
	private Canvas3D canvas = new Canvas3D();
	private ImageView iv = new ImageView();
	private WritableImage wimg = null;
	private ReadOnlyObjectWrapper<vtkActor> pickedActor = new ReadOnlyObjectWrapper<>();
	private List<vtkProp> actors = new ArrayList<>(), subActors = new ArrayList<>(), textActors = new ArrayList<>();
	private int w = 90, h = 90;
	private boolean started = false, disposed = false, dragged = false, pending = false;

	public MyFxVtkPane() {
		rw.SetOffScreenRendering(1);
		rw.AddRenderer(ren);
		rw.SetSize(w, h);
		ren.SetBackground(0.1, 0.1, 0.15);
		iren.SetRenderWindow(rw);
		iren.SetInteractorStyle(new vtkInteractorStyleTrackballCamera());
		iren.EnableRenderOff();	// the pane renders itself after each event
		iren.SetSize(w, h);
		getChildren().add(iv);

		setOnMousePressed(e -> { dragged = false; mouse(e, true); });
		setOnMouseDragged(e -> {
			dragged = true;
			iren.SetEventInformationFlipY((int)e.getX(), (int)e.getY(), e.isControlDown()?1:0, e.isShiftDown()?1:0, '\0', 0, "");
			iren.MouseMoveEvent();
			render();
		});
		setOnMouseReleased(e -> {
			mouse(e, false);
			if (!dragged && e.getButton()==MouseButton.PRIMARY) pick(e.getX(), e.getY());
			render();
		});
		setOnScroll((ScrollEvent e) -> {
			if (e.getDeltaY()==0) return;
			if (e.getDeltaY()>0) iren.MouseWheelForwardEvent(); else iren.MouseWheelBackwardEvent();
			render();
			e.consume();
		});
	}

	private void mouse(MouseEvent e, boolean press) {
		iren.SetEventInformationFlipY((int)e.getX(), (int)e.getY(), e.isControlDown()?1:0, e.isShiftDown()?1:0, '\0', 0, "");
		switch (e.getButton()) {
		case PRIMARY: if (press) iren.LeftButtonPressEvent(); else iren.LeftButtonReleaseEvent(); break;
		case MIDDLE: if (press) iren.MiddleButtonPressEvent(); else iren.MiddleButtonReleaseEvent(); break;
		case SECONDARY: if (press) iren.RightButtonPressEvent(); else iren.RightButtonReleaseEvent(); break;
		default: break;
		}
		e.consume();
	}

	private void pick(double x, double y) {
		vtkPropPicker picker = new vtkPropPicker();
		if (picker.PickProp(x, h-1-y, ren)!=0 && picker.GetActor()!=null) {
			pickedActor.set(picker.GetActor());
			pickedActor.set(null);	// so that picking the same actor again fires
		}
	}

	public ReadOnlyObjectProperty<vtkActor> getPickedActor() { return pickedActor.getReadOnlyProperty(); }
	public Canvas3D getCanvas3D() { return canvas; }
	public vtkRenderer getRenderer() { return ren; }
	public void setName(String name) { setId(name); rw.SetWindowName(name); }

	/** Render size in pixels; the pane re-renders at it. */
	public void setSize(int w, int h) {
		if (w<1 || h<1) return;
		this.w = w; this.h = h;
		rw.SetSize(w, h);
		iren.SetSize(w, h);
		render();
	}

	public boolean isRenderStarted() { return started; }
	public void renderStart() {
		started = true;
		ren.ResetCamera();
		render();
	}
	public void renderResume() { render(); }

	/** Requests a redraw; it runs once on the FX thread, however many requests come before it. */
	public void render() {
		if (pending) return;
		pending = true;
		Platform.runLater(() -> { pending = false; renderNow(); });
	}

	// renders and copies the pixels into the ImageView; FX thread only
	private byte[] renderNow() {
		if (disposed) return null;
		if (iren.GetInitialized()==0) iren.Initialize();
		rw.Render();
		vtkUnsignedCharArray a = new vtkUnsignedCharArray();
		rw.GetRGBACharPixelData(0, 0, w-1, h-1, 0, a, 0);
		byte[] px = a.GetJavaArray();
		if (wimg==null || (int)wimg.getWidth()!=w || (int)wimg.getHeight()!=h) { wimg = new WritableImage(w, h); iv.setImage(wimg); }
		wimg.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), toArgb(px), 0, w);
		return px;
	}

	// bottom-up RGBA rows to top-down ARGB
	private int[] toArgb(byte[] px) {
		int[] argb = new int[w*h];
		for (int y=0; y<h; y++) {
			int src = (h-1-y)*w*4, dst = y*w;
			for (int x=0; x<w; x++, src+=4) argb[dst+x] = 0xff000000|((px[src]&0xff)<<16)|((px[src+1]&0xff)<<8)|(px[src+2]&0xff);
		}
		return argb;
	}

	/** The current view as an image (rendered on the FX thread). */
	public BufferedImage capture() {
		if (!Platform.isFxApplicationThread()) {
			FutureTask<BufferedImage> t = new FutureTask<>(this::capture);
			Platform.runLater(t);
			try { return t.get(); } catch (Exception e) { log.trace("capture : "+e.getMessage()); return null; }
		}
		byte[] px = renderNow();
		if (px==null) return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		bi.setRGB(0, 0, w, h, toArgb(px), 0, w);
		return bi;
	}

	// item actors
	public void addActor(vtkProp a) { add(actors, a); }
	public void removeActor(vtkProp a) { remove(actors, a); }
	public void clearAllActor() { clear(actors); }
	// volume, model, nipple and cursor actors
	public void addSubActor(vtkProp a) { add(subActors, a); }
	public void removeSubActor(vtkProp a) { remove(subActors, a); }
	public void clearSubActor() { clear(subActors); }
	// overlay text actors
	public void addOverlayTextActor(vtkProp a) { add(textActors, a); }
	public void clearOverlayTextActor() { clear(textActors); }

	private void add(List<vtkProp> l, vtkProp a) {
		if (a==null || l.contains(a)) return;
		l.add(a);
		ren.AddViewProp(a);
		render();
	}
	private void remove(List<vtkProp> l, vtkProp a) {
		if (a==null || !l.remove(a)) return;
		ren.RemoveViewProp(a);
		render();
	}
	private void clear(List<vtkProp> l) {
		for (vtkProp a : l) ren.RemoveViewProp(a);
		l.clear();
		render();
	}

	/** Releases the render window; safe to call more than once (the GC's call only marks it). */
	@Override
	public void finalize() {
		if (disposed) return;
		disposed = true;
		if (Platform.isFxApplicationThread()) rw.Finalize();
	}
}
