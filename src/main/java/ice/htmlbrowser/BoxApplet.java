/*
 * Embeds a Java applet in the document as a layout box, and also acts as that applet's stub and
 * context. Lifecycle requests (load, init, start, stop, destroy, dispose, resize, show document,
 * kill) are posted as numbered events to a queue guarded by this object's monitor. A handler
 * thread started by init takes the events one at a time. Loading runs on a separate loader thread,
 * which the handler joins. AppletStatus flags record which steps have completed and gate each
 * event. Instances are kept in a static cache keyed by frame, document, class and index, so a
 * reloaded page reuses its applet; removeCached tears them down.
 */
package ice.htmlbrowser;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

class BoxApplet extends Box implements ActiveBox, AppletStub, AppletContext, Runnable {
    /**
     * The handler loop ends in four cases: takeEvent is interrupted, the status turns dead, event
     * 6 arrives, or the thread receives ThreadDeath. Any other failure in one event is only shown
     * as status text, and the loop goes on to the next event.
     */
    public void run() {
        // The loader thread only loads the applet class; the handler thread processes queued events.
        if (Thread.currentThread() == this.loaderThread) {
            loadApplet();
        } else {
            while (true) {
                AppletEvent appletEvent;
                try {
                    // Once the applet is dead, takeEvent returns null. The dead check just below
                    // then stops the loop before that null is dereferenced.
                    appletEvent = takeEvent();
                    if (this.status.dead)
                        break;
                } catch (InterruptedException interruptedException) {
                    break;
                }
                try {
                    switch (appletEvent.id) {
                        // Event 10 comes from showDocument. A running applet is stopped first,
                        // then the frame is asked to follow the URL into the target carried by the
                        // event.
                        case 10:
                            if (this.status.running)
                                stopApplet();
                            this.frame.sendLinkEvent(1, appletEvent.url.toString(), appletEvent.target, null, null);
                            break;
                        case 1:
                            // Loading happens only when the box is not busy, not yet loaded and no
                            // loader thread exists. The join makes the handler wait until loading
                            // ends, so the init event queued right after sees the final loaded
                            // flag.
                            if (!this.busy && !this.status.loaded && this.loaderThread == null) {
                                setLoaderThread(new Thread(this, "applet-loader"));
                                this.loaderThread.start();
                                this.loaderThread.join();
                                setLoaderThread(null);
                            }
                            break;
                        case 9:
                            showStatus("Applet Loading Completed");
                            break;
                        case 2:
                            if (!this.status.inited)
                                if (!this.status.loaded) {
                                    showStatus("Init: applet not loaded.");
                                    break;
                                } else {
                                    // Zeroing the box size makes updateSize see a change and size
                                    // the applet before init. For example, a spec of 200 by 100
                                    // against a stored 0 by 0 triggers setSize(200, 100).
                                    this.appletInstance.setFont(this.doc.getFont(this.fontIndex));
                                    this.height = 0;
                                    this.width = 0;
                                    updateSize();
                                    this.appletInstance.init();
                                    this.status.inited = true;
                                    showStatus("Applet initialized");
                                    break;
                                }
                            break;
                        case 3:
                            if (!this.status.inited) {
                                showStatus("Start: applet <" + this.className + "> not initialized.");
                                break;
                            }
                            // Start runs only once per running period. The applet is made visible
                            // and sized before start, and validated after it.
                            if (!this.status.running) {
                                this.appletInstance.setVisible(true);
                                updateSize();
                                this.appletInstance.start();
                                this.appletInstance.validate();
                                this.status.running = true;
                                showStatus("Applet started.");
                                break;
                            }
                            break;
                        case 4:
                            stopApplet();
                            break;
                        case 5:
                            // Destroy needs a prior init. It hides the applet and clears running,
                            // so a later start event would not restart it.
                            if (!this.status.inited) {
                                showStatus("Destroy: applet not stopped.");
                                break;
                            }
                            this.appletInstance.setVisible(false);
                            this.appletInstance.destroy();
                            this.status.running = false;
                            this.status.destroyed = true;
                            showStatus("Applet destroyed.");
                            break;
                        case 0:
                            // Dispose needs a prior destroy. Marking the status dead makes the
                            // next takeEvent return null, which ends the handler loop.
                            if (!this.status.destroyed) {
                                showStatus("Dispose: applet not destroyed.");
                                break;
                            }
                            if (this.doc != null)
                                this.doc.remove(this.appletInstance);
                            this.status.loaded = false;
                            this.status.running = false;
                            this.status.dead = true;
                            showStatus("Applet disposed.");
                            break;
                        case 8:
                            // Event 8 is posted by appletResize. Invalidating the applet and
                            // refreshing the document lets the layout pick up the new spec size.
                            if (this.doc != null && this.appletInstance != null) {
                                this.appletInstance.invalidate();
                                this.doc.refresh();
                            }
                            break;
                        case 6:
                            // The handler thread was created in the class loader's thread group by
                            // init, so stopping that group stops the handler too; the return
                            // covers the case where run gets here again.
                            this.classLoader.getThreadGroup().stop();
                            return;
                    }
                } catch (Exception exception) {
                    showStatus("Applet error: " + exception);
                } catch (ThreadDeath threadDeath) {
                    return;
                } catch (Error error) {
                    showStatus("Applet error: " + error);
                }
                // busy is cleared after every event, including events whose handling failed.
                this.busy = false;
            }
        }
    }

