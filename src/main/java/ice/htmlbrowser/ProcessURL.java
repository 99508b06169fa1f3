/*
 * Loads one URL on a worker thread and turns the result into frame content. run() opens the URL
 * through a BrowserURLLoader and records the URL the connection reports as the document base. A
 * file ending in .jar is rewritten to a jam: URL and fetched again. The content type then picks
 * the path: GIF and JPEG become IMG markup, application types are saved to disk, and everything
 * else goes to the parser, with a lex-cache cell when the request is cacheable. Every failure is
 * turned into HTML passed to frameInfo.htmlAppend, and stop() only raises a flag that run() checks
 * between steps.
 */
package ice.htmlbrowser;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

class ProcessURL implements Runnable {

	/**
	 * Written by stop() on the caller's thread and read by the worker, so it is volatile. stop()
	 * does not interrupt the thread, so a blocking read finishes before the flag is seen.
	 */
	private volatile boolean stopped = false;
	private URL url;
	private Thread thread;
	private FrameInfo frameInfo;
	private Component component;
	private Parser parser;
	/**
	 * Post data for the request. A non-null value also keeps the page out of the lex cache.
	 */
	private String data;

	ProcessURL(FrameInfo frameInfo, Component component, Parser parser, URL url, String postData) {
		this.frameInfo = frameInfo;
		this.component = component;
		this.parser = parser;
		this.url = url;
		this.data = postData;
	}

