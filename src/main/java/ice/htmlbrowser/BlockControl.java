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

    /** 1 left, 2 center, 3 right; /Hn and /P return to it. */
    int defaultAlign;

    /** Alignment for P and Hn. */
    int blockAlign;

    /** Nesting depth of lists and BLOCKQUOTE. */
    int listLevel;

    /** Index into the parser's list table. */
    int listIndex;

    /** SUP adds 1, SUB subtracts 1. */
    int scriptShift;

    BlockControl() {
        link = null;
        linkTargetFrame = null;
        noWrap = false;
        defaultAlign = 1;
        blockAlign = 1;
        listLevel = 0;
        listIndex = 0;
        scriptShift = 0;
    }
}
