package ice.protocols.jam;

import ice.htmlbrowser.BrowserClassLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Loads resources from within a Jar file.
 * <p>
 * Implements the URLConnection API.
 */
public class JamConnection extends URLConnection {
    private ClassLoader classLoader;
    private String name;
    private Object content;
    private URL jarUrl;

    /**
     * Construct the connection. The host part of the jam URL holds
     * an escaped embedded URL of the jar file; it is decoded, the jar
     * is loaded into a class loader named after that URL, and the
     * file part of the jam URL becomes the name of the entry.
     * @param url the jam url
     */
    protected JamConnection(URL url) throws MalformedURLException,
                                            IOException {
        super(url);

        String codebase = new StringBuffer(url.getProtocol()).append("://")
                                         .append(url.getHost())
                                         .append("/")
                                         .toString();

	String embeddedUrl;
        try {
            // A '%' without two hex digits after it raises NumberFormatException; it is rethrown
            // as MalformedURLException so callers see a single failure type.
            embeddedUrl = JamURLDecoder.decode(url.getHost());
        } catch (NumberFormatException e) {
            MalformedURLException ex =
                new MalformedURLException(new StringBuffer("jam Protocol : Bad escape in embedded URL ").
                                                append(url.getHost()).                        
                                                toString());
            ex.fillInStackTrace();
            throw ex;
        }

        try {
            // The decoded host text must itself be a complete URL, such as a jar's http URL, or
            // construction fails.
            jarUrl = new URL(embeddedUrl);
        } catch (MalformedURLException e) {
            MalformedURLException ex =
                new MalformedURLException(new StringBuffer("jam Protocol : Bad embedded URL ").
                                                append(embeddedUrl).                        
                                                toString());
            ex.fillInStackTrace();
            throw ex;
        }
        // The jar URL string is passed as both arguments, so the loader is chosen by that URL
        // alone.
        BrowserClassLoader cl =
            BrowserClassLoader.getBrowserClassLoader(jarUrl.toString(),
                                                     jarUrl.toString());
        // A codebase directory (BrowserClassLoader.getResource) names an applet's loader, which
        // already holds its jars; only a jar file is loaded here.
        if (!embeddedUrl.endsWith("/")) cl.loadJar(jarUrl);
        this.classLoader = cl;

        name = url.getFile();

        // Class-loader resource names take no leading slash, so "/docs/a.html" becomes
        // "docs/a.html".
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
    }

    public void connect() throws IOException {
        InputStream s = classLoader.getResourceAsStream(name);
        // A missing entry leaves connected false, so a later getContent or getInputStream repeats
        // the lookup and throws again.
        if (s == null) {
            content = null;
            throw new IOException(new StringBuffer(name).
                                                append(" not in JAR file").
                                                toString());
        } else {
            content = s;
            connected = true;
        }
    }

    /**
     * Repeated calls return the same stream opened by connect, not a fresh one.
     */
    public Object getContent() throws IOException {
        if (!connected)
            connect();
        return content;
    }
    public String getContentType() {
        String contentType = guessContentTypeFromName(name);
        // The platform's file-name map is tried first; the local suffix table is used only when it
        // gives null or "unknown".
        if (contentType == null || contentType.equals("unknown")) {
            contentType = getContentTypeFor(name);
        }
        return contentType;
    }

    
    public InputStream getInputStream() throws IOException {
        if (!connected)
            connect();
        if (content instanceof InputStream) {
            return (InputStream)content;
        } else {
            return classLoader.getResourceAsStream(name);
        }
    }

    /**
     * Get a content type based on the suffix of an entry name.
     * @param entryName The name of the entry within the file
     * @return the content type, or "unknown"
     */
    public String getContentTypeFor(String entryName) {
        String extension = "";
        // Only the text after the last dot counts, so "a.b.txt" gives "txt"; a trailing dot gives
        // an empty extension that matches no row.
        int index = entryName.lastIndexOf('.');
        if (index < 0) {
            return "unknown";
        } else {
            try {
                extension = entryName.substring(index + 1);
            } catch (StringIndexOutOfBoundsException e) {
                extension = "";
            }
        }
        for (int i = 0; i < contentTypes.length; i++) {
            // Matching ignores case, so "INDEX.HTM" yields "text/html".
            if (extension.equalsIgnoreCase(contentTypes[i][0])) {
                return contentTypes[i][1];
            }
        }
        return "unknown";
    }

    /**
     * Each row pairs a suffix without its dot with a content type.
     */
    static String contentTypes[][] = {
                                      {"html", "text/html"},
                                      {"htm", "text/html"},
                                      {"zip", "application/zip"},
                                      {"txt", "text/plain"},
                                      };
}
