package ice.htmlbrowser;

import java.awt.Dimension;
import java.net.URL;

/**
 * An event queued for an applet's handler thread. Ids: 0 dispose, 1 load, 2 init, 3 start,
 * 4 stop, 5 destroy, 6 stop the loader's thread group, 8 resize, 9 load finished,
 * 10 showDocument.
 */
class AppletEvent {

	/**
	 * One of the ids listed above. The constructor taking a size serves event 8, and the one
	 * taking a URL and a target serves event 10.
	 */
	int id;
	/**
	 * The document and target frame of a showDocument event.
	 */
	URL url;
	String target;
	/**
	 * The new size of a resize event.
	 */
	Dimension size;

	AppletEvent(int id) {
		this.id = id;
	}

	AppletEvent(int id, Dimension size) {
		this.id = id;
		this.size = size;
	}

	AppletEvent(int id, URL url, String target) {
		this.id = id;
		this.url = url;
		this.target = target;
	}
}
