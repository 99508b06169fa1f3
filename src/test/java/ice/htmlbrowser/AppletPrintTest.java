/*
 * Integration tests that run a Browser in a real AWT Frame against an in-process HTTP server. One
 * test follows an applet through its parameter, resource, sandbox, sizing, navigation, Back,
 * Reload, hide/show and clearCache. Another loads loose applet classes from a file: page, and a
 * third prints a page through PrintDialog into images. serve compiles and jars TestApplet once for
 * the class, and every test waits on status strings collected from the browser's statusString
 * property changes.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Applets and their sandbox, and printing. */
public class AppletPrintTest {
    static HttpServer server;
    static String base;
    /**
     * Body by request path; any other path gets a 404 with the body "missing".
     */
    static final Map<String, byte[]> files = new HashMap<>();
    /**
     * Synchronized, because server handler threads add to it while the test thread reads it; it
     * lets the lifecycle test count jar fetches.
     */
    static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * The compiler's output directory, reused by looseClassesFromFile as the directory of its
     * page.
     */
    static File classes;

    /**
     * Compiles the test applet (src/test/applet, kept off the class path so that only the
     * browser's class loader finds it), jars it with msg.txt and serves the pages.
     */
    @BeforeClass
    public static void serve() throws Exception {
        File out = classes = Files.createTempDirectory("applet").toFile();
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-d", out.getPath(),
                "src/test/applet/demo/TestApplet.java");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream jo = new JarOutputStream(jar)) {
            // All class files of the package go in, which includes TestApplet$Probe as its own
            // file.
            for (File f : new File(out, "demo").listFiles()) {
                jo.putNextEntry(new JarEntry("demo/" + f.getName()));
                jo.write(Files.readAllBytes(f.toPath()));
            }
            jo.putNextEntry(new JarEntry("demo/msg.txt"));
            jo.write("hello from the jar".getBytes("UTF-8"));
        }
        files.put("/applets/demo.jar", jar.toByteArray());
        // WIDTH=50% makes the applet follow half the viewport width, which the lifecycle test
        // checks while resizing; the PARAM name is lower case while the applet asks for GREETING.
        files.put("/a.html", ("<title>A</title>Before <APPLET CODE=demo.TestApplet.class CODEBASE=applets"
                + " ARCHIVE=demo.jar WIDTH=50% HEIGHT=100><PARAM NAME=greeting VALUE=\"hi there\"></APPLET>").getBytes());
        files.put("/b.html", "<title>B</title>page b".getBytes());
        // The print page's applet has its own codebase, so its loader, class and jar are its own.
        files.put("/applets2/demo.jar", jar.toByteArray());
        // The first printed page must show the form field and the applet; thirty lines and thirty
        // table rows make the page run over several printed pages.
        StringBuilder p = new StringBuilder("<form><input value=FIELD></form><applet code=demo.TestApplet"
                + " codebase=applets2 archive=demo.jar width=120 height=40></applet><br>");
        for (int i = 0; i < 30; i++)
            p.append("LINE ").append(i).append("<br>");
        p.append("<table border=0 cellpadding=0 cellspacing=0>");
        for (int i = 0; i < 30; i++)
            p.append("<tr><td>ROW ").append(i).append("</td></tr>");
        files.put("/p.html", p.append("</table>").toString().getBytes());
        // Port 0 lets the system pick a free port; base is built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            byte[] body = files.getOrDefault(path, "missing".getBytes());
            // Jars get the archive type; everything else, missing paths included, is sent as HTML.
            ex.getResponseHeaders().add("Content-Type", path.endsWith(".jar") ? "application/java-archive" : "text/html");
            ex.sendResponseHeaders(files.containsKey(path) ? 200 : 404, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /**
     * Polls cond every 50 ms for up to 300 tries, about 15 seconds, then asserts it with seen as
     * the message, so a failure shows the status collected so far.
     */
    static void waitFor(BooleanSupplier cond, Object seen) throws InterruptedException {
        for (int i = 0; i < 300 && !cond.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(String.valueOf(seen), cond.getAsBoolean());
    }

    /**
     * Depth-first search of the component tree; returns the first component of the type, or null.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            T t = type.isInstance(k) ? type.cast(k) : k instanceof Container ? find((Container) k, type) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    /**
     * Counts live threads named after the applet's handler; the lifecycle test expects one after
     * Reload and none after clearCache.
     */
    static long handlers() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("demo.TestApplet-handler")).count();
    }

    /**
     * Shows a new Browser in a 500 by 400 frame, records each statusString change into status,
     * loads url and waits until the applet reports both started and loading completed.
     */
    static Browser open(String url, List<String> status) throws InterruptedException {
        Frame frame = new Frame();
        Browser browser = new Browser();
        browser.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("statusString"))
                status.add((String) e.getNewValue());
        });
        frame.add(browser);
        frame.setSize(500, 400);
        frame.setVisible(true);
        browser.gotoLocation(url);
        browser.htmlWait(true);
        waitFor(() -> status.contains("Applet started.") && status.contains("Applet Loading Completed"), status);
        return browser;
    }

    /**
     * The applet sees its parameter, resource and sandbox, navigates with
     * showDocument, is restarted by Back and after a hide on its page, replaced by Reload and
     * dropped by clearCache.
     */
    @Test
    public void appletLifecycleAndSandbox() throws Exception {
        List<String> status = Collections.synchronizedList(new ArrayList<>());
        Browser browser = open(base + "/a.html", status);
        try {
            assertTrue(status.contains("Applet initialized"));
            // The resource URL uses the jam scheme with the URL-encoded codebase as its host part,
            // followed by the path inside the jar.
            String own = "applet says hi there | jam://" + URLEncoder.encode(base + "/applets/", "UTF-8")
                    + "/demo/msg.txt hello from the jar";
            // This is the last status init sets, so once it arrives the earlier ones are recorded
            // too.
            waitFor(() -> status.contains("own host allowed"), status);
            assertTrue(status.toString(), status.contains(own));
            assertTrue(status.contains("exit SecurityException"));
            assertTrue(status.contains("file SecurityException"));
            assertTrue(status.contains("other host SecurityException"));
            Applet applet = find(browser, Applet.class);
            // At both frame widths the applet must be half of the viewport width less 20, within
            // one pixel; a viewport 480 wide gives 230.
            for (int w : new int[] {500, 700}) {
                browser.getParent().setSize(w, 400);
                waitFor(() -> Math.abs(applet.getWidth() - (browser.getViewportSize().width - 20) / 2) <= 1,
                        applet.getWidth() + " in " + browser.getViewportSize());
            }
            assertEquals(100, applet.getHeight());

            Button go = find(applet, Button.class);
            // The click makes the applet call showDocument for b.html, and leaving its page stops
            // it.
            go.dispatchEvent(new ActionEvent(go, ActionEvent.ACTION_PERFORMED, "go"));
            waitFor(() -> "B".equals(browser.getDocumentTitle()), status);
            assertTrue(status.contains("Applet stopped."));

            status.clear();
            // Back brings back the same instance: it is started again without a new init, so inits
            // stays 1.
            browser.goBack();
            browser.htmlWait(true);
            waitFor(() -> status.contains("Applet started."), status);
            assertSame(applet, find(browser, Applet.class));
            assertEquals(1, applet.getClass().getField("inits").getInt(null));
            assertFalse(status.contains("Applet initialized"));

            status.clear();
            // Reload destroys and disposes the old applet and builds a new one; inits reaching 2
            // on the old instance's class shows both instances share that class, and the jar is
            // still fetched only once.
            browser.reload();
            browser.htmlWait(true);
            waitFor(() -> status.contains("Applet disposed.") && status.contains("Applet started."), status);
            assertTrue(status.contains("Applet destroyed."));
            assertNotSame(applet, find(browser, Applet.class));
            assertEquals(2, applet.getClass().getField("inits").getInt(null));
            waitFor(() -> handlers() == 1, status);
            assertEquals(List.of("/applets/demo.jar"),
                    requests.stream().filter(r -> r.startsWith("/applets/")).toList());

            // Hidden and shown again on its page, the applet keeps its document, and
            // clearCache's dispose takes it out of the page.
            Applet second = find(browser, Applet.class);
            // The applet's context is its BoxApplet, which the test drives directly to hide and
            // show it.
            BoxApplet box = (BoxApplet) second.getAppletContext();
            status.clear();
            box.activeHide();
            box.activeShow();
            waitFor(() -> status.contains("Applet started."), status);
            assertEquals(base + "/a.html", String.valueOf(second.getDocumentBase()));
            // clearCache must end the handler thread and take the applet out of the component
            // tree.
            browser.clearCache();
            waitFor(() -> handlers() == 0, status);
            assertNull(find(browser, Applet.class));
        } finally {
            ((Window) browser.getParent()).dispose();
        }
    }

    /**
     * Loose class files from a file: codebase load under the sandbox, also a class that applet
     * code reaches later (TestApplet$Probe), while the applet itself still may not read files.
     */
    @Test
    public void looseClassesFromFile() throws Exception {
        // The page lies in the compiler's output directory, so that directory is the codebase and
        // demo/TestApplet.class loads as a loose file.
        File page = new File(classes, "l.html");
        Files.write(page.toPath(), "<applet code=demo.TestApplet width=60 height=60></applet>".getBytes());
        List<String> status = Collections.synchronizedList(new ArrayList<>());
        Browser browser = open(page.toURI().toURL().toString(), status);
        try {
            // Reading classes from disk does not let the applet read a file itself.
            assertTrue(status.toString(), status.contains("file SecurityException"));
        } finally {
            browser.clearCache();
            ((Window) browser.getParent()).dispose();
        }
    }

    /** A printer that draws each page into an image; Stop is pressed when page stopAt is asked for. */
    static class ImageJob extends PrintJob {
        /**
         * labels holds the dialog label seen at each getGraphics and at end; field and applet hold
         * on-screen bounds taken before the first page.
         */
        final List<BufferedImage> pages = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        /**
         * ends counts end calls; stopAt is the page count at which Stop is pressed, 0 for never.
         */
        int ends, stopAt;
        Rectangle field, applet;
        PrintDialog dialog;

        /**
         * Returns the first showing PrintDialog among all windows, or null.
         */
        static PrintDialog showing() {
            for (Window w : Window.getWindows())
                if (w instanceof PrintDialog && w.isShowing())
                    return (PrintDialog) w;
            return null;
        }

        /** The dialog's label, read under the locks that its writers hold. */
        static String text(PrintDialog d) {
            Label label;
            synchronized (d.getTreeLock()) {
                label = (Label) d.getComponent(0);
            }
            synchronized (label) {
                return label.getText();
            }
        }

        /**
         * Called once per page: records the label as it stands before that page, and when the page
         * count reaches stopAt presses Stop, so that page is still printed but no later one.
         */
        public Graphics getGraphics() {
            dialog = showing();
            labels.add(text(dialog));
            if (pages.isEmpty()) {
                // The dialog's owner is the frame holding the browser, so these are the
                // components' on-screen bounds.
                field = find(dialog.getOwner(), TextField.class).getBounds();
                applet = find(dialog.getOwner(), Applet.class).getBounds();
            }
            // A new image starts transparent, so any white on it was painted by the printing code.
            BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB);
            pages.add(page);
            if (pages.size() == stopAt) {
                Button stop = find(dialog, Button.class);
                stop.dispatchEvent(new ActionEvent(stop, ActionEvent.ACTION_PERFORMED, "Stop"));
            }
            return page.getGraphics();
        }

        public Dimension getPageDimension() {
            return new Dimension(400, 300);
        }

        public int getPageResolution() {
            return 72;
        }

        public boolean lastPageFirst() {
            return false;
        }

        /**
         * The printing test expects this entry without " (showing)", so end must run only after
         * the dialog has closed.
         */
        public void end() {
            labels.add(text(dialog) + (dialog.isShowing() ? " (showing)" : ""));
            ends++;
        }

        /** Prints through the modal dialog and closes it once it shows "Printing completed". */
        void print(Document doc) throws Exception {
            // The modal dialog blocks printDoc on this thread, so a second thread waits for the
            // final label and posts WINDOW_CLOSING, on which the dialog waits for its worker and
            // disposes.
            Thread closer = new Thread(() -> {
                try {
                    PrintDialog[] d = new PrintDialog[1];
                    waitFor(() -> (d[0] = showing()) != null && text(d[0]).equals("Printing completed"), labels);
                    d[0].getToolkit().getSystemEventQueue().postEvent(new WindowEvent(d[0], WindowEvent.WINDOW_CLOSING));
                } catch (InterruptedException e) {
                }
            });
            closer.start();
            doc.printDoc(this);
            closer.join();
        }
    }

    /** The pixels of the rectangle that are not white. */
    static int ink(BufferedImage page, int x, int y, int w, int h) {
        // Counts pixels other than opaque white in the w by h rectangle at x, y; a transparent
        // pixel counts too.
        int n = 0;
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (page.getRGB(i, j) != 0xffffffff)
                    n++;
        return n;
    }

    /**
     * The modal dialog prints page after page on white paper with the form control and the
     * applet, breaks between lines and table rows, and ends the job once; Stop gives fewer pages;
     * a null job (no print service) does nothing.
     */
    @Test
    public void printing() throws Exception {
        List<String> status = Collections.synchronizedList(new ArrayList<>());
        Browser browser = open(base + "/p.html", status);
        try {
            ImageJob job = new ImageJob();
            job.print(browser);
            int n = job.pages.size();
            assertTrue(job.labels.toString(), n > 3);
            List<String> labels = new ArrayList<>(List.of("Preparing to print"));
            // Page k's getGraphics sees the label left by page k-1, so the first page sees
            // "Preparing to print" and the final label comes from end.
            for (int i = 1; i < n; i++)
                labels.add("Printing page " + i);
            labels.add("Printing completed");
            assertEquals(labels, job.labels);
            assertEquals(1, job.ends);

            BufferedImage first = job.pages.get(0);
            // The first page must carry the text field: more than 20 non-white pixels in its area
            // shifted 10 pixels right.
            assertTrue(ink(first, job.field.x + 10, job.field.y, job.field.width, job.field.height) > 20);
            Rectangle a = job.applet;
            // The applet's yellow must appear just above its lower edge, at its on-screen place.
            assertEquals(0xffffff00, first.getRGB(a.x + 12, a.y + a.height - 2));
            for (BufferedImage page : job.pages) {
                int h = 0;
                // Scanning down column 355, h is the first non-white row; each page must stay
                // white for over 100 rows there, and its top row and row h-1 must be blank across
                // the first 360 columns.
                while (h < 300 && page.getRGB(355, h) == 0xffffffff)
                    h++;
                assertTrue(h > 100);
                assertEquals(0, ink(page, 0, 0, 360, 1) + ink(page, 0, h - 1, 360, 1));
            }

            // With stopAt 2, Stop is pressed while page 2 is requested; that page is still printed
            // and end still runs once.
            ImageJob stopped = new ImageJob();
            stopped.stopAt = 2;
            stopped.print(browser);
            assertEquals(2, stopped.pages.size());
            assertEquals(1, stopped.ends);

            // A null job must not open a dialog.
            browser.printDoc(null);
            assertNull(ImageJob.showing());
        } finally {
            // clearCache here ends the applet so its handler thread does not outlive the test.
            browser.clearCache();
            ((Window) browser.getParent()).dispose();
        }
    }
}
