package ice.htmlbrowser;

/**
 * A line break. It takes the whole available width, which forces the line to wrap, and draws
 * nothing. Levels: 0 a marker with no vertical space, 1 a line break, 2 a paragraph (one empty
 * line), 3 a list marker right after an existing break.
 */
class BoxLineBreak extends Box {

    int fontIdx;

    private int level;

    BoxLineBreak(DocContainer doc, int level, int fontIdx) {
        super(doc);
        this.level = level;
        this.fontIdx = fontIdx;
    }

    int getLevel() {
        return level;
    }

    /**
     * The full available width leaves no room after the break, so the next box starts a new line.
     * Levels 0, 1 and 3 add no height.
     */
    void layout(int avail, boolean lineStart) {
        // Only a paragraph break adds vertical space, the height of one empty line.
        if (level == 2) {
            resize(avail, doc.getFontMetrics(fontIdx).getHeight());
        } else {
            resize(avail, 0);
        }
    }
}
