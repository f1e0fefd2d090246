/*
 * Ordered list with a cursor (current), working in one of two modes fixed at construction. In mode
 * 0 the items are Mailbox entries, also indexed by label in a Hashtable. In mode 1 the items are
 * folder lists, and the ids vector holds their keys at matching positions. Methods meant for the
 * other mode return null or do nothing. A static alias table, filled by setAlias, gives putList a
 * fallback value for names. All instance methods are synchronized on the list.
 */
package emailapp.mailbox;

import emailapp.lang.Localizer;
import emailapp.syncml2.Config;
import emailapp.util.MailTextUtils;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageList {

    /**
     * addEntry compares the lower-cased label with the first name to spot the inbox.
     */
    private static String[] inboxNames = Config.folderNames;
    private Vector items;
    private Hashtable index;
    private Object current;
    /**
     * Set once the inbox has been placed at the front; it changes where disabled entries and
     * duplicates go.
     */
    private boolean initialized = false;
    public boolean changed;
    /**
     * Used only in mode 1; ids at position i is the key of the item at position i.
     */
    private Vector ids;
    private int mode;
    private static Hashtable aliases;

    /**
     * Static initializers run in textual order, so FIELD_NAME is 0, FIELD_VALUE 1 (the counter was
     * already bumped) and FIELD_COUNT 2 (pre-increment).
     */
    private static int nextIndex = 0;
    public static final int FIELD_NAME = nextIndex++;
    public static final int FIELD_VALUE = nextIndex;
    public static final int FIELD_COUNT = ++nextIndex;

    private static int pairCounter = 0;
    /**
     * KEY_INDEX is 0 and VALUE_INDEX is 1, which leaves pairCounter at 2; getVisibleEntries uses
     * that as the pair length.
     */
    public static final int KEY_INDEX = pairCounter++;
    public static final int VALUE_INDEX = pairCounter++;

    public MessageList(boolean idMode) {
        items = new Vector(1);
        index = new Hashtable(1);
        current = null;
        changed = false;
        if (idMode) {
            ids = new Vector(1);
            mode = 1;
        } else {
            mode = 0;
        }
    }

    /**
     * Entries with flags 4 are refused, as is any call in mode 1.
     */
    public final synchronized Mailbox addEntry(Mailbox entry) {
        if (mode == 1) {
            return null;
        }
        if (entry.flags == 4) {
            return null;
        }
        if (!initialized) {
            // The inbox, matched by name or by label "0", goes to the front and becomes current.
            if (entry.label.toLowerCase().equals(inboxNames[0])
                    || entry.label.equals(new String("0"))) {
                entry.dirty = true;
                items.insertElementAt(entry, 0);
                current = items.elementAt(0);
                initialized = true;
            } else if (!entry.enabled) {
                // Before initialization, a disabled entry is placed at position 1, or at the end of
                // a list with fewer items, so the list is never left empty.
                entry.loaded = true;
                items.insertElementAt(entry, Math.min(1, items.size()));
            } else {
                // An enabled entry whose label is already indexed is refused.
                if (index.get(entry.label) != null) {
                    return null;
                }
                items.addElement(entry);
            }
        } else if (!entry.enabled) {
            // After initialization, disabled entries go right after the inbox.
            if (items.size() > 0) {
                entry.loaded = true;
                items.insertElementAt(entry, 1);
            }
        } else {
            Mailbox existing = (Mailbox) index.get(entry.label);
            if (existing != null) {
                return null;
            }
            items.addElement(entry);
        }
        // A later entry with the same label replaces the earlier one in the index.
        index.put(entry.label, entry);
        if (current == null) {
            current = items.lastElement();
        }
        // Returns the last element, which is the new entry only when it was appended.
        return (Mailbox) items.lastElement();
    }

    /**
     * Replaces, in place, the entry indexed under the same label, and keeps the cursor on that
     * slot if it was current. Returns null when the label is unknown.
     */
    public final synchronized Mailbox updateEntry(Mailbox entry) {
        if (mode == 1) {
            return null;
        }
        Mailbox existing = (Mailbox) index.get(entry.label);
        if (existing == null) {
            return null;
        }
        int pos = items.indexOf(existing);
        if (pos <= -1) {
            return null;
        }
        boolean wasCurrent = current == items.elementAt(pos);
        items.setElementAt(entry, pos);
        if (wasCurrent) {
            current = items.elementAt(pos);
        }
        index.remove(entry.label);
        index.put(entry.label, entry);
        if (current == null) {
            current = items.lastElement();
        }
        return entry;
    }

    /**
     * Mode 1 only. A String[][] is rebuilt into [name, value] pairs; a Vector is stored as is; any
     * other type is ignored. A known key replaces its list in place, and a new key is appended.
     */
    public final synchronized void putList(String key, Object value) {
        if (mode == 0) {
            return;
        }
        int i = ids.indexOf(key);
        Object list = null;
        if (value instanceof String[][]) {
            Vector entries = new Vector();
            if (value != null) {
                String[][] rows = (String[][]) value;
                Vector seen = new Vector();
                for (int j = 0; j < rows.length; j++) {
                    String name = rows[j][FIELD_NAME];
                    // Empty names and repeated names are dropped, and a missing value falls back
                    // to the alias. For example, {{"a",""},{"a","x"},{"b","y"}} becomes {{"a",
                    // getAlias("a")},{"b","y"}}.
                    if (!MailTextUtils.isNullOrEmpty(name) && !seen.contains(name)) {
                        seen.addElement(name);
                        String alias = rows[j][FIELD_VALUE];
                        if (MailTextUtils.isNullOrEmpty(alias)) {
                            alias = getAlias(name);
                        }
                        String[] pair = new String[FIELD_COUNT];
                        pair[FIELD_NAME] = name;
                        pair[FIELD_VALUE] = alias;
                        entries.addElement(pair);
                    }
                }
            }
            String[][] pairs = new String[entries.size()][];
            for (int j = 0; j < entries.size(); j++) {
                pairs[j] = (String[]) entries.elementAt(j);
            }
            list = pairs;
        } else if (value instanceof Vector) {
            list = value;
        } else {
            return;
        }
        if (i == -1) {
            items.addElement(list);
            ids.addElement(key);
        } else {
            items.setElementAt(list, i);
        }
        if (current == null) {
            current = items.lastElement();
        }
    }

    /**
     * An alias equal to its key is stored as the default string 153, and null is stored as "". A
     * stored alias is replaced only while it is the default, so the first non-default alias stays.
     * For example, ("k","k") stores the default, ("k","K") then replaces it, and a later ("k","Z")
     * is ignored.
     */
    public static void setAlias(String key, String alias) {
        if (MailTextUtils.isNullOrEmpty(key)) {
            return;
        }
        if (aliases == null) {
            aliases = new Hashtable(50);
        }
        String defaultAlias = Localizer.getString(153);
        String stored = alias == null ? "" : alias;
        if (stored.equals(key)) {
            stored = defaultAlias;
        }
        Object existing = aliases.get(key);
        if (existing == null) {
            aliases.put(key, stored);
        } else if (((String) existing).equals(defaultAlias)) {
            aliases.put(key, stored);
        }
    }

    /**
     * Returns the default before any alias is set or for an empty key; once the table exists, an
     * unknown key gives null.
     */
    public static String getAlias(String key) {
        if (aliases == null || MailTextUtils.isNullOrEmpty(key)) {
            return Localizer.getString(153);
        }
        return (String) aliases.get(key);
    }

    /**
     * Before and after the move, the record table of the affected mailbox is moved to the front. A
     * negative delta counts back from the end: with 5 items, position 1 and delta -1, delta
     * becomes 4 and (1+4)%5 selects item 0.
     */
    public final synchronized void moveCursor(int delta) {
        if (current != null) {
            RecordTable table;
            Mailbox first;
            if (items.size() > 0 && items.elementAt(0) instanceof Mailbox
                    && (first = getFirstEntry()) != null
                    && (table = first.getCurrent()) != null) {
                RecordTable.moveToFront(table);
            }
            int pos = items.indexOf(current);
            if (delta < 0) {
                delta = items.size() + delta;
            }
            current = items.elementAt((pos + delta) % items.size());
            RecordTable page;
            if (current instanceof Mailbox
                    && (page = ((Mailbox) current).getCurrent()) != null) {
                RecordTable.moveToFront(page);
            }
        }
    }

    public final synchronized Mailbox getFirstEntry() {
        return (Mailbox) items.elementAt(0);
    }

    public final synchronized Mailbox getCurrent() {
        return (Mailbox) current;
    }

    /** Makes the entry current; an entry not in the list is added first. */
    public final synchronized void setMailbox(Mailbox entry) {
        if (entry != null && !items.contains(entry)) {
            addEntry(entry);
        }
        // addEntry can refuse the entry (flags 4, duplicate label, mode 1), so membership is
        // checked again and the cursor stays put in that case.
        if (entry != null && items.contains(entry)) {
            current = entry;
        }
    }

    public final synchronized Object getSelected() {
        return current;
    }

    /**
     * Matches folderName in mode 0 and ids in mode 1. An unmatched key falls back to the current
     * index, so getByKey then returns the current mailbox.
     */
    public final synchronized int indexOfKey(String key) {
        if (mode == 0) {
            for (int i = 0; i < items.size(); i++) {
                if (key.compareTo(((Mailbox) items.elementAt(i)).folderName) == 0) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                if (key.compareTo((String) ids.elementAt(i)) == 0) {
                    return i;
                }
            }
        }
        return getCurrentIndex();
    }

    public final synchronized Mailbox getByKey(String key) {
        return (Mailbox) items.elementAt(indexOfKey(key));
    }

    public final synchronized Mailbox findEntry(String name) {
        Mailbox result = null;
        if (name != null) {
            for (int i = 0; i < items.size(); i++) {
                Mailbox entry = (Mailbox) items.elementAt(i);
                if (name.equals(entry.label)) {
                    result = entry;
                    break;
                }
            }
        }
        return result;
    }

    public final synchronized int getCurrentIndex() {
        if (items == null) {
            return -1;
        }
        return items.indexOf(current);
    }

    /**
     * Builds [display name, key] pairs for every item except the current one. onlyReplies keeps
     * answered mailboxes, and onlyInbox drops flags 4 and -23.
     */
    public final synchronized Vector getVisibleEntries(boolean skipFirst, boolean onlyInbox,
            boolean onlyReplies) {
        Vector result = new Vector();
        if (items == null) {
            return result;
        }
        Object cur = current;
        for (int i = 0; i < items.size(); i++) {
            // In id mode the items are keyed lists, which the folder filters do not apply to.
            Object item = items.elementAt(i);
            Mailbox mailbox = mode == 0 ? (Mailbox) item : null;
            if (item != null && (mailbox == null || (!onlyReplies || mailbox.answered)
                    && (!onlyInbox || (mailbox.flags != 4 && mailbox.flags != -23)))
                    && cur != item) {
                String key = mode == 0 ? mailbox.folderName : (String) ids.elementAt(i);
                String display = toDisplayName(key);
                String[] pair = new String[pairCounter];
                pair[KEY_INDEX] = display;
                pair[VALUE_INDEX] = key;
                result.addElement(pair);
            }
        }
        return result;
    }

    public final synchronized Mailbox lookup(String key) {
        return (Mailbox) index.get(key);
    }

    /**
     * Returns the first mailbox whose flags equal 3, or null.
     */
    public final synchronized Mailbox findByType(short type) {
        for (int i = 0; i < items.size(); i++) {
            Mailbox mailbox = (Mailbox) items.elementAt(i);
            if (mailbox.flags == 3) {
                return mailbox;
            }
        }
        return null;
    }

    public final synchronized String[] getKeys() {
        String[] result = new String[items.size()];
        if (mode == 0) {
            for (int i = 0; i < result.length; i++) {
                result[i] = ((Mailbox) items.elementAt(i)).folderName;
            }
        } else {
            for (int i = 0; i < result.length; i++) {
                result[i] = (String) ids.elementAt(i);
            }
        }
        return result;
    }

    public final synchronized String[] getDisplayKeys() {
        String[] keys = getKeys();
        for (int i = 0; i < keys.length; i++) {
            keys[i] = toDisplayName(keys[i]);
        }
        return keys;
    }

    /**
     * Maps each server folder name to its localized display name; any other key is returned
     * unchanged.
     */
    private static String toDisplayName(String key) {
        if (key.equals(Localizer.lookupShorts(Localizer.serverDraftIds))) {
            key = Localizer.lookupShorts(Localizer.draftsNameIds);
        } else if (key.equals(Localizer.lookupShorts(Localizer.serverInboxIds))) {
            key = Localizer.lookupShorts(Localizer.inboxNameIds);
        } else if (key.equals(Localizer.lookupShorts(Localizer.serverSentIds))) {
            key = Localizer.lookupShorts(Localizer.sentNameIds);
        } else if (key.equals(Localizer.lookupShorts(Localizer.serverBulkIds))) {
            key = Localizer.lookupShorts(Localizer.spamNameIds);
        } else if (key.equals(Localizer.lookupShorts(Localizer.serverTrashIds))) {
            key = Localizer.lookupShorts(Localizer.trashNameIds);
        }
        return key;
    }

    public final synchronized void selectKey(String key) {
        int i = ids.indexOf(key);
        if (i >= 0 && i < items.size()) {
            current = items.elementAt(i);
        }
    }

    public static String normalizeAddress(String address) {
        int at;
        if (address != null && (at = address.indexOf('@')) > 0) {
            address = address.substring(0, at)
                    + address.substring(at).toLowerCase();
        }
        return address;
    }
}
