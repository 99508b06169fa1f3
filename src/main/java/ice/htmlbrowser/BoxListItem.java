/*
 * Builds and draws the marker of a list item. Ordered lists get a text marker of letters, Roman
 * numerals or digits followed by ". ". Unordered lists get a disc, circle or square centered in a
 * square box. The constructor builds the marker once, layout measures it with the current font,
 * and paint draws it at the measured ascent.
 */
package ice.htmlbrowser;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.PrintGraphics;

/**
 * <my_LI>
 */
class BoxListItem extends BoxLineBreak {

	private Font font;
	private String marker;
	private int listType;
	private int numberStyle;
	private int ascent;

	BoxListItem(DocContainer doc, int fontIdx, int listType,
			int numberStyle, int itemNum) {
		super(doc, 0, fontIdx);
		setAlign(KIND_MARKER);
		this.listType = listType;
		this.numberStyle = numberStyle;

		// Ordered lists get a textual marker. A number below 1 shows in digits in every style.
		if (listType == ListInfo.ORDERED) {
			int num = itemNum;
			if (num > 0 && (numberStyle == ListInfo.OL_A
					|| numberStyle == ListInfo.OL_a)) {

				// This is bijective base 26, built from the last letter back. For 28, (27%26)
				// gives 'B' and 27/26=1 gives 'A', so the marker is "AB". For 26 it is "Z".
				while (num > 0) {
					char c = (char) ('A' + ((num - 1) % 26));
					num = (num - 1) / 26;
					String s = String.valueOf(c);
					if (marker != null) {
						marker = s + marker;
					} else {
						marker = s;
					}
				}

			} else if (num > 0 && (numberStyle == ListInfo.OL_I
					|| numberStyle == ListInfo.OL_i)) {
				marker = toRoman(num);
			} else {
				marker = String.valueOf(num);
			}

			if (numberStyle == ListInfo.OL_a
					|| numberStyle == ListInfo.OL_i) {
				// Lowercasing after the build lets the upper-case letter and Roman code serve both
				// cases.
				marker = marker.toLowerCase();
			}

			marker = marker + ". ";
		}
	}

	void paint(Graphics g) {
		g.setColor(color);
		if (listType == ListInfo.UNORDERED) {
			// Centers an 8-pixel shape in the box.
			int x = width / 2 - 4;
			int y = height / 2 - 4;
			if (numberStyle == ListInfo.UL_DISC) {
				g.fillOval(x, y, 7, 7);
			} else if (numberStyle == ListInfo.UL_CIRCLE) {
				if (g instanceof PrintGraphics) {
					// PrintGraphics output gets a filled square in place of the circle outline.
					g.fillRect(x, y, 8, 8);
				} else {
					g.drawOval(x, y, 8, 8);
				}
			} else {
				g.fillRect(x, y, 8, 8);
			}
		} else if (listType == ListInfo.ORDERED) {
			g.setFont(font);
			g.drawString(marker, 0, ascent);
		}
	}

	int getBaseline() {
		return ascent;
	}

	void layout(int avail, boolean lineStart) {
		font = doc.getFont(fontIdx);
		FontMetrics fm = doc.getFontMetrics(font);
		// The two extra pixels match the height BoxWord uses for the same font.
		height = fm.getHeight() + 2;
		if (listType == ListInfo.ORDERED) {
			ascent = fm.getHeight() - fm.getDescent();
			width = fm.stringWidth(marker);
		} else {
			// An unordered marker is a square box as tall as a line, with its baseline at the
			// bottom.
			width = height;
			ascent = height;
		}
	}

	private String toRoman(int num) {
		// Converts one decimal digit at a time from the units upward. Only the lowest four digits
		// are used. For 1994, the digits 4, 9, 9 and 1 give IV, XC, CM and M, so the result is
		// "MCMXCIV".
		int n = num;
		String s = toRomanDigit(n % 10, "I", "V", "X");
		n = n / 10;
		s = (new StringBuffer(toRomanDigit(n % 10, "X", "L", "C"))).append(s).toString();
		n = n / 10;
		s = (new StringBuffer(toRomanDigit(n % 10, "C", "D", "M"))).append(s).toString();
		n = n / 10;
		s = (new StringBuffer(toRomanDigit(n % 10, "M", "H", " "))).append(s).toString();
		n = n / 10;
		return s;
	}

	private String toRomanDigit(int num, String I, String V, String X) {
		switch (num) {
			case 1:
				return I;
			case 2:
				return (new StringBuffer(I)).append(I).toString();
			case 3:
				return (new StringBuffer(I)).append(I).append(I).toString();
			case 4:
				return (new StringBuffer(I)).append(V).toString();
			case 5:
				return V;
			case 6:
				return (new StringBuffer(V)).append(I).toString();
			case 7:
				return (new StringBuffer(V)).append(I).append(I).toString();
			case 8:
				return (new StringBuffer(V)).append(I).append(I).append(I).toString();
			case 9:
				return (new StringBuffer(I)).append(X).toString();
			default:
				// Zero gives an empty string, so 10 becomes "" + "X".
				return "";
		}
	}
}
