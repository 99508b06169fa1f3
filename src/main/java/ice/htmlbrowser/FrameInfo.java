/*
 * Models one node in a tree of frames. A node is either a frameset, whose child nodes are laid out
 * on a grid of column widths and row heights, or a leaf that owns a DocumentFrame added to the
 * shared Document container. While frames are parsed, frameStack holds the open framesets:
 * setFrameset pushes a node, addFrame attaches leaves to the top node, and endFrameset pops a node
 * and attaches it to its parent or to this node. History is written and read as a pre-order queue
 * of FrameHistory records. Loading goes through htmlAppend, which moves the base URL and then
 * either replays a lexer cache cell or loads the URL.
 */
package ice.htmlbrowser;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.event.MouseEvent;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

class FrameInfo {
  private Document document;
  private String name;
  private boolean frameset;
  private Vector children = new Vector();
  /**
   * The default grid is one column and one row of 100 percent, since unit 1 means percent in
   * layoutFrames.
   */
  private int[] colWidths = {100};
  private int[] colUnits = {1};
  private int[] rowHeights = {100};
  private int[] rowUnits = {1};
  private DocumentFrame doc; 
  /**
   * Holds framesets opened by setFrameset but not yet closed by endFrameset; its top is where new
   * frames are attached.
   */
  private Stack frameStack = new Stack();
  private URL documentBase; 
  /**
   * Holds the base URL from before the most recent change, which getContext returns.
   */
  private URL previousBase; 
  /**
   * Parsing progress is held as one space-separated string, "progress total name", from the start.
   */
  private String parsingProgress = "0 0 _self";
  /**
   * Counts generated child names for nextFrameName; clearContent sets it back to zero.
   */
  private int childCount;
  /**
   * This flag is true while setDocumentBase fires its property change, so a listener that calls
   * setDocumentBaseString returns at once instead of re-entering.
   */
  private boolean settingBase = false;

  private int marginWidth = 10;
  private int marginHeight = 10;  

  /**
   * A node made here starts as an empty frameset with no DocumentFrame; the first htmlAppend turns
   * it into a leaf through htmlClear.
   */
  FrameInfo(Document document, String name) {
    this.document = document;
    this.name = name;
    this.frameset = true;
  }

  /**
   * Builds a frameset node during parsing; the grid arrays are stored as given, and the node has
   * no children until addChild runs.
   */
  private FrameInfo(Document document, String name,
			    int[] colWidths, int[] colUnits,
			    int[] rowHeights, int[] rowUnits) {
    this.document = document;
    this.name = name;
    this.colWidths = colWidths;
    this.colUnits = colUnits;
    this.rowHeights = rowHeights;
    this.rowUnits = rowUnits;
    this.frameset = true;
  }

  /**
   * Builds a leaf node: it creates and adds its DocumentFrame, then starts loading href with the
   * optional post data.
   */
  private FrameInfo(Document document, String href, String name,
			    String postData, int marginWidth, int marginHeight,
			    int scrolling) {
    this.document = document;
    this.name = name;
    this.frameset = false;
    // Set before the DocumentFrame, whose layout reads them. Negative margins (neither given) keep
    // the defaults.
    if (marginWidth >= 0) {
      this.marginWidth = marginWidth;
      this.marginHeight = marginHeight;
    }
    this.doc = new DocumentFrame(this, scrolling);
    document.add(this.doc);
    htmlAppend(href, postData);
  }

  /**
   * Adds names in pre-order: this node first, then each child's subtree in child order.
   */
  void collectNames(Vector names) {
    names.addElement(this.name);
    if(frameset) {
	  if(children.size() < 1) return;
      for(int i = 0; i < children.size(); i++) {
		FrameInfo child = (FrameInfo) children.elementAt(i);
		child.collectNames(names);
      }
    }
  }

