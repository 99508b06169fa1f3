package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
* Performs the layout and painting of boxes.  Runs in own thread to allow
* formatting to occur in parallel to loading and displaying the document.
**/

class VisDocument implements Runnable {

    private int viewWidth;
    private int minWidth;
    private int boxCount;   /* how many boxes laid out so far */
    private int pendingMinWidth;
    private int pendingWidth;
    private Box rootBox;
    private Box pendingBox;
    private Vector controlPoints = new Vector();
    private Thread thread;
    private DocumentFrame owner;
    private int marginX, marginY;
    private Dimension size;
    private Dimension cachedSize;
    private boolean needsLayout = true;
    private boolean relayoutRequested = false;
    private boolean stopped = false;

        /* cached items to speed rapid repaints */
    private Box currentBox;

        /* position of mouse press, used to determine mouse drags */
    private int pressX = -1, pressY = -1;

        /* boxes that define endpoints of selected region */
    private Box startBox;
    private Box endBox;
    private boolean topLevelDrag = true; /* false while mouseDragged(x, y) delegates */

        /* Text is captured from left to right and drawn in runs.        */
        /* Underline, overline and strikethroughs are deferred, and made */
        /* contiguous if possible.                                       */
    private int textEnd, textX, textY;
    private boolean underline = false;
    private boolean overline = false;
    private boolean strike = false;
    private Font textFont;
    private Color textColor;
    private String text;

    
        /* create offscreen instance */
    VisDocument() {
        owner = null;
        size = new Dimension(0, 0);
        cachedSize = null;
    }


    /**
    * Creates an instance that performs layout in its own thread.
    * @param owner frame notified about layout progress
    * @param marginX horizontal margin
    * @param marginY vertical margin
    **/

    VisDocument(DocumentFrame owner, int marginX, int marginY) {
        this();
        this.marginX = marginX;
        this.marginY = marginY;
        this.owner = owner;
        thread = new Thread(this, "visdoc");
        thread.setPriority(Thread.NORM_PRIORITY);

            /* dispatch thread to run continuously */
        thread.start();
    }

    
    /**
    * Stops the layout thread and waits for it to finish.
    **/

    void stop() {
        if (thread != null) {
            // Set the flags before notifying, so the thread leaves a wait in run() or nextBox(). A
            // running pass also aborts without publishing its size.
            stopped = true;
            relayoutRequested = true;
            synchronized (this) {
                this.notify();
            }
            try {
                // Blocks until the current pass returns. Called from the layout thread itself,
                // join would wait forever.
                thread.join();
            } catch (Exception e) {
                System.out.println(e);
            }
            thread = null;
        }
    }


    /**
    * Hands the layout over to the layout thread if there is one, otherwise
    * performs it directly in the calling thread.
    * @param root first box of the document
    * @param count number of boxes
    * @param width  max visual space each row can occupy
    * @param minWidth minimum acceptable row width
    **/

    void doLayout(Box root, int count, int width, int minWidth) {
        // An empty document keeps the previous size and tells the owner that no layout is ready.
        if (count == 0) {
            if (owner != null) {
                owner.setLayoutReady(false);
            }
            return;
        }
        
            /* Return immediately if the number of boxes is unchanged,
               and the visible space is the same width. */
        if (width == this.viewWidth && count == boxCount && !needsLayout) {
            if (owner != null) {
                owner.setLayoutReady(false);
            }
            return;
        }

            /* If width is zero but the frame contains the same number of
               boxes, simply restore the cached size. */
        if (width == 0 && count == boxCount &&
                cachedSize != null && !needsLayout) {
            viewWidth = width;
            size = new Dimension(cachedSize);
            return;
        }

        // The pending values are taken over by run() only when a pass starts. A second request
        // before then overwrites the first, so only the latest one is laid out.
        pendingBox = root;
        pendingWidth = width;
        pendingMinWidth = minWidth;

        if (owner != null && thread != null) {
                /* Passes onto thread instance. */
            relayoutRequested = true;
            owner.requestLayout();
            synchronized(this) {
                this.notify();
            }
        } else {
            // Without a thread, for example offscreen, layout runs synchronously in the caller.
            rootBox = root;
            viewWidth = width;
            this.minWidth = minWidth;
            layoutBoxes();
        }
    }


