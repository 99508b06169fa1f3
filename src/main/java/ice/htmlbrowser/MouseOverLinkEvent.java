package ice.htmlbrowser;

import java.awt.event.MouseEvent;

/**
 * A link event sent to MouseOverLinkListeners. It is not an EventObject, because form submits and
 * applets send it without a mouse event, and EventObject rejects a null source.
 */
public class MouseOverLinkEvent {

	/**
	 * One of the codes listed at getID. The constructor does not check it.
	 */
	private int id;
	private String link;
	private String targetFrame;
	private String outputString;

	/**
	 * The mouse event may be null and is not kept.
	 */
	MouseOverLinkEvent(int id, String link, String targetFrame,
			String outputString, MouseEvent e) {

		// e is not stored, so listeners get no coordinates or modifiers.
		this.id = id;
		this.link = link;
		this.targetFrame = targetFrame;
		this.outputString = outputString;
	}

	/**
	 * 1 clicked, 2 moved, 3 entered, 4 exited.
	 */
	public int getID() {
		return id;
	}

	/**
	 * The absolute link.
	 */
	public String getLink() {
		return link;
	}

	/**
	 * The name of the target frame; "_self" is already replaced by the frame's own name.
	 */
	public String getTargetFrame() {
		return targetFrame;
	}

	/**
	 * The POST body, or null for a plain link or a GET submit.
	 */
	public String getOutputString() {
		return outputString;
	}
}
