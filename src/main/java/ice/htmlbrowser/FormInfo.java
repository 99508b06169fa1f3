/*
 * Builds a form submission from the entries added in order, and hands it to the owning frame.
 * submitForm joins every non-null name/value pair, URL-encoded, into one query string. For GET it
 * appends the string to the action URL; for POST it sends it as the body. reset asks each entry to
 * reset itself. getRadioGroup keeps one shared CheckboxGroup per radio name.
 */
package ice.htmlbrowser;

import java.awt.CheckboxGroup;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

class FormInfo {
  private Hashtable groups = new Hashtable();
  private Vector entries   = new Vector();
  private FrameInfo frame;
  private String action;
  private String method;
  private String target;

  FormInfo(FrameInfo frame, String action,
				     String method, String target) {
    this.frame = frame;
    this.action = action;
    this.method = method;
    this.target = target;
  }

  void add(FormEntry entry) {
    entries.addElement(entry);
  }

  void submitForm() {
    int count = entries.size();
    String data = "";
    // Only a case-insensitive "POST" posts; any other method, including null, is sent as GET.
    boolean post = "POST".equalsIgnoreCase(method);
    for(int i = 0; i < count; i++) {
		FormEntry entry = (FormEntry)entries.elementAt(i);
		int vcount = entry.getNumValues();
		for(int v = 0; v < vcount; v++) {
			if(entry.getName(v) != null && entry.getValue(v) != null) {
				// Pairs are joined with '&'; for example, pairs a=1 and b="x y" give "a=1&b=x+y".
				if(data.length() > 0) data += '&';
				data += (URLEncoder.encode(entry.getName(v))+
							 "=" + URLEncoder.encode(entry.getValue(v)));
			}
		}
    }
    String href = action;
    // For GET the data moves into the query after '?', and the link events carry null as form
    // data.
    if(!post) {
		href = href + "?" + data;
		data = null;
    }
    // link event types 3, 1 and 4 are sent in this order
    frame.sendLinkEvent(3,
						href, target, data, null);
    frame.sendLinkEvent(1,
						href, target, data, null);
    frame.sendLinkEvent(4,
						href, target, data, null);
  }

  void reset() {
    int count = entries.size();
    for(int i = 0; i < count; i++) {
		((FormEntry)entries.elementAt(i)).reset();
    }
  }

  CheckboxGroup getRadioGroup(String name) {
    // The first call for a name creates the group, and later calls return that same group.
    CheckboxGroup check = (CheckboxGroup)groups.get(name);
    if(check == null) {
		check = new CheckboxGroup();
		groups.put(name, check);
    }
    return(check);
  }
}