    /**
    * Waits for layout requests and performs them until stopped.
    **/

    public void run() {
        while (!stopped) {
            // The flags are tested under the lock the notifiers take, so a notify cannot fall
            // between the test and the wait (here and in nextBox).
            synchronized(this) {
                while (!relayoutRequested && !stopped) {
                    try {
                        this.wait();
                    } catch (InterruptedException ie) {}
                }
            }
            // Copy the pending request and clear the flag before laying out. A request that
            // arrives during layoutBoxes sets the flag again, which aborts this pass and restarts
            // the loop with the newest values.
            rootBox = pendingBox;
            viewWidth = pendingWidth;
            minWidth = pendingMinWidth;
            relayoutRequested = false;
            // Marks the repaint again: an aborted pass may have spent it on boxes it no longer
            // places.
            owner.requestLayout();
            layoutBoxes();
        }
    }


    /**
    * Returns next box to be layed out.  Checks to see if source is still
    * supplying document boxes if the current box points to a null reference.
    * If all boxes have arrived, a null value is returned.
    * @param current currently layed out box
    **/

    private Box nextBox(Box current) {
        if (current.getNext() == null) {
            if (owner == null) {
                return null;
            }

            // Blocks until something calls notify on this object, as doLayout and stop do. After
            // waking, getNext is read again; if it is still null, layout ends with the boxes seen
            // so far.
            synchronized (this) {
                if (!owner.isLoaded() && !relayoutRequested && !stopped) {
                    try {
                        this.wait();
                    } catch (InterruptedException ie) {}
                }
            }
            return current.getNext();
        } else {
            return current.getNext();
        }
    }


    /**
    * Positions all boxes starting at the root box.
    **/

