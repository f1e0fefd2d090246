/*
 * Base class for the mail screens: it keeps the current account syncer, a list of display rows and
 * a pending account record, and holds shared logic for subclasses, which supply the abstract
 * actions. onEvent turns a numeric event kind into a request, then either pushes a titled list
 * page or sends the request through the host controller. Account edits must run in order:
 * setFields opens a save, setField changes single values, and saveFields writes the account and
 * closes the save. appendMessage writes a composed message into the draft table of the current
 * syncer and queues a send command for it.
 */
package emailapp.app;

import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.RecordTable;
import emailapp.model.Response;
import emailapp.net.CommandHandler;
import emailapp.net.Job;
import emailapp.net.Session;
import emailapp.sync.DraftSyncer;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public abstract class MailScreen implements ItemCallback, CommandHandler {

    /**
     * Static, so one flag is shared by every screen; isRequestActive reads it.
     */
    protected static boolean active = false;
    /**
     * Each element is a String[7] built by addRow.
     */
    protected Vector rows = new Vector();
    /**
     * Several methods dereference this without a null check (onEvent kind 2, setTitle,
     * appendMessage), so it must be set before they run; setCurrentEntry also keeps it registered
     * in a session slot.
     */
    protected DraftSyncer currentEntry;
    protected UIController host;
    /**
     * The account record being edited, indexed by field number; null means no save is pending, so
     * setField ignores writes and saveFields writes nothing.
     */
    protected String[] fields;
    protected String label;
    /**
     * Record position passed to createAccount on save; -1 whenever no save is pending.
     */
    private int recordIndex = -1;

    public MailScreen(UIController host) {
        this.host = host;
    }

    public abstract void showMessage(String msg);

    public abstract void createCustomService(String address, String email, String incoming, int incomingSecurity,
            int popFlag, String outgoing, int outgoingSecurity, int authFlag, int protocol);

    public abstract void showProgress(String text, int value);

    public abstract void moveMessages(String sourceId, String sourceName, String targetId, String targetName,
            String[] ids, String[] values);

    public abstract void deleteMessages(Mailbox folder, String[] ids, String name,
            String[] values, RecordTable table, boolean all);

    public abstract void switchNotificationsOff(String accountId, String url, String deviceId, int type,
            boolean notify, boolean locked, String address, String field13,
            String user);

    public abstract void confirmNotificationsOff(String accountId, String url, String deviceId,
            int type, boolean locked, String address, String user);

    public abstract void forwardMessage(String[] to, String[] cc, String[] bcc,
            String subject, String body, String folderId, String messageId);

    public abstract void loadPage(boolean older, int index, Mailbox folder,
            String name, String anchorId, String anchorValue, String message);

    public abstract boolean fetchMessage(int offset, int maxSize, Mailbox folder,
            String name, String messageId, String messageValue, Vector parts, boolean first);

    public abstract void setBusy(boolean busy);

    public abstract void requestProviderTerms(int providerId);

    public abstract void sendReplyToSender(String[] to, String[] cc, String[] bcc,
            String subject, String body, String folderId, String messageId);

    public abstract void sendReplyToAll(String[] to, String[] cc, String[] bcc,
            String subject, String body, String folderId, String messageId);

    public abstract void sendMessage(String[] to, String subject, String body, String[] cc,
            String[] bcc);

    public abstract void signIn(int index, String password, String message, boolean lock, String user);

    public abstract void setFlag(Mailbox folder, String messageId, boolean marked);

    public abstract void setNotificationMode(boolean all);

    public abstract void onCommand(Command command, Widget widget, ListScreen list);

    public abstract void onResponse(int code, String text, Response response, Object data, Job job);

    public abstract void setReference(String id);

    public abstract void verify(String message, int providerType);

    public abstract void checkForUpgrade(boolean asked);

    public final boolean isActive() {
        return false;
    }

    public final Command[] getCommands(Widget item, ListScreen list) {
        return new Command[0];
    }

    public final void onSelect(Widget item) {
    }

    /**
     * The event must be an Object[] of length 2: element 0 is the payload (a DraftSyncer for kind
     * 2) and element 1 is an Integer kind. Arrays of any other length are ignored.
     */
    public final void onEvent(Object event) {
        Object[] args = (Object[]) event;
        if (args.length != 2) {
            return;
        }
        int kind = ((Integer) args[1]).intValue();
        Object[] request = null;
        String title = null;
        // The message list opens only while the entry is active, and when either the refresh
        // reports true or the screen state is 278 with saved state 268. It opens in the second
        // mode unless the state is 278. Clearing active makes it open once per activation.
        if (kind == 2) {
            if ((host.refreshMessageList((DraftSyncer) args[0])
                    || (host.getScreenState() == 278 && host.getSavedState() == 268))
                    && currentEntry.active) {
                host.openMessageList(currentEntry, host.getScreenState() != 278);
                currentEntry.active = false;
            }
            return;
        }
        if (kind == 5) {
            host.switchAccountNotificationsOff(null, null, null, -1, false, "", "", "");
            return;
        }
        if (kind == 6) {
            title = Localizer.getString(0);
            request = AppController.buildAccountListRequest();
        } else if (kind == 19) {
            new Thread(new DataLoader(this)).start();
            return;
        } else if (kind == 0 || kind == 12 || kind == 18) {
            if (kind == 12) {
                request = AppController.buildFlaggedRequest("", true);
            } else if (kind == 0) {
                title = Localizer.getString(4);
                request = AppController.buildFlaggedRequest("", false);
            }
        } else if (kind == 1 || kind == 17) {
            if (kind == 1) {
                title = Localizer.getString(Localizer.LABEL_CHECK_MAIL);
            }
            request = AppController.buildMessageListRequest("");
        }
        if (request != null) {
            // A titled request is shown as a page first; an untitled one is sent directly.
            if (!MailTextUtils.isNullOrEmpty(title)) {
                host.pushScreen(emailapp.compose.MailScreen.createListPage(1114672, title, host, request));
                return;
            }
            host.sendRequest(request);
            return;
        }
        // Without this return, kind 18 would fall through to returning to the previous screen.
        if (kind == 18) {
            return;
        }
        // Any kind not handled above, such as 3, goes back to the previous screen for the current
        // entry.
        host.returnToPreviousScreen(currentEntry);
    }

    /**
     * With entryOnly set, only the entry is shut down, and only when exit is also set. Otherwise the
     * entry is always shut down and the controller then shuts down on exit or pauses without it.
     */
    public final void exitOrPause(boolean exit, boolean entryOnly) {
        if (entryOnly) {
            if (exit && currentEntry != null) {
                currentEntry.shutdown(true);
            }
        } else {
            if (currentEntry != null) {
                currentEntry.shutdown(true);
            }
            if (exit) {
                AppController.instance.shutdown();
            } else {
                AppController.instance.pause();
            }
        }
    }

    /**
     * Unlike exitOrPause, this passes false to shutdown.
     */
    public final void stopCurrentEntry() {
        if (currentEntry != null) {
            currentEntry.shutdown(false);
        }
    }

    /**
     * Narrowing keeps only the low 16 bits, so 40000 becomes -25536.
     */
    public static short toShort(int value) {
        return (short) value;
    }

    public final DraftSyncer getCurrentEntry() {
        return currentEntry;
    }

    public static boolean isRequestActive() {
        return active;
    }

    public final void addRow(String id, String title, String subtitle, String icon,
            String badge, String state, String extra) {
        // Column order: 0 id, 1 title, 2 subtitle, 3 icon, 4 badge, 5 state, 6 extra.
        String[] row = new String[7];
        row[0] = id;
        row[1] = title;
        row[2] = subtitle;
        row[3] = icon;
        row[4] = badge;
        row[5] = state;
        row[6] = extra;
        rows.addElement(row);
    }

    /**
     * The page reuses the saved sign-in request (see signInReturnRequest) unless reset is set or
     * none is saved. In those cases a fresh sign-in request is built.
     */
    public final void showSignInError(String title, boolean reset) {
        stopCurrentEntry();

        Object[] args = signInReturnRequest();
        if (reset || args == null) {
            args = AppController.buildSignInRequest();
        }

        host.pushScreen(emailapp.compose.MailScreen.createListPage(1114674, title, host, args));
    }

    /**
     * Must come before setField and saveFields, which do nothing while fields is null.
     */
    public final void setFields(String[] values, int index) {
        fields = values;
        recordIndex = index;
    }

    public final String[] getFields() {
        return fields;
    }

    public final synchronized void setField(int index, String value) {
        // With no save pending (setFields) nothing is set: the account form's own save stores it.
        if (fields == null) {
            return;
        }
        // The password at index 6 goes through encryptPassword with the whole array, and
        // saveFields reads it back with decryptPassword. Other indexes are stored as given, and an
        // index past the array end throws.
        if (index == 6) {
            AccountConfig.encryptPassword(fields, value);
        } else {
            fields[index] = value;
        }
    }

    /**
     * Returns -1 when commit is false or fields is null. Either way fields and recordIndex are
     * cleared, so one setFields call serves exactly one save.
     */
    public final int saveFields(boolean commit) {
        int accountId = -1;
        if (commit && fields != null) {
            // Before the account is written, a non-empty sender (9) and label (12) are also copied
            // onto the live entry.
            if (currentEntry != null) {
                if (!MailTextUtils.isNullOrEmpty(fields[9])) {
                    currentEntry.senderAddress = fields[9];
                }
                if (!MailTextUtils.isNullOrEmpty(fields[12])) {
                    currentEntry.label = fields[12];
                }
            }
            // fields must hold at least 36 entries. Field 0 falls back to -1 when it is not a
            // number, and fields 7 and 35 count as true only when equal to "1". The returned id
            // keys all the field writes that follow.
            accountId = AccountConfig.createAccount(
                    AccountConfig.parseIntOrDefault(fields[0], -1),
                    fields[4],
                    fields[5],
                    AccountConfig.decryptPassword(fields),
                    fields[7].equals("1"),
                    fields[9],
                    fields[12],
                    recordIndex,
                    fields[10],
                    fields[19],
                    fields[20],
                    fields[35].equals("1"));
            // Each value is written under its own field number. Only the last write, field 18 ("1"
            // when the entry is read-only), passes true.
            AccountConfig.setAccountField(accountId, 13, fields[13], false);
            AccountConfig.setAccountField(accountId, 15, fields[15], false);
            AccountConfig.setAccountField(accountId, 16, fields[16], false);
            AccountConfig.setAccountField(accountId, 17, fields[17], false);
            AccountConfig.setAccountField(accountId, 14, fields[14], false);
            AccountConfig.setAccountField(accountId, 29, fields[29], false);
            AccountConfig.setAccountField(accountId, 30, fields[30], false);
            AccountConfig.setAccountField(accountId, 27, fields[27], false);
            AccountConfig.setAccountField(accountId, 28, fields[28], false);
            AccountConfig.setAccountField(accountId, 1, fields[1], false);
            AccountConfig.setAccountField(accountId, 18, currentEntry != null && currentEntry.readOnly ? "1" : "0", true);
        }
        fields = null;
        recordIndex = -1;
        return accountId;
    }

    public final void setTitle(String title) {
        if (!MailTextUtils.isNullOrEmpty(title)) {
            // currentEntry must be non-null whenever title is non-empty.
            currentEntry.displayName = title;
        }
    }

    /**
     * Returns the uid of the stored draft, or "" when there is no draft mailbox, no current table,
     * or the key cannot be added.
     */
    public final String appendMessage(String uid, String[] to, String subject,
            String body, String[] cc, String[] bcc, int composeMode, String[] summary,
            String[] originalTo, String[] originalCc, boolean ext5, boolean forceNow) {
        Mailbox mailbox = currentEntry.getDraftMailbox();
        if (mailbox == null) {
            return "";
        }
        RecordTable table = mailbox.getCurrent();
        if (table == null) {
            return "";
        }
        // An empty uid gets a fresh one from the entry, so a new draft is created instead of one
        // being overwritten.
        if (MailTextUtils.isNullOrEmpty(uid)) {
            uid = currentEntry.nextUid();
        }
        if (!mailbox.changed) {
            mailbox.addFolder(table);
        }
        // A uid already in the table overwrites its row in place; otherwise the row is appended at
        // index size. For example, with 3 rows and a new uid, idx is 3.
        int idx = table.getSize();
        int existing = table.indexOf(uid);
        if (existing > -1) {
            idx = existing;
        } else if (!table.addKey(idx, uid)) {
            return "";
        }
        table.uids[idx] = uid;
        table.values[idx] = "";
        table.messageSubjects[idx] = subject;
        table.fromAddresses[idx] = "";
        table.fromNames[idx] = "";
        table.replyToAddresses[idx] = "";
        table.comments[idx] = "";
        table.toAddresses[idx] = AccountConfig.toVector(to);
        table.toRecipientNames[idx] = new Vector();
        table.toTruncated[idx] = false;
        // Counts come from array lengths, so to and cc must be non-null.
        table.toListSizes[idx] = to.length;
        table.ccAddresses[idx] = AccountConfig.toVector(cc);
        table.ccRecipientNames[idx] = new Vector();
        table.ccTruncated[idx] = false;
        table.ccListSizes[idx] = cc.length;
        table.bccAddresses[idx] = AccountConfig.toVector(bcc);
        table.bccRecipientNames[idx] = new Vector();
        table.readFlags[idx] = false;
        table.headers[idx] = "";
        table.descriptions[idx] = "";
        // A chained assignment, so all three flags become false.
        table.locked[idx] = table.enabled[idx] = table.visible[idx] = false;
        table.ranks[idx] = 0;
        table.weights[idx] = 0;
        table.sendModes[idx] = composeMode;
        // Extended columns are copied only when summary has exactly 8 items. Otherwise they get
        // blanks, with "0" for signatures and owners.
        if (summary != null && summary.length == 8) {
            table.addresses[idx] = summary[0];
            table.sources[idx] = summary[1];
            table.subjects[idx] = summary[2];
            table.dates[idx] = summary[3];
            table.summaries[idx] = summary[4];
            table.contents[idx] = summary[5];
            table.signatureFlags[idx] = summary[6];
            table.readReceiptFlags[idx] = summary[7];
            table.draftToAddresses[idx] = AccountConfig.toVector(originalTo);
            table.draftCcAddresses[idx] = AccountConfig.toVector(originalCc);
        } else {
            table.addresses[idx] = "";
            table.sources[idx] = "";
            table.subjects[idx] = "";
            table.dates[idx] = "";
            table.summaries[idx] = "";
            table.contents[idx] = "";
            table.signatureFlags[idx] = "0";
            table.readReceiptFlags[idx] = "0";
            table.draftToAddresses[idx] = new Vector(0);
            table.draftCcAddresses[idx] = new Vector(0);
        }
        table.entries[idx] = null;
        // Only new rows raise keyCount, so overwriting a draft keeps the count unchanged.
        if (existing <= -1) {
            table.keyCount++;
        }
        // The body's own length is stored as its size, so body must be non-null.
        table.putMessage(uid, body.length(), 0, "", false, 0, body, true, false);
        // Command 12 when ext5 is set, otherwise 18 when forceNow is set, otherwise 0; ext5 wins
        // when both are set.
        int cmd = 0;
        if (ext5) {
            cmd = 12;
        } else if (forceNow) {
            cmd = 18;
        }
        currentEntry.enqueueCommand(cmd, new String[]{uid});
        mailbox.stale = true;
        return uid;
    }

    protected final String buildTitle(String[] row) {
        return buildTitle(row, false);
    }

    protected static String buildTitle(String[] row, boolean requireFullTitle) {
        if (row == null || row.length != 37) {
            return "";
        }
        if (requireFullTitle && !MailTextUtils.isNullOrEmpty(row[27])
                && AccountConfig.isProviderGeneric(Integer.parseInt(row[0]))) {
            return row[27];
        }
        String base = row[5];
        int code = Integer.parseInt(row[0]);
        if (code != 6 && !MailTextUtils.isNullOrEmpty(row[17])) {
            base += row[17];
        }
        return base;
    }

    protected final boolean matchesCode(short id) {
        // Element 0 of a pending request holds its code as a Short.
        Object[] pending = host.getPendingRequest();
        if (pending == null) {
            return false;
        }
        return ((Short) pending[0]).shortValue() == id;
    }

    // Frees the slot of the old entry, then takes the first free slot for the new one.
    protected final void setCurrentEntry(DraftSyncer syncer) {
        if (currentEntry != null) {
            Session session = AppController.sessionManager;
            DraftSyncer old = currentEntry;
            // Only the first slot holding the old entry is cleared.
            for (int i = 0; i < session.slots.length; i++) {
                if (session.slots[i] == old) {
                    session.slots[i] = null;
                    break;
                }
            }
            currentEntry = null;
        }
        Session session = AppController.sessionManager;
        boolean placed = false;
        for (int i = 0; i < session.slots.length; i++) {
            if (session.slots[i] == null) {
                session.slots[i] = syncer;
                placed = true;
                break;
            }
        }
        // With no free slot, currentEntry stays null, because the old entry was already cleared
        // above.
        if (placed) {
            currentEntry = syncer;
        }
    }

    /**
     * Element 6 is returned only when the pending request's code is 4103; otherwise the result is
     * null.
     */
    protected final Object[] signInReturnRequest() {
        Object[] req = host.getPendingRequest();
        if (req != null) {
            int code = ((Short) req[0]).shortValue();
            if (code != 4103) {
                return null;
            }
            return (Object[]) req[6];
        }
        return null;
    }
}
