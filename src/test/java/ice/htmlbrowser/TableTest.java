/*
 * Checks table layout, painting, resizing, find, anchor links, drag selection and page breaks.
 * Each test writes a page to a temporary file, opens it in a Browser inside a Frame and finds
 * words through A NAME anchors instead of fixed pixel positions. open sets the frame, browser and
 * url fields used by at, mouse and drag. settle must follow each load or resize, since positions
 * keep moving after htmlWait returns. Mouse events go through the AWT event queue, and close
 * disposes the frame after each test.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class TableTest {

    /**
     * Set by open; close checks for null because a test can fail before open sets it.
     */
    private Frame frame;
    private Browser browser;
    private String url;

    @After
    public void close() {
        if (frame != null) {
            frame.dispose();
        }
    }

    /** Opens the page in a Browser in a Frame, as the main window does, and waits for the layout. */
    private void open(String body, int width, String... names) throws Exception {
        File page = File.createTempFile("table", ".html");
        page.deleteOnExit();
        // The body is wrapped in html and body tags and written as ISO-8859-1.
        Files.write(page.toPath(), ("<html><body>" + body + "</body></html>").getBytes("ISO-8859-1"));
        url = page.toURI().toURL().toString();
        frame = new Frame();
        browser = new Browser();
        frame.add(browser);
        frame.setSize(width, 500);
        frame.setVisible(true);
        browser.gotoLocation(url);
        settle(names);
    }

    /**
     * htmlWait(true) can return before the layout thread has placed the new page, and a pass moves
     * cell contents to cell coordinates until the table is placed: wait until the words stay put.
     */
    private void settle(String... names) throws Exception {
        // Polls every 150 ms, up to 100 times (about 15 s). It returns when two reads in a row
        // give the same text for all named anchors and none contains "-1000". After the last try
        // it returns without failing. With no names the text is empty, so it returns on the second
        // pass.
        browser.htmlWait(true);
        String before = null;
        for (int i = 0; i < 100; i++) {
            StringBuilder now = new StringBuilder();
            for (String name : names) {
                now.append(at(name));
            }
            // Each Point is appended as its toString, so the check compares every coordinate at
            // once.
            if (now.toString().equals(before) && now.indexOf("-1000") < 0) {
                return;
            }
            before = now.toString();
            Thread.sleep(150);
        }
    }

    private DocContainer doc() {
        return find(browser);
    }

    /**
     * Depth first, checking c itself before its children, and returns the first DocContainer
     * found, or null.
     */
    private static DocContainer find(Component c) {
        if (c instanceof DocContainer) {
            return (DocContainer) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                DocContainer d = find(child);
                if (d != null) {
                    return d;
                }
            }
        }
        return null;
    }

    /** Where the page puts the word named by an A NAME, in document coordinates. */
    private Point at(String name) throws Exception {
        // The anchor is addressed as the page URL with the name as fragment.
        return doc().getAnchorPoint(new URL(url + "#" + name));
    }

    private static String a(String name) {
        // The link text equals the name, so the anchor's position is that of the word itself.
        return "<a name=" + name + ">" + name + "</a>";
    }

    /** Sends the mouse event a user makes, dx pixels right of the named word. */
    private void mouse(int id, String name, int dx) throws Exception {
        Point p = at(name);
        // Moves carry no button; every other id carries button 1 down. y+3 puts the pointer just
        // below the anchor point, inside the word.
        MouseEvent e = new MouseEvent(doc(), id, System.currentTimeMillis(),
                id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK, p.x + dx, p.y + 3, 1, false);
        // invokeAndWait runs the dispatch on the event thread and returns only after it has been
        // handled.
        EventQueue.invokeAndWait(() -> doc().dispatchEvent(e));
    }

    /** Presses on the first word and drags through the others, as a hand does. */
    private String drag(String from, String... through) throws Exception {
        // Move, press and two small drags on the origin word, at 2 and 10 pixels right of it,
        // start the selection before any jump.
        mouse(MouseEvent.MOUSE_MOVED, from, 2);
        mouse(MouseEvent.MOUSE_PRESSED, from, 2);
        mouse(MouseEvent.MOUSE_DRAGGED, from, 2);
        mouse(MouseEvent.MOUSE_DRAGGED, from, 10);
        for (String name : through) {
            mouse(MouseEvent.MOUSE_DRAGGED, name, 10);
        }
        return browser.getSelectedText(true);
    }

    @Test(timeout = 60000)
    public void tableLaysOutSpansCaptionNestingAndFollowsResize() throws Exception {
        open("<table border=2 cellspacing=4 cellpadding=3 width=50% bgcolor=#ffff00>"
                + "<caption align=bottom>" + a("cap") + "</caption>"
                + "<tr bgcolor=#00ff00><th>" + a("th") + "</th><td align=right>" + a("right") + "</td></tr>"
                + "<tr><td valign=top>" + a("left") + "</td><td rowspan=2>" + a("span") + "</td></tr>"
                + "<tr><td valign=bottom height=60>" + a("low") + "</td></tr>"
                + "<tr><td></td><td><table border=1><tr><td>" + a("inner") + "</td></tr></table></td></tr>"
                + "<tr><td colspan=2 align=right>" + a("wide") + "</td></tr></table>"
                + "<table border=1><tr><td>1<td>2<td>3<td>4<td>5<tr><td>a<td>b<td>c<td>d<td>" + a("e5")
                + "</table>", 600, "cap", "th", "right", "left", "span", "low", "inner", "wide", "e5");
        // A bottom caption lands below the last row.
        assertTrue(at("cap").y > at("wide").y);
        // th sits right of the left-aligned cell in the row below, since a header cell centres its
        // word.
        assertTrue(at("th").x > at("left").x + 5);
        // The rowspan=2 cell's word sits between the two rows it spans.
        assertTrue(at("span").y > at("left").y && at("span").y < at("low").y);
        // valign=bottom in a 60-pixel-high cell puts the word over 60 pixels below the row above.
        assertTrue(at("low").y > at("left").y + 60);
        assertTrue(at("wide").x > at("span").x);
        assertTrue(at("inner").x > at("span").x && at("inner").y > at("low").y);
        assertTrue(at("e5").y > at("wide").y && at("e5").x > 0);

        // Paints the document into an image on the event thread so the colours can be read back.
        BufferedImage img = new BufferedImage(600, 500, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setClip(0, 0, 600, 500);
        EventQueue.invokeAndWait(() -> doc().paint(g));
        // Ten pixels above the bottom-aligned word in the tall cell, the table's yellow background
        // shows.
        assertEquals(0xffff00, img.getRGB(at("left").x + 1, at("low").y - 10) & 0xffffff);
        assertNotEquals(0xffff00, img.getRGB(at("left").x + 1, at("inner").y) & 0xffffff);
        // The row's green bgcolor paints the header row instead of the table's yellow.
        assertEquals(0x00ff00, img.getRGB(at("left").x + 1, at("th").y - 2) & 0xffffff);
        int ink = 0;
        // Counts black pixels in a 15x10 block at the word "left": i%15 gives the column and i/15
        // the row.
        for (int i = 0; i < 150; i++) {
            ink += (img.getRGB(at("left").x + i % 15, at("left").y + i / 15) & 0xffffff) == 0 ? 1 : 0;
        }
        assertTrue(ink > 5);

        int right = at("right").x;
        // width=50% keeps the right-aligned word in the left half.
        assertTrue(right < doc().getSize().width / 2);
        // Widening from 600 to 900 widens a 50% table by about 150 pixels. The loop waits up to 10
        // s for the word to move, then settle waits for it to stop.
        frame.setSize(900, 500);
        for (int i = 0; i < 100 && at("right").x == right; i++) {
            Thread.sleep(100);
        }
        settle("right");
        assertEquals(right + 150, at("right").x, 10);
    }

    /** A short page is laid out for the width that the hidden vertical bar leaves. */
    @Test(timeout = 60000)
    public void fullWidthTableReachesTheRightMarginWithoutABar() throws Exception {
        open("<table width=100% bgcolor=#00ff00><tr><td>cell</td></tr></table>", 400);
        browser.reload();    // shows the bar again first, as every load does
        browser.htmlWait(true);
        Rectangle green = ImageFormTest.area(ImageFormTest.render(doc()), Color.green);
        // The gap to the green table's left matches the gap to its right, so the table reaches the
        // right margin.
        assertEquals(green.x, doc().getWidth() - green.x - green.width);
    }

    @Test(timeout = 60000)
    public void linkInANestedCellScrollsToAnAnchorInACell() throws Exception {
        StringBuilder body = new StringBuilder("<table border=1><tr><td>x<td><table><tr><td>"
                + "<a name=go href=#deep>go</a></table></table>");
        for (int i = 0; i < 60; i++) {
            body.append("<p>line ").append(i);
            if (i == 40) {
                body.append("<table border=1><tr><td>cell<td><table><tr><td>" + a("deep") + "</table></table>");
            }
        }
        open(body.toString(), 400, "go", "deep");
        mouse(MouseEvent.MOUSE_MOVED, "go", 2);
        // Hovering shows the link resolved against the page URL in the status.
        assertEquals(url + "#deep", browser.getStatusString());
        mouse(MouseEvent.MOUSE_PRESSED, "go", 2);
        mouse(MouseEvent.MOUSE_RELEASED, "go", 2);
        assertTrue(at("deep").y > 500);
        // Scrolled so the anchor is at the top of the view.
        assertEquals(at("deep").y, browser.getScrollPosition().y);
    }

    @Test(timeout = 60000)
    public void findStepsThroughNestedCellsAndWraps() throws Exception {
        open("zebraA<table border=1><tr><td><table><tr><td>zebraB<td>x</tr><tr><td>zebraC</table>"
                + "<td>" + a("zebraD") + "</table>", 600, "zebraD");
        int hit = 0;
        // Each search starts from the previous hit; the fifth wraps back to the text before the
        // table.
        for (String word : new String[] {"zebraa", "zebrab", "zebrac", "zebrad", "zebraa"}) {
            hit = browser.search(hit, "zebra", true);
            assertTrue(hit >= 0);
            assertEquals(word, browser.getSelectedText(true).trim().toLowerCase());
        }
        // A new word after a hit in a nested cell starts again at the first cells.
        assertTrue(browser.search(0, "zebrac", true) >= 0);
        assertTrue(browser.search(0, "zebrab", true) >= 0);
        assertEquals("zebrab", browser.getSelectedText(true).trim().toLowerCase());
        // A miss returns -1 and clears the selection.
        assertEquals(-1, browser.search(0, "absent", true));
        assertEquals("", browser.getSelectedText(true).trim());
    }

    @Test(timeout = 60000)
    public void draggingIntoATableSelectsWholeCells() throws Exception {
        open("start " + a("words") + "<table border=1><tr><td>" + a("alpha0") + " bravo0<td>" + a("alpha1")
                + " bravo1<td>" + a("alpha2") + " bravo2<td>alpha3</table>", 600, "words", "alpha0", "alpha2");
        // From the word before the table to alpha2: the cells passed over are selected whole, and
        // the last one stops at alpha2.
        String text = drag("words", "alpha2");
        assertTrue(text, text.matches("(?s)\\s*words\\s+alpha0 bravo0\\s+alpha1 bravo1\\s+alpha2\\s*"));
    }

    /** Dragging back toward the origin cell, and jumping from before it to after it. */
    @Test(timeout = 60000)
    public void draggingBackAcrossTheOriginCellKeepsTheCellsBetween() throws Exception {
        StringBuilder row = new StringBuilder("<table border=1><tr>");
        for (int i = 0; i < 5; i++) {
            row.append("<td>").append(a("alpha" + i)).append(' ').append(a("bravo" + i));
        }
        open(row + "</table>", 600, "alpha0", "alpha4", "bravo1");
        // Pressing on alpha3, dragging back to alpha0 and then forward to bravo1 selects from
        // bravo1 through alpha3, keeping alpha2's cell between.
        String text = drag("alpha3", "alpha0", "bravo1");
        assertTrue(text, text.matches("(?s)\\s*bravo1\\s+alpha2 bravo2\\s+alpha3\\s*"));
        // Pressing on alpha1, dragging back before it and then jumping to alpha4 keeps the whole
        // origin cell and every cell through alpha4.
        text = drag("alpha1", "alpha0", "alpha4");
        assertTrue(text, text.matches("(?s)\\s*alpha1 bravo1\\s+alpha2 bravo2\\s+alpha3 bravo3\\s+alpha4\\s*"));
    }

    @Test(timeout = 60000)
    public void pagesBreakBetweenTableRows() throws Exception {
        // Eight rows, each with a second cell two lines tall, give a table taller than a 100-pixel
        // page.
        StringBuilder rows = new StringBuilder("<p>title<table border=1 cellpadding=0>");
        for (int i = 0; i < 8; i++) {
            rows.append("<tr><td valign=top>").append(a("r" + i)).append("<td>two<br>lines");
        }
        open(rows + "</table>", 400, "r0", "r7");
        int pages = 0;
        for (int y = 0; y < browser.getDocumentSize().height; pages++) {
            // Each break asked for with a 100-pixel page must fall on the top of row 1 to 7, or
            // below the last row's top.
            int next = doc().findPageBreak(y, 100);
            boolean rowTop = false;
            for (int i = 1; i < 8; i++) {
                rowTop |= next == at("r" + i).y;
            }
            assertTrue("break at " + next, rowTop || next > at("r7").y);
            y = next;
        }
        // More than two pages means breaks occurred inside the table.
        assertTrue(pages > 2);
    }
}
