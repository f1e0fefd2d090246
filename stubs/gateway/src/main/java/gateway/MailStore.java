/*
 * Stand-in for the mail gateway server (not part of the suite): the mailboxes it serves, kept in
 * memory and seeded from a plain text file at start. See Gateway for the protocol side.
 *
 * Data file (UTF-8; '#' lines and blank lines between entries are skipped):
 *
 *   account <user> <password> [custom]   starts an account; <user> is what the client signs in
 *                                    with (for Gmail the whole address, e.g. alice@gmail.com);
 *                                    custom: on a mail server of its own, it signs in only once a
 *                                    service (see below) serves the domain of its address
 *   folder <name> [<type>]           starts a folder of the account; type is one of inbox, outbox,
 *                                    spam, sent, draft, trash, saved, other (default: the name in
 *                                    lower case when it is one of those, else other)
 *   message [seen]                   starts a message of the folder; header lines follow
 *   From: Name <address>             (From, To, Cc, Date, Subject), then one blank line, then the
 *   ...                              body, ended by a line holding only "."
 *   profile <category> <entry> <value...>   a profile setting of the account (e.g. term status);
 *                                    before the first 'account' line: the provider's own settings,
 *                                    answered to requests made without an account
 *   upgrade <version> <url>          the newest client version the server offers (any account)
 *   service <domain> <name> <type> [<incoming server>]   the provider that serves addresses of
 *                                    the domain (type pop3 or imap), as the find-service query
 *                                    answers it; a provider-create request adds one
 *
 * Messages are numbered 1, 2, ... in file order over the whole file; a folder lists them newest
 * first (by Date "yyyy-MM-dd HH:mm", then by number).
 */
