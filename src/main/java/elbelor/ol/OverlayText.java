package elbelor.ol;

/**
 * Text shown over the views; the application keeps one (GlobalVariables).
 */
public class OverlayText {
	private String text = "";

	public OverlayText() {
	}

	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
