package ice.htmlbrowser;

import java.awt.Button;
import java.awt.Dimension;

/**
 * <HM_FORM><INPUT TYPE= VALUE=> shown as a push button.
 * Base of BoxInputSubmit and BoxInputReset; the button itself does nothing when pressed.
 */
class BoxInputButton extends Box
		implements FormEntry {

	protected FormInfo form;
	protected Button button;
	private String name;
	private String value;

	BoxInputButton(DocContainer doc, FormInfo form,
			String name, String value) {

		super(doc);
		this.form = form;
		this.name = name;
		this.value = value;

		button = new Button(value);

		// The button is registered with the document first. Box and button then take the same
		// preferred size, so the component covers the box exactly.
		this.doc.addComponent(this, button);
		Dimension d = button.getPreferredSize();
		resize(d.width, d.height);
		button.setSize(d.width, d.height);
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
		return value;
	}

	/**
	 * A button holds no user input, so reset has nothing to restore.
	 */
	public void reset() {
	}
}
