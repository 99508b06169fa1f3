/*
 * Opens a temporary HTML file through its absolute file: URL in a Browser inside a 400x600 Frame,
 * the way the main window does, and waits for the load. It then checks the title and that a search
 * selects a word from the list. The frame is disposed in finally even when an assertion fails.
 */
package ice.htmlbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {

    /** The main window's way: a Browser in a Frame, opened on an absolute file: URL. */
    @Test
    public void loadsALocalPageIntoTheWindow() throws Exception {
        // The page is written as ISO-8859-1 bytes to a temp file that is deleted when the JVM
        // exits.
        File page = File.createTempFile("start", ".html");
        page.deleteOnExit();
        Files.write(page.toPath(), ("<html><head><title>Start Page</title></head><body>"
                + "<h1>Heading</h1><p>A paragraph with a <a href=\"b.html\">link</a>."
                + "<ul><li>first item<li>second item</ul></body></html>").getBytes("ISO-8859-1"));
        Frame frame = new Frame();
        Browser browser = new Browser();
        frame.add(browser);
        frame.setSize(400, 600);
        frame.setVisible(true);
        try {
            browser.gotoLocation(page.toURI().toURL().toString());
            browser.htmlWait(true);
            assertEquals("Start Page", browser.getDocumentTitle());
            // Search from 0 must both find the word and select it, as the next line checks.
            assertTrue(browser.search(0, "second", true) >= 0);
            assertEquals("second", browser.getSelectedText(true).trim());
        } finally {
            frame.dispose();
        }
    }
}
