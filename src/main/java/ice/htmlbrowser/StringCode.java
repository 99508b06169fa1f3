package ice.htmlbrowser;

/**
 * An immutable pair of a string key and its numeric code, such as a tag name and its tag id.
 */
final class StringCode {

    /**
     * Both fields are final and the key is a String, so a pair never changes once built.
     */
    final String key;

    final int code;

    StringCode(String key, int code) {
        this.key = key;
        this.code = code;
    }
}
