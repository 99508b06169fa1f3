package ice.htmlbrowser;

import java.util.EventListener;

/**
 * Receives the link events of a Document, e.g. to show the link under the mouse in a status bar.
 */
public interface MouseOverLinkListener extends EventListener {

	void mouseOverLinkEntered(MouseOverLinkEvent evt);

	void mouseOverLinkExited(MouseOverLinkEvent evt);

	void mouseOverLinkMoved(MouseOverLinkEvent evt);

	/**
	 * Also receives form submits and applet links, which come without a mouse event.
	 */
	void mouseOverLinkClicked(MouseOverLinkEvent evt);
}
