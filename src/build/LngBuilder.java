import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds /email.lng from one text file per locale ("id=text" lines in id order; "\n" stands for a
 * line break and "\\" for a backslash).
 * Usage: java LngBuilder.java <lng-dir> <out-file>
 * <p>
 * Layout, as Localizer.loadStrings reads it (big-endian, all offsets from the start of the file):
 * u1 version; s1 blocks per locale (1); s1 locale count; s4[locales] locale offsets. At a locale
 * offset: s4 block offset. At the block: s1 slot count (0); s4 strings offset. At the strings:
 * s2 count, then each string as DataOutput.writeUTF.
 */
public class LngBuilder {
    /** Locale order of Localizer.localeCodes. */
    static final String[] LOCALES = {"en_US", "fr_CA"};

    public static void main(String[] args) throws IOException {
        List<List<String>> locales = new ArrayList<>();
        for (String locale : LOCALES) {
            locales.add(read(Path.of(args[0], locale + ".txt")));
        }
        // The header is three single bytes (version, blocks per locale, locale count) plus one
        // 4-byte offset per locale. With the two locales it is 3 + 8 = 11 bytes.
        int headerSize = 3 + 4 * LOCALES.length;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] localeOffsets = new int[LOCALES.length];
        for (int i = 0; i < LOCALES.length; i++) {
            // Offsets count from the start of the file, so each locale starts after the header
            // plus whatever the body holds so far. The first locale starts at 11.
            int at = headerSize + body.size();
            localeOffsets[i] = at;
            DataOutputStream out = new DataOutputStream(body);
            // The block starts right after this 4-byte block offset.
            out.writeInt(at + 4);          // block offset
            out.writeByte(0);              // slot count
            // The strings follow the 1-byte slot count and this 4-byte offset, at at + 9. For the
            // first locale, the block is at 15 and the strings are at 20.
            out.writeInt(at + 4 + 1 + 4);  // strings offset
            out.writeShort(locales.get(i).size());
            for (String text : locales.get(i)) {
                // writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form
                // exceeds 65535 bytes.
                out.writeUTF(text);
            }
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // Version 1, then one block per locale.
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(LOCALES.length);
        for (int offset : localeOffsets) {
            out.writeInt(offset);
        }
        // The header goes first because every offset in the body was computed with the header in
        // front of it.
        body.writeTo(out);
        Path target = Path.of(args[1]);
        // A bare file name has no parent directory to create.
        if (target.getParent() != null) {
            Files.createDirectories(target.getParent());
        }
        Files.write(target, file.toByteArray());
    }

    static List<String> read(Path path) throws IOException {
        List<String> strings = new ArrayList<>();
        for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
            // Empty lines are skipped and use up no id.
            if (line.isEmpty()) {
                continue;
            }
            int eq = line.indexOf('=');
            // Ids must run 0, 1, 2 ... with no gaps. An id that is not a number throws
            // NumberFormatException.
            if (eq < 0 || Integer.parseInt(line.substring(0, eq)) != strings.size()) {
                throw new IOException(path + ": expected id " + strings.size() + " in: " + line);
            }
            strings.add(unescape(line.substring(eq + 1)));
        }
        return strings;
    }

    static String unescape(String text) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A lone backslash at the end stays as it is. Any escaped character other than n
            // stands for itself, so "\=" gives "=".
            if (c == '\\' && i + 1 < text.length()) {
                c = text.charAt(++i);
                b.append(c == 'n' ? '\n' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
