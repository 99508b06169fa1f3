/*
 * Drives a Browser placed in a 400 by 600 Frame through JUnit tests that load small HTML pages
 * from a temporary directory or a local HttpServer. Each page is checked two ways: by the document
 * coordinates of its A NAME anchors, taken from the DocContainer, and by the pixels that container
 * paints into an offscreen image. Each test navigates and then calls settle, which waits for
 * htmlWait, a published layout and a stable render before anything is measured. The ink helpers
 * turn image regions into text grids of '#' and '.', so a glyph, marker or rule can be compared
 * with a reference drawn in the same font by inkOf. setUp builds a fresh frame, browser and
 * directory for each test, and tearDown disposes the frame.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Text layout, lists, floats and links, seen through a Browser in a Frame. */
public class TextLayoutTest {

    private Frame frame;
    private Browser browser;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Each test writes into its own new directory, so a file name such as g.html can appear in
        // two tests without clashing.
        dir = Files.createTempDirectory("layout").toFile();
        frame = new Frame();
        browser = new Browser();
        frame.add(browser);
        // This width sets the layout width that the alignment, centring and float checks compute
        // against; the rewrap test later widens it to 800.
        frame.setSize(400, 600);
    }

    @After
    public void tearDown() {
        frame.dispose();
    }

    // ---- helpers ----

    private URL page(String name, String html) throws Exception {
        File f = new File(dir, name);
        // Writes the markup as ISO-8859-1 bytes; the tests keep non-ASCII characters as entities,
        // so the browser has to decode them.
        Files.write(f.toPath(), html.getBytes("ISO-8859-1"));
        // A file: URL lets relative values such as src=f.png or href=x.html resolve against the
        // same directory.
        return f.toURI().toURL();
    }

    /** Shows the window, opens the URL and waits until the page is laid out. */
    private void open(URL url) throws Exception {
        // The window is shown before navigating, so the first layout happens at the frame's size;
        // the last two tests check the reverse order.
        frame.setVisible(true);
        browser.gotoLocation(url.toString());
        settle();
    }

    /**
     * htmlWait(true) may return before the layout thread has finished, so this also waits until
     * a layout is published and two renders 100 ms apart agree.
     */
    private void settle() throws Exception {
        browser.htmlWait(true);
        // Both conditions are needed: the container may not exist yet, and a zero document height
        // means no layout has been published.
        waitFor(() -> container() != null && browser.getDocumentSize().height > 0);
        String last = "";
        // The first comparison is against the empty string, so at least two renders happen 100 ms
        // apart, and the loop ends only when a view equals the one before it.
        for (String now = view(); !now.equals(last); now = view()) {
            last = now;
            Thread.sleep(100);
        }
    }

    private String view() {
        BufferedImage im = render(container().getWidth(), container().getHeight());
        // The scroll position is prepended, so a scroll that leaves the pixels unchanged still
        // counts as a change and keeps settle waiting.
        return browser.getScrollPosition() + java.util.Arrays.toString(im.getRGB(0, 0, im.getWidth(),
                im.getHeight(), null, 0, im.getWidth()));
    }

    private static void waitFor(BooleanSupplier cond) throws InterruptedException {
        // The condition is tested before the deadline, so a condition that is already true returns
        // at once; after 10 seconds of false results the assertion fails the test.
        for (long end = System.currentTimeMillis() + 10000; !cond.getAsBoolean();) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private DocContainer container() {
        return find(browser);
    }

    /**
     * Depth-first search from the browser down through child components; it returns the first
     * DocContainer found in child order, or null when none exists yet.
     */
    private static DocContainer find(Component c) {
        if (c instanceof DocContainer) return (DocContainer) c;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) {
                DocContainer d = find(k);
                if (d != null) return d;
            }
        return null;
    }

    /** Document position of the box named by A NAME. */
    private Point at(String name) {
        try {
            // The name is resolved as a fragment of the current document base, so it only finds
            // anchors on the page currently shown.
            return container().getAnchorPoint(new URL(browser.getDocumentBase(), "#" + name));
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    /** Position in the view, where render draws it. */
    private Point shown(String name) {
        // Subtracts the scroll offset from the document position; for example, an anchor at y 900
        // in a view scrolled to 700 is drawn at y 200.
        Point p = at(name), s = browser.getScrollPosition();
        return new Point(p.x - s.x, p.y - s.y);
    }

    /** Paints the view into an image on the event thread, where the window paints too. */
    private BufferedImage render(int w, int h) {
        // TYPE_INT_RGB has no alpha, so getRGB values masked with 0xffffff compare directly with
        // colours given in the HTML.
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setClip(0, 0, w, h);
        try {
            // invokeAndWait blocks until paint returns, so the image is complete when handed back;
            // any failure on the event thread is rethrown as an AssertionError.
            EventQueue.invokeAndWait(() -> {
                // setBackground only affects clearRect, so any clearing done by paint uses the
                // container's background colour.
                g.setBackground(container().getBackground());
                container().paint(g);
            });
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        g.dispose();
        return im;
    }

    /** The dark pixels of a region, cropped to their bounding box, one text row per pixel row. */
    private static String ink(BufferedImage im, int x0, int y0, int w, int h) {
        // The minimums start past the region and the maximums at -1, so a region without dark
        // pixels leaves maxY below minY and the result is the empty string.
        int minX = w, minY = h, maxX = -1, maxY = -1;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (dark(im.getRGB(x0 + x, y0 + y))) {
                    minX = Math.min(minX, x); maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y); maxY = Math.max(maxY, y);
                }
        StringBuilder s = new StringBuilder();
        // Each pixel row ends with a newline; for example, a solid block 3 wide and 2 high reads
        // as two lines of ### each followed by a newline.
        for (int y = minY; y <= maxY; y++, s.append('\n'))
            for (int x = minX; x <= maxX; x++)
                s.append(dark(im.getRGB(x0 + x, y0 + y)) ? '#' : '.');
        return s.toString();
    }

    private static boolean dark(int rgb) {
        // A pixel is dark when red, green and blue sum to less than 384, half of the 765 maximum:
        // 0x7f7f7f sums to 381 and is dark, while 0x808080 sums to 384 and is not.
        return ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) < 384;
    }

    /** The first row below y that is dark across the whole width w, relative to y. */
    private static int fullRow(BufferedImage im, int x, int y, int w) {
        // Checks up to 20 one-pixel rows. Because ink crops to the dark pixels, a row yields
        // exactly w '#' only if every pixel from x to x+w-1 is dark. Returns -1 when none of the
        // rows match.
        for (int r = 0; r < 20; r++)
            if (ink(im, x, y + r, w, 1).equals("#".repeat(w) + "\n")) return r;
        return -1;
    }

    /** The ink of a string drawn in the font on white. */
    private static String inkOf(String text, Font font) {
        // The text is drawn at baseline 25, but ink crops to the bounding box, so the result
        // compares with ink taken from a render at any position.
        BufferedImage im = new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = im.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 300, 40);
        g.setColor(Color.black);
        g.setFont(font);
        g.drawString(text, 5, 25);
        return ink(im, 0, 0, 300, 40);
    }

    private static FontMetrics metrics(Font f) {
        // The width and position asserts hold only if the browser lays out with the same metrics
        // that this toolkit returns.
        return Toolkit.getDefaultToolkit().getFontMetrics(f);
    }

    private void mouse(int id, Point p) {
        DocContainer dc = container();
        Point s = browser.getScrollPosition();
        // Converts the document point to view coordinates and adds 2 pixels on each axis, so the
        // event lands inside the anchor's box rather than on its corner; dispatchEvent delivers it
        // synchronously with BUTTON1 and click count 1.
        dc.dispatchEvent(new MouseEvent(dc, id, System.currentTimeMillis(), 0,
                p.x + 2 - s.x, p.y + 2 - s.y, 1, false, MouseEvent.BUTTON1));
    }

    private static String filler() {
        StringBuilder s = new StringBuilder();
        // Forty paragraphs put any anchor placed after them far down the page, so reaching it
        // takes a scroll.
        for (int i = 0; i < 40; i++) s.append("<p>some filler words ").append(i);
        return s.toString();
    }

    // ---- one test per job ----

    @Test(timeout = 60000)    // a FONT that kills the parser leaves htmlWait waiting
    public void textStylesEntitiesHiddenPartsAndFonts() throws Exception {
        // Captured before loading, so the width checks below use the default proportional font.
        Font normal = browser.getProportionalFont();
        open(page("t.html", "<title>T</title><style>hiddenstyle</style><script>hiddenscript</script>"
                + "<!-- hiddencomment --><font size=''><font size=+><a name=m0>m</a><math>x+y</math>"
                + "</font></font><a name=m1>m</a>"
                + " <a name=ent>&lt;&amp;&eacute;&#169;</a> <u><a name=u>under</a></u>"
                + " <s><a name=s>struck</a></s> <tt><a name=t>tt</a></tt><a name=e>end</a>"));
        assertEquals("T", browser.getDocumentTitle());
        for (String hidden : new String[] {"hiddenstyle", "hiddenscript", "hiddencomment"})
            assertEquals(hidden, -1, browser.search(0, hidden, true));
        FontMetrics fm = metrics(normal);
        int space = fm.stringWidth(" "), ascent = fm.getHeight() - fm.getDescent();
        // m0 is followed by 'm' and the MATH text 'x+y', so the gap up to m1 must equal exactly
        // those two widths; this fails if the odd FONT sizes changed the font.
        assertEquals(fm.stringWidth("m") + fm.stringWidth("x+y"), at("m1").x - at("m0").x);

        // Entities show as their characters; U draws a line under plain glyphs, S one through.
        BufferedImage im = render(400, 60);
        Point ent = shown("ent"), u = shown("u"), s = shown("s");
        // Each region starts one space width right of the anchor point and is compared with a
        // reference drawn in the same font, so the entities must appear as their characters.
        assertEquals(inkOf("<&\u00e9\u00a9", normal),
                ink(im, ent.x + space, ent.y, fm.stringWidth("<&\u00e9\u00a9"), fm.getHeight()));
        // Only the ascent rows are compared, so the underline below the glyphs stays out of the
        // region.
        assertEquals(inkOf("under", normal), ink(im, u.x + space, u.y, fm.stringWidth("under"), ascent));
        int uw = space + fm.stringWidth("under"), sw = space + fm.stringWidth("struck");
        // uw covers the space before the word as well, and the full-width row must lie below the
        // ascent.
        assertTrue(fullRow(im, u.x, u.y, uw) > ascent);
        int strike = fullRow(im, s.x, s.y, sw);
        // The strike row must fall at least 2 pixels inside the ascent, away from both the top of
        // the glyphs and the baseline.
        assertTrue(strike > 2 && strike < ascent - 2);

        // New fonts re-render the page, and the getters return them.
        int tt = at("e").x - at("t").x;
        Font serif = new Font("Serif", Font.PLAIN, 20), mono = new Font("Monospaced", Font.PLAIN, 24);
        browser.setProportionalFont(serif);
        // Each font setter triggers a new layout, so settle waits for it before anything is
        // measured.
        settle();
        assertEquals(serif, browser.getProportionalFont());
        assertEquals(metrics(serif).stringWidth("m") + metrics(serif).stringWidth("x+y"),
                at("m1").x - at("m0").x);
        browser.setFixedFont(mono);
        settle();
        assertEquals(mono, browser.getFixedFont());
        // Setting the fixed font must leave the proportional font unchanged.
        assertEquals(serif, browser.getProportionalFont());
        assertTrue(at("e").x - at("t").x > tt);
    }

    @Test
    public void plainTextIsShownLiterallyInTheFixedFont() throws Exception {
        File f = new File(dir, "p.txt");
        // A .txt page: the tag and the entity must show exactly as written, in the fixed font.
        Files.write(f.toPath(), "<b>x</b> &amp;\n".getBytes("ISO-8859-1"));
        open(f.toURI().toURL());
        FontMetrics fm = metrics(browser.getFixedFont());
        Point s = browser.getScrollPosition();
        assertEquals(inkOf("<b>x</b> &amp;", browser.getFixedFont()),
                ink(render(400, 60), 10 - s.x, 10 - s.y, fm.stringWidth("<b>x</b> &amp;"), fm.getHeight()));
    }

    @Test
    public void bodySetsThePageTextAndLinkColours() throws Exception {
        open(page("c.html", "<body bgcolor=#003366 text=#ffff00 link=#00ff00><a name=t>text</a>"
                + " <a name=l href=x.html>link</a>"));
        BufferedImage im = render(400, 100);
        // Pixel (300, 80) lies beyond both short words, so it shows only the page background.
        assertEquals(0x003366, im.getRGB(300, 80) & 0xffffff);
        assertTrue(colours(im, shown("t")).contains(0xffff00));
        assertTrue(colours(im, shown("l")).contains(0x00ff00));
    }

    /** The colours of the 20 x 10 pixels below and right of p. */
    private static java.util.Set<Integer> colours(BufferedImage im, Point p) {
        java.util.Set<Integer> set = new java.util.HashSet<>();
        // i % 20 walks x from 0 to 19 and i / 20 walks y from 0 to 9; for example, i = 45 reads
        // the pixel at (5, 2).
        for (int i = 0; i < 200; i++) set.add(im.getRGB(p.x + i % 20, p.y + i / 20) & 0xffffff);
        return set;
    }

    @Test
    public void blocksBreakAlignKeepPreSpacesAndRewrap() throws Exception {
        StringBuilder longText = new StringBuilder();
        // Thirty words are wider than the 400 pixel window, so the last paragraph wraps; widening
        // the frame later must move end up.
        for (int i = 0; i < 30; i++) longText.append(" word");
        open(page("b.html", "<a name=a>a</a><br><a name=b>b</a><p><a name=c>c</a>"
                + "<center><a name=mid>mid</a></center><div align=right><a name=r>r</a></div>"
                + "<pre><a name=p>x</a>   <a name=q>y</a></pre><blockquote><a name=bq>q</a></blockquote>"
                + "<hr width=50% size=6 noshade align=center><a name=hr>x</a><p>" + longText
                + " <a name=end>end</a>"));
        int line = at("b").y - at("a").y;
        assertTrue(line > 0);
        assertEquals(10, at("b").x);
        // A P break adds one blank line of the font height on top of the normal line advance that
        // BR gives.
        assertEquals(line + metrics(browser.getProportionalFont()).getHeight(), at("c").y - at("b").y);
        int width = container().getSize().width;
        FontMetrics fm = metrics(browser.getProportionalFont());
        // Centring uses the width inside the 10 pixel margins; for example, with a container 380
        // wide and mid 20 wide, x = 10 + (380 - 20 - 20) / 2 = 180.
        assertEquals(10 + (width - 20 - fm.stringWidth("mid")) / 2, at("mid").x);
        assertEquals(width - 10, at("r").x + fm.stringWidth("r"));
        // Three kept PRE spaces plus the x itself give 4 fixed character widths between p and q.
        assertEquals(4 * metrics(browser.getFixedFont()).charWidth('x'), at("q").x - at("p").x);
        assertEquals(50, at("bq").x);
        // The rule is a 6 pixel bar, half the text width and centred, visible on the white page.
        Point quote = shown("bq"), below = shown("hr");
        // The rule is expected one line below the quote; half is half the text width, for example
        // (380 - 20) / 2 = 180.
        int top = quote.y + line, half = (width - 20) / 2;
        BufferedImage im = render(width, below.y);
        String bar = ("#".repeat(half) + "\n").repeat(6);
        // Over the whole width, ink crops to the bar alone, so nothing else between the quote and
        // hr may be dark.
        assertEquals(bar, ink(im, 0, top, width, below.y - top));
        // quote.x - 40 is the 10 pixel margin, so with half = 180 the window starts at 10 + 90 =
        // 100, where a centred bar 180 wide begins, and it must be dark end to end.
        assertEquals(bar, ink(im, quote.x - 40 + half / 2, top, half, below.y - top));
        int end = at("end").y;
        frame.setSize(800, 600);
        // validate lays out the frame again at the new size; waitFor then polls until end has
        // risen above its old y.
        frame.validate();
        waitFor(() -> at("end").y < end);
    }

    @Test(timeout = 60000)    // an item that kills the parser leaves htmlWait waiting
    public void listMarkersSitRightAlignedInTheIndent() throws Exception {
        open(page("l.html", "<ul><li><a name=d>d</a><ul><li><a name=c>c</a><ul><li><a name=s>s</a>"
                + "</ul></ul></ul><ol type=A start=27><li><a name=aa>a</a></ol>"
                + "<ul><ol type=I><li value=1994><a name=r>r</a></ol></ul>"
                + "<ol><li type=a><a name=la>a</a><li><a name=lb>b</a></ol>"
                + "<ol type=a start=2147483647><li>x<li>y</ol>"    // y counts on to a negative number
                + "<dl><dt><a name=dt>t</a><dd><a name=dd>d</a></dl>"));
        // Each nesting level indents 40 more from the 10 pixel margin: 50, 90 and then 130.
        assertEquals(50, at("d").x);
        assertEquals(90, at("c").x);
        assertEquals(130, at("s").x);
        assertEquals(at("dt").x + 40, at("dd").x);
        BufferedImage im = render(400, 300);
        Font f = browser.getProportionalFont();
        // Disc, circle and square by depth.
        String disc = marker(im, "d"), circle = marker(im, "c"), square = marker(im, "s");
        // The disc starts with a row of 4 dark pixels with clear corners and later has a full row;
        // the circle has a hollow row dark only at its two edges.
        assertEquals(".####.\n", disc.substring(0, 7));
        assertTrue(disc.contains("\n######\n") && circle.contains("\n#.......#\n"));
        assertEquals("########\n".repeat(8), square);
        assertEquals(inkOf("AA. ", f), marker(im, "aa"));
        assertEquals(inkOf("MCMXCIV. ", f), marker(im, "r"));
        assertEquals(inkOf("a. ", f), marker(im, "la"));
        assertEquals(inkOf("b. ", f), marker(im, "lb"));
    }

    /** The ink left of the named item's text, on its line. */
    private String marker(BufferedImage im, String item) {
        Point p = shown(item);
        // The region runs from x 0 to the start of the item's text, so only the marker is
        // captured, with 2 rows below the font height included.
        return ink(im, 0, p.y, p.x, metrics(browser.getProportionalFont()).getHeight() + 2);
    }

    @Test
    public void textFlowsBesideFloatsAndClearDropsBelowThem() throws Exception {
        BufferedImage png = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(png, "png", new File(dir, "f.png"));
        // Each use appends the align value and the closing >, so the string stops at align=.
        String img = "<img src=f.png width=60 height=40 align=";
        open(page("f.html", "<a name=f1>" + img + "left></a><a name=beside>beside</a> text"
                + "<br clear=all><a name=below>below</a>"
                + "<p><a name=hello>Hello</a> <a name=f2>" + img + "left></a> <a name=world>world</a>"
                + "<br clear=left><a name=cl>cl</a>"
                + "<p><a name=f3>" + img + "right></a><a name=r>r</a><br clear=right><a name=cr>cr</a>"
                + "<p><table align=right border=1><tr><td><a name=tc>cell</a></table><a name=side>side</a>"
                + "<br clear=all><a name=ca>ca</a>"));
        Point f1 = at("f1"), f2 = at("f2"), f3 = at("f3"), hello = at("hello"), cell = at("tc");
        assertEquals(new Point(f1.x + 60, f1.y), at("beside"));
        assertEquals(new Point(10, f1.y + 40), at("below"));
        // A float in mid-line keeps the words before it on the line.
        assertEquals(new Point(f2.x + 60, f2.y), hello);
        assertEquals(hello.y, at("world").y);
        assertTrue(at("world").x > hello.x);
        assertEquals(new Point(10, f2.y + 40), at("cl"));
        // A right float's right edge meets the right margin, so r beside it still starts at 10.
        assertEquals(container().getWidth() - 10, f3.x + 60);
        assertEquals(new Point(10, f3.y), at("r"));
        assertEquals(new Point(10, f3.y + 40), at("cr"));
        // Text beside a right-aligned table must stay more than 40 pixels left of the cell, and on
        // or above the cell's line.
        assertTrue(at("side").x + 40 < cell.x && at("side").y <= cell.y);
        assertEquals(10, at("ca").x);
        assertTrue(at("ca").y > cell.y + 17);
        // Shorter floats after taller ones: the text and the page height keep to the taller ones.
        open(page("g.html", img.replace("40", "300") + "right>" + img.replace("40", "200") + "left>" + img
                + "left>" + "x<br>".repeat(5) + "<a name=w>w</a>"));
        assertEquals(130, at("w").x);
        assertTrue(browser.getDocumentSize().height > 300);
    }

    @Test
    public void linksShowTheirUrlOnHoverNavigateAndLandAtAnchors() throws Exception {
        // Counts GETs per path, so the test can prove that same-page jumps reuse the loaded
        // document.
        Map<String, Integer> gets = new ConcurrentHashMap<>();
        Map<String, String> pages = Map.of(
                "/a.html", "<a name=top href=\"#here\">here</a>" + filler() + "<a name=here>h</a>"
                        + filler() + "<table><tr><td><a name=cell href=b.html#sec>b</a></table>" + filler(),
                "/b.html", filler() + "<a name=sec>sec</a>" + filler());
        // Port 0 takes any free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            gets.merge(path, 1, Integer::sum);
            // Paths not in the map get an empty body with status 200.
            byte[] body = pages.getOrDefault(path, "").getBytes("ISO-8859-1");
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            open(new URL(base + "a.html"));
            DocContainer dc = container();
            // Hover shows the absolute URL and the hand; leaving clears both.
            mouse(MouseEvent.MOUSE_MOVED, at("top"));
            assertEquals(base + "a.html#here", browser.getStatusString());
            assertEquals(Cursor.HAND_CURSOR, dc.getCursor().getType());
            // (300, 2) lies right of the short link at the top of the page, so this move leaves
            // the link.
            mouse(MouseEvent.MOUSE_MOVED, new Point(300, 2));
            assertEquals("", browser.getStatusString());
            assertEquals(Cursor.DEFAULT_CURSOR, dc.getCursor().getType());

            // A same-page link scrolls without a new GET, also to an anchor in a table cell.
            mouse(MouseEvent.MOUSE_PRESSED, at("top"));
            mouse(MouseEvent.MOUSE_RELEASED, at("top"));
            // The scroll target is the anchor's document y, which brings the anchor to the top of
            // the view.
            waitFor(() -> browser.getScrollPosition().y == at("here").y);
            browser.gotoLocation(base + "a.html#cell");
            waitFor(() -> browser.getScrollPosition().y == at("cell").y);
            // Neither the click nor gotoLocation with only a new fragment may fetch a.html again.
            assertEquals(Integer.valueOf(1), gets.get("/a.html"));

            // A click loads the link, and page.html#x lands at x.
            mouse(MouseEvent.MOUSE_PRESSED, at("cell"));
            mouse(MouseEvent.MOUSE_RELEASED, at("cell"));
            // The document base keeps the fragment, so this waits until navigation to b.html#sec
            // is recorded; settle then waits for that page's layout.
            waitFor(() -> browser.getDocumentBaseString().equals(base + "b.html#sec"));
            settle();
            assertEquals(at("sec").y, browser.getScrollPosition().y);
            assertEquals(Integer.valueOf(1), gets.get("/b.html"));
        } finally {
            // Stops at once without delay, including when an assertion has failed.
            server.stop(0);
        }
    }

    // ---- the first page can load and lay out before the window is shown ----

    @Test
    public void anAnchorOpenedBeforeTheWindowShowsIsReachedOnceItShows() throws Exception {
        // Navigation starts while the frame is hidden; concatenating the URL with "#x" uses its
        // string form.
        browser.gotoLocation(page("s.html", filler() + "<a name=x>x</a>" + filler()) + "#x");
        browser.htmlWait(true);
        waitFor(() -> browser.getDocumentSize().height > 0);
        // The scroll to x has to happen only once the window appears, after layout is already
        // done.
        frame.setVisible(true);
        settle();
        assertEquals(at("x").y, browser.getScrollPosition().y);
    }

    @Test
    public void aBackgroundThatArrivesBeforeTheWindowShowsIsTiled() throws Exception {
        BufferedImage tile = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        Graphics g = tile.getGraphics();
        g.setColor(new Color(0x336699));
        g.fillRect(0, 0, 8, 8);
        // A solid 8 by 8 tile in one colour, which the pixel check below looks for.
        ImageIO.write(tile, "png", new File(dir, "tile.png"));
        browser.gotoLocation(page("g.html", "<body background=tile.png>x").toString());
        // htmlWait(true) would wait for the image, which never completes while the tiling throws.
        browser.htmlWait(false);
        // Pixel (45, 45) lies beyond the single x of text, so it shows the background once the
        // tile is drawn there.
        waitFor(() -> (render(50, 50).getRGB(45, 45) & 0xffffff) == 0x336699);
    }
}
