/*
 * Draws a single word of text. It measures font metrics once, then on each layout decides whether
 * a leading space is drawn and counted. Paint fills a selection or background color and draws the
 * text with optional underline and strikethrough. The second paint variant draws at the ox, oy
 * offset through the given VisDocument's drawText.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * A box object (a printed element of the simple HLM standard)
 * which holds a simple word.
 * It can be underlined, struck through and rendered with other fonts.
 *
 * @see ice.htmlbrowser.Box
 */
final class BoxWord extends Box {

	private String text;
	private int fontIdx;
	/**
	 * Recomputed on each layout from leadingSpace and whether the word starts a line.
	 */
	private boolean spaced;
	private boolean leadingSpace = false;
	private boolean underlined = false;
	private boolean strikethrough = false;

	private int ascent;
	private int baselineShift;
	private int textWidth;
	private int spaceWidth;

	BoxWord(DocContainer doc, int fontIdx, String text,
			boolean leadingSpace) {

		super(doc);
		this.text = text;
		this.fontIdx = fontIdx;
		this.leadingSpace = leadingSpace;
		// A height of -1 marks the metrics as not yet measured; layout measures them once.
		height = -1;
	}

	void setUnderline() {
		underlined = true;
	}

	void setStrike() {
		strikethrough = true;
	}

	void setShift(int steps) {
		// Each step is 8 pixels. The shift is added into ascent during the first measurement, so
		// it must be set before the first layout.
		baselineShift = 8 * steps;
	}

	void setSelected(boolean selected) {
		// Repaints only when the selection state actually changes.
		if (selected != this.selected) {
			super.setSelected(selected);
			doc.repaintBox(this);
		}
	}

	void paint(Graphics g) {
		if (selected) {
			g.setColor(doc.getSelectionColor());
			g.fillRect(0, 0, width, height);
			g.setColor(doc.getSelectedTextColor());
		} else {
			if (backColor != null) {
				g.setColor(backColor);
				g.fillRect(0, 0, width, height);
			}
			g.setColor(color);
		}
		g.setFont(doc.getFont(fontIdx));
		// Subtracting the shift cancels it inside the box, so text sits at the font ascent.
		// getBaseline still reports the shifted ascent, which moves the whole box relative to the
		// line.
		int yOffset = ascent - baselineShift;
		if (spaced)
			g.drawString(" " + text, 0, yOffset);
		else
			g.drawString(text, 0, yOffset);

		if (underlined)
			g.drawLine(0, yOffset + 1, width, yOffset + 1);
		if (strikethrough)
			g.drawLine(0, yOffset - 4, width, yOffset - 4);
	}

	void paint(Graphics g, VisDocument doc) {
		Color textColor = color;
		Font font = this.doc.getFont(fontIdx);

		if (selected) {
			g.setColor(this.doc.getSelectionColor());
			// This variant draws at ox, oy instead of 0, 0, and leaves the plain background to
			// drawText.
			g.fillRect(ox, oy, width, height);
			textColor = this.doc.getSelectedTextColor();
		}

		if (spaced) {
			doc.drawText(g, " " + text,
					font, textColor, ox, oy + ascent - baselineShift, width,
					underlined, strikethrough, selected);
		} else {
			doc.drawText(g, text, font, textColor,
					ox, oy + ascent - baselineShift, width,
					underlined, strikethrough, selected);
		}
	}

	int getBaseline() {
		return ascent;
	}

	void layout(int availWidth, boolean lineStart) {
		// A leading space is drawn and counted in the width only when the word does not start a line.
		spaced = (!lineStart && leadingSpace);

		// Metrics are measured only once, so a later change of font index is not picked up.
		if (height < 0) {
			FontMetrics fm = doc.getFontMetrics(fontIdx);
			height = fm.getHeight() + 2;
			ascent = fm.getHeight() - fm.getDescent() + baselineShift;
			spaceWidth = fm.stringWidth(" ");
			textWidth = fm.stringWidth(text);
		}

		if (spaced)
			width = textWidth + spaceWidth;
		else
			width = textWidth;
	}

	String getSelectedText() {
		// Copied text includes the leading space whenever it was drawn.
		if (spaced)
			return " " + text;
		else
			return text;
	}
}
