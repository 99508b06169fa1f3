package ice.htmlbrowser;

/**
 * A box that runs something of its own, such as an applet or an animated image. The document
 * tells it when loading has finished, when the page goes away and when the user stops loading.
 */
interface ActiveBox {

    /**
     * Called when loading has finished: applets start and images begin to show.
     */
    public void activeShow();

    /**
     * Called when the document is destroyed: stop and release everything.
     */
    public void activeHide();

    /**
     * Called when the user stops loading.
     */
    public void activeInterrupt();
}
