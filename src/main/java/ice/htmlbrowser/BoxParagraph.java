/*
 * Sizes a paragraph box by laying out its document line, then taking that line's height plus two.
 */
package ice.htmlbrowser;

class BoxParagraph extends BoxLineBreak {
    private int displayIndex;

    BoxParagraph(DocContainer doc, int lineIndex) {
        super(doc);
        this.displayIndex = lineIndex;
    }

    void layout(int width, boolean recursive) {
        doc.layoutLine(displayIndex);
        DisplayLine line = doc.getLineBox(displayIndex);
        int h = line.getHeight() + 2;
        resize(width, h);
    }
}