    /**
     * Shared by stop events and by showDocument handling; it reports an error instead of stopping
     * an applet that is not running.
     */
    private void stopApplet() {
        if (!this.status.running) {
            showStatus("Stop: applet not running.");
            return;
        }
        this.appletInstance.setVisible(false);
        this.appletInstance.stop();
        this.status.running = false;
        showStatus("Applet stopped.");
    }

    /**
     * Runs only on the loader thread. The interrupt checks let a load that was interrupted mark
     * the applet dead instead of continuing.
     */
    private void loadApplet() {
        if (this.status.loaded)
            return;
        this.status.dead = false;
        this.status.destroyed = false;
        try {
            this.classLoader = classLoaderFor(getCodeBase());
            if (Thread.interrupted()) {
                this.status.dead = true;
                postEvent(9);
                return;
            }
        } catch (IOException iOException) {
            this.status.dead = true;
            showStatus("Error: IO Error creating ClassLoader");
            postEvent(9);
            return;
        }
        if (this.archives != null)
            this.classLoader.setArchives(this.archives);
        // Class names are turned into dotted form. For example, "pkg/Demo.class" becomes
        // "pkg.Demo" and "pkg/Demo.java" becomes "pkg.Demo"; any other name only has its slashes
        // replaced.
        if (this.className == null) {
            this.status.dead = true;
        } else if (this.className.endsWith(".class")) {
            this.className = this.className.substring(0, this.className.length() - 6).replace('/', '.');
        } else if (this.className.endsWith(".java")) {
            this.className = this.className.substring(0, this.className.length() - 5).replace('/', '.');
        } else {
            this.className = this.className.substring(0, this.className.length()).replace('/', '.');
        }
        try {
            this.appletInstance = (Applet)this.classLoader.loadClass(this.className).newInstance();
            if (Thread.interrupted()) {
                this.status.dead = true;
                this.appletInstance = null;
                showStatus("killed");
                return;
            }
        } catch (ClassNotFoundException classNotFoundException) {
            this.status.dead = true;
            showStatus("load: class " + this.className + " not found");
            return;
        } catch (InstantiationException instantiationException) {
            this.status.dead = true;
            showStatus("load: " + this.className + " cannot be instantiated");
            return;
        } catch (IllegalAccessException illegalAccessException) {
            this.status.dead = true;
            showStatus("load: " + this.className + " is not public or has no public constructor.");
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            this.status.dead = true;
            showStatus("load: error loading " + this.className);
            return;
        } catch (ThreadDeath threadDeath) {
            this.status.dead = true;
            showStatus("load: killed");
            return;
        } catch (Error error) {
            this.status.dead = true;
            showStatus("load: error: " + error.getMessage());
            return;
        } finally {
            // Because this is a finally block, event 9 is queued however the load ends, including
            // every failure return above.
            postEvent(9);
        }
        // The stub lets the applet call back into this object. The applet stays hidden until a
        // start event, and is registered as a component of the document.
        this.appletInstance.setStub(this);
        this.appletInstance.setVisible(false);
        this.doc.addComponent(this, this.appletInstance);
        this.status.loaded = true;
    }

