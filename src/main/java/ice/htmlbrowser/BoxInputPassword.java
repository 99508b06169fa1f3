package ice.htmlbrowser;

/**
 * <HM_FORM><INPUT TYPE="PASSWORD" [NAME=] [VALUE=] [SIZE=] [MAXLENGTH=]>
 */
class BoxInputPassword extends BoxInputText {

	BoxInputPassword(DocContainer doc, FormInfo form, String name,
			String value, int size, int maxlen) {

		// The field works like a text field, and getValue still returns the typed text. Only the
		// echo character differs.
		super(doc, form, name, value, size, maxlen);
		// The same middle dot the authentication dialog echoes.
		textField.setEchoChar('\u00b7');
	}
}
