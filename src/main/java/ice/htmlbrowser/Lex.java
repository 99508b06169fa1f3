package ice.htmlbrowser;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;

// Splits HTML input into text, tag and comment tokens.
final class Lex {

private LexCacheCell cache;
private Reader      reader;
/**
 * Counts characters read since start, so the first character is position 0.
 */
private int         position;                // Position of current char

// Switch between preformatted and normal mode
private boolean     preformatted = false;
private boolean     raw = false;
private boolean     decode_entities = true;

// Current state info
private char[]      buffer = new char[1024];
private int         buf_len;
private int         current;                // -1 if no more
private int         ttype = -1;             // -1 nothing, 2 text, 3 tag, 4 comment
private boolean     space_skipped = false;

private int         markerCount;

private boolean     startOfLine = false;


/**
 * Grows the buffer by 1024 chars when it is full, e.g. from 1024 to 2048, keeping what was already
 * collected.
 */
private final void appendChar() {
  if (buf_len >= buffer.length) { // Enlarge buffer
    char old_buf[] = buffer;
    buffer = new char[old_buf.length + 1024];
    System.arraycopy(old_buf, 0, buffer, 0, old_buf.length);
  }
  buffer[buf_len++] = (char)current;
}


/**
 * The character being left goes to the cache before the next one is read, so the cache sees every
 * character once and in order.
 */
private final void advance() throws IOException {
  if (cache != null) cache.record(current);
  current = reader.read();
  position++;
}

/**
 * The first character is read here without reaching the cache; it is recorded when advance moves
 * past it. An IOException is rethrown unchecked.
 */
void start(Reader r, LexCacheCell lexcell) {
  try {
    reader = r;
    cache = lexcell;
    current = reader.read();
    position = 0;
  } catch (IOException e) {
    throw sneakyThrow(e);
  }
}

/**
 * Setting startOfLine suppresses the newline token for the first line break after the switch.
 */
void setPreformatted(boolean mode) {
  preformatted = mode;
  startOfLine = true;
}

boolean isPreformatted() {
  return preformatted;
}

void setNoTags(boolean mode) {
  raw = mode;
}

void setDecodeEntities(boolean mode) {
  decode_entities = mode;
}

int getPosition() {
  return position;
}



/**
 * Returns 2 for text, 3 for a tag, 4 for a comment and -1 at the end, with the token's text in
 * nextText. An IOException closes the reader, which makes the result -1.
 */
int nextType() {

  if (reader == null) return -1;
  if (current < 0) {
    close();
    return -1;
  }

  try {
    space_skipped = false;
    buf_len = 0;

    // First areas where space should not be skipped
    if (skipWhitespace()) {
      // In preformatted mode the skipped spaces were collected, so they come back as a text token
      // of their own.
      if (preformatted) {
        return ttype = 2;
      } else space_skipped = true;
    }

    if (preformatted) {
      boolean addNewline = !startOfLine;
      startOfLine = false;
      if (current == '\n' || current == '\r') {
        ttype = 2;
        int prev = current;
        advance();
        // A CR LF or LF CR pair counts as one line break.
        if (prev == '\n' && current == '\r' ||
            prev == '\r' && current == '\n') advance();
        if (addNewline) {
          buffer[0] = '\n';
          buf_len = 1;
          return ttype;
        }
      } else if (current == '\t') {
        ttype = 2;
        advance();
        // A tab becomes a single space; it is not expanded to a tab stop.
        buffer[0] = ' ';
        buf_len = 1;
        return ttype;
      }
    }

    if (current == '<' && !raw) {
      advance();
      // A '<' followed by a space is read as text, with the '<' kept.
      if (current == ' ') {
	/* Not a tag, but <something> */
	buffer[0] = '<';
	buf_len = 1;
	readText();
	ttype = 2;
      } else {
	markerCount = 0;
        skipComment();
	// Three markers mean the tag began with "!--".
	if (markerCount == 3) {
	  ttype = 4;
	} else {
	  ttype = 3;
	}
      }
    } else if (current == '&' && !raw && decode_entities) {
      readEntityName();
      decodeEntity();
      ttype = 2;
    } else {
      readText();
      ttype = 2;
    }

  } catch (IOException e) {
    close();
  }

  return ttype;
}


String nextText() {
  return new String(buffer, 0, buf_len);
}

boolean hasSpaceBefore() {
  if (space_skipped && !preformatted) return true;
  else return false;
}


void close() {
  try {
    if (reader != null) reader.close();
  } catch (IOException e) {
  }
  reader = null;
  ttype = -1;
  // Only input read to its end completes the cache entry; a stopped or failed load stays
  // incomplete, so it is fetched again.
  if (cache != null && current < 0) cache.finish();
}


// Internal area

final private boolean skipWhitespace() throws IOException {
  int count = 0;

  if (preformatted) { // Really just skip spaces, not newlines
    while (current >= 0 &&
           (current == ' ')) {
      if (preformatted) appendChar();
      advance();
      count++;
    }
  } else {
    while (current >= 0 &&
           (current == ' ' ||
	    current == '\n' ||
            current == '\r' ||
	    current == '\t')) {
      advance();
      count++;
    }
  }
  if (count > 0) return true;
  else return false;
}


/**
 * Collects the tag text up to '>', which is consumed but not kept. When the first three characters
 * are "!--", the body is skipped without being kept. It ends at a '>' preceded by "--" or "-!", or
 * at end of input.
 */
private void skipComment() throws IOException {
  int        state = 0;

  // Get into 2nd state in comment
  while (current >= 0 && markerCount < 3) {
    if (current == '>') {
      advance();
      break;
    } else if ((state == 0 && current == '!') ||
	       (state == 1 && current == '-') ||
	       (state == 2 && current == '-')) {
      markerCount++;
    }
    appendChar();
    advance();
    state++;
  }

  if (markerCount == 3) {
    state = 0;
    int beforeLast = 0;
    while (current >= 0) {
      if (current == '>' && (state == '-' || state == '!') && beforeLast == '-') {
	advance();
	break;
      } else {
	beforeLast = state;
	state = current;
	advance();
      }
    }
  }

  // Bet that we have CR after endm but who knows...
  while (current >= 0 && current == '\r') {
    advance();
  }
}


private void readText() throws IOException {
  // Stops before a space (except in preformatted mode), a newline or a CR. Outside raw mode it
  // also stops before '<', and before '&' while entities are decoded.
  while (current >= 0 &&
	 ((current != ' ') || preformatted) &&
	 ((current != '<' && (current != '&' || !decode_entities)) || raw) &&
	  current != '\n' &&
          current != '\r') {
    if (current == '\t') return; // breaks substitution to avoid infinite loop
    appendChar();
    advance();
  }
}


/**
 * Collects from the '&' through a closing ';'. A space, '<', newline, CR or tab ends the name
 * early and is left unread.
 */
private void readEntityName() throws IOException {
  while (current >= 0) {
    if (current == ';') {
      appendChar();
      advance();
      break;
    } else if (current == ' ' ||
	       current == '<' ||
	       current == '\n' ||
	       current == '\r') {        // Probably not an entity
      break;
    } else if (current == '\t') {
      break; // breaks substituton to avoid infinite loop
    } else {
      appendChar();
      advance();
    }
  }
}


void decodeEntity() {
  // A lone '&' stays as text. A result of ' ' means the name is unknown, so raw text such as
  // "&foo;" stays as it is.
  if (buf_len < 2) return;

  char ch = entityChar(new String(buffer, 1, buf_len-1));
  if (ch != ' ') {
    buffer[0] = ch;
    buf_len = 1;
  }
}


static Hashtable entities = new Hashtable();

/**
 * The six names tested here match in any case, while table names must match exactly. "#" plus a
 * number goes through Tag.parseDecimal and is cut to 16 bits. Anything else gives ' '.
 */
final private static char entityChar(String s) {
  char ch = ' ';
  if (s.endsWith(";")) s = s.substring(0, s.length()-1);
  Integer code = (Integer)entities.get(s);
  if (s.equalsIgnoreCase("LT")) ch = '<';
  else if (s.equalsIgnoreCase("GT")) ch = '>';
  else if (s.equalsIgnoreCase("AMP")) ch = '&';
  else if (s.equalsIgnoreCase("QUOT")) ch = '\"';
  else if (s.equalsIgnoreCase("COPY")) ch = 169;
  else if (s.equalsIgnoreCase("REG")) ch = 174;
  else {
    if (s.length() >= 2 && s.charAt(0) == '#') {
      ch = (char)Tag.parseDecimal(s.substring(1));
    } else if (code != null) {
      ch = (char)code.intValue();
    }
  }

  return ch;
}


/**
 * Returns s itself when it holds no '&' or no ';'. Each '&' up to the next ';' is replaced, so
 * "a&lt;b" becomes "a<b" and "x&foo;y" becomes "x y". Text after an '&' with no later ';' is
 * copied as is.
 */
static String decodeValue(String s) {
  if (s == null || s.indexOf('&') < 0 ||
      s.indexOf(';') < 0) {
    return s;
  }

  StringBuffer sb = new StringBuffer(1200);
  int spos, amp, semi;
  for (spos = 0; spos < s.length(); spos = semi+1) {
    amp = s.indexOf("&", spos);
    if (amp < 0) {
      sb.append(s.substring(spos));
      break;
    }
    semi = s.indexOf(";", amp);
    if (semi < 0) {
      sb.append(s.substring(spos));
      break;
    }
    sb.append(s.substring(spos, amp));
    sb.append(entityChar(s.substring(amp+1, semi)));
  }
  return new String(sb);
}


// Rethrows a checked exception without declaring it.
@SuppressWarnings("unchecked")
private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
  // T is inferred as RuntimeException at the call site and the cast is erased, so the checked
  // exception passes undeclared.
  throw (T) thrown;
}