    private void layoutBoxes() {
        int align = Box.KIND_ALIGN_LEFT;
        int lineAscent = 0;
        int lineDescent = 0;
        int lineWidth = 0;
        // Starting at minWidth keeps the reported width from ever falling below the minimum.
        int maxWidth = minWidth;
        // Tracks the lowest bottom edge reached, floats included; it becomes the layout height.
        int bottom = marginY;
        int height = marginY;
        int marginLeft = 0;
        int floatLeft = 0;
        int floatRight = 0;
        int clearLeftY = 0;
        int clearRightY = 0;
        int newWidth;
        int xx;
        int type;
        int clearY;
        Box box = rootBox;
        Box lineStart = box;
        Box next = null;
        int bwidth = 0;
        Dimension dim;

        controlPoints.removeAllElements();
        boxCount = 0;

        while (box != null && !relayoutRequested && !stopped) {
            // Remember the last place the line may break. next is the first box after the break,
            // and bwidth is the width of the line before it. A box following a line break box at
            // the line start also counts as a candidate.
            if (lineStart != box && 
                    (box.isBreakPoint() || 
                    (next == null && lineStart instanceof BoxLineBreak))) {
                        /* present box is point at which line can be broken */
                next = box;
                bwidth = lineWidth;
            }

            // A float stops narrowing the line once height passes its bottom edge.
            if (height >= clearLeftY) {
                floatLeft = 0;
            }

            if (height >= clearRightY) {
                floatRight = 0;
            }

            // For example, viewWidth 600, floatLeft 100, floatRight 0, marginLeft 40 and marginX
            // 10 give 600-100-0-40-20 = 440.
            newWidth = viewWidth - floatLeft - floatRight - marginLeft -
                marginX * 2;

            // When floats leave no room, drop to the bottom of the taller float and use the full
            // width.
            if (newWidth <= 0 && (clearLeftY > height || clearRightY > height)) {
                    /* can't fit anything at present width, so go to bottom
                       of margin and try again */
                clearY = height;

                if (clearLeftY > clearY) {
                    clearY = clearLeftY;
                }

                if (clearRightY > clearY) {
                    clearY = clearRightY;
                }

                height = clearY;
                newWidth = viewWidth - marginLeft - marginX * 2;
                floatLeft = floatRight = 0;
            }

            // The flag tells the box whether it starts a line.
            box.layout(newWidth, lineStart == box);

            dim = box.getSize();
            type = box.getType();

            
            // Wrap only when the line already has content and a break candidate is known. Either
            // the box is a forced line break or it would overflow. Without a candidate, an
            // overlong box stays on the line and overflows.
            if (lineWidth > 0 && next != null &&   /* need to wrap text? */
                    (box instanceof BoxLineBreak ||
                    lineWidth + dim.width > newWidth)) {
                xx = floatLeft + marginLeft + marginX;

                // With center alignment, newWidth 440 and bwidth 300, the line shifts right by 70.
                if (bwidth < newWidth) {
                    if (align == Box.KIND_ALIGN_CENTER) {
                        xx += (newWidth - bwidth) / 2;
                    } else if (align == Box.KIND_ALIGN_RIGHT) {
                        xx += newWidth - bwidth;
                    }
                }

                for (Box b = lineStart; b != next && b != null; b = b.getNext()) {
                    // Floats are already placed and take no room on the line.
                    if (b.getType() == Box.KIND_FLOAT_LEFT || b.getType() == Box.KIND_FLOAT_RIGHT) {
                        continue;
                    }
                    // Share a baseline: the box top is the line top plus the line ascent minus the
                    // box's own ascent.
                    b.setLocation(xx, height + lineAscent - b.getBaseline());
                    xx += b.getSize().width;
                }

                height += lineDescent;

                if (height > bottom) {
                    bottom = height;
                }

                // Boxes after the break carry over, so the new line starts with their width
                // already counted.
                lineWidth -= bwidth;
                lineAscent = 0;
                lineDescent = 0;
                lineStart = next;

                    /* Layout start after the break.  This is required because
                       some boxes calculate their size differently if they're
                       positioned on a line's start point. */
                next.layout(newWidth, true);
                next = null;

                if (height >= clearLeftY) {
                    floatLeft = 0;
                }

                if (height >= clearRightY) {
                    floatRight = 0;
                }

                if (viewWidth - floatLeft - floatRight - marginLeft -
                        marginX * 2 <= 0 && 
                        (clearLeftY > height || clearRightY > height)) {
                    clearY = height;

                    if (clearLeftY > clearY) {
                        clearY = clearLeftY;
                    }

                    if (clearRightY > clearY) {
                        clearY = clearRightY;
                    }

                    height = clearY;
                    newWidth = viewWidth - marginLeft - marginX * 2;
                    floatRight = floatLeft = 0;
                }

                // Read the size again, because next may be this box, and its relayout as a line
                // start can change it.
                dim = box.getSize();
            }

            placed: {
                switch (type) {
                    case Box.KIND_ALIGN_LEFT:     /* alignment changes */
                    case Box.KIND_ALIGN_CENTER:
                    case Box.KIND_ALIGN_RIGHT:
                        align = type;
                        break;

                    case Box.KIND_FLOAT_LEFT:
                        box.setLocation(floatLeft + marginX, height);

                            /* if can fit it in space available, put it there */
                        if (dim.width < viewWidth - marginX * 2 - floatLeft) {
                            floatLeft += dim.width;
                            clearLeftY = Math.max(clearLeftY, height + dim.height);
                            bottom = Math.max(bottom, clearLeftY);
                        } else {
                            if (maxWidth < dim.width) {
                                maxWidth = dim.width;
                            }

                            height += dim.height;
                            if (bottom < height) {
                                bottom = height;
                            }
                        }

                        // A float at the line start restarts the line after it; in mid-line the
                        // boxes already on the line stay, and the wrap loop skips the float.
                        if (lineStart == box) {
                            lineStart = nextBox(box);
                            next = null;
                        }
                        addControlPoints(box, boxCount, height + dim.height);
                        // Skips the line height and width accounting below, so floats do not
                        // stretch the text line.
                        break placed;

                    case Box.KIND_FLOAT_RIGHT:
                        // A right float replaces floatRight instead of adding to it, unlike left
                        // floats.
                        if (dim.width  < viewWidth - marginX * 2) {
                            box.setLocation(viewWidth - dim.width - marginX, height);
                            floatRight = dim.width;
                            clearRightY = height + dim.height;
                            bottom = Math.max(bottom, clearRightY);
                        } else {
                            box.setLocation(marginX, height);

                            if (maxWidth < dim.width) {
                                maxWidth = dim.width;
                            }

                            height += dim.height;

                            if (bottom < height) {
                                bottom = height;
                            }
                        }

                        if (lineStart == box) {
                            lineStart = nextBox(box);
                            next = null;
                        }
                        addControlPoints(box, boxCount, height + dim.height);
                        break placed;

                    case Box.KIND_CLEAR_LEFT:
                        if (clearLeftY > height) {
                            height = clearLeftY;
                        }

                        break;

                    case Box.KIND_CLEAR_RIGHT:
                        if (clearRightY > height) {
                            height = clearRightY;
                        }

                        break;

                    case Box.KIND_CLEAR_ALL:
                        clearY = height;

                        if (clearLeftY > clearY) {
                            clearY = clearLeftY;
                        }

                        if (clearRightY > clearY) {
                            clearY = clearRightY;
                        }

                        height = clearY;
                        break;

                    case Box.KIND_INDENT:
                        // Each indent level is 40 pixels. The box is laid out again at the
                        // narrowed width.
                        marginLeft += 40;
                        box.layout(viewWidth - floatLeft - floatRight -
                            marginLeft - marginX * 2, lineStart == box);
                        dim = box.getSize();
                        break;

                    case Box.KIND_OUTDENT:
                        marginLeft -= 40;
                        box.layout(viewWidth - floatLeft - floatRight -
                            marginLeft - marginX * 2, lineStart == box);
                        dim = box.getSize();
                        break;

                    case Box.KIND_MARKER:
                        if (marginLeft > 0) {
                            // Right-aligns the box inside the indent and clamps it at marginX. For
                            // example, marginX 10, floatLeft 0, marginLeft 40 and width 25 give x
                            // = 25. When not indented, it flows as an ordinary box.
                            xx = marginX + floatLeft + marginLeft - dim.width;
                            if (xx < marginX) {
                                xx = marginX;
                            }

                            box.setLocation(xx, height);

                            if (lineStart == box) {
                                lineStart = nextBox(box);
                                next = null;
                            }
                            addControlPoints(box, boxCount, height + dim.height);
                            break placed;
                        }

                        break;

                    default:
                        break;
                }   /* end switch */

                // A clear widens the next line past the floats, so the break takes the full width
                // again and still pushes the next box onto a new line.
                if (type >= 6 && type <= 8) {
                    box.layout(viewWidth - marginLeft - marginX * 2, lineStart == box);
                    dim = box.getSize();
                }

                // lineAscent is the tallest ascent on the line, and lineDescent is the line's full
                // height measured from its top. A taller ascent pushes both down by the
                // difference. For example, with lineAscent 10 and lineDescent 14, a box of ascent
                // 16 and height 20 gives diff 6, so lineAscent becomes 16 and lineDescent becomes
                // 20; diff is then reset to 0 and plus the height stays 20.
                int diff = box.getBaseline() - lineAscent;

                if (diff > 0) {
                    lineAscent += diff;
                    lineDescent += diff;
                    diff = 0;
                }

                diff += dim.height;
                if (diff > lineDescent) {
                    lineDescent = diff;
                }

                lineWidth += dim.width;
                if (!(box instanceof BoxLineBreak)) {
                    diff = lineWidth + floatLeft + marginLeft + marginX * 2;
                
                    if (maxWidth < diff) {
                        maxWidth = diff;
                    }
                }

                // Reports progress. yield gives other threads a chance to paint the partial
                // layout.
                if (owner != null) {
                    owner.setContentSize(maxWidth, height);
                    Thread.yield();
                }

                addControlPoints(box, boxCount, height + dim.height);
            }

            box = nextBox(box);
            // Counts every visited box, floats included. boxAt and paint stop at this count, so
            // boxes not yet laid out are never hit or drawn.
            ++boxCount;
        }  /* end while loop */
        
        // Place the last unfinished line.
        if (lineWidth > 0) {
            newWidth = viewWidth - floatLeft - floatRight -
                marginLeft - marginX * 2;

            xx = floatLeft + marginLeft + marginX;

            if (lineWidth < newWidth) {
                if (align == Box.KIND_ALIGN_CENTER) {
                    xx += (newWidth - lineWidth) / 2;
                } else if (align == Box.KIND_ALIGN_RIGHT) {
                    xx += newWidth - lineWidth;
                }
            }

            for (Box b = lineStart; b != box; b = b.getNext()) {
                if (b.getType() == Box.KIND_FLOAT_LEFT || b.getType() == Box.KIND_FLOAT_RIGHT) {
                    continue;
                }
                b.setLocation(xx, height + lineAscent -
                    b.getBaseline());
                xx += b.getSize().width;
            }

            int span = height + lineDescent;
            if (span > bottom) {
                bottom = span;
            }
        }

        // An aborted pass publishes no size and leaves needsLayout set, so the restarted pass is
        // not skipped.
        if (relayoutRequested || stopped) {
            return;
        }

        size = new Dimension(maxWidth, bottom + marginY);

        if (viewWidth == 0) {
            cachedSize = new Dimension(size);
        }

        if (owner != null) {
            owner.setLayoutReady(true);
        }

        needsLayout = false;
    }