  /**
   * An empty frameset writes no record. A frameset record stores its child count so that
   * restoreHistory knows how many following subtrees belong to it; a leaf stores its base and
   * scroll position.
   */
  void saveHistory(Queue history) {
    if(frameset) {
	  if(children.size() < 1) return;
      history.enqueue(new FrameHistory(getDocumentBaseString(),
				 name, colWidths, colUnits,
				 rowHeights, rowUnits, children.size()));
      for(int i = 0; i < children.size(); i++) {
		FrameInfo child = (FrameInfo) children.elementAt(i);
		child.saveHistory(history);
      }
    } else {
      history.enqueue(new FrameHistory(getDocumentBaseString(),
						     name, doc.getScrollPosition()));
    }
  }

  void restoreHistory(Queue history) {
    if(history.isEmpty()) return;
    FrameHistory hist = (FrameHistory) history.dequeue();
    // The record is put back at the tail, so the queue keeps every record; a restore that reads
    // each record once leaves them in their first order.
    history.enqueue(hist);
    name = hist.name;
    if(hist.frameset) {
      // The grid is rebuilt when this node is a leaf, the child count differs, or the base
      // differs. Otherwise the existing children are restored in place and keep their frames.
      if(!frameset || hist.count != children.size() ||
		 !hist.documentBase.equals(getDocumentBaseString())) {
		clearContent();
		frameset = true;
		colWidths = hist.colWidths;
		colUnits = hist.colUnits;
		rowHeights = hist.rowHeights;
		rowUnits = hist.rowUnits;
		try {
		  setDocumentBaseString(hist.documentBase);
		} catch(MalformedURLException e) { }
		for(int i = 0; i < hist.count; i++) {
		  // The name "temp" lasts only until the child's restoreHistory takes the name from its
		  // own record.
		  FrameInfo frame = new FrameInfo(document, "temp");
		  children.addElement(frame);
		  frame.restoreHistory(history);
		}
      } else {
		for(int i = 0; i < children.size(); i++) {
		  FrameInfo child = (FrameInfo) children.elementAt(i);
		  child.restoreHistory(history);
		}
      }
    } else {
      // A leaf navigates with no post data and then moves to the saved scroll position.
      setCurrentLocation(hist.documentBase, null, hist.scrollPosition);
    }
  }

  /**
   * Searches depth-first and returns the first match in child order, or null if none matches;
   * fname must not be null.
   */
  FrameInfo findFrame(String fname) {
    if(fname.equals(name)) return(this);
    FrameInfo info = null;
    if(frameset) {
      int count = children.size();
      for(int i = 0; i < count && info == null; i++) {
		info = ((FrameInfo)children.elementAt(i)).findFrame(fname);
      }
    }
    return(info);
  }

  FontInfo getFontInfo() {
    return(document.getFontInfo());
  }

  String getEncoding() {
    return(document.getEncoding());
  }

  String getName() {
    return(name);
  }

  void setDocumentTitle(String doctitle) {
    // Only the node named "_top" passes its title on to the Document.
    if("_top".equals(name)) {
		document.setDocumentTitle(doctitle);
    }
  }

  URL getDocumentBase() {
    return(documentBase);
  }
  void setDocumentBase(URL url) {
    this.documentBase = url;
    settingBase = true;
    if("_top".equals(name)) {
      document.firePropertyChange("documentBase", null,
								  getDocumentBaseString());
    }
    settingBase = false;
  }
  String getDocumentBaseString() {
    // An unset base gives "", so restoreHistory's string comparison and the title always get a
    // string.
    if(documentBase == null) return("");
    return(documentBase.toString());
  }
  void setDocumentBaseString(String url) throws MalformedURLException {
    if(settingBase) return;
    this.previousBase = documentBase;
    if (documentBase == null) documentBase = new URL(url);
    else                      documentBase = new URL(documentBase, url);
    setDocumentBase(this.documentBase);
  }

  void resetFrames() {
    // Drops all children or the leaf's frame, and leaves this node as an empty frameset.
    clearContent();
    frameset = true;
  }
    
