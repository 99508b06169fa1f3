package ice.htmlbrowser;

/**
 * <HM_FORM><INPUT TYPE="HIDDEN" NAME= VALUE=>
 * A form entry with no box and no component: it only submits its fixed pair.
 */
class FormInputHidden
		implements FormEntry {

	private String name;
	private String value;

	/**
	 * The form is not kept, because a hidden input needs nothing from it.
	 */
	FormInputHidden(FormInfo form, String name, String value) {
		this.name = name;
		this.value = value;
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
	 * Nothing to restore, because the pair never changes.
	 */
	public void reset() {
	}
}
