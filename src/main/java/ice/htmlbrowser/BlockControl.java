package ice.htmlbrowser;

/**
 * The block-level state of the parser: the open link, wrapping, alignment, list nesting and
 * script shift. Tables and cells start from a fresh instance.
 */
final class BlockControl {

    /** The open HREF, or null. */
    String link;

    /** The TARGET of the open link. */
    String linkTargetFrame;

    /** Set by NOBR, PRE and TD NOWRAP. */
    boolean noWrap;

    /** Box.KIND_ALIGN_LEFT, _CENTER or _RIGHT; /Hn and /P return to it. */
    int defaultAlign;

    /** Alignment for P and Hn. */
    int blockAlign;

    /** Nesting depth of lists and BLOCKQUOTE. */
    int listLevel;

    /** Index into the parser's list table. */
    int listIndex;

    /** SUP adds 1, SUB subtracts 1. */
    int scriptShift;

    /**
     * Every field gets its Java default except the two alignments, which start at KIND_ALIGN_LEFT.
     * A fresh instance therefore carries no open link, no nowrap and no list nesting into a table
     * or cell.
     */
    BlockControl() {
        link = null;
        linkTargetFrame = null;
        noWrap = false;
        defaultAlign = Box.KIND_ALIGN_LEFT;
        blockAlign = Box.KIND_ALIGN_LEFT;
        listLevel = 0;
        listIndex = 0;
        scriptShift = 0;
    }
}
