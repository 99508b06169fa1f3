package ice.htmlbrowser;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The browser's cookie store. The CookieManager is not installed as the default CookieHandler,
 * so cookies travel only through addCookies and storeCookies, which BrowserURLLoader calls while
 * enabled is true; switching cookies off really turns them off.
 */
class CookieSupport {

	/**
	 * Whether BrowserURLLoader sends and stores cookies (Document.setCookieEnabled).
	 */
	static boolean enabled = true;

	/**
	 * A null store makes CookieManager keep cookies in its own in-memory CookieStore. ACCEPT_ALL
	 * takes cookies from any domain, so cookies are switched off only by the enabled flag.
	 */
	private CookieManager manager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

	/**
	 * Sets the Cookie request header for the connection's URL. Must be called before connecting.
	 */
	void addCookies(URLConnection connection) {
		Map<String, List<String>> headers;
		try {
			// The returned map holds only the cookie headers to add, not the request properties
			// passed in.
			headers = manager.get(connection.getURL().toURI(), connection.getRequestProperties());
		} catch (URISyntaxException | IOException e) {
			// A URL that is no valid URI gets no cookies.
			return;
		}
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			List<String> values = entry.getValue();
			// An empty list means no cookie matches, and joining it would set an empty header.
			if (values != null && !values.isEmpty()) {
				// setRequestProperty replaces any earlier value and throws IllegalStateException
				// once the connection is connected.
				connection.setRequestProperty(entry.getKey(), String.join("; ", values));
			}
		}
	}

	/**
	 * Stores the cookies of the response headers. Called after connecting, for each response of a
	 * redirect chain, which BrowserURLLoader follows itself while cookies are enabled.
	 */
	void storeCookies(URLConnection connection) {
		try {
			// getHeaderFields needs the response, so this runs after connecting. put reads the
			// Set-Cookie headers from it.
			manager.put(connection.getURL().toURI(), connection.getHeaderFields());
		} catch (URISyntaxException | IOException e) {
			// A URL that is no valid URI stores no cookies.
		}
	}

	/**
	 * Writes all cookies: a count, then for each cookie its uri, name, value, domain, path,
	 * maxAge, secure flag and version (HttpCookie is not Serializable). Errors are only printed.
	 */
	void writeCookies(ObjectOutput out) {
		CookieStore store = manager.getCookieStore();
		// Each cookie once, with a URI it is stored under.
		Map<HttpCookie, URI> all = new LinkedHashMap<HttpCookie, URI>();
		for (URI uri : store.getURIs()) {
			for (HttpCookie cookie : store.get(uri)) {
				// HttpCookie equality is name, domain and path, so a cookie returned for several
				// URIs is written once, under the first.
				all.putIfAbsent(cookie, uri);
			}
		}
		try {
			// The count comes first so readCookies knows how many records follow. The field order
			// below must match readCookies.
			out.writeInt(all.size());
			for (Map.Entry<HttpCookie, URI> entry : all.entrySet()) {
				HttpCookie cookie = entry.getKey();
				out.writeObject(entry.getValue().toString());
				out.writeObject(cookie.getName());
				out.writeObject(cookie.getValue());
				out.writeObject(cookie.getDomain());
				out.writeObject(cookie.getPath());
				// maxAge is written as it was set, not as what remains. After readCookies the
				// lifetime counts again from the read.
				out.writeLong(cookie.getMaxAge());
				out.writeBoolean(cookie.getSecure());
				out.writeInt(cookie.getVersion());
			}
		} catch (IOException e) {
			System.err.println("CookieSupport: cannot write cookies: " + e);
		}
	}

	/**
	 * Replaces the stored cookies with those written by writeCookies. Errors are only printed.
	 */
	void readCookies(ObjectInput in) {
		CookieStore store = manager.getCookieStore();
		// Old cookies go first, so a read that fails midway keeps only the cookies read before the
		// error.
		store.removeAll();
		try {
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				String uri = (String) in.readObject();
				// Java evaluates the arguments left to right, so the name is read before the
				// value, as written.
				HttpCookie cookie = new HttpCookie((String) in.readObject(), (String) in.readObject());
				cookie.setDomain((String) in.readObject());
				cookie.setPath((String) in.readObject());
				cookie.setMaxAge(in.readLong());
				cookie.setSecure(in.readBoolean());
				cookie.setVersion(in.readInt());
				// Each cookie is stored under the URI it was written with.
				store.add(new URI(uri), cookie);
			}
		} catch (IOException | ClassNotFoundException | URISyntaxException e) {
			System.err.println("CookieSupport: cannot read cookies: " + e);
		}
	}
}
