/*
 * Runs a Browser inside a visible 400x600 Frame against a JDK HttpServer on a free loopback port.
 * The server serves generated solid-colour GIFs and test pages from the files map and logs every
 * request into a queue. Each test calls open to serve and load a page, then render to paint the
 * DocContainer offscreen, then area to find one colour's bounding box, so positions are asserted
 * in pixels. The mouse, click and press helpers dispatch events synchronously on the AWT event
 * thread, and request drains the log to see what a click or a submit sent. setUp builds all this
 * state afresh for each test.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** Images, image maps and forms, run in a Browser in a Frame against a local logging server. */
public class ImageFormTest {

    private HttpServer server;
    private String base;
    /**
     * Path to bytes served with status 200; any other path gets a small HTML reply with 404.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * One entry per request: "METHOD URI", plus the body decoded as ISO-8859-1 when it is
     * non-empty, so POST entries carry their pairs; request consumes entries in arrival order.
     */
    private final BlockingQueue<String> log = new LinkedBlockingQueue<>();
    private Frame frame;
    private Browser browser;

    /**
     * The tests index the form's components by position: 0 q, 1 password, 2 and 3 the checkboxes,
     * 4 and 5 the radios, 6 the multiple List, 7 the drop-down FormChoice, 8 the TextArea, 9 Go,
     * 10 Other, 11 reset. The hidden and image inputs take no index.
     */
    private static final String FORM = "<form action=/s method=get>"
            + "<input name=q value='a b'><input type=password name=pw value=xy>"
            + "<input type=checkbox name=c1 value=one checked><input type=checkbox name=c2>"
            + "<input type=radio name=r value=r1 checked><input type=radio name=r value=r2>"
            + "<select name=multi size=3 multiple><option value=m1>M one<option selected>M two"
            + "<option>M three</select>"
            + "<select name=drop><option>Apple<option value=b>Banana<option>Cherry</select>"
            + "<input type=hidden name=h value='hid val'><textarea name=ta>line1</textarea>"
            + "<input type=submit name=go value=Go><input type=submit name=go2 value=Other>"
            + "<input type=reset><input type=image name=img src=o.gif></form>";

    @Before
    public void setUp() throws Exception {
        // Each image has its own exact colour so area can find it on the white page; red and green
        // are 60x40, orange and pink 20x30, the rest 20x20.
        gif("r", 60, 40, Color.red);
        gif("o", 20, 30, Color.orange);
        gif("p", 20, 30, Color.pink);
        gif("g", 60, 40, Color.green);
        gif("c", 20, 20, Color.cyan);
        gif("m", 20, 20, Color.magenta);
        gif("y", 20, 20, Color.yellow);
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String line = ex.getRequestMethod() + " " + ex.getRequestURI();
            if (line.endsWith("slow.gif"))    // its size comes after the layout's 2 s wait
                LockSupport.parkNanos(3_000_000_000L);
            // The body is read before logging so that POST pairs appear in the same log entry as
            // the request line.
            byte[] body = ex.getRequestBody().readAllBytes();
            log.add(body.length > 0 ? line + " " + new String(body, "ISO-8859-1") : line);
            // Lookup uses the path only, so /s?q=... still resolves to /s, and /map.cgi?12,7 falls
            // to the 404 reply.
            byte[] out = files.get(ex.getRequestURI().getPath());
            int code = out != null ? 200 : 404;
            if (out == null)
                out = "<html><body>reply</body></html>".getBytes();
            // The type is chosen from the request line, so a .gif request is labelled image/gif
            // even when it gets the 404 HTML body.
            ex.getResponseHeaders().add("Content-Type", line.endsWith(".gif") ? "image/gif" : "text/html");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        frame = new Frame();
        browser = new Browser();
        frame.add(browser);
        frame.setSize(400, 600);
        frame.setVisible(true);
    }

    @After
    public void tearDown() {
        // Disposing the frame first, then stopping the server with no grace delay, ends any loads
        // still in flight.
        frame.dispose();
        server.stop(0);
    }

