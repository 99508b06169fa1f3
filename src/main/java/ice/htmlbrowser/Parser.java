/*
 * Turns an HTML or plain-text stream into layout boxes on a background thread. The constructor
 * starts that thread, which waits on a lock until parse hands Lex a reader. Each token then goes
 * through processNextToken to handleTag or addText, which append boxes to the DocContainer and
 * report progress to the FrameInfo. Nested formatting is kept as a current TextControl and
 * BlockControl, with stacks of saved ones that opening tags push and closing tags pop. A META
 * content-type can reconnect through the BrowserURLLoader once and restart reading with a new
 * character encoding.
 */
package ice.htmlbrowser;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Parse state lives in instance fields that the parsing thread uses. parse and setPlainText are
 * synchronized on the instance, while run coordinates with callers through lock and the two
 * volatile flags.
 */
final class Parser implements Runnable {

  /**
   * Tag names, with a leading slash for end tags, paired with the numeric codes that handleTag
   * dispatches on; NULLTAG maps to 0.
   */
  static private StringCode[] TAG_CODES;

  /**
   * Looked up by the exact text from Tag.getValue, so a tag matches only when it is spelled as in
   * TAG_CODES.
   */
  static private Hashtable tagIds;  // <String, Integer>

  /**
   * Monitor the parsing thread waits on while no input is ready; parse notifies it in its finally
   * block.
   */
  private Object lock = new Object();

  /**
   * Volatile so that a write by the thread calling parse, stopInput or stop is seen by the parsing
   * loop without holding lock.
   */
  private volatile boolean inputReady = false; // true when data is ready to be parsed

  /**
   * Once set, run leaves both of its loops and closes the lexer; nothing in this class clears it
   * again.
   */
  private volatile boolean stopped = false;

  /**
   * Reset once it passes 200, so a progress update goes out every 201 tokens.
   */
  private int tokenCount;   // counts number of tokens processed

  /**
   * Set when whitespace came before a tag, so the next word can still break; any text token clears
   * it.
   */
  private boolean pendingBreak = false; // true if wanting to add a break

  private DocContainer doc;  // document being built

  private FrameInfo frame;  // frame (or document) current being processed

  private BrowserURLLoader loader;  // loader used to read document stream

  private String encoding = "";  // character encoding

  private LexCacheCell cacheCell;   // cell where document should be cached

  private int contentLength = -1;  // length of document

  private Lex lex;  // lex input stream

  private Thread thread;  // parsing thread

  private String defaultTarget;  // default target frame

  private Queue anchors;  // queue of anchors for next item

  /**
   * Non-null means collection mode: addText appends to it instead of making boxes, and handleTag
   * appends unknown tags as rebuilt markup. TITLE, MATH, OPTION and TEXTAREA use it.
   */
  private String pendingText;  // text pending appending to a box

  private BoxApplet applet;  // current applet box

  private BoxSelect select;  // current select object

  private BoxTextArea textArea;  // current text area object

  /**
   * Incremented for each created applet and passed to BoxApplet.create as its index.
   */
  private int appletCount;  // number applets on current page

  private boolean underlineLinks;  // true if links should be underlined

  /**
   * One entry per nesting depth, preallocated to 100, so every depth change is clamped to 99;
   * entry 0 is used when no list is open.
   */
  private ListInfo[] lists;  // list stack

  private ImageMap imageMap;  // current client-side image map

  private FormInfo form;  // current form

  /**
   * Style for new words; each style-opening tag pushes the old value on textStack and its closer
   * pops it back, and an empty stack leaves it unchanged.
   */
  private TextControl tc;  // current text control

  private Stack textStack;  // stack of text controls

  /**
   * Block state of the current scope: link, alignments, list depth, nowrap and script shift. TABLE
   * saves it on blockStack, and cells, rows and captions replace it with a fresh one.
   */
  private BlockControl bc;  // current block control

  private Stack blockStack;  // stack of block controls

  /**
   * Used as the font code of the fresh TextControl made at startup and at each TABLE, so table
   * content starts at this size.
   */
  private int baseFont;  // base font size for the document (default = 2)

  private Color background;  // background color

  private Color textColor;  // default text foreground color

  private Color linkColor;  // link foreground color

  private boolean inFrameset;  // true if processing a frameset

  private boolean inStyle;  // true if processing a style tag

  private boolean inScript;  // true if in script

  private boolean inMath;  // true if in math

  private boolean inTitle;  // true if inside a <TITLE> tag

  /**
   * Cleared inside SCRIPT, STYLE, a frameset, an applet body and a select before its first OPTION,
   * so processNextToken drops text then.
   */
  private boolean textEnabled;  // true if text enabled

  /**
   * Set once an encoding is fixed, either by a charset in the content type or by a META reload;
   * after that setEncoding returns at once.
   */
  private boolean encodingSet;  // true if encoding set

  static {
    // Opening and closing tags come in pairs of consecutive codes; CAPTION, MATH, META and NOBR
    // use codes above the rest, so array order is not code order.
    TAG_CODES = new StringCode[] {
      new StringCode("AREA",1000),
      new StringCode("BASE",1001),
      new StringCode("BR",1002),
      new StringCode("DD",1003),
      new StringCode("DT",1004),
      new StringCode("FRAME",1005),
      new StringCode("HR",1006),
      new StringCode("INPUT",1007),
      new StringCode("IMG",1008),
      new StringCode("PARAM",1009),
      new StringCode("A",1010),
      new StringCode("/A",1011),
      new StringCode("ADDRESS",1012),
      new StringCode("/ADDRESS",1013),
      new StringCode("APPLET",1014),
      new StringCode("/APPLET",1015),
      new StringCode("AREA",1016),
      new StringCode("/AREA",1017),
      new StringCode("B",1018),
      new StringCode("/B",1019),
      new StringCode("BIG",1020),
      new StringCode("/BIG",1021),
      new StringCode("BLOCKQUOTE",1022),
      new StringCode("/BLOCKQUOTE",1023),
      new StringCode("BODY",1024),
      new StringCode("/BODY",1025),
      new StringCode("CAPTION",1119),
      new StringCode("/CAPTION",1120),
      new StringCode("CENTER",1026),
      new StringCode("/CENTER",1027),
      new StringCode("CITE",1028),
      new StringCode("/CITE",1029),
      new StringCode("CODE",1030),
      new StringCode("/CODE",1031),
      new StringCode("DIR",1032),
      new StringCode("/DIR",1033),
      new StringCode("DIV",1034),
      new StringCode("/DIV",1035),
      new StringCode("DL",1036),
      new StringCode("/DL",1037),
      new StringCode("EM",1038),
      new StringCode("/EM",1039),
      new StringCode("FONT",1040),
      new StringCode("/FONT",1041),
      new StringCode("FORM",1042),
      new StringCode("/FORM",1043),
      new StringCode("FRAMESET",1044),
      new StringCode("/FRAMESET",1045),
      new StringCode("H1",1046),
      new StringCode("/H1",1047),
      new StringCode("H2",1048),
      new StringCode("/H2",1049),
      new StringCode("H3",1050),
      new StringCode("/H3",1051),
      new StringCode("H4",1052),
      new StringCode("/H4",1053),
      new StringCode("H5",1054),
      new StringCode("/H5",1055),
      new StringCode("H6",1056),
      new StringCode("/H6",1057),
      new StringCode("I",1058),
      new StringCode("/I",1059),
      new StringCode("KBD",1060),
      new StringCode("/KBD",1061),
      new StringCode("LI",1062),
      new StringCode("/LI",1063),
      new StringCode("MAP",1064),
      new StringCode("/MAP",1065),
      new StringCode("MATH", 1121),
      new StringCode("/MATH", 1122),
      new StringCode("MENU",1066),
      new StringCode("/MENU",1067),
      new StringCode("META",1116),
      new StringCode("NOBR",1117),
      new StringCode("/NOBR",1118),
      new StringCode("OPTION",1068),
      new StringCode("/OPTION",1069),
      new StringCode("OL",1070),
      new StringCode("/OL",1071),
      new StringCode("P",1072),
      new StringCode("/P",1073),
      new StringCode("PRE",1074),
      new StringCode("/PRE",1075),
      new StringCode("S",1076),
      new StringCode("/S",1077),
      new StringCode("SAMP",1078),
      new StringCode("/SAMP",1079),
      new StringCode("SCRIPT",1080),
      new StringCode("/SCRIPT",1081),
      new StringCode("SELECT",1082),
      new StringCode("/SELECT",1083),
      new StringCode("SMALL",1084),
      new StringCode("/SMALL",1085),
      new StringCode("STRIKE",1086),
      new StringCode("/STRIKE",1087),
      new StringCode("STRONG",1088),
      new StringCode("/STRONG",1089),
      new StringCode("STYLE",1090),
      new StringCode("/STYLE",1091),
      new StringCode("SUB",1092),
      new StringCode("/SUB",1093),
      new StringCode("SUP",1094),
      new StringCode("/SUP",1095),
      new StringCode("TABLE",1096),
      new StringCode("/TABLE",1097),
      new StringCode("TEXTAREA",1098),
      new StringCode("/TEXTAREA",1099),
      new StringCode("TD",1100),
      new StringCode("/TD",1101),
      new StringCode("TITLE",1102),
      new StringCode("/TITLE",1103),
      new StringCode("TR",1104),
      new StringCode("/TR",1105),
      new StringCode("TH",1106),
      new StringCode("/TH",1107),
      new StringCode("TT",1108),
      new StringCode("/TT",1109),
      new StringCode("U",1110),
      new StringCode("/U",1111),
      new StringCode("UL",1112),
      new StringCode("/UL",1113),
      new StringCode("VAR",1114),
      new StringCode("/VAR",1115),
      new StringCode("NULLTAG",0)
    };
    tagIds = new Hashtable();
    // Hashtable.put replaces an earlier value, so AREA, listed with both 1000 and 1016, resolves
    // to 1016, which is the code the AREA case tests.
    for (int i = 0; i < TAG_CODES.length; i++)
      tagIds.put(TAG_CODES[i].key, TAG_CODES[i].code);
  }


