/*
 * A test applet that counts its inits, shows its GREETING parameter and a resource from its jar,
 * offers a button that navigates to b.html, and reports through showStatus whether it may exit the
 * VM, read a local file, and open sockets to another host and to its codebase host.
 * AppletPrintTest waits for these exact status strings.
 */
package demo;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Label;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;

/** The applet of AppletPrintTest: it reports what it sees through showStatus. */
public class TestApplet extends Applet {
    /**
     * Static, so it counts the inits of every instance of this class; the test reads it by
     * reflection to tell a restart, which adds nothing, from a reload.
     */
    public static int inits;

    public void init() {
        inits++;
        // The printing test looks for this yellow near the applet's lower edge on the printed
        // page.
        setBackground(java.awt.Color.yellow);
        String greeting = getParameter("GREETING");
        String msg;
        try {
            // Resolved through the applet's class loader, so the URL shows where the jar was
            // loaded from; any failure becomes the message instead.
            URL u = getClass().getResource("msg.txt");
            InputStream in = u.openStream();
            msg = u + " " + new String(in.readAllBytes(), "UTF-8").trim();
            in.close();
        } catch (Exception e) {
            msg = "resource: " + e;
        }
        add(new Label(greeting));
        Button go = new Button("go");
        go.addActionListener(e -> {
            try {
                getAppletContext().showDocument(new URL(getDocumentBase(), "b.html"), null);
            } catch (Exception x) {
                showStatus("go: " + x);
            }
        });
        add(go);
        showStatus("applet says " + greeting + " | " + msg);
        // Each probe reports "allowed" or the simple name of the exception thrown; the tests
        // expect SecurityException for the first three and "allowed" for the socket to the
        // codebase host.
        showStatus("exit " + probe(() -> System.exit(3)));
        showStatus("file " + probe(() -> new FileInputStream(new File("/etc/hostname")).close()));
        showStatus("other host " + probe(() -> new Socket("127.0.0.2", getCodeBase().getPort()).close()));
        showStatus("own host " + probe(() -> new Socket(getCodeBase().getHost(), getCodeBase().getPort()).close()));
    }

    interface Probe {
        void run() throws Exception;
    }

    /**
     * Turns the outcome of p into a word: no exception gives "allowed", any Exception its class's
     * simple name.
     */
    private static String probe(Probe p) {
        try {
            p.run();
            return "allowed";
        } catch (Exception e) {
            return e.getClass().getSimpleName();
        }
    }
}
