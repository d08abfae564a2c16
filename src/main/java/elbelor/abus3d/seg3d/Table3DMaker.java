/*
 * Sets up a JavaFX table of Mass3DModel rows whose columns are handed in through the setters and
 * then configured by three calls: init installs the cell factories, init2 installs the cell value
 * factories and a shared style, and init3 installs the edit-commit handlers, the header check-all
 * boxes and the editable flags. Because all three dereference the injected columns and massTable,
 * every setter must run first. Checkbox state for each row is cached in maps keyed by Mass3DModel,
 * and updateChecked rebuilds those maps from the current items. Most edits are written back to
 * Seg3DSet's mass list at the edited row index, so the table items must stay in the same order as
 * that list.
 */
package elbelor.abus3d.seg3d;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.ComboBoxTableCell;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

import elbelor.cmn.Enums;
import elbelor.cmn.OCRParsingUtil;
import elbelor.etc.Pair;
import elbelor.rpt.LockedCheckBoxTableCell;
import elbelor.rpt.LockedComboBoxTableCell;
import elbelor.rpt.LockedTableCell;
import elbelor.rpt.TissueWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Table3DMaker
 */
public class Table3DMaker {
	/**
	 * Created per instance from the runtime class, so a subclass logs under its own name. Only
	 * trace-level messages are written here.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Only the modifiable-category commit handler ever sets this, and only to true; nothing in
	 * this class resets it. A JavaFX property notifies its listeners only when the value actually
	 * changes, so a listener has to set it back to false to notice the next edit.
	 */
	protected BooleanProperty redrawBreastQuadrants = new SimpleBooleanProperty(false);

	/**
	 * Fixed at construction and passed to every LockedTableCell, LockedCheckBoxTableCell,
	 * LockedComboBoxTableCell and Editing3DCell created in init. The plain ComboBoxTableCell,
	 * CheckBoxTableCell and surrounding-tissue cells do not receive it.
	 */
	boolean freeze = false;

	/**
	 * Must be set before init, init2 and init3 run: the checkbox callbacks, the index value
	 * factory and the check-all handlers all read its items when they execute.
	 */
	protected TableView<Mass3DModel> massTable = null;
	protected TableColumn<Mass3DModel, String> tableIndexColumn = null;
	/**
	 * The row-selection checkbox column; init3 puts a check-all box in its header and makes it
	 * editable.
	 */
	protected TableColumn<Mass3DModel, Boolean> lineColumnCheck = null;
	protected TableColumn<Mass3DModel, String> lineComment = null;
	protected TableColumn<Mass3DModel, String> segIDColumn = null;
	protected TableColumn<Mass3DModel, String> natureColumn = null;
	protected TableColumn<Mass3DModel, String> positionColumn = null;
	protected TableColumn<Mass3DModel, String> sizeColumn = null;
	protected TableColumn<Mass3DModel, String> modifiableCategoryColumn = null;
	protected TableColumn<Mass3DModel, String> categoryColumn = null;
	protected TableColumn<Mass3DModel, String> echopatternColumn = null;
	protected TableColumn<Mass3DModel, String> shapeColumn = null;
	protected TableColumn<Mass3DModel, String> orientationColumn = null;
	protected TableColumn<Mass3DModel, String> marginColumn = null;
	protected TableColumn<Mass3DModel, String> lesionBoundaryColumn = null;
	protected TableColumn<Mass3DModel, String> acousticPosteriorColumn = null;
	protected TableColumn<Mass3DModel, String> surroundingTissueColumn = null;
	protected TableColumn<Mass3DModel, String> calcificationsColumn = null;
	protected TableColumn<Mass3DModel, String> lymphNodesColumn = null;
	protected TableColumn<Mass3DModel, String> vascularityColumn = null;
	/**
	 * The ten boolean columns follow one pattern: each binds a per-feature flag of the model, and
	 * each can be edited only while its matching header box (declared below) is selected.
	 */
	protected TableColumn<Mass3DModel, Boolean> echopatternColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> shapeColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> orientationColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> marginColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> lesionBoundaryColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> acousticPosteriorColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> surroundingTissueColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> calcificationsColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> lymphNodesColumnCheck = null;
	protected TableColumn<Mass3DModel, Boolean> vascularityColumnCheck = null;

	/**
	 * Each box becomes the header graphic of its check column in init3. Its selected state decides
	 * whether that column is editable, and when it is cleared the init callbacks force the row
	 * flags to false.
	 */
	protected CheckBox echoPatternColumnsCheckedAll = new CheckBox();
	protected CheckBox shapeColumnCheckedAll = new CheckBox();
	protected CheckBox orientationColumnCheckedAll = new CheckBox();
	protected CheckBox marginColumnCheckedAll = new CheckBox();
	protected CheckBox lesionBoundaryColumnCheckedAll = new CheckBox();
	protected CheckBox acousticPosteriorColumnCheckedAll = new CheckBox();
	protected CheckBox surroundingTissueColumnCheckedAll = new CheckBox();
	protected CheckBox calcificationsColumnCheckedAll = new CheckBox();
	protected CheckBox lymphNodesColumnCheckedAll = new CheckBox();
	protected CheckBox vascularityColumnCheckedAll = new CheckBox();

	/**
	 * Caches the property returned by getChecked for each row model, so every time a recycled cell
	 * asks for a row's checkbox state it gets the same property object. Entries are added lazily
	 * by the cell callback and the check-all box, or for every item at once by updateChecked.
	 */
	Map<Mass3DModel, BooleanProperty> checkedRows = new HashMap<>();
	/**
	 * One cache per feature check column, filled and used just like checkedRows but holding the
	 * model's matching *_B property.
	 */
	Map<Mass3DModel, BooleanProperty> echoPatternColumnsCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> shapeColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> orientationColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> marginColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> lesionBoundaryColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> acousticPosteriorColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> surroundingTissueColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> calcificationsColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> lymphNodesColumnCheckedRows = new HashMap<>();
	Map<Mass3DModel, BooleanProperty> vascularityColumnCheckedRows = new HashMap<>();

	/**
	 * Table3DMaker
	 * @param _freeze boolean
	 */
	public Table3DMaker(boolean _freeze) {
		// The freeze value has no setter in this class, so the cells built by init always use the
		// value passed here.
		freeze = _freeze;
	}