  /**
   * Sets default colors, link style, target and text style, then starts the parsing thread last so
   * it sees every field already assigned; the thread idles until parse supplies input.
   */
  Parser(FrameInfo frame, DocContainer doc) {
    this.frame = frame;
    this.doc = doc;
    lex = new Lex();
    baseFont = 2;
    // Entries are created up front so changeListLevel and the list tags can index any depth from 0
    // to 99 without checking for null.
    lists = new ListInfo[100];
    for (int j = 0; j < 100; j++)
      lists[j] = new ListInfo();
    background = Document.getDefaultBackground();
    // The document gets the default background at once; a BODY BGCOLOR may replace it later.
    doc.setBackground(background);
    textColor = Color.black;
    linkColor = Color.blue;
    underlineLinks = true;
    defaultTarget = "_self";
    anchors = new Queue();
    appletCount = 0;
    select = null;
    textArea = null;
    form = null;
    inFrameset = false;
    inStyle = false;
    inScript = false;
    inMath = false;
    inTitle = false;
    textEnabled = true;
    encodingSet = false;
    bc = new BlockControl();
    applet = null;
    blockStack = new Stack();
    tc = new TextControl(baseFont, textColor, false, false);
    textStack = new Stack();
    thread = new Thread(this, "parser");
    // One below normal priority, so threads at normal priority are scheduled ahead of parsing.
    thread.setPriority(Thread.NORM_PRIORITY - 1);
    thread.start();
  }



  /**
   * Switches Lex between literal preformatted text and markup. Enabling pushes the current style
   * and moves it to the face group used by TT, keeping the size; for font code 2 this gives 4*7+2
   * = 30. Disabling pops a saved style only if one exists, and parse calls it with false for every
   * HTML load.
   */
  private synchronized void setPlainText(boolean enabled) {
    if (enabled) {
      lex.setPreformatted(true);
      lex.setNoTags(true);
      textStack.push(tc);
      int c = tc.getFontCode();
      int face = 4 + (c / 7) % 4;
      tc = new TextControl(tc, face*7 + c%7);
    } else {
      lex.setPreformatted(false);
      lex.setNoTags(false);
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
    }
  }


  /**
   * Installs a new reader in Lex and wakes the parsing thread. contentLength is -1 while the
   * reader is being installed and becomes len once it is in place.
   */
  synchronized void parse(Reader reader, String contentType, LexCacheCell cacheCell,
                          int len) throws IOException {
    try {
      this.cacheCell = cacheCell;
      contentLength = -1;
      // inputReady is raised only after Lex has the reader, so run does not pull tokens from a
      // lexer still being started.
      lex.start(reader, cacheCell);
      inputReady = true;
      // A null type counts as HTML; "text/html; charset=UTF-8" lowercases to a match, while
      // "text/plain" turns on plain-text mode.
      String lowerType = contentType == null? "": contentType.toLowerCase();
      if (contentType == null || lowerType.startsWith("text/html"))
        setPlainText(false);
      else
        setPlainText(true);
      contentLength = len;
    } catch (Throwable ex) {
      if (ex instanceof IOException)
        throw rethrow(new IOException(ex.getMessage()));
      throw rethrow(ex);
    } finally {
      // Runs on success and on failure so that a thread waiting in run rechecks its flags at once
      // rather than after the 100 ms timeout.
      synchronized (lock) { lock.notifyAll(); }
    }
  }


  /**
   * Entry point for network loads: it keeps the loader and cache cell, then chooses an encoding,
   * which ends in the Reader-based parse.
   */
  void parse(BrowserURLLoader loader, String contentType, LexCacheCell cacheCell)
      throws IOException {
    this.loader = loader;
    this.cacheCell = cacheCell;
    setEncoding(contentType, false);
  }


  /**
   * The charset parameter of contentType is the first candidate. The second is
   * the frame's encoding on first load, or the current encoding when a META forces a reload.
   */
  private void setEncoding(String contentType, boolean refresh) throws IOException {

    // loader stays null when only the Reader-based parse was used, and then there is no stream to
    // reopen.
    if (encodingSet || loader == null)
      return;

    // A reload reconnects and then discards cached text, so the document is read again from the
    // start with the new encoding; a failed reconnect leaves the cell recording the old read.
    if (refresh) {
      loader.reconnect();
      if (cacheCell != null)
        cacheCell.clear();
    }

    // load reader
    Tag tag = new Tag(contentType);
    // Candidate 0 is the charset of the content type. For a refresh, encodingSet is raised here so
    // that a second META cannot start another reload.
    String[] values = new String[2];
    values[0] = tag.getAttribute("charset");
    if (! refresh)
      values[1] = frame.getEncoding();
    else {
      encodingSet = true;
      values[1] = encoding;
    }
    InputStream inputStream = loader.getInputStream();
    Reader reader = null;

    // Tries each candidate in turn, skipping null ones and those of length 0 or 1. An unsupported
    // name fails when the InputStreamReader is built, and reading one character under mark/reset
    // runs the decoder on real bytes without losing them. A failure reconnects, because the probe
    // may already have pulled bytes from the old stream into the buffer.
    for (int n = 0; n < 2 && reader == null; n++) {
      if (values[n] == null || values[n].length() <= 1)
        continue;
      try {
        reader = new BufferedReader(new InputStreamReader(inputStream,
          values[n]));
        if (reader.markSupported()) {
          reader.mark(1);
          reader.read();
          reader.reset();
        }
        encoding = values[n];
        // Only a charset from the content type fixes the encoding; one taken from the frame still
        // lets a later META override it.
        if (n == 0)
          encodingSet = true;
      } catch (Exception ex) {
        reader = null;
        loader.reconnect();
        inputStream = loader.getInputStream();
      }
    }

    // Neither candidate worked, so the platform default charset is used and encoding is emptied to
    // record that no name was chosen.
    if (reader == null) {
      reader = new BufferedReader(new InputStreamReader(inputStream));
      encoding = "";
    }

    // The connection's content length becomes the total shown in progress updates.
    parse(reader, contentType, cacheCell,loader.getConnection().getContentLength());
  }


  /**
   * Ends the current document only: run leaves its token loop, marks the document stopped and
   * waits for another parse, and the thread keeps running.
   */
  void stopInput() {
    inputReady = false;
  }


  /**
   * Shuts the parser down: run sees stopped within one token or one 100 ms wait and then closes
   * Lex. Status (-1, -1) is reported right away, and dropping the thread reference does not
   * interrupt the thread.
   */
  void stop() {
    stopped = true;
    inputReady = false;
    frame.updateStatus(-1, -1);
    thread = null;
  }