  private void setCurrentLocation(String location,
					String postData, Point scrollpos) {
    // A frameset becomes a leaf through htmlAppend, so doc is set before the scroll is restored.
    if(frameset) {
      htmlAppend(location, postData);
      if (scrollpos != null) doc.restoreScrollPosition(scrollpos);
      return;
    }

    URL url = null;
    try {
      url = new URL(this.documentBase, location);
    } catch(MalformedURLException e) { }
      
    // A null postData with the same page as the current base (the URL may differ, for example in its
    // reference) only scrolls; it does not reload.
    if(postData == null && BrowserTools.sameDocument(url, this.documentBase)) {
      // We are not changing which page we are on in this frame.
      this.previousBase = this.documentBase;
      setDocumentBase(url);
      doc.recordRef(this.documentBase);
      if (scrollpos != null) doc.restoreScrollPosition(scrollpos);
      doc.setLoading(false);
    } else {
      // A different page, or any post data, clears the frame and loads from scratch.
      htmlClear();
      htmlAppend(location, postData);
      if (scrollpos != null) doc.restoreScrollPosition(scrollpos);
    }
  }

  void setCurrentLocation(String location, String postData) {
    setCurrentLocation(location, postData, null);
  }
		     
  /**
   * A frameset becomes a leaf with a new DocumentFrame (scrolling 0) and is revalidated so the
   * frame gets laid out; a leaf stops and empties its current document.
   */
  void htmlClear() {
    if(frameset) {
      clearContent();
      frameset = false;
      doc = new DocumentFrame(this, 0);
      document.add(doc);
      document.validate();
    } else {
      doc.stopDocument();
      doc.clearDocument();
    }
    setDocumentTitle("empty");
  }

  void dispose() {
    clearContent();
  }

  void htmlAppend(String text) {
    if(frameset) {
      htmlClear();
    }
    // The whole string is HTML of known length; the Reader variant below passes -1 because the
    // length is unknown.
    doc.htmlAppend(new StringReader(text),"text/html", text.length());
  }

  void htmlAppend(Reader reader, String type) {
    if(frameset) {
      htmlClear();
    }
    doc.htmlAppend(reader, type, -1);
  }

  void htmlAppend(String location, String postData) {
    if(frameset) {
      htmlClear();
    }
    try {
      // The base moves to location, resolved against the old base, before loading; a bad URL shows
      // an inline error page instead.
      setDocumentBaseString(location);
    } catch(MalformedURLException e) {
      htmlAppend("Malformed URL :"+location+"<br>cannot load");
      return;
    }

    setDocumentTitle(getDocumentBaseString());

    LexCache cache = Browser.getLexCache();
    // The cache is used only for plain navigation; a POST body always goes to
    // doc.htmlAppend with the URL.
    if (cache != null && this.documentBase != null && postData == null) {
      LexCacheCell lexcell = cache.lookup(this.documentBase);
      if (lexcell != null) {
	doc.htmlAppend(lexcell, lexcell.getContentType(), lexcell.getLength());
	doc.recordRef(this.documentBase);
	return;
      }
    }
    doc.htmlAppend(this.documentBase, postData);
  }

  void htmlWait(boolean on) {
    if(doc != null) {
      doc.htmlWait(on);
    }
  }

  void htmlInterrupt() {
    if(doc != null) {
      doc.htmlInterrupt();
    }
  }

  void printDoc(PrintJob printJob) {
    // Printing and scrolling work only on leaves; for framesets the getters below return a zero
    // point or size.
    if (!frameset) doc.printDoc(printJob);
  }

  void setScrollPosition(int x,int y) {
    if (!frameset) doc.setScrollPosition(x,y);
  }

  Point getScrollPosition() {
    if (!frameset) return(doc.getScrollPosition());
    else           return(new Point(0, 0));
  }

  Dimension getDocumentSize() {
    if(!frameset) return(doc.getDocumentSize());
	else          return(new Dimension(0,0));
  }

  Dimension getViewportSize() {
    if(!frameset) return(doc.getViewportSize());
     else          return(new Dimension(0,0));
  }

  /**
   * The new frameset is named from the counter of the innermost open frameset, or of this node,
   * and is only pushed; endFrameset attaches it.
   */
  void setFrameset(int[] colWidths, int[] colUnits,
			    int[] rowHeights, int[] rowUnits) {
    FrameInfo current = this;
    if(!frameStack.empty()) {
      current = (FrameInfo)frameStack.peek();
    }
    FrameInfo frame = new FrameInfo(document, nextFrameName(current),
				    colWidths, colUnits,
				    rowHeights, rowUnits);
    frameStack.push(frame);
  }

