package ice.htmlbrowser;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BrowserClassLoader
  extends ClassLoader
{

  // Table to hold onto loaded classes, indexed by URL string (or class name).
  //
  private static Hashtable loadedClasses = new Hashtable();

  // Table to hold on to loaded JAR files, indexed by URL.
  //
  private Hashtable loadedJars = new Hashtable();

  // Table to hold resources from JAR file entries. Indexed by URL, and holds binary contents.
  //
  private Hashtable resources = new Hashtable();

  // List of JAR file names to load for this classloader instance.
  //
  private String[] jars;

  // Table of loaders for various browsers. Only 1 loader per browser.
  //
  private static Hashtable loaders = new Hashtable();

  // INSTANCE VARIABLES
  //

  private URL baseUrl;
  BrowserAppletThreadGroup threadGroup;

  // CONSTRUCTORS
  //

  BrowserClassLoader(String url)
  {
    if(url != null) {
      try {
        // A malformed url leaves baseUrl null, so class and resource URLs must then be absolute on
        // their own.
        baseUrl = new URL(url);
      }
      catch(MalformedURLException mfe) {
        // Should never happen, but....
      }
    }
  }

  BrowserClassLoader(URL url)
  {
    baseUrl = url;
  }

  // STATIC METHODS
  //

  // Get the class loader for a given browser key, creating it on first use.
  //

  public static BrowserClassLoader getBrowserClassLoader(String key, String url)
  {
    // One loader per key; once a key has a loader, the url passed by later calls is ignored.
    synchronized(loaders) {
      Object loader = loaders.get(key);
      if(loader == null) {
        loader = new BrowserClassLoader(url);
        loaders.put(key, loader);
      }

      return (BrowserClassLoader)loader;
    }
  }


  // INSTANCE METHODS
  //

  public synchronized Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException
  {
    // Make a URL pointing to the class file. This is used as a unique key.
    //

    URL classUrl = makeClassUrl(name);
    String key;
    if(classUrl != null) key = classUrl.toString();
    else key = name;

    // Look in the table of loaded classes.
    //

    Class clazz = (Class)loadedClasses.get(key);

    // If not found, attempt to load it from this place or that,
    // first from the system ClassPath.
    //
    if(clazz == null) {
      try {
        // The cache is checked first, so a cached class is returned without asking the system
        // class path.
        clazz = findSystemClass(name);
        return clazz;
      }
      catch(ClassNotFoundException cnf) {
        // Whoops. Not in system class path. Sigh.
      }
    }

    // Not in ClassPath? What about our JAR file(s)?
    //

    if(clazz == null) {
      // JAR contents are searched only after setArchives has set jars.
      if(jars != null) {
        byte[] classBytes = findClassBytes(name);
        if(classBytes != null) {
          clazz = defineClass(name, classBytes, 0, classBytes.length);
          loadedClasses.put(key, clazz);
        }
      }
    }

    // Not in ClassPath? Not in JarFiles? Whoops. Have to use elbow grease
    // to load from a raw URL. Yuk.
    //
    if(clazz == null) {
      if(classUrl != null) {
        byte[] classBytes = fetchClassBytes(name, classUrl);
        if(classBytes != null) {
          clazz = defineClass(name, classBytes, 0, classBytes.length);
          if(clazz != null) {
            loadedClasses.put(key, clazz);
          }
        }
      }
    }

    // Still not found: throw the exception. Otherwise resolve if asked to.
    //

    if(clazz == null) {
      String msg = "Class <" + name + "> not found anywhere";
      throw new ClassNotFoundException(msg);
    }
    else if(resolve) {
      resolveClass(clazz);
    }

    return clazz;
  }

  // See if the class bytes are in one of our zip files.
  //
  private synchronized byte[] findClassBytes(String name)
  {
    String urlStr = name;
    if(urlStr.indexOf(".") >= 0) {
      urlStr = urlStr.replace('.', '/');
    }

    urlStr = urlStr + ".class";
    URL classUrl;
    try {
      classUrl = new URL(baseUrl, urlStr);
    }
    catch(MalformedURLException mfe) {
      mfe.printStackTrace();
      return null;
    }

    // The lookup succeeds only when the URL is resolved the same way loadJar resolved the entry
    // names.
    byte[] classBytes = (byte[])resources.get(classUrl);

    return classBytes;
  }

  // Brute force, raw load of class bytes from a URL.
  //
  private synchronized byte[] fetchClassBytes(String name, URL classUrl)
    throws ClassNotFoundException
  {
    try {
      BrowserURLLoader loader = new BrowserURLLoader(classUrl);
      return loader.readBytes();
    }
    catch(IOException ioe) {
      // An I/O failure is rethrown from here, so loadClass never reaches its own not-found
      // message.
      throw new ClassNotFoundException(ioe.getMessage());
    }
  }

  Image getImage(URL url)
  {
    url.getProtocol();
    url.getFile();

    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Image image = null;
    // Bytes from a loaded JAR take priority; the network is used only if they are missing or give
    // no image.
    byte[] imageBytes = (byte[])resources.get(url);
    if(imageBytes != null) {
      image = toolkit.createImage(imageBytes);
      if(image != null) {
        return image;
      }

    }

    BrowserURLLoader loader = new BrowserURLLoader(url);
    image = loader.getImage();
    return image;
  }

  // Process a JAR file, read in the contents, adding them to the resources table.
  //

  public void loadJar(URL url)
  {
    InputStream in;

    // Bail out if the JAR has already been loaded.
    //
    Object jarEntry = loadedJars.get(url);
    // Each JAR URL is read at most once per loader.
    if(jarEntry != null) return;

    try {
      BrowserURLLoader loader = new BrowserURLLoader(url);
      in = loader.getInputStream();
    }
    catch(Exception e) {
      e.printStackTrace();
      return;
    }

    BufferedInputStream bin = new BufferedInputStream(in);
    ZipInputStream zipIn = null;

    byte buffer[] = new byte[1024];
    try {
      zipIn = new ZipInputStream(bin);
      ZipEntry zipEntry = null;
      while ((zipEntry = zipIn.getNextEntry()) != null) {
        String entryName = zipEntry.getName();
        URL resourceUrl;
        try {
          resourceUrl = new URL(baseUrl, entryName);
        }
        catch(MalformedURLException mfe) {
          mfe.printStackTrace();
          // Stops the whole JAR, leaving it unmarked, while entries already read stay in
          // resources.
          return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bytesRead;
        // read returns -1 at the end of the current entry, not the end of the archive.
        while((bytesRead = zipIn.read(buffer)) >= 0) {
          out.write(buffer, 0, bytesRead);
        }

        byte[] entryBytes = out.toByteArray();
        resources.put(resourceUrl, entryBytes);
      }
    }
    catch(IOException ioe) {
      // Any failure leaves the JAR unmarked, so a later call reads it again.
      return;
    }
    catch(Throwable t) {
      return;
    }
    finally {
      if(zipIn != null) {
        try {
          zipIn.close();
        }
        catch(Exception ignored) {
        }
      }
    }

    // Only a completely read JAR is marked as loaded.
    loadedJars.put(url, url);
  }

  // Make a real URL for a class, based on the baseURL, the package, and
  // class name itself.

  private URL makeClassUrl(String name)
  {
    String urlStr = name;
    if(urlStr.indexOf(".") >= 0) {
      urlStr = urlStr.replace('.', '/');
    }

    // Without a base, a name such as "a/b/C.class" has no protocol, so null is returned and the
    // key falls back to the name.
    if(baseUrl == null) {
      // There's no base URL.
      //
      try {
        return new URL(urlStr + ".class");
      }
      catch(MalformedURLException mfe) {
      }
    }
    else {
      // There is a base URL. Make a URL relative to that.
      //
      try {
        return new URL(baseUrl, urlStr + ".class");
      }
      catch(MalformedURLException mfe) {
      }
    }

    return null;
  }

  void setArchives(String[] jarNames)
  {
    jars = jarNames;
    for(int i=0;i<jars.length;i++) {
      try {
        URL jarUrl = new URL(baseUrl, jarNames[i]);
        loadJar(jarUrl);
      }
      catch(MalformedURLException mfe) {
      }
    }
  }

  synchronized ThreadGroup getThreadGroup()
  {
    // A daemon group is destroyed when its last thread ends, so a fresh one is made on the next
    // call.
    if(threadGroup == null || threadGroup.isDestroyed()) {
      threadGroup = new BrowserAppletThreadGroup(baseUrl + "-threadGroup");
      threadGroup.setDaemon(true);
    }

    return threadGroup;
  }

  public static synchronized Object getSecurityContext(ClassLoader classloader)
  {
    if(classloader instanceof BrowserClassLoader) {
      // The base URL serves as the security context. Other loaders get null.
      return ((BrowserClassLoader)classloader).baseUrl;
    }

    return null;
  }

  // Return a system resource URL, or a jam:// URL for a resource in our JAR file(s).
  //

  public URL getResource(String name)
  {
    URL url = getSystemResource(name);
    if(url != null) return url;

    if(jars != null) {
      try {
        // The name is not checked against any JAR. The encoded base URL fits into one segment and
        // requires a non-null baseUrl.
        url = new URL("jam://" + URLEncoder.encode(baseUrl.toString()) + "/" + name);
        return url;
      }
      catch(MalformedURLException ignored) {
      }
    }

    return null;
  }

  public InputStream getResourceAsStream(String name)
  {
    // The order is the system path, then cached JAR bytes, then the network.
    InputStream in = getSystemResourceAsStream(name);
    if(in != null) {
      return in;
    }

    in = findCachedStream(name);
    if(in != null) {
      return in;
    }

    return openResourceStream(name);
  }

  // See if the resource is in a loaded JAR file. Return a stream to it, if found.
  //

  private InputStream findCachedStream(String name)
  {
    URL resourceUrl;
    try {
      resourceUrl = new URL(baseUrl, name);
    }
    catch(MalformedURLException mfe) {
      mfe.printStackTrace();
      return null;
    }

    byte[] buf = (byte[])resources.get(resourceUrl);
    if(buf != null) {
      return new BufferedInputStream(new ByteArrayInputStream(buf));
    }

    return null;
  }

  // Brute force - ask the world if not found anywhere else.
  //

  private InputStream openResourceStream(String name)
  {
    URL url;
    try {
      url = new URL(baseUrl, name);
    }
    catch(MalformedURLException mfe) {
      return null;
    }

    InputStream in;
    try {
      BrowserURLLoader loader = new BrowserURLLoader(url);
      in = loader.getInputStream();
      // For HTTP connections, a status of 400 or more counts as not found.
      if((loader.getConnection() instanceof HttpURLConnection) && (((HttpURLConnection)loader.getConnection()).getResponseCode() >= 400)) {
        in = null;
      }
    }
    catch(Exception e) {
      in = null;
    }

    return in;
  }

  public String toString()
  {
    if(baseUrl == null) {
      return super.toString() + "<null>";
    }

    return super.toString() + "<" + baseUrl + ">";
  }
}