    /**
    * Forces the next layout to be performed.
    **/

    void invalidate() {
        needsLayout = true;
    }


    /** 
    * Returns the preferred size of the boxes starting at the supplied box.
    **/

    Dimension preferredSize(Box b) {
        // The width returned is the widest run between break points plus indent. The second value
        // accumulates per line between line breaks, plus indent.
        int nl = 0;
        int max = 0;
        int maxBelowMargin = 0;
        int bwidth = 0;
        int size = 0;

        for (; b != null; b = b.getNext()) {
            Dimension dim;

            if (b.getType() == Box.KIND_INDENT) {
                nl += 40;
            } else if (b.getType() == Box.KIND_OUTDENT) {
                nl -= 40;
            }

            if (b instanceof BoxLineBreak) {
                if (maxBelowMargin < (size + nl)) {
                    maxBelowMargin = size + nl;
                }

                size = 0;

                if (max < (bwidth + nl)) {
                    max = bwidth + nl;
                }

                bwidth = 0;

            } else {
                int boxWidth;

                if (b instanceof BoxTable) {
                    dim = ((BoxTable)b).calcSize();
                    size += dim.height;
                    boxWidth = dim.width;
                } else {
                        /* if non-positionable item, layout anyway to get
                           dimension */

                    b.layout(0, size == 0);
                    boxWidth = b.getSize().width;
                    size += boxWidth;
                }

                    /* if breakable point, check for biggest chunk relative
                       to current max. */
                if (b.isBreakPoint()) {
                    if (max < bwidth + nl) {
                        max = bwidth + nl;
                    }

                    // At a break point a new unbreakable run starts with this box.
                    bwidth = boxWidth;
                } else {
                    bwidth += boxWidth;
                }
            }
        }

        if (bwidth + nl > max) {
            max = bwidth + nl;
        }

        if (size + nl > maxBelowMargin) {
            maxBelowMargin = size + nl;
        }

        return new Dimension(max, maxBelowMargin);
    }

