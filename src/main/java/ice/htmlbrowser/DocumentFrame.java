package ice.htmlbrowser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.Reader;
import java.net.URL;

//
// DocumentFrame is the html document plus any scroll bars or other 
// parts associated with an IFRAME or document frame.
//
class DocumentFrame extends Panel implements AdjustmentListener,
						       KeyListener,
						       MouseListener,
						       FocusListener {
    private boolean printing = false;
    private boolean stopPrinting = false;
    private Dimension printSize;
    private boolean needsRepaint = false;
    private boolean layoutDone = false;
    private int throttle;                 // for throttling scrollbars

    private int scrollMode = 0;
    private Point pendingScroll;          // request to jump in doc
    private URL pendingUrl;               // request to jump in doc

    private FrameInfo info;
    private DocContainer doc;
    private ScrollPane scrollPane;
    private Scrollbar horizontalBar;
    private Scrollbar verticalBar;

    /**
     * Bit 1 of Document.scrollMode selects a ScrollPane host; otherwise the document sits bare with its
     * own bars. Mode 0 shows bars as needed, 1 always, 2 never.
     */
    DocumentFrame(FrameInfo fi, int mode) {
	// Screen flag 4 overrides the scroll mode
	if ((Document.scrollMode & Document.SCROLL_CUSTOM_CONTROLS) != 0) {
	    mode = 2;
	}

	info = fi;
	scrollMode = mode;
        setLayout(new BorderLayout());
        if ((Document.scrollMode & Document.SCROLL_SCROLLPANE) != 0) {
	    int smode = ScrollPane.SCROLLBARS_AS_NEEDED;
	    if (mode == 1) {
		smode = ScrollPane.SCROLLBARS_ALWAYS;
	    } else if (mode == 2) {
		smode = ScrollPane.SCROLLBARS_NEVER;
	    }
	    scrollPane = new ScrollPane(smode);
	} else {
	    scrollPane = null;
	}
        doc = new DocContainer(fi, this);

	if (scrollPane == null) {
	    add("Center", doc);
	    // When Document.pjavaMode is set, no bars are installed, so horizontalBar stays null and
	    // setScrollPosition passes positions straight to doc.scrollTo.
	    if (!Document.pjavaMode) {
		installHorizontalBar(new Scrollbar(Scrollbar.HORIZONTAL));
		installVerticalBar(new Scrollbar(Scrollbar.VERTICAL));
	    }
	} else {
	    scrollPane.add(doc);
	    add("Center", scrollPane);
	}
        // Listening on both this panel and doc delivers keys and focus whichever of the two holds
        // focus.
        addKeyListener(this);
	addFocusListener(this);
        doc.addKeyListener(this);
        doc.addFocusListener(this);
        doc.addMouseListener(this);
    }

    // ------------- Methods for display/access --------------------------

    boolean hasScrollPane() {
	if (scrollPane == null) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * In mode 0 the vertical bar is shown again, with a re-layout, before both bars are zeroed
     * (setLayoutReady hides it again only in that mode). verticalBar is taken to be non-null
     * whenever horizontalBar is, since both are installed together.
     */
    void clearDocument() {
	doc.create();

	if (scrollPane != null) {
	    scrollPane.setScrollPosition(0,0);
	} else if (horizontalBar != null) {
	    if (scrollMode == 0 && !verticalBar.isVisible()) {
		verticalBar.setVisible(true);
		doLayout();
		layoutDone = true;    // no document layout answers this one, so htmlWait must not wait
	    }
	    horizontalBar.setValue(0);
	    verticalBar.setValue(0);
	}
    }

    void stopDocument() {
	doc.destroy();
	// A stopped document is laid out no more (a frameset drops it), so htmlWait must not wait.
	layoutDone = true;
    }


    /**
     * This polls every 100 ms, so a notifyAll sent before wait() is entered cannot block it for
     * good. Interrupts are swallowed and the loop runs until setLayoutReady sets layoutDone. It is
     * skipped when Document.frontierMode is set.
     */
    void htmlWait(boolean fullWait) {
	doc.htmlWait(fullWait);
	if (fullWait && !Document.frontierMode) {
	    // Wait until the layout is done
	    while (!isLayoutDone()) {
		synchronized (this) {
		    try {
			wait(100);
		    } catch (InterruptedException ex) {
		    }
		}
	    }
	}
    }

    void htmlInterrupt() {
	doc.htmlInterrupt();
    }

    void htmlAppend(Reader chars, String type, int length) {
	doc.parse(chars, type, length);
    }

    void htmlAppend(URL url, String postData) {
	doc.load(url,postData);
	recordRef(url);
    }

    void recordRef(URL url) {
	// Only URLs with a fragment are kept; setLayoutReady scrolls to them and then clears them.
	if (url != null && url.getRef() != null) {
	    pendingUrl = url;
	}
    }

    void restoreScrollPosition(Point pos) {
	pendingScroll = pos;
    }

    // false: no load follows (a move within the same document), so the pending ref or scroll
    // position is applied to the page already laid out.
    void setLoading(boolean loading) {
	if (!loading) {
	    setLayoutReady(true);
	}
    }

    private void installHorizontalBar(Scrollbar bar) {
        int width = getSize().width;
        // Before the panel is sized, getSize() is 0, and the clamp keeps the bar's range from
        // being empty.
        if (width < 1) {
            width = 1;
        }
	bar.setMaximum(width);
	bar.setVisibleAmount(width);
        bar.setMinimum(0);
        bar.setValue(0);
        bar.setUnitIncrement(20);
	bar.addAdjustmentListener(this);
	// When replacing a bar, doc.scrollTo gets the old bar's value before that bar is removed.
	if (horizontalBar != null) {
	    int oldValue = horizontalBar.getValue();
	    remove(horizontalBar);
	    if (verticalBar != null) {
		doc.scrollTo(
		    oldValue, verticalBar.getValue()
		);
	    }
	}
	horizontalBar = bar;
	add("South", horizontalBar);
	// Only mode 1 starts with this bar shown; in mode 0 setLayoutReady shows it once the document
	// is wider than the view.
	if (scrollMode != 1) {
	    horizontalBar.setVisible(false);
	}
    }

    private void installVerticalBar(Scrollbar bar) {
        int height = getSize().height;
        if (height < 1) {
            height = 1;
        }
        bar.setMaximum(height);
	bar.setVisibleAmount(height);
        bar.setMinimum(0);
        bar.setValue(0);
        bar.setUnitIncrement(20);
	bar.addAdjustmentListener(this);
	if (verticalBar != null) {
	    int oldValue = verticalBar.getValue();
	    remove(verticalBar);
	    if (horizontalBar != null) {
		doc.scrollTo(
		    horizontalBar.getValue(), oldValue
		);
	    }
	}
	verticalBar = bar;
	add("East", verticalBar);
	// The vertical bar is hidden only in mode 2, so mode 0 starts with it visible.
	if (scrollMode == 2) {
	    verticalBar.setVisible(false);
	}
    }


    // ------------ Methods for printing ------------------------------

    void printDoc(PrintJob pJob) {
	if (pJob == null) {
	    return;
	}
	PrintDialog pDialog = new PrintDialog(this, pJob);
	pDialog.show();
	// pJob.end() runs once show() returns. A null job is ignored.
	pJob.end();
    }

    void stopPrinting() {
	stopPrinting = true;
    }

    /**
     * For each page, call the page printing routine.
     */
    void printPages(PrintJob pJob, Label progressLabel) {

	// Wait for doc to layout
	htmlWait(true);

	Point at = doc.getScrollPosition();
	printSize = pJob.getPageDimension();
	// These are page margins, e.g. a 612x792 page gives 572x732.
	printSize.width -= 40;
	printSize.height -= 60;
	int header = 0;
	if (File.separatorChar == '/') {
	    // On '/' separator systems each page break is 40 px shorter still, e.g. 732 - 40 = 692.
	    header = -40;
	}
	stopPrinting = false;
	// printing must be set before doLayout, so setLayoutReady, requestLayout and setContentSize
	// take their print branches.
	printing = true;
	// Clearing layoutDone makes the htmlWait below wait for this new layout.
	layoutDone = false;
	doc.doLayout();

	try {
	    htmlWait(true);
	    doc.updateComponentLocations();  
	    // An interrupt only cuts this pause short; printing continues.
	    Thread.sleep(500);
	} catch (InterruptedException ex) {
	}

	// Get the children of the document, if any
	Component[] children = doc.getComponents();

	// Determine page boundaries
	Dimension size = getDocumentSize();
	Rectangle pageBb = new Rectangle(printSize);
	int pageNo = 1;
	int y = 0;
	// stopPrinting may be set from another thread through stopPrinting().
	while (y < size.height && !stopPrinting) {
	    // Each page ends at the position doc.findPageBreak returns for the available height.
	    int yNext = doc.findPageBreak(y, printSize.height + header);
	    Graphics g = pJob.getGraphics();
	    pageBb.height = yNext - y;
	    g.setClip(pageBb);
	    // Shifting up by y puts this page's slice at the top of the clip; 10 px is the left
	    // offset.
	    g.translate(10 + at.x, -y + at.y);
	    progressLabel.setText("Printing page " + pageNo);
	    doc.print(g);

	    // Print any child components
	    for (int child=0; child<children.length; child++) {

		// Set graphic to child's location and size
		Component component = children[child];
		// Each child is printed into a sub-graphics at its own bounds, over the page.
		Graphics subGraphics =
		    g.create(
			component.getLocation().x,
			component.getLocation().y,
			component.getSize().width,
			component.getSize().height
		    );
		component.printAll(subGraphics);
		subGraphics.dispose();
	    }
	    g.dispose();
	    y = yNext;
	    pageNo++;
	}
	// printing is cleared before doLayout, so the closing layout is a normal screen layout.
	printing = false;
	doc.doLayout();
	progressLabel.setText("Printing completed");
    }

    // ------------ Methods from listeners ------------------------------

    // Scroll bars -------------------------------------------------
    synchronized public void adjustmentValueChanged(AdjustmentEvent evt) {
        // Ignored while printing. verticalBar is non-null whenever horizontalBar is.
        if (!printing && horizontalBar != null) {
	    doc.scrollTo(
		horizontalBar.getValue(),
		verticalBar.getValue()
	    );
	}
    }

    // Mouse events ------------------------------------------------
    public void mouseReleased(MouseEvent evt) {
    }
    public void mousePressed(MouseEvent evt) {
        requestFocus();     // to catch keyboard events
    }
    public void mouseClicked(MouseEvent evt) {
    }
    public void mouseEntered(MouseEvent evt) {
    }
    public void mouseExited(MouseEvent evt) {
    }

    // Keyboard ----------------------------------------------------
    public void keyTyped(KeyEvent e) {
    }
    public void keyReleased(KeyEvent e) {
    }
    /**
     * Space and Page Down move one viewport height; arrows move 20 px. In bar mode the bars' range
     * bounds the result.
     */
    public void keyPressed(KeyEvent e) {
	int code = e.getKeyCode();
	Point scrollPos = getScrollPosition();
	switch(code) {
	    case KeyEvent.VK_SPACE:
	    case KeyEvent.VK_PAGE_DOWN:
		setScrollPosition(
		    scrollPos.x,
		    scrollPos.y + getViewportSize().height
		);
		break;
	    case KeyEvent.VK_PAGE_UP:
		setScrollPosition(
		    scrollPos.x,
		    scrollPos.y - getViewportSize().height
		);
		break;
	    case KeyEvent.VK_RIGHT:
		setScrollPosition(
		    scrollPos.x + 20,
		    scrollPos.y
		);
		break;
	    case KeyEvent.VK_LEFT:
		setScrollPosition(
		    scrollPos.x - 20,
		    scrollPos.y
		);
		break;
	    case KeyEvent.VK_DOWN:
		setScrollPosition(
		    scrollPos.x,
		    scrollPos.y + 20
		);
		break;
	    case KeyEvent.VK_UP:
		setScrollPosition(
		    scrollPos.x,
		    scrollPos.y - 20
		);
		break;
	    case KeyEvent.VK_C:
	    // Both keys only copy the selection. The StringSelection is its own clipboard owner.
	    case KeyEvent.VK_X:			// CTRL-C and CTRL-X        
		if (e.isControlDown()) {
		    Toolkit tk = Toolkit.getDefaultToolkit();
		    Clipboard board = tk.getSystemClipboard();
		    String sel = getSelectedText(); 
		    StringSelection selection = 
			new StringSelection(sel);       
		    board.setContents(selection, selection);
		}
	}
    }

    // Focus events ------------------------------------------------
    public void focusGained(FocusEvent e) {
	// Document.sharedFrameInfo is static, so the most recently focused frame wins.
	Document.sharedFrameInfo = info;
    }
    public void focusLost(FocusEvent e) {
    }
    public boolean isFocusTraversable() {
        return true;
    }

    public void addNotify() {
        // Focus can only be requested once the peer exists, which is why this runs after
        // super.addNotify().
        super.addNotify();
        requestFocus();
    }

    public void doLayout() {
	// Clearing the flag makes htmlWait block until the next setLayoutReady completes.
	layoutDone = false;
	if (scrollPane != null) {
	    doc.invalidate();
	}
	super.doLayout();
    }

    boolean isLayoutDone() {
	return layoutDone;
    }

    //--------------------------------------------------------
    //        Public methods to manipulate the document
    //--------------------------------------------------------

    // ------------  Selection -------------
    int search(int lastFind, String pat) {
	return doc.search(lastFind, pat);
    }

    String getSelectedText() {
	return doc.getSelectedText();
    }

    // -------------------------------------------------------------------
    //   Get size of Frame
    // -------------------------------------------------------------------

    // Return the size of the DocumentArea (a larger or equal 
    // size than the viewport size).
    Dimension getDocumentSize() {
	return doc.getDocumentSize();
    }

    // Return the Component size
    Dimension getViewportSize() {
	if (scrollPane != null) {
	    return scrollPane.getViewportSize();
	} else if (printing) {
	    // The printSize object itself is returned, so callers must not modify it.
	    return printSize;
	} else {
	    return doc.getSize();
	}
    }

    // -------------------------------------------------------------------
    //   Get and set scroll positions
    // -------------------------------------------------------------------

    Point getScrollPosition() {
	if (scrollPane != null) {
	    return scrollPane.getScrollPosition();
	} else {
	    return doc.getScrollPosition();
	}
    }

    void setScrollPosition(int x, int y) {
	if (scrollPane == null) {
	    // Positions pass through the bars first, so doc.scrollTo receives values the bars have bounded.
	    if (horizontalBar != null) {
		horizontalBar.setValue(x);
		verticalBar.setValue(y);
		doc.scrollTo(
		    horizontalBar.getValue(), verticalBar.getValue()
		);
	    } else {
		doc.scrollTo(x, y);
	    }
	} else {
	    scrollPane.setScrollPosition(x, y);
	    info.fireScrollPosition();
	}
    }

    // -------------------------------------------------------------------
    //   Document layout
    // -------------------------------------------------------------------

    // Paint when okay. A layout pass follows, and htmlWait waits for its setLayoutReady.
    void requestLayout() {
	if (printing) {
	    return;
	}
	needsRepaint = true;
	layoutDone = false;
    }

    // Update the scroll bar min, max, viewport size etc.
    void setContentSize(int viewWidth, int docHeight) {
	if (printing) {
	    return;
	}

	// Only update the scroll bars once every 100 calls
	if (scrollPane != null) {
	    return;
	}
	// The full update runs on the first call and then every 101st call, because throttle counts
	// down from 100 to 0.
	if (throttle > 0) {
	    throttle--;
	    return;
	} else {
	    throttle = 100;
	}

	// Reset the scroll bars so they know the max and current
	// positions
	Dimension vis = getViewportSize();
	Point point = getScrollPosition();
	if (horizontalBar != null) {
	    horizontalBar.setValue(point.x);
	    horizontalBar.setBlockIncrement(vis.width);
	    horizontalBar.setVisibleAmount(vis.width);
	    horizontalBar.setMaximum(Math.max(viewWidth, 1));
	    verticalBar.setValue(point.y);
	    verticalBar.setBlockIncrement(vis.height);
	    verticalBar.setVisibleAmount(vis.height);
	    verticalBar.setMaximum(Math.max(docHeight, 1));
	}
	// Repaint waits until the document reaches the bottom of the view, e.g. scroll y 300 with view
	// height 400 needs docHeight of at least 700.
	if (docHeight >= point.y+vis.height && needsRepaint) {
	    needsRepaint = false;
	    doc.repaint();
	}
    }

    //  Layout method for auto layout.
    void setLayoutReady(boolean redo) {
	if (printing) {
	    // While printing, this only signals completion to htmlWait.
	    layoutDone = true;
	    return;
	}

	Dimension docSize = getDocumentSize();
	Dimension viewSize = getViewportSize();

	if (scrollPane != null) {
	    doc.setSize(docSize);
	    scrollPane.doLayout();
	    doc.updateComponentLocations();
	    
	    // Handle URL target on existing document
	    if (pendingScroll != null) {
		setScrollPosition(pendingScroll.x, pendingScroll.y);
		pendingScroll = null;
		pendingUrl = null;
	    }
	    if (pendingUrl != null) {
		Point pos;
		pos = doc.getAnchorPoint(pendingUrl);
		if (pos != null) {
		    setScrollPosition(pos.x, pos.y);
		}
		pendingUrl = null;
	    }
	    needsRepaint = false;
	    doc.repaint();
	    layoutDone = true;    // htmlWait returns in this mode too
	    return;
	}
	
	// Handle case where content fits in window
	boolean hChanged = false;
	boolean vChanged = false;
	// Only mode 0 toggles bars. Showing or hiding one bar changes the other axis of viewSize, e.g.
	// hiding a 16 px horizontal bar raises height 400 to 416. The vertical test uses that adjusted
	// height, but a vertical change does not revisit the horizontal test.
	if (scrollMode == 0 && horizontalBar != null) {
	    if (docSize.width <= viewSize.width) {
		if (horizontalBar.isVisible()) {
		    horizontalBar.setValue(0);
		    horizontalBar.setVisible(false);
		    viewSize.height += horizontalBar.getSize().height;
		    hChanged = true;
		}
	    } else {
		if (!horizontalBar.isVisible()) {
		    horizontalBar.setVisible(true);
		    viewSize.height -= horizontalBar.getSize().height;
		    hChanged = true;
		}
	    }
	    if (docSize.height <= viewSize.height) {
		if (verticalBar.isVisible()) {
		    verticalBar.setValue(0);
		    verticalBar.setVisible(false);
		    viewSize.width += verticalBar.getSize().width;
		    vChanged = true;
		}
	    } else {
		if (!verticalBar.isVisible()) {
		    verticalBar.setVisible(true);
		    viewSize.width -= verticalBar.getSize().width;
		    vChanged = true;
		}
	    }
	}

	// Reset the scroll bars so they know the max and current
	// positions. A maximum of 0 would make Scrollbar lower its minimum to -1 for good, so it is
	// kept at 1 or more, as installHorizontalBar does.
	if (horizontalBar != null) {
	    horizontalBar.setMaximum(Math.max(docSize.width, 1));
	    horizontalBar.setValue(getScrollPosition().x);
            horizontalBar.setBlockIncrement(viewSize.width);
	    horizontalBar.setVisibleAmount(viewSize.width);
	    verticalBar.setMaximum(Math.max(docSize.height, 1));
	    verticalBar.setValue(getScrollPosition().y);
            verticalBar.setBlockIncrement(viewSize.height);
	    verticalBar.setVisibleAmount(viewSize.height);
	}
	if (vChanged || hChanged) {
	    doLayout();
	    // The resized document is laid out for the width the bars leave. A new pass marks a
	    // repaint (requestLayout) and does the rest of this one when it is ready.
	    needsRepaint = false;
	    doc.validate();
	    if (needsRepaint) {
		return;
	    }
	}

	Point oldPos = getScrollPosition();
	Point newPos = new Point(oldPos);
	// After doLayout has resized the bars, the horizontal range is applied again.
	if (hChanged && horizontalBar != null && horizontalBar.isVisible()) {
	    horizontalBar.setValue(oldPos.x);
	    horizontalBar.setVisibleAmount(viewSize.width);
	    horizontalBar.setMaximum(docSize.width);
	    horizontalBar.setBlockIncrement(viewSize.width);
	}

	// Apply any pending jump in the document
	if (pendingScroll != null) {
	    // In bar mode, only the y of a pending jump is applied.
	    newPos.y = pendingScroll.y;
	    pendingScroll = null;
	    pendingUrl = null;
	}
	if (pendingUrl != null) {
	    Point pos;
	    pos = doc.getAnchorPoint(pendingUrl);
	    if (pos != null) {
		newPos.y = pos.y;
	    }
	    // pendingUrl is kept until a redo pass with a real width, so an anchor not yet laid out,
	    // or laid out before the window is shown, can still be found later.
	    if (redo && viewSize.width > 0) {
		pendingUrl = null;
	    }
	}

	// Reset the unit increments
	if (horizontalBar != null) {
	    horizontalBar.setUnitIncrement(20);
	    verticalBar.setUnitIncrement(20);
	}

	// Synchronize all scrolling
	if ((redo && needsRepaint) ||
	    (vChanged || hChanged) ||
	    oldPos.x != newPos.x || oldPos.y != newPos.y) {
	    if (horizontalBar != null) {
		horizontalBar.setValue(newPos.x);
		verticalBar.setValue(newPos.y);
		// The values are read back from the bars, so doc.jumpTo gets positions within their range.
		newPos.x = horizontalBar.getValue();
		newPos.y = verticalBar.getValue();
	    }
	    doc.jumpTo(newPos.x, newPos.y);
	    needsRepaint = false;
	}
	// jumpTo is skipped when the progressive repaint already ran, so the controls follow the
	// new layout here, as in the ScrollPane branch.
	doc.updateComponentLocations();
	if (needsRepaint) {
	    doc.repaint();
	    // Kept set: a layout pass still running (another thread's request) repaints when it ends.
	}

	// The flag is set under the lock, and notifyAll wakes htmlWait waiters.
	synchronized (this) {
	    layoutDone = true;
	    notifyAll();
	}
    }

    //  Check if the document is completely created.
    boolean isLoaded() {
	return doc.isStopped();
    }
}
