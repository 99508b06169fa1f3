package ice.protocols.jam;

/**
 * Class for decoding the jam url.  Replaces + with a blank
 * and %xx sequences with the character they stand for.
 */
class JamURLDecoder {

    /**
     * Decode the URL.  Replace + with blank and %xx forms
     * with a character.
     * @param url the url to decode
     * @return the decoded url
     */
    public static String decode(String url) {
        String result;
        int code;
        int index;
        int from;
        char c;
        result = url;
        // handle "+"

        index = -1;
        // '+' is replaced before '%' sequences are decoded, so an encoded "%2B" survives as a
        // literal '+'.
        while ((index = result.indexOf('+')) >= 0) {
            result = new StringBuffer(result.substring(0, index))
                                 .append(" ")
                                 .append(result.substring(index + 1))
                                 .toString();
        }
        // deal w/ %xx

        index = -1;
        from = 0;
        while ((index = result.indexOf('%', from)) >= 0) {
            // A '%' with fewer than two characters after it cannot be decoded; "ab%2" throws
            // rather than being passed through.
            if (index + 3 > result.length())
                throw new NumberFormatException(result);
            // Two hex digits become one char, e.g. "%2F" gives '/'; non-hex digits such as "%zz"
            // throw NumberFormatException.
            code = Integer.parseInt(result.substring(index + 1, index + 3), 16);
            c = (char)code;
            result = new StringBuffer(result.substring(0, index))
                                 .append(c)
                                 .append(result.substring(index + 3))
                                 .toString();
            // continue after the decoded character so it is not decoded again
            from = index + 1;
        }
        return result;

    }

}