    /**
    * Returns a copy of the size computed by the last layout.
    **/

    synchronized Dimension getSize() {
        return new Dimension(size);
    }


    /**
    * Adds a control point for every 100 pixels up to the given bottom.
    **/

    private void addControlPoints(Box b, int index, int bottom) {
        // One control point per 100 pixels; entry k names the first box whose bottom passes k*100.
        // With no points yet, a bottom of 250 adds three entries, for 0, 100 and 200.
        int nextClickablePoint = controlPoints.size() * 100;

        while (bottom > nextClickablePoint) {
            controlPoints.addElement(new VisControlPoint(b, index));
            nextClickablePoint += 100;
        }

    }


    /**
    * Finds the box to start searching from for the given vertical position
    * and returns its index.
    **/

    private int findLine(int y) {
        Box start = rootBox;
        int n = 0;
        // y 250 selects entry 2. Positions outside the table start from rootBox.
        int ndx = y / 100;

        if (ndx >= 0 && ndx < controlPoints.size()) {
            VisControlPoint cp = (VisControlPoint)controlPoints.elementAt(ndx);
            start = cp.getBox();
            n = cp.getIndex();
        }

            /* skip boxes whose bottom does not exceed the row index */
        while (start != null && 
               (start.getLocation().y + start.getSize().height) <= ndx) {
            start = start.getNext();
            n++;
        }

            /* cache row for time since present search was costly */
        currentBox = start;

        return n;
    }