static {
  // Names map to Unicode code points and are case-sensitive, so Auml and auml are separate
  // entries.
  entities.put("nbsp", new Integer(160));
  entities.put("iexcl", new Integer(161));
  entities.put("cent", new Integer(162));
  entities.put("pound", new Integer(163));
  entities.put("curren", new Integer(164));
  entities.put("yen", new Integer(165));
  entities.put("brvbar", new Integer(166));
  entities.put("sect", new Integer(167));
  entities.put("uml", new Integer(168));       /*  diaeresis  */
  entities.put("copy", new Integer(169));    /*  copyright  */
  entities.put("ordf", new Integer(170));    /*  feminine ordinal indicator  */
  entities.put("laquo", new Integer(171));   /*  left-pointing double angle
                                   quotation mark  */
  entities.put("not", new Integer(172));     /*  not sign  */
  entities.put("shy", new Integer(173));     /*  soft hyphen  */
  entities.put("reg", new Integer(174));
  entities.put("macr", new Integer(175));
  entities.put("deg", new Integer(176));
  entities.put("plusmn", new Integer(177));
  entities.put("sup2", new Integer(178));
  entities.put("sup3", new Integer(179));
  entities.put("acute", new Integer(180));        /*  acute accent  */
  entities.put("micro", new Integer(181));        /*  micro sign  */
  entities.put("para", new Integer(182));         /*  pilcrow sign = paragraph sign
                                   */
  entities.put("middot", new Integer(183));       /*  middle dot = Georgian comma  */
  entities.put("cedil", new Integer(184));        /*  cedilla  */
  entities.put("sup1", new Integer(185));         /*  superscript one  */
  entities.put("ordm", new Integer(186));         /*  masculine ordinal indicator  */
  entities.put("raquo", new Integer(187));        /*  right-pointing double angle
                                   quotation mark  */
  entities.put("frac14", new Integer(188));       /*  vulgar fraction one quarter  */
  entities.put("frac12", new Integer(189));       /*  vulgar fraction one half  */
  entities.put("frac34", new Integer(190));       /*  vulgar fraction three quarters  */
  entities.put("iquest", new Integer(191));       /*  inverted question mark*/
  entities.put("Agrave", new Integer(192));       /* latin capital letter A with grave*/
  entities.put("Aacute", new Integer(193));
  entities.put("Acirc", new Integer(194));
  entities.put("Atilde", new Integer(195));
  entities.put("Auml", new Integer(196));
  entities.put("Aring", new Integer(197));
  entities.put("AElig", new Integer(198));
  entities.put("Ccedil", new Integer(199));
  entities.put("Egrave", new Integer(200));
  entities.put("Eacute", new Integer(201));
  entities.put("Ecirc", new Integer(202));
  entities.put("Euml", new Integer(203));
  entities.put("Igrave", new Integer(204));
  entities.put("Iacute", new Integer(205));
  entities.put("Icirc", new Integer(206));
  entities.put("Iuml", new Integer(207));
  entities.put("ETH", new Integer(208));
  entities.put("Ntilde", new Integer(209));
  entities.put("Ograve", new Integer(210));
  entities.put("Oacute", new Integer(211));
  entities.put("Ocirc", new Integer(212));
  entities.put("Otilde", new Integer(213));
  entities.put("Ouml", new Integer(214));
  entities.put("times", new Integer(215));        /*  multiplication sign  */
  entities.put("Oslash", new Integer(216));
  entities.put("Ugrave", new Integer(217));
  entities.put("Uacute", new Integer(218));
  entities.put("Ucirc", new Integer(219));
  entities.put("Uuml", new Integer(220));
  entities.put("Yacute", new Integer(221));
  entities.put("THORN", new Integer(222));
  entities.put("szlig", new Integer(223));        /* latin small letter sharp s = ess-zed */
  entities.put("agrave", new Integer(224));       /* latin small letter a with grave*/
  entities.put("aacute", new Integer(225));
  entities.put("acirc", new Integer(226));
  entities.put("atilde", new Integer(227));
  entities.put("auml", new Integer(228));
  entities.put("aring", new Integer(229));
  entities.put("aelig", new Integer(230));
  entities.put("ccedil", new Integer(231));
  entities.put("egrave", new Integer(232));
  entities.put("eacute", new Integer(233));
  entities.put("ecirc", new Integer(234));
  entities.put("euml", new Integer(235));
  entities.put("igrave", new Integer(236));
  entities.put("iacute", new Integer(237));
  entities.put("icirc", new Integer(238));
  entities.put("iuml", new Integer(239));
  entities.put("eth", new Integer(240));
  entities.put("ntilde", new Integer(241));
  entities.put("ograve", new Integer(242));
  entities.put("oacute", new Integer(243));
  entities.put("ocirc", new Integer(244));
  entities.put("otilde", new Integer(245));
  entities.put("ouml", new Integer(246));
  entities.put("divide", new Integer(247));       /*  division sign  */
  entities.put("oslash", new Integer(248));
  entities.put("ugrave", new Integer(249));
  entities.put("uacute", new Integer(250));
  entities.put("ucirc", new Integer(251));
  entities.put("uuml", new Integer(252));
  entities.put("yacute", new Integer(253));
  entities.put("thorn", new Integer(254));
  entities.put("yuml", new Integer(255));

  entities.put("ndash", new Integer(0x2013));
  entities.put("mdash", new Integer(0x2014));
}


} // End of Lex
