package ice.htmlbrowser;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Modal dialog shown while a frame prints. A worker thread prints the pages and reports progress
 * in the label; Stop ends printing after the current page. The dialog stays open until the user
 * closes it, and closing waits for the worker, so the caller's PrintJob.end() never runs during a
 * page.
 */
class PrintDialog extends Dialog
		implements ActionListener, WindowListener, Runnable {

	private DocumentFrame frame;
	private PrintJob job;
	private Label label;
	private Thread worker;

	/**
	 * The modal flag makes show() block the caller until dispose.
	 */
	PrintDialog(DocumentFrame frame, PrintJob job) {
		// The owner may be null when the frame is not inside a Frame.
		super(BrowserTools.getFrame(frame), "Print", true);
		this.frame = frame;
		this.job = job;

		label = new Label("Preparing to print", Label.CENTER);
		add("Center", label);
		Button stop = new Button("Stop");
		stop.addActionListener(this);
		Panel buttons = new Panel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(stop);
		add("South", buttons);

		addWindowListener(this);
		setSize(300, 120);
		// With a null owner, the dialog is centred on the screen.
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Runs on the worker thread: printPages waits for the layout and sleeps, so it must not run
	 * on the thread blocked in show().
	 */
	public void run() {
		frame.printPages(job, label);
	}

	/**
	 * The Stop button.
	 */
	public void actionPerformed(ActionEvent evt) {
		// Stop only ends the printing. The dialog stays open until the user closes it.
		frame.stopPrinting();
	}

	public void windowOpened(WindowEvent e) {
		// Started on windowOpened, which comes once the modal dialog is up, so printing begins
		// only after the dialog shows.
		worker = new Thread(this, "print");
		worker.start();
	}

	public void windowClosing(WindowEvent e) {
		// Stop first, so join waits at most for the page being printed.
		frame.stopPrinting();
		try {
			// An interrupt ends the wait early, and the dialog is disposed anyway.
			worker.join();
		} catch (InterruptedException ex) {
		}
		// dispose ends the blocked show(), so the caller regains control only after the worker has
		// finished.
		dispose();
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}
}