    /**
    * Returns the box at the given position.  Unless cellPrecise is set,
    * a nearby box is returned if none contains the position.
    **/

    private Box boxAt(int x, int y, int originY, boolean cellPrecise) {
        int ndx = findLine(y - originY);
        Box target = currentBox;
        Box found = null;       /* box containing the position */
        Box closest = null;     /* candidate box on the same row */
        Box lastBox = currentBox;
        boolean startOfRow = false;

        for (; target != null && ndx < boxCount && found == null;
                target = target.getNext(), ndx++) {
            Point pt = target.getLocation();
            Dimension dim = target.getSize();

            // A negative x marks a row start. Two such starts with no box on the row between them
            // end the scan.
            if (pt.x < 0) {
                if (startOfRow) {
                    break;
                }

                startOfRow = true;
            }

            if (y >= pt.y) {
                if (y < (pt.y + dim.height)) {
                    // Among boxes in the vertical band, keep the latest one whose left edge lies
                    // left of x.
                    if (closest == null || x > pt.x) {
                        closest = target;
                    }

                        /* if in box's bounds, definitely return with it */
                    if (x >= pt.x && x < (pt.x + dim.width)) {
                        found = target;
                    }
                }
                lastBox = target;
                startOfRow = false;
            }
        }

        if (found == null && !cellPrecise) {
            if (closest != null) {
                return closest;
            }
            return lastBox;
        }

        return found;
    }

    
    /**
    * Sets the given box as the anchor of the selection.
    **/

    void setAnchor(Box anchor) {
        Point pt = anchor.getLocation();
        // The +1 keeps the press point inside the anchor box.
        pressX = pt.x + 1;
        pressY = pt.y + 1;
        startBox = endBox = anchor;
    }


    Box mouseClicked(int x, int y) {
        return mouseClicked(x, y, 0);
    }


    Box mouseClicked(int x, int y, int originY) {
        if (pressX >= 0) {
            // A click counts only within 3 pixels of the press; a longer move was a drag, so null
            // is returned.
            if (Math.abs(pressX - x) < 3 && Math.abs(pressY - y) < 3) {
                pressX = -1;
            } else {
                pressX = -1;
                return null;
            }
        }

           /* find box at location, then pass event along to box */

        Box close = boxAt(x, y, originY, true);

        if (close != null) {
            Point pt = close.getLocation();
            return close.mouseClicked(x - pt.x, y - pt.y);
        } else {
            return null;
        }
    }


    Box mouseMoved(int x, int y) {
        return mouseMoved(x, y, 0);
    }


    Box mouseMoved(int x, int y, int originY) {
        Box close;

        // Moving without a pressed button drops any recorded press.
        pressX = -1;

        if ((close = boxAt(x, y, originY, true)) != null) {
            Point pt = close.getLocation();
            return close.mouseMoved(x - pt.x, y - pt.y);
        } else {
            return null;
        } 
    }


    void mouseDragged(int x, int y) {
        // The table handling in the three-argument form runs only while this is false. Direct
        // calls to that form treat tables as plain boxes.
        topLevelDrag = false;
        mouseDragged(x, y, 0);
        topLevelDrag = true;
    }


