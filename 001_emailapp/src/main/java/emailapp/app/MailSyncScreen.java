package emailapp.app;

import emailapp.boot.AppController;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.MessageList;
import emailapp.mailbox.RecordTable;
import emailapp.model.Response;
import emailapp.net.Job;
import emailapp.sync.SyncClient;
import emailapp.sync.SyncCommand;
import emailapp.syncml2.Config;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * The mail client the controller creates at init: the protocol driver. Each operation creates or
 * reuses the account's SyncClient and sends its request through the SyncCommand factory that
 * builds it. The request context is the operation's Short code (SyncClient.CODE_n); a new client
 * sends only the codes 14 to 21 until its first reply.
 */
public final class MailSyncScreen extends MailScreen {

    // Context of a sign-in (the first credentialed request, on the account view).
    private static final Short SIGN_IN = SyncClient.CODE_20;
    // Context of a sign-in repeated with a pass code.
    private static final Short VERIFY = SyncClient.CODE_21;

    // Id of the draft a send replaces, set just before the send.
    private String reference = "";

    public MailSyncScreen(UIController host) {
        super(host);
    }

    /** Service name of the provider, the base path of its /email/&lt;name&gt; location. */
    public final String folderLabel(short type, String heading) {
        return AccountConfig.getProviderField(type, (short) 20);
    }

    // -------------------------------------------------------------------------
    // Clients
    // -------------------------------------------------------------------------

    /**
     * Makes a client for an account record (37 fields); the password is the one the token is
     * built from.
     */
    private SyncClient createClient(String[] rec, int index, String password) {
        short type = (short) AccountConfig.parseIntOrDefault(rec[0], -1);
        return new SyncClient(rec[2], rec[10], type, rec[28], buildTitle(rec), rec[10], rec[12],
                rec[9], password, rec[8], rec[15], (short) 3, this, host,
                AccountConfig.isAccountLocked(index), null, AppController.sessionManager);
    }

    /**
     * Makes a client that is not an account's (a provider's, or one for an account id that is not
     * stored); it keeps no drafts.
     */
    private SyncClient createClient(String url, String accountId, short type, String user,
            String address, String deviceId, boolean locked) {
        return new SyncClient(url, accountId, type, user, address, "", "", "", "", deviceId,
                "", (short) 3, this, host, locked, null, AppController.sessionManager);
    }

    /** The current client, made from the selected account when there is none. */
    private SyncClient currentClient() {
        if (currentEntry instanceof SyncClient) {
            return (SyncClient) currentEntry;
        }
        int index = AccountConfig.getSelectedAccountIndex();
        String[] rec = AccountConfig.getAccountRecord(index);
        if (rec == null) {
            return null;
        }
        SyncClient client = createClient(rec, index, AccountConfig.decryptPassword(rec));
        setCurrentEntry(client);
        return client;
    }

    /** The current client when it belongs to the account id, else a new one for it. */
    private SyncClient clientFor(String accountId, String url, String deviceId, int type,
            boolean locked, String address, String user) {
        if (currentEntry instanceof SyncClient && accountId != null
                && accountId.equals(currentEntry.getFolderName())) {
            return (SyncClient) currentEntry;
        }
        return createClient(url, accountId, (short) type, user, address, deviceId, locked);
    }

    private void send(SyncClient client, SyncCommand[] commands, Short context) {
        active = true;
        client.send(commands, context, host);
    }

    private void send(SyncClient client, SyncCommand command, Short context) {
        send(client, new SyncCommand[] { command }, context);
    }

    private void showText(String text) {
        if (!MailTextUtils.isNullOrEmpty(text)) {
            host.showMessage(text, -1, false, false);
        }
    }

    private static String valueOrEmpty(String s) {
        return s == null ? "" : s;
    }

    // -------------------------------------------------------------------------
    // Sign-in, accounts, providers
    // -------------------------------------------------------------------------

    /**
     * Signs in to the account at index with the password: a new client for it (from the fields
     * of a new account when those are set) sends the account view with credentials.
     */
    public final void signIn(int index, String password, String message, boolean lock, String user) {
        String[] rec = fields != null ? fields : AccountConfig.getAccountRecord(index);
        if (rec == null) {
            return;
        }
        showText(message);
        if (currentEntry != null) {
            currentEntry.shutdown(false);
        }
        SyncClient client = createClient(rec, index, password);
        setCurrentEntry(client);
        send(client, SyncCommand.createAccountGet(null, client.listFolders()), SIGN_IN);
    }

