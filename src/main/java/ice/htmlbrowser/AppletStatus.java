package ice.htmlbrowser;

/**
 * The life-cycle state of one applet, kept by BoxApplet. All flags start false.
 */
class AppletStatus {

	/**
	 * The default false values describe an applet that has not been loaded yet.
	 */
	boolean loaded;
	boolean inited;
	boolean running;
	boolean destroyed;
	/**
	 * Set when the applet failed or was disposed; the handler thread then ends.
	 */
	boolean dead;
}
