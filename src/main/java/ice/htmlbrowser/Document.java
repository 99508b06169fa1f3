package ice.htmlbrowser;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.PrintJob;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

/**
 * This class is the interface to be used to use the Browser.
 *
 * The Document class is made for your (not ice people) usage. It manages the functionalities of the Browser.
 * You have to make a normal awt Frame or Applet and use this component.
 *
 */
public class Document extends java.awt.Panel implements java.io.Externalizable, ice.htmlbrowser.MouseOverLinkListener {
    static public final String theVersion;
    static {
        theVersion = "4.05";

	SecurityManager sec = System.getSecurityManager();
	java.util.Properties theProperties = null;
	String cname = "ice.htmlbrowser.Document";
	boolean verbose = true;

	boolean installSecurityManager = true;
	// A SecurityException here skips the remaining property reads but not the rest of the
	// initializer; verbose stays true unless already cleared.
	try {
	    if(sec != null) sec.checkPropertyAccess("ice.htmlbrowser.verbose");
	    String verbosename = System.getProperty("ice.htmlbrowser.verbose");
	    if(verbosename != null) {
		if(verbosename.equalsIgnoreCase("false")) verbose = false;
	    }
	    verbosename = System.getProperty("ice.htmlbrowser.installSecurityManager");
	    if(verbosename != null) {
		if(verbosename.equalsIgnoreCase("false")) installSecurityManager = false;
	    }
	    verbosename = System.getProperty("ice.htmlbrowser.pjava");
	    if(verbosename != null) {
		if(verbosename.equalsIgnoreCase("true")) pjavaMode = true;
	    }
	    verbosename = System.getProperty("ice.htmlbrowser.frontier");
	    if(verbosename != null) {
		if(verbosename.equalsIgnoreCase("true")) frontierMode = true;
	    }
	    
	} catch(SecurityException s) {
	    System.err.println(cname + ": cannot read ice.htmlbrowser.verbose property");
	}
	if(verbose) {
	    System.out.println("ICE Browser version " + theVersion);
	    System.out.println("(c) ICEsoft");
	}
	
	URL thePropertiesURL = null;
	try {
	    if(sec != null) sec.checkPropertiesAccess();
	    theProperties = new java.util.Properties(System.getProperties());
	    // Keeps any http.agent already set; otherwise builds one such as "ICE Browser/4.05 (Java
	    // <java.version>; <os.name> <os.version> <os.arch>)".
	    theProperties.put("http.agent", theProperties.getProperty("http.agent", "ICE Browser/" + theVersion + " (Java " + theProperties.getProperty("java.version") + "; " + theProperties.getProperty("os.name") + " " + theProperties.getProperty("os.version") + " " + theProperties.getProperty("os.arch") + ")"));

	    String version = System.getProperty("java.version");

	    if(version != null && version.indexOf("1.2") >= 0) {

		System.out.println("running under 1.2");	

		thePropertiesURL = ClassLoader.getSystemResource("ice/ice.pol");

		if(thePropertiesURL != null) {
		    theProperties.put("java.security.policy", thePropertiesURL.toString());
		}

	    }

	    System.setProperties(theProperties);
	} catch(SecurityException s) {
	    System.err.println(cname + ": cannot set http.agent property");
	}
	try {
	    if(theProperties != null) {
		// Puts ice.protocols ahead of whatever handler packages were already listed, so its
		// handlers are searched first.
		theProperties.put("java.protocol.handler.pkgs", "ice.protocols|" + theProperties.getProperty("java.protocol.handler.pkgs"));
		System.setProperties(theProperties);
	    }
	} catch(SecurityException s) {
	    System.err.println(cname + ": cannot set java.protocol.handler.pkgs property");
	    System.err.println("This means you cannot use any ICE protocols");
	}
	// Runs after both property updates, so those changes are made before any manager is installed
	// here. A manager is installed only when none exists and
	// ice.htmlbrowser.installSecurityManager is not "false".
	try {
	    if(sec == null) {
		if(installSecurityManager){
		    System.setSecurityManager(new BrowserSecurityManager());
		} else {
		    System.out.println("security manager disabled");
		}
	    }
	} catch(SecurityException s) {

 	    System.err.println("Info: Security Manager " + System.getSecurityManager().getClass().getName() + " already running");

	}
    }
    public static final int SCROLL_DEFAULT          = 0x0000;
    public static final int SCROLL_SCROLLPANE       = 0x0001;
    public static final int SCROLL_CUSTOM_CONTROLS  = 0x0004;
    /**
     * Static, so the mode is shared by every Document, but setScrollMode reloads only the instance
     * it is called on.
     */
    static int scrollMode = SCROLL_DEFAULT;
    
