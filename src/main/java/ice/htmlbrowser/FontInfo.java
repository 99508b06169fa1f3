/*
 * Builds and caches AWT fonts and their metrics for two families (normal and fixed), four styles
 * and seven sizes, each addressed by one int index of type*28 + style*7 + sizeIndex. A font is
 * created on first request by scaling its base font's point size by a per-size factor. The static
 * helpers read or rewrite one field of an index and keep the others.
 */
package ice.htmlbrowser;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;

class FontInfo {
    private Font normalFont;
    private Font fixedFont;
    private Font[] fonts;
    private FontMetrics[] metrics;
    private String[] families;
    private int[] styles;
    private int[] sizes;

    public static final int NORMAL = 0;
    public static final int FIXED = 1;
    public static final int PLAIN = 0;
    public static final int BOLD = Font.BOLD;
    public static final int ITALIC = Font.ITALIC;
    public static final int BOLD_ITALIC = ITALIC + BOLD;

    FontInfo() {
	this(
	    new Font("SansSerif", Font.PLAIN, 12),
	    new Font("Monospaced", Font.PLAIN, 12)
	);
    }

    FontInfo(Font normal, Font fixed) {
	// Indexed by the style field of a font index; slot 0 is never set and stays 0, which is
	// Font.PLAIN.
	styles = new int[4];
	styles[BOLD] = Font.BOLD;
	styles[BOLD_ITALIC] = BOLD_ITALIC;
	styles[ITALIC] = Font.ITALIC;
	// Size factors in 1/256 units, normal and fixed per size index
	sizes = new int[] {
	    171,
	    171,
	    214,
	    214,
	    256,
	    256,
	    299,
	    299,
	    256*3/2,
	    256*3/2,
	    406,
	    406,
	    256*2,
	    256*2
	};

	if (normal != null) {
	    normalFont = normal;
	}
	if (fixed != null) {
	    fixedFont = fixed;
	}
	// 2 types times 4 styles times 7 sizes gives 56 slots; createFont fills a font and its metrics
	// together.
	fonts = new Font[4 * 14];
	metrics = new FontMetrics[4 * 14];
	families = new String[2];
	families[0] = normalFont.getFamily();
	families[1] = fixedFont.getFamily();
    }

    synchronized Font getNormalFont() {
	return normalFont;
    }
    synchronized Font getFixedFont() {
	return fixedFont;
    }

    synchronized Font getNormalFont(int sizeIndex, int style) {
	return fontAt(NORMAL * 28 + style * 7 + sizeIndex);
    }

    synchronized Font getFixedFont(int sizeIndex, int style) {
	return fontAt(FIXED * 28 + style * 7 + sizeIndex);
    }

    synchronized Font fontAt(int index) {
	if (fonts[index] == null) {
	    createFont(index);
	}
	return fonts[index];
    }

    /**
     * The font is created here too, since a metrics slot is filled only alongside its font.
     */
    synchronized FontMetrics getFontMetrics(int index) {
	if (fonts[index] == null) {
	    createFont(index);
	}
	return metrics[index];
    }

    private void createFont(int index) {
	// Example: with a 12-point normal font, bold at size index 2, the index is 9, so sizes[4] =
	// 256 and 256*12/256 = 12 points with styles[1], Font.BOLD; fixed at size index 0 uses
	// sizes[1] = 171, giving 171*12/256 = 8 points.
	int sz = sizes[(index%7)*2 + (index/28)%2];
	if ((index/28)%2 == 0) {
	    sz *= normalFont.getSize();
	} else {
	    sz *= fixedFont.getSize();
	}
	int size = sz/256;

	fonts[index] = new Font(
	    families[(index/28)%2],
	    styles[(index/7)%4],
	    size
	);
	metrics[index] = Toolkit.getDefaultToolkit().
	    getFontMetrics(fonts[index]);
    }

    //------------- Static methods operating on index ------------------

    static int getSizeIndex(int index) {
	return index % 7;
    }
    
    static int getType(int index) {
	return (index / 28) % 2;
    }
    
    static int setType(int index, int newType) {
	if (newType >= NORMAL && newType < 2) {
	    // Keeps style and size (index % 28) and replaces only the type; a type other than 0 or 1
	    // returns the index unchanged.
	    return newType*4*7 + index % 28;
	}
	return index;
    }

    static int setSizeIndex(int index, int newSizeIndex) {
	// A size index outside 0..6 returns the index unchanged.
	if (newSizeIndex >= 0 && newSizeIndex < 7) {
	    int type = getType(index);
	    int style = (index/7) % 4;
	    return type*4*7 + style*7 + newSizeIndex;
	}
	return index;
    }

}
