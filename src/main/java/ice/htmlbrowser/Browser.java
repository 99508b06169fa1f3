package ice.htmlbrowser;

import java.io.Reader;
import java.net.URL;
import java.util.Stack;
import java.util.Vector;

public class Browser extends Document {

	// These stacks contain vectors of rendered frames in them.
	// Frames info is stored in objects of class 'FrameHistory', sorted
	// in order of nesting of frames (the first contains mainDocument).
	private Stack backStack = new Stack();
	private Stack forwardStack = new Stack();

	/**
	 * Static, so every Browser shares one cache. setCacheSize on any instance replaces it for all
	 * of them.
	 */
	private static LexCache cache = null;

	public static void main(String[] args) {
		ICEBrowser.main(args);
	}

	public Browser() {
		super();
		if (cache == null)
			setCacheSize(0);
	}

	static LexCache getLexCache() {
		return cache;
	}

	public void setCacheSize(int numDocuments) {
		if (numDocuments <= 0)
			cache = null;
		else
			cache = new LexCache(numDocuments);
	}

	public int getCacheSize() {
		int cacheSize = 0;
		if (cache != null)
			cacheSize = cache.getCapacity();
		return cacheSize;
	}

	public Reader getHTMLSource() {
		URL url = getDocumentBase();
		// A cached copy is returned as the Reader, so the superclass fetch is skipped.
		if (cache != null && url != null) {
			LexCacheCell cell = cache.lookup(url);
			if (cell != null)
				return cell;
		}

		return super.getHTMLSource();
	}

	/**
	 * Renders new HTML document into a frame, given its relative URL text.
	 * The current documents are recorded in the history first.
	 *
	 * @param url   Location of a resource to display.
	 * @param frame Name of a frame to be used.
	 * @param postData the POST body, or null for a plain request.
	 * @see ice.htmlbrowser.Document#gotoLocation
	 */
	public void gotoLocation( String url, String frame, String postData ) {
		recordHistory();
		super.gotoLocation( url, frame, postData );
	}

	/**
	 * Records the history and sets the current location, unless a
	 * location change is already in progress.
	 *
	 * @see ice.htmlbrowser.Document#setCurrentLocation
	 */
	public void setCurrentLocation(String locationRequest) {
		// While a location change is in progress, neither history nor location is touched.
		if (locChangeFlag) {
			return;
		}

		recordHistory();
		super.setCurrentLocation(locationRequest);
	}

	private void recordHistory()
	{
		// Nothing is recorded while the main frame has no document.
		if( mainFrameInfo.getDocumentBaseString().length() < 1 ) {
			return;
		}

		Queue history = new Queue();
		mainFrameInfo.saveHistory( history );
		backStack.push( history );

		// Any new navigation discards the forward history.
		if( !forwardStack.empty() ) {
			forwardStack.removeAllElements();
		}
	}

	public Vector getBackHistory() {
		String lastDoc = "";
		FrameHistory hist;
		Vector result = new Vector();

		for( int i = 0; i < backStack.size(); ++i ) {
			// Only the first entry, the main frame, is listed, and consecutive duplicates
			// collapse, e.g. a, a, b lists a, b.
			hist = (FrameHistory)((Vector)backStack.elementAt(i)).elementAt(0);
			if (!hist.location.equals(lastDoc)) {
				lastDoc = hist.location;
				result.addElement(lastDoc);
			}
		}

		return result;
	}

	public Vector getForwardHistory() {
		String lastDoc = "";
		FrameHistory hist;
		Vector result = new Vector();

		for (int i = 0; i < forwardStack.size(); ++i) {
			hist = (FrameHistory)((Vector)forwardStack.elementAt(i)).elementAt(0);
			if( !hist.location.equals(lastDoc)) {
				lastDoc = hist.location;
				result.addElement( lastDoc );
			}
		}

		return result;
	}

	public void goBack() {
		if( backStack.isEmpty() ) return;
		Queue history = new Queue();
		// The current state is saved onto the other stack before restoring, so the move can be
		// undone.
		mainFrameInfo.saveHistory( history );
		forwardStack.push( history );
		history = (Queue)backStack.pop();
		mainFrameInfo.restoreHistory( history );
	}

	public void goForward() {
		if( forwardStack.isEmpty() ) return;
		Queue history = new Queue();
		mainFrameInfo.saveHistory( history );
		backStack.push( history );
		history = (Queue) forwardStack.pop();
		mainFrameInfo.restoreHistory( history );
	}

	public void reload()
	{
		// Reload always targets the top frame. Its cached copy is dropped so the document is
		// fetched again.
		setCurrentFrame( "_top" );
		String location = getCurrentLocation();
		if( location.length() < 1 ) return;
		if( cache != null ) cache.remove( location );
		super.reload();
	}

	public void clearCache() {
		// Recreating the cache at the same capacity drops all cached entries.
		setCacheSize( getCacheSize() );
		super.clearCache();
	}
}
