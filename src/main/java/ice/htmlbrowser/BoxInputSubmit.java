/*
 * Implements a submit button that offers its value only to the submission it triggers itself.
 */
package ice.htmlbrowser;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * <HM_FORM><INPUT TYPE="SUBMIT" VALUE=>
 */
class BoxInputSubmit extends BoxInputButton
		implements ActionListener {

	private boolean submitted = false;

	BoxInputSubmit(DocContainer doc, FormInfo form,
			String name, String value) {

		super(doc, form, name, value);
		button.addActionListener(this);
		button.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public void actionPerformed(ActionEvent evt) {
		// The flag is set only while submitForm runs.
		submitted = true;
		form.submitForm();
		submitted = false;
	}

	public String getValue(int num) {
		// Outside its own submission the button gives null, so a form submitted by another control
		// leaves it out.
		if (!submitted)
			return null;
		else
			return super.getValue(num);
	}
}
