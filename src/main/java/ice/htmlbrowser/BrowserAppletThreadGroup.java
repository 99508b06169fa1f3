package ice.htmlbrowser;

/**
 * The thread group of one applet class loader. It holds the applet's handler thread, its loader
 * thread and every thread the applet starts, so stopping the group (applet event 6) ends them all.
 * BrowserSecurityManager lets applet code modify only the threads in this group.
 */
class BrowserAppletThreadGroup extends ThreadGroup {

	BrowserAppletThreadGroup(String name) {
		// The parent is the thread group of the thread that creates the loader.
		super(name);
	}
}
