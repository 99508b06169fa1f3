package ice.protocols.jam;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Upper level handler of the jam: protocol.
 * Connection based on URL Connection.
 */
public class Handler extends URLStreamHandler {

    public URLConnection openConnection(URL u) throws IOException {
        // Building the connection decodes the embedded jar URL, so malformed input fails here,
        // before connect.
        return new JamConnection(u);
    }
}