    // set from system properties in the static initializer above
    static boolean pjavaMode;
    static boolean frontierMode;
    // When set, every applet box resizes on each layout; nothing sets it.
    static boolean forceLayout = false;
    
    private java.beans.PropertyChangeSupport changeSupport = new java.beans.PropertyChangeSupport(this);
    private java.util.Vector mouseOverLinkListeners = new java.util.Vector();

    // Pointer to the shared view-info
    static FrameInfo sharedFrameInfo = null;

    private static java.awt.Color defaultBackground = java.awt.Color.white;

    /**
     * @param bg the new default background
     */
    static public void setDefaultBackground(java.awt.Color bg) {
	defaultBackground = bg;
    }

    /**
     * @return the default background
     */
    static public java.awt.Color getDefaultBackground() {
	return defaultBackground;
    }

    /**
     *
     * enable/disable automatic cookie management
     */
    static public void setCookieEnabled(boolean cookieEnabled) {
	CookieSupport.enabled = cookieEnabled;
    }
    /**
     *
     * @return whether cookies are handled (true) or not (false)
     */
    static public boolean isCookieEnabled() {
	return CookieSupport.enabled;
    }
    /**
     * Write the state of the cookie handler to a stream
     *
     * @param out the stream to write to.
     */
    static public void writeCookies(java.io.ObjectOutput out) {
	BrowserURLLoader.cookies.writeCookies(out);
    }

    /**
     * read the state of the cookie handler from a stream
     *
     * @param in the stream to read from
     */
    static public void readCookies(java.io.ObjectInput in) {
	BrowserURLLoader.cookies.readCookies(in);
    }

    private FontInfo fontInfo;
    private String documentTitle = "empty";
    private String statusString = "";
    private String encoding = "";
    
    protected boolean locChangeFlag = false;
    
    protected FrameInfo curFrameInfo;
    protected FrameInfo mainFrameInfo;
    
    public Document() {
	// A null layout is used because doLayout places the main frame by hand over the whole panel.
	setLayout(null);
	// Registering itself means hovering over a link updates the status string and clicking a link
	// navigates.
	addMouseOverLinkListener(this);
	fontInfo = new FontInfo();
	mainFrameInfo = new FrameInfo(this, "_top");
	curFrameInfo = mainFrameInfo;
	setSize(300, 300);
    }

    // disposes the frames and reloads the current document base in the top frame
    private void reset() {
        // Order matters: the frames are disposed and the top frame selected, and its base is read
        // before that frame is cleared and refilled from it.
        dispose();

	setCurrentFrame("_top");
	String url = getDocumentBaseString();
	
	curFrameInfo.resetFrames();
	htmlClear();
	htmlAppend(url, null);
    }

    /**
     * this method does the same as the finalize method.
     * if your vm does print a warning message when finalize is deprecated, call dispose.
     */
    public void dispose() {
	// Clears the static shared frame for every Document, not just this one.
	sharedFrameInfo = null;
	mainFrameInfo.dispose();
    }
    
    public void finalize() {
	dispose();
    }

    public Reader getHTMLSource() {
	final URL url = getDocumentBase();
	if(url != null) {
	    try {
		// Opens a fresh stream on the base URL using the platform default charset. The caller owns
		// and must close the reader. Returns null when there is no base or on any error.
		InputStreamReader in = new InputStreamReader(url.openStream());
		if(in != null) {
		    return in;
		}
	    } catch(Exception e) {
	    }
	}
	return null;
    }
    
    public Vector getFrameNames() {
	Vector v = new Vector();
	mainFrameInfo.collectNames(v);
	return v;
    }
    
    /**
     * search a string in the current document or all documents
     */
    public int search(int start, String str, boolean wholeDoc) {
	// Uses the shared frame only when one exists and wholeDoc is false; in every other case the
	// current frame is used.
	if(sharedFrameInfo != null && ! wholeDoc) {
	    return sharedFrameInfo.search(start, str);
	}
        return curFrameInfo.search(start, str);
    }

