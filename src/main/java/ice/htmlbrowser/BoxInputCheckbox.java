package ice.htmlbrowser;

import java.awt.Checkbox;
import java.awt.Dimension;

/**
 * <HM_FORM><INPUT TYPE="CHECKBOX" [NAME=] [VALUE=] [CHECKED]>
 * The box has no label; the text after it is laid out as separate words.
 */
class BoxInputCheckbox extends Box
		implements FormEntry {

	/**
	 * Protected so that BoxInputRadio can put this checkbox into a CheckboxGroup.
	 */
	protected Checkbox checkbox;
	/**
	 * The parsed CHECKED state, which reset restores.
	 */
	protected boolean checked;
	private String name;
	private String value;

	BoxInputCheckbox(DocContainer doc, FormInfo form, String name,
			String value, boolean checked) {

		super(doc);
		this.name = name;
		this.value = value;
		this.checked = checked;

		// A null label keeps the component no wider than the box itself.
		checkbox = new Checkbox(null, checked);

		this.doc.addComponent(this, checkbox);
		Dimension d = checkbox.getPreferredSize();
		resize(d.width, d.height);
		checkbox.setSize(d.width, d.height);
	}

	public int getNumValues() {
		return 1;
	}

	public String getName(int num) {
		return name;
	}

	/**
	 * Only a checked box is submitted; without a VALUE it sends "on".
	 */
	public String getValue(int num) {
		if (!checkbox.getState())
			return null;
		else if (value == null)
			return "on";
		else
			return value;
	}

	public void reset() {
		// Restores the state parsed from CHECKED, whatever the user has clicked since.
		checkbox.setState(checked);
	}
}
