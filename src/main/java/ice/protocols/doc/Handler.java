package ice.protocols.doc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Upper level handler of the doc: protocol.
 * Connection based on URL Connection.
 */
public class Handler extends URLStreamHandler {

    public URLConnection openConnection(URL u) throws IOException {
        // Every doc: URL fails here, because the DocConnection constructor always throws.
        return new DocConnection(u);
    }
}
