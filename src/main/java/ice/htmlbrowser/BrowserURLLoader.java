package ice.htmlbrowser;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The connection wrapper for every fetch: pages, images, classes and jars. For HTTP it sends the
 * Referer, the POST body, the cookies and, after a 401, the name and password the user gives.
 * Redirects are followed, so getConnection().getURL() is the final URL: by HttpURLConnection
 * itself, or here while cookies are enabled, so that every response of the chain stores its
 * cookies and every request sends those of its own URL.
 */
class BrowserURLLoader {

	/**
	 * The cookie store shared by all loaders (Document.writeCookies / readCookies).
	 */
	static CookieSupport cookies = new CookieSupport();

	private URL url;
	private String postData;
	private Component owner;
	private URL context;

	private URLConnection connection;
	private InputStream stream;
	/** The Authorization header value once the user has answered a 401, else null. */
	private String authorization;

	/**
	 * A loader for images, classes, jars and background images: no dialogs, no POST.
	 */
	BrowserURLLoader(URL url) {
		this(url, null, null, null);
	}

	/**
	 * @param url the URL to fetch
	 * @param postData sent as an HTTP POST body when not null
	 * @param owner the component whose Frame parents the authorization dialog; null means no
	 *        dialog
	 * @param context the referring page, sent as Referer when not null
	 */
	BrowserURLLoader(URL url, String postData, Component owner, URL context) {
		this.url = url;
		this.postData = postData;
		this.owner = owner;
		this.context = context;
	}

	/**
	 * Connects on the first call and returns the same stream on later calls, so the request (and
	 * a POST body) is sent only once. For an HTTP status of 400 or more the stream holds the
	 * server's error body.
	 *
	 * @throws BrowserAuthException when a 401 is not answered with a name and password
	 */
	InputStream getInputStream() throws IOException {
		if (stream == null) {
			connect();
		}
		return stream;
	}

	/**
	 * Drops the current stream and connects again. A POST sends its body again.
	 */
	void reconnect() throws IOException {
		if (stream != null) {
			try {
				// The field authorization is kept, so a reconnect sends a name and password that
				// were already given.
				stream.close();
			} catch (IOException e) {
				// The old stream is dropped anyway.
			}
			stream = null;
		}
		connect();
	}

	/**
	 * The connection that getInputStream used, or null before the first call.
	 */
	URLConnection getConnection() {
		return connection;
	}

	/**
	 * The content type the connection reports; may be null.
	 */
	String getContentType() {
		if (connection == null) {
			return null;
		}
		return connection.getContentType();
	}

	/**
	 * Creates the image asynchronously through the Toolkit, which also works for jam: URLs.
	 *
	 * @return the image, or null on failure
	 */
	Image getImage() {
		try {
			return Toolkit.getDefaultToolkit().createImage(url);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the whole resource and closes the stream.
	 *
	 * @throws IOException also for an HTTP status of 400 or more, so that a missing class becomes
	 *         a ClassNotFoundException
	 */
	byte[] readBytes() throws IOException {
		InputStream in = getInputStream();
		try {
			if (connection instanceof HttpURLConnection) {
				int status = ((HttpURLConnection) connection).getResponseCode();
				if (status >= 400) {
					throw new IOException("HTTP status " + status + " for " + connection.getURL());
				}
			}
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * Opens the connection and sets stream. A 401 asks for a name and password and tries again
	 * until the user cancels. Redirects followed here keep HttpURLConnection's rules: at most 20,
	 * only to the same protocol, only a 307 sends the POST again, and the name and password go to
	 * the same host and port only.
	 */
	private void connect() throws IOException {
		URL target = url;
		String body = postData;
		int redirects = 0;
		while (true) {
			URLConnection c = target.openConnection();
			// Set on every hop, so after redirects the field holds the final connection.
			connection = c;
			if (!(c instanceof HttpURLConnection)) {
				stream = c.getInputStream();
				return;
			}
			HttpURLConnection http = (HttpURLConnection) c;
			if (context != null) {
				http.setRequestProperty("Referer", context.toExternalForm());
			}
			if (authorization != null) {
				http.setRequestProperty("Authorization", authorization);
			}
			if (CookieSupport.enabled) {
				// Redirects are followed by hand so that each hop stores its Set-Cookie headers
				// and sends the cookies of its own URL.
				http.setInstanceFollowRedirects(false);
				cookies.addCookies(http);
			}
			if (body != null) {
				http.setRequestMethod("POST");
				http.setDoOutput(true);
				http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = http.getOutputStream();
				try {
					out.write(body.getBytes(StandardCharsets.ISO_8859_1));
				} finally {
					out.close();
				}
			}
			int status = http.getResponseCode();
			if (CookieSupport.enabled) {
				cookies.storeCookies(http);
			}
			String location = http.getHeaderField("Location");
			// redirects++ is reached only for a real redirect. On the 21st, the redirect response
			// itself is returned.
			if (!http.getInstanceFollowRedirects() && location != null && status >= 300 && status <= 307
					&& status != 304 && status != 306 && redirects++ < 20) {
				URL next = new URL(target, location);
				// A redirect to another protocol is not followed, and its 3xx response is returned
				// as the result.
				if (next.getProtocol().equalsIgnoreCase(target.getProtocol())) {
					if (status != 307) {
						// For 301, 302 and 303 the body is dropped, and the next request goes out
						// as a GET.
						body = null;
					}
					if (!next.getHost().equalsIgnoreCase(target.getHost()) || next.getPort() != target.getPort()) {
						authorization = null;
					}
					http.disconnect();
					target = next;
					continue;
				}
			}
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				authorization = askAuthorization();
				if (authorization == null) {
					throw new BrowserAuthException("<H4>Authorization required</H4><P>"
						+ url.toString() + " was not loaded: no name and password were given.");
				}
				// Retries the current target with the new header and the same body. The redirect
				// count is not reset.
				continue;
			}
			if (status >= 400) {
				stream = http.getErrorStream();
				if (stream == null) {
					// The server sent no body.
					stream = new ByteArrayInputStream(new byte[0]);
				}
			} else {
				stream = http.getInputStream();
			}
			return;
		}
	}

	/**
	 * Shows the modal name and password dialog.
	 *
	 * @return the Basic Authorization header value, or null when there is no owner or the user
	 *         cancels
	 */
	private String askAuthorization() {
		if (owner == null) {
			return null;
		}
		Frame frame = BrowserTools.getFrame(owner);
		AuthDialog dialog = new AuthDialog(frame, "Authorization for " + url.getHost());
		dialog.setVisible(true);
		if (dialog.getStatus() != OKDialog.OK) {
			return null;
		}
		// Basic credentials are "name:password" in Base64. For example, "a:b" becomes "Basic
		// YTpi".
		String credentials = dialog.panel.getName() + ":" + dialog.panel.getPasswd();
		byte[] bytes = credentials.getBytes(StandardCharsets.UTF_8);
		return "Basic " + Base64.getEncoder().encodeToString(bytes);
	}

	/**
	 * Modal dialog holding an AuthDialogPanel; OK and CANCEL close it, and getStatus tells which
	 * was chosen.
	 */
	static class AuthDialog extends OKDialog {

		AuthDialogPanel panel;

		AuthDialog(Frame parent, String title) {
			super(parent, title, true);
			panel = new AuthDialogPanel(this);
			add(panel);
			pack();
			setLocationRelativeTo(parent);
		}

		public void okSelected() {
			dispose();
		}

		public void cancelSelected() {
			dispose();
		}

		public void applySelected() {
			// The dialog has no APPLY button.
		}
	}
}
