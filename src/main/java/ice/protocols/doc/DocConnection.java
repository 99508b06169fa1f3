/*
 * Connection for doc: URLs whose constructor always throws MalformedURLException after
 * initializing the base URLConnection, so opening such a URL fails before any connection object
 * reaches the caller.
 */
package ice.protocols.doc;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DocConnection extends URLConnection {
    private String name;

    protected DocConnection(URL url) throws MalformedURLException,
                                            IOException {
        super(url);
        // Thrown unconditionally, so Handler.openConnection passes this exception on for every
        // doc: URL.
        throw new MalformedURLException("doc protocol not supported");
    }


    public void connect() throws IOException {
    }

    public Object getContent() throws IOException {
        return null;
    }

    public String getContentType() {
        return "unknown";
    }

    public InputStream getInputStream() throws IOException {
        return null;
    }
}
