/*
 * Holds the report fields of one mass: finding enums that start at EMPTY, two categories that
 * start at C0, include flags for each finding, a comment, position and size text, and captured
 * images. Seg3DItem creates it and sets position, raw position and size from its geometry, while
 * the report UI binds to the properties. toJson and fromJson round-trip all of it. The thirteen
 * boolean flags are saved as B0 to B12 by their place in flags(), so that order is part of the
 * saved format.
 */
package elbelor.abus3d.seg3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.EnumSet;
import java.util.StringJoiner;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;

/**
 * The report-table row of one Seg3DItem. equals/hashCode stay identity: the model is a map key and is
 * searched by reference.
 */
public class Mass3DModel {
	/**
	 * The owning item; the segment id and the parent's SegKey are read through it, so getSegKey
	 * and getSegID need it to be non-null.
	 */
	final Seg3DItem item;
	/**
	 * Captured images in insertion order; toJson writes them and fromJson reads them back in that
	 * order.
	 */
	ObservableList<Seg3DCaptured> captured = FXCollections.observableArrayList();

	Enums.Nature nature = Enums.Nature.EMPTY;
	Enums.EchoPattern echoPattern = Enums.EchoPattern.EMPTY;
	Enums.Shape shape = Enums.Shape.EMPTY;
	Enums.Orientation orientation = Enums.Orientation.EMPTY;
	Enums.Margin margin = Enums.Margin.EMPTY;
	Enums.LesionBoundary lesionBoundary = Enums.LesionBoundary.EMPTY;
	Enums.AcousticPosterior acousticPosterior = Enums.AcousticPosterior.EMPTY;
	Enums.Calcification calcification = Enums.Calcification.EMPTY;
	Enums.LymphNode lymphNode = Enums.LymphNode.EMPTY;
	Enums.Vascularity vascularity = Enums.Vascularity.EMPTY;
	Enums.Category modifiableCategory = Enums.Category.C0;
	Enums.Category category = Enums.Category.C0;	// the AI category, shown as malignancy
	EnumSet<Enums.SurroundingTissue> tissue = EnumSet.noneOf(Enums.SurroundingTissue.class);

	/**
	 * Every finding include flag starts true, so a new mass reports each finding until its flag is
	 * cleared.
	 */
	BooleanProperty echo_pattern_B = new SimpleBooleanProperty(true), shape_B = new SimpleBooleanProperty(true),
			orientation_B = new SimpleBooleanProperty(true), margin_B = new SimpleBooleanProperty(true),
			lesion_boundary_B = new SimpleBooleanProperty(true), acoustic_posterior_B = new SimpleBooleanProperty(true),
			surrounding_tissue_B = new SimpleBooleanProperty(true), calcifications_B = new SimpleBooleanProperty(true),
			lymph_nodes_B = new SimpleBooleanProperty(true), vascularity_B = new SimpleBooleanProperty(true);
	/**
	 * These start false and share flags() and the B keys with the finding flags, as B10, B11 and
	 * B12.
	 */
	BooleanProperty checked = new SimpleBooleanProperty(false), saArea_B = new SimpleBooleanProperty(false),
			axArea_B = new SimpleBooleanProperty(false);
	String segmentComment = "";
	StringProperty position = new SimpleStringProperty("");
	StringProperty sizeAsMm = new SimpleStringProperty("");
	/**
	 * The longer position text; it has no setter, Seg3DItem.updateMass writes it directly, and it
	 * is saved as RawPosition.
	 */
	String rawPosition = "";
	/**
	 * Saved as Inserted; when Seg3DItem.fromJson loads it as true, it adds the item to Seg3DSet's
	 * masses.
	 */
	boolean inserted = false;

	public Mass3DModel(Seg3DItem item) {
		this.item = item;
	}

	public ObservableList<Seg3DCaptured> getCaptured() { return captured; }
	/**
	 * Each call appends a new capture with an empty comment; captures with the same name or type
	 * are not looked for or replaced.
	 */
	public void addCapture(String name, BufferedImage img, Seg3DCaptured.CaptureType type) {
		Seg3DCaptured c = new Seg3DCaptured();
		c.setName(name);
		c.setCaptured(img);
		c.setType(type);
		c.setComments("");
		captured.add(c);
	}
	/**
	 * Drops every capture of the given type, for example all user-appended ones, and keeps the
	 * others in their order.
	 */
	public void clearCapture(Seg3DCaptured.CaptureType type) { captured.removeIf(c -> c.getType() == type); }

