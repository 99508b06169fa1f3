package ice.htmlbrowser;

import java.awt.AWTPermission;
import java.io.FilePermission;
import java.net.InetAddress;
import java.net.SocketPermission;
import java.net.URL;
import java.security.Permission;
import java.util.PropertyPermission;

/**
 * The applet sandbox. A check is restricted only when a class loaded by a BrowserClassLoader (an
 * applet class) is on the stack; otherwise everything is allowed, so the browser itself (pages,
 * images, saving, the clipboard, printing, its own class loaders and threads) is not limited. The
 * stack scan ignores doPrivileged, so JDK code acting for an applet is held to the same rules.
 *
 * Applet code may not exit, run programs, touch files, write properties or read other than the
 * standard ones, create class loaders, replace the security manager, standard streams or socket
 * factories, load native libraries, use the clipboard, print, or define classes in java.* or
 * ice.*. It may connect only to its codebase host, and modify only the threads in its own
 * thread group. Two things done for an applet are not held against it: a JDK class loader
 * reading classes and resources from the class path, and the JDK reading its own settings
 * from system properties.
 */
class BrowserSecurityManager extends SecurityManager {

	/**
	 * The standard properties applet code may read: those the JDK's default policy grants to all
	 * code.
	 */
	private static final String[] readableProperties = {
		"java.version", "java.vendor", "java.vendor.url", "java.class.version",
		"os.name", "os.version", "os.arch",
		"file.separator", "path.separator", "line.separator",
		"java.specification.version", "java.specification.maintenance.version",
		"java.specification.vendor", "java.specification.name",
		"java.vm.specification.version", "java.vm.specification.vendor",
		"java.vm.specification.name", "java.vm.version", "java.vm.vendor", "java.vm.name"
	};

	BrowserSecurityManager() {
		// Load now the class path classes the checks use. Loading one during a check would ask
		// this manager again and recurse without end.
		Class<?>[] used = {BrowserClassLoader.class, BrowserAppletThreadGroup.class};
	}

	public void checkPermission(Permission perm) {
		BrowserClassLoader loader = findAppletLoader(false);
		if (loader != null && !appletMay(perm, loader)) {
			// The check is restricted only while a class of an applet loader is on the stack;
			// browser code alone is never refused.
			throw new SecurityException("Applet may not: ".concat(perm.toString()));
		}
	}

	/**
	 * Checks against the current stack, like checkPermission(Permission); the context is not
	 * used.
	 */
	public void checkPermission(Permission perm, Object context) {
		checkPermission(perm);
	}

	/**
	 * Applet code may modify only the threads in its own thread group.
	 */
	public void checkAccess(Thread t) {
		BrowserClassLoader loader = findAppletLoader(false);
		// A terminated thread has no group and is refused as well.
		if (loader != null && !inAppletGroup(t.getThreadGroup(), loader)) {
			throw new SecurityException("Applet may not modify thread ".concat(t.getName()));
		}
	}

	/**
	 * Applet code may modify only its own thread group and the groups inside it.
	 */
	public void checkAccess(ThreadGroup g) {
		BrowserClassLoader loader = findAppletLoader(false);
		if (loader != null && !inAppletGroup(g, loader)) {
			throw new SecurityException("Applet may not modify thread group ".concat(g.getName()));
		}
	}

	/**
	 * For applet code, its codebase URL (BrowserClassLoader.getSecurityContext).
	 */
	public Object getSecurityContext() {
		BrowserClassLoader loader = findAppletLoader(false);
		if (loader == null) {
			return super.getSecurityContext();
		}
		return BrowserClassLoader.getSecurityContext(loader);
	}

	/**
	 * For applet code, the thread group of its class loader, so the threads an applet starts are
	 * stopped with it.
	 */
	public ThreadGroup getThreadGroup() {
		BrowserClassLoader loader = findAppletLoader(false);
		if (loader == null) {
			return super.getThreadGroup();
		}
		return loader.getThreadGroup();
	}

	/**
	 * The class loader of the nearest applet class on the stack, or null when there is none.
	 *
	 * A frame of the JDK's class path loader (package jdk.internal.loader) above the nearest
	 * applet class means that a class or resource is being read from the class path, for example
	 * the jam: protocol handler when an applet's getResource first makes a jam: URL; that acts
	 * for the browser, and null is returned. So does BrowserClassLoader called by
	 * ClassLoader.loadClass: the applet's own loader fetching one of its classes, such as a loose
	 * class file from a file: codebase.
	 *
	 * @param callerOnly look only at the first class outside this manager, SecurityManager and
	 *        System: the code that asked for the check itself
	 */
	private BrowserClassLoader findAppletLoader(boolean callerOnly) {
		Class<?>[] stack = getClassContext();
		for (int i = 0; i < stack.length; i++) {
			Class<?> c = stack[i];
			// These frames belong to the check itself, not to the code that caused it.
			if (c == BrowserSecurityManager.class || c == SecurityManager.class || c == System.class) {
				continue;
			}
			// Classes in named modules belong to the JDK, never to an applet.
			if (c.getModule().isNamed()) {
				if (c.getName().startsWith("jdk.internal.loader.")) {
					return null;
				}
			} else if (c == BrowserClassLoader.class && i + 1 < stack.length && stack[i + 1] == ClassLoader.class) {
				return null;
			} else {
				ClassLoader loader = c.getClassLoader();
				if (loader instanceof BrowserClassLoader) {
					return (BrowserClassLoader) loader;
				}
			}
			// In callerOnly mode the first class considered decides. A JDK class that is not a
			// class path loader frame means the JDK itself is asking.
			if (callerOnly) {
				return null;
			}
		}
		return null;
	}