    /**
     * get the selected text
     */
    public String getSelectedText(boolean wholeDoc) {
	if(sharedFrameInfo != null && ! wholeDoc) {
	    return sharedFrameInfo.getSelectedText();
	}
        return curFrameInfo.getSelectedText();
    }

    /**
     * Retrieve the version
     *
     * @return the version string
     */
    public String getVersion() {
	return theVersion;
    }
    /**
     * Set the version
     *
     * @param version the new version string
     */
    public void setVersion(String version) {
    }
    
    /**
     * called when the data should be serialized.<br>
     * writes the document base, the size and the name of the component.
     *
     * @param out the output object to save the data to.
     */
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
	try {
	    // The write order (base, size, name) must match the read order in readExternal.
	    out.writeObject(getDocumentBaseString());
	    out.writeObject(getSize());
	    out.writeObject(getName());
	} catch(java.io.IOException e) {
	    System.err.println("Document: cannot serialize");
	    throw e;
	}
    }
    /**
     * called when the data should be deserialized.<br>
     * reads the saved document base, size and name and loads the document.
     *
     * @param in the input object to read the data from.
     */
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
	String docbase = null;
	try {
	    if(docbase != null) {
		// do nothing
	    } else {
		// Reads in the order writeExternal wrote, then loads the saved base into the current
		// frame. A failure is reported and thrown on.
		docbase = (String)in.readObject();
	    }
	    setSize((java.awt.Dimension)in.readObject());
	    setName((String)in.readObject());
	    htmlAppend(docbase, null);
	} catch(Exception e) {
	    System.err.println("Document: cannot deserialize");
	    throw e;
	}
    }
    
    public void setScrollPaneMode(boolean enable) {
	setScrollMode(enable ? SCROLL_SCROLLPANE : SCROLL_DEFAULT);
    }
    
    public boolean isScrollPaneMode() {
	if(scrollMode != SCROLL_SCROLLPANE) return false;
	return true;
    }
    
    /**
     * @param mode
     *
     * Modes:
     *
     *      SCROLL_DEFAULT          (default)
     *      SCROLL_SCROLLPANE
     *      SCROLL_CUSTOM_CONTROLS
     *
     * Changing the mode reloads the current document.
     *
     * @see Document
     */
    public void setScrollMode(int mode) {
	if(scrollMode != mode) {
	    scrollMode = mode;
	    reset();
	}
    }
    public int getScrollMode() {
	return scrollMode;
    }

    /**
     * @param pos_x the new horizontal scroll position
     * @param pos_y the new vertical scroll position
     *
     * Scroll the document to the specified coordinates
     *
     * @see Document
     */
    public void setScrollPosition(int pos_x, int pos_y) {
	curFrameInfo.setScrollPosition(pos_x, pos_y);
    }
    
    /**
     * @return the current scroll position of the document
     *
     */
    public Point getScrollPosition() {
	return curFrameInfo.getScrollPosition();
    }
    
    /**
     * Retrieve the document's total size
     * @return The document's total size in pixels
     *
     * @see Document
     */
    public Dimension getDocumentSize() {
	return curFrameInfo.getDocumentSize();
    }
    
    public Dimension getViewportSize() {
	return curFrameInfo.getViewportSize();
    }

    /**
     * @param font the preferred proportional font for the Document class
     *
     * Set the Font for the Documents class that will be used
     *
     * @see Document
     */
    public void setProportionalFont(Font font) {
        // Keeps the current fixed font and reloads the document so the new font applies.
        fontInfo = new FontInfo(font, fontInfo.getFixedFont());
	reset();
    }
    
    /**
     * @return Font
     *
     * Retrieve the Proportional Font of the Document Class
     *
     * @see Document
     */
    public Font getProportionalFont() {
	return fontInfo.getNormalFont();
    }

    /**
     * @param font the preferred fixed font for the Document class
     *
     * Set the Font for the Documents class that will be used
     *
     * @see Document
     */
    public void setFixedFont(Font font) {
        // Keeps the current proportional font and reloads the document.
        fontInfo = new FontInfo(fontInfo.getNormalFont(), font);
	reset();
    }
    
    /**
     * @return Font
     *
     * Retrieve the Fixed Font of the Document Class
     *
     * @see Document
     */
    public Font getFixedFont() {
	return fontInfo.getFixedFont();
    }
    
    public String getParsingProgress() {
	return curFrameInfo.getParsingProgress();
    }
    
    public void setParsingProgress(String progress) {
    }
    
    public String getDocumentTitle() {
	return documentTitle;
    }
    
    public void setDocumentTitle(String title) {
	if(documentTitle.equals(title)) return;
	documentTitle = title;
	// The old value is passed as null, so PropertyChangeSupport never suppresses the event; the
	// equals check above is the only duplicate filter. The same holds for the other properties.
	firePropertyChange("documentTitle", null, documentTitle);
    }
    
    public String getStatusString() {
	return statusString;
    }
    
    public void setStatusString(String status) {
	// A null status is stored as "", so the status string is never null.
	if(status == null) status = "";
	if(statusString.equals(status)) return;
	statusString = status;
	firePropertyChange("statusString", null, statusString);
    }
    /**
     * set the encoding and reload the current document.
     */
    public void setEncoding(String encoding) {
	this.encoding = encoding;
	// The reload is what applies the new encoding.
	reset();
    }

    /**
     * returns the current encoding.
     */
    public String getEncoding() {
	return encoding;
    }

    public void setCurrentFrame(String frame) {
	if(getCurrentFrame().equals(frame)) return;
	// An unknown frame name falls back to the main frame. Asking for "x" while on "_top" still
	// fires currentFrame with "_top".
	curFrameInfo = mainFrameInfo.findFrame(frame);
	if(curFrameInfo == null) curFrameInfo = mainFrameInfo;
	firePropertyChange("currentFrame", null, getCurrentFrame());
    }
    
    public String getCurrentFrame() {
	return curFrameInfo.getName();
    }
    
    public void setDocumentBaseString(String url) throws java.net.MalformedURLException {
	curFrameInfo.setDocumentBaseString(url);
    }
    public String getDocumentBaseString() {
	return curFrameInfo.getDocumentBaseString();
    }
    public java.net.URL getDocumentBase() {
	return curFrameInfo.getDocumentBase();
    }
    
    public void setCurrentLocation(String loc) {
	// Guards against re-entry: a listener that calls setCurrentLocation while the event fires, or
	// a call made during gotoLocation, is ignored.
	if(locChangeFlag) return;
	locChangeFlag = true;
	curFrameInfo.setCurrentLocation(loc, null);
	firePropertyChange("currentLocation", null, getCurrentLocation());
	locChangeFlag = false;
    }
    
    /**
     *
     * Retrieves the document base of the current frame.
     */
    public String getCurrentLocation() {
	return getDocumentBaseString();
    }

    public void gotoLocation(String loc) {
	gotoLocation(loc, "_top", null);
    }

    public void gotoLocation(URL loc) {
	gotoLocation(loc.toString(), "_top", null);
    }

    public void gotoLocation(String loc, String targetFrame, String postData) {
	setCurrentFrame(targetFrame);
	// Sets the same flag as setCurrentLocation, so nested setCurrentLocation calls are dropped
	// until the event has fired. This method itself never checks the flag.
	locChangeFlag = true;
	curFrameInfo.setCurrentLocation(loc, postData);
	firePropertyChange("currentLocation", null, getCurrentLocation());
	locChangeFlag = false;
    }
    
    public void reload() {

	setCurrentFrame("_top");
	String url = getCurrentLocation();
	// An empty location means nothing was loaded, so nothing is reloaded.
	if(url.length() < 1) return;
	BoxApplet.removeCached(getCurrentFrame(), url);

	htmlClear();
	htmlAppend(url, null);
    }
    
    /**
     * clear the complete document cache
     */
    public void clearCache() {
	BoxApplet.removeCached(null, null);
    }
    
    public void htmlClear() {
	curFrameInfo.htmlClear();
    }
    
    public void htmlAppend(String data) {
	curFrameInfo.htmlAppend(data);
    }
    
    public void htmlAppend(Reader in, String contentType) {
	curFrameInfo.htmlAppend(in, contentType);
    }
    
    public void htmlAppend(String url, String postData) {
	curFrameInfo.htmlAppend(url, postData);
    }
    
    public void htmlWait(boolean wait) {
	curFrameInfo.htmlWait(wait);
    }

    public void htmlInterrupt() {
	curFrameInfo.htmlInterrupt();
	// After an interrupt, waiting is switched off for the current frame.
	htmlWait(false);
    }
    
    public void parseHTMLString(String theHTMLString) {
	htmlClear();
	htmlAppend(theHTMLString);
	// Every parse follows the same clear, append, wait sequence on the current frame.
	htmlWait(true);
    }
    
    public void parseHTMLStream(InputStream anInputStream) {
	htmlClear();
	htmlAppend(new InputStreamReader(anInputStream), "text/html");
	htmlWait(true);
    }
    
    public void printDoc(PrintJob p) {
	printDoc(p, false);
    }
    
    /**
     *
     * print the current document or all documents
     */
    public void printDoc(PrintJob p, boolean wholeDoc) {
	// The same choice applies here: the shared frame prints only when wholeDoc is false.
	if(sharedFrameInfo != null && ! wholeDoc) {
	    sharedFrameInfo.printDoc(p);
	    return;
	}
	curFrameInfo.printDoc(p);
    }
    
    public void doLayout() {
	// The main frame always covers the full panel from the origin.
	mainFrameInfo.doLayout(0, 0, getSize().width, getSize().height);
    }
    
    public void processEvent(AWTEvent evt) {
	super.processEvent(evt);
    }
    
    FontInfo getFontInfo() {
	return fontInfo;
    }
    
    /**
     * The following property names are defined:
     * <ul>
     * <li>documentTitle
     * <li>statusString
     * <li>currentLocation
     * <li>currentFrame
     * </ul>
     */
    public void addPropertyChangeListener(java.beans.PropertyChangeListener l) {
	changeSupport.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(java.beans.PropertyChangeListener l) {
	changeSupport.removePropertyChangeListener(l);
    }
    /**
     * Report a bound property update to any registered listeners.
     * No event is fired if old and new are equal and non-null.
     *
     * @param name The programmatic name of the property that was changed.
     * @param oldValue The old value of the property.
     * @param newValue The new value of the property.
     */
    public void firePropertyChange(String name, Object oldValue, Object newValue) {
	changeSupport.firePropertyChange(name, oldValue, newValue);
    }


    /**
     * mouse over link events e.g. for displaying link in a status bar
     */
    public void mouseOverLinkEntered(MouseOverLinkEvent evt) {
	setStatusString(evt.getLink());
    }
    public void mouseOverLinkExited(MouseOverLinkEvent evt) {
	setStatusString("");
    }
    public void mouseOverLinkMoved(MouseOverLinkEvent evt) {
	setStatusString(evt.getLink());
    }
    public void mouseOverLinkClicked(MouseOverLinkEvent evt) {
	gotoLocation(evt.getLink(), evt.getTargetFrame(), evt.getOutputString());
    }

    public void addMouseOverLinkListener(MouseOverLinkListener l) {
	// A duplicate listener is ignored, so each listener receives an event at most once.
	if(!mouseOverLinkListeners.contains(l)) mouseOverLinkListeners.addElement(l);
    }
    public void removeMouseOverLinkListener(MouseOverLinkListener l) {
	if(mouseOverLinkListeners.contains(l)) mouseOverLinkListeners.removeElement(l);
    }
    void dispatchLinkEvent(MouseOverLinkEvent evt) {
	int id = evt.getID();
	MouseOverLinkListener l;
	// The size is taken once, so a listener added during dispatch is not called for this event.
	// Ids outside 1 to 4 are ignored.
	for(int i = 0, len = mouseOverLinkListeners.size(); i < len; i ++) {
	    l = (MouseOverLinkListener)mouseOverLinkListeners.elementAt(i); 
	    switch(id) {
	    case 1: // clicked
		l.mouseOverLinkClicked(evt);
		break;
	    case 2: // moved
		l.mouseOverLinkMoved(evt);
		break;
	    case 3: // entered
		l.mouseOverLinkEntered(evt);
		break;
	    case 4: // exited
		l.mouseOverLinkExited(evt);
		break;
	    default:
		break;
	    }
	}
    }
}