	public Enums.Nature getNature() { return nature; }
	public void setNature(Enums.Nature v) { nature = v; }
	public Enums.EchoPattern getEchoPattern() { return echoPattern; }
	public void setEchoPattern(Enums.EchoPattern v) { echoPattern = v; }
	public Enums.Shape getShape() { return shape; }
	public void setShape(Enums.Shape v) { shape = v; }
	public Enums.Orientation getOrientation() { return orientation; }
	public void setOrientation(Enums.Orientation v) { orientation = v; }
	public Enums.Margin getMargin() { return margin; }
	public void setMargin(Enums.Margin v) { margin = v; }
	public Enums.LesionBoundary getLesionBoundary() { return lesionBoundary; }
	public void setLesionBoundary(Enums.LesionBoundary v) { lesionBoundary = v; }
	public Enums.AcousticPosterior getAcousticPosterior() { return acousticPosterior; }
	public void setAcousticPosterior(Enums.AcousticPosterior v) { acousticPosterior = v; }
	public Enums.Calcification getCalcifications() { return calcification; }
	public void setCalcifications(Enums.Calcification v) { calcification = v; }
	public Enums.LymphNode getLymphNodes() { return lymphNode; }
	public void setLymphNodes(Enums.LymphNode v) { lymphNode = v; }
	public Enums.Vascularity getVascularity() { return vascularity; }
	public void setVascularity(Enums.Vascularity v) { vascularity = v; }
	public Enums.Category getModifiableCategory() { return modifiableCategory; }
	public void setModifiableCategory(Enums.Category v) { modifiableCategory = v; }
	/**
	 * Returns the AI category written by setCategory, not the modifiable one.
	 */
	public Enums.Category getMalignancy() { return category; }
	public void setCategory(Enums.Category v) { category = v; }

	// the _B setters replace the property object, they do not copy the value
	public BooleanProperty getEcho_pattern_B() { return echo_pattern_B; }
	/**
	 * Anything bound to the old property object stays bound to it after a replace, while flags()
	 * and toJson read the new one.
	 */
	public void setEcho_pattern_B(BooleanProperty p) { echo_pattern_B = p; }
	public BooleanProperty getShape_B() { return shape_B; }
	public void setShape_B(BooleanProperty p) { shape_B = p; }
	public BooleanProperty getOrientation_B() { return orientation_B; }
	public void setOrientation_B(BooleanProperty p) { orientation_B = p; }
	public BooleanProperty getMargin_B() { return margin_B; }
	public void setMargin_B(BooleanProperty p) { margin_B = p; }
	public BooleanProperty getLesion_boundary_B() { return lesion_boundary_B; }
	public void setLesion_boundary_B(BooleanProperty p) { lesion_boundary_B = p; }
	public BooleanProperty getAcoustic_posterior_B() { return acoustic_posterior_B; }
	public void setAcoustic_posterior_B(BooleanProperty p) { acoustic_posterior_B = p; }
	public BooleanProperty getSurrounding_tissue_B() { return surrounding_tissue_B; }
	public void setSurrounding_tissue_B(BooleanProperty p) { surrounding_tissue_B = p; }
	public BooleanProperty getCalcifications_B() { return calcifications_B; }
	public void setCalcifications_B(BooleanProperty p) { calcifications_B = p; }
	public BooleanProperty getLymph_nodes_B() { return lymph_nodes_B; }
	public void setLymph_nodes_B(BooleanProperty p) { lymph_nodes_B = p; }
	public BooleanProperty getVascularity_B() { return vascularity_B; }
	public void setVascularity_B(BooleanProperty p) { vascularity_B = p; }
	/**
	 * checked and the two area flags have no setters; callers change their values through the
	 * returned properties.
	 */
	public BooleanProperty getChecked() { return checked; }
	public BooleanProperty getSAArea_B() { return saArea_B; }
	public BooleanProperty getAXArea_B() { return axArea_B; }

	public String getSegmentComment() { return segmentComment; }
	/**
	 * Null is stored as empty text, so toJson always writes Comment as a string.
	 */
	public void setSegmentComment(String s) { segmentComment = s == null ? "" : s; }
	public StringProperty getPosition() { return position; }
	/**
	 * Like the _B setters, this swaps the property object and does not copy its value.
	 */
	public void setPosition(StringProperty p) { position = p; }
	public StringProperty getSizeAsMm_UserDefined() { return sizeAsMm; }
	public void setSizeAsMm_UserDefined(StringProperty p) { sizeAsMm = p; }
	public String getRawPosition() { return rawPosition; }

	public EnumSet<Enums.SurroundingTissue> getSurroundingTissueFlags() { return tissue; }
	/**
	 * Keeps the set it is given, so later changes the caller makes to that set show up here and in
	 * toJson.
	 */
	public void setSurroundingTissueFlags(EnumSet<Enums.SurroundingTissue> f) { tissue = f; }
	/**
	 * Joins the flags' toString texts with ", " in EnumSet order, which is declaration order; an
	 * empty set gives an empty string.
	 */
	public String getSurroundingTissueString() {
		StringJoiner sj = new StringJoiner(", ");
		tissue.forEach(t -> sj.add(t.toString()));
		return sj.toString();
	}

	/**
	 * Grouping items without a parent report SegKey.EMPTY.
	 */
	public SegKey getSegKey() { return item.getParent() == null ? SegKey.EMPTY : item.getParent().getSegKey(); }
	public int getSegID() { return item.getSegID(); }
	public String getSegIDString() { return Integer.toString(getSegID()); }
	public boolean isInserted() { return inserted; }
	public void setInserted(boolean b) { inserted = b; }

