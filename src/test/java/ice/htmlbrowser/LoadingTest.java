/*
 * Tests loading over http: and file: against one static JDK HttpServer on a free loopback port,
 * which serve dispatches by request path. Each test opens a fresh Browser in a Frame, navigates,
 * and checks the outcome through browser.search on the shown text, by polling for dialog windows,
 * or by reading screen pixels. open pairs gotoLocation with htmlWait; tests that must act while a
 * load is pending call gotoLocation alone. The late counter and the cookieHeaders list are static
 * and keep growing across the tests in the class.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading over http: and file: (BrowserURLLoader, ProcessURL): redirects, progress, error pages,
 * what a stopped load leaves behind, other content types, downloads, cookies, Basic authentication,
 * jam: and doc:, and the security manager the browser starts with.
 */
public class LoadingTest {

    static HttpServer server;
    static String base;
    /**
     * The tests take its length as the expected total in progress reports.
     */
    static final String BIG = "<title>Big</title>" + "<p>some words on a long page ".repeat(1500);
    /**
     * Built once; served for /f.zip and for any path ending in .jar, and written to a temp file
     * for the file: case.
     */
    static byte[] jar;
    /**
     * Each /late request adds 1 on arrival and 1 after closing, so a value of 4 means two requests
     * have finished.
     */
    static final AtomicInteger late = new AtomicInteger();
    /**
     * One entry per /show request: its Cookie header, or "null" when it sent none. It is written
     * on the server thread and read by the test.
     */
    static final List<String> cookieHeaders = new CopyOnWriteArrayList<String>();

    Frame frame;
    Browser browser;