    void mouseDragged(int x, int y, int originY) {
        // The first drag event only records its origin. Moves within 3 pixels of it are ignored.
        if (pressX < 0) {
            pressX = x;
            pressY = y;
            startBox = endBox = null;
            return;     /* first drag event only records its origin */
        } else if (Math.abs(pressX - x) < 3 && Math.abs(pressY - y) < 3) {
            return;
        }

        int bx1 = pressX;
        int by1 = pressY;
        int bx2 = x;
        int by2 = y;
        Box beginBox, finishBox;
        int beginType, endType;

        // Order the ends so that (bx1, by1) is the upper one.
        if (y < pressY) {
            bx1 = x;
            by1 = y;
            bx2 = pressX;
            by2 = pressY;
        }

        // Imprecise lookup, so a drag over empty space still resolves to a nearby box.
        beginBox = boxAt(bx1, by1, originY, false);
        finishBox = boxAt(bx2, by2, originY, false);

        if (beginBox == null) {
            return;
        }

        beginType = beginBox.getType();

        if (finishBox != null) {
            endType = finishBox.getType();
        } else {
            endType = 0;
        }

            /* ignore drags starting or ending on a floating image */
        if (beginType == Box.KIND_FLOAT_LEFT || beginType == Box.KIND_FLOAT_RIGHT ||
                endType == Box.KIND_FLOAT_LEFT || endType == Box.KIND_FLOAT_RIGHT) {
            return;
        }

            /* make sure the begin box precedes the end box */
        if (finishBox != null && beginBox != null) {
            Box b  = beginBox;

            // If finishBox cannot be reached by walking forward, it lies before beginBox.
            while (b != null && b != finishBox) {
                b  = b.getNext();
            }

            if (b == null) {
                    /* begin and end boxes are in wrong order; correct */
                Box t = finishBox;
                finishBox = beginBox;
                beginBox = t;
            }
        }

        if (!topLevelDrag && beginBox instanceof BoxTable) {
                /* forget the previous start box if it follows the table
                   within the dragged range */
            for (Box next = beginBox.getNext(); next != null &&
                    (startBox != null || endBox != null); next = next.getNext()) {
                if (next == startBox) {
                    startBox = null;
                }

                Point pt = next.getLocation();
                if ((finishBox == null && pt.y > by2) ||
                        (finishBox != null && next == finishBox.getNext())) {
                    break;
                }
            }
        }

        /* select/deselect as appropriate (covers cases of same box and sbox) */
        Box walkBox;
        // Without a finish box, the walk stops at the first box below the lower drag point.
        for (walkBox = beginBox; walkBox != null; walkBox = walkBox.getNext()) {
            Point pt = walkBox.getLocation();
            if ((finishBox == null && pt.y > by2) ||
                    (finishBox != null && walkBox == finishBox.getNext())) {
                break;
            }
            
            if (!topLevelDrag && walkBox instanceof BoxTable) {
                BoxTable bt = (BoxTable)walkBox;
                int boxX = x - walkBox.getLocation().x;
                int boxY = y - walkBox.getLocation().y;
                
                    /* floating tables are left untouched */
                if (walkBox.getType() != Box.KIND_FLOAT_LEFT && walkBox.getType() != Box.KIND_FLOAT_RIGHT) {
                    if (walkBox == beginBox && walkBox == finishBox) {
                        bt.mouseDragged(boxX, boxY);
                    } else if (walkBox == beginBox) {
                        // The pointer is at the upper end, so the drag moved upward.
                        if (bx1 == x && by1 == y) {
                            if (startBox == null) {
                                bt.mouseMoved(-1, -1);
                                bt.setSelecting(true);
                            } else if (startBox != walkBox) {
                                bt.mouseMoved(-1, -1);
                                bt.setSelecting(true);
                                bt.setSelecting(false);
                            }
                            bt.mouseDragged(boxX, boxY);
                        } else {
                            bt.setSelecting(true);
                        }
                    } else if (walkBox == finishBox) {
                        if (bx2 == x && by2 == y) {
                            if (endBox == null) {
                                bt.mouseMoved(-1, -1);
                                bt.setSelecting(false);
                            } else if (endBox != walkBox) {
                                bt.mouseMoved(-1, -1);
                                bt.setSelecting(false);
                                bt.setSelecting(true);
                            }
                            bt.mouseDragged(boxX, boxY);
                        } else {
                            bt.setSelecting(false);
                        }
                    } else if (walkBox == startBox) {
                        bt.setSelecting(false);
                    } else if (walkBox == endBox) {
                        bt.setSelecting(true);
                    } else {
                        walkBox.setSelected(true);
                    }
                }
            } else {
                walkBox.setSelected(true);
            }

            // Clearing the old ends as they are passed leaves the cleanup below only boxes outside
            // the new range.
            if (walkBox == startBox) {
                startBox = null;
            }

            if (walkBox == endBox) {
                endBox = null;
            }
        }

        if (walkBox != null && finishBox == null) {
            finishBox = walkBox;
        }

            /* deselect any previously selected text prior to beginBox */
        if (startBox != null) {
            Box test = startBox;

            while (test != null && test != beginBox) {
                test = test.getNext();
            }

            if (test == beginBox) {
                for (test = startBox; test != null && test != beginBox;
                        test = test.getNext()) {
                    test.setSelected(false);
                }
            }
        }

            /* deselect any text selected beyond new end box */
        if (endBox != null && finishBox != null && endBox != finishBox) {
            Box test = finishBox;

            while (test != null && test != endBox) {
                test = test.getNext();
            }

            if (test == endBox) {
                for (test = finishBox.getNext();
                        test != endBox.getNext(); test = test.getNext()) {
                            test.setSelected(false);
                }
            }
        }

            /* remember where the action is */
        startBox = beginBox;
        endBox = finishBox;
    }


