/*
 * Acts as a drop-down choice built from a Button: the label shows the selected item of a List, and
 * pressing the button opens a WindowChoice popup holding that List. While the popup is open, the
 * button's own action listener is removed and the enclosing Frame and every component under it are
 * watched. A selection, a mouse press, a scrollbar move, or a frame move, resize, show, hide,
 * close or iconify closes the popup. Each close runs the same steps in order: stop listening,
 * dispose the popup, then re-add the action listener so the next press opens it again.
 */
package ice.htmlbrowser;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.List;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

class FormChoice extends Button implements ActionListener, ItemListener,
					   MouseListener, AdjustmentListener,
					   ComponentListener, WindowListener {
    // List which is pop open
    private WindowChoice popup; 
    private List list;
    private Dimension cachedSize;

    FormChoice() {
	// Dashes serve as the label until the first item is added and selected.
	super("-----------");
	addActionListener(this);
	list = new List();
	list.addItemListener(this);
    }

    public Dimension getPreferredSize() {
	// The size is measured on the first call and reused after that, so items added later do not
	// change it; copies are returned so callers cannot alter the cached value.
	if (cachedSize != null) {
	    return new Dimension(cachedSize);
	}
	Dimension size = super.getPreferredSize();

	// Without a font, just return the normal size
	if (getFont() == null) {
	    return size;
	}
	FontMetrics m = getFontMetrics(getFont());
	if (m == null) {
	    return size;
	}

	// Increase the width by the width of the largest line
	String[] items = list.getItems();
	int width = 0;
	// The widest item replaces the button's own width only when it is wider, and 10 pixels are
	// added afterwards.
	for (int i=0; i < items.length; i++) {
	    width = m.stringWidth(items[i]);
	    if (width > size.width) {
		size.width = width;
	    }
	}
	size.width += 10;
	cachedSize = size;
	return new Dimension(cachedSize);
    }

    public void itemStateChanged(ItemEvent evt) {
	if (list.getSelectedItem() != null) {
	    setLabel(list.getSelectedItem());
	}
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }

    /**
     * The popup matches the button's width and is one font line taller than the item count, e.g. 5
     * items at a 15-pixel line height give 90 pixels.
     */
    public void actionPerformed (ActionEvent event) {

	// Create a pop up list
	Dimension popupSize = new Dimension(getSize().width, 
					    getFontMetrics(getFont()).getHeight() *
					    (list.getItemCount() + 1));

	Frame f = BrowserTools.getFrame(this);

	// An open popup is closed first, so at most one is shown at a time.
	if (popup != null && popup.isShowing()) {
	    setPopupListening(false);
	    popup.dispose();
            addActionListener(this);
	}

	// With this listener removed, further action events cannot open a second popup while this one
	// is open.
	removeActionListener(this);
	if (f != null) {
	    popup = new WindowChoice(f, getSize(),
				     getLocationOnScreen(), popupSize);
	    // Add list
	    popup.add(list);
	    setPopupListening(true);

	    if (!popup.isShowing()) {
		popup.show();
		popup.toFront();
	    }
	}
    }

    synchronized void addItem(String newItem) {
	list.add(newItem);
	// The first item added becomes selected, so the label shows it in place of the dashes.
	if (list.getItemCount() == 1) {
	    selectIndex(0);
	}
    }

    int getSelectedIndex() {
	return list.getSelectedIndex();
    }

    synchronized void selectIndex(int index) {
	list.select(index);
	// When no item ends up selected, the label is left as it was.
	if (list.getSelectedItem() != null) {
	    setLabel(list.getSelectedItem());
	}
    }

    // Listen to the main window and its components, so the popup
    // can be closed when they change
    private void setPopupListening(boolean listen) {

	// Watch main window for changes
	Frame f = BrowserTools.getFrame(this);

	if (f == null) {
	    return;
	}
	if (listen) {
	    f.addComponentListener(this);
	    f.addWindowListener(this);
	} else {
	    f.removeComponentListener(this);
	    f.removeWindowListener(this);
	}
	// The frame's components are watched too, so a press or scroll anywhere in the window closes
	// the popup.
	setListeners(f, listen);
    }

    private void setListeners(Component comp, boolean listen) {
	if (comp == null) {
	    return;
	}
	// Containers are walked depth first, so every nested child gets or loses the listeners before
	// the container itself.
	if (comp instanceof Container) {
	    Container container = (Container) comp;
	    int count = container.getComponentCount();
	    for (int i=0; i<count; i++) {
		Component cmp = container.getComponent(i);
		setListeners(cmp, listen);
	    }
	}
	if (listen) {
	    // Scrollbars are watched through adjustment events instead of mouse presses.
	    if(comp instanceof Scrollbar) {
		((Scrollbar) comp).addAdjustmentListener(this);
	    } else {
		comp.addMouseListener(this);
	    }
	} else {
	    if(comp instanceof Scrollbar) {
		((Scrollbar) comp).removeAdjustmentListener(this);
	    } else {
		comp.removeMouseListener(this);
	    }
	}
    }

    // Mouse events ------------------------------------------------
    public void mouseReleased(MouseEvent evt) {
    }
    /**
     * A press in any watched component closes the popup without changing the selection.
     */
    public void mousePressed(MouseEvent evt) {
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }
    public void mouseClicked(MouseEvent evt) {
    }
    public void mouseEntered(MouseEvent evt) {
    }
    public void mouseExited(MouseEvent evt) {
    }

    // Scroll bars -------------------------------------------------
    public void adjustmentValueChanged(AdjustmentEvent evt) {
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }

    // Events triggered when main window changes in some way--------
    public void componentResized(ComponentEvent evt) {
	// Each change to the frame's geometry or visibility closes the popup with the same three
	// steps.
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }
    public void componentMoved(ComponentEvent evt) {
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }
    public void componentShown(ComponentEvent evt) {
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }
    public void componentHidden(ComponentEvent evt) {
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }
    public void windowActivated(WindowEvent e) {
    }
    public void windowClosed(WindowEvent e) {
    }
    public void windowClosing(WindowEvent e) {
	// Closing the frame also closes the popup and removes the listeners from the frame and its
	// components.
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }
    public void windowDeactivated(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowIconified(WindowEvent e) {
	setPopupListening(false);
	popup.dispose();
	addActionListener(this);
    }
    public void windowOpened(WindowEvent e) {
    }
}