    /**
     * Encodes a w x h rectangle filled with c as a GIF through ImageIO and registers it as
     * "/name.gif"; calling it again with the same name replaces the image, as the map tests do.
     */
    private void gif(String name, int w, int h, Color c) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(c);
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "gif", out);
        files.put("/" + name + ".gif", out.toByteArray());
    }

    /**
     * Serves the page, opens it and waits for the parse and the images, then polls for the
     * layout and the placed controls, which htmlWait may report done from the empty page before.
     */
    private DocContainer open(String name, String html) throws InterruptedException {
        // The white background keeps only image and text pixels away from white, so area cannot
        // match the page itself.
        files.put("/" + name, ("<html><body bgcolor=white>" + html + "</body></html>").getBytes());
        browser.gotoLocation(base + "/" + name);
        browser.htmlWait(true);
        // Assumes the DocContainer is the first child of the browser's first child.
        DocContainer doc = (DocContainer) ((Container) browser.getComponent(0)).getComponent(0);
        int n = doc.getComponentCount();
        // Polls for up to 100 x 100 ms: it waits while the document height is still 0, or while
        // the last control still has a y below -900, which counts as not yet placed.
        for (int i = 0; i < 100 && (doc.getDocumentSize().height == 0
                || n > 0 && doc.getComponent(n - 1).getY() < -900); i++)
            Thread.sleep(100);
        return doc;
    }

    /** The next logged request that starts with the prefix, skipping the others. */
    private String request(String prefix) throws InterruptedException {
        // Each poll waits up to 10 s; entries that do not match are dropped for good, and null
        // comes back once the queue stays empty that long.
        for (String r; (r = log.poll(10, TimeUnit.SECONDS)) != null; )
            if (r.startsWith(prefix))
                return r;
        return null;
    }

    /**
     * Paints the document straight into an image the size of the frame, so the result does not
     * depend on what the screen shows.
     */
    static BufferedImage render(DocContainer doc) {
        BufferedImage img = new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setClip(0, 0, 400, 600);
        doc.paint(g);
        g.dispose();
        return img;
    }

    /** The bounds of the pixels of one exact colour, or null. */
    static Rectangle area(BufferedImage img, Color c) {
        // Compares RGB with alpha masked off. Rectangle.add grows the box, so pixels (3,4) and
        // (5,9) give x=3, y=4, width 3, height 6.
        Rectangle r = null;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) & 0xffffff) == (c.getRGB() & 0xffffff)) {
                    if (r == null)
                        r = new Rectangle(x, y, 1, 1);
                    else
                        r.add(new Rectangle(x, y, 1, 1));
                }
        return r;
    }

    private static void mouse(Component c, int id, int x, int y) throws Exception {
        // Moves carry no modifiers and every other event carries BUTTON1_DOWN_MASK; invokeAndWait
        // returns only after the event is handled, so the status string can be checked straight
        // away.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id,
                System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : MouseEvent.BUTTON1_DOWN_MASK,
                x, y, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Sends only a press and a release at the same point; no MOUSE_CLICKED event is sent.
     */
    private static void click(Component c, int x, int y) throws Exception {
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y);
        mouse(c, MouseEvent.MOUSE_RELEASED, x, y);
    }

    /**
     * The label is the action command, as AWT sets it for a real click on a Button.
     */
    private static void press(Button b) throws Exception {
        EventQueue.invokeAndWait(() -> b.dispatchEvent(
                new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
    }

    /** Images load over HTTP and show at their size, spacing and alignment. */
    @Test
    public void imagesShowWithSizeSpacingAndAlignment() throws Exception {
        DocContainer doc = open("img.html", "<img src=r.gif><img src=o.gif align=middle>"
                + "<img src=p.gif align=top><br><img src=g.gif width=30 height=20><br>"
                + "<img src=c.gif hspace=7><img src=m.gif><br><img src=y.gif align=right>float"
                + "<p><a href=/t><img src=none.gif></a>");
        BufferedImage img = render(doc);
        Rectangle r = area(img, Color.red), g = area(img, Color.green);
        Rectangle c = area(img, Color.cyan), m = area(img, Color.magenta);
        // Red keeps its natural 60x40 size.
        assertEquals(new Rectangle(r.x, r.y, 60, 40), r);
        // WIDTH and HEIGHT scale the 60x40 green image to 30x20.
        assertEquals(30, g.width);
        assertEquals(20, g.height);
        // Cyan starts the next line at the same left margin as red, shifted by its HSPACE of 7.
        assertEquals(7, c.x - r.x);
        // HSPACE applies on both sides, so magenta starts 7 px after cyan ends.
        assertEquals(7, m.x - (c.x + c.width));
        // MIDDLE centres the image on the baseline, TOP puts its top 10 px above it.
        assertEquals(25, area(img, Color.orange).y - r.y);
        // Pink's top sits at r.y + 40 - 10 = 30.
        assertEquals(30, area(img, Color.pink).y - r.y);
        assertTrue("ALIGN=RIGHT floats", area(img, Color.yellow).x > 300);
        // A missing linked image keeps a 32x32 placeholder framed in the link colour.
        Rectangle frame = area(img, Color.blue.darker());
        frame.add(area(img, Color.blue));
        assertEquals(31, frame.width);
        assertEquals(31, frame.height);
    }

    /** An image whose size comes after the layout stopped waiting is laid out again at that size. */
    @Test
    public void lateImageSizeLaysThePageOutAgain() throws Exception {
        // Serves red's bytes under a name that the handler delays by 3 s.
        files.put("/slow.gif", files.get("/r.gif"));
        DocContainer doc = open("late.html", "<p>before <img src=slow.gif> <a name=w>after</a> words");
        Rectangle r = area(render(doc), Color.red);
        URL after = new URL(base + "/late.html#w");
        // Polls for up to 5 s until the anchor after the image sits past the image's right edge.
        for (int i = 0; i < 50 && doc.getAnchorPoint(after).x < r.x + r.width; i++)
            Thread.sleep(100);
        assertTrue(doc.getAnchorPoint(after).x >= r.x + r.width);
    }

    /** A client-side map with RECT (%), CIRCLE and POLY (TARGET), and a server-side map. */
    @Test
    public void imageMapAreasAndIsmapFollowTheirLinks() throws Exception {
        // A 200x100 gray image; the 25% and 50% rect corners come to 50,50.
        gif("map", 200, 100, Color.gray);
        String page = "<map name=m>"
                + "<area shape=rect coords='0,0,25%,50%' href=/a1>"
                + "<area shape=circle coords='100,50,20' href=/a2>"
                + "<area shape=poly coords='150,10,190,10,170,60' href=/a3 target=right></map>"
                + "<img src=map.gif usemap=#m><br><a href=/map.cgi><img src=y.gif ismap></a>";
        DocContainer doc = open("map.html", page);
        BufferedImage img = render(doc);
        Rectangle map = area(img, Color.gray), ismap = area(img, Color.yellow);
        java.util.List<String> clicks = new java.util.ArrayList<>();
        browser.addMouseOverLinkListener(new MouseOverLinkListener() {
            public void mouseOverLinkEntered(MouseOverLinkEvent e) { }
            public void mouseOverLinkExited(MouseOverLinkEvent e) { }
            public void mouseOverLinkMoved(MouseOverLinkEvent e) { }
            public void mouseOverLinkClicked(MouseOverLinkEvent e) {
                clicks.add(e.getLink() + " " + e.getTargetFrame());
            }
        });
        // (45,45) lies inside the 50x50 rect.
        mouse(doc, MouseEvent.MOUSE_MOVED, map.x + 45, map.y + 45);
        assertEquals(base + "/a1", browser.getStatusString());
        // (110,60) is about 14 px from the circle's centre (100,50), inside its radius of 20.
        mouse(doc, MouseEvent.MOUSE_MOVED, map.x + 110, map.y + 60);
        assertEquals(base + "/a2", browser.getStatusString());
        // (170,20) lies inside the triangle (150,10), (190,10), (170,60).
        mouse(doc, MouseEvent.MOUSE_MOVED, map.x + 170, map.y + 20);
        assertEquals(base + "/a3", browser.getStatusString());
        // (60,90) is right of the rect and far from the circle and the triangle, so no link shows.
        mouse(doc, MouseEvent.MOUSE_MOVED, map.x + 60, map.y + 90);
        assertEquals("", browser.getStatusString());
        click(doc, map.x + 60, map.y + 90);
        assertTrue("no area, no link", clicks.isEmpty());
        // The ISMAP click is 12,7 from the image's corner, and those coordinates go on the link as
        // the query.
        click(doc, ismap.x + 12, ismap.y + 7);
        assertEquals("GET /map.cgi?12,7", request("GET /map.cgi"));
        // The ISMAP click left the map page, so it is opened again before the next click.
        browser.htmlWait(true);
        doc = open("map.html", page);
        // A click on the POLY area reports its TARGET to listeners and still fetches /a3.
        click(doc, map.x + 170, map.y + 20);
        assertEquals(base + "/a3 right", clicks.get(clicks.size() - 1));
        assertEquals("GET /a3", request("GET /a"));
    }

    /** GET sends the pressed submit and the set controls; POST sends them as the body. */
    @Test
    public void formsSubmitByGetPostAndImageInput() throws Exception {
        // The changes: the q text holds & and a space, c2 is checked with no VALUE, r2 is chosen,
        // the multiple list adds index 2, the drop-down goes to Cherry, and the textarea gets a
        // newline.
        Component[] c = open("f.html", FORM).getComponents();
        ((TextField) c[0]).setText("a b&c");
        ((Checkbox) c[3]).setState(true);
        ((Checkbox) c[5]).setState(true);
        ((List) c[6]).select(2);
        ((FormChoice) c[7]).selectIndex(2);
        ((TextArea) c[8]).setText("l1\nl2");
        // Pressing Other sends only go2=Other; Go is left out. A checkbox with no VALUE sends
        // "on", options send their text, and the newline goes as %0D%0A.
        press((Button) c[10]);
        assertEquals("GET /s?q=a+b%26c&pw=xy&c1=one&c2=on&r=r2&multi=M+two&multi=M+three"
                + "&drop=Cherry&h=hid+val&ta=l1%0D%0Al2&go2=Other", request("GET /s"));
        browser.htmlWait(true);
        // A fresh load resets the controls. Replacing "get" switches the form to POST, since
        // method=get is the only place that string occurs.
        DocContainer doc = open("p.html", FORM.replace("get", "post"));
        // The password field echoes a middle dot.
        assertEquals('\u00b7', ((TextField) doc.getComponent(1)).getEchoChar());
        press((Button) doc.getComponent(9));
        String pairs = "q=a+b&pw=xy&c1=one&r=r1&multi=M+two&drop=Apple&h=hid+val&ta=line1";
        assertEquals("POST /s " + pairs + "&go=Go", request("POST /s"));
        browser.htmlWait(true);
        doc = open("p.html", FORM.replace("get", "post"));
        Rectangle img = area(render(doc), Color.orange);
        // An image input sends the click offset as img.x and img.y in place of a submit button
        // pair.
        click(doc, img.x + 5, img.y + 6);
        assertEquals("POST /s " + pairs + "&img.x=5&img.y=6", request("POST /s"));
    }

    /** Reset restores the parsed state; the drop-down opens its list under the button. */
    @Test
    public void resetRestoresControlsAndDropDownOpensBelow() throws Exception {
        Component[] c = open("f.html", FORM).getComponents();
        FormChoice drop = (FormChoice) c[7];
        // Pressing the FormChoice opens a popup window owned by the frame.
        press(drop);
        Window popup = frame.getOwnedWindows()[0];
        assertTrue(popup.isShowing());
        assertEquals(drop.getLocationOnScreen().y + drop.getHeight(), popup.getY());
        List items = (List) popup.getComponent(0);
        // List.select alone fires no ItemEvent, so the event is dispatched by hand to make the
        // choice take effect.
        items.select(2);
        EventQueue.invokeAndWait(() -> items.dispatchEvent(new ItemEvent(items,
                ItemEvent.ITEM_STATE_CHANGED, 2, ItemEvent.SELECTED)));
        assertEquals("Cherry", drop.getLabel());
        assertFalse(popup.isShowing());
        ((TextField) c[0]).setText("zz");
        ((Checkbox) c[2]).setState(false);
        ((Checkbox) c[5]).setState(true);
        ((List) c[6]).select(0);
        ((TextArea) c[8]).setText("x");
        // Reset restores c2 unchecked, r1 checked, M two at list index 1, the drop-down at Apple,
        // and the text and textarea as parsed.
        press((Button) c[11]);
        assertEquals("a b", ((TextField) c[0]).getText());
        assertTrue(((Checkbox) c[2]).getState() && ((Checkbox) c[4]).getState());
        assertFalse(((Checkbox) c[5]).getState());
        assertArrayEquals(new int[] {1}, ((List) c[6]).getSelectedIndexes());
        assertEquals("Apple", drop.getLabel());
        assertEquals("line1", ((TextArea) c[8]).getText());
        // Submitting after the reset sends exactly the parsed defaults, with Go.
        press((Button) c[9]);
        assertEquals("GET /s?q=a+b&pw=xy&c1=one&r=r1&multi=M+two&drop=Apple&h=hid+val&ta=line1&go=Go",
                request("GET /s"));
    }

    /** The separator after a first "=" pair, MAXLENGTH, radios without NAME or CHECKED. */
    @Test
    public void submissionRulesForEmptyPairsMaxlengthAndRadios() throws Exception {
        // Without the hidden inputs, the components are 0 t, 1 the unnamed radio, 2 and 3 the s
        // radios, 4 submit, 5 reset.
        Component[] c = open("r.html", "<form action=/s><input type=hidden name='' value=''>"
                + "<input type=hidden name=b value=2><input name=t maxlength=3>"
                + "<input type=radio value=v checked><input type=radio name=s value=1>"
                + "<input type=radio name=s value=2><input type=submit><input type=reset></form>")
                .getComponents();
        ((Checkbox) c[3]).setState(true);
        // Reset clears s=2, since neither radio in that group was CHECKED.
        press((Button) c[5]);
        assertFalse(((Checkbox) c[3]).getState());
        TextField t = (TextField) c[0];
        EventQueue.invokeAndWait(() -> t.setText("abcdef"));
        // MAXLENGTH trims the text asynchronously, so this polls for up to 5 s until three
        // characters remain.
        for (int i = 0; i < 100 && t.getText().length() > 3; i++)
            Thread.sleep(50);
        press((Button) c[4]);
        // The empty hidden pair gives "=" followed by "&". The checked radio with no NAME is not
        // sent, group s is absent, and the unnamed submit adds nothing.
        assertEquals("GET /s?=&b=2&t=abc", request("GET /s"));
    }

    /** After a long page, the controls of a long form page are placed by the first layout. */
    @Test
    public void controlsFollowTheLayoutAfterALongPage() throws Exception {
        // Sixty "<p>line" paragraphs, enough to make the page long.
        String lines = new String(new char[60]).replace("\0", "<p>line\n");
        open("long.html", lines);
        // The long page is loaded first, so the field's check shows that the form page's first
        // layout places it near the top.
        Component field = open("longform.html", "<form><input name=q></form>" + lines).getComponent(0);
        assertTrue(field.getLocation().toString(), field.getY() >= 0 && field.getY() < 60);
    }

    /** Map rules: corners in any order, a % radius of the smaller side, DEFAULT after the rest. */
    @Test
    public void imageMapRectCornersPercentRadiusAndDefault() throws Exception {
        // Replaces map.gif with a 200x50 gray image.
        gif("map", 200, 50, Color.gray);
        DocContainer doc = open("m.html", "<map name=m><area coords='40,40,0,0' href=/r>"
                + "<area shape=circle coords='100,25,20%' href=/c>"
                + "<area shape=default coords='0,0,200,50' href=/d></map><img src=map.gif usemap=#m>");
        Rectangle map = area(render(doc), Color.gray);
        // The rect's corners are given as 40,40,0,0, in reverse order, yet (10,10) still falls
        // inside.
        mouse(doc, MouseEvent.MOUSE_MOVED, map.x + 10, map.y + 10);
        assertEquals(base + "/r", browser.getStatusString());
        // 20% of the smaller side (50) gives radius 10, and (100,34) is 9 from the centre
        // (100,25).
        mouse(doc, MouseEvent.MOUSE_MOVED, map.x + 100, map.y + 34);
        assertEquals(base + "/c", browser.getStatusString());
        // (100,37) is 12 from the centre, outside the circle, so it falls to DEFAULT; at (100,34)
        // DEFAULT also covered the point, yet the circle won.
        mouse(doc, MouseEvent.MOUSE_MOVED, map.x + 100, map.y + 37);
        assertEquals(base + "/d", browser.getStatusString());
    }
}
