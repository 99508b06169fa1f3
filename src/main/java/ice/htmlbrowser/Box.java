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

    /** Layout kinds, set by setAlign and read by getType. An ordinary box flows in the line. */
    static final int KIND_INLINE = 0;

    /** From this box on, lines are left-aligned. */
    static final int KIND_ALIGN_LEFT = 1;

    /** From this box on, lines are centred. */
    static final int KIND_ALIGN_CENTER = 2;

    /** From this box on, lines are right-aligned. */
    static final int KIND_ALIGN_RIGHT = 3;

    /** An image or table floated to the left margin, with text flowing beside it. */
    static final int KIND_FLOAT_LEFT = 4;

    /** An image or table floated to the right margin. */
    static final int KIND_FLOAT_RIGHT = 5;

    /** A break that moves below the left floats. */
    static final int KIND_CLEAR_LEFT = 6;

    /** A break that moves below the right floats. */
    static final int KIND_CLEAR_RIGHT = 7;

    /** A break that moves below all floats. */
    static final int KIND_CLEAR_ALL = 8;

    /** A break that opens a list level: the margin moves 40 px in. */
    static final int KIND_INDENT = 9;

    /** A break that closes a list level: the margin moves 40 px back. */
    static final int KIND_OUTDENT = 10;

    /** A list marker, placed right-aligned in the indent left of the item text. */
    static final int KIND_MARKER = 11;
}
