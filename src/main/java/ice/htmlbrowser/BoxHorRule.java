package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;

/**
 * <HR [width=] [size=] [noshade]>
 */
class BoxHorRule extends Box {

    /** 0 the full available width, negative a percentage of it, positive pixels. */
    private int ruleWidth;

    /** The thickness of the bar. */
    private int size;

    private boolean noShade;

    private int fontIdx;

    BoxHorRule(DocContainer doc, int width, int size, boolean noShade, int fontIdx) {
        super(doc);
        this.ruleWidth = width;
        this.size = size;
        this.noShade = noShade;
        this.fontIdx = fontIdx;
    }

    void layout(int avail, boolean lineStart) {
        int w;
        if (ruleWidth == 0) {
            w = avail;
        } else if (ruleWidth < 0) {
            // A negative width is a percentage. For example, ruleWidth -50 with 400 pixels
            // available gives 200.
            w = (avail * -ruleWidth) / 100;
        } else {
            w = ruleWidth;
        }

        // The box is at least one text line high, and grows when the bar is thicker than that.
        int h = doc.getFontMetrics(fontIdx).getHeight();
        if (h < size) {
            h = size;
        }
        resize(w, h);
    }

    void paint(Graphics g) {
        g.setColor(color);
        // The bar is centred vertically in the line.
        int y = (height - size) / 2;
        if (noShade) {
            g.fillRect(0, y, width, size);
        } else {
            // draw3DRect covers one pixel more than the size given, hence the - 1. Passing false
            // draws the sunken, shaded look.
            g.draw3DRect(0, y, width - 1, size - 1, false);
        }
    }

    void setColor(Color color) {
        // The colour given is the page background, so it is turned into one that shows against
        // it: white becomes darker, black becomes white.
        if (color.equals(Color.white))
            color = color.darker().darker();
        if (color.equals(Color.black))
            color = Color.white;

        super.setColor(color);
    }
}