  /**
   * Each pass waits for input, drains tokens, then either finishes the document or, once stopped,
   * closes the lexer and exits. A document that ends normally is marked stopped and reports its
   * final position as both done and total before the thread waits again.
   */
  public void run() {
    while (! stopped) {
      synchronized (lock) {
        while (! inputReady && ! stopped) {
          try {
            // The timeout limits each wait to 100 ms, so stop, which sends no notify, still takes
            // effect.
            lock.wait(100L);
          } catch (InterruptedException ex) { }
        }
      }
      while (processNextToken() && ! stopped) {
        tokenCount++;
        // The total passed here is contentLength, which is -1 until parse has finished installing
        // the reader.
        if (tokenCount > 200) {
          tokenCount = 0;
          frame.updateStatus(lex.getPosition(), contentLength);
        }
        Thread.yield();
      }

      if (! stopped) {
        doc.setStopped(true, true);
        frame.updateStatus(lex.getPosition(), lex.getPosition());
      } else
        lex.close();
    }
  }


  /**
   * Reads one token and dispatches it. It returns false when input is not ready or when Lex
   * reports a negative type at the end of input; in the latter case it also clears inputReady so
   * run stops pulling.
   */
  private boolean processNextToken() {

    if (! inputReady)
      return false;

    // get token from the lexer
    int type = lex.nextType();
    if (type < 0) {
      inputReady = false;
      return false;
    }
    String text = lex.nextText();
    // process tag
    if (type == 3) {          // tag
      // Whitespace before a tag is remembered for the next word. In "a <b>b", the space comes
      // before the tag, so the word "b" still gets a break before it.
      pendingBreak |= lex.hasSpaceBefore();
      Tag tag = new Tag(text);
      handleTag(tag);
    } else if (type == 2) {   // text
      // Text dropped while disabled still clears pendingBreak.
      if (textEnabled)
        addText(text);
      pendingBreak = false;
    }
    return true;
  }