	/**
	 * Each of the ten finding enums is stored under its enum class's simple name, with the
	 * constant name as its value; for example margin goes under the key "Margin". get() reads a
	 * value back by the same rule, so renaming an enum class or a constant makes older saves fail
	 * to load.
	 */
	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		for (Enum<?> e : new Enum<?>[] { nature, echoPattern, shape, orientation, margin, lesionBoundary, acousticPosterior,
				calcification, lymphNode, vascularity }) o.addProperty(e.getDeclaringClass().getSimpleName(), e.name());
		o.addProperty("ModifiableCategory", modifiableCategory.name());
		o.addProperty("Category", category.name());
		BooleanProperty[] flags = flags();
		// Flag n is written under the key Bn in flags() order; for example, shape_B becomes B1 and
		// checked becomes B10.
		for (int n = 0; n < flags.length; n++) o.addProperty("B" + n, flags[n].get());
		JsonArray ts = new JsonArray();
		tissue.forEach(t -> ts.add(t.name()));
		o.add("SurroundingTissue", ts);
		o.addProperty("Comment", segmentComment);
		o.addProperty("Position", position.get());
		o.addProperty("Size", sizeAsMm.get());
		o.addProperty("RawPosition", rawPosition);
		o.addProperty("Inserted", inserted);
		JsonArray caps = new JsonArray();
		captured.forEach(c -> caps.add(c.toJson()));
		o.add("Captured", caps);
		return o;
	}

	/**
	 * Applies only the keys that are present, so missing keys keep their current values. An
	 * unknown constant name makes valueOf throw IllegalArgumentException, and the fields read
	 * before it keep their new values.
	 */
	public void fromJson(JsonObject o) {
		nature = get(o, Enums.Nature.class, nature);
		echoPattern = get(o, Enums.EchoPattern.class, echoPattern);
		shape = get(o, Enums.Shape.class, shape);
		orientation = get(o, Enums.Orientation.class, orientation);
		margin = get(o, Enums.Margin.class, margin);
		lesionBoundary = get(o, Enums.LesionBoundary.class, lesionBoundary);
		acousticPosterior = get(o, Enums.AcousticPosterior.class, acousticPosterior);
		calcification = get(o, Enums.Calcification.class, calcification);
		lymphNode = get(o, Enums.LymphNode.class, lymphNode);
		vascularity = get(o, Enums.Vascularity.class, vascularity);
		if (o.has("ModifiableCategory")) modifiableCategory = Enums.Category.valueOf(o.get("ModifiableCategory").getAsString());
		if (o.has("Category")) category = Enums.Category.valueOf(o.get("Category").getAsString());
		BooleanProperty[] flags = flags();
		// Sets values on the existing property objects, so anything bound to them sees the loaded
		// flags.
		for (int n = 0; n < flags.length; n++) if (o.has("B" + n)) flags[n].set(o.get("B" + n).getAsBoolean());
		if (o.has("SurroundingTissue")) {
			// A present array replaces the whole set, so an empty array clears every tissue flag.
			tissue = EnumSet.noneOf(Enums.SurroundingTissue.class);
			for (JsonElement e : o.getAsJsonArray("SurroundingTissue")) tissue.add(Enums.SurroundingTissue.valueOf(e.getAsString()));
		}
		if (o.has("Comment")) segmentComment = o.get("Comment").getAsString();
		if (o.has("Position")) position.set(o.get("Position").getAsString());
		if (o.has("Size")) sizeAsMm.set(o.get("Size").getAsString());
		if (o.has("RawPosition")) rawPosition = o.get("RawPosition").getAsString();
		if (o.has("Inserted")) inserted = o.get("Inserted").getAsBoolean();
		if (o.has("Captured")) {
			// Present captures replace the list rather than being added to it.
			captured.clear();
			for (JsonElement e : o.getAsJsonArray("Captured")) {
				Seg3DCaptured c = new Seg3DCaptured();
				c.fromJson(e.getAsJsonObject());
				captured.add(c);
			}
		}
	}

	/**
	 * This order defines the keys B0 to B12. Adding a flag anywhere but at the end shifts the keys
	 * of every later flag against saved files.
	 */
	BooleanProperty[] flags() {
		return new BooleanProperty[] { echo_pattern_B, shape_B, orientation_B, margin_B, lesion_boundary_B,
				acoustic_posterior_B, surrounding_tissue_B, calcifications_B, lymph_nodes_B, vascularity_B, checked,
				saArea_B, axArea_B };
	}

	/**
	 * Absent keys give def; a name that matches no constant throws IllegalArgumentException.
	 */
	static <E extends Enum<E>> E get(JsonObject o, Class<E> c, E def) {
		return o.has(c.getSimpleName()) ? Enum.valueOf(c, o.get(c.getSimpleName()).getAsString()) : def;
	}
}
