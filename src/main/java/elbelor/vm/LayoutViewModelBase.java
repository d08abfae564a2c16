package elbelor.vm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import elbelor.ams.AnnMea;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.fx.MyFxController;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.StudyModel;

/**
 * A layout of cells (each showing a viewport) in one AnchorPane. Built on a loader thread; attach on the FX thread.
 */
public abstract class LayoutViewModelBase {
	/**
	 * The grid over the cells; its nodes come from onDrawGrid. It lets mouse events through.
	 */
	public class GridPn extends Pane {
		public GridPn() {
			setMouseTransparent(true);
		}
		public void redraw() {
			List<Node> nodes = new ArrayList<Node>();
			onDrawGrid(nodes, getPrefWidth(), getPrefHeight());
			getChildren().setAll(nodes);
		}
	}

	protected MyFxController ownerCtr = null;
	protected AnchorPane apn = null;
	protected GridPn gridApn = new GridPn();
	protected List<IBaseLayoutCell> lcs = new ArrayList<IBaseLayoutCell>();
	protected List<IFinalViewport> ivps = new ArrayList<IFinalViewport>();
	protected LayoutCellMprBase.MPRCELL_TYPE cellType = LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD;
	protected LayoutCellMprBase.MPRCELL_TYPE cellTypeBeforeFull = null;
	protected StudyModel smo = null;
	protected String wkl = "";
	protected volatile boolean cancelFlag = false;
	protected IntegerProperty loadCntProp = new SimpleIntegerProperty(0);
	protected IntegerProperty loadTotProp = new SimpleIntegerProperty(0);

	private EventHandler<MouseEvent> mouseUpHdlr = e -> onMouseUp(e);
	private EventHandler<MouseEvent> mouseClickHdlr = e -> { if (e.getClickCount()==2) onMouseDblClick(e); };

	public LayoutViewModelBase(MyFxController ownerCtr) {
		this.ownerCtr = ownerCtr;
	}

	public void setupMprView(AnchorPane apn, StudyModel smo, String wkl) {
		this.apn = apn;
		this.smo = smo;
		this.wkl = wkl;
		// the viewports are sized from apn's pref size, which a fresh AnchorPane does not have
		if (apn.getPrefWidth() < 0 || apn.getPrefHeight() < 0) {
			apn.setPrefSize(Math.max(apn.getWidth(), 0), Math.max(apn.getHeight(), 0));
		}
	}

	// adds the grid and the mouse handlers to apn (the cells attach themselves)
	protected void attach() {
		if (apn==null) return;
		// filters, so that the 3D pane, which consumes its mouse events, still reports them
		apn.removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseUpHdlr);
		apn.removeEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHdlr);
		if (!apn.getChildren().contains(gridApn)) apn.getChildren().add(gridApn);
		apn.addEventFilter(MouseEvent.MOUSE_RELEASED, mouseUpHdlr);
		apn.addEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHdlr);
		gridApn.redraw();
	}

	public void detach() {
		if (apn==null) return;
		apn.removeEventFilter(MouseEvent.MOUSE_RELEASED, mouseUpHdlr);
		apn.removeEventFilter(MouseEvent.MOUSE_CLICKED, mouseClickHdlr);
		apn.getChildren().remove(gridApn);
	}

	public abstract boolean hasSrnVp(int srn);
	public abstract IBaseLayoutCell getLcCur();
	public abstract IFinalViewport getIvpCur();
	public abstract void resizeVps();
	protected abstract void onDrawGrid(List<Node> listNode, double cw, double ch);
	protected abstract void onMouseUp(MouseEvent e);
	protected abstract void onMouseDblClick(MouseEvent e);
	public abstract List<AnnMea> getAms();
	public abstract void releaseAms();
	public abstract void addAm(AnnMea am);
	public abstract void delAm(AnnMea am);
	public abstract AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE pln, SegKey segKey);

	public void setCellType(LayoutCellMprBase.MPRCELL_TYPE cellType) {
		this.cellType = cellType;
	}

	public LayoutCellMprBase.MPRCELL_TYPE getCellType() {
		return cellType;
	}

	// the cell that shows viewport vpn; null when there is none
	public IBaseLayoutCell getLc(int vpn) {
		return (vpn >= 0 && vpn < lcs.size()) ? lcs.get(vpn) : null;
	}

	public void clearVps() {
		ivps.clear();
	}

	// sorts in place by the image sort type; none keeps the load order (the view position sort is not used)
	public void sortStudyModelList(List<SeriesImageModel> list, Enums.ImageSortType sorttype, Enums.MGSortType mgsorttype) {
		if (sorttype==Enums.ImageSortType.seriesNumber) list.sort(Comparator.comparingInt(SeriesImageModel::getSrsno));
		else if (sorttype==Enums.ImageSortType.instanceNumber) list.sort(Comparator.comparingInt(SeriesImageModel::getImgno));
	}

	// re-applies the annotations: redraws the cells
	public void resetAm() {
		drawLcs(true);
	}

	public void drawLcs(boolean force) {
		for (IBaseLayoutCell lc : lcs) lc.draw(force);
	}

	public Stage getStage() {
		return ownerCtr==null ? null : ownerCtr.getStage();
	}

	public void setStudyModel(StudyModel smo) {
		this.smo = smo;
	}

	public StudyModel getSmo() {
		return smo;
	}

	public AnchorPane getApn() {
		return apn;
	}
}
