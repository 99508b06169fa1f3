/*
 * Implements a select form field backed by an AWT List when size is above 1, or by a FormChoice
 * otherwise. Each option arrives in two calls, addOption and then setOptionText. Submitted values
 * are kept in the same order as the displayed items, and the initially selected indices are kept
 * for reset. finish must follow the last option, because it adds the component and sizes it to its
 * preferred size.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.List;
import java.util.Vector;

/**
 * <HM_FORM><SELECT [size=] [multiple]>
 */
class BoxSelect extends Box
		implements FormEntry {

	private FormInfo form;
	private List list;
	private FormChoice choice;
	private String name;
	private boolean multiple;
	/**
	 * Holds the submitted value for each displayed item, at the same index.
	 */
	private Vector values;
	/**
	 * Holds the initially selected indices used by reset; it keeps at most one when not multiple.
	 */
	private Vector selectedIndexes;
	private String pendingValue;
	private boolean pendingFlag = false;
	private boolean pendingSelected = false;

	BoxSelect(DocContainer doc, FormInfo form, String name,
			int size, boolean multiple) {

		super(doc);
		this.form = form;
		this.name = name;
		this.multiple = multiple;
		if (size > 1)
			list = new List(size, multiple);
		else
			choice = new FormChoice();
		values = new Vector();
		selectedIndexes = new Vector();
	}

	void addOption(String value, boolean selected) {
		// The option is held until setOptionText receives its text, because the value may default
		// to that text.
		pendingValue = value;
		pendingSelected = selected;
		pendingFlag = true;
	}

	void setOptionText(String text) {
		if (!pendingFlag) {
			// Text that arrives without a pending addOption is dropped.
			return;
		}
		pendingFlag = false;

		// The cleaned text is also the value when the option gave none.
		text = text.trim().replace('\n', ' ');
		if (pendingValue == null)
			pendingValue = text;
		values.addElement(pendingValue);

		if (pendingSelected) {
			Integer index = new Integer(values.size() - 1);
			// In single selection, a later selected option replaces the earlier one.
			if (!multiple && selectedIndexes.size() >= 1) {
				selectedIndexes.setElementAt(index, 0);
			} else {
				selectedIndexes.addElement(index);
			}
		}

		if (list != null) {
			list.add(text);
			if (pendingSelected)
				list.select(values.size() - 1);
		} else {
			choice.addItem(text);
			if (pendingSelected)
				choice.selectIndex(values.size() - 1);
		}

		pendingValue = null;
		pendingSelected = false;
	}

	void finish() {
		Component ctrl;
		if (choice != null)
			ctrl = choice;
		else
			ctrl = list;

		doc.addComponent(this, ctrl);
		Dimension d = ctrl.getPreferredSize();
		resize(d.width, d.height);
		ctrl.setSize(d.width, d.height);
		ctrl.setBackground(Color.lightGray);
	}

	int getBaseline() {
		return height - 4;
	}

	public int getNumValues() {
		// Only a multiple list reports one value per selected item, and getValue(num) walks those.
		if (list != null && multiple)
			return list.getSelectedIndexes().length;
		else
			return 1;
	}

	public String getName(int num) {
		return name;
	}

	public String getValue(int num) {
		int index = -1;
		if (list != null) {
			if (multiple) {
				int[] indexes = list.getSelectedIndexes();
				if (num < 0 || num >= indexes.length)
					return null;
				else
					index = indexes[num];
			} else {
				index = list.getSelectedIndex();
			}
		} else {
			index = choice.getSelectedIndex();
		}

		// No selection, or an index past the values, gives null.
		if (index < 0 || index >= values.size())
			return null;
		else
			return (String) values.elementAt(index);
	}

	public void reset() {
		if (list != null) {
			int count = list.getItemCount();
			// Clears every selection first, then restores the initial ones.
			for (int i = 0; i < count; ++i)
				list.deselect(i);
			count = selectedIndexes.size();
			for (int i = 0; i < count; ++i)
				list.select((Integer) selectedIndexes.elementAt(i));

		} else {
			if (selectedIndexes.size() > 0)
				choice.selectIndex((Integer) selectedIndexes.elementAt(0));
			else
				choice.selectIndex(0);
		}
	}
}
