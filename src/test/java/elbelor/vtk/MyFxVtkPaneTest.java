/*
 * Tests MyFxVtkPane on the JavaFX thread with one sphere actor and one sub actor. It renders
 * offscreen and checks the capture size and content, fires synthetic mouse events to check picking
 * and camera rotation, and then checks that clearing removes only the main actors and that
 * finalize may be called twice. The VTK native libraries are loaded first through DcmVtkLib.
 */
package elbelor.vtk;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.Test;

import elbelor.dcm.DcmVtkLib;
import elbelor.testutil.FxTest;

import vtk.vtkActor;
import vtk.vtkPolyDataMapper;
import vtk.vtkSphereSource;

// the 3D pane: offscreen image, drag rotates, a click picks (and re-picks), actor groups apart
class MyFxVtkPaneTest {
	/**
	 * Builds a primary-button event at the same scene and screen point with click count 1; the
	 * primary button reads as down for every type but release.
	 */
	static MouseEvent ev(javafx.event.EventType<MouseEvent> t, double x, double y) {
		return new MouseEvent(t, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, t!=MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null);
	}

	@Test
	void renderRotatePick() throws Exception {
		DcmVtkLib.vtkgdcmLibInit();
		MyFxVtkPane p = FxTest.call(MyFxVtkPane::new);
		vtkSphereSource src = new vtkSphereSource();
		vtkPolyDataMapper m = new vtkPolyDataMapper();
		m.SetInputConnection(src.GetOutputPort());
		vtkActor ball = new vtkActor(), cursor = new vtkActor();
		ball.SetMapper(m);
		List<vtkActor> picked = new ArrayList<>();
		FxTest.run(() -> {
			p.setSize(120, 100);
			p.addActor(ball);
			p.addSubActor(cursor);
			// The same ball is picked twice but reaches this list twice, so the property must
			// change in between; null values are skipped so only actor picks are counted.
			p.getPickedActor().addListener((v, o, n) -> { if (n!=null) picked.add(n); });
			p.renderStart();
		});
		BufferedImage bi = p.capture();
		assertEquals(120, bi.getWidth());
		assertEquals(100, bi.getHeight());
		assertNotEquals(bi.getRGB(60, 50), bi.getRGB(2, 2));	// the ball against the background
		double[] cam0 = FxTest.call(() -> p.getRenderer().GetActiveCamera().GetPosition());
		FxTest.run(() -> {
			// Two press-release clicks at the centre each pick the ball, then a press is dragged
			// 38 pixels to the right in steps of 4.
			for (int k=0; k<2; k++) { p.fireEvent(ev(MouseEvent.MOUSE_PRESSED, 60, 50)); p.fireEvent(ev(MouseEvent.MOUSE_RELEASED, 60, 50)); }
			p.fireEvent(ev(MouseEvent.MOUSE_PRESSED, 60, 50));
			for (int x=62; x<100; x+=4) p.fireEvent(ev(MouseEvent.MOUSE_DRAGGED, x, 50));
			p.fireEvent(ev(MouseEvent.MOUSE_RELEASED, 100, 50));
		});
		// Only the two clicks add picks; the press that starts the drag adds none.
		assertEquals(List.of(ball, ball), picked);
		// The camera's x position must move by more than 1e-3 after the drag.
		assertNotEquals(cam0[0], FxTest.call(() -> p.getRenderer().GetActiveCamera().GetPosition())[0], 1e-3);
		FxTest.run(() -> {
			p.clearAllActor();
			assertEquals(1, p.getRenderer().GetViewProps().GetNumberOfItems());	// the sub actor stays
			p.finalize();
			p.finalize();
		});
	}
}
