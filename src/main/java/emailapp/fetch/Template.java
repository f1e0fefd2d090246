/*
 * Replaces two-character placeholders in a message with positional arguments: "%1" to "%9" pick
 * args 0 to 8, "%a" to "%z" pick args 9 to 34, and "%[" and "%]" pick 35 and 36. "%%" always
 * becomes a single "%". A placeholder with no matching argument is left in the text. toXmlBytes
 * hands an array whose first element is a SyncCommand to SyncCommand.toBytes and returns null for
 * any other array.
 */
package emailapp.fetch;

import emailapp.sync.SyncCommand;

public class Template {

    public static final String EMPTY_STRING = "";

    /**
     * The position of a token in this array is its argument index, so inserting or reordering
     * entries changes which argument every later token reads.
     */
    private static final String[] PLACEHOLDERS = new String[] {
        "%1", "%2", "%3", "%4", "%5", "%6", "%7", "%8", "%9",
        "%a", "%b", "%c", "%d", "%e", "%f", "%g", "%h", "%i",
        "%j", "%k", "%l", "%m", "%n", "%o", "%p", "%q", "%r",
        "%s", "%t", "%u", "%v", "%w", "%x", "%y", "%z",
        "%[", "%]"
    };

    public static byte[] toXmlBytes(Template[] elements, short nameSpace) {
        // Only the first element is checked; the whole array is then cast to SyncCommand[], which
        // needs the array itself to be of that type.
        if (elements[0] instanceof SyncCommand) {
            return SyncCommand.toBytes((SyncCommand[]) elements);
        }
        return null;
    }

    public static String fillTemplate(String message, String[] args) {
        if (args.length <= 0) {
            return message;
        }
        StringBuffer buffer = new StringBuffer();
        int from = 0;
        int tokenStart = message.indexOf('%');
        // A '%' in the last position is copied as plain text.
        if (tokenStart + 2 > message.length()) {
            tokenStart = -1;
        }
        while (tokenStart != -1) {
            buffer.append(message.substring(from, tokenStart));
            String token = message.substring(tokenStart, tokenStart + 2);
            String replacement = null;
            int index = -1;
            if ("%%".equals(token)) {
                replacement = "%";
            } else if ((index = indexOfToken(token, PLACEHOLDERS)) >= 0 && index < args.length) {
                replacement = args[index];
            }
            if (replacement != null) {
                buffer.append(replacement);
                from = tokenStart + 2;
            } else {
                buffer.append('%');
                // Only the '%' is consumed, so the following character is copied as plain text;
                // "a%2b" with one argument stays "a%2b", while "a%1b" with {"X"} gives "aXb".
                from = tokenStart + 1;
            }
            tokenStart = message.indexOf('%', from);
            if (tokenStart + 2 > message.length()) {
                tokenStart = -1;
            }
        }
        // Copies the text after the last replaced token, including a '%' that was dropped from the
        // search for standing last.
        if (from < message.length()) {
            buffer.append(message.substring(from));
        }
        return buffer.toString();
    }

    private static int indexOfToken(String token, String[] tokens) {
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].equals(token)) {
                return i;
            }
        }
        return -1;
    }
}
