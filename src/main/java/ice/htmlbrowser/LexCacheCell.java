package ice.htmlbrowser;

import java.io.Reader;

/**
 * The text of one cached document. A recording cell collects the characters Lex reads; once
 * finished, LexCache hands out replay cells over the same text, each a Reader with its own
 * position.
 */
class LexCacheCell extends Reader {

	private final String contentType;
	/**
	 * Characters below length are never changed once recorded: record only appends, and clear
	 * starts a new array. Replay cells can therefore share the array of their recording cell.
	 */
	private char[] text;
	private int length;
	/**
	 * Read-only outside this class: LexCache.lookup replays only a finished cell.
	 */
	boolean finished;
	/**
	 * Replay position of this reader.
	 */
	private int position;

	/**
	 * A recording cell, empty and not finished.
	 */
	LexCacheCell(String contentType) {
		this.contentType = contentType;
		// Starts at 4096 characters and doubles whenever record runs out of room.
		this.text = new char[4096];
	}

	/**
	 * A replay cell at position 0 over the text recorded so far. The caller holds the lock of
	 * recorded.
	 */
	LexCacheCell(LexCacheCell recorded) {
		this.contentType = recorded.contentType;
		// The array is shared, not copied. This reader sees only the first length characters,
		// which record never changes.
		this.text = recorded.text;
		this.length = recorded.length;
		this.finished = true;
	}

	/**
	 * Appends one character. Values below 0 (end of input) are ignored.
	 */
	synchronized void record(int ch) {
		if (ch < 0)
			return;
		if (length >= text.length) {
			// Doubling keeps appends cheap on average. For example, the 4097th character grows the
			// array to 8192.
			char[] larger = new char[text.length * 2];
			System.arraycopy(text, 0, larger, 0, length);
			text = larger;
		}
		// The cast keeps the low 16 bits, which covers every char value.
		text[length++] = (char) ch;
	}

	/**
	 * Marks the text complete, so the cell can be replayed.
	 */
	synchronized void finish() {
		finished = true;
	}

	/**
	 * Drops the text and marks the cell incomplete, before the document is read again.
	 */
	synchronized void clear() {
		// A new array instead of zeroing the old one, because replay cells may still be reading
		// the old array.
		text = new char[4096];
		length = 0;
		finished = false;
	}

	String getContentType() {
		return contentType;
	}

	/**
	 * The number of characters recorded.
	 */
	synchronized int getLength() {
		return length;
	}

	/**
	 * Returns -1 at the end of the text. A len of 0 before the end returns 0.
	 */
	public int read(char[] buf, int off, int len) {
		if (position >= length)
			return -1;
		int count = Math.min(len, length - position);
		// off and len are not checked here. arraycopy throws for a range outside buf.
		System.arraycopy(text, position, buf, off, count);
		position += count;
		return count;
	}

	/**
	 * Nothing to release: the text stays in the cache.
	 */
	public void close() {
	}
}