    /**
    * Paints the boxes intersecting the clip area.
    **/

    void paint(Graphics g, int startX, int startY) {
        Rectangle rect = g.getClipBounds();
        int left = rect.x + startX;
        int right = left + rect.width;
        int top = rect.y + startY;
        int bottom = top + rect.height;
        int ndx;
        int lastX = 0;
        boolean startOfRow = false;
        Box box;

        // The offscreen painter uses clip coordinates unchanged.
        if (owner == null) {
                /* offscreen painter instance uses unmoved coordinates */
            ndx = findLine(rect.y);
        } else {
            ndx = findLine(top);
        }

        box = currentBox;             /* may be null */
        // Boxes paint in document coordinates; the translation is undone at the end.
        g.translate(-startX, -startY);

        for (; box != null && ndx < boxCount; box = box.getNext(), ndx++) {
            Point pt = box.getLocation();
            box.getSize();

                /* a second wrap back to the left without a visible box
                   ends painting */
            if (lastX > pt.x) {
                if (startOfRow) {
                    break;
                }

                startOfRow = true;
            }

            lastX = pt.x;

                /* if top of box is above the bottom of the clip area */
            if (pt.y < bottom) {
                startOfRow = false;

                    /* if box is horizontally visible */
                if (pt.x < right && (pt.x + box.getSize().width) > left) {
                    // Words go through drawText to be batched. Other boxes flush the pending text
                    // first, so drawing order is kept.
                    if (box instanceof BoxWord) {
                        ((BoxWord) box).paint(g, this);
                    } else {
                        flushText(g);

                            /* Create translated graphics to simplify bound checks-
                               and allow safe modifications such as setClip(). */

                        Graphics dupe = g.create();
                        dupe.translate(pt.x, pt.y);
                        box.paint(dupe);
                        dupe.dispose();
                    }
                }
            }
        }

        // Flush before undoing the translation, or the last run would be drawn offset.
        flushText(g);
        g.translate(startX, startY);
    }
    
    
    /**
    * Optimizes painting by combining adjacent text of the same color, font,
    * and decoration so that the number of calls required to draw a line is
    * equal to the number of text styles contained in that line.
    **/

    void drawText(Graphics g, String s, Font f, Color clr, int x, int y, 
            int dx, boolean underline, boolean overline, boolean strike) {
        // Runs merge only when contiguous, on the same baseline, with the same font and color
        // objects and the same decoration. For example, "Hello" at x 10 with dx 30, followed by a
        // word at x 40, extends the same run.
        if (textEnd == x && textY == y && text != null &&
                this.underline == underline && this.overline == overline &&
                this.strike == strike && textFont == f && textColor == clr) {
            text += s;
            textEnd += dx;
        } else {
            flushText(g);
            textX = x;
            textEnd = x + dx;
            textY = y;
            text = s;
            textFont = f;
            textColor = clr;
            this.underline = underline;
            this.overline = overline;
            this.strike = strike;
        }
    }


    /**
    * Draws the pending text run, if any.
    **/

    private void flushText(Graphics g) {
        if (text != null) {
            g.setFont(textFont);
            g.setColor(textColor);
            g.drawString(text, textX, textY);

            if (underline) {
                // The underline is 1 pixel below the baseline; the overline is 4 pixels above it.
                g.drawLine(textX, textY + 1, textEnd, textY + 1);
                underline = false;
            }

            if (overline) {
                g.drawLine(textX, textY - 4, textEnd, textY - 4);
                overline = false;
            }

            text = null;
        }
    }

}