  /**
   * Dispatches one tag by its code through gates in this order: title, frames, script, style,
   * math, applet, form controls, then the general switch. An open gate returns early, so while
   * inScript is true only the title and frame tags checked before it and /SCRIPT have any effect.
   */
  private void handleTag(Tag tag) {

    String key = tag.getValue();
    int n;

    n = 0;
    // An unknown tag is kept while pendingText is collecting, so a tag such as <mi> inside MATH
    // reaches BoxMath as text rebuilt from Tag.toString; otherwise it is ignored.
    Object id = tagIds.get(key);
    if (id instanceof Integer)
      n = ((Integer) id).intValue();
    else {
      if (pendingText != null)
        pendingText = pendingText + "<" + tag.toString() + ">";
      return;
    }

    // meta information: only the content-type is used

    if (n == 1116) {    // META
      // Only HTTP-EQUIV content-type is acted on. Its CONTENT, such as "text/html;
      // charset=ISO-8859-1", is read like a Content-Type header and may restart reading with that
      // charset. An I/O failure is printed and parsing continues.
      String httpequiv = tag.getAttribute("HTTP-EQUIV");
      String content = tag.getAttribute("CONTENT");
      if (httpequiv != null && content != null) {
        if (httpequiv.equalsIgnoreCase("content-type")) {
          try {
            setEncoding(content, true);
          } catch (IOException ex) {
            ex.printStackTrace();
          }
        }
      }
      return;
    }

    // title
    if (n == 1102) {     // TITLE
      // TITLE switches addText into collection mode, and the collected text becomes the frame's
      // title at /TITLE; a /TITLE without a TITLE only clears inTitle.
      inTitle = true;
      pendingText = "";
    } else if (n == 1103) { // /TITLE
      if (inTitle && pendingText != null) {
        frame.setDocumentTitle(pendingText);
        pendingText = null;
      }
      inTitle = false;
    }

    // frame tags
    else if (n == 1044 && doc.getLastBox() == null) {  // FRAMESET
      inFrameset = true;
      textEnabled = false;
      String cols = tag.getAttribute("COLS");
      String rows = tag.getAttribute("ROWS");
      // A missing COLS or ROWS becomes a single track of size 100 and type 1. With neither
      // attribute, setFrameset is skipped, but text stays disabled and FRAME tags are still
      // accepted.
      if (cols != null || rows != null) {
        int colsizes[], rowsizes[], coltypes[], rowtypes[];
        if (cols != null) {
          CoordsList lcols = new CoordsList(cols);
          colsizes = lcols.getSizes();
          coltypes = lcols.getTypes();
        } else {
          colsizes = new int[1];
          coltypes = new int[1];
          colsizes[0] = 100;
          coltypes[0] = 1;
        }
        if (rows != null) {
          CoordsList lrows = new CoordsList(rows);
          rowsizes = lrows.getSizes();
          rowtypes = lrows.getTypes();
        } else {
          rowsizes = new int[1];
          rowtypes = new int[1];
          rowsizes[0] = 100;
          rowtypes[0] = 1;
        }
        frame.setFrameset(colsizes, coltypes, rowsizes, rowtypes);
      }
    } else if (n == 1045 && inFrameset) { // /FRAMESET
      frame.endFrameset();
    } else if (n == 1005 && inFrameset) { // FRAME
      String src = tag.getAttribute("SRC");
      String name = tag.getAttribute("NAME");
      int widthSpace = tag.getIntAttribute("MARGINWIDTH");
      int heightSpace = tag.getIntAttribute("MARGINHEIGHT");
      int scrolling = 0;
      // SCROLLING maps to 0 when absent or unrecognised, 1 for YES and 2 for NO; a FRAME without
      // SRC is skipped.
      String scrollingStr = tag.getAttribute("SCROLLING", true);
      if (scrollingStr != null) {
        if (scrollingStr.equals("YES"))
          scrolling = 1;
        else if (scrollingStr.equals("NO"))
          scrolling = 2;
      }
      if (src != null)
        frame.addFrame(src, name, widthSpace, heightSpace, scrolling);
    }
    // Once a frameset starts, every later tag stops here, and nothing in this method clears
    // inFrameset.
    if (inFrameset)
      return;

    // script tags
    if (n == 1080) {         // SCRIPT
      inScript = true;
      textEnabled = false;
    } else if (n == 1081) {  // /SCRIPT
      inScript = false;
      textEnabled = true;
    }
    // Text is disabled for the script body, and tags inside it are skipped until /SCRIPT.
    if (inScript)
      return;

    // style tags
    if (n == 1090) {         // STYLE
      inStyle = true;
      textEnabled = false;
    } else if (n == 1091) {  // /STYLE
      inStyle = false;
      textEnabled = true;
    }
    if (inStyle)
      return;

    // math tags
    if (n == 1121) {             // MATH
      inMath = true;
      pendingText = "";
      lex.setDecodeEntities(false); // no entity decoding inside MATH
    } else if (n == 1122) {      // /MATH
      if (inMath && pendingText != null) {
        Box box = new BoxMath(doc, tc.getFontCode(),pendingText);
        box.setBreakable(! bc.noWrap);
        box.setColor(background);
        doc.addBox(box);
      }
      inMath = false;
      pendingText = null;
      lex.setDecodeEntities(true); // decode entities again
    }
    if (inMath)
      return;

    // applet tags
    if (n == 1014) {      // APPLET
      // WIDTH and HEIGHT follow the same rule: missing or non-positive gives 0, and a percent
      // value is stored negated, so WIDTH=50% gives -50 when getIntAttribute reads 50.
      String codebase = tag.getAttribute("CODEBASE");
      String classname = tag.getAttribute("CODE");
      String widthStr = tag.getAttribute("WIDTH");
      int appletwidth = tag.getIntAttribute("WIDTH");
      if (appletwidth <= 0 || widthStr == null)
        appletwidth = 0;
      else if (widthStr.indexOf("%") != -1)
        appletwidth = -appletwidth;
      String heightStr = tag.getAttribute("HEIGHT");
      int appletheight = tag.getIntAttribute("HEIGHT");
      if (appletheight <= 0 || heightStr == null)
        appletheight = 0;
      else if (heightStr.indexOf("%") != -1)
        appletheight = -appletheight;
      // Without CODE no applet box is made, and the PARAM and /APPLET tags that follow find applet
      // null.
      if (classname != null) {
        applet = BoxApplet.create(doc, frame, classname, codebase,
          appletwidth, appletheight, appletCount++);
        applet.setBreakable(! bc.noWrap);
        doc.addBox(applet);
        applet.setParam("WIDTH", Integer.toString(appletwidth));
        applet.setParam("HEIGHT", Integer.toString(appletheight));
        applet.setTarget(defaultTarget);
        // n is reused for the spacings. This does not affect the switch below, because applet is
        // now non-null and the method returns at the applet gate.
        n = tag.getIntAttribute("HSPACE");
        if (n > 0)
          applet.setHSpace(n);
        n = tag.getIntAttribute("VSPACE");
        if (n > 0)
          applet.setVSpace(n);
        String s = tag.getAttribute("ALIGN", true);
        if (s != null)
          if (s.equals("LEFT"))
            applet.setAlign(Box.KIND_ALIGN_LEFT);
          else if (s.equals("CENTER"))
            applet.setAlign(Box.KIND_ALIGN_CENTER);
          else if (s.equals("RIGHT"))
            applet.setAlign(Box.KIND_ALIGN_RIGHT);
        s = tag.getAttribute("ARCHIVE");
        if (s != null) {
          String[] archives = splitArchives(s);
          applet.setArchives(archives);
        }
        // Text between APPLET and /APPLET is dropped. The box has already been added, and init
        // runs only at /APPLET, after every PARAM has been set.
        textEnabled = false;
      }
    } else if (n == 1009 && applet != null) {    // PARAM
      String name = tag.getAttribute("NAME");
      String value = tag.getAttribute("VALUE");
      if (name != null && value != null) {
        name = Lex.decodeValue(name);
        value = Lex.decodeValue(value);
        applet.setParam(name,value);
      }
    } else if (n == 1015 && applet != null) {    // /APPLET
      // The applet takes the font code in effect at its closing tag.
      applet.setFontCode(tc.getFontCode());
      applet.init();
      applet = null;
      textEnabled = true;
    }
    // While an applet is open, every tag other than PARAM and /APPLET is ignored.
    if (applet != null)
      return;

    // form tags
    if (n == 1042) {      // FORM
      // A FORM without ACTION submits to the document base, and one without TARGET uses the
      // default target, which BASE may have changed.
      String action = tag.getAttribute("ACTION");
      String method = tag.getAttribute("METHOD");
      String target = tag.getAttribute("TARGET");
      if (target == null)
        target = defaultTarget;
      if (action == null)
        action = doc.getDocumentBase().toString();
      form = new FormInfo(frame, action, method, target);
    } else if (n == 1007 && form != null) {    // INPUT
      // A missing TYPE, or any type not listed below, gives a text field. HIDDEN adds a form entry
      // with no box, and IMAGE without SRC adds nothing.
      String type = tag.getAttribute("TYPE", true);
      if (type == null)
        type = "TEXT";
      String name = tag.getAttribute("NAME");
      String value = tag.getAttribute("VALUE");
      int size = tag.getIntAttribute("SIZE");
      int maxlen = tag.getIntAttribute("MAXLENGTH");
      boolean checked = tag.hasAttribute("CHECKED");
      name = Lex.decodeValue(name);
      value = Lex.decodeValue(value);
      Box itemBox = null;
      if (type.equals("PASSWORD"))
        itemBox = new BoxInputPassword(doc, form, name, value, size, maxlen);
      else if (type.equals("SUBMIT")) {
        if (value == null)
          value = "Submit Query";
        itemBox = new BoxInputSubmit(doc, form, name, value);
      } else if (type.equals("IMAGE")) {
        String src = tag.getAttribute("SRC");
        if (src != null) {
          int width = tag.getIntAttribute("WIDTH");
          int height = tag.getIntAttribute("HEIGHT");
          itemBox = new BoxInputImage(doc, form, name, value, src, width,
            height);
        }
      } else if (type.equals("RESET"))
        itemBox = new BoxInputReset(doc, form, name, value);
      else if (type.equals("CHECKBOX"))
        itemBox = new BoxInputCheckbox(doc, form, name, value, checked);
      else if (type.equals("RADIO"))
        itemBox = new BoxInputRadio(doc, form, name, value, checked);
      else if (type.equals("HIDDEN")) {
        FormInputHidden item = new FormInputHidden(form, name, value);
        form.add(item);
      } else
        itemBox = new BoxInputText(doc, form, name, value, size, maxlen);
      if (itemBox != null) {
        itemBox.setBreakable(! bc.noWrap);
        doc.addBox(itemBox);
        // Every box created here is also registered with the form as an entry, so each input box
        // class must be a FormEntry.
        form.add((FormEntry) itemBox);
      }
    } else if (n == 1082 && form != null) {    // SELECT
      String name = tag.getAttribute("NAME");
      int size = tag.getIntAttribute("SIZE");
      boolean multiple = tag.hasAttribute("MULTIPLE");
      name = Lex.decodeValue(name);
      // Text stays disabled until the first OPTION, so text between SELECT and OPTION is dropped.
      select = new BoxSelect(doc, form, name, size, multiple);
      select.setBreakable(! bc.noWrap);
      form.add(select);
      textEnabled = false;
    } else if (n == 1068 && select != null) {    // OPTION
      // Each OPTION first hands the collected text to the previous option, then adds a new one
      // whose text is collected until the next OPTION or /SELECT. For "<option>A<option>B",
      // setOptionText receives "" at the first tag, "A" at the second and "B" at /SELECT.
      if (! textEnabled) {
        textEnabled = true;
        pendingText = "";
      }
      select.setOptionText(pendingText);
      String value = tag.getAttribute("VALUE");
      value = Lex.decodeValue(value);
      select.addOption(value, tag.hasAttribute("SELECTED"));
      pendingText = "";
    } else if (n == 1069 && select != null) {    // /OPTION: nothing to do
    } else if (n == 1083 && form != null && select != null) {    // /SELECT
      // The select box enters the document only now, after all its options are known, whereas a
      // text area is added at its start tag.
      select.setOptionText(pendingText);
      select.finish();
      doc.addBox(select);
      select = null;
      pendingText = null;
      textEnabled = true;
    } else if (n == 1098 && form != null) {    // TEXTAREA
      String name = tag.getAttribute("NAME");
      int cols = tag.getIntAttribute("COLS");
      int rows = tag.getIntAttribute("ROWS");
      textArea = new BoxTextArea(doc, form, name, rows, cols);
      textArea.setBreakable(! bc.noWrap);
      doc.addBox(textArea);
      form.add(textArea);
      pendingText = "";
      // The body is collected into pendingText and given to the text area at /TEXTAREA.
      textEnabled = true;
    } else if (n == 1099 && form != null) {    // /TEXTAREA
      if (textArea != null && pendingText != null)
        textArea.setText(pendingText);
      textArea = null;
      pendingText = null;
    } else if (n == 1043) {           // /FORM
      // Closing a form also abandons any open select or text area, so an unclosed control does not
      // keep blocking the tags below.
      form = null;
      select = null;
      textArea = null;
      pendingText = null;
      textEnabled = true;
    }
    // Inside a select or text area, formatting and all other tags below are ignored.
    if (select != null || textArea != null)
      return;

    switch (n) {

    case 1010:    // A
      // An A that opens while a link is still active first restores the style saved by the earlier
      // A, so unclosed links do not stack their styles. The style is pushed even for anchors that
      // only have NAME, so /A always has an entry to pop.
      if (bc.link != null && ! textStack.empty()) {
        tc = (TextControl) textStack.pop();
      }
      textStack.push(tc);
      if (tag.hasAttribute("HREF")) {
        bc.link = tag.getAttribute("HREF");
        bc.linkTargetFrame = tag.getAttribute("TARGET");
        if (bc.linkTargetFrame == null)
          bc.linkTargetFrame = defaultTarget;
        // Link text keeps its font code and strike setting, and takes the link color and the
        // underline setting.
        tc = new TextControl(tc.getFontCode(), linkColor,
          underlineLinks, tc.getStrike());
      }
      if (tag.hasAttribute("NAME")) {
        // Named anchors wait in a queue and attach, one each, to the next word or image box
        // created.
        anchors.add(tag.getAttribute("NAME"));
      }
      break;

    case 1011:  // /A
      bc.link = null;
      bc.linkTargetFrame = null;
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    case 1012:  // ADDRESS
    case 1028:  // CITE
    case 1038:  // EM
    case 1058:  // I
    case 1114:  // VAR
      if (true) {
        textStack.push(tc);
        int c = tc.getFontCode();
        // Font codes are (h*4 + face)*7 + size, where size is c%7 (0..6), face is c/7%4 and h is
        // c/28%2. This group ORs 2 into face and keeps h and size, so code 2 becomes ((0*4 +
        // (0|2))*7 + 2) = 16.
        tc = new TextControl(tc, ((c/28 % 2)*4 + (c/7 % 4 | 2))*7 + c%7);
      }
      break;

    case 1013:  // /ADDRESS
    case 1029:  // /CITE
    case 1039:  // /EM
    case 1059:  // /I
    case 1115:  // /VAR
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    // An HREF that does not form a valid URL is ignored. TARGET replaces the default used later by
    // links, areas, forms and applets.
    case 1001:  // BASE
      String href = tag.getAttribute("HREF");
      if (href != null)
        try {
          frame.setDocumentBaseString(href);
        } catch (MalformedURLException e) {}
      String target = tag.getAttribute("TARGET");
      if (target != null)
        defaultTarget = target;
      break;

    case 1002:  // BR
      {
        // CLEAR values ALL or BOTH, LEFT and RIGHT become clear kinds passed as the break's
        // alignment; any other value gives 0.
        int clear = 0;
        String clearStr = tag.getAttribute("CLEAR", true);
        if (clearStr != null)
          if (clearStr.equals("ALL") || clearStr.equals("BOTH"))
            clear = Box.KIND_CLEAR_ALL;
          else if (clearStr.equals("LEFT"))
            clear = Box.KIND_CLEAR_LEFT;
          else if (clearStr.equals("RIGHT"))
            clear = Box.KIND_CLEAR_RIGHT;
        addBreak(1, clear);
      }
      break;

    case 1003:  // DD
      // DD indents one level past the current list depth and DT returns to that depth, both
      // through changeListLevel; neither changes bc.listLevel.
      changeListLevel(bc.listLevel + 1);
      break;

    case 1004:  // DT
      changeListLevel(bc.listLevel);
      break;

    case 1006:  // HR
      {
        int ruleWidth = 0;
        boolean noShade = false;
        int ruleAlign;
        String ruleAlignStr = tag.getAttribute("ALIGN", true);
        // Without ALIGN the rule uses the block's default alignment; any unrecognised value means
        // left.
        if (ruleAlignStr != null)
          if (ruleAlignStr.equals("CENTER"))
            ruleAlign = Box.KIND_ALIGN_CENTER;
          else if (ruleAlignStr.equals("RIGHT"))
            ruleAlign = Box.KIND_ALIGN_RIGHT;
          else
            ruleAlign = Box.KIND_ALIGN_LEFT;
        else
          ruleAlign = bc.defaultAlign;
        String ruleWidthStr = tag.getAttribute("WIDTH");
        // A percent width is stored negated, as for applets, and SIZE defaults to 3 when missing
        // or non-positive.
        if (ruleWidthStr != null) {
          ruleWidth = tag.getIntAttribute("WIDTH");
          if (ruleWidthStr.indexOf("%") != -1)
            ruleWidth = -ruleWidth;
        }
        int ruleSize = tag.getIntAttribute("SIZE");
        if (ruleSize <= 0)
          ruleSize = 3;
        if (tag.hasAttribute("NOSHADE"))
          noShade = true;
        Box rule = new BoxHorRule(doc, ruleWidth, ruleSize, noShade,
          tc.getFontCode());
        rule.setColor(background);
        rule.setAlign(ruleAlign);
        doc.addBox(rule);
        addBreak(1, bc.defaultAlign);
      }
      break;

    case 1008:  // IMG
      {
        String imageSrc = tag.getAttribute("SRC");
        if (imageSrc != null) {
          int width = tag.getIntAttribute("WIDTH");
          int height = tag.getIntAttribute("HEIGHT");
          BoxImage image = new BoxImage(doc, imageSrc, width, height);
          image.setBreakable(! bc.noWrap);
          image.setColor(background);
          // With USEMAP the image uses a client-side map and ignores the active link and ISMAP.
          // Otherwise it links to the active A, if there is one, and takes the link color.
          String useMap = tag.getAttribute("USEMAP");
          if (useMap != null)
            image.setUseMap(useMap);
          else {
            if (bc.link != null) {
              image.setLink(bc.link, bc.linkTargetFrame);
              image.setColor(linkColor);
            }
            image.setIsMap(tag.hasAttribute("ISMAP"));
          }
          if (! anchors.isEmpty())
            image.setAnchor((String) anchors.dequeue());
          // LEFT and RIGHT float the image, TOP or TEXTTOP set vertical alignment 2, and MIDDLE or
          // ABSMIDDLE set 1; anything else keeps the default.
          String imageAlign = tag.getAttribute("ALIGN", true);
          if (imageAlign != null)
            if (imageAlign.equals("LEFT"))
              image.setAlign(Box.KIND_FLOAT_LEFT);
            else if (imageAlign.equals("RIGHT"))
              image.setAlign(Box.KIND_FLOAT_RIGHT);
            else if (imageAlign.equals("TOP") || imageAlign.equals("TEXTTOP"))
              image.setVAlign(2);
            else if (imageAlign.equals("MIDDLE") ||
                     imageAlign.equals("ABSMIDDLE"))
              image.setVAlign(1);
          int hspace = tag.getIntAttribute("HSPACE");
          if (hspace > 0)
            image.setHSpace(hspace);
          int vspace = tag.getIntAttribute("VSPACE");
          if (vspace > 0)
            image.setVSpace(vspace);
          doc.addBox(image);
        }
      }
      break;

    // An AREA is recorded only inside a MAP that had a NAME. A missing SHAPE means RECT, and areas
    // without COORDS are skipped.
    case 1016:  // AREA
      if (imageMap != null) {
        String shape = tag.getAttribute("SHAPE");
        if (shape == null)
          shape = "RECT";
        String areaHref = tag.getAttribute("HREF");
        String areaTarget = tag.getAttribute("TARGET");
        if (areaTarget == null)
          areaTarget = defaultTarget;
        String coords = tag.getAttribute("COORDS");
        if (coords != null) {
          // RECT and DEFAULT need at least four coordinates and CIRCLE at least three; any extra
          // values are ignored. The values go through getCoord, which negates those of type 1.
          if (shape.equalsIgnoreCase("RECT") ||
              shape.equalsIgnoreCase("DEFAULT")) {
            CoordsList list = new CoordsList(coords);
            if (list.size() >= 4)
              imageMap.addRect(getCoord(list, 0), getCoord(list, 1),
                getCoord(list, 2), getCoord(list, 3), areaHref, areaTarget);
          } else if (shape.equalsIgnoreCase("CIRCLE")) {
            CoordsList list = new CoordsList(coords);
            if (list.size() >= 3)
              imageMap.addCircle(getCoord(list, 0), getCoord(list, 1),
                getCoord(list, 2), areaHref, areaTarget);
          } else if (shape.equalsIgnoreCase("POLY")) {
            CoordsList list = new CoordsList(coords);
            // POLY reads coordinates in pairs without getCoord, and a trailing odd value is
            // dropped: with five values, k takes 0 and 2, giving two points.
            imageMap.startPoly(areaHref, areaTarget);
            for (int k = 0; k < list.size() - 1; k += 2)
              imageMap.addPolyPoint(list.getSize(k), list.getSize(k + 1));
            imageMap.endPoly();
          }
        }
      }
      break;

    case 1018:  // B
    case 1088:  // STRONG
      if (true) {
        textStack.push(tc);
        int c = tc.getFontCode();
        tc = new TextControl(tc, ((c/28 % 2)*4 + (c/7 % 4 | 1))*7 + c%7);
      }
      break;

    case 1019:  // /B
    case 1089:  // /STRONG
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    case 1020:  // BIG
    case 1084:  // SMALL
      // SMALL lowers the size by one, down to 0, and BIG raises it by one, up to 6, keeping h and
      // face; for code 9 (face 1, size 2) BIG gives 1*7+3 = 10.
      int f = tc.getFontCode() % 7;
      if (tag.getValue().equals("SMALL") && f > 0)
        f--;
      else
        if (tag.getValue().equals("BIG") && f < 6)
          f++;
      textStack.push(tc);
      int code = tc.getFontCode();
      int resized = f >= 0 && f < 7? ((code / 28 % 2) * 4 + code / 7 % 4)*7 + f: code;
      tc = new TextControl(tc, resized);
      break;

    case 1021:  // /BIG
    case 1085:  // /SMALL
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    case 1022:  // BLOCKQUOTE
      // BLOCKQUOTE breaks as a paragraph and indents one level through the list machinery, capped
      // at 99; the closing tag mirrors this and never goes below 0.
      addBreak(2, 0);
      if (bc.listLevel < lists.length - 1)
        bc.listLevel++;
      changeListLevel(bc.listLevel);
      break;

    case 1023:  // /BLOCKQUOTE
      addBreak(2, 0);
      bc.listLevel--;
      if (bc.listLevel < 0)
        bc.listLevel = 0;
      changeListLevel(bc.listLevel);
      break;

    case 1024:  // BODY
      Color color;
      // BGCOLOR also becomes the color later boxes are given as background. TEXT changes only the
      // current style; styles already saved on textStack keep their old color.
      color = tag.getColorAttribute("BGCOLOR");
      if (color != null) {
        doc.setBackground(color);
        background = color;
      }
      color = tag.getColorAttribute("LINK");
      if (color != null)
        linkColor = color;
      color = tag.getColorAttribute("TEXT");
      if (color != null) {
        textColor = color;
        tc = new TextControl(tc.getFontCode(), textColor,
          tc.getUnderline(), tc.getStrike());
      }
      String backgroundImageName = tag.getAttribute("BACKGROUND");
      if (backgroundImageName != null)
        doc.setBackgroundImage(backgroundImageName);
      break;

    case 1026:  // CENTER
      // /CENTER goes back to left rather than to an outer value, so nested CENTER and DIV do not
      // restore each other's alignment.
      bc.defaultAlign = Box.KIND_ALIGN_CENTER;
      addBreak(1, bc.defaultAlign);
      break;
    case 1027:  // /CENTER
      bc.defaultAlign = Box.KIND_ALIGN_LEFT;
      addBreak(1, bc.defaultAlign);
      break;

    case 1030:  // CODE
    case 1060:  // KBD
    case 1078:  // SAMP
    case 1108:  // TT
      if (true) {
        textStack.push(tc);
        int c = tc.getFontCode();
        // Sets h to 1 and keeps face and size: code 9 (face 1, size 2) gives (4+1)*7+2 = 37.
        int face = 4 + (c / 7) % 4;
        tc = new TextControl(tc, face*7 + c%7);
      }
      break;

    case 1031:  // /CODE
    case 1061:  // /KBD
    case 1079:  // /SAMP
    case 1109:  // /TT
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    case 1032:  // DIR
    case 1066:  // MENU
    case 1070:  // OL
    case 1112:  // UL
      // The break before a new list is level 2 when the current entry's type is negative, and
      // level 1 otherwise. The depth then grows by one, capped at 99, and changeListLevel moves
      // bc.listIndex there, so the type and subtype set below go to the new level's entry.
      if (lists[bc.listIndex].getType() < 0)
        addBreak(2, 0);
      else
        addBreak(1, 0);
      if (bc.listLevel < lists.length - 1)
        bc.listLevel++;
      changeListLevel(bc.listLevel);
      int subtype = 0;
      if (n == 1070) {      // OL
        lists[bc.listIndex].setType(ListInfo.ORDERED);
        String value = tag.getAttribute("TYPE");
        if (value != null)
          if (value.equals("A"))
            subtype = 1;
          else if (value.equals("a"))
            subtype = 2;
          else if (value.equals("I"))
            subtype = 3;
          else if (value.equals("i"))
            subtype = 4;
        int i = tag.getIntAttribute("START");
        if (i > 0)
          lists[bc.listIndex].setCount(i);
      } else {   // UL, DIR, MENU
        lists[bc.listIndex].setType(ListInfo.UNORDERED);
        String value = tag.getAttribute("TYPE", true);
        // Without TYPE, a UL's subtype follows its depth (0 at depth 1, 1 at depth 2, and so on);
        // DISC, CIRCLE and SQUARE override this.
        subtype = bc.listIndex-1;
        if (value != null)
          if (value.equals("DISC"))
            subtype = 0;
          else if (value.equals("CIRCLE"))
            subtype = 1;
          else if (value.equals("SQUARE"))
            subtype = 2;
      }
      lists[bc.listIndex].setSubType(subtype);
      break;
    case 1033:  // /DIR
    case 1067:  // /MENU
    case 1071:  // /OL
    case 1113:  // /UL
      // The break is chosen from the entry of the enclosing level, after the decrement.
      // changeListLevel then outdents and resets the entries of the levels that were left.
      bc.listLevel--;
      if (bc.listLevel < 0)
        bc.listLevel = 0;
      if (lists[bc.listLevel].getType() < 0)
        addBreak(2, 0);
      else
        addBreak(1, 0);
      changeListLevel(bc.listLevel);
      break;

    case 1034:  // DIV
      // ALIGN on DIV sets the default alignment for the content that follows, with unrecognised
      // values meaning left; a DIV without ALIGN keeps the current default.
      String align = tag.getAttribute("ALIGN", true);
      if (align != null)
        if (align.equals("CENTER"))
          bc.defaultAlign = Box.KIND_ALIGN_CENTER;
        else if (align.equals("RIGHT"))
          bc.defaultAlign = Box.KIND_ALIGN_RIGHT;
        else
          bc.defaultAlign = Box.KIND_ALIGN_LEFT;
      addBreak(1, bc.defaultAlign);
      break;
    case 1035:  // /DIV
      bc.defaultAlign = Box.KIND_ALIGN_LEFT;
      addBreak(1, bc.defaultAlign);
      break;

    case 1036:  // DL
      addBreak(2, 0);
      break;

    case 1037:  // /DL
      addBreak(2, 0);
      // /DL also re-applies the current list depth, which removes the extra indent left by a DD.
      changeListLevel(bc.listLevel);
      break;

    case 1040:  // FONT
      Color fontColor = tag.getColorAttribute("COLOR");
      int c = tc.getFontCode();
      String sizeStr = tag.getAttribute("SIZE", true);
      if (sizeStr != null && sizeStr.length() > 0) {
        f = c % 7;
        char ch = sizeStr.charAt(0);
        // "+k" and "-k" shift the current size, while a plain digit 1..7 sets an absolute size
        // 0..6. For example, SIZE=4 gives 3, and SIZE=+2 on size 2 gives 4. The result is clamped
        // to 0..6. An empty SIZE or a lone sign keeps the size.
        if (ch == '+' && sizeStr.length() > 1)
          f += sizeStr.charAt(1) - '0';
        else if (ch == '-' && sizeStr.length() > 1)
          f -= sizeStr.charAt(1) - '0';
        else if (ch >= '1' && ch <= '7')
          f = ch - '1';
        if (f > 6)
          f = 6;
        if (f < 0)
          f = 0;
        c = f >= 0 && f < 7? ((c/28 % 2)*4 + c/7 % 4)*7 + f: c;
      }
      textStack.push(tc);
      if (fontColor != null)
        tc = new TextControl(c, fontColor, tc.getUnderline(),
          tc.getStrike());
      else
        tc = new TextControl(tc, c);
      break;

    case 1041:  // /FONT
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    case 1046:  // H1
    case 1048:  // H2
    case 1050:  // H3
    case 1052:  // H4
    case 1054:  // H5
    case 1056:  // H6
      // The heading digit sets the size, from 6 for H1 down to 1 for H6, and 1 is ORed into face.
      // H2 on code 2 gives size 5, then ((0*4 + (0|1))*7 + 5) = 12. n is reused for that bit,
      // which does no harm because nothing after the switch reads it.
      char d = key.charAt(1);
      c = tc.getFontCode();
      f = 6 - (d - '1');
      c = f >= 0 && f < 7? ((c/28 % 2)*4 + c/7 % 4)*7 + f: c;
      n = 1;
      c = n >= 0 && n < 4? ((c/28 % 2)*4 + (c/7 % 4 | n))*7 + c%7: c;
      textStack.push(tc);
      tc = new TextControl(tc, c);
      // ALIGN sets only the heading's block alignment, and the closing tag restores it to the
      // default; without ALIGN the current block alignment is kept.
      align = tag.getAttribute("ALIGN", true);
      if (align != null)
        if (align.equals("CENTER"))
          bc.blockAlign = Box.KIND_ALIGN_CENTER;
        else if (align.equals("RIGHT"))
          bc.blockAlign = Box.KIND_ALIGN_RIGHT;
        else
          bc.blockAlign = Box.KIND_ALIGN_LEFT;
      addBreak(2, bc.blockAlign);
      break;

    case 1047:  // /H1
    case 1049:  // /H2
    case 1051:  // /H3
    case 1053:  // /H4
    case 1055:  // /H5
    case 1057:  // /H6
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      bc.blockAlign = bc.defaultAlign;
      addBreak(2, bc.blockAlign);
      break;

    case 1062:  // LI
      // A TYPE on an item changes the list's stored subtype, so later items inherit it; unknown
      // values are ignored. In ordered lists a positive VALUE sets the counter before this item's
      // box is made.
      int type = lists[bc.listIndex].getType();
      if (type == ListInfo.UNORDERED) {          // unordered
        String value = tag.getAttribute("TYPE", true);
        if (value != null) {
          subtype = -1;
          if (value.equals("DISC"))
            subtype = 0;
          else if (value.equals("CIRCLE"))
            subtype = 1;
          else if (value.equals("SQUARE"))
            subtype = 2;
          if (subtype >= 0)
            lists[bc.listIndex].setSubType(subtype);
        }
      } else if (type == ListInfo.ORDERED) {   // ordered
        String value = tag.getAttribute("TYPE");
        if (value != null) {
          subtype = -1;
          if (value.equals("A"))
            subtype = 1;
          else if (value.equals("a"))
            subtype = 2;
          else if (value.equals("I"))
            subtype = 3;
          else if (value.equals("i"))
            subtype = 4;
          else if (value.equals("1"))
            subtype = 0;
          if (subtype >= 0)
            lists[bc.listIndex].setSubType(subtype);
        }
        int i = tag.getIntAttribute("VALUE");
        if (i > 0)
          lists[bc.listIndex].setCount(i);
      }
      // When no list is open (index 0), the item box is given inline alignment.
      Box b = lists[bc.listIndex].newBoxListItem(doc, tc.getFontCode());
      if (bc.listIndex <= 0)
        b.setAlign(Box.KIND_INLINE);
      b.setColor(tc.getColor());
      doc.addBox(b);
      break;
    case 1064:  // MAP
      // Later AREA tags go into this map until /MAP; a MAP without NAME leaves the previous map in
      // place.
      String mapName = tag.getAttribute("NAME");
      if (mapName != null)
        imageMap = doc.createImageMap(mapName);
      break;
    case 1065:  // /MAP
      imageMap = null;
      break;
    case 1072:  // P
      // P takes its block alignment from ALIGN or from the default. /P resets the block alignment
      // to left but breaks with the default alignment.
      align = tag.getAttribute("ALIGN", true);
      if (align != null)
        if (align.equals("CENTER"))
          bc.blockAlign = Box.KIND_ALIGN_CENTER;
        else if (align.equals("RIGHT"))
          bc.blockAlign = Box.KIND_ALIGN_RIGHT;
        else
          bc.blockAlign = Box.KIND_ALIGN_LEFT;
      else
        bc.blockAlign = bc.defaultAlign;
      addBreak(2, bc.blockAlign);
      break;

    case 1073:  // /P
      bc.blockAlign = Box.KIND_ALIGN_LEFT;
      addBreak(2, bc.defaultAlign);
      break;

    case 1074:  // PRE
      // PRE turns off wrapping, makes Lex keep whitespace and switches to the same face group as
      // TT, reusing n for the face; /PRE reverses each step.
      addBreak(2, 0);
      bc.noWrap = true;
      lex.setPreformatted(true);
      textStack.push(tc);
      c = tc.getFontCode();
      n = 4 + (c / 7) % 4;
      tc = new TextControl(tc, n*7 + c%7);
      break;

    case 1075:  // /PRE
      lex.setPreformatted(false);
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      bc.noWrap = false;
      addBreak(2, 0);
      break;

    case 1076:  // S
    case 1086:  // STRIKE
      textStack.push(tc);
      tc = new TextControl(tc.getFontCode(), tc.getColor(),
        tc.getUnderline(), true);
      break;

    case 1077:  // /S
    case 1087:  // /STRIKE
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    case 1092:  // SUB
    case 1094:  // SUP
      // SUB and SUP shrink the size by one, not below 0, and move the script shift one step down
      // or up. Each closing tag steps the shift back according to its own name.
      f = tc.getFontCode() % 7;
      if (f > 0)
        f--;
      textStack.push(tc);
      c = tc.getFontCode();
      tc = new TextControl(tc, f >= 0 && f < 7? ((c/28 % 2)*4 +
        c/7 % 4)*7 + f: c);
      if (tag.getValue().equals("SUP"))
        bc.scriptShift++;
      else
        bc.scriptShift--;
      break;

    case 1093:  // /SUB
    case 1095:  // /SUP
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      if (tag.getValue().equals("/SUP"))
        bc.scriptShift--;
      else
        bc.scriptShift++;
      break;

    case 1096:  // TABLE
      // A table gets its own block and text state. The outer state is saved and restored at
      // /TABLE, and table content starts from the base size and the document text color whatever
      // the outer formatting was.
      addBreak(0, 0);
      blockStack.push(bc);
      bc = new BlockControl();
      textStack.push(tc);
      tc = new TextControl(baseFont, textColor, false, false);
      // A BORDER that reads as negative counts as 1 when the attribute is present and 0 when it is
      // absent.
      int borderSize = tag.getIntAttribute("BORDER");
      if (borderSize < 0)
        if (tag.hasAttribute("BORDER"))
          borderSize = 1;
        else
          borderSize = 0;
      int tableWidth = 0;
      String widthStr = tag.getAttribute("WIDTH");
      if (widthStr != null) {
        tableWidth = tag.getIntAttribute("WIDTH");
        if (tableWidth <= 0)
          tableWidth = 0;
        else if (widthStr.indexOf("%") != -1)
          tableWidth = -tableWidth;
      }
      Color borderColor = tag.getColorAttribute("BGCOLOR");
      BoxTable table = new BoxTable(doc, tableWidth, borderSize,
        borderColor);
      table.setColor(background);
      // CELLSPACING and CELLPADDING apply only when non-negative, so an explicit 0 is kept.
      int cellSpacing = tag.getIntAttribute("CELLSPACING");
      if (cellSpacing >= 0)
        table.setCellSpacing(cellSpacing);
      int cellPadding = tag.getIntAttribute("CELLPADDING");
      if (cellPadding >= 0)
        table.setCellPadding(cellPadding);
      String value = tag.getAttribute("ALIGN", true);
      if (value != null)
        if (value.equals("LEFT"))
          table.setAlign(Box.KIND_FLOAT_LEFT);
        else if (value.equals("RIGHT"))
          table.setAlign(Box.KIND_FLOAT_RIGHT);
      doc.setCurrentTable(table);
      break;

    case 1097:  // /TABLE
      // Restores the outer state, finishes the rows and adds the whole table as one box followed
      // by a level-0 break; a /TABLE with no current table only restores state.
      if (! blockStack.empty())
        bc = (BlockControl) blockStack.pop();
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      table = doc.getCurrentTable();
      if (table != null)
        table.finishRows();
      doc.setCurrentTable(null);
      if (table != null) {
        doc.addBox(table);
        addBreak(0, 0);
      }
      break;
    case 1100:  // TD
    case 1106:  // TH
      // Cells are ignored outside a table. A percent or non-positive WIDTH or HEIGHT becomes 0,
      // and spans below 1 become 1.
      if (doc.getCurrentTable() != null) {
        table = doc.getCurrentTable();
        bc = new BlockControl();
        widthStr = tag.getAttribute("WIDTH");
        int width = tag.getIntAttribute("WIDTH");
        if (width <= 0 || widthStr == null)
          width = 0;
        else if (widthStr.indexOf("%") != -1)
          width = 0;
        String heightStr = tag.getAttribute("HEIGHT");
        int height = tag.getIntAttribute("HEIGHT");
        if (height <= 0 || heightStr == null)
          height = 0;
        else if (heightStr.indexOf("%") != -1)
          height = 0;
        n = tag.getIntAttribute("COLSPAN");
        int m = tag.getIntAttribute("ROWSPAN");
        if (n < 1)
          n = 1;
        if (m < 1)
          m = 1;
        table.addCell(n, m, width, height);
        if (tag.hasAttribute("NOWRAP"))
          bc.noWrap = true;
        Color cellColor = tag.getColorAttribute("BGCOLOR");
        if (cellColor != null)
          table.colorLastCell(cellColor);

        // TH centers by default and TD takes the table's default. ALIGN overrides either, and the
        // result becomes both the default and the block alignment of the cell's fresh
        // BlockControl. VALIGN maps TOP to 0, MIDDLE to 2 and BOTTOM to 1.
        int hAlign;
        if (key.equals("TH"))
          hAlign = Box.KIND_ALIGN_CENTER;
        else
          hAlign = table.getDefaultAlign();
        value = tag.getAttribute("ALIGN", true);
        if (value != null)
          if (value.equals("CENTER"))
            hAlign = Box.KIND_ALIGN_CENTER;
          else if (value.equals("RIGHT"))
            hAlign = Box.KIND_ALIGN_RIGHT;
          else if (value.equals("LEFT"))
            hAlign = Box.KIND_ALIGN_LEFT;
        value = tag.getAttribute("VALIGN", true);
        if (value != null)
          if (value.equals("TOP"))
            table.setCellVAlign(0);
          else if (value.equals("MIDDLE"))
            table.setCellVAlign(2);
          else if (value.equals("BOTTOM"))
            table.setCellVAlign(1);
        bc.defaultAlign = bc.blockAlign = hAlign;
        addBreak(1, hAlign);
      }
      break;

    case 1101:  // /TD
    case 1105:  // /TR
    case 1107:  // /TH
    case 1120:  // /CAPTION
      // Closing a cell, row or caption only drops the cell-local block state, so links, nowrap and
      // alignment do not leak into the next cell.
      bc = new BlockControl();
      break;

    case 1104:  // TR
      if (doc.getCurrentTable() == null)
        break;
      table = doc.getCurrentTable();
      // startRow runs before the row's color and alignment are set, so they apply to the new row.
      // ALIGN LEFT gives row align 1, CENTER 2 and RIGHT 3, and VALIGN uses the same numbers as
      // for cells.
      table.startRow();
      Color rowColor = tag.getColorAttribute("BGCOLOR");
      if (rowColor != null)
        table.setRowColor(rowColor);
      value = tag.getAttribute("ALIGN", true);
      if (value != null) {
        if (value.equals("LEFT"))
          table.setRowAlign(1);
        if (value.equals("CENTER"))
          table.setRowAlign(2);
        else if (value.equals("RIGHT"))
          table.setRowAlign(3);
      }
      value = tag.getAttribute("VALIGN", true);
      if (value != null) {
        if (value.equals("TOP"))
          table.setRowVAlign(0);
        else if (value.equals("MIDDLE"))
          table.setRowVAlign(2);
        else if (value.equals("BOTTOM"))
          table.setRowVAlign(1);
      }
      bc = new BlockControl();
      break;

    case 1110:  // U
      textStack.push(tc);
      tc = new TextControl(tc.getFontCode(), tc.getColor(),
        true, tc.getStrike());
      break;

    case 1111:  // /U
      if (! textStack.empty())
        tc = (TextControl) textStack.pop();
      break;

    case 1117:  // NOBR
      bc.noWrap = true;
      break;

    case 1118:  // /NOBR
      bc.noWrap = false;
      break;

    case 1119:  // CAPTION
      if (doc.getCurrentTable() == null)
        break;
      table = doc.getCurrentTable();
      bc = new BlockControl();
      // n is reused for the caption position: 0, the top, unless ALIGN is BOTTOM.
      n = 0;          // caption on top
      value = tag.getAttribute("ALIGN", true);
      if (value != null && value.equals("BOTTOM"))
        n = 1;        // caption at the bottom
      table.setCaptionAlign(n);
      bc.defaultAlign = bc.blockAlign = Box.KIND_ALIGN_CENTER;
      addBreak(0, bc.blockAlign);
      break;
    }
  }


