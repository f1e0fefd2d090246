/*
 * Stand-in for the phone's PIM API (JSR-75, javax.microedition.pim), which MicroEmulator does not
 * have. See PIM for where the contacts come from.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The stored contacts, loaded on first use from the file named by the system property
 * "pim.contacts" and written back there on every commit. Line format (UTF-8):
 * name TAB e-mail TAB telephone; the e-mail and telephone may be left out or empty; empty lines
 * and lines starting with '#' are skipped.
 */
final class ContactFile {

    /** System property naming the contacts file. */
    static final String PROPERTY = "pim.contacts";

    // each record: field (Integer) -> Vector of values (String or String[])
    private static Vector records;

    private ContactFile() {
    }

    static synchronized Vector records() throws PIMException {
        if (records == null) {
            records = load(System.getProperty(PROPERTY));
        }
        Vector copy = new Vector(records.size());
        for (int i = 0; i < records.size(); i++) {
            copy.addElement(records.elementAt(i));
        }
        return copy;
    }

    static synchronized void commit(FileContact contact) throws PIMException {
        records();
        Hashtable record = new Hashtable();
        for (java.util.Enumeration e = contact.values.keys(); e.hasMoreElements();) {
            Object field = e.nextElement();
            record.put(field, FileContact.copy((Vector) contact.values.get(field)));
        }
        int at = contact.record == null ? -1 : records.indexOf(contact.record);
        if (at >= 0) {
            records.setElementAt(record, at);
        } else {
            records.addElement(record);
        }
        contact.record = record;
        save(System.getProperty(PROPERTY));
    }

    private static Vector load(String path) throws PIMException {
        Vector result = new Vector();
        if (path == null || path.length() == 0) {
            return result;
        }
        java.io.File file = new java.io.File(path);
        if (!file.exists()) {
            return result;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] parts = splitTabs(line);
                Hashtable record = new Hashtable();
                put(record, Contact.FORMATTED_NAME, parts[0]);
                put(record, Contact.EMAIL, parts[1]);
                put(record, Contact.TEL, parts[2]);
                result.addElement(record);
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + path + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return result;
    }

    private static void save(String path) throws PIMException {
        if (path == null || path.length() == 0) {
            return;
        }
        Writer out = null;
        try {
            out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
            for (int i = 0; i < records.size(); i++) {
                Hashtable record = (Hashtable) records.elementAt(i);
                // Only the name, the first e-mail and the first telephone number are written, and
                // a structured NAME is read back as FORMATTED_NAME on the next load; a real JSR-75
                // list keeps every value and field of a committed contact.
                out.write(clean(name(record)) + "\t" + clean(first(record, Contact.EMAIL)) + "\t"
                        + clean(first(record, Contact.TEL)) + "\n");
            }
        } catch (IOException e) {
            throw new PIMException("cannot write " + path + ": " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static String[] splitTabs(String line) {
        String[] parts = { "", "", "" };
        int start = 0;
        for (int i = 0; i < parts.length; i++) {
            int tab = line.indexOf('\t', start);
            if (tab < 0 || i == parts.length - 1) {
                parts[i] = line.substring(start).trim();
                break;
            }
            parts[i] = line.substring(start, tab).trim();
            start = tab + 1;
        }
        return parts;
    }

    private static void put(Hashtable record, int field, String value) {
        if (value.length() > 0) {
            Vector v = new Vector(1);
            v.addElement(value);
            record.put(new Integer(field), v);
        }
    }

    private static String first(Hashtable record, int field) {
        Vector v = (Vector) record.get(new Integer(field));
        if (v == null || v.isEmpty() || !(v.elementAt(0) instanceof String)) {
            return "";
        }
        return (String) v.elementAt(0);
    }

    /** The formatted name, else the parts of the structured name joined by spaces. */
    private static String name(Hashtable record) {
        String name = first(record, Contact.FORMATTED_NAME);
        if (name.length() > 0) {
            return name;
        }
        Vector v = (Vector) record.get(new Integer(Contact.NAME));
        StringBuffer sb = new StringBuffer();
        if (v != null && !v.isEmpty()) {
            String[] parts = (String[]) v.elementAt(0);
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null && parts[i].length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(' ');
                    }
                    sb.append(parts[i]);
                }
            }
        }
        return sb.toString();
    }

    private static String clean(String s) {
        return s == null ? "" : s.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }
}