    /**
     * Sends the sign-in again on the current client, whose token now carries the pass code.
     */
    public final void verify(String message, int providerType) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        showText(message);
        send(client, SyncCommand.createAccountGet(null, client.listFolders()), VERIFY);
    }

    /**
     * Asks the server for the provider's terms (profile category "term") before the provider is
     * enabled.
     */
    public final void setMode(int providerId) {
        SyncClient client = createClient(AccountConfig.getProviderField(providerId, (short) 1), "",
                (short) providerId, "", "", "", false);
        SyncCommand cmd = SyncCommand.createProfileQuery(null, client.listFolders());
        cmd.settings.setValue((short) 300, false, 0, null);
        send(client, cmd, SyncClient.CODE_14);
    }

    /**
     * Creates a custom POP3/IMAP service for the address typed in the server wizard.
     */
    public final void sendEntry(String address, String email, String incoming, int incomingSecurity,
            int popFlag, String outgoing, int outgoingSecurity, int authFlag, int protocol) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        String mail = MailTextUtils.isNullOrEmpty(address) ? email : address;
        send(client, SyncCommand.createProviderCreate(null, client.listFolders(), valueOrEmpty(mail),
                incoming, Config.securityTypes[incomingSecurity], Config.authSchemes[1], outgoing,
                Config.securityTypes[outgoingSecurity], Config.authSchemes[authFlag == 1 ? 1 : 0],
                Config.protocols[protocol]), SyncClient.CODE_19);
    }

    /**
     * Switches the new-mail notifications of an account off on the server (an account that was
     * removed, renamed, or that the phone does not know).
     */
    public final void startSession(String accountId, String url, String deviceId, int type,
            boolean notify, boolean locked, String address, String field13, String user) {
        if (MailTextUtils.isNullOrEmpty(accountId)) {
            // no account to tell the server about
            return;
        }
        sendNotificationsOff(clientFor(accountId, url, deviceId, type, locked, address, user));
    }

    /**
     * The same notice for an account whose notifications were already off.
     */
    public final void resumeSession(String accountId, String url, String deviceId, int type,
            boolean locked, String address, String user) {
        if (MailTextUtils.isNullOrEmpty(accountId)) {
            // no account to tell the server about
            return;
        }
        sendNotificationsOff(clientFor(accountId, url, deviceId, type, locked, address, user));
    }

    private void sendNotificationsOff(SyncClient client) {
        SyncCommand cmd = SyncCommand.createProfileReplace(null, client.listFolders(), null, null, null, 0);
        cmd.settings.modeValue[0] = Config.modes[1];
        send(client, cmd, SyncClient.CODE_15);
    }

    /**
     * Sets the new-mail notification mode of the current account: all mail, or off.
     */
    public final void setRefreshing(boolean all) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        SyncCommand cmd = SyncCommand.createProfileReplace(null, client.listFolders(), null, null, null, 0);
        cmd.settings.modeValue[0] = all ? Config.modes[0] : Config.modes[1];
        send(client, cmd, SyncClient.CODE_15);
    }

    /**
     * Asks the default provider's server whether a newer version of the client exists.
     */
    public final void showSettings(boolean asked) {
        short provider = AccountConfig.getDefaultProvider();
        SyncClient client = currentEntry instanceof SyncClient ? (SyncClient) currentEntry
                : createClient(AccountConfig.getProviderField(provider, (short) 1), "", provider, "",
                        "", "", false);
        send(client, SyncCommand.createUpgradeQuery(null, client.listFolders()), SyncClient.CODE_16);
    }

    public final void setBusy(boolean busy) {
        active = busy;
    }

    // -------------------------------------------------------------------------
    // Folders and messages
    // -------------------------------------------------------------------------

    /**
     * Gets a page of message headers of the folder; with an anchor message the page is the one
     * next to it, in the given direction.
     */
    public final void loadPage(boolean next, int index, Mailbox folder, String name,
            String anchorId, String anchorValue, String message) {
        SyncClient client = currentClient();
        if (client == null || folder == null) {
            return;
        }
        showText(message);
        SyncCommand cmd = SyncCommand.createMessageGet(null, client.listFolders(), index,
                folder.label, name, anchorId, anchorValue, next);
        cmd.settings.setValue((short) 201, false, next ? 0 : 1, null);
        send(client, cmd, SyncClient.CODE_2);
    }

    /**
     * Gets maxSize bytes of a message from offset. The message comes with the reply, so false
     * is returned: the caller shows a loading page meanwhile.
     */
    public final boolean fetchMessage(int offset, int maxSize, Mailbox folder, String name,
            String messageId, String messageValue, Vector parts, boolean first) {
        SyncClient client = currentClient();
        if (client == null || folder == null) {
            return false;
        }
        SyncCommand cmd = SyncCommand.createMailboxGet(null, client.listFolders(), folder.label,
                messageId, name, messageValue);
        cmd.settings.setValue((short) 109, false, offset, null);
        cmd.settings.setValue((short) 110, false, maxSize, null);
        send(client, cmd, SyncClient.CODE_3);
        return false;
    }

    /** Moves the messages (ids with their values) from one folder to another. */
    public final void moveMessages(String sourceId, String sourceName, String targetId,
            String targetName, String[] ids, String[] values) {
        SyncClient client = currentClient();
        if (client == null || ids == null) {
            return;
        }
        SyncCommand[] cmds = new SyncCommand[ids.length];
        String[] params = client.listFolders();
        for (int i = 0; i < ids.length; i++) {
            cmds[i] = SyncCommand.createMove(null, params, sourceId, sourceName, targetId, targetName,
                    ids[i], values[i]);
        }
        send(client, cmds, SyncClient.CODE_9);
    }

    /** Deletes the messages (ids with their values) of the folder. */
    public final void deleteMessages(Mailbox folder, String[] ids, String name, String[] values,
            RecordTable table, boolean all) {
        SyncClient client = currentClient();
        if (client == null || folder == null || ids == null) {
            return;
        }
        int n = ids.length < values.length ? ids.length : values.length;
        SyncCommand[] cmds = new SyncCommand[n];
        String[] params = client.listFolders();
        for (int i = 0; i < n; i++) {
            cmds[i] = SyncCommand.createDelete(null, params, folder.label, ids[i], name, values[i]);
        }
        send(client, cmds, SyncClient.CODE_6);
    }

    /** Marks the message of the folder read (true) or unread. */
    public final void setFlag(Mailbox folder, String messageId, boolean marked) {
        SyncClient client = currentClient();
        if (client == null || folder == null) {
            return;
        }
        RecordTable table = folder.getCurrent();
        String value = table == null ? "" : table.getValueFor(messageId);
        send(client, SyncCommand.createReplace(null, client.listFolders(), folder.label, messageId, "",
                value, null, new boolean[] { marked }), SyncClient.CODE_11);
    }

    // -------------------------------------------------------------------------
    // Sending
    // -------------------------------------------------------------------------

    /** Remembers the draft that the next send replaces. */
    public final void setReference(String id) {
        reference = valueOrEmpty(id);
    }

    /** Sends a new message. */
    public final void sendMessage(String[] to, String subject, String body, String[] cc, String[] bcc) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        send(client, SyncCommand.createSend(null, client.listFolders(), "", reference, "", "",
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.server), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.CODE_5);
    }

    /** Replies to the sender of a message (LocName Reply). */
    public final void sendReplyAll(String[] to, String[] cc, String[] bcc, String subject,
            String body, String folderId, String messageId) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        String[] ref = original(client, folderId, messageId);
        send(client, SyncCommand.createReplyAll(null, client.listFolders(), ref[0], ref[1], "", ref[2],
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.server), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.CODE_4);
    }

    /** Replies to all recipients of a message (LocName ReplyAll). */
    public final void sendForward(String[] to, String[] cc, String[] bcc, String subject,
            String body, String folderId, String messageId) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        String[] ref = original(client, folderId, messageId);
        send(client, SyncCommand.createReply(null, client.listFolders(), ref[0], ref[1], "", ref[2],
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.server), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.CODE_12);
    }

    /** Forwards a message (LocName Forward). */
    public final void sendReply(String[] to, String[] cc, String[] bcc, String subject,
            String body, String folderId, String messageId) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        String[] ref = original(client, folderId, messageId);
        send(client, SyncCommand.createAccount(null, client.listFolders(), ref[0], ref[1], "", ref[2],
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.server), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.REQUEST);
    }

    /**
     * Folder id, message id and message value of the message a reply or forward refers to; empty
     * ids are taken from the open folder's current row.
     */
    private static String[] original(SyncClient client, String folderId, String messageId) {
        String[] ref = { valueOrEmpty(folderId), valueOrEmpty(messageId), "" };
        MessageList list = client.getCache();
        Mailbox folder = list == null ? null : list.getCurrent();
        RecordTable table = folder == null ? null : folder.getCurrent();
        if (table == null) {
            return ref;
        }
        if (ref[0].length() == 0) {
            ref[0] = valueOrEmpty(folder.label);
        }
        if (ref[1].length() == 0) {
            ref[1] = valueOrEmpty(table.getId(table.currentIndex));
        }
        ref[2] = valueOrEmpty(table.getValueFor(ref[1]));
        return ref;
    }

    // -------------------------------------------------------------------------
    // Progress and replies
    // -------------------------------------------------------------------------

    public final void showMessage(String msg) {
        showText(msg);
    }

    public final void showProgress(String text, int value) {
        showText(text);
        host.showStatus(text, value, null, null);
    }

    public final void onCommand(Command command, Widget widget, ListScreen list) {
    }

    /**
     * A reply of the server (or a transport error) for one of the requests above. Reading the
     * replies is not done yet; the request is only marked as finished.
     */
    public final void onResponse(int code, String text, Response response, Object data, Job job) {
        active = false;
    }
}
