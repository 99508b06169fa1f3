/*
 * Runs Browser and ICEBrowser end to end against a local HTTP server that is started once for the
 * class. The server serves fixed pages from a path table, plus one slow page with no length, and
 * logs every request so tests can count fetches. Each test puts a component into its own 500x400
 * Frame through open, loads pages with go, and polls with until wherever the browser updates on
 * its own threads. The request log and page table are shared by every test, so most counts are
 * compared with a value taken just before the action. Absolute counts are used only for paths that
 * a single test fetches.
 */
package ice.htmlbrowser;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Frames, navigation, find, encodings, scrolling, the document cache and the embedding API. */
public class NavigationTest {

    /**
     * Bound to port 0 so the system picks a free port; base records the port it chose.
     */
    private static HttpServer server;
    private static String base;
    /**
     * Synchronized because the handler appends from pool threads while tests read it. An entry is
     * the method and path, plus " body" when the request has one, e.g. "POST /post.cgi
     * q=a+b&go=Send".
     */
    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Path to {Content-Type, body}. Bodies hold one char per byte and are written as ISO-8859-1,
     * so the body's length is also its byte length for Content-Length.
     */
    private static final Map<String, String[]> pages = new HashMap<>();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh Frame, which dispose
     * closes.
     */
    private Frame frame = new Frame();