  void endFrameset() {
    if(frameStack.empty()) return;
    FrameInfo current = (FrameInfo)frameStack.pop();
    // A nested frameset joins its enclosing one through addChild. The outermost becomes this
    // node's sole child: this node clears any old children, and its own DocumentFrame is removed
    // from the container, revalidated away and then stopped.
    if(!frameStack.empty()) {
      ((FrameInfo)frameStack.peek()).addChild(current);
    } else {
      if(frameset) clearContent();
      frameset = true;
      children.addElement(current);
      if(this.doc != null) {
	document.remove(this.doc);
	DocumentFrame olddoc = this.doc;
	this.doc = null;
	document.validate();
	olddoc.stopDocument();
      }
    }
  }

  void addFrame(String href, String fname, 
		int mwidth, int mheight, int scrolling) {
    FrameInfo current = this;
    if(!frameStack.empty()) {
      current = (FrameInfo)frameStack.peek();
    }
    try {
      // Negative scrolling becomes 0. If one margin is given, the other defaults to 0: for
      // example, 5 and -1 give 5 and 0. If both are negative they stay negative, and the leaf
      // keeps its 10-pixel defaults.
      if(scrolling < 0) scrolling = 0;
      if(mwidth >=0 || mheight >= 0) {
	if(mwidth < 0) mwidth = 0;
	if(mheight < 0) mheight = 0;
      }
      // href is resolved against this node's base, not the frameset's; a malformed href drops the
      // frame with no error.
      URL url = new URL(getDocumentBase(), href);
      if(fname == null) {
		fname = nextFrameName(current);
      }
      current.addChild(new FrameInfo(document, url.toString(),
				     fname, null,
				     mwidth, mheight, scrolling));
    } catch(MalformedURLException e) { }
  }

  /**
   * Leaves ignore children, and a frameset accepts at most columns × rows of them: a 2×3 grid
   * keeps 6, and a seventh is dropped.
   */
  private void addChild(FrameInfo child) {
    if(!frameset) return;
    if(children.size() < (colWidths.length*rowHeights.length)) {
      children.addElement(child);
    }
  }

  /**
   * Works recursively: framesets clear every subtree and drop their children, while leaves stop
   * their document and remove its frame from the container.
   */
  private void clearContent() {
    if(frameset) {
      int count = children.size();
      for(int i = 0; i < count; i++) {
		((FrameInfo)children.elementAt(i)).clearContent();
      }
      children = new Vector();
    } else if(doc != null) {
      doc.stopDocument();
      document.remove(doc);
      doc = null;
    }
    childCount = 0;
  }

  void doLayout(int x, int y, int width, int height) {
    if(frameset) {
      layoutFrames(x, y, width, height);
    } else {
      if(doc != null) doc.setBounds(x, y, width, height);
    }
  }

