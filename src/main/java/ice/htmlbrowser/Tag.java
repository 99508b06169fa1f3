/*
 * Parses the raw text of one HTML tag on demand rather than up front. The constructor keeps the
 * text both as given and upper-cased. Searches run on the upper-cased copy, and a value is sliced
 * out of whichever copy the caller asks for. The typed getters sit on top of getAttribute:
 * integers go through parseDecimal, and colours come from a fixed table of names or from hex
 * digits through parseHex.
 */
package ice.htmlbrowser;

import java.awt.Color;

// Simple class that allows retrieving
// details of a tag, for example
//
//	 <font size=3 face="Arial">

class Tag {

	/**
	 * Indexes found in upper are also used to slice text, which relies on both strings having the
	 * same length.
	 */
	private String upper;		// upper case.
	private String text;		// original case

	Tag(String text) {
		this.text = text;
		upper = text.toUpperCase();
	}

	/**
	 * Returns the upper-cased text up to the first separator. For example, "font size=3" gives
	 * "FONT", and empty text gives "".
	 */
	String getValue() {
		int i;
		for (i = 0; i < upper.length(); ++i) {
			char c = upper.charAt(i);
			if (isSeparator(c)) {
				break;
			}
		}
		return upper.substring(0, i);
	}
	
	/**
	 * Matches the name only as a whole word bounded by separators, in any case. "FACE" inside
	 * "TYPEFACE" is skipped because 'E' precedes it. A quoted value equal to the name also counts
	 * as a match.
	 */
	boolean hasAttribute(String attr) {
		String attr_upper = attr.toUpperCase();
		
		int n = 0;
		// A failed indexOf sets n to -1, and the continue then ends the loop through its
		// condition.
		while(n >= 0) {
			n = upper.indexOf(attr_upper, n);
			if(n < 0) {
				continue;
			}
			int n_minus_1 = n - 1;
			int n_plus_atts_length = n + attr_upper.length();
			if(n_minus_1 >= 0 && !isSeparator(upper.charAt(n_minus_1))) {
				++n;
				continue;
			}
			
			if(n_plus_atts_length < upper.length() && !isSeparator(upper.charAt(n_plus_atts_length))) {
				++n;
				continue;
			}
			break;
		}

		if(n < 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * The value is read upper-cased and must be at least two characters long. "#80FF00" gives red
	 * 128, green 255, blue 0. Without '#', "FF0000" gives pure red. Missing pairs stay 0.
	 */
	Color getColorAttribute(String attr) {
		String att = getAttribute(attr, true);
		if (att == null || att.length() < 2) {
			return null;
		}
		int r = 0, g = 0, b = 0;
		if (att.equals("BLACK")) {
			r = 0;
			g = 0;
			b = 0;
		} else if (att.equals("GREEN")) {
			r = 0;
			g = 128;
			b = 0;
		} else if (att.equals("SILVER")) {
			r = 192;
			g = 192;
			b = 192;
		} else if (att.equals("LIME")) {
			r = 0;
			g = 255;
			b = 0;
		} else if (att.equals("GRAY")) {
			r = 128;
			g = 128;
			b = 128;
		} else if (att.equals("OLIVE")) {
			r = 128;
			g = 128;
			b = 0;
		} else if (att.equals("WHITE")) {
			r = 255;
			g = 255;
			b = 255;
		} else if (att.equals("YELLOW")) {
			r = 255;
			g = 255;
			b = 0;
		} else if (att.equals("MAROON")) {
			r = 128;
			g = 0;
			b = 0;
		} else if (att.equals("NAVY")) {
			r = 0;
			g = 0;
			b = 128;
		} else if (att.equals("RED")) {
			r = 255;
			g = 0;
			b = 0;
		} else if (att.equals("BLUE")) {
			r = 0;
			g = 0;
			b = 255;
		} else if (att.equals("PURPLE")) {
			r = 128;
			g = 0;
			b = 128;
		} else if (att.equals("TEAL")) {
			r = 0;
			g = 128;
			b = 128;
		} else if (att.equals("FUCHSIA")) {
			r = 255;
			g = 0;
			b = 255;
		} else if (att.equals("AQUA")) {
			r = 0;
			g = 255;
			b = 255;
		} else if (att.charAt(0) != '#') {
			if (att.length() >= 2) {
				r = parseHex(att.substring(0, 2));
			}
			if (att.length() >= 4) {
				g = parseHex(att.substring(2, 4));
			}
			if (att.length() >= 6) {
				b = parseHex(att.substring(4, 6));
			}
		} else {
			if (att.length() >= 3) {
				r = parseHex(att.substring(1, 3));
			}
			if (att.length() >= 5) {
				g = parseHex(att.substring(3, 5));
			}
			if (att.length() >= 7) {
				b = parseHex(att.substring(5, 7));
			}
		}
		// parseHex returns -1 for a bad digit, so a pair such as "ZZ" ends up as 0.
		if (r < 0) {
			r = 0;
		}
		if (g < 0) {
			g = 0;
		}
		if (b < 0) {
			b = 0;
		}
		return new Color(r, g, b);
	}

	/**
	 * Returns -1 only when the attribute is absent. "3px" gives 3, and "abc" gives 0.
	 */
	int getIntAttribute(String attr) {
		String att = getAttribute(attr, true);
		if (att == null) {
			return -1;
		}
		return parseDecimal(att);
	}

	String getAttribute(String att) {
		return getAttribute(att, false);
	}

	/**
	 * For the text font size=3 face="Arial" and the name "face", the opening quote is skipped and
	 * reading stops at the closing quote, giving "Arial". An unquoted value ends at whitespace, so
	 * size gives "3".
	 */
	String getAttribute(String attr, boolean upper_case) {
		String attr_upper = attr.toUpperCase();

		int n = 0;
		while(n >= 0) {
			n = upper.indexOf(attr_upper, n);
			if(n < 0) {
				continue;
			}
			int n_minus_1 = n - 1;
			int n_plus_atts_length = n + attr_upper.length();
			if(n_minus_1 >= 0 && !isSeparator(upper.charAt(n_minus_1))) {
				++n;
				continue;
			}
			
			if(n_plus_atts_length < upper.length() && !isSeparator(upper.charAt(n_plus_atts_length))) {
				++n;
				continue;
			}
			// A word with no '=' after it, such as a quoted value equal to the name, is passed over.
			if(!upper.substring(n_plus_atts_length).trim().startsWith("=")) {
				++n;
				continue;
			}
			break;
		}

		if(n < 0) {
			return null;
		}

		// Advance past attr.
		n += attr_upper.length();

		// Found the attribute. Now gobble up
		// through the quotes etc and find the
		// actual value.


		boolean equals_found = false;
		boolean string_found = false;

		// Skips separators after the name and stops right after the first quote. This way a quoted
		// value keeps any leading spaces it has.
		while(n < text.length()) {
			if(string_found) {
				break;
			}
			char ch = text.charAt(n);
			if(!isSeparator(ch)) {
				break;
			}
			if(ch == '=') {
				equals_found = true;
			}
			if(ch == '"' || ch == '\'') {
				string_found = true;
			}
			++n;
		}

		// Without an '=', such as a bare "nowrap", the result is null.
		if(n < text.length() && equals_found == true) {
			int start_text = n;

			// Either quote character ends the value, so "it's" inside double quotes yields "it".
			if(string_found) {
				while(n < text.length()) {
					char ch = text.charAt(n);
					if(ch == '"' || ch == '\'') {
						break;
					}
					++n;
				}
			}
			else {
				while(n < text.length()) {
					char ch = text.charAt(n);
					if(ch == ' ' ||
						ch == '\t' ||
						ch == '\n' ||
						ch == '\r') {
						break;
					}
					++n;
				}
			}

			if(n > text.length()) {
				return null;
			}

			if(upper_case) {
				return upper.substring(start_text, n);
			}
			else {
				return text.substring(start_text, n);
			}
   		}

		return null;
	}

	private boolean isSeparator(char ch) {
		if(ch == ' ' ||
			ch == '\t' ||
			ch == '\n' ||
			ch == '\r' ||
			ch == '=' ||
			ch == '"' ||
			ch == '\'') {
			
			return true;
		}
		else {
			return false;
		}
	}


    /**
     * Reads leading digits only, so " 42px" gives 42, and an empty string gives 0.
     */
    static int parseDecimal(String s) {
	int n = 0;
	s = s.trim();
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    if (c >= '0' && c <= '9') {
		n = n * 10 + (c - '0');
	    } else {
		break;
	    }
	}
	return n;
    }

    /**
     * Works from the rightmost digit with a place value k. "1F" gives 15*1 + 1*16 = 31, and any
     * non-hex character gives -1.
     */
    static int parseHex(String s) {
	int n = 0, k = 1;
	s = s.trim();
	for (int i = s.length() - 1; i >= 0; i--) {
	    char c = s.charAt(i);
	    if (c >= '0' && c <= '9') {
		n = n + (c - '0') * k;
	    } else if (c >= 'a' && c <= 'f') {
		n = n + (c - 'a' + 10) * k;
	    } else if (c >= 'A' && c <= 'F') {
		n = n + (c - 'A' + 10) * k;
	    } else {
		return -1;
	    }
	    k *= 16;
	}
	return n;
    }

	public String toString() {
		return text;
	}
}