    /**
     * A null code base uses the string "mailto" as its key; otherwise the code base URL text is
     * passed as both arguments. Being static and synchronized, this serialises loader lookups
     * across all applet boxes.
     */
    private static synchronized BrowserClassLoader classLoaderFor(URL codeBase) throws IOException {
        String str;
        if (codeBase == null) {
            str = "mailto";
        } else {
            str = codeBase.toString();
        }
        return BrowserClassLoader.getBrowserClassLoader(str, str);
    }

    /**
     * Synchronized so that the handler's null check and the loader thread's assignment share the
     * object monitor.
     */
    private synchronized void setLoaderThread(Thread paramThread) {
        this.loaderThread = paramThread;
    }

    static BoxApplet create(DocContainer doc, FrameInfo frame, String className, String codeBaseSpec, int specWidth, int specHeight, int index) {
        // Applets are cached per frame, document, class name and index.
        String str = frame.getName() + doc.getDocumentBase().toString() + className + index;
        // The key joins frame name, document base, class name and index with no separator, which
        // is what lets removeCached drop entries by a frame-plus-base prefix. On a cache hit, only
        // doc and frame are rebound; the size and code base arguments of this call are not
        // applied.
        BoxApplet boxApplet = (BoxApplet)cache.get(str);
        if (boxApplet != null) {
            boxApplet.doc = doc;
            boxApplet.frame = frame;
            doc.addComponent(boxApplet, boxApplet.appletInstance);
        } else {
            boxApplet = new BoxApplet(doc, frame, className, codeBaseSpec, specWidth, specHeight);
            cache.put(str, boxApplet);
        }
        return boxApplet;
    }

    /**
     * A null frame name or document base empties the whole cache. Otherwise it drops every key
     * starting with that pair. Keys are collected first so the table is not changed while being
     * enumerated. Each dropped applet is stopped, destroyed and disposed.
     */
    static void removeCached(String frameName, String documentBase) {
        if (frameName == null || documentBase == null) {
            Enumeration boxes = cache.elements();
            while (boxes.hasMoreElements())
                ((BoxApplet)boxes.nextElement()).release();
            cache.clear();
            return;
        }
        String str = frameName + documentBase;
        Vector vector = new Vector();
        Enumeration enumeration = cache.keys();
        while (enumeration.hasMoreElements()) {
            String str1 = (String)enumeration.nextElement();
            if (str1.startsWith(str))
                vector.addElement(str1);

        }
        for (int b = 0; b < vector.size(); b++) {
            String str1 = (String)vector.elementAt(b);
            ((BoxApplet)cache.remove(str1)).release();
        }
    }

    /**
     * The order matters: each step's handler checks the state left by the one before it. Destroy
     * needs init, and dispose needs destroy.
     */
    private void release() {
        postEvent(4);
        postEvent(5);
        postEvent(0);
    }

    private BoxApplet(DocContainer doc, FrameInfo frame, String className, String codeBaseSpec, int specWidth, int specHeight) {
        super(doc);
        this.eventQueue = new Queue();
        this.busy = false;
        this.status = new AppletStatus();
        this.parameters = new Hashtable();
        // The spec size defaults to 10 by 10. It keeps that value if the early return below is
        // taken, because then the real spec size and updateSize are skipped.
        this.specWidth = 10;
        this.specHeight = 10;
        this.target = "_self";
        this.sizeDirty = true;
        this.resizing = false;
        this.frame = frame;
        // Strips the extension at the last dot, so "Demo.class" becomes "Demo".
        if (className.endsWith(".class") || className.endsWith(".CLASS"))
            className = className.substring(0, className.lastIndexOf('.'));
        this.className = className;
        this.codeBase = null;
        if (codeBaseSpec != null) {
            // A codebase attribute is resolved against the document base, with a trailing slash
            // added so that it names a directory.
            if (!codeBaseSpec.endsWith("/"))
                codeBaseSpec = codeBaseSpec + "/";
            try {
                this.codeBase = new URL(this.doc.getDocumentBase(), codeBaseSpec);
            } catch (MalformedURLException malformedURLException) {
                this.codeBase = null;
            }
        }
        if (this.codeBase == null) {
            String str = this.doc.getDocumentBase().toString();
            // With no usable codebase, the document's directory is used: everything after the last
            // slash of the base is cut off, leaving only the path up to and including that slash.
            if (!str.endsWith("/"))
                str = str.substring(0, str.lastIndexOf("/") + 1);
            try {
                this.codeBase = new URL(str);
            } catch (MalformedURLException malformedURLException) {
                return;
            }
        }
        this.specWidth = specWidth;
        this.specHeight = specHeight;
        updateSize();
    }

