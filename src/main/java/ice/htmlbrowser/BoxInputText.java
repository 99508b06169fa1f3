package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * <HM_FORM><INPUT TYPE="TEXT" [NAME=] [VALUE=] [SIZE=] [MAXLENGTH=]>
 * Also used for any unknown TYPE.
 */
class BoxInputText extends Box
		implements FormEntry, TextListener {

	protected TextField textField;
	private String name;
	private String value;
	private int maxlen;

	BoxInputText(DocContainer doc, FormInfo form, String name,
			String value, int size, int maxlen) {

		super(doc);
		this.name = name;
		// A missing VALUE starts the field empty, and reset empties it again.
		this.value = value != null ? value : "";
		this.maxlen = maxlen;
		// A SIZE of 0 or less gives a field 20 columns wide.
		if (size < 1)
			size = 20;

		textField = new TextField(this.value, size);
		// Only a positive MAXLENGTH limits the text.
		if (maxlen > 0)
			textField.addTextListener(this);

		this.doc.addComponent(this, textField);
		Dimension d = textField.getPreferredSize();
		resize(d.width, d.height);
		textField.setSize(d.width, d.height);
	}

	/**
	 * Cuts the text back to maxlen characters. The shortened text fires this once more, and then
	 * it fits.
	 */
	public void textValueChanged(TextEvent evt) {
		String text = textField.getText();
		if (text.length() > maxlen) {
			// For example, with maxlen 5, pasting "abcdefg" leaves "abcde" with the caret at 5.
			textField.setText(text.substring(0, maxlen));
			textField.setCaretPosition(maxlen);
		}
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
		return textField.getText();
	}

	public void reset() {
		// Restores the parsed VALUE, or "" when there was none.
		textField.setText(value);
	}
}