    @BeforeClass
    public static void serve() throws IOException {
        // longPage output is wider and taller than the frame, so both scroll axes have room to
        // move.
        page("/a.html", longPage("Page A"));
        page("/b.html", longPage("Page B"));
        page("/c.html", "<title>Page C</title><p>third page");
        page("/x.html", "<p>same words");
        // Outer frameset rows give a flexible top and a 100-pixel bottom; the inner cols split the
        // top in halves. All three frames load x.html; left sets only marginwidth, right turns
        // scrolling off.
        page("/frames.html", "<title>Frames</title><frameset rows=\"*,100\"><frameset cols=\"50%,50%\">"
                + "<frame src=x.html name=left marginwidth=30><frame src=x.html name=right scrolling=no></frameset>"
                + "<frame src=x.html name=bottom></frameset>");
        // The charset appears only in META while the header says plain text/html, so the browser
        // must find it while parsing; é is stored as one byte.
        page("/meta.html", "<meta http-equiv=Content-Type content=\"text/html; charset=ISO-8859-1\"><p>caf\u00e9");
        // Same byte, but the charset comes in the Content-Type header instead.
        pages.put("/hdr.html", new String[] {"text/html; charset=ISO-8859-1", "<p>header caf\u00e9"});
        // No charset anywhere; the encoding test supplies it through setEncoding.
        page("/plain.html", "<p>plain caf\u00e9");
        page("/empty.html", "<title>Empty</title>");
        page("/post.cgi", "<title>Posted</title>");
        // A blank 60x30 PNG backs the image map. toString(ISO_8859_1) maps each byte to one char,
        // so the handler's getBytes(ISO_8859_1) writes the same bytes back.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        pages.put("/map.png", new String[] {"image/png", png.toString(ISO_8859_1)});
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests be answered while the slow page is still streaming.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().toString();
            // The request is logged before any response is written, so a count taken after
            // htmlWait returns already includes it.
            byte[] in = ex.getRequestBody().readAllBytes();
            requests.add(ex.getRequestMethod() + " " + path + (in.length > 0 ? " " + new String(in) : ""));
            try (OutputStream out = ex.getResponseBody()) {
                if (path.equals("/slow")) {    // no length, and slow: a large page still arriving
                    ex.getResponseHeaders().set("Content-Type", "text/html");
                    // Length 0 makes the server use chunked encoding, so the client gets no
                    // Content-Length.
                    ex.sendResponseHeaders(200, 0);
                    // The update part writes, then sleeps, then flushes, so each line arrives
                    // about 50 ms after the one before. 400 lines take about 20 s, long enough for
                    // tests to stop the load partway.
                    for (int i = 0; i < 400; i++, Thread.sleep(50), out.flush())
                        out.write(("<p>Line " + i + " of the slow page\n").getBytes());
                    return;
                }
                String[] p = pages.get(path);
                ex.getResponseHeaders().set("Content-Type", p[0]);
                // Char count equals byte count here because bodies are ISO-8859-1 with one char
                // per byte.
                ex.sendResponseHeaders(200, p[1].length());
                out.write(p[1].getBytes(ISO_8859_1));
            } catch (IOException | InterruptedException e) {
                // the browser closed a stopped load
            }
        });
        server.start();
        // Ends in a slash so tests can append page names such as "a.html".
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServing() {
        server.stop(0);
    }

    @After
    public void dispose() {
        frame.dispose();
    }

    private static void page(String path, String body) {
        pages.put(path, new String[] {"text/html", body});
    }

    private static String longPage(String title) {
        // Each row is three copies of a 49-char phrase (147 chars) plus a newline, repeated 120
        // times inside an unclosed pre. The page starts with "<title>" + title + "</title>", which
        // the cache test reads back.
        return "<title>" + title + "</title><pre>" + ("wide words to make the page wider than the frame ".repeat(3) + "\n").repeat(120);
    }

    /**
     * Calls writeExternal directly instead of writeObject, so the bytes hold only what the
     * component writes, and readExternal on a fresh instance can read them back.
     */
    private static byte[] externalize(java.io.Externalizable e) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            e.writeExternal(out);
        }
        return bytes.toByteArray();
    }

    /**
     * Adds the component before sizing and showing, so it has a real size and peer before any page
     * loads.
     */
    private <T extends Component> T open(T c) {
        frame.add(c);
        frame.setSize(500, 400);
        frame.setVisible(true);
        return c;
    }

    private static long count(String request) {
        // Copies the log first; ArrayList's constructor takes it through toArray, which the
        // synchronized wrapper guards, so concurrent appends are safe.
        return new ArrayList<>(requests).stream().filter(request::equals).count();
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 400 times at 50 ms (about 20 s), then asserts, so a condition that never
        // holds fails as an assertion before the 60 s test timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Walks the tree depth first, leaving out c itself. A match that is also a Container is
     * searched as well.
     */
    private static <T> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) found.add(type.cast(child));
            if (child instanceof Container) found.addAll(all((Container) child, type));
        }
        return found;
    }

    private static <T> T first(Container c, Class<T> type) {
        // The first match in depth-first order, or null when none exists.
        return all(c, type).stream().findFirst().orElse(null);
    }

    private static void go(Browser b, String page) {
        b.gotoLocation(base + page);
        b.htmlWait(true);
    }

    private static void mouse(Component c, int id, int modifiers, int x, int y) {
        // dispatchEvent handles the event at once on the calling thread, with click count 1 and a
        // zero timestamp.
        c.dispatchEvent(new MouseEvent(c, id, 0, modifiers, x, y, 1, false));
    }

    /** Enter in the address field loads the typed URL; the address field, title and status follow. */
    @Test(timeout = 60000)
    public void addressFieldLoadsTheTypedLocation() throws Exception {
        ICEBrowser ice = open(new ICEBrowser(base + "a.html", frame));
        ice.getBrowser().htmlWait(true);
        long before = count("GET /c.html");
        // The address field is picked out as the TextField with 80 columns.
        TextField address = all(ice, TextField.class).stream().filter(t -> t.getColumns() == 80).findFirst().get();
        address.setText(base + "c.html");
        // An ACTION_PERFORMED event is what Enter produces in a TextField.
        address.dispatchEvent(new ActionEvent(address, ActionEvent.ACTION_PERFORMED, address.getText()));
        ice.getBrowser().htmlWait(true);
        // The frame title is set on the browser's own thread, so it is polled rather than read
        // once.
        until(() -> frame.getTitle().equals("ICE Browser - [Page C]"));
        assertEquals(base + "c.html", address.getText());
        assertTrue(all(ice, Label.class).stream().anyMatch(l -> l.getText().equals("Parsing done")));
        // before was taken after the first load, so exactly one new GET means Enter fetched the
        // page once.
        assertEquals(before + 1, count("GET /c.html"));
    }

    /** Back and Forward bring pages back at their scroll positions; Reload fetches again. */
    @Test(timeout = 60000)
    public void historyRestoresPagesWithScrollPositionsAndReloadFetchesAgain() throws Exception {
        Browser b = open(new Browser());
        go(b, "a.html");
        // setScrollPosition applies asynchronously, so the position is polled before leaving the
        // page.
        b.setScrollPosition(0, 300);
        until(() -> b.getScrollPosition().y == 300);
        go(b, "b.html");
        assertEquals(Arrays.asList(base + "a.html"), b.getBackHistory());
        b.goBack();
        b.htmlWait(true);
        assertEquals("Page A", b.getDocumentTitle());
        // Back must restore the saved 300-pixel offset, not just the page.
        until(() -> b.getScrollPosition().y == 300);
        assertEquals(Arrays.asList(base + "b.html"), b.getForwardHistory());
        b.goForward();
        b.htmlWait(true);
        assertEquals("Page B", b.getDocumentTitle());
        long before = count("GET /b.html");
        b.reload();
        b.htmlWait(true);
        // Reload must request the page again even though it is the current page.
        assertEquals(before + 1, count("GET /b.html"));
    }

    /** Text shows before the end; Stop leaves a partial page, the normal cursor and an unknown length. */
    @Test(timeout = 60000)
    public void stopEndsALoadInProgress() throws Exception {
        Browser b = open(new Browser());
        List<String> progress = Collections.synchronizedList(new ArrayList<>());
        // Collects every parsingProgress value for the format check at the end.
        b.addPropertyChangeListener(e -> {
            if (e.getPropertyName().equals("parsingProgress")) progress.add((String) e.getNewValue());
        });
        b.gotoLocation(base + "slow");
        until(() -> b.search(0, "Line 40", true) >= 0);
        b.htmlInterrupt();
        b.htmlWait(true);
        // Only 400 lines are sent, numbered 0 to 399, so missing "399" shows the last line never
        // came.
        assertTrue(b.search(0, "399", true) < 0);
        assertEquals(Cursor.DEFAULT_CURSOR, first(b, DocContainer.class).getCursor().getType());
        // Each value is a number, then -1 because the chunked reply gave no length, then the frame
        // name _top.
        assertTrue(new ArrayList<>(progress).stream().anyMatch(p -> p.matches("\\d+ -1 _top")));
    }

    /** Frames are sized and loaded with their margins; targets load by name, unknown names in the top. */
    @Test(timeout = 60000)
    public void framesLoadTheirSourcesAndNamedTargets() throws Exception {
        Browser b = open(new Browser());
        go(b, "c.html");    // short: the next page starts by showing the vertical bar again
        go(b, "frames.html");    // ends although the frameset drops the frame it waits on
        until(() -> b.getFrameNames().contains("bottom"));
        // The top frame, the two unnamed framesets named by appending #index, then the named
        // frames in document order.
        assertEquals(Arrays.asList("_top", "_top#0", "_top#0#0", "left", "right", "bottom"), b.getFrameNames());
        assertEquals("", b.getSelectedText(true));    // the top holds the frameset, with no text of its own
        int[] heights = new int[2];
        // Both frames hold the same x.html, so any height difference comes only from their
        // margins.
        for (int i = 0; i < 2; i++) {
            b.setCurrentFrame(i == 0 ? "left" : "right");
            b.htmlWait(true);
            until(() -> b.getDocumentSize().height > 0);
            heights[i] = b.getDocumentSize().height;
        }
        // MARGINWIDTH alone makes MARGINHEIGHT 0; a frame without margins keeps 10 above and below
        assertEquals(20, heights[1] - heights[0]);
        b.setCurrentFrame("bottom");
        // The bottom row of the frameset is 100 pixels.
        assertEquals(100, b.getViewportSize().height);
        // Targeted load into "right" replaces only that frame; left stays, as checked below.
        b.gotoLocation(base + "c.html", "right", null);
        b.htmlWait(true);
        assertEquals("right", b.getCurrentFrame());
        assertEquals(base + "c.html", b.getCurrentLocation());
        until(() -> all(b, Scrollbar.class).stream().noneMatch(Component::isVisible));    // none in SCROLLING=NO
        assertTrue(b.getFrameNames().contains("left"));
        // An unknown target name loads into the top, replacing the whole frameset.
        b.gotoLocation(base + "c.html", "nosuch", null);
        b.htmlWait(true);
        assertEquals(Arrays.asList("_top"), b.getFrameNames());
        assertEquals("Page C", b.getDocumentTitle());
    }

    /** Find wraps round through nested cells; dragging selects; Ctrl-C copies; dark pages invert. */
    @Test(timeout = 60000)
    public void findWrapsAndSelectionIsCopied() throws Exception {
        Browser b = open(new Browser());
        b.parseHTMLString("one target here<p>two target<table><tr><td><table><tr><td>inner target zebra"
                + "</table></table><p>end of line");
        // -1 starts from the beginning; each later call passes the previous result to find the
        // next match.
        int first = b.search(-1, "target", true);
        int second = b.search(first, "target", true);
        int cell = b.search(second, "target", true);
        assertEquals("target", b.getSelectedText(true).trim());
        // A fourth search from the nested cell wraps back to the first match.
        assertEquals(first, b.search(cell, "target", true));
        assertEquals(3, new HashSet<>(Arrays.asList(first, second, cell)).size());
        assertTrue(b.search(-1, "zebra", true) >= 0);
        assertTrue(b.search(-1, "of line", true) >= 0);    // the last word may end the document
        // A miss returns -1 and, as the next line checks, clears the selection.
        assertEquals(-1, b.search(-1, "absent", true));
        assertEquals("", b.getSelectedText(true));

        DocContainer dc = first(b, DocContainer.class);
        // Press at x=5, drag through x=5, 105, 205, 305, release at 400, all on y=15, which covers
        // the whole first line.
        mouse(dc, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 5, 15);
        for (int x = 5; x < 400; x += 100)
            mouse(dc, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, x, 15);
        mouse(dc, MouseEvent.MOUSE_RELEASED, InputEvent.BUTTON1_MASK, 400, 15);
        assertEquals("one target here", b.getSelectedText(true).trim());
        DocumentFrame df = first(b, DocumentFrame.class);
        // keyPressed is called directly, so Ctrl-C copies without the event queue.
        df.keyPressed(new KeyEvent(df, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_C, 'c'));
        assertEquals(b.getSelectedText(true),
                Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));

        b.parseHTMLString("<body bgcolor=#000040><p>target one<p>target two");
        // On a dark bgcolor the selection colours turn to white highlight with black text.
        assertEquals(Color.white, first(b, DocContainer.class).getSelectionColor());
        assertEquals(Color.black, first(b, DocContainer.class).getSelectedTextColor());
        int found = b.search(-1, "target", true);
        b.parseHTMLString("<p>nothing here");
        assertEquals(-1, b.search(found, "target", true));    // a new document starts a new search
    }

    /** A META charset is read again once; a header charset and the encoding field apply. */
    @Test(timeout = 60000)
    public void encodingsComeFromMetaHeaderAndField() throws Exception {
        Browser b = open(new Browser());
        go(b, "meta.html");
        // Finding the META charset makes the browser fetch the page a second time, and only once.
        assertEquals(2, count("GET /meta.html"));
        assertTrue(b.search(-1, "caf\u00e9", true) >= 0);
        go(b, "hdr.html");
        // With the charset in the header there is no second fetch.
        assertEquals(1, count("GET /hdr.html"));
        assertTrue(b.search(-1, "caf\u00e9", true) >= 0);
        go(b, "plain.html");
        // Changing the encoding fetches the current page again, giving its second GET.
        b.setEncoding("ISO-8859-1");
        b.htmlWait(true);
        assertEquals(2, count("GET /plain.html"));
        assertTrue(b.search(-1, "caf\u00e9", true) >= 0);
    }

    /** Positions round-trip on both axes; keys and drags scroll, also in a ScrollPane; the scroll modes. */
    @Test(timeout = 60000)
    public void scrollingByPositionKeysDragAndModes() throws Exception {
        Browser b = open(new Browser());
        go(b, "a.html");
        assertEquals(new Point(0, 0), b.getScrollPosition());
        b.setScrollPosition(50, 300);
        until(() -> b.getScrollPosition().equals(new Point(50, 300)));
        DocumentFrame df = first(b, DocumentFrame.class);
        int page = b.getViewportSize().height;
        // Page Down moves by exactly one viewport height.
        df.keyPressed(new KeyEvent(df, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_PAGE_DOWN, KeyEvent.CHAR_UNDEFINED));
        until(() -> b.getScrollPosition().y == 300 + page);
        // Left arrow steps 20 pixels: x goes from 50 to 30.
        df.keyPressed(new KeyEvent(df, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED));
        until(() -> b.getScrollPosition().equals(new Point(30, 300 + page)));
        DocContainer dc = first(b, DocContainer.class);
        // A right-button drag from (200,200) to (180,150) scrolls by the pointer's travel in
        // reverse: x 30+20=50, y 300+page+50.
        mouse(dc, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON3_MASK, 200, 200);
        mouse(dc, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON3_MASK, 180, 150);
        until(() -> b.getScrollPosition().equals(new Point(50, 350 + page)));
        try {
            // Scroll mode is stored in the static Document.scrollMode, which the finally block
            // resets for other tests.
            b.setScrollMode(Document.SCROLL_SCROLLPANE);
            b.htmlWait(true);
            assertNotNull(first(b, ScrollPane.class));
            b.setScrollPosition(0, 100);
            assertEquals(100, b.getScrollPosition().y);
            // The pane's document moves under a still pointer, so events come in document coordinates.
            DocContainer whole = first(b, DocContainer.class);
            // Adding the scroll y keeps the pointer at screen y 200, 150, 100. Moving up 100
            // pixels scrolls from 100 to 200.
            for (int y = 200; y >= 100; y -= 50)
                mouse(whole, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON3_MASK, 200, y + b.getScrollPosition().y);
            assertEquals(200, b.getScrollPosition().y);
            // A left-button press and drag inside the view selects text without scrolling.
            mouse(whole, MouseEvent.MOUSE_PRESSED, InputEvent.BUTTON1_MASK, 10, 400);
            mouse(whole, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, 10, 400);
            mouse(whole, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, 20, 430);
            assertEquals(200, b.getScrollPosition().y);
            assertTrue(b.getSelectedText(false).contains("wide words"));
            // Dragging 20 pixels below the viewport's bottom edge scrolls by those 20 pixels, from
            // 200 to 220.
            mouse(whole, MouseEvent.MOUSE_DRAGGED, InputEvent.BUTTON1_MASK, 20, 200 + b.getViewportSize().height + 20);
            assertEquals(220, b.getScrollPosition().y);
            // With pjavaMode set, the default mode shows neither a ScrollPane nor Scrollbars.
            Document.pjavaMode = true;
            b.setScrollMode(Document.SCROLL_DEFAULT);
            assertNull(first(b, ScrollPane.class));
            assertNull(first(b, Scrollbar.class));
        } finally {
            // Both fields are static, so they are reset even when an assertion fails.
            Document.pjavaMode = false;
            Document.scrollMode = Document.SCROLL_DEFAULT;
        }
    }

    /** The cache replays pages without a request until Reload or clearCache; a stopped load is not kept. */
    @Test(timeout = 60000)
    public void cacheReplaysWithoutANewRequest() throws Exception {
        Browser b = open(new Browser());
        b.setCacheSize(5);
        try {
            go(b, "a.html");
            go(b, "b.html");
            long a = count("GET /a.html"), bs = count("GET /b.html");
            b.goBack();
            b.htmlWait(true);
            assertEquals("Page A", b.getDocumentTitle());
            // Going back replays A from the cache: no new GET.
            assertEquals(a, count("GET /a.html"));
            Reader source = b.getHTMLSource();
            assertTrue(source instanceof LexCacheCell);
            char[] text = new char[20];
            // The first 20 chars of longPage's output are exactly "<title>Page A</title".
            assertEquals("<title>Page A</title", new String(text, 0, source.read(text)));
            b.reload();
            b.htmlWait(true);
            assertEquals(a + 1, count("GET /a.html"));
            // After clearCache, revisiting B must fetch it again.
            b.clearCache();
            go(b, "b.html");
            assertEquals(bs + 1, count("GET /b.html"));

            long slow = count("GET /slow");
            b.gotoLocation(base + "slow");
            until(() -> b.search(0, "Line 5", true) >= 0);
            b.htmlInterrupt();
            go(b, "c.html");
            b.gotoLocation(base + "slow");
            // A second GET of /slow shows the stopped load was not kept for replay.
            until(() -> count("GET /slow") == slow + 2);
            b.htmlInterrupt();
        } finally {
            // Puts the cache size back even when an assertion fails.
            b.setCacheSize(0);
        }
    }

    /** Link events 3, 2, 4, 1 with the absolute link, the frame name and a POST body. */
    @Test(timeout = 60000)
    public void linkEventsReachListeners() throws Exception {
        Browser b = open(new Browser());
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        b.addMouseOverLinkListener(new MouseOverLinkListener() {
            // Logs the event id, absolute link, target frame and output string, separated by
            // spaces.
            void add(MouseOverLinkEvent e) {
                events.add(e.getID() + " " + e.getLink() + " " + e.getTargetFrame() + " " + e.getOutputString());
            }
            public void mouseOverLinkEntered(MouseOverLinkEvent e) { add(e); }
            public void mouseOverLinkExited(MouseOverLinkEvent e) { add(e); }
            public void mouseOverLinkMoved(MouseOverLinkEvent e) { add(e); }
            public void mouseOverLinkClicked(MouseOverLinkEvent e) { add(e); }
        });
        go(b, "c.html");
        // Two 30-pixel-wide areas split the 60x30 image: the left goes to a.html in frame "right",
        // the right goes to b.html with no target.
        b.parseHTMLString("<img src=map.png usemap=#m width=60 height=30 border=0><map name=m>"
                + "<area shape=rect coords=0,0,29,29 href=a.html target=right><area shape=rect coords=30,0,59,29 href=b.html>"
                + "</map>");
        DocContainer dc = first(b, DocContainer.class);
        // Moves to (15,20) on the left area, (50,20) on the right area, then (300,20) off the map.
        // The release back on the left area follows. This gives the five events below in order; an
        // area without a target reports _top and a plain link has a null output string.
        mouse(dc, MouseEvent.MOUSE_MOVED, 0, 15, 20);
        mouse(dc, MouseEvent.MOUSE_MOVED, 0, 50, 20);
        mouse(dc, MouseEvent.MOUSE_MOVED, 0, 300, 20);
        mouse(dc, MouseEvent.MOUSE_RELEASED, 0, 15, 20);
        assertEquals(Arrays.asList("3 " + base + "a.html right null", "2 " + base + "b.html _top null",
                "4 " + base + "b.html _top null", "4 " + base + "a.html right null", "1 " + base + "a.html right null"),
                events);
        b.htmlWait(true);
        // Submitting this form must post the text field and the pressed button's name and value.
        b.parseHTMLString("<form method=post action=post.cgi><input name=q value=\"a b\"><input type=submit name=go value=Send>");
        events.clear();
        Button send = first(dc, Button.class);
        send.dispatchEvent(new ActionEvent(send, ActionEvent.ACTION_PERFORMED, "Send"));
        // The second event is the click. Its output string is the form body, with the space in "a
        // b" encoded as "+".
        assertEquals("1 " + base + "post.cgi _top q=a+b&go=Send", events.get(1));
        b.htmlWait(true);
        // The server must then receive that body in a POST.
        until(() -> requests.contains("POST /post.cgi q=a+b&go=Send"));
    }

    /** Property events, parsing, fonts, sizes and externalization of Document and ICEBrowser. */
    @Test(timeout = 60000)
    public void embeddingApiParsesAndExternalizes() throws Exception {
        Browser b = open(new Browser());
        Set<String> names = Collections.synchronizedSet(new HashSet<>());
        // Gathers each property name fired, for the check at the end of the first part.
        b.addPropertyChangeListener(e -> names.add(e.getPropertyName()));
        for (int i = 0; i < 5; i++) {    // htmlWait waits for the layout, which races the parser
            b.parseHTMLString("<p>short " + i);
            assertTrue(b.getDocumentSize().height > 0);
        }
        go(b, "empty.html");    // no box: no layout answers the bar shown again
        b.parseHTMLString(longPage("Parsed"));
        assertEquals("Parsed", b.getDocumentTitle());
        Dimension doc = b.getDocumentSize(), view = b.getViewportSize();
        // The viewport is narrower than the 500-pixel frame but wider than 400, and the long page
        // is taller than it.
        assertTrue(doc.height > view.height && view.width <= 500 && view.width > 400);
        b.setProportionalFont(new Font("Serif", Font.PLAIN, 20));
        b.setFixedFont(new Font("Monospaced", Font.PLAIN, 20));
        // Parsing a stream keeps the fonts set beforehand; at size 20 the same text lays out
        // taller than before.
        b.parseHTMLStream(new ByteArrayInputStream(longPage("Stream").getBytes()));
        assertEquals(new Font("Serif", Font.PLAIN, 20), b.getProportionalFont());
        assertEquals(new Font("Monospaced", Font.PLAIN, 20), b.getFixedFont());
        assertEquals("Stream", b.getDocumentTitle());
        assertTrue(b.getDocumentSize().height > doc.height);
        go(b, "c.html");
        b.setCurrentFrame("nosuch");
        b.setStatusString("status");
        b.setScrollPosition(0, 10);
        // Each of these property names must have fired at least once during the steps above.
        until(() -> names.containsAll(Arrays.asList("documentTitle", "statusString", "documentBase",
                "currentLocation", "currentFrame", "parsingProgress", "scrollPosition")));

        b.setName("saved");
        Browser copy = new Browser();
        frame.add(copy);
        // The copy gets its name and location from the externalized bytes and loads that page
        // again, so Page C's title comes back.
        copy.readExternal(new ObjectInputStream(new ByteArrayInputStream(externalize(b))));
        copy.htmlWait(true);
        assertEquals("saved", copy.getName());
        assertEquals("Page C", copy.getDocumentTitle());
        // ICEBrowser is built with a null frame here and is never shown; only the location and
        // control visibility are round-tripped.
        ICEBrowser ice = new ICEBrowser(base + "c.html", null), back = new ICEBrowser();
        ice.setVisibleControl(false);
        back.readExternal(new ObjectInputStream(new ByteArrayInputStream(externalize(ice))));
        assertEquals(base + "c.html", back.getCurrentLocation());
        assertTrue(!back.isVisibleControl());
    }
}
