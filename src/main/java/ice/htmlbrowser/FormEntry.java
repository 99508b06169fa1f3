package ice.htmlbrowser;

/**
 * One control of a form. FormInfo asks each entry for its name/value pairs when the form is
 * submitted, and skips a pair whose name or value is null.
 */
interface FormEntry {

	/**
	 * The count of pairs this entry submits. getName and getValue take an index below it.
	 */
	int getNumValues();

	String getName(int num);

	String getValue(int num);

	/**
	 * Restores the state the control had when it was parsed.
	 */
	void reset();
}