  // coordinate k of the list, negated when its type is 1
  private static int getCoord(CoordsList list, int k) {
    int v = list.getSize(k);
    if (list.getType(k) == 1)
      v = -v;
    return v;
  }


  /**
   * Appends a line break box with the current font code. When the last box is also a line break,
   * the level is adjusted: after a break of level 2 or more, a level-2 request becomes 1, and
   * after a level-1 break, a level-1 request becomes 2. Two BR tags thus give levels 1 then 2, two
   * P tags give 2 then 1, and level 0 is never adjusted.
   */
  private void addBreak(int level, int align) {
    Box box = doc.getLastBox();
    // merge with a preceding line break
    if (box != null && level != 0) {
      if (box != null && box instanceof BoxLineBreak) {
        BoxLineBreak lineBreak = (BoxLineBreak) box;
        if (lineBreak.getLevel() >= 2) {
          if (level == 2)
            level = 1;
        } else if (lineBreak.getLevel() == 1) {
          if (level == 1)
            level = 2;
        }
      }
    }
    Box newbox = new BoxLineBreak(doc, level, tc.getFontCode());
    newbox.setAlign(align);
    doc.addBox(newbox);
  }


  /**
   * Moves bc.listIndex to level by adding one indent break per level gained or one outdent break
   * per level lost, or a single plain break when the level is unchanged. Levels that are left are
   * reset: going from index 3 to 1 calls init() on entries 2 and 3.
   */
  private void changeListLevel(int level) {
    if (level > lists.length - 1)
      level = lists.length - 1;
    Box box = doc.getLastBox();
    // If the document already ends in a break of level 1 or more, the breaks added here use level
    // 3 instead of 0.
    int breakLevel = 0;
    if (box != null && box instanceof BoxLineBreak)
      if (((BoxLineBreak) box).getLevel() >= 1)
        breakLevel = 3;
    int n = level - bc.listIndex;
    if (n > 0) {
      while (n > 0) {
        --n;
        addBreak(breakLevel, Box.KIND_INDENT);
      }
    } else if (n < 0) {
      while (n < 0) {
        ++n;
        lists[bc.listIndex+n].init();
        addBreak(breakLevel, Box.KIND_OUTDENT);
      }
    } else
      addBreak(breakLevel, 0);
    bc.listIndex = level;
  }


