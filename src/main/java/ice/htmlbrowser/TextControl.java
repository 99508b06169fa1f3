package ice.htmlbrowser;

import java.awt.Color;

/**
 * An immutable text style: font index, colour, underline and strike-through.
 */
final class TextControl {

	private int font_idx;
	private boolean underline;
	private boolean strike;
	private Color color;

	TextControl(int font_idx, Color color, boolean underline, boolean strike) {
		this.font_idx = font_idx;
		this.color = color;
		this.underline = underline;
		this.strike = strike;
	}
	
	/**
	 * Copies colour, underline and strike-through from another style but takes a new font index.
	 */
	TextControl(TextControl text_control, int font_idx) {
		this.font_idx = font_idx;
		this.color = text_control.color;
		this.underline = text_control.underline;
		this.strike = text_control.strike;
	}

	int getFontCode() {
		return font_idx;
	}

	Color getColor() {
		return color;
	}

	boolean getUnderline() {return underline;}

	boolean getStrike() {return strike;}
}
