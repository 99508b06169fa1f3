package ice.htmlbrowser;

import java.awt.CheckboxGroup;

/**
 * <HM_FORM><INPUT TYPE="RADIO" [NAME=] [VALUE=] [CHECKED]>
 * Radios of one form with the same NAME share a CheckboxGroup, so at most one is on.
 */
class BoxInputRadio extends BoxInputCheckbox {

	BoxInputRadio(DocContainer doc, FormInfo form, String name,
			String value, boolean checked) {

		super(doc, form, name, value, checked);
		// The group table cannot hold a null key, so radios without a NAME share the group "".
		checkbox.setCheckboxGroup(form.getRadioGroup(name != null ? name : ""));
	}

	public void reset() {
		// Selecting a radio parsed as CHECKED turns off the other radios in its group.
		if (checked) {
			checkbox.setState(true);
		} else {
			// setState(false) is ignored for the group's selected member, so the group is cleared
			// instead.
			CheckboxGroup group = checkbox.getCheckboxGroup();
			if (group.getSelectedCheckbox() == checkbox)
				group.setSelectedCheckbox(null);
		}
	}
}
