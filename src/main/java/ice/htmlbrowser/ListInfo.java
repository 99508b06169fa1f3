package ice.htmlbrowser;

// A helper class to help make BoxListItems. It holds information about the
// list types. Numbered lists are implemented by incrementing 'count' for each
// BoxListItem that made before the list type is changed back to unnumbered.
//
final class ListInfo {
  /**
   * type stays -1 until init is called.
   */
  private int  type = -1, subType; // -1 means not in any list
  private int  count = 1;

  public final static int UNORDERED = 0;
  public final static int ORDERED = 1;
  public final static int MENU = 2;
  public final static int DIRECTORY = 3;

  public final static int UL_DISC = 0;
  public final static int UL_CIRCLE = 1;
  public final static int UL_SQUARE = 2;

  public final static int OL_NUM = 0;
  public final static int OL_A = 1;
  public final static int OL_a = 2;
  public final static int OL_I = 3;
  public final static int OL_i = 4;

  /**
   * Starts a fresh unordered disc list numbered from 1.
   */
  public void init() {
    type = UNORDERED;
    subType = UL_DISC;
    count = 1;
  }

  public void setType(int new_type) {
    this.type = new_type;
  }

  public int getType() {
    return this.type;
  }

  public void setSubType(int new_subtype) {
    this.subType = new_subtype;
  }

  public void setCount(int initial_count) {
    count = initial_count;
  }

  /**
   * Each item takes the current count, which then grows by one; after setCount(5), three items get
   * 5, 6 and 7.
   */
  public BoxListItem newBoxListItem(DocContainer parent, int fontCode) {
    BoxListItem b = new BoxListItem(parent, fontCode, type, subType, count);
    count++; // Update serials
    return b;
  }
}
