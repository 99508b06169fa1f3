package ice.htmlbrowser;

import java.util.StringTokenizer;

/**
 * A list of sizes or coordinates, such as FRAMESET COLS/ROWS or AREA COORDS. Each entry has a
 * size and a type: 0 pixels ("N"), 1 percent ("N%"), 2 relative ("N*"; a bare "*" has size 1).
 */
final class CoordsList {

    private int[] sizes;

    private int[] types;

    CoordsList(String s) {
        // Commas and whitespace both separate entries, so "1, 2" and "1 2" give the same list.
        // Empty entries vanish.
        StringTokenizer tknzr = new StringTokenizer(s, ", \t\n\r");
        int n = tknzr.countTokens();
        sizes = new int[n];
        types = new int[n];

        for (int k = 0; k < n; k++) {
            String entry = tknzr.nextToken();
            sizes[k] = Tag.parseDecimal(entry);
            // A percent sign wins over a star. An entry with neither counts as pixels.
            if (entry.indexOf('%') != -1) {
                types[k] = 1;
            } else if (entry.indexOf('*') != -1) {
                types[k] = 2;
                // Only a leading star sets size 1. "3*" keeps its parsed size 3.
                if (entry.charAt(0) == '*') {
                    sizes[k] = 1;
                }
            } else {
                types[k] = 0;
            }
        }
    }

    int size() {
        return sizes.length;
    }

    int getSize(int k) {
        return sizes[k];
    }

    int getType(int k) {
        return types[k];
    }

    /**
     * These return the arrays themselves, not copies.
     */
    int[] getSizes() {
        return sizes;
    }

    int[] getTypes() {
        return types;
    }
}
