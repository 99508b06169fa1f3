package ice.htmlbrowser;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <HM_FORM><INPUT TYPE="RESET" [VALUE=]>
 */
class BoxInputReset extends BoxInputButton
		implements ActionListener {

	BoxInputReset(DocContainer doc, FormInfo form,
			String name, String value) {

		// Without a VALUE the button is labelled "Reset".
		super(doc, form, name, value != null ? value : "Reset");
		// The button listens to itself, and pressing it resets the whole form.
		button.addActionListener(this);
		button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void actionPerformed(ActionEvent evt) {
		form.reset();
	}

	/**
	 * A reset button is never submitted.
	 */
	public String getValue(int num) {
		return null;
	}
}
