package ice.htmlbrowser;

import java.awt.Color;

/**
 * An immutable text style: font index, colour, bold and italic.
 */
final class TextControl {

	private int font_idx;
	private boolean bold;
	private boolean italic;
	private Color color;

	TextControl(int font_idx, Color color, boolean bold, boolean italic) {
		this.font_idx = font_idx;
		this.color = color;
		this.bold = bold;
		this.italic = italic;
	}
	
	/**
	 * Copies colour, bold and italic from another style but takes a new font index.
	 */
	TextControl(TextControl text_control, int font_idx) {
		this.font_idx = font_idx;
		this.color = text_control.color;
		this.bold = text_control.bold;
		this.italic = text_control.italic;
	}

	int getFontIdx() {
		return font_idx;
	}

	Color getColor() {
		return color;
	}

	boolean isBold() {return bold;}

	boolean isItalic() {return italic;}
}
