package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * One table cell or the caption: a private chain of boxes laid out by an offscreen VisDocument.
 * The boxes are laid out in cell coordinates and then shifted to document coordinates by
 * setOrigin. paint and the mouse calls take cell coordinates.
 */
final class BoxTableCell implements ActiveBox {

    private VisDocument visDoc;

    private Box firstBox;

    private Box lastBox;

    private int count;

    /** The current shift of the boxes from cell to document coordinates. */
    private int ox, oy;

    /** Set by calcSize: the minimum and the preferred width of the content. */
    int minWidth, prefWidth;

    BoxTableCell() {
        firstBox = null;
        lastBox = null;
        count = 0;
        visDoc = new VisDocument();
    }

    /**
     * count is kept alongside the chain because doLayout takes the box count.
     */
    void addBox(Box b) {
        if (firstBox == null) {
            firstBox = b;
        } else {
            lastBox.setNext(b);
        }
        lastBox = b;
        count++;
    }

    void calcSize() {
        Dimension d = visDoc.preferredSize(firstBox);
        minWidth = d.width;
        prefWidth = d.height;
    }

    /**
     * Lays the boxes out in cell coordinates.
     */
    void layout(int width, int minWidth) {
        // Without this, doLayout returns early when the width and count are unchanged.
        visDoc.invalidate();
        visDoc.doLayout(firstBox, count, width, minWidth);
        // doLayout has placed the boxes in cell coordinates again, so the shift starts over from
        // 0.
        ox = oy = 0;
    }

    Dimension getSize() {
        return visDoc.getSize();
    }

    /**
     * Moves the boxes so that the cell's top-left corner is at x, y in the document.
     */
    void setOrigin(int x, int y) {
        for (Box b = firstBox; b != null; b = b.getNext()) {
            Point p = b.getLocation();
            // The old origin is taken off before the new one is added, so repeated calls do not
            // add up. For example, with ox 10 and x 30, a box at 15 (cell x 5) moves to 35.
            b.setLocation(p.x - ox + x, p.y - oy + y);
        }
        ox = x;
        oy = y;
    }

    void paint(Graphics g) {
        visDoc.paint(g, ox, oy);
    }

    Box mouseClicked(int x, int y) {
        // The boxes sit at document coordinates, so the cell coordinates are shifted by the origin
        // before the hit test.
        return visDoc.mouseClicked(x + ox, y + oy, oy);
    }

    Box mouseMoved(int x, int y) {
        return visDoc.mouseMoved(x + ox, y + oy, oy);
    }

    void mouseDragged(int x, int y) {
        visDoc.mouseDragged(x + ox, y + oy, oy);
    }

    /**
     * True when the cell holds nothing but line breaks.
     */
    boolean isEmpty() {
        // A cell with no boxes at all also counts as empty.
        for (Box b = firstBox; b != null; b = b.getNext()) {
            if (!(b instanceof BoxLineBreak)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Anchors the selection at the first or the last box, for a drag that enters from another
     * cell.
     */
    void setAnchor(boolean atStart) {
        // In a cell without boxes, firstBox and lastBox are both null.
        visDoc.setAnchor(atStart ? firstBox : lastBox);
    }

    void setSelected(boolean on) {
        for (Box b = firstBox; b != null; b = b.getNext()) {
            b.setSelected(on);
        }
    }

    Box getFirstBox() {
        return firstBox;
    }

    Box findAnchor(String name) {
        Box found = null;
        // The search stops at the first box that knows the name.
        for (Box b = firstBox; b != null && found == null; b = b.getNext()) {
            found = b.findAnchor(name);
        }
        return found;
    }

    public void activeShow() {
        for (Box b = firstBox; b != null; b = b.getNext()) {
            if (b instanceof ActiveBox) {
                ((ActiveBox) b).activeShow();
            }
        }
    }

    public void activeHide() {
        for (Box b = firstBox; b != null; b = b.getNext()) {
            if (b instanceof ActiveBox) {
                ((ActiveBox) b).activeHide();
            }
        }
    }

    public void activeInterrupt() {
        for (Box b = firstBox; b != null; b = b.getNext()) {
            if (b instanceof ActiveBox) {
                ((ActiveBox) b).activeInterrupt();
            }
        }
    }
}
