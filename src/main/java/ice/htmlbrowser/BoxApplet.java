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

/**
 * Box that hosts an applet and acts as its stub and context. Lifecycle steps are queued with
 * postEvent and carried out one at a time by the handler thread in run.
 */
class BoxApplet extends Box implements ActiveBox, AppletStub, AppletContext, Runnable {
    public void run() {
        // The loader thread only loads the applet class; the handler thread processes queued events.
        if (Thread.currentThread() == this.loaderThread) {
            loadApplet();
        } else {
            while (true) {
                AppletEvent appletEvent;
                try {
                    appletEvent = takeEvent();
                    // takeEvent returns null only once status.dead is set, so this check also
                    // keeps a null event from being used.
                    if (this.status.dead)
                        break;
                } catch (InterruptedException interruptedException) {
                    break;
                }
                try {
                    switch (appletEvent.id) {
                        // Navigation requested through showDocument. A running applet is stopped
                        // first.
                        case 10:
                            if (this.status.running)
                                stopApplet();
                            this.frame.sendLinkEvent(1, appletEvent.url.toString(), appletEvent.target, null, null);
                            break;
                        case 1:
                            // The handler joins the loader thread, so no later event runs until
                            // the load attempt has finished and posted event 9.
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
                                    // Font and size are applied before init so the applet sees
                                    // them there. Zeroing width and height makes updateSize see a
                                    // change and push the size to the applet.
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
                            if (!this.status.inited) {
                                showStatus("Destroy: applet not stopped.");
                                break;
                            }
                            // Needs only inited, not stopped. Running is cleared here without
                            // calling stop.
                            this.appletInstance.setVisible(false);
                            this.appletInstance.destroy();
                            this.status.running = false;
                            this.status.destroyed = true;
                            showStatus("Applet destroyed.");
                            break;
                        case 0:
                            if (!this.status.destroyed) {
                                showStatus("Dispose: applet not destroyed.");
                                break;
                            }
                            // Dispose needs a prior destroy. Setting dead ends the handler loop at
                            // the next takeEvent.
                            if (this.doc != null)
                                this.doc.remove(this.appletInstance);
                            this.status.loaded = false;
                            this.status.running = false;
                            this.status.dead = true;
                            showStatus("Applet disposed.");
                            break;
                        case 8:
                            // Resize request posted by appletResize. The document is refreshed so
                            // layout picks up the new size.
                            if (this.doc != null && this.appletInstance != null) {
                                this.appletInstance.invalidate();
                                this.doc.refresh();
                            }
                            break;
                        case 6:
                            // Stops every thread in the class loader's group. The handler thread
                            // belongs to that group (see init), so it ends too.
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
                this.busy = false;
            }
        }
    }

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
     * Runs on the loader thread. Every failure sets dead. The finally block posts event 9 even on
     * the returns inside the try.
     */
    private void loadApplet() {
        if (this.status.loaded)
            return;
        this.status.dead = false;
        this.status.destroyed = false;
        try {
            this.classLoader = classLoaderFor(getCodeBase());
            // Thread.interrupted also clears the flag, so an interrupt is acted on only once.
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
            postEvent(9);
        }
        // The stub is set before the applet joins the document. loaded is set last, so an init
        // event only proceeds once all of this is done.
        this.appletInstance.setStub(this);
        this.appletInstance.setVisible(false);
        this.doc.addComponent(this, this.appletInstance);
        this.status.loaded = true;
    }

    /**
     * Static and synchronized, so class loader lookups from several applet boxes are serialized.
     */
    private static synchronized BrowserClassLoader classLoaderFor(URL paramURL) throws IOException {
        String str;
        if (paramURL == null) {
            str = new String("mailto");
        } else {
            str = paramURL.toString();
        }
        return BrowserClassLoader.getBrowserClassLoader(str, str);
    }

    private synchronized void setLoaderThread(Thread paramThread) {
        this.loaderThread = paramThread;
    }

    /**
     * On a cache hit the existing box is rebound to the new document and frame, and its applet is
     * added to that document again. Frame "f", base "B", class "C" and index 2 give the key
     * "fBC2".
     */
    static BoxApplet create(DocContainer paramDocContainer, FrameInfo paramFrameInfo, String paramString1, String paramString2, int paramInt1, int paramInt2, int paramInt3) {
        // Applets are cached per frame, document, class name and index.
        String str = paramFrameInfo.getName() + paramDocContainer.getDocumentBase().toString() + paramString1 + paramInt3;
        BoxApplet boxApplet = (BoxApplet)cache.get(str);
        if (boxApplet != null) {
            boxApplet.doc = paramDocContainer;
            boxApplet.frame = paramFrameInfo;
            paramDocContainer.addComponent(boxApplet, boxApplet.appletInstance);
        } else {
            boxApplet = new BoxApplet(paramDocContainer, paramFrameInfo, paramString1, paramString2, paramInt1, paramInt2);
            cache.put(str, boxApplet);
        }
        return boxApplet;
    }

    /**
     * A null frame name or document base empties the whole cache. Otherwise it drops every key
     * starting with that pair. Keys are collected first so the table is not changed while being
     * enumerated. Each dropped applet is stopped, destroyed and disposed.
     */
    static void removeCached(String paramString1, String paramString2) {
        if (paramString1 == null || paramString2 == null) {
            Enumeration boxes = cache.elements();
            while (boxes.hasMoreElements())
                ((BoxApplet)boxes.nextElement()).release();
            cache.clear();
            return;
        }
        String str = paramString1 + paramString2;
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

    private void release() {
        postEvent(4);
        postEvent(5);
        postEvent(0);
    }

    private BoxApplet(DocContainer paramDocContainer, FrameInfo paramFrameInfo, String paramString1, String paramString2, int paramInt1, int paramInt2) {
        super(paramDocContainer);
        this.eventQueue = new Queue();
        this.busy = false;
        this.status = new AppletStatus();
        this.parameters = new Hashtable();
        this.specWidth = 10;
        this.specHeight = 10;
        this.target = "_self";
        this.sizeDirty = true;
        this.resizing = false;
        this.frame = paramFrameInfo;
        // A trailing '/' makes the codebase resolve as a directory against the document base.
        if (paramString1.endsWith(".class") || paramString1.endsWith(".CLASS"))
            paramString1 = paramString1.substring(0, paramString1.lastIndexOf('.'));
        this.className = paramString1;
        this.codeBase = null;
        if (paramString2 != null) {
            if (!paramString2.endsWith("/"))
                paramString2 = paramString2 + "/";
            try {
                this.codeBase = new URL(this.doc.getDocumentBase(), paramString2);
            } catch (MalformedURLException malformedURLException) {
                this.codeBase = null;
            }
        }
        // Falls back to the document base's directory, e.g. "a/b/page.html" gives "a/b/". If that
        // is malformed too, the box keeps a null codeBase and the 10 by 10 default size, and
        // updateSize is not run.
        if (this.codeBase == null) {
            String str = this.doc.getDocumentBase().toString();
            if (!str.endsWith("/"))
                str = str.substring(0, str.lastIndexOf("/") + 1);
            try {
                this.codeBase = new URL(str);
            } catch (MalformedURLException malformedURLException) {
                return;
            }
        }
        this.specWidth = paramInt1;
        this.specHeight = paramInt2;
        updateSize();
    }

    void setFontCode(int paramInt) {
        this.fontIndex = paramInt;
    }

    /**
     * Starts the handler thread in the class loader's thread group, then posts load (1) followed
     * by init (2).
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

    /**
     * Synchronized on this box, so notify wakes a takeEvent waiting on the same monitor.
     */
    private synchronized void postEvent(int paramInt) {
        postEvent(new AppletEvent(paramInt));
    }

    private synchronized void postEvent(AppletEvent paramAppletEvent) {
        this.eventQueue.enqueue(paramAppletEvent);
        notify();
    }

    /**
     * Waits in 100 ms slices so dead is rechecked even without a notify. Once dead it returns null
     * and drops any event it just took.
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

    /**
     * Ignored after init. Names are upper-cased here and in getParameter, so lookups ignore case.
     */
    void setParam(String paramString1, String paramString2) {
        if (this.status.inited)
            return;
        this.parameters.put(paramString1.toUpperCase(), paramString2);
    }

    public void activeShow() {
        postEvent(3);
    }

    public void activeHide() {
        postEvent(4);
    }

    public void activeInterrupt() {
    }

    void layout(int paramInt, boolean paramBoolean) {
        updateSize();
    }

    /**
     * The resizing flag blocks re-entry, e.g. an appletResize triggered by setSize below. Example:
     * spec -50 with a viewport 800 wide and border 10 gives k = 780 and a width of 390. The
     * available area is clamped to at least 1.
     */
    private void updateSize() {
        if (this.resizing)
            return;
        this.resizing = true;
        int i = this.width;
        int j = this.height;
        Dimension dimension = this.frame.getViewportSize();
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
        // The box is resized only when the size changed, is marked dirty, or a forced layout is
        // on. It never shrinks below the applet's minimum size.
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

    void setHSpace(int paramInt) {
        this.hspace = paramInt;
    }

    void setVSpace(int paramInt) {
        this.vspace = paramInt;
    }

    void setArchives(String[] paramArrayOfString) {
        this.archives = paramArrayOfString;
    }

    void setTarget(String paramString) {
        this.target = paramString;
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

    public String getParameter(String paramString) {
        paramString = paramString.toUpperCase();
        Object object = this.parameters.get(paramString);
        // A stored value that is not a String is reported as absent.
        return (object instanceof String) ? (String)object : null;
    }

    /**
     * Ignored while updateSize is resizing. The spec is replaced unless both dimensions are
     * percentages (negative), which keeps percentage sizing. The handler then refreshes the
     * document.
     */
    public void appletResize(int paramInt1, int paramInt2) {
        if (this.resizing)
            return;
        if (this.specWidth >= 0 || this.specHeight >= 0) {
            this.specWidth = paramInt1;
            this.specHeight = paramInt2;
        }
        Dimension dimension = new Dimension(paramInt1, paramInt2);
        postEvent(new AppletEvent(8, dimension));
    }

    public AppletContext getAppletContext() {
        return this;
    }

    public AudioClip getAudioClip(URL paramURL) {
        return null;
    }

    /**
     * Returns null until a class loader exists. Loaded images are registered with the document for
     * tracking.
     */
    public Image getImage(URL paramURL) {
        Image image = null;
        if (this.classLoader != null) {
            image = this.classLoader.getImage(paramURL);
            if (this.doc != null)
                this.doc.addToTracker(image);
        }
        return image;
    }

    /**
     * Scans the document's components from last to first and returns the first applet whose class
     * name matches exactly.
     */
    public Applet getApplet(String paramString) {
        if (this.doc == null)
            return null;
        int i = this.doc.getComponentCount();
        while (i > 0) {
            i--;
            Component component = this.doc.getComponent(i);
            if (component instanceof Applet) {
                Applet applet = (Applet)component;
                if (paramString.equals(applet.getClass().getName()))
                    return applet;
            }
        }
        return null;
    }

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

    public void showDocument(URL paramURL) {
        showDocument(paramURL, this.target);
    }

    /**
     * Queued as event 10 so navigation runs on the handler thread. The one-argument form uses
     * target, which defaults to "_self".
     */
    public void showDocument(URL paramURL, String paramString) {
        postEvent(new AppletEvent(10, paramURL, paramString == null ? this.target : paramString));
    }

    public void showStatus(String paramString) {
        if (this.frame != null)
            this.frame.showStatus(paramString);
    }

    private FrameInfo frame;

    private int hspace;

    private int vspace;

    private int fontIndex;

    private URL codeBase;

    private String[] archives;

    private int specWidth;

    private int specHeight;

    private String className;

    private Thread handlerThread;

    private Thread loaderThread;

    private ThreadGroup threadGroup;

    private Queue eventQueue;

    private boolean busy;

    private AppletStatus status;

    private Hashtable parameters;

    private BrowserClassLoader classLoader;

    private Applet appletInstance;

    private String target;

    private boolean sizeDirty;

    private boolean resizing;

    private static Hashtable cache = new Hashtable();

    private Hashtable streams = new Hashtable();

    public void setStream(String key, InputStream stream) throws IOException {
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
