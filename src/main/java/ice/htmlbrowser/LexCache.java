package ice.htmlbrowser;

import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Keeps the text of the most recently loaded documents, so they can be shown again without a
 * fetch. Entries are keyed by the URL without its #ref, and the least recently used entry is
 * dropped when there are more than capacity. The methods are synchronized because lookup runs on
 * the AWT thread and getCell on the loader thread.
 */
class LexCache {

	private int capacity;
	/**
	 * In access order, so the first entry is the least recently used.
	 */
	private LinkedHashMap<String, LexCacheCell> cells =
			new LinkedHashMap<String, LexCacheCell>(16, 0.75f, true);

	LexCache(int capacity) {
		this.capacity = capacity;
	}

	synchronized int getCapacity() {
		return capacity;
	}

	/**
	 * Returns a new reader at position 0 over the finished entry for url, or null when there is
	 * none or it is still being recorded. The recording cell itself is never handed out.
	 */
	synchronized LexCacheCell lookup(URL url) {
		// The #ref is stripped, so page.html#a and page.html#b share one entry.
		LexCacheCell cell = cells.get(keyOf(url.toString()));
		if (cell == null)
			return null;
		// record, finish and clear lock the cell, so finished and the text length are read
		// together here.
		synchronized (cell) {
			if (!cell.finished)
				return null;
			// A fresh reader on each call, so callers never share a replay position.
			return new LexCacheCell(cell);
		}
	}

	/**
	 * Returns a new recording cell for url, replacing any older entry.
	 */
	synchronized LexCacheCell getCell(URL url, String contentType) {
		LexCacheCell cell = new LexCacheCell(contentType);
		// put on an existing key replaces the old cell, and access order makes this entry the most
		// recent.
		cells.put(keyOf(url.toString()), cell);
		// One removal is enough, since each put adds at most one entry. With capacity 0 the new
		// cell itself is dropped but still returned.
		if (cells.size() > capacity) {
			Iterator<String> eldest = cells.keySet().iterator();
			eldest.next();
			eldest.remove();
		}
		return cell;
	}

	/**
	 * Drops the entry for location, if there is one.
	 */
	synchronized void remove(String location) {
		// Takes a location string. The #ref is stripped as in lookup.
		cells.remove(keyOf(location));
	}

	private static String keyOf(String location) {
		int ref = location.indexOf('#');
		return ref >= 0 ? location.substring(0, ref) : location;
	}
}
