package ice.htmlbrowser;

import java.awt.Point;

/**
 * One frame's entry in a history record. FrameInfo.saveHistory writes the frames in nesting order,
 * a frameset before its children, so the first entry is the main frame.
 */
class FrameHistory {

	/**
	 * The location listed by Browser's history; the same string as documentBase.
	 */
	String location;
	/**
	 * The location FrameInfo reloads.
	 */
	String documentBase;
	String name;
	/**
	 * The four arrays are set only for a frameset entry and stay null for a leaf.
	 */
	int[] colWidths;
	int[] colUnits;
	int[] rowHeights;
	int[] rowUnits;
	/**
	 * Number of child frames; their entries follow this one.
	 */
	int count;
	boolean frameset;
	/**
	 * Set only for a leaf entry. It stays null for a frameset.
	 */
	Point scrollPosition;

	/**
	 * A frameset entry. The arrays are kept as given.
	 */
	FrameHistory(String documentBase, String name, int[] colWidths,
			int[] colUnits, int[] rowHeights, int[] rowUnits, int count) {

		this.location = documentBase;
		this.documentBase = documentBase;
		this.name = name;
		this.colWidths = colWidths;
		this.colUnits = colUnits;
		this.rowHeights = rowHeights;
		this.rowUnits = rowUnits;
		this.count = count;
		this.frameset = true;
	}

	/**
	 * A leaf entry: a frame showing one document at the given scroll position.
	 */
	FrameHistory(String documentBase, String name, Point scrollPosition) {
		this.location = documentBase;
		this.documentBase = documentBase;
		this.name = name;
		this.scrollPosition = scrollPosition;
		// count stays 0 for a leaf, so no child entries follow it.
		this.frameset = false;
	}
}
