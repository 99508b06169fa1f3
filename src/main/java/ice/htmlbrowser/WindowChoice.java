package ice.htmlbrowser;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;

/**
 * The popup of a FormChoice drop-down. It opens directly under the button, and its default
 * BorderLayout lets the added List fill it.
 */
class WindowChoice extends Window {

	WindowChoice(Frame owner, Dimension buttonSize, Point buttonLocation,
			Dimension popupSize) {

		super(owner);
		// Window bounds are screen coordinates, so buttonLocation must be on screen. For example,
		// a button at (100, 50) that is 20 high gives a popup at (100, 70).
		setBounds(buttonLocation.x, buttonLocation.y + buttonSize.height,
				popupSize.width, popupSize.height);
	}
}
