package elbelor.ctr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Comment template popup: three phrase lists (comment, breast, axilla) kept in Config. A phrase
 * is added, edited (Enter commits, Shift+Enter breaks the line) and deleted here; the subclass
 * renders the rows and inserts a phrase on double click.
 */
public class CommentWriteController {
	protected Logger log = LoggerFactory.getLogger(getClass());

	public enum Target { rightBreast, leftBreast, rightAxilla, leftAxilla, comment }

	public enum BusOrAbus { bus, abus }

	@FXML
	protected ListView<String> comment_listView;
	@FXML
	protected ListView<String> breast_listView;
	@FXML
	protected ListView<String> axilla_listView;

	protected ObservableList<String> arrayListCommentItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListBreastItems = FXCollections.observableArrayList();
	protected ObservableList<String> arrayListAxillaItems = FXCollections.observableArrayList();
	// one TextArea per item, index-aligned with the item lists
	protected List<TextArea> commentTextareaList = new ArrayList<>();
	protected List<TextArea> breastTextareaList = new ArrayList<>();
	protected List<TextArea> axillaTextareaList = new ArrayList<>();

	protected int selectedIdx = -1;   // selected row
	protected int editIdx = 1;        // 0 = the selected row is being edited
	protected int insertIdx = 0;      // 1 = the selected row was just added
	protected String focusedNode = "comment";
	protected Target insertMenu = Target.comment;
	protected BusOrAbus busOrAbus = BusOrAbus.abus;
	protected int stageOnChk = 0;
	private String selectedNode = "";

	static final String[] NODES = { "comment", "breast", "axilla" };

	@FXML
	protected void initialize() {
		// The row TextAreas handle the click first (subclass); the list then takes over the
		// selected row, so a click on another row first ends the edit of the old one.
		for (String node : NODES) {
			ListView<String> lv = listView(node);
			lv.addEventHandler(MouseEvent.MOUSE_CLICKED, e -> {
				focusedNode = node;
				int idx = lv.getSelectionModel().getSelectedIndex();
				if (idx != selectedIdx || !node.equals(selectedNode)) {
					if (!node.equals(selectedNode)) {
						editIdx = 1;
						listView(selectedNode).refresh();
					}
					selectedIdx = idx;
					selectedNode = node;
					lv.refresh();
				}
			});
		}
	}

	protected ListView<String> listView(String node) {
		return "breast".equals(node) ? breast_listView : "axilla".equals(node) ? axilla_listView : comment_listView;
	}

	protected ObservableList<String> items(String node) {
		return "breast".equals(node) ? arrayListBreastItems : "axilla".equals(node) ? arrayListAxillaItems : arrayListCommentItems;
	}

	protected List<TextArea> textareas(String node) {
		return "breast".equals(node) ? breastTextareaList : "axilla".equals(node) ? axillaTextareaList : commentTextareaList;
	}

	protected String key(String node) {
		return (busOrAbus == BusOrAbus.abus ? "abus3d" : "bus") + "/comment/" + node + "list";
	}

	/** true when a list holds the same non-blank phrase twice (then nothing is saved) */
	public boolean duplicate_value_check() {
		for (String node : NODES) {
			List<String> l = items(node).stream().filter(s -> !s.isBlank()).toList();
			if (new HashSet<>(l).size() != l.size()) {
				log.warn("duplicate phrase in the " + node + " list, not saved");
				return true;
			}
		}
		return false;
	}

	/** writes the three lists (blank phrases left out) to Config */
	public void save_properties() {
		Gson gson = new Gson();
		for (String node : NODES) {
			Config.getInstance().setString(key(node), gson.toJson(items(node).stream().filter(s -> !s.isBlank()).toList()));
		}
		Config.getInstance().Save(null);
	}

	/** loads the three lists for busOrAbus, builds their TextAreas and fills the ListViews */
	public void setList() {
		for (String node : NODES) {
			List<String> l = null;
			try {
				l = new Gson().fromJson(Config.getInstance().getString(key(node), "[]"), new TypeToken<List<String>>() {}.getType());
			} catch (Exception e) {
				log.warn("comment list " + node + " : " + e.getMessage());
			}
			List<TextArea> tas = textareas(node);
			tas.clear();
			items(node).clear();
			if (l != null) {
				for (String s : l) {
					if (s != null && !s.isBlank() && !items(node).contains(s)) {
						tas.add(newTextArea());
						items(node).add(s);
					}
				}
			}
			listView(node).setItems(items(node));
		}
	}

	/** the note area a double click inserts into; the matching list becomes the focused one */
	public void setInsertText(Target target) {
		insertMenu = target;
		switch (target) {
		case comment:
			focusedNode = "comment";
			break;
		case rightBreast:
		case leftBreast:
			focusedNode = "breast";
			break;
		default:
			focusedNode = "axilla";
		}
	}

	/** remembers the popup position "x,y" */
	public void commentWindowPoint(String point, BusOrAbus type) {
		Config.getInstance().setString((type == BusOrAbus.abus ? "abus3d" : "bus") + "/position/commentdialogposition", point);
		Config.getInstance().Save(null);
	}

	@FXML
	protected void onAdd() {
		// a new empty row in the focused list, opened for editing
		ObservableList<String> l = items(focusedNode);
		int idx = l.indexOf("");
		if (idx < 0) {
			textareas(focusedNode).add(newTextArea());
			l.add("");
			idx = l.size() - 1;
		}
		insertIdx = 1;
		listView(focusedNode).scrollTo(idx);
		startEdit(idx);
	}

	@FXML
	protected void onEdit() {
		startEdit(listView(focusedNode).getSelectionModel().getSelectedIndex());
	}

	@FXML
	protected void onDelete() {
		int idx = listView(focusedNode).getSelectionModel().getSelectedIndex();
		if (idx < 0) {
			return;
		}
		textareas(focusedNode).remove(idx);
		items(focusedNode).remove(idx);
		listView(focusedNode).getSelectionModel().clearSelection();
		selectedIdx = -1;
		editIdx = 1;
		if (!duplicate_value_check()) {
			save_properties();
		}
		listView(focusedNode).refresh();
	}

	// a row TextArea: plain Enter commits (subclass handler) and so must not also break the line
	protected TextArea newTextArea() {
		TextArea ta = new TextArea();
		boolean[] plainEnter = { false };
		ta.addEventFilter(KeyEvent.ANY, e -> plainEnter[0] = e.getEventType() == KeyEvent.KEY_PRESSED && e.getCode() == KeyCode.ENTER && !e.isShiftDown());
		ta.setTextFormatter(new TextFormatter<String>(c -> plainEnter[0] && "\n".equals(c.getText()) ? null : c));
		return ta;
	}

	protected void startEdit(int idx) {
		if (idx < 0) {
			return;
		}
		ListView<String> lv = listView(focusedNode);
		lv.getSelectionModel().select(idx);
		if (!focusedNode.equals(selectedNode)) {
			editIdx = 1;
			listView(selectedNode).refresh();
		}
		selectedIdx = idx;
		selectedNode = focusedNode;
		editIdx = 0;
		lv.refresh();
		lv.layout();	// the row's cell holds its TextArea now, so it can take the focus
		TextArea ta = textareas(focusedNode).get(idx);
		Platform.runLater(ta::requestFocus);
	}
}
