/*
 * Turns button presses into a numeric status plus a callback. Registering a button stamps it with
 * one of this dialog's command strings and attaches a listener. actionPerformed matches the
 * command, records OK, APPLY or CANCEL, then calls the matching abstract hook, which subclasses
 * implement. Callers read the outcome through getStatus.
 */
package ice.htmlbrowser;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

abstract class OKDialog extends Dialog implements ActionListener {

    /**
     * OKDialogの応答値 NONE
     */
    public static final int NONE = 1000;

    /**
     * OKDialogの応答値 OK_selected     
     */
    public static final int OK = 1001;

    /**
     * OKDialogの応答値 APPLY selected     
     */
    public static final int APPLY = 1002;

    /**
     * OKDialogの応答値 Cancel selected     
     */
    public static final int CANCEL = 1003;

    /**
     * Starts at 0, matching no constant until an action or setStatus runs.
     */
    private int status;

    /**
     * A button keeps the command it was stamped with, so changing a string after registration
     * stops that button from matching.
     */
    public String okAction = "ice.htmlbrowser.OKDialog.OK";
    public String applyAction = "ice.htmlbrowser.OKDialog.APPLY";
    public String cancelAction = "ice.htmlbrowser.OKDialog.CANCEL";

	private Button okButton;
	private Button applyButton;
	private Button cancelButton;

    /**
    * OKDialog 構築 super(parent, title, modal)
    */
    public OKDialog(Frame parent,String title, boolean modal) {
        super(parent, title, modal);
    }

    public void actionPerformed(ActionEvent e) {  
        String arg = e.getActionCommand();
        // Status is stored before the hook runs, so the hook can read it.
        if ( arg.equals(okAction)) {
            setStatus(OK);
            okSelected();
        } else if ( arg.equals(applyAction)) { 
            setStatus(APPLY);
            applySelected();                                        
        } else if ( arg.equals(cancelAction)) { 
            setStatus(CANCEL);
            cancelSelected();                             
        } else {
            // Unrecognised commands record NONE and call no hook.
            setStatus(NONE);
        }
    }    
 
    /**
    * OKDialog 応答値を返す。
    */     
    public int getStatus() {
        return status;
    }
  
    /**
    * OKDialog 応答値 status を設定
    */     
    public void setStatus(int status) {
        this.status = status;
    }
     
    public abstract void okSelected();

    public abstract void cancelSelected();

    public abstract void applySelected();

    /**
     * If the listener is not this dialog, this actionPerformed never sees the press.
     */
    public void setOKButton(Button ok, ActionListener listener) {
        okButton =ok;
        ok.setActionCommand(okAction);
        ok.addActionListener(listener);
    }

    public void setAPPLYButton(Button apply, ActionListener listener) {
        applyButton =apply;
        applyButton.setActionCommand(applyAction);
        applyButton.addActionListener(listener);
    }

    public void setCANCELButton(Button cancel, ActionListener listener) {
        cancelButton =cancel;
        cancelButton.setActionCommand(cancelAction);
        cancelButton.addActionListener(listener);
    }
}