    void setFontCode(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    /**
     * Called from outside the handler. It builds the class loader, starts the handler inside that
     * loader's thread group, then queues load followed by init. Starting is left to activeShow.
     */
    void init() {
        if (this.status.inited)
            return;
        try {
            this.classLoader = classLoaderFor(getCodeBase());
            if (Thread.interrupted()) {
                this.status.dead = true;
                postEvent(9);
                return;
            }
        } catch (IOException iOException) {
            this.status.dead = true;
            postEvent(9);
            return;
        }
        this.threadGroup = this.classLoader.getThreadGroup();
        this.handlerThread = new Thread(this.threadGroup, this, this.className + "-handler");
        this.handlerThread.start();
        postEvent(1);
        postEvent(2);
    }

    private synchronized void postEvent(int id) {
        // Both overloads hold the monitor that takeEvent waits on, so notify wakes a waiting
        // handler.
        postEvent(new AppletEvent(id));
    }

    private synchronized void postEvent(AppletEvent event) {
        this.eventQueue.enqueue(event);
        notify();
    }

    /**
     * Waits in 100 ms slices so that a dead status is noticed even without a notify. An event
     * dequeued after death is dropped, and null is returned.
     */
    private synchronized AppletEvent takeEvent() throws InterruptedException {
        while (true) {
            if (!this.eventQueue.isEmpty()) {
                AppletEvent appletEvent = (AppletEvent)this.eventQueue.dequeue();
                if (this.status.dead)
                    break;
                return appletEvent;
            }
            wait(100L);
            if (this.status.dead)
                return null;
        }
        return null;
    }

    void setParam(String name, String value) {
        // Parameters are frozen once the applet is initialised. Names are stored upper-cased, and
        // getParameter upper-cases its argument, so lookups ignore case.
        if (this.status.inited)
            return;
        this.parameters.put(name.toUpperCase(), value);
    }

    /**
     * Showing and hiding the box map onto start and stop events for the handler.
     */
    public void activeShow() {
        postEvent(3);
    }

    public void activeHide() {
        postEvent(4);
    }

    public void activeInterrupt() {
    }

    /**
     * The available width is ignored; the size depends only on the spec size, the frame's viewport
     * and the applet's minimum size.
     */
    void layout(int avail, boolean lineStart) {
        updateSize();
    }

    private void updateSize() {
        // The resizing flag blocks re-entry. appletResize also checks it, so size changes made by
        // this method do not post resize events of their own.
        if (this.resizing)
            return;
        this.resizing = true;
        int i = this.width;
        int j = this.height;
        Dimension dimension = this.frame.getViewportSize();
        // The usable area is the viewport minus both margins, clamped to at least 1.
        int k = dimension.width - this.frame.getMarginWidth() * 2;
        int m = dimension.height - this.frame.getMarginHeight() * 2;
        if (k < 1)
            k = 1;
        if (m < 1)
            m = 1;
        int n = this.specWidth;
        int i1 = this.specHeight;
        // Negative sizes are percentages of the viewport.
        if (n < 0)
            n = -n * k / 100;
        if (i1 < 0)
            i1 = -i1 * m / 100;
        // The box is resized when the computed size differs from the current one, on the first
        // call through sizeDirty, or when Document.forceLayout is set. The applet's minimum size
        // can only enlarge the result.
        if (i != n || j != i1 || this.sizeDirty || Document.forceLayout) {
            int i2 = n;
            int i3 = i1;
            this.sizeDirty = false;
            if (this.appletInstance != null) {
                Dimension dimension1 = this.appletInstance.getMinimumSize();
                if (i2 < dimension1.width)
                    i2 = dimension1.width;
                if (i3 < dimension1.height)
                    i3 = dimension1.height;
            }
            resize(i2, i3);
            if (this.appletInstance != null) {
                this.appletInstance.setSize(i2, i3);
                this.appletInstance.validate();
            }
        }
        this.resizing = false;
    }

    void setHSpace(int hspace) {
        this.hspace = hspace;
    }

    void setVSpace(int vspace) {
        this.vspace = vspace;
    }

    void setArchives(String[] archives) {
        this.archives = archives;
    }

    void setTarget(String target) {
        this.target = target;
    }

    public boolean isActive() {
        return this.status.running;
    }

    public URL getDocumentBase() {
        if (this.doc != null)
            return this.doc.getDocumentBase();
        return null;
    }

    public URL getCodeBase() {
        return this.codeBase;
    }

    public String getParameter(String name) {
        name = name.toUpperCase();
        Object object = this.parameters.get(name);
        return (object instanceof String) ? (String)object : null;
    }

    public void appletResize(int width, int height) {
        if (this.resizing)
            return;
        // If either dimension is a fixed size, both spec values take the applet's request; if both
        // are percentages, the spec is kept. In every case event 8 is queued so the layout
        // refreshes.
        if (this.specWidth >= 0 || this.specHeight >= 0) {
            this.specWidth = width;
            this.specHeight = height;
        }
        Dimension dimension = new Dimension(width, height);
        postEvent(new AppletEvent(8, dimension));
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public AudioClip getAudioClip(URL url) {
        return null;
    }

    /**
     * Returns null until the class loader exists. Images are added to the document's tracker, so
     * loading can be awaited with the document's other images.
     */
    public Image getImage(URL url) {
        Image image = null;
        if (this.classLoader != null) {
            image = this.classLoader.getImage(url);
            if (this.doc != null)
                this.doc.addToTracker(image);
        }
        return image;
    }

    /**
     * Matches the applet's class name, not a name parameter. Components are scanned from last to
     * first, so the last added match wins.
     */
    public Applet getApplet(String name) {
        if (this.doc == null)
            return null;
        int i = this.doc.getComponentCount();
        while (i > 0) {
            i--;
            Component component = this.doc.getComponent(i);
            if (component instanceof Applet) {
                Applet applet = (Applet)component;
                if (name.equals(applet.getClass().getName()))
                    return applet;
            }
        }
        return null;
    }

    /**
     * Collects every Applet component of the document in reverse component order; returns null
     * when there is no document.
     */
    public Enumeration getApplets() {
        if (this.doc == null)
            return null;
        Vector vector = new Vector();
        int i = this.doc.getComponentCount();
        while (i > 0) {
            i--;
            Component component = this.doc.getComponent(i);
            if (component instanceof Applet)
                vector.addElement(component);
        }
        return vector.elements();
    }

    public void showDocument(URL url) {
        // The default target is "_self" unless setTarget changed it.
        showDocument(url, this.target);
    }

    public void showDocument(URL url, String target) {
        // Queued instead of acted on directly, so the handler can stop the applet before the link
        // is followed.
        postEvent(new AppletEvent(10, url, target == null ? this.target : target));
    }

    public void showStatus(String status) {
        if (this.frame != null)
            this.frame.showStatus(status);
    }

    private FrameInfo frame;

    private int hspace;

    private int vspace;

    private int fontIndex;

    private URL codeBase;

    private String[] archives;

    /**
     * A negative spec size means that percentage of the viewport; a value of zero or more is in
     * pixels.
     */
    private int specWidth;

    private int specHeight;

    private String className;

    private Thread handlerThread;

    private Thread loaderThread;

    private ThreadGroup threadGroup;

    private Queue eventQueue;

    /**
     * Checked before a load starts and reset after each event.
     */
    private boolean busy;

    private AppletStatus status;

    private Hashtable parameters;

    private BrowserClassLoader classLoader;

    private Applet appletInstance;

    private String target;

    /**
     * True until the first resize, so that call always sets the size even when it already matches.
     */
    private boolean sizeDirty;

    private boolean resizing;

    /**
     * Shared by all documents and frames; it is filled by create and emptied by removeCached.
     */
    private static Hashtable cache = new Hashtable();

    private Hashtable streams = new Hashtable();

    public void setStream(String key, InputStream stream) throws IOException {
        // A null stream removes the key, so getStream then returns null for it.
        if (stream == null)
            this.streams.remove(key);
        else
            this.streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream)this.streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
        return this.streams.keySet().iterator();
    }
}
