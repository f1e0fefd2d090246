package emailapp.codec;

/**
 * Standard Base64 (RFC 2045 alphabet, '=' padding, no line breaks), used for the
 * "user:password" token of the syncml:auth-basic credentials.
 */
public final class Base64Codec {

    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64Codec() {
    }

    public static String encode(byte[] data) {
        // A null array gives the same empty string as an empty one.
        if (data == null) {
            return "";
        }
        // This capacity is the exact output length: 5 bytes give ((5 + 2) / 3) * 4 = 8 characters.
        StringBuffer out = new StringBuffer(((data.length + 2) / 3) * 4);
        int i = 0;
        // whole groups of three bytes give four characters
        while (i + 2 < data.length) {
            // Masking with 0xff turns each signed byte into 0..255, so a negative byte does not
            // fill the high bits.
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8) | (data[i + 2] & 0xff);
            out.append(ALPHABET[(n >> 18) & 0x3f]);
            out.append(ALPHABET[(n >> 12) & 0x3f]);
            out.append(ALPHABET[(n >> 6) & 0x3f]);
            out.append(ALPHABET[n & 0x3f]);
            i += 3;
        }
        // one or two bytes left over are padded with '='
        int rest = data.length - i;
        if (rest == 1) {
            int n = (data[i] & 0xff) << 16;
            out.append(ALPHABET[(n >> 18) & 0x3f]);
            out.append(ALPHABET[(n >> 12) & 0x3f]);
            out.append("==");
        } else if (rest == 2) {
            int n = ((data[i] & 0xff) << 16) | ((data[i + 1] & 0xff) << 8);
            out.append(ALPHABET[(n >> 18) & 0x3f]);
            out.append(ALPHABET[(n >> 12) & 0x3f]);
            out.append(ALPHABET[(n >> 6) & 0x3f]);
            out.append('=');
        }
        return out.toString();
    }
}
