package ice.htmlbrowser;

import java.io.IOException;

/**
 * Thrown by BrowserURLLoader when a server asks for authorization (HTTP 401) and no name and
 * password are given. The message is HTML, which ProcessURL appends to the page as it is.
 */
class BrowserAuthException extends IOException {

	BrowserAuthException(String htmlMessage) {
		// The HTML text is kept as the exception message.
		super(htmlMessage);
	}
}
