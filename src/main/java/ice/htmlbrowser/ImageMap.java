package ice.htmlbrowser;

import java.awt.Polygon;
import java.net.URL;
import java.util.Vector;

/**
 * A client-side image map: the areas of one MAP, tested in document order. After a hit,
 * getLink and getTarget give the href and target of the area hit.
 */
class ImageMap {

    /**
     * Returned by getURL. It plays no part in hit testing.
     */
    private URL key;

    // Parallel lists: element i of each belongs to area i. A shape is an int[4] rectangle
    // (x1, y1, x2, y2), an int[3] circle (cx, cy, r) or a Polygon.
    private Vector shapes = new Vector();
    /**
     * Every add method appends to all three lists together, which keeps their indices aligned.
     */
    private Vector hrefs = new Vector();
    private Vector targets = new Vector();

    /** The polygon being built between startPoly and endPoly. */
    private Polygon polygon;
    private String polyHref;
    private String polyTarget;

    /**
     * Set by the last hit of isInside and left unchanged by a miss, so test isInside's result
     * before reading them.
     */
    private String link;
    private String target;

    /**
     * @param key the document base plus "#name"
     */
    ImageMap(URL key) {
        this.key = key;
    }

    URL getURL() {
        return key;
    }

    void addRect(int x1, int y1, int x2, int y2, String href, String target) {
        shapes.addElement(new int[] {x1, y1, x2, y2});
        hrefs.addElement(href);
        targets.addElement(target);
    }

    void addCircle(int cx, int cy, int r, String href, String target) {
        shapes.addElement(new int[] {cx, cy, r});
        hrefs.addElement(href);
        targets.addElement(target);
    }

    /**
     * Only one polygon is built at a time. A second startPoly before endPoly discards the first
     * one.
     */
    void startPoly(String href, String target) {
        polygon = new Polygon();
        polyHref = href;
        polyTarget = target;
    }

    void addPolyPoint(int x, int y) {
        // Needs startPoly first, because polygon is null before it and after endPoly.
        polygon.addPoint(x, y);
    }

    /**
     * Keeps the polygon only if it has at least 3 points.
     */
    void endPoly() {
        // Fewer than three points enclose no area, so such a polygon is dropped together with its
        // href and target.
        if (polygon.npoints >= 3) {
            shapes.addElement(polygon);
            hrefs.addElement(polyHref);
            targets.addElement(polyTarget);
        }
        polygon = null;
    }

    /**
     * Tests the point against the areas in document order and stops at the first hit. A
     * negative coordinate is a percentage: x of width, y of height, a radius of the smaller of
     * the two.
     */
    boolean isInside(int x, int y, int width, int height) {
        int n = shapes.size();
        for (int i = 0; i < n; i++) {
            Object shape = shapes.elementAt(i);
            boolean hit;

            if (shape instanceof Polygon) {
                // Polygon points are used as given, without the percentage resolve.
                hit = ((Polygon) shape).contains(x, y);
            } else {
                int[] c = (int[]) shape;
                if (c.length == 4) {
                    int x1 = resolve(c[0], width);
                    int y1 = resolve(c[1], height);
                    int x2 = resolve(c[2], width);
                    int y2 = resolve(c[3], height);
                    // Corners may come in either order, and the edges count as inside. For
                    // example, (50,10)-(10,40) contains (10,40).
                    hit = x >= Math.min(x1, x2) && x <= Math.max(x1, x2) &&
                        y >= Math.min(y1, y2) && y <= Math.max(y1, y2);
                } else {
                    int dx = x - resolve(c[0], width);
                    int dy = y - resolve(c[1], height);
                    // For example, r = -10 in a 300 by 200 image resolves to 20, which is 10% of
                    // 200.
                    int r = resolve(c[2], Math.min(width, height));
                    // Comparing squared distances avoids a square root. A point on the circle
                    // counts as inside.
                    hit = dx * dx + dy * dy <= r * r;
                }
            }

            if (hit) {
                link = (String) hrefs.elementAt(i);
                target = (String) targets.elementAt(i);
                return true;
            }
        }
        return false;
    }

    String getLink() {
        return link;
    }

    String getTarget() {
        return target;
    }

    // A negative value is a percentage of the given extent, e.g. -50 of 200 gives 100.
    private static int resolve(int v, int extent) {
        if (v < 0) {
            // Integer division truncates. For example, -33 of 10 gives 3.
            return (-v * extent) / 100;
        }
        return v;
    }
}