package gateway;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MailStore {

    static final String[] FOLDER_TYPES = { "inbox", "outbox", "spam", "sent", "draft", "trash", "saved", "other" };

    static final class Message {
        int id;
        boolean seen;
        String fromName = "", fromAddress = "", date = "", subject = "", body = "";
        List<String[]> to = new ArrayList<String[]>();
        List<String[]> cc = new ArrayList<String[]>();

        byte[] bodyBytes() {
            return body.getBytes(StandardCharsets.UTF_8);
        }
    }

    static final class Folder {
        String name, type;
        final List<Message> messages = new ArrayList<Message>();

        /** The messages newest first. */
        List<Message> newestFirst() {
            List<Message> list = new ArrayList<Message>(messages);
            Collections.sort(list, new Comparator<Message>() {
                public int compare(Message a, Message b) {
                    int c = b.date.compareTo(a.date);
                    return c != 0 ? c : b.id - a.id;
                }
            });
            return list;
        }

        int unread() {
            int n = 0;
            for (Message m : messages) if (!m.seen) n++;
            return n;
        }
    }

    static final class Account {
        String user, password;
        /** On a server of its own: it signs in only once a service serves its domain. */
        boolean custom;
        final Map<String, Folder> folders = new LinkedHashMap<String, Folder>();
        /** category -> entry -> value */
        final Map<String, Map<String, String>> profile = new LinkedHashMap<String, Map<String, String>>();

        Folder folder(String name) {
            for (Folder f : folders.values()) if (f.name.equalsIgnoreCase(name)) return f;
            return null;
        }

        Message message(int id) {
            for (Folder f : folders.values()) for (Message m : f.messages) if (m.id == id) return m;
            return null;
        }

        synchronized void setProfile(String category, String entry, String value) {
            Map<String, String> c = profile.get(category);
            if (c == null) profile.put(category, c = new LinkedHashMap<String, String>());
            c.put(entry, value);
        }
    }

    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Profile settings answered to requests made without an account (before 'account' lines). */
    final Account provider = new Account();
    String upgradeVersion = "", upgradeUrl = "";
    /** domain -> {service name, incoming server, security, auth scheme, outgoing server, security, auth scheme, type} */
    final Map<String, String[]> services = new LinkedHashMap<String, String[]>();

    static MailStore load(String path) throws IOException {
        MailStore store = new MailStore();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            Account account = null;
            Folder folder = null;
            int nextId = 1;
            String line;
            int lineNo = 0;
            while ((line = in.readLine()) != null) {
                lineNo++;
                String t = line.trim();
                if (t.length() == 0 || t.startsWith("#")) continue;
                String[] w = t.split("\\s+", 4);
                if (w[0].equals("account") && w.length >= 3) {
                    account = new Account();
                    account.user = w[1];
                    account.password = w[2];
                    account.custom = w.length >= 4 && w[3].equals("custom");
                    store.accounts.put(account.user.toLowerCase(), account);
                    folder = null;
                } else if (w[0].equals("upgrade") && w.length >= 3) {
                    store.upgradeVersion = w[1];
                    store.upgradeUrl = w[2];
                } else if (w[0].equals("service") && w.length >= 4) {
                    String[] rest = w[3].split("\\s+");
                    store.services.put(w[1].toLowerCase(), new String[] { w[2], rest.length > 1 ? rest[1] : "", "", "", "", "", "", rest[0] });
                } else if (w[0].equals("profile") && w.length >= 4 && account == null) {
                    store.provider.setProfile(w[1], w[2], w[3]);
                } else if (account == null) {
                    throw new IOException(path + ":" + lineNo + ": 'account' expected");
                } else if (w[0].equals("folder") && w.length >= 2) {
                    folder = new Folder();
                    folder.name = w[1];
                    String type = w.length >= 3 ? w[2] : w[1].toLowerCase();
                    folder.type = indexOf(FOLDER_TYPES, type) >= 0 ? type : "other";
                    account.folders.put(folder.name, folder);
                } else if (w[0].equals("profile") && w.length >= 4) {
                    account.setProfile(w[1], w[2], w[3]);
                } else if (w[0].equals("message") && folder != null) {
                    Message m = new Message();
                    m.id = nextId++;
                    m.seen = w.length >= 2 && w[1].equals("seen");
                    while ((line = in.readLine()) != null && line.trim().length() > 0) {
                        lineNo++;
                        int colon = line.indexOf(':');
                        if (colon < 0) continue;
                        String name = line.substring(0, colon).trim().toLowerCase(), value = line.substring(colon + 1).trim();
                        if (name.equals("from")) {
                            String[] a = address(value);
                            m.fromName = a[1];
                            m.fromAddress = a[0];
                        } else if (name.equals("to") || name.equals("cc")) {
                            for (String part : value.split(",")) {
                                if (part.trim().length() > 0) (name.equals("to") ? m.to : m.cc).add(address(part.trim()));
                            }
                        } else if (name.equals("date")) {
                            m.date = value;
                        } else if (name.equals("subject")) {
                            m.subject = value;
                        }
                    }
                    StringBuilder body = new StringBuilder();
                    while ((line = in.readLine()) != null && !line.equals(".")) {
                        lineNo++;
                        if (body.length() > 0) body.append('\n');
                        body.append(line);
                    }
                    m.body = body.toString();
                    folder.messages.add(m);
                } else {
                    throw new IOException(path + ":" + lineNo + ": not understood: " + t);
                }
            }
        }
        return store;
    }

    Account account(String user) {
        return user == null ? null : accounts.get(user.toLowerCase());
    }

    /** {address, name} of "Name <address>" or of a bare address. */
    static String[] address(String s) {
        int lt = s.indexOf('<'), gt = s.indexOf('>');
        if (lt >= 0 && gt > lt) {
            String name = s.substring(0, lt).trim();
            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) name = name.substring(1, name.length() - 1);
            return new String[] { s.substring(lt + 1, gt).trim(), name };
        }
        return new String[] { s.trim(), "" };
    }

    static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++) if (a[i].equals(s)) return i;
        return -1;
    }
}