  /**
   * Either appends the text to pendingText while collecting or turns it into one word box; null
   * and empty text are ignored.
   */
  private void addText(String text) {
    if (text == null || text.length() < 1)
      return;
    if (pendingText != null) {
      // Collected pieces are joined with one space when Lex saw whitespace before the token, so
      // "Hello" then " World" become "Hello World"; whitespace before the first piece is not kept.
      if (pendingText.length() >= 1 && lex.hasSpaceBefore())
        pendingText = pendingText + " " + text;
      else
        pendingText = pendingText + text;
    } else {

      // In preformatted mode a newline token on its own becomes a level-1 break instead of a word.
      if (lex.isPreformatted() && text.equals("\n"))
        addBreak(1, 0);
      else {
        // A word may break before it when whitespace came before it, when it follows a line break,
        // or when whitespace came before the preceding tag. Under nowrap the box's breakBefore
        // field is then cleared.
        boolean breakBefore = lex.hasSpaceBefore() ||
          doc.getLastBox() instanceof BoxLineBreak ||
          pendingBreak;
        BoxWord box = new BoxWord(doc, tc.getFontCode(), text, breakBefore);
        box.breakBefore = breakBefore && ! bc.noWrap;
        box.setShift(bc.scriptShift);
        if (tc.getUnderline())
          box.setUnderline();
        if (tc.getStrike())
          box.setStrike();
        if (bc.link != null) {
          box.link = bc.link;
          box.linkTargetFrame = bc.linkTargetFrame;
        }
        box.color = tc.getColor();
        // The oldest queued anchor name goes to this word, so two NAME anchors before one word are
        // spread over two boxes.
        if (! anchors.isEmpty())
          box.anchor = (String) anchors.dequeue();
        doc.addBox(box);
      }
    }
  }


  /**
   * Splits on spaces, tabs, newlines and commas and drops empty pieces, so "a.jar, b.jar" gives
   * two names. The array is sized by countTokens, so there is one slot per name.
   */
  private String[] splitArchives(String archives) {
    StringTokenizer tokens = new StringTokenizer(archives, " \t\n\r,");
    String[] names = new String[tokens.countTokens()];
    try {
      for (int j = 0; tokens.hasMoreElements(); j++)
        names[j] = tokens.nextToken();
    } catch (NoSuchElementException ex) {}
    return names;
  }


  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T {
    // T is inferred as an unchecked type at each call and the cast is erased at runtime, so the
    // original throwable propagates unchanged. The RuntimeException return type only lets callers
    // write "throw rethrow(...)".
    throw (T) thrown;
  }

}