    @BeforeClass
    public static void startServer() throws Exception {
        jar = jar("index.html", "<title>Jar index</title>Index <a href=b.html>b</a>".getBytes(),
                "b.html", "Entry <b>bee</b>".getBytes());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", LoadingTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        // Waits 300 ms, then closes without sending any status or headers.
        if (path.equals("/late")) {
            late.incrementAndGet();
            sleep(300);
            x.close();
            late.incrementAndGet();
            return;
        }
        String type = "text/html";
        int status = 200;
        byte[] body = ("<title>" + path + "</title>Plain page").getBytes();
        // -2 means use the body's length. /chunked passes 0, which HttpServer sends with chunked
        // encoding and no declared length.
        long length = -2;
        if (path.equals("/dir")) {
            x.getResponseHeaders().add("Location", base + "/dir/");
            status = 301;
        } else if (path.equals("/dir/") || path.equals("/chunked")) {
            body = BIG.getBytes();
            length = path.equals("/chunked") ? 0 : body.length;
        } else if (path.equals("/missing")) {
            status = 404;
            body = "<h1>Own 404 page</h1>".getBytes();
        } else if (path.equals("/t.txt")) {
            type = "text/plain";
            body = "<b>literal</b>".getBytes();
        } else if (path.equals("/i.gif")) {
            type = "image/gif";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "gif", out);
            body = out.toByteArray();
        } else if (path.equals("/f.zip") || path.endsWith(".jar")) {
            type = path.endsWith("zip") ? "application/zip" : "application/java-archive";
            body = jar;
        } else if (path.startsWith("/set")) {
            // Takes the text after "/set" as the value, so /setabc sets sess=abc.
            x.getResponseHeaders().add("Set-Cookie", "sess=" + path.substring(4) + "; Path=/");
            if (path.equals("/setnew")) {    // a log-in: the cookie comes with a redirect
                x.getResponseHeaders().add("Location", "/show");
                status = 302;
            }
        } else if (path.equals("/show")) {
            cookieHeaders.add(String.valueOf(x.getRequestHeaders().getFirst("Cookie")));
        } else if (path.equals("/auth")) {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            // Accepts only "Basic " plus the Base64 of joe:pw; any other header, or none, gets a
            // 401 with a Basic challenge.
            if (!("Basic " + Base64.getEncoder().encodeToString("joe:pw".getBytes())).equals(auth)) {
                x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
                status = 401;
                body = "<h1>Server 401</h1>".getBytes();
            } else {
                body = "<h1>Welcome joe</h1>".getBytes();
            }
        }
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, length == -2 ? body.length : length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] jar(String name1, byte[] entry1, String name2, byte[] entry2) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed before toByteArray, so the archive is complete.
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(name1));
            out.write(entry1);
            out.putNextEntry(new ZipEntry(name2));
            out.write(entry2);
        }
        return bytes.toByteArray();
    }

    @Before
    public void openWindow() {
        frame = new Frame();
        browser = new Browser();
        frame.add(browser);
        frame.setSize(400, 500);
        frame.setVisible(true);
    }

    @After
    public void closeWindow() {
        frame.dispose();
    }

    void open(String url) {
        browser.gotoLocation(url);
        browser.htmlWait(true);
    }

    boolean shows(String text) {
        return browser.search(0, text, true) >= 0;
    }

    /** Polls for a showing window of the class, as a user waits for a dialog. */
    static <T extends Window> T waitFor(Class<T> type) {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " appeared");
    }

    @Test
    public void httpLoadFollowsRedirectsAndReportsProgress() throws Exception {
        List<String> progress = new CopyOnWriteArrayList<String>();
        browser.addPropertyChangeListener(e -> {
            // The tests read each value as "read total ...".
            if (e.getPropertyName().equals("parsingProgress")) {
                progress.add(e.getNewValue().toString());
            }
        });
        open(base + "/dir");
        assertEquals(base + "/dir/", browser.getDocumentBaseString());
        assertEquals("Big", browser.getDocumentTitle());
        int length = BIG.length();
        // At least one report has the known total and a read count below it, so progress was
        // reported part way through.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches("\\d+ " + length + " .*")
                && Integer.parseInt(p.split(" ")[0]) < length));
        // The final report's count equals the total.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.startsWith(length + " " + length + " ")));
        progress.clear();
        open(base + "/chunked");
        // With chunked encoding the total is reported as -1.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches("\\d+ -1 .*")));
    }

    @Test
    public void errorPagesNameTheFailure() throws Exception {
        // A relative string with no page loaded yet cannot form a URL.
        open("no/such/page.html");
        assertTrue(shows("Malformed URL"));
        // The .invalid top-level domain is reserved and never resolves.
        open("http://no-such-host.invalid/");
        assertTrue(shows("Unknown host"));
        int closed;
        // The socket is closed at once, so nothing listens on that port afterwards.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        open("http://127.0.0.1:" + closed + "/");
        assertTrue(shows("Cannot connect to"));
        open(new File("/no/such/file.html").toURI().toURL().toString());
        assertTrue(shows("Cannot connect to"));
        // The server's own 404 body is displayed in place of a generated error.
        open(base + "/missing");
        assertTrue(shows("Own 404"));
    }

    @Test
    public void stoppedLoadWritesNoLateErrorIntoTheNextPage() throws Exception {
        // Starts the stalled load without waiting, then navigates away once the server has the
        // request.
        browser.gotoLocation(base + "/late");
        waitUntil(() -> late.get() > 0);
        open(base + "/plain");
        // The JDK retries a GET once after the server closed without answering.
        waitUntil(() -> late.get() >= 4);
        // Allows time for a late error from the stopped load to arrive before checking the page.
        sleep(500);
        assertTrue(shows("Plain"));
        assertFalse(shows("Cannot"));
    }

    static void waitUntil(java.util.function.BooleanSupplier condition) {
        // Returns quietly on timeout after 10 s; the assertions that follow report the failure.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            sleep(50);
        }
    }

    static void sleep(long ms) {
        // Turns an interrupt into AssertionError so that lambdas and helpers need no throws
        // clause.
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void otherContentIsShownLiterallyOrWrapped() throws Exception {
        // text/plain is shown as literal characters, tags included.
        open(base + "/t.txt");
        assertTrue(shows("<b>literal</b>"));
        // An image page shows its own URL as text.
        open(base + "/i.gif");
        assertTrue(shows(base + "/i.gif"));
    }

    @Test
    public void downloadIsSavedOrReportedCancelled() throws Exception {
        File target = File.createTempFile("download", ".zip");
        target.deleteOnExit();
        browser.gotoLocation(base + "/f.zip");
        FileDialog dialog = waitFor(FileDialog.class);
        // Filling in the dialog and hiding it accepts the download into the temp file.
        dialog.setDirectory(target.getParent());
        dialog.setFile(target.getName());
        dialog.setVisible(false);
        browser.htmlWait(true);
        assertTrue(shows("File download"));
        assertArrayEquals(jar, Files.readAllBytes(target.toPath()));
        // The query gives a different URL; hiding the dialog with no file chosen cancels the
        // download.
        browser.gotoLocation(base + "/f.zip?again");
        waitFor(FileDialog.class).setVisible(false);
        browser.htmlWait(true);
        assertTrue(shows("Could not"));
    }

    @Test
    public void cookiesGoBackWhileEnabledAndSurviveWriteRead() throws Exception {
        // Expected headers in order: sess=abc; none while cookies are off; abc again after
        // readCookies undoes /setxyz; then the cookie set on /setnew's 302 response, sent to
        // /show.
        open(base + "/setabc");
        open(base + "/show");
        Document.setCookieEnabled(false);
        try {
            open(base + "/show?off");
        } finally {
            Document.setCookieEnabled(true);
        }
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(saved)) {
            Document.writeCookies(out);
        }
        open(base + "/setxyz");
        Document.readCookies(new ObjectInputStream(new ByteArrayInputStream(saved.toByteArray())));
        open(base + "/show?restored");
        open(base + "/setnew");
        assertEquals(base + "/show", browser.getDocumentBaseString());
        assertEquals(List.of("sess=abc", "null", "sess=abc", "sess=new"), cookieHeaders);
    }

    @Test
    public void basicAuthAsksForNameAndPassword() throws Exception {
        browser.gotoLocation(base + "/auth");
        BrowserURLLoader.AuthDialog dialog = waitFor(BrowserURLLoader.AuthDialog.class);
        // Cancel is sent straight to the dialog's handler with its cancel command.
        dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, dialog.cancelAction));
        browser.htmlWait(true);
        // The error page must be painted on screen, not just held in the document.
        assertTrue("the late error page is painted", painted());
        assertTrue(shows("Authorization"));
        browser.gotoLocation(base + "/auth?again");
        dialog = waitFor(BrowserURLLoader.AuthDialog.class);
        dialog.panel.nameField.setText("joe");
        dialog.panel.passwordField.setText("pw");
        // The credentials match what serve accepts.
        dialog.actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, dialog.okAction));
        browser.htmlWait(true);
        assertTrue(shows("Welcome"));
    }

    /** Polls the screen for dark (text) pixels in the top of the page. */
    boolean painted() throws Exception {
        // Captures a 300x100 area at the browser's top-left up to 50 times, 100 ms apart. A pixel
        // with green below 100 counts as dark, which the white page cannot match.
        Robot robot = new Robot();
        Point at = browser.getLocationOnScreen();
        for (int i = 0; i < 50; i++) {
            BufferedImage shot = robot.createScreenCapture(new Rectangle(at.x, at.y, 300, 100));
            for (int y = 0; y < shot.getHeight(); y++) {
                for (int x = 0; x < shot.getWidth(); x++) {
                    if (new Color(shot.getRGB(x, y)).getGreen() < 100) {
                        return true;
                    }
                }
            }
            sleep(100);
        }
        return false;
    }

    @Test
    public void jarEntriesAreBrowsedThroughJamAndDocIsRefused() throws Exception {
        File file = File.createTempFile("pages", ".jar");
        file.deleteOnExit();
        Files.write(file.toPath(), jar);
        // The fragment names the entry to show, and the document base becomes a jam: URL.
        open(file.toURI().toURL() + "#b.html");
        assertTrue(browser.getDocumentBaseString().startsWith("jam:"));
        assertTrue(shows("bee"));
        // A relative name resolves against that jam: base.
        open("index.html");
        assertEquals("Jar index", browser.getDocumentTitle());
        // A jar fetched over http is browsed the same way.
        open(base + "/x.jar#b.html");
        assertTrue(shows("bee"));
        open("doc:x");
        assertTrue(shows("doc protocol"));
    }

    @Test
    public void securityManagerLeavesTheBrowserAlone() throws Exception {
        // The browser installs this manager by the time a test runs.
        assertTrue(System.getSecurityManager() instanceof BrowserSecurityManager);
        open(base + "/dir/");
        browser.search(0, "words", true);
        // Ctrl+C after searching for "words" must reach the system clipboard despite the security
        // manager.
        browser.getComponent(0).dispatchEvent(new KeyEvent(browser.getComponent(0), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
        assertEquals("words", Toolkit.getDefaultToolkit().getSystemClipboard()
                .getData(DataFlavor.stringFlavor).toString().trim());
    }
}
