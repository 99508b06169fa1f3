/*
 * Shows an image loaded from a URL resolved against the document base, sized by the given width
 * and height or by the size the image reports later. Layout asks the image for its size and may
 * wait up to two seconds on a shared lock. imageUpdate fills in missing dimensions, resizes the
 * box, wakes that waiter, and refreshes the document if the box already had a width. While active,
 * pixel updates repaint the box. After failure or hiding, paint draws a frame instead. Clicks
 * resolve to a plain link, a client-side map entry or a server map query.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A box object (a printed element of the simple HLM standard)
 * which holds an image to be shown in the document.
 */
class BoxImage extends Box
		implements ActiveBox, ImageObserver {

	/**
	 * Stays null when the URL is malformed or the loader returns no image; the box then paints
	 * only a frame.
	 */
	private Image image;
	/**
	 * Guards imageWidth and imageHeight between layout and the image observer thread, and is the
	 * monitor that layout waits on.
	 */
	private Object lock = new Object();
	/**
	 * Once true, imageUpdate rejects all further updates and paint draws the frame instead of the
	 * image.
	 */
	private volatile boolean imageDone = false;
	private volatile boolean active = false;
	/**
	 * A negative size means unknown; it is filled in by layout or imageUpdate.
	 */
	private int imageWidth = -1;
	private int imageHeight = -1;
	/**
	 * Row of the last repaint for partial pixel data, used to throttle repaints.
	 */
	private int lastUpdate;
	/**
	 * The offsets pad both sides, so updateSize adds each one twice.
	 */
	private int offsetY;
	private int offsetX;
	private int align = 0;
	/**
	 * Link reported to callers; mouseClicked may replace it with a map entry or a server map
	 * query.
	 */
	private String clickLink;
	private String clickTarget;
	private boolean serverMap = false;
	private boolean useMap = false;

	BoxImage(DocContainer doc, String src, int width, int height) {
		super(doc);

		imageWidth = width;
		imageHeight = height;
		image = null;
		URL url = null;
		try {
			url = new URL(this.doc.getDocumentBase(), src);
		} catch (MalformedURLException ex) {
			// A malformed source leaves image null, so the box keeps the placeholder frame.
			return;
		}

		image = (new BrowserURLLoader(url)).getImage();
		if (image != null)
			doc.addToTracker(image);
	}

	public void activeShow() {
		// Passes this box as the observer, so its imageUpdate receives the loading progress.
		active = true;
		if (image != null)
			doc.prepareImage(image, this);
	}

	public void activeHide() {
		active = false;
		// Marking the image done makes the next imageUpdate return false and stop further updates.
		imageDone = true;
	}

	public void activeInterrupt() {
		// Unlike activeHide, this only stops repaints; size updates are still accepted.
		active = false;
	}

	public boolean imageUpdate(Image img, int flags,
			int x, int y, int w, int h) {

		if (imageDone) {
			// No more updates accepted.
			return false;
		}

		// On abort or error, layout is woken so it does not wait the full two seconds.
		if ((flags & (ABORT | ERROR)) != 0) {
			imageDone = true;
			synchronized (lock) {
				lock.notify();
			}
		}

		if ((flags & (WIDTH | HEIGHT)) != 0
				&& (imageWidth < 0 || imageHeight < 0)) {
			// A box with a size was laid out with the placeholder: layout stopped waiting.
			boolean late = false;
			synchronized (lock) {
				if ((flags & WIDTH) != 0 && imageWidth < 0)
					imageWidth = w;
				if ((flags & HEIGHT) != 0 && imageHeight < 0)
					imageHeight = h;

				if (imageWidth > 0 && imageHeight > 0) {
					// A positive width means the box was already laid out, so the document must be
					// refreshed with the new size.
					late = width > 0;
					updateSize();
					lock.notify();
				}
			}
			// The refresh happens after the lock is released.
			if (late)
				doc.refresh();
		}

		if (active && (flags & (SOMEBITS | FRAMEBITS | ALLBITS)) != 0) {
			if ((flags & SOMEBITS) == SOMEBITS) {
				// Partial rows repaint only every 20 rows. Starting from 0, y=20 repaints, y=35
				// does not, and y=40 does.
				if (y - lastUpdate >= 20) {
					lastUpdate = y;
					doc.repaintBox(this);
				}
			} else {
				doc.repaintBox(this);
			}
		}

		// Returning false tells AWT that this observer wants no more updates.
		if ((flags & (ABORT | ERROR | ALLBITS)) != 0)
			return false;
		else
			return true;
	}

	void layout(int availWidth, boolean lineStart) {
		if (image != null && !imageDone) {
			if (imageWidth < 0 || imageHeight < 0) {
				// Image.getWidth returns -1 while the size is still unknown.
				int newWidth = image.getWidth(this);
				int newHeight = image.getHeight(this);
				synchronized (lock) {
					if (imageWidth < 0)
						imageWidth = newWidth;
					if (imageHeight < 0)
						imageHeight = newHeight;
					// The wait ends early when imageUpdate calls notify. An interrupt is ignored.
					if (imageWidth < 0 || imageHeight < 0) {
						try {
							// Wait a while for imageUpdate to deliver the size.
							lock.wait(2000);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}
		// Always called, so an unknown size still gets the 32-pixel placeholder size.
		updateSize();
	}

	void paint(Graphics g) {
		if (imageDone || image == null) {
			g.setColor(color);
			if (imageWidth < 0 || imageHeight < 0) {
				// A 30x30 frame inset by one pixel fills the 32x32 placeholder that updateSize
				// reserves.
				g.draw3DRect(offsetX + 1, offsetY + 1, 30, 30, false);
			} else {
				g.draw3DRect(offsetX, offsetY,
						imageWidth - 1, imageHeight - 1, false);
			}
		} else {
			if (backColor != null) {
				g.setColor(backColor);
				g.fillRect(0, 0, width, height);
				g.drawImage(image, offsetX, offsetY,
						imageWidth, imageHeight, this);

			} else if (doc.getBackgroundImage() != null) {
				// Over a background image, the image is drawn without a fill color, so transparent
				// pixels show the page image.
				g.drawImage(image, offsetX, offsetY,
						imageWidth, imageHeight, this);
			} else {
				Color background = doc.getBackground();
				g.drawImage(image, offsetX, offsetY,
						imageWidth, imageHeight, background, this);
			}
		}
	}

	void setColor(Color color) {
		// White becomes white darkened twice, and black becomes white. Darkened white is not
		// black, so at most one change applies.
		if (color.equals(Color.white))
			color = color.darker().darker();
		if (color.equals(Color.black))
			color = Color.white;

		super.setColor(color);
	}

	private void updateSize() {
		if (imageWidth >= 0 && imageHeight >= 0) {
			// For example, a 100x50 image with offsetX 3 and offsetY 2 gives a 106x54 box. An
			// unknown size with the same offsets gives 38x36.
			super.resize(imageWidth + offsetX * 2, imageHeight + offsetY * 2);
		} else {
			super.resize(30 + 2 + offsetX * 2, 30 + 2 + offsetY * 2);
		}
	}

	void setHSpace(int offsetX) {
		this.offsetX = offsetX;
		// The extra pixel depends on link, so setLink must come before this call.
		if (link != null)
			this.offsetX += 1;
	}

	void setVSpace(int offsetY) {
		this.offsetY = offsetY;
		if (link != null)
			this.offsetY += 1;
	}

	void setVAlign(int align) {
		this.align = align;
	}

	int getBaseline() {
		// Align 2 puts the baseline 10 pixels down when the box is taller than 10, align 1 puts it
		// at mid-height, and any other value puts it at the bottom.
		if (align == 2 && height > 10)
			return 10;
		else if (align == 1)
			return height / 2;
		else
			return height;
	}

	void setLink(String link, String target) {
		this.clickLink = link;
		this.clickTarget = target;
		super.setLink(link, target);
	}

	void setIsMap(boolean serverMap) {
		this.serverMap = serverMap;
	}

	void setUseMap(String map) {
		// The map name is stored as the link, and mouseClicked looks it up.
		this.useMap = true;
		setLink(map, linkTargetFrame);
	}

	boolean isLinkMap() {
		return serverMap || useMap;
	}

	Box mouseClicked(int mx, int my) {
		if (link != null) {
			if (useMap) {
				ImageMap map = doc.findImageMap(link);
				// A click outside the map's areas, or with no such map, returns null as if no link
				// existed.
				if (map == null || !map.isInside(mx, my, width, height))
					return null;
				clickLink = map.getLink();
				clickTarget = map.getTarget();
			} else if (serverMap) {
				// For example, link "/map" clicked at 12,34 gives "/map?12,34".
				clickLink = link + "?" + mx + "," + my;
				clickTarget = linkTargetFrame;
			}
			return this;
		}
		return null;
	}

	Box mouseMoved(int mx, int my) {
		// Hover uses the same resolution, so getLink shows the map target under the pointer.
		return mouseClicked(mx, my);
	}

	String getLink() {
		return clickLink;
	}

	String getLinkTargetFrame() {
		return clickTarget;
	}
}
