/*
 * Implements an image form input that submits its form when clicked. The click's coordinates are
 * added as name.x and name.y values next to the plain name and value.
 */
package ice.htmlbrowser;

/**
 * <HM_FORM><INPUT TYPE="IMAGE" NAME= VALUE= [SRC= [ALIGN=]]>
 */
class BoxInputImage extends BoxImage
		implements FormEntry {

	protected FormInfo form;
	private String name;
	private String value;
	/**
	 * valueX is -1 whenever no click submission is running.
	 */
	transient int valueX = -1;
	transient int valueY;

	BoxInputImage(DocContainer doc, FormInfo form, String name, String value,
			String src, int width, int height) {

		super(doc, src, width, height);

		this.form = form;
		this.name = name;
		this.value = value;
	}

	public int getNumValues() {
		// For example, name "go" clicked at 5,7 yields go=value, go.x=5 and go.y=7 during
		// submission, and only go=value otherwise.
		return valueX != -1 ? 3 : 1;
	}

	public String getName(int num) {
		if (num == 1) {
			if (name != null)
				return (new StringBuffer(name)).append(".x").toString();
			else
				return "x";
		} else if (num == 2) {
			if (name != null)
				return (new StringBuffer(name)).append(".y").toString();
			else
				return "y";
		} else {
			return name;
		}
	}

	public String getValue(int num) {
		if (num == 1)
			return String.valueOf(valueX);
		else if (num == 2)
			return String.valueOf(valueY);
		else
			return value;
	}

	public void reset() {
	}

	Box mouseClicked(int mx, int my) {
		valueX = mx;
		valueY = my;
		form.submitForm();
		// The coordinates are cleared after submitting, and null is returned, so BoxImage link
		// handling never applies.
		valueX = -1;
		return null;
	}

	Box mouseMoved(int mx, int my) {
		return null;
	}
}