	/**
	 * True when the group is the applet's own thread group or lies inside it.
	 */
	private boolean inAppletGroup(ThreadGroup group, BrowserClassLoader loader) {
		ThreadGroup own = loader.threadGroup;
		// parentOf is also true for the group itself, so the applet's own group passes.
		return own != null && group != null && own.parentOf(group);
	}

	/**
	 * Whether applet code loaded by the loader may have the permission.
	 */
	private boolean appletMay(Permission perm, BrowserClassLoader loader) {
		String name = perm.getName();
		if (perm instanceof FilePermission) {
			// read, write, delete and execute (exec)
			return false;
		}
		if (perm instanceof PropertyPermission) {
			// Any action list that contains write is refused, for example "read,write".
			if (perm.getActions().indexOf("write") >= 0) {
				return false;
			}
			for (int i = 0; i < readableProperties.length; i++) {
				if (readableProperties[i].equals(name)) {
					return true;
				}
			}
			// Other properties only when the JDK reads its own settings (proxies, for example)
			// while acting for the applet, not when applet code asks itself.
			return findAppletLoader(true) == null;
		}
		if (perm instanceof SocketPermission) {
			return mayConnect(perm, loader);
		}
		if (perm instanceof AWTPermission) {
			// All other AWT permissions, such as opening windows, are granted.
			return !name.equals("accessClipboard");
		}
		if (perm instanceof RuntimePermission) {
			// startsWith covers every status code, for example "exitVM.0" and "exitVM.1".
			if (name.startsWith("exitVM") || name.startsWith("loadLibrary.")
				|| name.equals("createClassLoader") || name.equals("setSecurityManager")
				|| name.equals("setIO") || name.equals("setFactory")
				|| name.equals("queuePrintJob")) {
				return false;
			}
			if (name.startsWith("defineClassInPackage.")) {
				String pkg = name.substring("defineClassInPackage.".length());
				// The trailing dot keeps a package such as "icebox" from matching "ice", while
				// "ice" and "ice.htmlbrowser" are both refused.
				return !(pkg.equals("java") || pkg.startsWith("java.")
					|| pkg.equals("ice") || pkg.startsWith("ice."));
			}
		}
		return true;
	}

	/**
	 * Only connect and resolve, and only to the codebase host. A connection to a resolved address
	 * is checked with the address itself, so an address of the codebase host is accepted too.
	 */
	private boolean mayConnect(Permission perm, BrowserClassLoader loader) {
		String actions = perm.getActions();
		// Only connect and resolve are left, so an applet can never open a server socket.
		if (actions.indexOf("listen") >= 0 || actions.indexOf("accept") >= 0) {
			return false;
		}
		Object codebase = BrowserClassLoader.getSecurityContext(loader);
		if (!(codebase instanceof URL)) {
			// A codebase without a host, such as a file: URL, allows no connection at all.
			return false;
		}
		String allowed = ((URL) codebase).getHost();
		if (allowed.startsWith("[") && allowed.endsWith("]")) {
			allowed = allowed.substring(1, allowed.length() - 1);
		}
		if (allowed.length() == 0) {
			return false;
		}
		// The name is host, host:port or [IPv6 address]:port.
		String host = perm.getName();
		if (!host.startsWith("[")) {
			int colon = host.indexOf(':');
			if (colon >= 0 && colon == host.lastIndexOf(':')) {
				// An unbracketed name with several colons is a bare IPv6 address and is left
				// whole. "host:80" becomes "host".
				host = host.substring(0, colon);
			}
		} else {
			int end = host.indexOf(']');
			host = end < 0 ? host.substring(1) : host.substring(1, end);
		}
		// Matching the name first also answers the resolve check that getAllByName makes for the
		// codebase host itself, before any lookup.
		if (host.equalsIgnoreCase(allowed)) {
			return true;
		}
		try {
			InetAddress[] addresses = InetAddress.getAllByName(allowed);
			for (int i = 0; i < addresses.length; i++) {
				if (addresses[i].getHostAddress().equalsIgnoreCase(host)) {
					return true;
				}
			}
		} catch (Exception e) {
			// An unknown codebase host allows no address.
		}
		return false;
	}
}
