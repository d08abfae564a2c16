package elbelor.vm;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stage mode (select / segment append / segment edit) and the mode of each mouse button per
 * modifier set. One listener is told of each change.
 */
public class StageModeMgr {
	// order is used by the mouse-mode list cells
	public enum MouseMode { SEL, ZOOM, PAN, WL, MAG, POS, SRL }
	public enum StageMode { SEL, SGA, SGE }
	public enum Modifier { SHIFT, CTRL, ALT }
	public enum WheelMode { SLICE, ZOOM }
	private enum Button { LEFT, MIDDLE, RIGHT }

	public interface IModeChangeListener {
		void onStageModeChanged(StageMode mode);
		void onLeftMouseModeChanged(MouseMode mode);
		void onMiddleMouseModeChanged(MouseMode mode);
		void onRightMouseModeChanged(MouseMode mode);
		void onMouseWheelModeChanged(WheelMode mode);
	}

	private static final StageModeMgr instance = new StageModeMgr();
	public static StageModeMgr getInstance() { return instance; }

	private StageMode stageMode = StageMode.SEL;
	private final Map<Button, Map<Set<Modifier>, MouseMode>> modes = new EnumMap<>(Button.class);
	private IModeChangeListener listener = null;

	private StageModeMgr() {
		for (Button b : Button.values())
			modes.put(b, new HashMap<>());
		set(Button.LEFT, EnumSet.noneOf(Modifier.class), MouseMode.SEL);
		set(Button.MIDDLE, EnumSet.noneOf(Modifier.class), MouseMode.PAN);
		set(Button.RIGHT, EnumSet.noneOf(Modifier.class), MouseMode.WL);
		// with a modifier the left button zooms (Ctrl) or pans (Shift)
		set(Button.LEFT, EnumSet.of(Modifier.CTRL), MouseMode.ZOOM);
		set(Button.LEFT, EnumSet.of(Modifier.SHIFT), MouseMode.PAN);
	}

	public void setListener(IModeChangeListener l) { listener = l; }

	private boolean set(Button b, Set<Modifier> mods, MouseMode m) {
		return modes.get(b).put(EnumSet.copyOf(mods.isEmpty() ? EnumSet.noneOf(Modifier.class) : mods), m) != m;
	}

	// the mode bound to the button for that modifier set; unbound sets use the plain mode
	private MouseMode get(Button b, Set<Modifier> mods) {
		Map<Set<Modifier>, MouseMode> m = modes.get(b);
		return m.getOrDefault(mods, m.get(EnumSet.noneOf(Modifier.class)));
	}

	public MouseMode getLeftMouseMode(Set<Modifier> mods) { return get(Button.LEFT, mods); }
	public MouseMode getMiddleMouseMode(Set<Modifier> mods) { return get(Button.MIDDLE, mods); }
	public MouseMode getRightMouseMode(Set<Modifier> mods) { return get(Button.RIGHT, mods); }

	public void setLeftMouseMode(MouseMode m) {
		if (set(Button.LEFT, EnumSet.noneOf(Modifier.class), m) && listener != null)
			listener.onLeftMouseModeChanged(m);
	}

	public void setRightMouseMode(MouseMode m) {
		if (set(Button.RIGHT, EnumSet.noneOf(Modifier.class), m) && listener != null)
			listener.onRightMouseModeChanged(m);
	}

	public StageMode getStageMode() { return stageMode; }

	public void setStageMode(StageMode m) {
		boolean changed = stageMode != m;
		stageMode = m;
		if (changed && listener != null)
			listener.onStageModeChanged(m);
	}
}
