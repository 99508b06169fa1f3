/*
 * Lays out a three-row grid asking for a name and a masked password, plus OK and CANCEL buttons
 * that the owning OKDialog stamps with its commands and listens to. Pressing Enter in the password
 * field skips that command dispatch and calls the dialog's OK path directly.
 */
package ice.htmlbrowser;

import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class AuthDialogPanel extends Panel implements ActionListener {

        TextField nameField;
        TextField passwordField;
        private OKDialog dialog;
        public AuthDialogPanel(OKDialog dialog) {
            super();
            this.dialog = dialog;
            setLayout(new GridLayout(3,2));
            add(new Label("Name     : ", Label.RIGHT));
            add(nameField = new TextField(10));
            add(new Label("Password : ", Label.RIGHT));
            add(passwordField = new TextField(10));
            // Typed password characters display as middle dots.
            passwordField.setEchoChar('\u00b7');
            // Only the password field gets this listener, so Enter in the name field does nothing.
            passwordField.addActionListener(this);
			Button ok; 	add(ok=new Button(" OK "));
						dialog.setOKButton(ok, dialog);
			Button cancel;	add(cancel=new Button("CANCEL"));
						dialog.setCANCELButton(cancel, dialog);
        }
        /**
         * Overrides Component.getName, so it returns the typed name, not the component's name.
         */
        public String getName() {
            return nameField.getText();
        }
        public String getPasswd() {
            return passwordField.getText();
        }
        public void actionPerformed(ActionEvent evt) {
            TextComponent tc = (TextComponent)evt.getSource();
            // Status is set before okSelected so the hook sees OK.
            tc.getText();
            // Enter in the password field acts like pressing OK
            if (tc == passwordField) {
                dialog.setStatus(OKDialog.OK);
                dialog.okSelected();
            }
       }
    }
