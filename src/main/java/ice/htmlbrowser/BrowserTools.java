package ice.htmlbrowser;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Small helpers: URL comparison, finding the Frame of a component, and saving a download to a
 * file the user picks.
 */
class BrowserTools {

	private Component owner;

	/**
	 * @param owner the component whose Frame parents the save dialog
	 */
	BrowserTools(Component owner) {
		this.owner = owner;
	}

	/**
	 * True when both URLs are non-null and differ at most in the #ref. The external forms are
	 * compared, so a different query is a different document, and no host name is looked up
	 * (URL.equals may resolve host names).
	 */
	static boolean sameDocument(URL a, URL b) {
		if (a == null || b == null) {
			return false;
		}
		String first = a.toExternalForm();
		String second = b.toExternalForm();
		int hash = first.indexOf('#');
		if (hash >= 0) {
			first = first.substring(0, hash);
		}
		hash = second.indexOf('#');
		if (hash >= 0) {
			second = second.substring(0, hash);
		}
		return first.equals(second);
	}

	/**
	 * The component itself if it is a Frame, otherwise the first Frame among its parents, or null
	 * when there is none.
	 */
	static Frame getFrame(Component c) {
		// Walks up the parents until a Frame is found or the chain ends.
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
		return (Frame) c;
	}

	/**
	 * Asks for a file with a SAVE FileDialog on the owner's Frame and copies the stream into it.
	 * The stream is closed in every case.
	 *
	 * @throws IOException when the owner has no Frame, the user cancels, or the copy fails
	 */
	void save(InputStream in) throws IOException {
		try {
			Frame frame = getFrame(owner);
			if (frame == null) {
				throw new IOException("No frame for the save dialog");
			}
			FileDialog dialog = new FileDialog(frame, "Save", FileDialog.SAVE);
			dialog.setVisible(true);
			String directory = dialog.getDirectory();
			String file = dialog.getFile();
			// The dialog is closed before copying, so a long copy does not keep it on screen.
			dialog.dispose();
			// A cancelled dialog returns a null file name.
			if (file == null) {
				throw new IOException("Save cancelled");
			}
			OutputStream out = new FileOutputStream(new File(directory, file));
			try {
				in.transferTo(out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
