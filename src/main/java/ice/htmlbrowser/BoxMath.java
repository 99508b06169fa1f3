package ice.htmlbrowser;

import java.awt.FontMetrics;
import java.awt.Graphics;

/**
 * <MATH> TEXT </MATH>: the text collected between the tags, shown as one box.
 */
class BoxMath extends Box {

    private int fontIdx;

    private String text;

    private int ascent;

    BoxMath(DocContainer doc, int fontIdx, String text) {
        super(doc);
        this.fontIdx = fontIdx;
        this.text = text;
    }

    void layout(int avail, boolean lineStart) {
        FontMetrics fm = doc.getFontMetrics(fontIdx);
        // The box is 2 pixels taller than a text line, and the baseline is measured from the
        // bottom. So the extra space lies above the text. For example, line height 16 and descent
        // 4 give height 18 and baseline 14.
        resize(fm.stringWidth(text), fm.getHeight() + 2);
        ascent = height - fm.getDescent();
    }

    int getBaseline() {
        return ascent;
    }

    void paint(Graphics g) {
        // color holds the page background, so the text uses the contrasting colour.
        g.setColor(doc.getSelectionColor());
        g.setFont(doc.getFont(fontIdx));
        g.drawString(text, 0, ascent);
    }
}