	/**getter
	 *
	 */
	public BooleanProperty getRedrawBreastQuadrants() {
		// Returns the live property itself, so callers can attach listeners to be told when a
		// category edit calls for a redraw.
		return redrawBreastQuadrants;
	}
	/**
	 * getter
	 *
	 */
	public TableView<Mass3DModel> getSpecial3DTable() {
		// Returns whatever setMassTable stored. The comment-button and surrounding-tissue handlers
		// call this to refresh the table and to read its selection.
		return massTable;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getTableIndexColumn() {
		return tableIndexColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getLineColumnCheck() {
		return lineColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getLineComment() {
		return lineComment;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getNatureColumn() {
		return natureColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getPositionColumn() {
		return positionColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getSizeColumn() {
		return sizeColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getModifiableCategoryColumn() {
		return modifiableCategoryColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getCategoryColumn() {
		return categoryColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getEchopatternColumn() {
		return echopatternColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getShapeColumn() {
		return shapeColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getOrientationColumn() {
		return orientationColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getMarginColumn() {
		return marginColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getLesionBoundaryColumn() {
		return lesionBoundaryColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getAcousticPosteriorColumn() {
		return acousticPosteriorColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getSurroundingTissueColumn() {
		return surroundingTissueColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getCalcificationsColumn() {
		return calcificationsColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getLymphNodesColumn() {
		return lymphNodesColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, String> getVascularityColumn() {
		return vascularityColumn;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getEchopatternColumnCheck() {
		return echopatternColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getShapeColumnCheck() {
		return shapeColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getOrientationColumnCheck() {
		return orientationColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getMarginColumnCheck() {
		return marginColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getLesionBoundaryColumnCheck() {
		return lesionBoundaryColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getAcousticPosteriorColumnCheck() {
		return acousticPosteriorColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getSurroundingTissueColumnCheck() {
		return surroundingTissueColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getCalcificationsColumnCheck() {
		return calcificationsColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getLymphNodesColumnCheck() {
		return lymphNodesColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public TableColumn<Mass3DModel, Boolean> getVascularityColumnCheck() {
		return vascularityColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setMassTable(TableView<Mass3DModel> massTable) {
		// The other fields read this table when their lambdas run, not when they are created, so
		// replacing it after init still affects later callbacks.
		this.massTable = massTable;
	}
	/**
	 * setter
	 *
	 */
	public void setTableIndexColumn(TableColumn<Mass3DModel, String> tableIndexColumn) {
		this.tableIndexColumn = tableIndexColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setLineColumnCheck(TableColumn<Mass3DModel, Boolean> lineColumnCheck) {
		this.lineColumnCheck = lineColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setLineComment(TableColumn<Mass3DModel, String> lineComment) {
		this.lineComment = lineComment;
	}
	/**
	 * setter
	 *
	 */
	public void setSegmentIDColumn(TableColumn<Mass3DModel, String> segIDColumn) {
		// The only setter whose name differs from its field (segIDColumn). There is no matching
		// getter.
		this.segIDColumn = segIDColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setNatureColumn(TableColumn<Mass3DModel, String> natureColumn) {
		this.natureColumn = natureColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setPositionColumn(TableColumn<Mass3DModel, String> positionColumn) {
		this.positionColumn = positionColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setSizeColumn(TableColumn<Mass3DModel, String> sizeColumn) {
		this.sizeColumn = sizeColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setModifiableCategoryColumn(TableColumn<Mass3DModel, String> modifiableCategoryColumn) {
		this.modifiableCategoryColumn = modifiableCategoryColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setCategoryColumn(TableColumn<Mass3DModel, String> categoryColumn) {
		this.categoryColumn = categoryColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setEchopatternColumn(TableColumn<Mass3DModel, String> echopatternColumn) {
		this.echopatternColumn = echopatternColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setShapeColumn(TableColumn<Mass3DModel, String> shapeColumn) {
		this.shapeColumn = shapeColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setOrientationColumn(TableColumn<Mass3DModel, String> orientationColumn) {
		this.orientationColumn = orientationColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setMarginColumn(TableColumn<Mass3DModel, String> marginColumn) {
		this.marginColumn = marginColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setLesionBoundaryColumn(TableColumn<Mass3DModel, String> lesionBoundaryColumn) {
		this.lesionBoundaryColumn = lesionBoundaryColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setAcousticPosteriorColumn(TableColumn<Mass3DModel, String> acousticPosteriorColumn) {
		this.acousticPosteriorColumn = acousticPosteriorColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setSurroundingTissueColumn(TableColumn<Mass3DModel, String> surroundingTissueColumn) {
		this.surroundingTissueColumn = surroundingTissueColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setCalcificationsColumn(TableColumn<Mass3DModel, String> calcificationsColumn) {
		this.calcificationsColumn = calcificationsColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setLymphNodesColumn(TableColumn<Mass3DModel, String> lymphNodesColumn) {
		this.lymphNodesColumn = lymphNodesColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setVascularityColumn(TableColumn<Mass3DModel, String> vascularityColumn) {
		this.vascularityColumn = vascularityColumn;
	}
	/**
	 * setter
	 *
	 */
	public void setEchopatternColumnCheck(TableColumn<Mass3DModel, Boolean> echopatternColumnCheck) {
		this.echopatternColumnCheck = echopatternColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setShapeColumnCheck(TableColumn<Mass3DModel, Boolean> shapeColumnCheck) {
		this.shapeColumnCheck = shapeColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setOrientationColumnCheck(TableColumn<Mass3DModel, Boolean> orientationColumnCheck) {
		this.orientationColumnCheck = orientationColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setMarginColumnCheck(TableColumn<Mass3DModel, Boolean> marginColumnCheck) {
		this.marginColumnCheck = marginColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setLesionBoundaryColumnCheck(TableColumn<Mass3DModel, Boolean> lesionBoundaryColumnCheck) {
		this.lesionBoundaryColumnCheck = lesionBoundaryColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setAcousticPosteriorColumnCheck(TableColumn<Mass3DModel, Boolean> acousticPosteriorColumnCheck) {
		this.acousticPosteriorColumnCheck = acousticPosteriorColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setSurroundingTissueColumnCheck(TableColumn<Mass3DModel, Boolean> surroundingTissueColumnCheck) {
		this.surroundingTissueColumnCheck = surroundingTissueColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setCalcificationsColumnCheck(TableColumn<Mass3DModel, Boolean> calcificationsColumnCheck) {
		this.calcificationsColumnCheck = calcificationsColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setLymphNodesColumnCheck(TableColumn<Mass3DModel, Boolean> lymphNodesColumnCheck) {
		this.lymphNodesColumnCheck = lymphNodesColumnCheck;
	}
	/**
	 * setter
	 *
	 */
	public void setVascularityColumnCheck(TableColumn<Mass3DModel, Boolean> vascularityColumnCheck) {
		this.vascularityColumnCheck = vascularityColumnCheck;
	}
	/**
	 * getter
	 *
	 */
	public boolean getEchoPatternColumnsCheckAll() {
		// Reads the box's selection state at call time; no copy of it is kept anywhere.
		return echoPatternColumnsCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getShapeColumnCheckedAll() {
		return shapeColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getOrientationColumnCheckedAll() {
		return orientationColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getMarginColumnCheckedAll() {
		return marginColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getLesionBoundaryColumnCheckedAll() {
		return lesionBoundaryColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getAcousticPosteriorColumnCheckedAll() {
		return acousticPosteriorColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getSurroundingTissueColumnCheckedAll() {
		return surroundingTissueColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getCalcificationsColumnCheckedAll() {
		return calcificationsColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getLymphNodesColumnCheckedAll() {
		return lymphNodesColumnCheckedAll.isSelected();
	}
	/**
	 * getter
	 *
	 */
	public boolean getVascularityColumnCheckedAll() {
		return vascularityColumnCheckedAll.isSelected();
	}
	/**
	 * setter
	 *
	 */
	public void setEchoPatternColumnsCheckAll(boolean s) {
		// Setting the selection programmatically does not run the onAction handler installed in
		// init3, so row flags and column editability are not updated right away. The check column
		// applies the new state for a row the next time its cell callback runs for that row.
		echoPatternColumnsCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setShapeColumnCheckedAll(boolean s) {
		shapeColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setOrientationColumnCheckedAll(boolean s) {
		orientationColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setMarginColumnCheckedAll(boolean s) {
		marginColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setLesionBoundaryColumnCheckedAll(boolean s) {
		lesionBoundaryColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setAcousticPosteriorColumnCheckedAll(boolean s) {
		acousticPosteriorColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setSurroundingTissueColumnCheckedAll(boolean s) {
		surroundingTissueColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setCalcificationsColumnCheckedAll(boolean s) {
		calcificationsColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setLymphNodesColumnCheckedAll(boolean s) {
		lymphNodesColumnCheckedAll.setSelected(s);
	}
	/**
	 * setter
	 *
	 */
	public void setVascularityColumnCheckedAll(boolean s) {
		vascularityColumnCheckedAll.setSelected(s);
	}
	/**
	 * true if any row is checked
	 *
	 */
	public boolean IsCheckedRows() {
		// Only models already in checkedRows are examined. That is every item after updateChecked,
		// but otherwise only rows whose check cell has been built or that the check-all box has
		// touched. An empty map returns false.
		for (Map.Entry<Mass3DModel, BooleanProperty> entry : getCheckedRows()
				.entrySet()) {
			if (entry.getValue().get()) {
				return true;
			}
		}
		return false;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getCheckedRows() {
		// Returns the live map rather than a copy, so anything a caller changes is seen by the
		// cell callbacks and by IsCheckedRows.
		return checkedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getEchoPatternColumnsCheckedRows() {
		return echoPatternColumnsCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getShapeColumnCheckedRows() {
		return shapeColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getOrientationColumnCheckedRows() {
		return orientationColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getMarginColumnCheckedRows() {
		return marginColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getLesionBoundaryColumnCheckedRows() {
		return lesionBoundaryColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getAcousticPosteriorColumnCheckedRows() {
		return acousticPosteriorColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getSurroundingTissueColumnCheckedRows() {
		return surroundingTissueColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getCalcificationsColumnCheckedRows() {
		return calcificationsColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getLymphNodesColumnCheckedRows() {
		return lymphNodesColumnCheckedRows;
	}
	/**
	 * getter
	 *
	 */
	public Map<Mass3DModel, BooleanProperty> getVascularityColumnCheckedRows() {
		return vascularityColumnCheckedRows;
	}
	/**
	 * setter
	 *
	 */
	public void setCheckedRows(Map<Mass3DModel, BooleanProperty> checkedRows) {
		// The callbacks read the checkedRows field each time they run, so a replacement map takes
		// effect on the next cell update. updateChecked clears whatever map is current at the time
		// it is called.
		this.checkedRows = checkedRows;
	}

	/** cell factory */
	public void init() {
		// The anonymous subclass adds nothing; each index cell is simply a LockedTableCell built
		// with the freeze flag.
		tableIndexColumn
				.setCellFactory(param -> new LockedTableCell<Mass3DModel, String>(freeze) {
				});

		// CheckBoxTableCell-style callbacks receive a row index. Here it is turned into the model,
		// and the model's getChecked property is cached on first use, so the box shows and edits
		// that property directly.
		lineColumnCheck
				.setCellFactory(c -> new LockedCheckBoxTableCell<>(
						(param) -> {
							return checkedRows.computeIfAbsent(
									massTable.getItems().get(param),
									p -> p.getChecked());
						}, freeze));

		// The segment-ID cells use the untyped Editing3DCell, while the factories below choose a
		// ColumnType. What each type changes is decided inside Editing3DCell.
		Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> cellFactory = (
				param) -> new Editing3DCell(freeze);
		Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> positionCellFactory = (
				param) -> new Editing3DCell(Editing3DCell.ColumnType.Positon, freeze);
		Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> categoryCellFactory = (
				param) -> new Editing3DCell(Editing3DCell.ColumnType.CategoryAI, freeze);
		Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> categoryCellFactory2 = (
				param) -> new Editing3DCell(Editing3DCell.ColumnType.Category, freeze);
		Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> sizeCellFactory = (
				param) -> new Editing3DCell(Editing3DCell.ColumnType.Size, freeze);
		// Lets the user add or remove a row comment. Each cell holds an add button and a remove
		// button, and updateItem shows one of them depending on whether the row's segment comment
		// is empty.
		Callback<TableColumn<Mass3DModel, String>, TableCell<Mass3DModel, String>> commentBtnCellFactory = (
				param) -> {
			final TableCell<Mass3DModel, String> cell = new LockedTableCell<Mass3DModel, String>(
					freeze) {
				// Both buttons are created once per cell instance, in the initializer block, and
				// reused as the cell is recycled across rows.
				private final Button addbtn;
				private final Button delbtn;
				{
					addbtn = new Button("+");
					// The 11-pixel maximum size keeps the "+" and "-" buttons within the row
					// height.
					addbtn.setMaxWidth(11);
					addbtn.setMaxHeight(11);
					addbtn.setOnAction((ActionEvent event) -> {

						// Finds the model from the cell's current index in its own table, so the
						// button acts on the row that is currently showing it.
						Mass3DModel tm = this.getTableView()
								.getItems().get(this.getIndex());

						// Selects and focuses the clicked row first, unless it is already the
						// selected item, so the selection follows the button the user pressed.
						if (massTable.getSelectionModel()
								.getSelectedItem() != tm) {
							massTable.getSelectionModel().select(tm);
							massTable.getFocusModel().focus(
									massTable.getSelectionModel()
											.getSelectedIndex());
						}
						// Scrolls back to the first column, so the row's leading cells are in view
						// after the edit.
						this.getTableView().scrollToColumnIndex(0);

						// An empty comment becomes a single space. Example: "" becomes " ",
						// isEmpty then returns false, and after the refresh updateItem shows the
						// "-" button. A comment that already has text is written back unchanged.
						String strCmt = tm.getSegmentComment();
						if (strCmt.isEmpty())
							strCmt = " ";
						tm.setSegmentComment(strCmt);
						// The refresh is what makes the cell swap its button; setting the comment
						// does not redraw anything on its own.
						getSpecial3DTable().refresh();
						log.trace("Add Comment : " + tm.getSegmentComment());
					});
					delbtn = new Button("-");
					delbtn.setMaxWidth(11);
					delbtn.setMaxHeight(11);
					delbtn.setOnAction((ActionEvent event) -> {
						Mass3DModel tm = this.getTableView()
								.getItems().get(this.getIndex());

						if (massTable.getSelectionModel()
								.getSelectedItem() != tm) {
							massTable.getSelectionModel().select(tm);
							massTable.getFocusModel().focus(
									massTable.getSelectionModel()
											.getSelectedIndex());
						}
						this.getTableView().scrollToColumnIndex(0);

						// Clearing the comment to "" makes updateItem show the "+" button again
						// after the refresh.
						tm.setSegmentComment("");
						getSpecial3DTable().refresh();
					});
				}

				// Display button if the row is not empty
				@Override
				public void updateItem(String item, boolean empty) {
					// The superclass has to record the new item and empty state before the graphic
					// is chosen.
					super.updateItem(item, empty);
					if (empty) {
						setGraphic(null);
					} else {
						// Looks the model up by index rather than using the String item.
						// getSegmentComment must return a non-null value here, because isEmpty is
						// called on it.
						Mass3DModel tm = this.getTableView()
								.getItems().get(this.getIndex());
						if (tm.getSegmentComment().isEmpty())
							setGraphic(addbtn);
						else
							setGraphic(delbtn);
					}
				}
			};
			return cell;
		};

		lineComment.setCellFactory(commentBtnCellFactory);
		segIDColumn.setCellFactory(cellFactory);
		// The nature cells are locked combo boxes offering every Enums.Nature string; a committed
		// choice reaches the nature handler in init3.
		natureColumn
				.setCellFactory(param -> new LockedComboBoxTableCell<Mass3DModel, String>(
						freeze, Enums.Nature.getStrings()));
		// Position, size and the two category columns use typed Editing3DCell variants. The AI
		// category column and the modifiable category column get different types, and their
		// commits are handled separately in init3.
		positionColumn.setCellFactory(positionCellFactory);
		sizeColumn.setCellFactory(sizeCellFactory);
		modifiableCategoryColumn.setCellFactory(categoryCellFactory2);
		categoryColumn.setCellFactory(categoryCellFactory);

		// Define a simple ComboBox-Cell editing-factory
		echopatternColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.EchoPattern.getStrings()));

		shapeColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.Shape.getStrings()));

		orientationColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.Orientation.getStrings()));

		marginColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.Margin.getStrings()));

		lesionBoundaryColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.LesionBoundary.getStrings()));

		acousticPosteriorColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.AcousticPosterior.getStrings()));

		// The surrounding-tissue column shows plain text and is edited in a separate window rather
		// than inside the cell. Empty or null items clear both the text and the graphic, so a
		// recycled cell keeps nothing from a previous row.
		surroundingTissueColumn
				.setCellFactory(param -> {
					TableCell<Mass3DModel, String> cell = new TableCell<Mass3DModel, String>() {
						@Override
						public void updateItem(String item, boolean empty) {
							super.updateItem(item, empty);
							if (!empty && item != null) {
								setText(item);
							} else {
								setText(null);
								setGraphic(null);
							}
						}
					};
					// double click opens the surrounding tissue selection window
					cell.setOnMouseClicked(event -> {
						// Opens the window only on a double click and only while the cell reports
						// itself editable; single clicks are left to the normal selection
						// behaviour.
						if (event.getClickCount() == 2	&& cell.isEditable()) {
							// The FXML loader comes from TissueWindow. If loading throws, the
							// exception is printed and logged at trace level, and the handler
							// carries on with root still null.
							FXMLLoader loader = TissueWindow.CreateTissueWindowLoader();
							Parent root = null;
							try {
								root = loader.load();
							} catch (IOException e) {
								e.printStackTrace();
								log.trace("surrounding tissue : " + e.getMessage());
							}
							TissueWindow tiswin = loader.getController();
							// Uses the table's selected index, which the first click of the double
							// click normally sets, rather than the cell's own index. That index is
							// also used on Seg3DSet's mass list, so the two must have the same
							// order.
							int pos = getSpecial3DTable().getSelectionModel().getSelectedIndex();
							tiswin.setPos(pos);
							EnumSet<Enums.SurroundingTissue> tissues_flags = Seg3DSet.getInstance()
									.getMass().get(pos).getSurroundingTissueFlags();
							// Hands the window the row's current tissue flags so it opens showing
							// the existing selection.
							tiswin.setTissue(tissues_flags);
							Stage stage = new Stage();
							// Takes the minimum corner of the table parent's layout bounds,
							// converts it with the cell's localToScene, and truncates it to ints.
							// Example: (120.7, 300.2) becomes (120, 300), and the window is then
							// placed at (170, 350).
							Bounds bounds = getSpecial3DTable().getParent().getLayoutBounds();
							Point2D coordinates  = cell.localToScene(bounds.getMinX(), bounds.getMinY());
							int x = (int)coordinates.getX();
							int y = (int)coordinates.getY();
							log.trace("x: " + x + " / y: " + y );
							stage.setX(x + 50);
							stage.setY(y + 50);
							// An undecorated stage has no title bar. The window is closed through
							// its own controller logic, and the title set below does not appear on
							// screen.
							stage.initStyle(StageStyle.UNDECORATED);
							stage.setScene(new Scene(root));
							stage.setTitle("Select");
							stage.show();
							// afterInit runs only after show, so the controller works on a window
							// that is already displayed.
							tiswin.afterInit();

							// A new listener is added for each window that opens. When lostFocused
							// turns true, the chosen flags are written to the model at the saved
							// index and the table is refreshed, because the column's cell value is
							// only a string copy of those flags.
							tiswin.lostFocused.addListener((o, oldval, newval)->{
								if (newval == true) {
									Seg3DSet.getInstance().getMass().get(pos).setSurroundingTissueFlags(tiswin.getTissue());
									getSpecial3DTable().refresh();
								}
							});
						}
					});
					return cell;
				});
		calcificationsColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.Calcification.getStrings()));

		lymphNodesColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.LymphNode.getStrings()));

		vascularityColumn.setCellFactory(ComboBoxTableCell
				.forTableColumn(Enums.Vascularity.getStrings()));
		// Define a simple CheckBox-Cell editing-factory
		echopatternColumnCheck
				.setCellFactory(CheckBoxTableCell
						.forTableColumn((Integer param) -> {
							// CheckBoxTableCell passes the row index, and the returned property is
							// what the box shows and edits. When the column's header box is off,
							// the row flag is forced to false and the column is made read-only. A
							// flag can stay true only while the header box is selected. The row
							// listener is added once, when the model's property is first cached.
							Mass3DModel tm = massTable.getItems().get(
									param);
							// The listener is added only when the model is not yet cached, which
							// stops a second listener being attached each time the cell is
							// rebuilt. On each change it stores a fresh property holding the new
							// value in the model, while the cache keeps the first property object.
							if (!echoPatternColumnsCheckedRows.containsKey(tm))
								tm.getEcho_pattern_B().addListener(
									(arg, oldVal, newVal) -> {
										tm.setEcho_pattern_B(new SimpleBooleanProperty(
												newVal));
									});
							boolean chk = echoPatternColumnsCheckedAll
									.isSelected();
							echopatternColumnCheck.setEditable(chk);
							if (!chk) {
								tm.getEcho_pattern_B().set(false);
							}
							return echoPatternColumnsCheckedRows
									.computeIfAbsent(tm,
											p1 -> tm.getEcho_pattern_B());
						}));
		// Same scheme as the echo-pattern column, using the shape flag, shapeColumnCheckedRows and
		// shapeColumnCheckedAll.
		shapeColumnCheck.setCellFactory(CheckBoxTableCell
				.forTableColumn((Integer param) -> {
					Mass3DModel tm = massTable.getItems().get(
							param);
					if (!shapeColumnCheckedRows.containsKey(tm))
						tm.getShape_B().addListener(
							(arg, oldVal, newVal) -> {
								tm.setShape_B(new SimpleBooleanProperty(
										newVal));
							});
					boolean chk = shapeColumnCheckedAll.isSelected();
					shapeColumnCheck.setEditable(chk);
					if (!chk) {
						tm.getShape_B().set(false);
					}
					return shapeColumnCheckedRows.computeIfAbsent(
							tm, p -> tm.getShape_B());
				}));
		// Same scheme for the orientation flag. With the header box cleared, every row reached by
		// this callback is forced to false and the column becomes read-only.
		orientationColumnCheck.setCellFactory(CheckBoxTableCell
				.forTableColumn((Integer param) -> {
					Mass3DModel tm = massTable.getItems().get(
							param);
					if (!orientationColumnCheckedRows.containsKey(tm))
						tm.getOrientation_B().addListener(
							(arg, oldVal, newVal) -> {
								tm.setOrientation_B(new SimpleBooleanProperty(
										newVal));
							});
					boolean chk = orientationColumnCheckedAll
							.isSelected();
					orientationColumnCheck.setEditable(chk);
					if (!chk) {
						tm.getOrientation_B().set(false);
					}
					return orientationColumnCheckedRows
							.computeIfAbsent(tm,
									p -> tm.getOrientation_B());
				}));
		// Same scheme for the margin flag and its header box.
		marginColumnCheck.setCellFactory(CheckBoxTableCell
				.forTableColumn((Integer param) -> {
					Mass3DModel tm = massTable.getItems().get(
							param);
					if (!marginColumnCheckedRows.containsKey(tm))
						tm.getMargin_B().addListener(
							(arg, oldVal, newVal) -> {
								tm.setMargin_B(new SimpleBooleanProperty(
										newVal));
							});
					boolean chk = marginColumnCheckedAll.isSelected();
					marginColumnCheck.setEditable(chk);
					if (!chk) {
						tm.getMargin_B().set(false);
					}
					return marginColumnCheckedRows.computeIfAbsent(
							tm, p -> tm.getMargin_B());
				}));
		// Same scheme for the lesion-boundary flag and its header box.
		lesionBoundaryColumnCheck
				.setCellFactory(CheckBoxTableCell
						.forTableColumn((Integer param) -> {
							Mass3DModel tm = massTable.getItems().get(
									param);
							if (!lesionBoundaryColumnCheckedRows.containsKey(tm))
								tm.getLesion_boundary_B()
									.addListener(
											(arg, oldVal, newVal) -> {
												tm.setLesion_boundary_B(new SimpleBooleanProperty(
														newVal));
											});

							boolean chk = lesionBoundaryColumnCheckedAll
									.isSelected();
							lesionBoundaryColumnCheck.setEditable(chk);
							if (!chk) {
								tm.getLesion_boundary_B().set(false);
							}
							return lesionBoundaryColumnCheckedRows
									.computeIfAbsent(tm,
											p1 -> tm.getLesion_boundary_B());
						}));
		// Same scheme for the acoustic-posterior flag and its header box.
		acousticPosteriorColumnCheck
				.setCellFactory(CheckBoxTableCell
						.forTableColumn((Integer param) -> {
							Mass3DModel tm = massTable.getItems().get(
									param);
							if (!acousticPosteriorColumnCheckedRows.containsKey(tm))
								tm.getAcoustic_posterior_B()
									.addListener(
											(arg, oldVal, newVal) -> {
												tm.setAcoustic_posterior_B(new SimpleBooleanProperty(
														newVal));
											});
							boolean chk = acousticPosteriorColumnCheckedAll
									.isSelected();
							acousticPosteriorColumnCheck.setEditable(chk);
							if (!chk) {
								tm.getAcoustic_posterior_B().set(false);
							}
							return acousticPosteriorColumnCheckedRows
									.computeIfAbsent(tm,
											p1 -> tm.getAcoustic_posterior_B());
						}));
		// Same scheme for the surrounding-tissue flag. Here the flag is forced to false before the
		// editable flag is set, which gives the same end state as the other columns.
		surroundingTissueColumnCheck
				.setCellFactory(CheckBoxTableCell
						.forTableColumn((Integer param) -> {
							Mass3DModel tm = massTable.getItems().get(
									param);
							if (!surroundingTissueColumnCheckedRows.containsKey(tm))
								tm.getSurrounding_tissue_B()
									.addListener(
											(arg, oldVal, newVal) -> {
												tm.setSurrounding_tissue_B(new SimpleBooleanProperty(
														newVal));
											});
							boolean chk = surroundingTissueColumnCheckedAll
									.isSelected();
							if (!chk) {
								tm.getSurrounding_tissue_B().set(false);
							}
							surroundingTissueColumnCheck.setEditable(chk);
							return surroundingTissueColumnCheckedRows
									.computeIfAbsent(tm,
											p1 -> tm.getSurrounding_tissue_B());
						}));
		// Same scheme for the calcifications flag and its header box.
		calcificationsColumnCheck
				.setCellFactory(CheckBoxTableCell
						.forTableColumn((Integer param) -> {
							Mass3DModel tm = massTable.getItems().get(
									param);
							if (!calcificationsColumnCheckedRows.containsKey(tm))
								tm.getCalcifications_B()
									.addListener(
											(arg, oldVal, newVal) -> {
												tm.setCalcifications_B(new SimpleBooleanProperty(
														newVal));
											});
							boolean chk = calcificationsColumnCheckedAll
									.isSelected();
							calcificationsColumnCheck.setEditable(chk);
							if (!chk) {
								tm.getCalcifications_B().set(false);
							}
							return calcificationsColumnCheckedRows
									.computeIfAbsent(tm,
											p -> tm.getCalcifications_B());
						}));
		// Same scheme for the lymph-nodes flag and its header box.
		lymphNodesColumnCheck
				.setCellFactory(CheckBoxTableCell
						.forTableColumn((Integer param) -> {
							Mass3DModel tm = massTable.getItems().get(
									param);
							if (!lymphNodesColumnCheckedRows.containsKey(tm))
								tm.getLymph_nodes_B()
									.addListener(
											(arg, oldVal, newVal) -> {
												tm.setLymph_nodes_B(new SimpleBooleanProperty(
														newVal));
											});
							boolean chk = lymphNodesColumnCheckedAll
									.isSelected();
							lymphNodesColumnCheck.setEditable(chk);
							if (!chk) {
								tm.getLymph_nodes_B().set(false);
							}
							return lymphNodesColumnCheckedRows
									.computeIfAbsent(tm,
											p -> tm.getLymph_nodes_B());
						}));
		// Same scheme for the vascularity flag and its header box.
		vascularityColumnCheck
				.setCellFactory(CheckBoxTableCell
						.forTableColumn((Integer param) -> {
							Mass3DModel tm = massTable.getItems().get(
									param);
							if (!vascularityColumnCheckedRows.containsKey(tm))
								tm.getVascularity_B()
									.addListener(
											(arg, oldVal, newVal) -> {
												tm.setVascularity_B(new SimpleBooleanProperty(
														newVal));
											});
							boolean chk = vascularityColumnCheckedAll
									.isSelected();
							vascularityColumnCheck.setEditable(chk);
							if (!chk) {
								tm.getVascularity_B().set(false);
							}
							return vascularityColumnCheckedRows
									.computeIfAbsent(tm,
											p -> tm.getVascularity_B());
						}));
		// The key handler does not change any data. It only logs the key code and, for every
		// horizontal scrollbar that lookupAll finds in the table's skin, the scroll value and the
		// table width.
		if (massTable != null) {
			massTable
					.setOnKeyPressed(new EventHandler<KeyEvent>() {
						@Override
						public void handle(KeyEvent event) {
							log.trace("Event chk: " + event.getCode());

							for (Node n : massTable
									.lookupAll(".scroll-bar")) {
								if (n instanceof ScrollBar) {
									ScrollBar bar = (ScrollBar) n;
									if (bar.getOrientation().equals(
											Orientation.HORIZONTAL)) {
										log.trace("bar.getValue(): "
												+ bar.getValue()
												+ " / width: "
												+ massTable.getWidth());
									}
								}
							}
						}
					});
		}

	}

	/** cell value factory */
	public void init2() {
		// Assign base columns
		tableIndexColumn
				.setCellValueFactory(cellData -> {
					// Row numbers start at 1 and come from the model's position among the items.
					// Example: the third item shows "3". The result is a fresh property, so the
					// numbers change only when the cells are rebuilt or refreshed.
					String num = Integer.toString(massTable.getItems().indexOf(
							cellData.getValue()) + 1);
					return new SimpleStringProperty(num);
				});

		// Most text columns wrap a snapshot of the model value in a new SimpleStringProperty. The
		// text therefore changes only when the table refreshes, which is why several commit
		// handlers call refresh.
		segIDColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
				cellData.getValue().getSegIDString()));
		natureColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
				cellData.getValue().getNature().toString()));

		positionColumn
				.setCellValueFactory(cellData -> {
					// The stored position is passed through OCRParsingUtil.Position and the key of
					// the returned Pair is shown, so the displayed text is the normalized form,
					// the same form the position commit handler stores.
					return new SimpleStringProperty(OCRParsingUtil.Position(
							cellData.getValue().getPosition().get()).getK());
				});
		// Binds the model's own size property rather than a copy, so the cell follows that
		// property directly.
		sizeColumn.setCellValueFactory(cellData -> cellData.getValue()
				.getSizeAsMm_UserDefined());
		modifiableCategoryColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getModifiableCategory().toString()));
		// The AI category column displays getMalignancy, while its commit handler in init3 writes
		// through setCategory.
		categoryColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
				cellData.getValue().getMalignancy().toString()));

		// AI info
		echopatternColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getEchoPattern().toString()));
		shapeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
				cellData.getValue().getShape().toString()));
		orientationColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getOrientation().toString()));
		marginColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
				cellData.getValue().getMargin().toString()));
		lesionBoundaryColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getLesionBoundary().toString()));
		acousticPosteriorColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getAcousticPosterior().toString()));
		// Shows the string form of the surrounding-tissue flags edited in the pop-up window opened
		// from init.
		surroundingTissueColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getSurroundingTissueString()));
		calcificationsColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getCalcifications().toString()));

		// set LymphNodes
		lymphNodesColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getLymphNodes().toString()));
		// set Vascularity
		vascularityColumn
				.setCellValueFactory(cellData -> new SimpleStringProperty(
						cellData.getValue().getVascularity().toString()));
		// boolean properties
		echopatternColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getEcho_pattern_B());
		shapeColumnCheck.setCellValueFactory(cellData -> cellData.getValue()
				.getShape_B());
		orientationColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getOrientation_B());
		marginColumnCheck.setCellValueFactory(cellData -> cellData.getValue()
				.getMargin_B());
		lesionBoundaryColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getLesion_boundary_B());
		acousticPosteriorColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getAcoustic_posterior_B());
		surroundingTissueColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getSurrounding_tissue_B());
		calcificationsColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getCalcifications_B());
		lymphNodesColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getLymph_nodes_B());
		vascularityColumnCheck.setCellValueFactory(cellData -> cellData
				.getValue().getVascularity_B());
		// getColumns returns only the table's top-level columns, so nested columns, if any, do not
		// receive the style.
		paintAllColumns(massTable.getColumns());
	}

	/** action / event handler */
	public void init3() {
		// Sorting by the index column would be meaningless, because its numbers are derived from
		// the current order of the items.
		tableIndexColumn.setSortable(false);

		// Selecting the header box sets every item's checked property to true, adding any missing
		// cache entries. Clearing it sets false only on properties already in checkedRows, which
		// is every row the select pass has touched.
		CheckBox checkAll = new CheckBox();
		checkAll.setOnAction(e -> {
			if (checkAll.isSelected())
				massTable
						.getItems()
						.forEach(
								p -> checkedRows.computeIfAbsent(p,
										check -> check.getChecked()).set(true));
			else
				checkedRows.values().stream().forEach(p -> p.set(false));
		});
		// setGraphic places the box in the column header next to the column text.
		lineColumnCheck.setGraphic(checkAll);

		// Each commit handler finds its model through Seg3DSet's list at the edited row, not
		// through the table's items. The string chosen in the combo box is converted with
		// Enums.Nature.getType.
		natureColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setNature(Enums.Nature.getType(newValue));
		});

		positionColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			// Parses the typed text into a normalized position and a category.
			Pair<String, Enums.Category> resPos = OCRParsingUtil
					.Position(newValue);
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			// When the parse gives a category other than C0, both the normalized position and the
			// modifiable category are set from it. When the category is C0, the category is left
			// as it is and only the position may be replaced.
			if (resPos.getV() != Enums.Category.C0) {
				m.setPosition(new SimpleStringProperty(resPos.getK()));
				m.setModifiableCategory(resPos.getV());
			} else if (newValue != resPos.getK()) {
				m.setPosition(new SimpleStringProperty(resPos.getK()));
			}
			// A refresh is needed because the position column shows a snapshot string, and the
			// category column may also have changed.
			t.getTableView().refresh();
		});
		sizeColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			// Stores the raw text in a new property; it is not parsed or checked here.
			m.setSizeAsMm_UserDefined(new SimpleStringProperty(newValue));
		});

		modifiableCategoryColumn.setOnEditCommit(t -> {
			// If the old value cannot be parsed, the fallback is C0. If the new value cannot be
			// parsed, the handler falls back to the old category. Example: the old value parses
			// but the new one throws, so the category stays unchanged. If both throw, the result
			// is C0.
			Enums.Category oldCategory = Enums.Category.C0;
			try {
				oldCategory = Enums.Category.getType(t.getOldValue());
			} catch (Exception e) {
				log.trace("category type : " + e.getMessage());
				e.printStackTrace();
			}
			Enums.Category newCategory = Enums.Category.C0;
			try {
				newCategory = Enums.Category.getType(t.getNewValue());
			} catch (Exception e) {
				log.trace("category type : " + e.getMessage());
				e.printStackTrace();
				newCategory = oldCategory;
			}
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setModifiableCategory(newCategory);
			// Sets the redraw signal described at its declaration, then refreshes, because the
			// category cell shows a snapshot.
			redrawBreastQuadrants.set(true);
			t.getTableView().refresh();
		});

		// Parses values the same way as the modifiable category column, but writes through
		// setCategory and sets neither the redraw signal nor a refresh.
		categoryColumn.setOnEditCommit(t -> {
			Enums.Category oldCategory = Enums.Category.C0;
			try {
				oldCategory = Enums.Category.getType(t.getOldValue());
			} catch (Exception e) {
				log.trace("category type : " + e.getMessage());
				e.printStackTrace();
			}
			Enums.Category newCategory = Enums.Category.C0;
			try {
				newCategory = Enums.Category.getType(t.getNewValue());
			} catch (Exception e) {
				log.trace("category type : " + e.getMessage());
				e.printStackTrace();
				newCategory = oldCategory;
			}
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setCategory(newCategory);
		});

		// The combo commits below map the chosen string back to its enum through getType and write
		// it to the model at the edited row.
		echopatternColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setEchoPattern(Enums.EchoPattern.getType(newValue));
		});

		shapeColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setShape(Enums.Shape.getType(newValue));
		});

		orientationColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setOrientation(Enums.Orientation.getType(newValue));
		});

		marginColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setMargin(Enums.Margin.getType(newValue));
		});

		lesionBoundaryColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setLesionBoundary(Enums.LesionBoundary.getType(newValue));
		});

		acousticPosteriorColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setAcousticPosterior(Enums.AcousticPosterior.getType(newValue));
		});

		calcificationsColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setCalcifications(Enums.Calcification.getType(newValue));
		});

		lymphNodesColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setLymphNodes(Enums.LymphNode.getType(newValue));
		});

		vascularityColumn.setOnEditCommit(t -> {
			String newValue = t.getNewValue();
			Mass3DModel m = Seg3DSet.getInstance().getMass()
					.get(t.getTablePosition().getRow());
			m.setVascularity(Enums.Vascularity.getType(newValue));
		});

		// Add listener to CheckAll columns

		echoPatternColumnsCheckedAll.setOnAction(e -> {
			boolean chk = echoPatternColumnsCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> echoPatternColumnsCheckedRows.computeIfAbsent(
									p, check -> p.getEcho_pattern_B()).set(chk));
			echopatternColumnCheck.setEditable(chk);
		});
		// Puts the box in the column header; the other nine check columns below follow the same
		// handler-then-graphic pattern.
		echopatternColumnCheck.setGraphic(echoPatternColumnsCheckedAll);

		// The shape flags follow the same rule as the echo-pattern flags.
		shapeColumnCheckedAll.setOnAction(e -> {
			boolean chk = shapeColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> shapeColumnCheckedRows.computeIfAbsent(p,
									check -> p.getShape_B()).set(chk));
			shapeColumnCheck.setEditable(chk);
		});
		shapeColumnCheck.setGraphic(shapeColumnCheckedAll);

		// The orientation flags follow the same rule.
		orientationColumnCheckedAll.setOnAction(e -> {
			boolean chk = orientationColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> orientationColumnCheckedRows.computeIfAbsent(
									p, check -> p.getOrientation_B()).set(chk));
			orientationColumnCheck.setEditable(chk);
		});
		orientationColumnCheck.setGraphic(orientationColumnCheckedAll);

		// The margin flags follow the same rule.
		marginColumnCheckedAll.setOnAction(e -> {
			boolean chk = marginColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> marginColumnCheckedRows.computeIfAbsent(p,
									check -> p.getMargin_B()).set(chk));
			marginColumnCheck.setEditable(chk);
		});
		marginColumnCheck.setGraphic(marginColumnCheckedAll);

		// The lesion-boundary flags follow the same rule.
		lesionBoundaryColumnCheckedAll.setOnAction(e -> {
			boolean chk = lesionBoundaryColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> lesionBoundaryColumnCheckedRows
									.computeIfAbsent(p,
											check -> p.getLesion_boundary_B())
									.set(chk));
			lesionBoundaryColumnCheck.setEditable(chk);
		});
		lesionBoundaryColumnCheck.setGraphic(lesionBoundaryColumnCheckedAll);

		// The acoustic-posterior flags follow the same rule.
		acousticPosteriorColumnCheckedAll.setOnAction(e -> {
			boolean chk = acousticPosteriorColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> acousticPosteriorColumnCheckedRows
									.computeIfAbsent(p,
											check -> p.getAcoustic_posterior_B())
									.set(chk));
			acousticPosteriorColumnCheck.setEditable(chk);
		});
		acousticPosteriorColumnCheck
				.setGraphic(acousticPosteriorColumnCheckedAll);

		// The surrounding-tissue flags follow the same rule.
		surroundingTissueColumnCheckedAll.setOnAction(e -> {
			boolean chk = surroundingTissueColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> surroundingTissueColumnCheckedRows
									.computeIfAbsent(p,
											check -> p.getSurrounding_tissue_B())
									.set(chk));
			surroundingTissueColumnCheck.setEditable(chk);
		});
		surroundingTissueColumnCheck
				.setGraphic(surroundingTissueColumnCheckedAll);

		// The calcification flags follow the same rule.
		calcificationsColumnCheckedAll.setOnAction(e -> {
			boolean chk = calcificationsColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> calcificationsColumnCheckedRows
									.computeIfAbsent(p,
											check -> p.getCalcifications_B())
									.set(chk));
			calcificationsColumnCheck.setEditable(chk);
		});
		calcificationsColumnCheck.setGraphic(calcificationsColumnCheckedAll);

		// The lymph-node flags follow the same rule.
		lymphNodesColumnCheckedAll.setOnAction(e -> {
			boolean chk = lymphNodesColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> lymphNodesColumnCheckedRows.computeIfAbsent(p,
									check -> p.getLymph_nodes_B()).set(chk));
			lymphNodesColumnCheck.setEditable(chk);
		});
		lymphNodesColumnCheck.setGraphic(lymphNodesColumnCheckedAll);

		// The vascularity flags follow the same rule.
		vascularityColumnCheckedAll.setOnAction(e -> {
			boolean chk = vascularityColumnCheckedAll.isSelected();
			massTable
					.getItems()
					.forEach(
							p -> vascularityColumnCheckedRows.computeIfAbsent(
									p, check -> p.getVascularity_B()).set(chk));
			vascularityColumnCheck.setEditable(chk);
		});
		vascularityColumnCheck.setGraphic(vascularityColumnCheckedAll);

		// JavaFX lets a cell edit only when both its column and the table are editable, so the
		// table itself is switched on as well. The size, AI category, segment-ID and index columns
		// are not switched here, and the ten check columns follow their header boxes instead.
		this.lineColumnCheck.setEditable(true);
		this.natureColumn.setEditable(true);
		this.positionColumn.setEditable(true);
		this.modifiableCategoryColumn.setEditable(true);
		this.echopatternColumn.setEditable(true);
		this.shapeColumn.setEditable(true);
		this.orientationColumn.setEditable(true);
		this.marginColumn.setEditable(true);
		this.lesionBoundaryColumn.setEditable(true);
		this.acousticPosteriorColumn.setEditable(true);
		this.surroundingTissueColumn.setEditable(true);
		this.calcificationsColumn.setEditable(true);
		this.lymphNodesColumn.setEditable(true);
		this.vascularityColumn.setEditable(true);
		this.massTable.setEditable(true);

	}

