/*
 * Implements a multi-line text form field. Its trimmed default text is kept for reset, and the
 * submitted text gets a carriage return before each bare line feed.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.TextArea;

/**
 * <HM_FORM><TEXTAREA [name=] [rows=] [cols=]> VALUE </TEXTAREA>
 */
class BoxTextArea extends Box
		implements FormEntry {

	private FormInfo form;
	private String name;
	private String defaultText = "";
	private TextArea textArea;

	BoxTextArea(DocContainer doc, FormInfo form, String name,
			int rows, int cols) {

		super(doc);
		this.form = form;
		this.name = name;
		// Rows below 1 become 1, and columns below 1 become 20.
		if (rows < 1)
			rows = 1;
		if (cols < 1)
			cols = 20;

		textArea = new TextArea(rows, cols);
		textArea.setBackground(Color.gray);

		// The component is added and sized to its preferred size right away, so the box has its
		// final size before layout.
		this.doc.addComponent(this, textArea);
		Dimension d = textArea.getPreferredSize();
		resize(d.width, d.height);
		textArea.setSize(d.width, d.height);
	}

	void setText(String text) {
		// The trimmed text is the default that reset restores.
		defaultText = text.trim();
		textArea.setText(defaultText);
	}

	int getBaseline() {
		return height - 4;
	}

	public int getNumValues() {
		return 1;
	}

	public String getName(int num) {
		return name;
	}

	public String getValue(int num) {
		// Every '\n' not followed by '\r' gets a '\r' inserted before it.
		char[] value = textArea.getText().toCharArray();
		// A first pass counts the insertions, so the result array is sized exactly once.
		int nlnCount = 0;
		for (int i = 0; i < value.length; ++i) {
			if (value[i] == '\n'
					&& (i + 1 >= value.length || value[i + 1] != '\r')) {

				++nlnCount;
			}
		}

		// With nothing to insert, the text is returned unchanged.
		if (nlnCount == 0) {
			return textArea.getText();
		} else {
			// For example, "a\nb" gives the four characters "a\r\nb".
			char[] fixedValue = new char[value.length + nlnCount];
			int fvIdx = 0;
			int idx = 0;
			while (idx < value.length) {
				if (value[idx] == '\n'
						&& (idx >= value.length - 1 || value[idx + 1] != '\r')) {

					fixedValue[fvIdx] = '\r';
					++fvIdx;
				}

				fixedValue[fvIdx] = value[idx];
				++idx;
				++fvIdx;
			}

			return new String(fixedValue);
		}
	}

	public void reset() {
		textArea.setText(defaultText);
	}
}