  // units: 1 = percent, 2 = relative share (*), anything else = pixels
  private void layoutFrames(int x, int y, int width, int height) {
    // Percent and pixel columns take their share first and are subtracted from wavail. Relative
    // columns then split what remains by their shares. For example, width 500 with 100px, 20%, 1*
    // and 3* gives 100, 100, and then 75 and 225 from the remaining 300.
    int[] widthes = new int[colWidths.length];
    int[] heights = new int[rowHeights.length];
    int wavail = width;
    int wshares = 0;
    int w, h;
    for(int i = 0; i < colWidths.length; i++) {
		if(colUnits[i] == 1) {
			w = (colWidths[i]*width)/100;
			wavail -= w;
			widthes[i] = w;
		} else if(colUnits[i] == 2) {
			wshares += colWidths[i];
			widthes[i] = 0;
		} else {
	  		wavail -= colWidths[i];
	  		widthes[i] = colWidths[i];
		}
    }
    if(wavail > 0 && wshares > 0) {
      for(int i = 0; i < colWidths.length; i++) {
		if(colUnits[i] == 2) {
	  		widthes[i] = (wavail*colWidths[i])/wshares;
		}
      }
    } else if(wavail != 0) {
      // Without shares or spare room, all widths are scaled to fill the width. For example, width
      // 400 with 50%, 50% and 100px gives 200, 200, 100 and a wavail of -100; each then changes by
      // -100·w/500, giving 160, 160, 80.
      for(int i = 0; i < colWidths.length; i++) {
		widthes[i] += (wavail * widthes[i])/(width - wavail);
      }
    }
    // Row heights follow the same rules as the column widths above.
    int havail = height;
    int hshares = 0;
    for(int i = 0; i < rowHeights.length; i++) {
		if(rowUnits[i] == 1) {
	  		h = (rowHeights[i]*height)/100;
	  		havail -= h;
	  		heights[i] = h;
		} else if(rowUnits[i] == 2) {
	  		hshares += rowHeights[i];
	  		heights[i] = 0;
		} else {
	  		havail -= rowHeights[i];
	  		heights[i] = rowHeights[i];
		}
    }
    if(havail > 0 && hshares > 0) {
      for(int i = 0; i < rowHeights.length; i++) {
		if(rowUnits[i] == 2) {
	  		heights[i] = (havail*rowHeights[i])/hshares;
		}
      }
    } else if(havail != 0) {
      for(int i = 0; i < rowHeights.length; i++) {
		heights[i] += (havail * heights[i])/(height - havail);
      }
    }
    int count = children.size();
    int px = x;
    int py = y;    
    // Children fill cells row by row, left to right, and wrap when c reaches the column count;
    // with fewer children, the remaining cells stay empty.
    for(int r = 0, c = 0, index = 0; index < count; index++) {
      FrameInfo child = (FrameInfo)children.elementAt(index);
      child.doLayout(px, py, widthes[c], heights[r]);
      px += widthes[c];
      c++;
      if(c >= widthes.length) {
	px = x;
		c = 0;
		py += heights[r];
		r++;
      }
    }
  }

  int search(int lastFind, String pattern) {
    // A frameset has no text, so search gives -1 and the selected text is "".
    if(frameset) return(-1);
    return(doc.search(lastFind, pattern));
  }

  String getSelectedText() {
    if(frameset) return("");
    return(doc.getSelectedText());
  }

  String getParsingProgress() {
    return(parsingProgress);
  }
  void updateStatus(int progress, int total) {
    // The string has the form "progress total name"; for example, 40 of 100 in "_top" gives "40
    // 100 _top".
    parsingProgress = progress + " " + total + " " + name;
    document.firePropertyChange("parsingProgress", null,
				parsingProgress);
  }

  void sendLinkEvent(int type, String href, String target,
							String formdata, MouseEvent mouseEvent) {
    // "_self" maps to this frame's name. href is resolved against the base, and a malformed href
    // is sent as given.
    if(target.equals("_self")) target = this.name;
    try {
      href = new URL(this.documentBase, href).toString();
    } catch(MalformedURLException e) { }
    MouseOverLinkEvent event =
      new MouseOverLinkEvent(type, href, target,
							 formdata, mouseEvent);
    document.dispatchLinkEvent(event);
  }

  void fireScrollPosition() {
    // The scroll change is announced only when the Document's current frame has this node's name.
    if(document.getCurrentFrame().equals(this.name)) {
      document.firePropertyChange("scrollPosition", null,
								  getScrollPosition());
    }
  }

  void showStatus(String status) {
    document.setStatusString(status);
  }

  void processEvent(AWTEvent event) {
    document.processEvent(event);
  }

  URL getContext() {
    return (previousBase);
  }

  int getMarginWidth() {
    return(marginWidth);
  }
  int getMarginHeight() {
    return(marginHeight);
  }

  private String nextFrameName(FrameInfo current) {
    // Names are the parent's name, '#', and the parent's counter; for example, "_top#0" and then
    // "_top#1". Only the counter of current advances.
    String fname = current.getName()+"#"+current.childCount;
    current.childCount++;
    return(fname);
  }
}
