package elbelor.rpt;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.text.Font;

import elbelor.cmn.DicomImage;

/**
 * One node of the report tree: a text with its images (CONTEXT), a group of nodes (CONTAINER, its
 * text is the group heading), the breast sketch placeholder (BREASTIMAGE) or a spacer (BLANK).
 */
public class RMItem {
	public enum Type { CONTEXT, CONTAINER, BREASTIMAGE, BLANK }

	public final Type type;
	public final String key;
	public StringProperty text = new SimpleStringProperty("");
	public ObjectProperty<Font> font = new SimpleObjectProperty<>(Font.font("System", 11));
	public IntegerProperty indent = new SimpleIntegerProperty(0);
	protected List<DicomImage> images = new ArrayList<>();
	protected List<RMItem> children = new ArrayList<>();

	public RMItem(Type type, String key) {
		this.type = type;
		this.key = key;
	}

	public void setImages(List<DicomImage> images) {
		this.images = images == null ? new ArrayList<>() : images;
	}

	public List<DicomImage> getImages() {
		return images;
	}

	public void addChild(RMItem item) {
		children.add(item);
	}

	public List<RMItem> getChildren() {
		return children;
	}
}
