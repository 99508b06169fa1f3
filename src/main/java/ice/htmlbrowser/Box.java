package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

/**
 * Base for laid-out boxes. Until layout calls setLocation and resize, the offset stays at (-1000,
 * -1000) and the size at 0 by 0. New boxes default to a break before them.
 */
abstract class Box {
    Box(DocContainer doc) {
        this.breakBefore = true;
        this.selected = false;
        this.color = Color.black;
        this.layoutKind = 0;
        this.doc = doc;
        this.oy = -1000;
        this.ox = -1000;
        this.height = 0;
        this.width = 0;
        this.next = null;
    }

    final Box getNext() {
        return this.next;
    }

    final void setNext(Box next) {
        this.next = next;
    }

    void paint(Graphics g) {
    }

    void layout(int avail, boolean lineStart) {
    }

    void setLocation(int x, int y) {
        this.ox = x;
        this.oy = y;
    }

    /**
     * A new Point is built on every call, so changing the result leaves this box's offset
     * unchanged.
     */
    Point getLocation() {
        return new Point(this.ox, this.oy);
    }

    Dimension getSize() {
        return new Dimension(this.width, this.height);
    }

    protected void resize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * The coordinates are ignored here. Only a box that carries a link reports itself as hit; any
     * other box returns null.
     */
    Box mouseClicked(int x, int y) {
        return this.link != null ? this : null;
    }

    Box mouseMoved(int x, int y) {
        return this.link != null ? this : null;
    }

    int getHeight() {
        return this.height;
    }

    int getBaseline() {
        return this.height;
    }

    void setAlign(int kind) {
        this.layoutKind = kind;
    }

    int getType() {
        return this.layoutKind;
    }

    void setLink(String link, String targetFrame) {
        this.link = link;
        this.linkTargetFrame = targetFrame;
    }

    String getLinkTargetFrame() {
        return this.linkTargetFrame;
    }

    String getLink() {
        return this.link;
    }

    String getOutputString() {
        return null;
    }

    void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * Calls equals on the argument, so a null argument throws. A box whose anchor was never set
     * never matches.
     */
    Box findAnchor(String anchor) {
        return anchor.equals(this.anchor) ? this : null;
    }

    void setColor(Color color) {
        this.color = color;
    }

    void setBackColor(Color color) {
        this.backColor = color;
    }

    void setBreakable(boolean breakBefore) {
        this.breakBefore = breakBefore;
    }

    boolean isBreakPoint() {
        return this.breakBefore;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    boolean isSelected() {
        return this.selected;
    }

    public String toString() {
        return "Box [" + getClass().getName() + "] " + this.ox + ", " + this.oy + "; " + this.width + ", " + this.height + " link=" + this.link;
    }

    protected DocContainer doc;

    protected String link;

    protected String linkTargetFrame;

    protected String anchor;

    protected Color color;

    protected Color backColor;

    protected int layoutKind;

    protected int ox;

    protected int oy;

    protected int width;

    protected int height;

    protected boolean breakBefore;

    protected boolean selected;

    private Box next;

    static final int KIND_0 = 0;

    static final int KIND_1 = 1;

    static final int KIND_2 = 2;

    static final int KIND_3 = 3;

    static final int KIND_4 = 4;

    static final int KIND_5 = 5;

    static final int KIND_6 = 6;

    static final int KIND_7 = 7;

    static final int KIND_8 = 8;

    static final int KIND_9 = 9;

    static final int KIND_10 = 10;

    static final int KIND_11 = 11;
}