	/** update checked status of massTable */
	public void updateChecked() {
		// Drops every cached property so that no old or removed model, and no property a model has
		// since replaced, is left in the maps. It should be called after the table's items are
		// replaced.
		checkedRows.clear();
		echoPatternColumnsCheckedRows.clear();
		shapeColumnCheckedRows.clear();
		orientationColumnCheckedRows.clear();
		marginColumnCheckedRows.clear();
		lesionBoundaryColumnCheckedRows.clear();
		acousticPosteriorColumnCheckedRows.clear();
		surroundingTissueColumnCheckedRows.clear();
		calcificationsColumnCheckedRows.clear();
		lymphNodesColumnCheckedRows.clear();
		vascularityColumnCheckedRows.clear();

		// Caches each current item's properties right away, so IsCheckedRows and the check-all
		// handlers see every row, not just the rows that have been drawn.
		massTable
				.getItems()
				.forEach(
						m -> {
							// With computeIfAbsent, if two items are equal as map keys, the first
							// item's property is kept for both.
							checkedRows.computeIfAbsent(m,
									p -> p.getChecked());
							echoPatternColumnsCheckedRows.computeIfAbsent(m,
									p -> p.getEcho_pattern_B());
							shapeColumnCheckedRows.computeIfAbsent(m,
									p -> p.getShape_B());
							orientationColumnCheckedRows.computeIfAbsent(m,
									p -> p.getOrientation_B());
							marginColumnCheckedRows.computeIfAbsent(m,
									p -> p.getMargin_B());
							lesionBoundaryColumnCheckedRows
									.computeIfAbsent(m,
											p -> p.getLesion_boundary_B());
							acousticPosteriorColumnCheckedRows.computeIfAbsent(
									m, p -> p.getAcoustic_posterior_B());
							surroundingTissueColumnCheckedRows
									.computeIfAbsent(m,
											p -> p.getSurrounding_tissue_B());
							calcificationsColumnCheckedRows.computeIfAbsent(m,
									p -> p.getCalcifications_B());
							lymphNodesColumnCheckedRows.computeIfAbsent(m,
									p -> p.getLymph_nodes_B());
							vascularityColumnCheckedRows.computeIfAbsent(m,
									p -> p.getVascularity_B());
						});
	}

	/**
	 * default table view style
	 */
	public static String style = "-fx-background-color: #202020;-fx-text-fill: white;-fx-alignment: TOP-CENTER;";

	/**
	 * Applies the shared static style string to each column passed in; init2 passes the table's
	 * top-level columns.
	 */
	private void paintAllColumns(
			ObservableList<TableColumn<Mass3DModel, ?>> columnlist) {
		for (TableColumn<Mass3DModel, ?> tc : columnlist) {
			tc.setStyle(style);
		}
	}
}