	/**
	 * The thread field guards against a second worker. After stop() clears it, start() can create
	 * a new thread, but stopped stays true, so that run returns at its first check.
	 */
	void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread(this);
		thread.start();
	}

	void stop() {
		stopped = true;
		thread = null;
	}

	public void run() {
		boolean make_new_connection = false;
		BrowserURLLoader url_loader;
		String content_type;
		do {
			make_new_connection = false;
			// The loader is rebuilt on every pass with the current url, so the jar reconnect opens
			// the rewritten URL and sends the same post data again.
			url_loader = new BrowserURLLoader(url, data, component, frameInfo.getContext());
			if (stopped) {
				return;
			}
			try {
				url_loader.getInputStream();
				// The connection may report a different URL than the one requested, for example
				// after a redirect. Relative links resolve against this reported URL.
				url = url_loader.getConnection().getURL();
				frameInfo.setDocumentBase(url);
			} catch (java.net.UnknownHostException uhe) {
				if (stopped) return;
				StringBuffer errBuf = new StringBuffer();
				errBuf.append("<H4>Unknown host : ").append(uhe.getMessage()).append("<BR>").append("</H4>");

				frameInfo.htmlAppend(errBuf.toString());

				return;
			} catch (java.net.NoRouteToHostException northe) {
				if (stopped) return;
				StringBuffer buf = new StringBuffer();
				buf.append("<hr>\nAn error occurred while connecting to ").append(url.toString());
				buf.append("<dl><dt>The server responded with:");
				buf.append("</dt><dd>");
				buf.append(northe.getMessage());
				buf.append("</dd></dl><hr>");

				frameInfo.htmlAppend(buf.toString());
				return;
			} catch (BrowserAuthException ae) {
				if (stopped) return;
				frameInfo.htmlAppend(ae.getMessage());
				return;
			} catch (java.io.IOException ie) {
				if (stopped) return;
				StringBuffer buf = new StringBuffer();

				buf.append("<H4>").append("Cannot connect to ").append(url.toString()).append("</H4>");

				buf.append("<p>");
				buf.append(ie.getMessage());

				frameInfo.htmlAppend(buf.toString());
				return;
			} catch (Exception ex) {
				if (stopped) return;
				frameInfo.htmlAppend("<H4>Cannot connect to " + url + "</H4><p>" + ex);
				return;
			} catch (Error er) {
				if (stopped) return;
				frameInfo.htmlAppend("<H4>Cannot connect to " + url + "</H4><p>" + er);
				return;
			}

			// A missing type becomes "unknown", which matches neither the image test nor the
			// application test and so is parsed as a page.
			content_type = url_loader.getContentType();

			if (content_type == null) {
				content_type = "unknown";
			}

			if (stopped) {
				return;
			}

			// Jar files are reloaded through a jam: URL.
			String the_file = url.getFile();
			// Only the lower-case and upper-case forms are matched, so a name ending in ".Jar" is
			// treated as an ordinary file.
			if (the_file.endsWith(".jar") || the_file.endsWith(".JAR")) {
				try {
					url_loader.getInputStream().close();
				} catch (java.io.IOException ie) {
				}
				try {
					// The rewritten URL's file ends with the ref rather than ".jar", so the next
					// pass normally does not loop again.
					url = toJarUrl(url);
					make_new_connection = true;
				} catch (MalformedURLException mue) {
					if (stopped) return;
					StringBuffer buf = new StringBuffer();
					buf.append("A malformed URL was encountered");
					buf.append("while connecting to ").append(url.toString());
					buf.append("<dl><dt>The response was :</dt>");
					buf.append("<dd>");
					buf.append(mue.getMessage());
					buf.append("</dd></dl><hr>");

					frameInfo.htmlAppend(buf.toString());
					return;
				}
			}
		} while (make_new_connection);

		// Images are shown through an IMG tag that points back at the same URL; this stream is
		// closed unread.
		if (content_type.equals("image/gif") || content_type.equals("image/jpeg")) {
			try {
				url_loader.getInputStream().close();
			} catch (java.io.IOException ie) {
			}
			StringBuffer temp = new StringBuffer();
			temp.append("<H4>").append(url.toString()).append("</H4>").append("<P> <CENTER><HR>");

			temp.append("<IMG SRC=\"").append(url.toString()).append("\">");

			temp.append(" <HR> </CENTER>");

			frameInfo.htmlAppend(temp.toString());
		} else if (content_type.startsWith("application")) {
			saveDownload(url_loader);

			return;
		} else {

			if (stopped) {
				return;
			}

			try {
				LexCache cache = Browser.getLexCache();
				// getFile includes the query, so a '?' marks a query URL. Pages that have post
				// data or a query, or that are loaded when no cache exists, are parsed without a
				// cache cell.
				if (data != null || url.getFile().indexOf('?') >= 0 || cache == null) {
					// Simple parse. No cache head.
					parser.parse(url_loader, content_type, null);
				} else {
					// Parse and make new cache cell.
					LexCacheCell cell = cache.getCell(url, content_type);
					parser.parse(url_loader, content_type, cell);
				}

			} catch (java.io.IOException ie) {
				if (stopped) return;
				StringBuffer temp = new StringBuffer();
				temp.append("<H4>").append("Cannot connect to ").append(url.toString()).append("<BR>").append("</H4>");
				temp.append(ie.getMessage());

				frameInfo.htmlAppend(temp.toString());
			}
		}
	}

	private URL toJarUrl(URL url) throws MalformedURLException {
		String authority = url.getAuthority() == null ? "" : url.getAuthority();
		String outer_url = url.getProtocol() + "://" + authority + url.getFile();

		String ref = url.getRef(); // eg index.html
		if (ref == null || ref.equals("")) {
			ref = "index.html";
		}

		String encoded_outer_url = URLEncoder.encode(outer_url);

		String jam_url_text = "jam://" + encoded_outer_url + "/" + ref;
		// java.net.URL throws MalformedURLException when no handler exists for jam, and run()
		// reports that as an error.
		return new URL(jam_url_text);
	}

	// Save an unknown file to disk.

	private void saveDownload(BrowserURLLoader urlLoader) {
		try {

			// This runs without checking stopped, so a download that has started still ends with a
			// success or failure message.
			BrowserTools bt = new BrowserTools(component);
			bt.save(urlLoader.getInputStream());

		} catch (java.io.IOException ie) {
			StringBuffer temp = new StringBuffer();
			temp.append("<H4>").append("Could not save ").append(url.toString()).append("</H4>");

			frameInfo.htmlAppend(temp.toString());
			return;
		}
		StringBuffer temp = new StringBuffer();
		temp.append("<H4>").append(url.toString()).append("<BR>").append("File download complete </H4>");

		frameInfo.htmlAppend(temp.toString());
	}
}
