/*
 * Holds one HTML page as a singly linked chain of Box objects in an AWT Panel, hands layout and
 * painting to a VisDocument, and turns mouse input into text selection, link events and scrolling.
 * A Parser, fed directly by parse() or through a ProcessURL thread started by load(), appends
 * boxes through addBox(), and setCurrentTable() redirects them into nested tables while one is
 * open. setStopped() marks the end of loading and notifies both waitLock and visDoc, which is what
 * htmlWait() blocks on. The offsets scrollX and scrollY are shared by painting, component
 * placement and the mouse handlers, and search() and findPageBreak() keep a cached box between
 * calls. create() and destroy() bracket each use and are guarded so that repeating either does
 * nothing.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/*****************************************************************************
 ***  DocContainer:  A container for holding HTML page elements.
 *****************************************************************************/

class DocContainer extends Panel implements MouseListener, MouseMotionListener {
    /**
     * created and destroyed are always flipped together by create() and destroy(), so each of
     * those methods runs its body only once per create/destroy cycle.
     */
    private boolean created = false;
    private boolean destroyed = true;
    /**
     * Set to null when a scan runs off the end of the chain, which makes the next call start again
     * from firstBox.
     */
    private Box resumeBox;    // cached scan point for findPageBreak()
    /**
     * Its hashCode() is handed to the caller of search() as a token; the next search resumes after
     * this box only if the same token comes back.
     */
    private Box lastMatch;    // cached Box match for search()
    private ProcessURL urlLoader;    // new URL loading thread
    private Parser parser;    // HTML parsing thread
    private FontInfo fi;    // font info helper class

    private Image bgImage;    // background image
    /**
     * Set true only in imageUpdate() once all pixels have arrived and tileImage() returned an
     * image; painting uses bgImage only while this is true.
     */
    private boolean bgReady = false;    // is bgImage ready to use?
    /**
     * A contrasting pair chosen in setBackground() and returned as the selected text colour and
     * the selection colour.
     */
    private Color lightColor = Color.white;    // set by setBackgound()
    private Color darkColor = Color.black;

    private Box firstBox;    // first box in the document
    private Box lastBox;    // last box in the document
    /**
     * Counts only top-level boxes; boxes routed into the current table are not counted here.
     */
    private int boxCount;    // count of boxes in the document

    private Vector imageMaps;    // list of ImageMaps
    private MediaTracker tracker;    // image load tracker
    /**
     * Parallel to componentList: entry i of each holds a Box and the component placed at that
     * box's location.
     */
    private Vector componentBoxes;    // list of boxes for display components
    private Vector componentList;    // list of display components
    private Box hoverBox;    // box we are hovering over

    private VisDocument visDoc;    // visual layout code for all elements
    private DocumentFrame frame;    // browser display frame
    private FrameInfo info;    // current document info

    /**
     * Targets recorded by scrollTo() and applied by update(); scrollX and scrollY are the offsets
     * the screen currently shows.
     */
    private int newScrollX, newScrollY;    // scrolling adjustment vars
    private int scrollX, scrollY;
    /**
     * -10000 means no right-button drag is in progress; the first right-drag event replaces it
     * with the pointer position.
     */
    private int dragStartX = -10000;    // used by mouse drag scrolling
    private int dragStartY;    // used by mouse drag scrolling

    /**
     * Holds the enclosing table, which may be null, each time a nested table becomes current.
     */
    private Stack tableStack;    // stack of active tables
    private BoxTable currentTable;    // currently active table
    /**
     * Unlike lastBox, this is also updated when the box went into a table.
     */
    private Box lastAdded;    // last Box added to this container

    private Cursor handCursor;
    private Cursor defaultCursor;
    private Cursor waitCursor;
    private Cursor currentCursor;

    /**
     * True while no load is in progress; htmlWait() blocks until it becomes true.
     */
    private boolean stopped = false;    // is the HTML loader stopped
    private Object waitLock = new Object();// lock object for synchronizing loader thread

    //########## DocContainer Constructor
    DocContainer(FrameInfo info, DocumentFrame frame) {
        // No layout manager: embedded components are placed by hand in addComponent() and
        // updateComponentLocations().
        setLayout(null);

        this.info = info;
        this.frame = frame;
        fi = info.getFontInfo();

        handCursor = new Cursor(Cursor.HAND_CURSOR);
        defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        waitCursor = new Cursor(Cursor.WAIT_CURSOR);
        currentCursor = defaultCursor;

        addMouseListener(this);
        addMouseMotionListener(this);

        // Calling create() here leaves a new container with an empty document, a parser and a
        // layout engine, ready for parse() or load().
        create();
    }

    //*****************************************************************************
//*****************************************************************************
//************************************  Show and hide Methods
//*****************************************************************************
//*****************************************************************************

