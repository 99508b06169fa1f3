/*
 * An AWT applet that wraps a Browser component with a control panel, an address line and a status
 * line. Button presses and Enter in the text fields reach actionPerformed, which calls into the
 * Browser. The Browser reports back through property change events, and these update the status
 * label, the address field and the frame title. main runs it standalone inside a Frame; the
 * no-argument constructor builds it with no frame, so title, icon and window-closing handling are
 * skipped. Its size, control visibility, location and name are written and read back as four
 * objects in a fixed order.
 */
package ice.htmlbrowser;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Properties;

/**    ICEBrowser.java

An applet that shows a browser window, including action buttons
and address location line.

*/
public class ICEBrowser extends Applet
  implements Externalizable, WindowListener, ActionListener,
             PropertyChangeListener {
  private Browser      browser;
  private Frame        frame;
  private TextField    addressField;
  private TextField    encodingField;
  private TextField    search;
  private Label        statusLabel;
  private Panel        controlPanel;
  /**
   * Both start true because the constructor adds the control panel and the status label. The
   * setVisible methods check these flags so a panel is never added or removed twice.
   */
  private boolean      controlsVisible = true;
  private boolean      statusVisible = true;
  private String       location;
  private String       lastSearch = "";  // the string just searched for
  private int          searchIndex = -1; // index of current search
  private Properties   printProperties = new Properties();

  public static void main (String args[]) {
    String loc = "http://www.home-page.example";
    Frame frame = new Frame();
    ICEBrowser  applet;
    // Only the first argument is used, as the start location; any further arguments are ignored.
    if (args.length >= 1) loc = args[0];
    applet = new ICEBrowser(loc, frame);
    frame.add (applet);
    frame.setSize (400, 600);
    frame.setVisible (true);
    // A page title that arrived while the window was being created missed its peer.
    frame.setTitle (frame.getTitle());
  }

  public ICEBrowser() {
    this(null, null);
  }

  public ICEBrowser(String loc, Frame frame) {
    super();
    Panel p2, p3;
    Font  f;
    Button b;

    location = loc;
    this.frame = frame;

    setLayout(new BorderLayout());
    // The listener is registered only when a frame is given, so only then does closing the window
    // end the program.
    if (frame != null) frame.addWindowListener(this);
    if (frame != null) {
      java.net.URL url = null;
      // Separator '/' picks the 48-pixel icon, anything else the 32-pixel one. If the resource is
      // not found, the frame keeps its default icon.
      if (File.separatorChar == '/') // assume unix
        url = getClass().getResource("ibicon48.gif");
      else
        url = getClass().getResource("ibicon32.gif");
      if (url != null) frame.setIconImage(getToolkit().getImage(url));
    }

    // build control panel
    controlPanel = new Panel();
    controlPanel.setLayout(new BorderLayout());
    controlPanel.setBackground(java.awt.Color.lightGray);

    // button panel
    p2 = new Panel();
    p2.setLayout (new FlowLayout(FlowLayout.LEFT));
    f = new Font ("SansSerif", Font.BOLD, 14);
    p2.setFont(f);
    b = new Button("Back");
    b.addActionListener(this);
    p2.add(b);
    b = new Button("Forward");
    b.addActionListener(this);
    p2.add(b);
    b = new Button("Reload");
    b.addActionListener(this);
    p2.add(b);
    b = new Button("Stop");
    b.addActionListener(this);
    p2.add(b);
    b = new Button("Scroll");
    b.addActionListener(this);
    p2.add(b);
    b = new Button("Print");
    b.addActionListener(this);
    p2.add(b);
    encodingField = new TextField("<encoding>", 12);
    encodingField.setFont(new Font("SansSerif", Font.PLAIN, 12));
    encodingField.addActionListener(this);
    p2.add(encodingField);
    search = new TextField("<search>", 12);
    search.setFont(new Font("SansSerif", Font.PLAIN, 12));
    search.addActionListener(this);
    p2.add(search);

    controlPanel.add("North", p2);

    // page navigate panel
    p3 = new Panel();
    p3.setLayout(new FlowLayout(FlowLayout.LEFT));
    addressField = new TextField(80);
    addressField.addActionListener(this);
    p3.add(addressField);
    controlPanel.add("South", p3);

    // status line
    statusLabel = new Label("ICE Browser "+getVersion(), Label.CENTER);
    add("North", controlPanel);
    add("South", statusLabel);
    browser = new Browser();
    browser.addPropertyChangeListener(this);
    add("Center", browser);
    setSize (300, 400);

    // A null location, as from the no-argument constructor, loads nothing. Otherwise the page
    // opens in the "_top" target.
    if (loc != null) {
      browser.gotoLocation (loc, "_top", null);
    }
  }

  public Browser getBrowser() {
    return browser;
  }

  public void init() {
  }

  public void start() {

  }

  public void stop() {

  }

  public void actionPerformed(ActionEvent evt) {
    String cmd = evt.getActionCommand();
    // The text fields are matched by source before the command string is checked. Enter in a
    // TextField carries the field's text as its command, and that text could equal a button label
    // such as "Back".
    if (evt.getSource() == addressField) {
      browser.gotoLocation(addressField.getText());
    } else if (evt.getSource() == encodingField) {
      browser.setEncoding(encodingField.getText());
    } else if (evt.getSource() == search) {
      String search_this = search.getText();
      // New text restarts the search at -1. The same text continues from the index the last search
      // returned, so pressing Enter again steps to the next match.
      if (!search_this.equals(lastSearch)) {
	lastSearch = search_this;
	searchIndex = -1;
      }
      searchIndex = browser.search(searchIndex, search_this, false);
    } else
      if (cmd.equals ("Scroll")) {
	// XOR with 1 flips the lowest bit, so a mode of 0 becomes 1 and 1 becomes 0.
	browser.setScrollMode(browser.getScrollMode()^1);
      } else if (cmd.equals ("Back")) {
	browser.goBack();
      } else if (cmd.equals ("Forward")) {
	browser.goForward();
      } else if (cmd.equals ("Reload")) {
	browser.reload();
      } else if (cmd.equals ("Stop")) {
	browser.htmlInterrupt();
      } else if (cmd.equals ("Print")) {
	printDoc();
      }
  }

  // Print by invoking the print dialog box.

  void printDoc() {
    // The toolkit shows the platform print dialog. The same printProperties object is passed on
    // every print.
    PrintJob job = getToolkit().getPrintJob(frame, "ICE Browser", printProperties);
    browser.printDoc(job);
  }


  public void propertyChange(PropertyChangeEvent evt) {
    // Events from any other source, and property names not listed here, are ignored.
    if (evt.getSource() == browser) {
      String propname = evt.getPropertyName();
      if (propname.equals("statusString")) {
         statusLabel.setText((String)evt.getNewValue());
      } else if (propname.equals("documentBase")) {
	addressField.setText((String)evt.getNewValue());
      } else if (propname.equals("documentTitle") && frame != null) {
	frame.setTitle("ICE Browser - [" + evt.getNewValue() + "]");
      } else if (propname.equals("parsingProgress")) {
        showParsingProgress((String)evt.getNewValue());
      }
    }
  }

  // Progress string is "<read> <total> ..."; shows it as percent or kilobytes read.
  private void showParsingProgress(String s) {
    String st = " ";

    // For "512 2048 x", i is 3 and j is 8, so read is 512 and total is 2048. Text with fewer than
    // two spaces, such as "512 2048", returns here and leaves the label unchanged.
    int i = s.indexOf(' ');
    int j = s.indexOf(' ', i+1);
    if (i < 0 || j < 0 || j == i) {
      return;
    }
    // Non-numeric fields throw NumberFormatException, which is swallowed, so the label keeps its
    // previous text.
    try {
      int read = Integer.parseInt(s.substring(0, i));
      int total = Integer.parseInt(s.substring(i+1, j));
      if (read == total) {
        st = "Parsing done";
      } else if (total <= 0) {
        // With an unknown total, bytes are shown in kilobytes: a read of 3072 shifts right by 10
        // to give " 3K read".
        st = " " + (read >> 10) + "K read";
      } else {
        // The traced example gives 512*100/2048 = 25, shown as " 25% read".
        st = " " + (read*100)/total + "% read";
      }
      statusLabel.setText(st);
    } catch (Exception e) {
    }
  }

  public void windowClosing (WindowEvent e) {
    // This ends the whole Java process, not just this window.
    System.exit(0);
  }
  public void windowClosed (WindowEvent e) {};
  public void windowOpened (WindowEvent e) {};
  public void windowIconified (WindowEvent e) {};
  public void windowDeiconified (WindowEvent e) {};
  public void windowActivated (WindowEvent e) {};
  public void windowDeactivated (WindowEvent e) {};

  // property methods

  public String getVersion() {
    return "4.05";
  }

  public void setVersion (String version) {  }

  public String getCurrentLocation() {
    // As a side effect, the browser's current frame becomes "_top" before the location is read.
    // Later calls that act on the current frame therefore act on the top frame.
    browser.setCurrentFrame ("_top");
    return browser.getCurrentLocation();
  }

  public void setCurrentLocation (String loc) {
    browser.gotoLocation(loc);
  }

  public void setVisibleStatus(boolean visible) {
    // The status label is only removed when it is shown and only added back when it is hidden.
    // validate then lays out the applet again.
    if (statusVisible && !visible) {
      statusVisible = false;
      remove(statusLabel);
      validate();
    } else if (!statusVisible && visible) {
      statusVisible = true;
      add("South", statusLabel);
      validate();
    }
  }

  public boolean isVisibleStatus() {
    return statusVisible;
  }

  public void setVisibleControl(boolean visible) {
    if (controlsVisible && !visible) {
      controlsVisible = false;
      remove(controlPanel);
      validate();
    } else if (!controlsVisible && visible) {
      controlsVisible = true;
      add("North", controlPanel);
      validate();
    }
  }

  public boolean isVisibleControl() {
    return controlsVisible;
  }

  /**
   * The four objects must stay in this order, because readExternal casts them back in the same
   * sequence. A write failure is only reported on standard error.
   */
  public void writeExternal(ObjectOutput out) {
    try {
      out.writeObject (getSize());
      // The flag is boxed because writeObject takes an object.
      out.writeObject (new Boolean(isVisibleControl()));
      out.writeObject (getCurrentLocation());
      out.writeObject (getName());
    } catch (IOException e) {
      System.err.println ("ICE Browser: cannot serialize");
    }
  }

  /**
   * This runs on an instance from the no-argument constructor, so there is no frame. Any
   * exception, including a wrong type in the stream, prints a message and skips the steps that
   * follow it.
   */
  public void readExternal(ObjectInput in) {
    try {
      Dimension s = (Dimension)in.readObject();
      Boolean b = (Boolean)in.readObject();
      location = (String)in.readObject();
      String name = (String)in.readObject();
      
      setSize(s);
      setName(name);
      // Controls are restored before navigation, so the layout is settled before the page loads.
      setVisibleControl(b.booleanValue());
      if (location != null) {
        browser.gotoLocation (location, "_top", null);
      }
      setVisible(true);

    } catch (Exception e) {
      System.err.println ("ICE Browser: cannot deserialize");
    }
  }

}
