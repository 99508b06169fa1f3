package ice.htmlbrowser;

/**
 * A starting point for searches through the laid-out boxes: a box and its index in the chain.
 */
final class VisControlPoint {

    private final Box box;

    /**
     * The position of box in the chain. Nothing here checks that the two agree.
     */
    private final int index;

    VisControlPoint(Box box, int index) {
        this.box = box;
        this.index = index;
    }

    Box getBox() {
        return box;
    }

    int getIndex() {
        return index;
    }
}