    //########## DocContainer.create()
    void create() {
        // Only runs from the destroyed state, so a second create() without destroy() keeps the
        // current document.
        if (!created && destroyed) {
            created = true;
            destroyed = false;

            // Clears the box chain and every cache so a destroyed container can be reused for a
            // new page.
            firstBox = null;
            lastBox = null;
            boxCount = 0;
            lastAdded = null;
            lastMatch = null;
            hoverBox = null;
            bgImage = null;
            bgReady = false;

            imageMaps = new Vector();
            tableStack = new Stack();
            currentTable = null;
            componentBoxes = new Vector();
            componentList = new Vector();
            // A new tracker per page, so htmlWait(true) does not wait on images of an earlier
            // page.
            tracker = new MediaTracker(this);
            scrollY = 0;
            scrollX = 0;
            newScrollY = 0;
            newScrollX = 0;

            // Both are rebuilt on every create(); setStopped() below notifies visDoc, so it must
            // come after this assignment.
            parser = new Parser(info, this);
            visDoc = new VisDocument(frame, info.getMarginWidth(), info.getMarginHeight());
            urlLoader = null;
            // No load is running yet; showItems is false, so no ActiveBox is shown.
            setStopped(true, false);
        }
    }

    //########## DocContainer.destroy()
    void destroy() {
        if (created && !destroyed) {
            created = false;
            destroyed = true;

            // The background is flushed only when it had finished loading.
            if (bgImage != null && bgReady) {
                bgReady = false;
                bgImage.flush();
            }
            // The loader thread is stopped before the layout engine and the parser, so it cannot
            // feed the parser new input meanwhile.
            if (urlLoader != null) {
                urlLoader.stop();
                urlLoader = null;
            }
            visDoc.stop();
            // Wakes any thread in htmlWait() so it returns instead of waiting on a torn-down
            // document.
            setStopped(true, false);

            parser.stop();
            // Walks only the top-level chain and asks each ActiveBox to hide.
            Box b = firstBox;
            while (b != null) {
                if (b instanceof ActiveBox) {
                    ((ActiveBox) b).activeHide();
                }
                b = b.getNext();
            }

            // Removes the AWT components added by addComponent(); the vectors that tracked them
            // are replaced on the next create().
            removeAll();
        }
    }
//*****************************************************************************
//*****************************************************************************
//************************************  Document Loading Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.htmlWait()
    void htmlWait(boolean fullWait) {
        // Re-checks the flag after every wake-up because notifyAll() also wakes waiters when
        // nothing changed. An interrupt is swallowed and the wait goes on. The flag is tested
        // under the lock setStopped() notifies with, so its notify cannot come before the wait.
        synchronized (waitLock) {
            while (!isStopped()) {
                try {
                    waitLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
        // With fullWait the caller also waits for every image registered through addToTracker(),
        // including the background image.
        if (fullWait) {
            try {
                tracker.waitForAll();    // wait for all images to load
            } catch (InterruptedException e) {
            }
        }
    }

    //********** DocContainer.parse()
    void parse(Reader in, String contentType, int length) {
        try {
            // Marking the load as running first makes a concurrent htmlWait() block until the
            // parser reports the end.
            setStopped(false, false);
            // Laid out before the parser starts: an empty document's ready signal then comes
            // before the layout the first box requests, which htmlWait() waits for.
            visDoc.invalidate();
            doLayout();
            // If reading fails, the load is marked stopped so waiters in htmlWait() are released.
            parser.parse(in, contentType, null, length);
        } catch (IOException e) {
            setStopped(true, false);
        }
    }

    //********** DocContainer.load()
    void load(URL url, String postData) {
        // stopped is cleared before the thread exists, so an htmlWait() right after load() blocks
        // until the load ends.
        setStopped(false, false);
        currentCursor = waitCursor;
        if (getCursor() != currentCursor) setCursor(currentCursor);
        // The thread is only started now if the panel is visible; otherwise addNotify() starts it
        // once the peer is created.
        urlLoader = new ProcessURL(info, this, parser, url, postData);
        if (isVisible()) {
            urlLoader.start();
        }
    }

    //********** DocContainer.htmlInterrupt()
    void htmlInterrupt() {
        // Stops input in order: loader thread, parser input, then the stopped flag that wakes
        // waiters, then every top-level ActiveBox.
        if (urlLoader != null) {
            urlLoader.stop();
            urlLoader = null;
        }

        parser.stopInput();
        setStopped(true, false);
        Box b = firstBox;
        while (b != null) {
            if (b instanceof ActiveBox) {
                ((ActiveBox) b).activeInterrupt();
            }
            b = b.getNext();
        }
    }

    //#### information methods
    //********** DocContainer.isStopped()
    boolean isStopped() {
        return stopped;
    }

//*****************************************************************************
//*****************************************************************************
//************************************  HTML Parsing Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.setStopped()
    void setStopped(boolean value, boolean showItems) {
        // Setting false only stores the flag; the wait cursor during loading is set by load()
        // itself.
        stopped = value;
        if (stopped) {
            currentCursor = defaultCursor;
            if (getCursor() != currentCursor) setCursor(currentCursor);
            // visDoc is also notified from addBox(); both notifications are made while holding the
            // object's own monitor, as wait/notify requires.
            synchronized (visDoc) {
                visDoc.notifyAll();
            }
            synchronized (waitLock) {
                waitLock.notifyAll();
            }
            // With showItems each top-level ActiveBox is told to show itself once loading ends.
            if (showItems) {
                Box b = firstBox;
                while (b != null) {
                    if (b instanceof ActiveBox) {
                        ((ActiveBox) b).activeShow();
                    }
                    b = b.getNext();
                }
            }
        }
    }

    //********** DocContainer.addNotify()
    public void addNotify() {
        super.addNotify();
        // Starts a loader that load() created while this panel was not yet displayed.
        if (urlLoader != null) urlLoader.start();
    }

    //********** DocContainer.setCurrentTable()
    void setCurrentTable(BoxTable table) {
        // Null closes the current table and restores the enclosing one. Example: opening A then
        // nested B pushes null then A; two nulls restore A and then null.
        if (table == null) {
            if (!tableStack.empty()) {
                currentTable = (BoxTable) tableStack.pop();
            } else currentTable = null;
        } else {
            // The outer table, or null at top level, is saved so the matching null call can
            // restore it.
            tableStack.push(currentTable);
            currentTable = table;
        }
    }

    //********** DocContainer.getCurrentTable()
    BoxTable getCurrentTable() {
        return currentTable;
    }

    //********** DocContainer.addBox()
    void addBox(Box b) {
        // While a table is open every box goes into that table, not into the top-level chain.
        if (currentTable != null) {
            currentTable.addBox(b);
        } else {
            // The first box triggers an immediate layout when visible; the layout run in parse()
            // precedes it.
            if (firstBox == null) {
                lastBox = b;
                firstBox = b;
                boxCount = 1;
                if (isVisible()) {
                    visDoc.invalidate();
                    doLayout();
                }
            } else {
                lastBox.setNext(b);
                lastBox = b;
                boxCount++;
                // Tests bit 8 of the count, so the layout engine is woken for every box while the
                // count is in 256–511, 768–1023 and so on; for example 256 and 300 notify, 512
                // does not.
                if ((boxCount & 0x00000100) == 0x00000100) {
                    synchronized (visDoc) {
                        visDoc.notifyAll();
                    }
                }
            }
        }
        // Recorded for both paths, so getLastBox() returns the most recent box even inside a
        // table.
        lastAdded = b;
    }

//*****************************************************************************
//*****************************************************************************
//************************************  Box Handling Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.getLastBox()
    Box getLastBox() {
        // Returns lastAdded rather than lastBox, which can be a box inside a table.
        return lastAdded;
    }

    //********** DocContainer.addComponent()
    void addComponent(Box b, Component c) {
        // A null component is ignored and nothing is recorded.
        if (c != null) {
            add(c);
            componentBoxes.addElement(b);
            componentList.addElement(c);
            Point bLoc = b.getLocation();
            // Box locations are in document coordinates; subtracting the scroll offsets gives the
            // position in the visible panel.
            c.setLocation(bLoc.x - scrollX, bLoc.y - scrollY);
        }
    }

    //********** DocContainer.createImageMap()
    ImageMap createImageMap(String name) {
        try {
            // The map is keyed by the document base plus "#name"; findImageMap() resolves its
            // argument against the same base, so a reference such as "#name" finds it.
            URL imgURL = new URL(getDocumentBase(), "#" + name);
            ImageMap imgMap = new ImageMap(imgURL);
            imageMaps.addElement(imgMap);
            return imgMap;
        } catch (MalformedURLException e) {
            // A URL that cannot be formed leaves no map registered.
            return null;
        }
    }
//*****************************************************************************
//*****************************************************************************
//************************************  Image and ImageMap Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.findImageMap()
    ImageMap findImageMap(String url) {
        URL urlInMap;
        try {
            urlInMap = new URL(getDocumentBase(), url);
        } catch (MalformedURLException e) {
            return null;
        }

        // Linear scan; if two maps share a URL, the first one created wins.
        int size = imageMaps.size();
        for (int i = 0; i < size; i++) {
            ImageMap imgMap = (ImageMap) imageMaps.elementAt(i);
            if (urlInMap.equals(imgMap.getURL())) return imgMap;
        }
        return null;
    }

    //********** DocContainer.setBackgroundImage()
    void setBackgroundImage(String path) {
        try {
            URL url = new URL(getDocumentBase(), path);
            BrowserURLLoader loader = new BrowserURLLoader(url);
            bgImage = loader.getImage();
            bgReady = false;
            // Registering with the tracker makes htmlWait(true) wait for it; prepareImage() with
            // this panel as observer is what later drives imageUpdate().
            addToTracker(bgImage);
            prepareImage(bgImage, this);
        } catch (Exception e) {
            // Any failure leaves no background image, so paintBackground() fills with the
            // background colour.
            bgImage = null;
        }
    }

    //********** DocContainer.getBackgroundImage()
    Image getBackgroundImage() {
        return bgImage;
    }

    //********** DocContainer.addToTracker()
    void addToTracker(Image img) {
        // Every image shares tracker ID 0, so waitForAll() covers them all.
        tracker.addImage(img, 0);
    }
//*****************************************************************************
//*****************************************************************************
//************************************  Size and Layout Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.refresh()
    void refresh() {
        // The layout is invalidated first so doLayout() recomputes it from the current chain.
        visDoc.invalidate();
        doLayout();
    }

    //********** DocContainer.doLayout()
    public void doLayout() {
        super.doLayout();
        // The viewport width is passed for both width arguments of the layout.
        int pageWidth = frame.getViewportSize().width;
        visDoc.doLayout(firstBox, boxCount, pageWidth, pageWidth);
    }

    //********** DocContainer.getDocumentSize()
    Dimension getDocumentSize() {
        // A new Dimension is returned, so callers cannot change the size held by visDoc through
        // it.
        return new Dimension(visDoc.getSize());
    }

    //********** DocContainer.getDocumentBase()
    URL getDocumentBase() {
        return info.getDocumentBase();
    }

//*****************************************************************************
//*****************************************************************************
//************************************  Font and Color Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.getFont()
    Font getFont(int style) {
        return fi.fontAt(style);
    }

    //********** DocContainer.getFontMetrics()
    public FontMetrics getFontMetrics(int style) {
        return fi.getFontMetrics(style);
    }

    //********** DocContainer.getSelectedTextColor()
    Color getSelectedTextColor() {
        return lightColor;
    }

    //********** DocContainer.getSelectionColor()
    Color getSelectionColor() {
        return darkColor;
    }
//*****************************************************************************
//*****************************************************************************
//************************************  Scrolling Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.getAnchorPoint()
    Point getAnchorPoint(URL dest) {
        // Returns null when dest is another document or has no fragment, and (0,0) when the
        // fragment names no anchor.
        if (!dest.sameFile(getDocumentBase())) return null;

        String location = dest.getRef();
        if (location == null) return null;

        Box ptBox = null;
        Box b = firstBox;
        // Stops at the first top-level box whose findAnchor() returns a box.
        while (b != null && ptBox == null) {
            ptBox = b.findAnchor(location);
            b = b.getNext();
        }

        if (ptBox != null) return ptBox.getLocation();
        else return new Point(0, 0);
    }

    //********** DocContainer.updateComponentLocations()
    void updateComponentLocations() {
        // Moves every embedded component to its box location minus the current scroll offsets.
        int size = componentBoxes.size();
        for (int i = 0; i < size; i++) {
            Box b = (Box) componentBoxes.elementAt(i);
            Component c = (Component) componentList.elementAt(i);
            Point loc = b.getLocation();
            c.setLocation(loc.x - scrollX, loc.y - scrollY);
        }
    }

    //########## DocContainer.getScrollPosition()
    Point getScrollPosition() {
        return new Point(scrollX, scrollY);
    }

    //********** DocContainer.scrollTo()
    void scrollTo(int newX, int newY) {
        // scrollTo() defers the move to update(), which can shift existing pixels with copyArea.
        // jumpTo() applies it at once. Neither changes anything while frame.hasScrollPane() is true.
        if (frame.hasScrollPane()) return;

        // Only a real change is recorded; update() applies it on the next repaint.
        if (scrollX != newX || scrollY != newY) {
            newScrollX = newX;
            newScrollY = newY;
            repaint();
        }
    }

    //********** DocContainer.jumpTo()
    void jumpTo(int newX, int newY) {
        if (frame.hasScrollPane()) return;

        // Setting both the current and target offsets means update() finds nothing to copy and
        // paints the whole clip; components and scroll listeners are updated at once.
        scrollX = newX;
        newScrollX = newX;
        scrollY = newY;
        newScrollY = newY;
        repaint();
        updateComponentLocations();
        info.fireScrollPosition();
    }

//################################################################################
//################################  Painting and Display Methods
//################################################################################

    //################################################################################
    //********** DocContainer.update()
    public void update(Graphics g) {
        boolean scrolling = false;

        // With a ScrollPane the pane moves the whole panel, so it is painted at the unchanged
        // offsets.
        if (frame.hasScrollPane()) {
            paint(g);
            return;
        }

        int pageWidth = frame.getViewportSize().width;
        int pageHeight = frame.getViewportSize().height;

        // Only one axis is applied per call, vertical first. If both changed, scrollX keeps its
        // old value until the next update(), which is requested then.
        if (newScrollY != scrollY) {
            scrolling = true;
            if (newScrollY > scrollY) {
                // Example: scrollY 0, newScrollY 40, pageHeight 400 copies rows 40–399 up to 0–359
                // and clips painting to rows 360–399. A move of a full page or more copies nothing
                // and leaves the clip unchanged, so all is repainted.
                int height2copy = newScrollY - scrollY;
                if (height2copy < pageHeight) {
                    g.copyArea(0, height2copy, pageWidth, pageHeight - height2copy, 0, -height2copy);
                    g.setClip(new Rectangle(0, pageHeight - height2copy, pageWidth, height2copy));
                }
            } else {
                // Scrolling up copies rows down by the distance and clips painting to the newly
                // exposed strip at the top.
                int height2copy = scrollY - newScrollY;
                if (height2copy < pageHeight) {
                    g.copyArea(0, 0, pageWidth, pageHeight - height2copy, 0, height2copy);
                    g.setClip(new Rectangle(0, 0, pageWidth, height2copy));
                }
            }
            scrollY = newScrollY;
            // The horizontal change is left for the repaint requested here.
            if (newScrollX != scrollX) repaint();
        } else if (newScrollX != scrollX) {
            scrolling = true;
            if (newScrollX > scrollX) {
                // Same scheme as the vertical case, along x: content shifts left and only the
                // exposed strip on the right is painted.
                int width2copy = newScrollX - scrollX;
                if (width2copy < pageWidth) {
                    g.copyArea(width2copy, 0, pageWidth - width2copy, pageHeight, -width2copy, 0);
                    g.setClip(new Rectangle(pageWidth - width2copy, 0, width2copy, pageHeight));
                }
            } else {
                int width2copy = scrollX - newScrollX;
                if (width2copy < pageWidth) {
                    g.copyArea(0, 0, pageWidth - width2copy, pageHeight, width2copy, 0);
                    g.setClip(new Rectangle(0, 0, width2copy, pageHeight));
                }
            }
            scrollX = newScrollX;
        }

        // paint() honours the clip set above, so after a copy only the exposed strip is redrawn.
        paint(g);

        if (scrolling) {
            // Embedded components and scroll listeners are only updated when an offset changed.
            updateComponentLocations();
            info.fireScrollPosition();
        }
    }

    //********** DocContainer.paint()
    public void paint(Graphics g) {
        paintBackground(g);
        // The background goes first so the page content is drawn over it.
        visDoc.paint(g, scrollX, scrollY);
    }

    //################################################################################
    //********** DocContainer.paintBackground()
    private void paintBackground(Graphics g) {
        Rectangle clipBounds = g.getClipBounds();
        if (bgImage != null && bgReady) {
            int tileWidth = bgImage.getWidth(this);
            int tileHeight = bgImage.getHeight(this);
            // Aligns tiles to document coordinates. Example: scrollX 100, clip.x 0, tileWidth 64
            // gives (-100 % 64) = -36, so tiles start at -36, 28, 92, matching document x 64, 128,
            // 192.
            int offX = (-scrollX - clipBounds.x) % tileWidth + clipBounds.x;
            int offY = (-scrollY - clipBounds.y) % tileHeight + clipBounds.y;
            for (int yi = offY; yi < clipBounds.y + clipBounds.height; yi += tileHeight) {
                for (int xi = offX; xi < clipBounds.x + clipBounds.width; xi += tileWidth) {
                    // Drawing with the background colour fills any transparent pixels of the tile.
                    g.drawImage(bgImage, xi, yi, getBackground(), this);
                }
            }
        } else if (clipBounds != null) {
            // Filled, not cleared: clearRect on a print graphics gives black, not the page colour.
            g.setColor(getBackground());
            g.fillRect(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
        }
    }

    //########## DocContainer.imageUpdate()
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Only a fully loaded background image is acted on; it is replaced by a tiled copy and
        // becomes ready for painting.
        if ((img == bgImage) && ((infoflags & ImageObserver.ALLBITS) != 0)) {
            bgImage = tileImage(img);
            if (bgImage != null) bgReady = true;
            repaint();
        }
        // Returning false tells the image producer that no more updates are wanted once the image
        // is complete, aborted or failed.
        return (infoflags & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR)) != 0 ? false : true;
    }

    //********** DocContainer.tileImage()
    private Image tileImage(Image img) {
        int width = img.getWidth(null);
        int height = img.getHeight(null);

        // Unknown or empty sizes give no usable tile.
        if ((width <= 0) || (height <= 0)) return null;
        // Images more than 64 pixels in both directions are used as is; others are repeated into a
        // tile at least 64 pixels along each short side.
        if ((width > 64) && (height > 64)) return img;

        int reps_w = 1, reps_h = 1;
        // Example: width 16 gives 1 + 63/16 = 4 copies, 64 pixels; height 100 keeps 1 row, so the
        // tile is 64 by 100. A 64 by 64 image gives a one-copy tile.
        if (width < 64) reps_w = 1 + (63 / width);
        if (height < 64) reps_h = 1 + (63 / height);

        // A BufferedImage needs no peer: the first page may load before the window is shown.
        Image buffer = new java.awt.image.BufferedImage(reps_w * width, reps_h * height, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        Graphics g = buffer.getGraphics();
        for (int y = 0; y < reps_h; y++) {
            for (int x = 0; x < reps_w; x++) {
                g.drawImage(img, x * width, y * height, null);
            }
        }
        g.dispose();
        // The source pixels are released once they have been drawn into the tile.
        img.flush();

        return buffer;
    }

    //################################################################################
    //********** DocContainer.repaintBox()
    void repaintBox(Box b) {
        try {
            // Paints one box directly onto the screen instead of going through repaint().
            if (!isVisible()) return;
            Point loc = b.getLocation();
            Dimension siz = b.getSize();
            int x = loc.x - scrollX;
            int y = loc.y - scrollY;

            // Boxes starting right of or below the viewport are skipped; the next test skips boxes
            // wholly left of or above it.
            if (x >= frame.getViewportSize().width || y >= frame.getViewportSize().height) return;

            if (x + siz.width > 0 && y + siz.height > 0) {
                Graphics g = getGraphics();
                g.setClip(x, y, siz.width, siz.height);
                // The area under a word or over a tiled background is repainted first so an old
                // selection highlight does not remain.
                if (bgImage != null || b instanceof BoxWord)
                    paintBackground(g);    // erase old selection background
                // Translated so the box paints at its own origin.
                g.translate(x, y);
                b.paint(g);
                g.dispose();
            }
        } catch (NullPointerException e) {
        }    // ignore case where document is destroyed
    }

    //********** DocContainer.setBackground()
    public void setBackground(Color c) {
        super.setBackground(c);

        // Brightness is the largest channel; for example (100,150,50) gives 150, above 128, so
        // selection is drawn in black on this lighter background.
        int brightness = Math.max(c.getRed(), c.getGreen());
        brightness = Math.max(brightness, c.getBlue());
        if (brightness > 128) {
            lightColor = Color.white;
            darkColor = Color.black;
        } else {
            lightColor = Color.black;
            darkColor = Color.white;
        }
    }

//########## DocContainer.findPageBreak()
    int findPageBreak(int oldYpos, int pageHeight) {
        // oldYpos 0 starts a fresh run from firstBox; otherwise the scan resumes at the box where
        // the previous call stopped.
        if ((oldYpos == 0) || (resumeBox == null)) resumeBox = firstBox;
        Box b = resumeBox;
        int lastYpos = oldYpos;
        int bottomPos = -1;
        int lastXpos = -1;

        while (b != null) {
            Point bLoc = b.getLocation();
            Dimension bSize = b.getSize();
            // x moving back marks a new line, so the bottom of the finished line becomes the
            // candidate break.
            if (lastXpos > bLoc.x) {
                if (bottomPos > lastYpos) lastYpos = bottomPos;
                bottomPos = -1;
            }
            // bottomPos tracks the lowest box edge on the current line; the first line's bottom
            // becomes the candidate at once.
            if (bLoc.y + bSize.height > bottomPos || bottomPos < 0) {
                bottomPos = bLoc.y + bSize.height;
                if (lastYpos == oldYpos) lastYpos = bottomPos;
            }
            // Example: oldYpos 0, pageHeight 1000, lines ending at 400, 800 and 1100: at the first
            // box with bottom 1100 the candidate is 800, above 500, so the scan stops and returns
            // 800.
            if (bottomPos > oldYpos + pageHeight) {
                if (b instanceof BoxTable) {
                    // A table crossing the page end may offer a row top strictly inside the page,
                    // which is used as the break.
                    int bp = ((BoxTable) b).rowTopAt(oldYpos + pageHeight);
                    if (bp > oldYpos && bp < oldYpos + pageHeight) {
                        lastYpos = bp;
                        break;
                    }
                }
                // The scan stops only when the candidate is past half a page; otherwise it keeps
                // going so pages are not cut too short.
                if (lastYpos > oldYpos + (pageHeight / 2)) break;
            }
            lastXpos = bLoc.x;
            b = b.getNext();
        }
        // The box that ended the scan is where the next call resumes.
        resumeBox = b;
        // Past the end of the chain, or with a candidate outside the page, a full page height is
        // used.
        if (b == null || lastYpos < 0 || lastYpos > oldYpos + pageHeight) lastYpos = oldYpos + pageHeight;
        return lastYpos;
    }

//*****************************************************************************
//*****************************************************************************
//************************************  Selection and Searching Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.getSelectedText()
    String getSelectedText() {
        // Starts at the top of the document; collectText() skips unselected boxes until the
        // selection begins.
        return collectText(firstBox);
    }

    //********** DocContainer.collectText()
    static String collectText(Box b) {
        StringBuffer selectedText = new StringBuffer();
        boolean foundWord = false;
        boolean returnSent = false;
        int lastX = -1;

        // Collects text from the first run of boxes for which isSelected() is true and stops at the first
        // box after that run where it is false.
        while (b != null) {
            if (b instanceof BoxTable) {
                selectedText.append(((BoxTable) b).getSelectedText());
                // Text from a table counts as found if more than one character came back, so a
                // later unselected box ends the collection.
                if (selectedText.length() > 1) foundWord = true;
                returnSent = false;
            }
            if (b.isSelected()) {
                foundWord = true;
                // A newline is added when x moves back or at a line break, at most once between
                // words. A line break whose getLevel() is 2 adds a second one.
                if (!returnSent && (lastX > b.getLocation().x || (b instanceof BoxLineBreak))) {
                    selectedText.append("\n");
                    if ((b instanceof BoxLineBreak) && ((BoxLineBreak) b).getLevel() == 2)
                        selectedText.append("\n");
                    returnSent = true;
                }
                if (b instanceof BoxWord) {
                    selectedText.append(((BoxWord) b).getSelectedText());
                    returnSent = false;
                }
            } else if (foundWord) break;
            // lastX is updated for every box, selected or not, so the next x comparison is with
            // the box just before.
            lastX = b.getLocation().x;
            b = b.getNext();
        }
        return selectedText.toString();
    }

    //********** DocContainer.findMatch()
    static Box findMatch(Box b, String tokens[]) {
        // Returns the first word that starts a match, the first table whose own search() succeeds,
        // or null at the end of the chain.
        while (b != null) {
            if (b instanceof BoxWord) {
                if (matchWords((BoxWord) b, tokens)) return b;
            } else if (b instanceof BoxTable) {
                if (((BoxTable) b).search(tokens)) break;
            }
            b = b.getNext();
        }
        return b;
    }

    //********** DocContainer.matchWords()
    private static boolean matchWords(BoxWord w, String tokens[]) {
        // A single token matches anywhere inside one word. Several tokens must span consecutive
        // words: the first ends its word, the last starts its word, and the middle ones are whole
        // words.
        if (tokens.length == 1 && w.getSelectedText().trim().toLowerCase().indexOf(tokens[0]) >= 0)
            return true;

        for (int t = 0; t < tokens.length; t++) {
            // Recomputed each pass because w moves to the next word. Example: tokens new, york,
            // city match the words "renew", "york", "city,".
            String selected = w.getSelectedText().trim().toLowerCase();
            if (t == 0) {
                if (!selected.endsWith(tokens[t])) return false;
            } else if (t == tokens.length - 1) {
                if (!selected.startsWith(tokens[t])) return false;
            } else if (!selected.equals(tokens[t])) return false;

            // The last word may be followed by anything, such as a line break.
            if (t == tokens.length - 1) break;
            // A match cannot run past the chain or across a box that is not a word.
            if (w.getNext() == null) return false;
            else if (!(w.getNext() instanceof BoxWord)) return false;
            w = (BoxWord) w.getNext();
        }
        return true;
    }

    //********** DocContainer.search()
    int search(int lastfind, String searchText) {
        // Any old selection is cleared first so only the new match is highlighted.
        setMarked(false);

        StringTokenizer tok = new StringTokenizer(searchText);
        String tokens[] = new String[tok.countTokens()];

        int count;
        for (count = 0; tok.hasMoreTokens() && count < tokens.length; count++)
            tokens[count] = tok.nextToken().trim().toLowerCase();
        // Empty or all-whitespace search text gives -1.
        if (count < 1) return -1;

        // A missing or foreign token drops the cached match and searches from the top.
        if (lastfind <= 0 || lastMatch == null || lastMatch.hashCode() != lastfind) {
            lastfind = 0;
            lastMatch = null;
        }

        Box match = null;
        if (lastMatch != null) {
            match = lastMatch;
            // After a word match the search resumes at the next box; a table match is passed to
            // findMatch() again as it is.
            if (match instanceof BoxWord) match = match.getNext();
            match = findMatch(match, tokens);
        }
        // Nothing after the previous match wraps around to the start of the document.
        if (match == null) {
            match = findMatch(firstBox, tokens);
        }

        if (match != null) {
            lastMatch = match;
            Point mLoc = match.getLocation();
            if (match instanceof BoxWord) {
                // Selects as many consecutive boxes as there are tokens, starting at the match.
                for (int i = 0; i < tokens.length && match != null; i++) {
                    match.setSelected(true);
                    match = match.getNext();
                }
            } else if (match instanceof BoxTable) {
                // For a table, the scroll target comes from the table instead of the table's own
                // location.
                mLoc = ((BoxTable) match).getSearchPoint();
            }
            frame.setScrollPosition(mLoc.x, mLoc.y);
            // The hashCode is the token the caller passes back as lastfind to find the next
            // occurrence.
            return lastMatch.hashCode();
        } else return -1;
    }

    //********** DocContainer.setMarked()
    private void setMarked(boolean value) {
        Box b = firstBox;
        while (b != null) {
            b.setSelected(value);
            b = b.getNext();
        }
    }

//*****************************************************************************
//*****************************************************************************
//************************************  Event Handling Methods
//*****************************************************************************
//*****************************************************************************

    //********** DocContainer.processMouseEvent()
    public void processMouseEvent(MouseEvent e) {
        // Listeners registered on this panel get the event first, then it is forwarded to info.
        super.processMouseEvent(e);
        info.processEvent(e);
    }

    //********** DocContainer.processMouseMotionEvent()
    public void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        info.processEvent(e);
    }

    //********** DocContainer.mouseReleased()
    public void mouseReleased(MouseEvent e) {
        // A release that ends right-button panning does not count as a click on a link.
        if (dragStartX != -10000) {
            dragStartX = -10000;
            return;
        } // else we were making a selection

        // Viewport coordinates plus the scroll offsets give document coordinates for visDoc.
        int mx = e.getX() + scrollX, my = e.getY() + scrollY;
        Box b = visDoc.mouseClicked(mx, my);
        if (b != null && b.getLink() != null) {
            // Code 4 is sent to info.sendLinkEvent before code 1 for the link under the pointer.
            info.sendLinkEvent(4, b.getLink(), b.getLinkTargetFrame(), b.getOutputString(), e);
            info.sendLinkEvent(1, b.getLink(), b.getLinkTargetFrame(), b.getOutputString(), e);
        }
    }

    //********** DocContainer.mousePressed()
    public void mousePressed(MouseEvent e) {
        // A press with neither button 2 nor button 3 clears the selection; right or middle presses
        // keep it.
        if ((e.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) == 0) {
            setMarked(false);
        }
        dragStartX = -10000;
    }

    //########## DocContainer.mouseClicked()
    public void mouseClicked(MouseEvent e) {
    }

    //########## DocContainer.mouseEntered()
    public void mouseEntered(MouseEvent e) {
    }

    //########## DocContainer.mouseExited()
    public void mouseExited(MouseEvent e) {
    }

    //********** DocContainer.mouseMoved()
    public void mouseMoved(MouseEvent e) {
        // Converted to document coordinates before asking visDoc which box is under the pointer.
        int mx = e.getX() + scrollX, my = e.getY() + scrollY;
        Box b = visDoc.mouseMoved(mx, my);

        if (b != null && b.getLink() != null) {
            // Code 3 is sent only when the pointer reaches a different link box. Staying on a
            // BoxImage link sends code 2 when isLinkMap() is true.
            if (b != hoverBox) {
                hoverBox = b;
                if (getCursor() != handCursor) setCursor(handCursor);
                info.sendLinkEvent(3, b.getLink(), b.getLinkTargetFrame(), b.getOutputString(), e);
            } else if (b instanceof BoxImage) {
                if (((BoxImage) b).isLinkMap())
                    info.sendLinkEvent(2, b.getLink(), b.getLinkTargetFrame(), b.getOutputString(), e);
            }
        } else if (hoverBox != null) {
            // Leaving a link restores the current cursor and sends code 4 for the box that was
            // left.
            Box oldBox = hoverBox;
            if (getCursor() != currentCursor) setCursor(currentCursor);
            info.sendLinkEvent(4, oldBox.getLink(), oldBox.getLinkTargetFrame(), oldBox.getOutputString(), e);
            hoverBox = null;
        }
    }

    //********** DocContainer.mouseDragged()
    public void mouseDragged(MouseEvent e) {
        int x = e.getX();
        int y = e.getY();

        Point scroll = frame.getScrollPosition();
        Dimension frameSize = frame.getViewportSize();
        // In a ScrollPane this container is the whole document, so the event is in document
        // coordinates; the pan and the edge test below take viewport coordinates.
        if (frame.hasScrollPane()) {
            // Example: with the pane scrolled to y 300, an event at y 350 becomes 50 in the
            // viewport.
            x -= scroll.x;
            y -= scroll.y;
        }

        // The right button pans: moving the pointer 20 pixels right lowers the scroll x by 20, so
        // the page follows the pointer.
        if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
            if (dragStartX == -10000) {
                dragStartX = x;
                dragStartY = y;
            } else {
                frame.setScrollPosition(scroll.x - (x - dragStartX), scroll.y - (y - dragStartY));
                dragStartX = x;
                dragStartY = y;
            }
        } else if ((e.getModifiers() & InputEvent.BUTTON2_MASK) != 0) {
            return;
        } else {
            // Without button 2 or 3 the drag extends the selection, given in document coordinates.
            visDoc.mouseDragged(x + scroll.x, y + scroll.y);

            // Outside the viewport the page auto-scrolls by the overshoot: with width 500, x 530
            // scrolls right 30 and x -20 scrolls left 20.
            if (x < 0 || y < 0 || x > frameSize.width || y > frameSize.height) {
                if (x > frameSize.width) x -= frameSize.width;
                else if (x > 0) x = 0;

                if (y > frameSize.height) y -= frameSize.height;
                else if (y > 0) y = 0;

                frame.setScrollPosition(scroll.x + x, scroll.y + y);
            }
        }
    }
}
