package emailapp.app;

import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.MessageList;
import emailapp.mailbox.MessageMeta;
import emailapp.mailbox.RecordTable;
import emailapp.model.Response;
import emailapp.net.Job;
import emailapp.sync.SyncClient;
import emailapp.sync.SyncCommand;
import emailapp.syncml.SyncMessage;
import emailapp.syncml.TagMatch;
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

    // The page of a folder that the last header list request fills.
    private RecordTable pageTable;
    // Whether that page lies after (older than) the message it was asked next to, or is the newest.
    private boolean pageOlder;
    // The page and message id that the last message request is for.
    private RecordTable bodyTable;
    private String bodyId;
    // The page and the message ids that the last delete or move request takes from it.
    private RecordTable changedTable;
    private String[] changedIds;
    // The folder the last move request puts them in.
    private Mailbox movedTo;

    public MailSyncScreen(UIController host) {
        super(host);
    }

    /** Service name of the provider, the base path of its /email/&lt;name&gt; location. */
    public final String basePathFor(short type, String heading) {
        // Only type decides the result; heading is not read.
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
        // A record whose field 0 is not a number gets type -1.
        short type = (short) AccountConfig.parseIntOrDefault(rec[0], -1);
        // rec[10] is passed twice. buildTitle gives "" unless the record has exactly 37 fields.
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

    /**
     * The current client when it is the selected account's and still runs (one that was shut
     * down, as leaving for the accounts list does, has dropped its working cache), else a new one
     * made from the selected account.
     */
    public final SyncClient currentClient() {
        int index = AccountConfig.getSelectedAccountIndex();
        String[] rec = AccountConfig.getAccountRecord(index);
        // With no stored record, a current client that is still running is reused anyway.
        if (currentEntry instanceof SyncClient && currentEntry.getWorkingCache() != null
                && (rec == null || rec[10].equals(currentEntry.getFolderName()))) {
            return (SyncClient) currentEntry;
        }
        if (rec == null) {
            // null is returned only when there is no record and nothing to reuse.
            return null;
        }
        if (currentEntry != null) {
            // The old entry is shut down before it is replaced; setCurrentEntry then frees its
            // slot.
            currentEntry.shutdown(false);
        }
        SyncClient client = createClient(rec, index, AccountConfig.decryptPassword(rec));
        // When no session slot is free, currentEntry stays null while the new client is still
        // returned, so the next call builds yet another client.
        setCurrentEntry(client);
        return client;
    }

    /** The current client when it belongs to the account id, else a new one for it. */
    private SyncClient clientFor(String accountId, String url, String deviceId, int type,
            boolean locked, String address, String user) {
        // A null accountId never matches, so a new client is made.
        if (currentEntry instanceof SyncClient && accountId != null
                && accountId.equals(currentEntry.getFolderName())) {
            return (SyncClient) currentEntry;
        }
        // A client made here is not set as currentEntry and takes no session slot.
        return createClient(url, accountId, (short) type, user, address, deviceId, locked);
    }

    private void send(SyncClient client, SyncCommand[] commands, Short context) {
        // active is set before every send and cleared at the top of onResponse; setBusy also
        // writes it.
        active = true;
        client.send(commands, context, host);
    }

    private void send(SyncClient client, SyncCommand command, Short context) {
        send(client, new SyncCommand[] { command }, context);
    }

    private void showText(String text) {
        // Null or empty text shows nothing.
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
        // The pending fields of a new account take precedence over the stored record at index.
        String[] rec = fields != null ? fields : AccountConfig.getAccountRecord(index);
        if (rec == null) {
            return;
        }
        showText(message);
        if (currentEntry != null) {
            currentEntry.shutdown(false);
        }
        // A new account's id (the session id of its requests) is the MD5 of user name and
        // provider, as AccountConfig derives it for upgraded records.
        if (rec == fields && MailTextUtils.isNullOrEmpty(rec[10])) {
            rec[10] = AccountConfig.computeMd5(rec[5] + rec[0]);
        }
        SyncClient client = createClient(rec, index, password);
        setCurrentEntry(client);
        // A provider that uses the find service (its column read by isFindServiceUsed) first
        // asks which service serves the address.
        if (AccountConfig.isFindServiceUsed(AccountConfig.parseIntOrDefault(rec[0], -1))) {
            // The reply to this goes to onServiceFound, which then sends the sign-in.
            send(client, SyncCommand.createFindService(null, client.getRequestParams(), buildTitle(rec)), SyncClient.FIND_SERVICE);
            return;
        }
        send(client, SyncCommand.createAccountGet(null, client.getRequestParams()), SIGN_IN);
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
        send(client, SyncCommand.createAccountGet(null, client.getRequestParams()), VERIFY);
    }

    /**
     * Asks the server for the provider's terms (profile category "term") before the provider is
     * enabled.
     */
    public final void requestProviderTerms(int providerId) {
        // Provider field 1 serves as the url, and the account id is empty.
        SyncClient client = createClient(AccountConfig.getProviderField(providerId, (short) 1), "",
                (short) providerId, "", "", "", false);
        SyncCommand cmd = SyncCommand.createProfileQuery(null, client.getRequestParams());
        cmd.settings.setValue((short) 300, false, 0, null);
        send(client, cmd, SyncClient.PROFILE_QUERY);
    }

    /**
     * Creates a custom POP3/IMAP service for the address typed in the server wizard.
     */
    public final void createCustomService(String address, String email, String incoming, int incomingSecurity,
            int popFlag, String outgoing, int outgoingSecurity, int authFlag, int protocol) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        // An empty address falls back to email; if both are empty, "" is sent.
        String mail = MailTextUtils.isNullOrEmpty(address) ? email : address;
        // The two security indexes and protocol index the Config arrays directly, so an
        // out-of-range value throws. authFlag 1 picks scheme 1 and any other value picks scheme 0.
        // Incoming always uses scheme 1.
        send(client, SyncCommand.createProviderCreate(null, client.getRequestParams(), valueOrEmpty(mail),
                incoming, Config.securityTypes[incomingSecurity], Config.authSchemes[1], outgoing,
                Config.securityTypes[outgoingSecurity], Config.authSchemes[authFlag == 1 ? 1 : 0],
                Config.protocols[protocol]), SyncClient.PROVIDER_CREATE);
    }

    /**
     * Switches the new-mail notifications of an account off on the server (an account that was
     * removed, renamed, or that the phone does not know).
     */
    public final void switchNotificationsOff(String accountId, String url, String deviceId, int type,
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
    public final void confirmNotificationsOff(String accountId, String url, String deviceId, int type,
            boolean locked, String address, String user) {
        if (MailTextUtils.isNullOrEmpty(accountId)) {
            // no account to tell the server about
            return;
        }
        sendNotificationsOff(clientFor(accountId, url, deviceId, type, locked, address, user));
    }

    private void sendNotificationsOff(SyncClient client) {
        SyncCommand cmd = SyncCommand.createProfileReplace(null, client.getRequestParams(), null, null, null, 0);
        // Mode 1 is the same value that setNotificationMode(false) sends.
        cmd.settings.modeValue[0] = Config.modes[1];
        send(client, cmd, SyncClient.PROFILE_REPLACE);
    }

    /**
     * Sets the new-mail notification mode of the current account: all mail, or off.
     */
    public final void setNotificationMode(boolean all) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        SyncCommand cmd = SyncCommand.createProfileReplace(null, client.getRequestParams(), null, null, null, 0);
        cmd.settings.modeValue[0] = all ? Config.modes[0] : Config.modes[1];
        send(client, cmd, SyncClient.PROFILE_REPLACE);
    }

    /**
     * Asks the server of the selected account's provider (of the default provider when there is
     * no account) whether a newer version of the client exists.
     */
    public final void checkForUpgrade(boolean asked) {
        int selected = AccountConfig.getSelectedProviderId();
        // A negative selected provider id falls back to the default provider.
        short provider = selected < 0 ? AccountConfig.getDefaultProvider() : (short) selected;
        // Any current SyncClient is reused, whatever its provider or working cache.
        SyncClient client = currentEntry instanceof SyncClient ? (SyncClient) currentEntry
                : createClient(AccountConfig.getProviderField(provider, (short) 1), "", provider, "",
                        "", "", false);
        send(client, SyncCommand.createUpgradeQuery(null, client.getRequestParams()), SyncClient.UPGRADE_QUERY);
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
    public final void loadPage(boolean older, int index, Mailbox folder, String name,
            String anchorId, String anchorValue, String message) {
        SyncClient client = currentClient();
        if (client == null || folder == null) {
            return;
        }
        showText(message);
        // onPage fills whatever page this holds when the reply comes, so a second loadPage before
        // the reply replaces the target.
        pageTable = folder.getCurrent();
        // A request with no anchor counts as older, so the newest page gets an older page linked
        // beyond it.
        pageOlder = older || MailTextUtils.isNullOrEmpty(anchorId);
        SyncCommand cmd = SyncCommand.createHeaderListGet(null, client.getRequestParams(), index,
                folder.label, name, anchorId, anchorValue, older);
        // Setting 201 gets 0 for an older page and 1 otherwise.
        cmd.settings.setValue((short) 201, false, older ? 0 : 1, null);
        send(client, cmd, SyncClient.HEADER_LIST);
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
        // onMessage uses these when the reply arrives, so a later fetch replaces the target.
        bodyTable = folder.getCurrent();
        bodyId = messageId;
        SyncCommand cmd = SyncCommand.createMessageBodyGet(null, client.getRequestParams(), folder.label,
                messageId, name, messageValue);
        cmd.settings.setValue((short) 109, false, offset, null);
        cmd.settings.setValue((short) 110, false, maxSize, null);
        send(client, cmd, SyncClient.MESSAGE_BODY);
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
        String[] params = client.getRequestParams();
        // The changed page is the open folder's current page, not one looked up by sourceId.
        Mailbox folder = client.getCache() == null ? null : client.getCache().getCurrent();
        changedTable = folder == null ? null : folder.getCurrent();
        changedIds = ids;
        movedTo = client.getCache() == null ? null : client.getCache().lookup(targetId);
        for (int i = 0; i < ids.length; i++) {
            // values must hold at least as many items as ids.
            cmds[i] = SyncCommand.createMove(null, params, sourceId, sourceName, targetId, targetName,
                    ids[i], values[i]);
        }
        send(client, cmds, SyncClient.MOVE_MESSAGES);
    }

    /** Deletes the messages (ids with their values) of the folder. */
    public final void deleteMessages(Mailbox folder, String[] ids, String name, String[] values,
            RecordTable table, boolean all) {
        SyncClient client = currentClient();
        if (client == null || folder == null || ids == null) {
            return;
        }
        // Only as many deletes go out as the shorter array allows: 3 ids with 2 values send 2.
        int n = ids.length < values.length ? ids.length : values.length;
        SyncCommand[] cmds = new SyncCommand[n];
        String[] params = client.getRequestParams();
        changedTable = table;
        // changedIds keeps every id, so onRemoved takes all of them off the page.
        changedIds = ids;
        movedTo = null;
        for (int i = 0; i < n; i++) {
            cmds[i] = SyncCommand.createDelete(null, params, folder.label, ids[i], name, values[i]);
        }
        send(client, cmds, SyncClient.DELETE_MESSAGES);
    }

    /** Marks the message of the folder read (true) or unread. */
    public final void setFlag(Mailbox folder, String messageId, boolean marked) {
        SyncClient client = currentClient();
        if (client == null || folder == null) {
            return;
        }
        RecordTable table = folder.getCurrent();
        // Without a current page, an empty value is sent.
        String value = table == null ? "" : table.getValueFor(messageId);
        send(client, SyncCommand.createSeenReplace(null, client.getRequestParams(), folder.label, messageId, "",
                value, null, new boolean[] { marked }), SyncClient.MARK_SEEN);
    }

    // -------------------------------------------------------------------------
    // Sending
    // -------------------------------------------------------------------------

    /** Remembers the draft that the next send replaces. */
    public final void setReference(String id) {
        // null becomes "", so the next send replaces no draft.
        reference = valueOrEmpty(id);
    }

    /** Sends a new message. */
    public final void sendMessage(String[] to, String subject, String body, String[] cc, String[] bcc) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        send(client, SyncCommand.createSend(null, client.getRequestParams(), "", reference, "", "",
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.senderAddress), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.SEND_MESSAGE);
    }

    /** Replies to the sender of a message (LocName Reply). */
    public final void sendReplyToSender(String[] to, String[] cc, String[] bcc, String subject,
            String body, String folderId, String messageId) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        String[] ref = original(client, folderId, messageId);
        send(client, SyncCommand.createReplyToSender(null, client.getRequestParams(), ref[0], ref[1], "", ref[2],
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.senderAddress), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.REPLY_TO_SENDER);
    }

    /** Replies to all recipients of a message (LocName ReplyAll). */
    public final void sendReplyToAll(String[] to, String[] cc, String[] bcc, String subject,
            String body, String folderId, String messageId) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        String[] ref = original(client, folderId, messageId);
        send(client, SyncCommand.createReplyToAll(null, client.getRequestParams(), ref[0], ref[1], "", ref[2],
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.senderAddress), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.REPLY_TO_ALL);
    }

    /** Forwards a message (LocName Forward). */
    public final void forwardMessage(String[] to, String[] cc, String[] bcc, String subject,
            String body, String folderId, String messageId) {
        SyncClient client = currentClient();
        if (client == null) {
            return;
        }
        String[] ref = original(client, folderId, messageId);
        send(client, SyncCommand.createForward(null, client.getRequestParams(), ref[0], ref[1], "", ref[2],
                subject, valueOrEmpty(client.displayName), valueOrEmpty(client.senderAddress), null, to, cc,
                bcc, AccountConfig.getFormattedTimestamp(), body, ""), SyncClient.FORWARD_MESSAGE);
    }

    /**
     * Folder id, message id and message value of the message a reply or forward refers to; empty
     * ids are taken from the open folder's current row.
     */
    private static String[] original(SyncClient client, String folderId, String messageId) {
        // ref always has three elements, so callers can index 0 to 2.
        String[] ref = { valueOrEmpty(folderId), valueOrEmpty(messageId), "" };
        MessageList list = client.getCache();
        Mailbox folder = list == null ? null : list.getCurrent();
        RecordTable table = folder == null ? null : folder.getCurrent();
        if (table == null) {
            return ref;
        }
        // Only ids that are empty are filled from the open folder.
        if (ref[0].length() == 0) {
            ref[0] = valueOrEmpty(folder.label);
        }
        if (ref[1].length() == 0) {
            ref[1] = valueOrEmpty(table.getId(table.currentIndex));
        }
        // The value is looked up even when both ids were given.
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
     * A reply of the server (or a transport error) for one of the requests above. code is 0 for
     * a reply whose overall status was accepted; the command's own Status (200 unless the reply
     * says otherwise) is checked next. Each operation reads its Results from the reply's body.
     */
    public final void onResponse(int code, String text, Response response, Object data, Job job) {
        // active is cleared for every reply, failed or not.
        active = false;
        SyncMessage msg = response instanceof SyncMessage ? (SyncMessage) response : null;
        // A context that is not a Short becomes -1, which matches no branch.
        int context = data instanceof Short ? ((Short) data).shortValue() : -1;
        if (code == 0 && msg != null && job != null && job.templates != null && job.templates.length > 0
                && job.templates[0] instanceof SyncCommand) {
            // A command status other than 200 replaces code. A find-service status of 404
            // therefore leads to the server wizard.
            short status = msg.getValueById(((SyncCommand) job.templates[0]).opType);
            if (status != 200) {
                code = status;
                text = SyncMessage.describeStatus(status);
            }
        }
        try {
            // This is checked before the general failure branch, so a 404 opens the wizard instead
            // of the error page.
            if (context == SyncClient.FIND_SERVICE.shortValue() && code == 404) {
                // no service serves the address: the manual server wizard creates one
                saveFields(false);
                host.openServerWizard();
            } else if (context == SyncClient.PROFILE_REPLACE.shortValue()) {
                // the notification mode (or the notice of a removed account), answered or not, ends
                // as onEvent ends command 15: the screen below its progress page is shown again
                host.returnToPreviousScreen(currentEntry);
            } else if (code != 0 || msg == null) {
                onFailure(context, text);
            } else if (context == SIGN_IN.shortValue() || context == VERIFY.shortValue()) {
                onSignedIn(msg.getSyncBody());
            } else if (context == SyncClient.FIND_SERVICE.shortValue()) {
                onServiceFound(msg.getSyncBody());
            } else if (context == SyncClient.HEADER_LIST.shortValue()) {
                onPage(msg.getSyncBody());
            } else if (context == SyncClient.MESSAGE_BODY.shortValue()) {
                onMessage(msg.getSyncBody());
            } else if (context == SyncClient.PROFILE_QUERY.shortValue()) {
                onTerms(msg.getSyncBody());
            } else if (context == SyncClient.UPGRADE_QUERY.shortValue()) {
                onUpgrade(msg.getSyncBody());
            } else if (isSend(context)) {
                onSent();
            } else if (context == SyncClient.DELETE_MESSAGES.shortValue() || context == SyncClient.MOVE_MESSAGES.shortValue()) {
                onRemoved();
            } else if (context == SyncClient.PROVIDER_CREATE.shortValue()) {
                // the service is set up: back to the sign-in form, where the new account signs in
                host.performAction((short) 257);
            }
        } catch (RuntimeException e) {
            // A RuntimeException from any handler is reported as status 500.
            onFailure(context, SyncMessage.describeStatus((short) 500));
        }
    }

    /**
     * A failed sign-in, page, message or terms request shows its text on the client's error page
     * (a failed sign-in goes back to the request that started it, and a new account is not
     * saved); the other requests run in the background and fail quietly.
     */
    private void onFailure(int context, String text) {
        if (context == SIGN_IN.shortValue() || context == VERIFY.shortValue() || context == SyncClient.FIND_SERVICE.shortValue()) {
            // Dropping the pending fields makes the next sign-in read the stored record.
            saveFields(false);
        }
        // Upgrade queries, read marks and unknown contexts are not listed, so their failures show
        // nothing.
        if (context == SIGN_IN.shortValue() || context == VERIFY.shortValue() || context == SyncClient.FIND_SERVICE.shortValue()
                || context == SyncClient.HEADER_LIST.shortValue() || context == SyncClient.MESSAGE_BODY.shortValue()
                || context == SyncClient.PROFILE_QUERY.shortValue() || isSend(context)
                || context == SyncClient.DELETE_MESSAGES.shortValue() || context == SyncClient.MOVE_MESSAGES.shortValue()
                || context == SyncClient.PROVIDER_CREATE.shortValue()) {
            // Empty text falls back to string 96.
            showSignInError(MailTextUtils.isNullOrEmpty(text) ? Localizer.getString(96) : text, false);
        }
    }

    private static boolean isSend(int context) {
        return context == SyncClient.SEND_MESSAGE.shortValue() || context == SyncClient.REPLY_TO_SENDER.shortValue()
                || context == SyncClient.REPLY_TO_ALL.shortValue() || context == SyncClient.FORWARD_MESSAGE.shortValue();
    }

    /**
     * A message was sent: the draft it was sent from leaves the draft folder, and the open
     * folder is shown again.
     */
    private void onSent() {
        // currentEntry must be non-null here.
        Mailbox drafts = currentEntry.getDraftMailbox();
        if (drafts != null && drafts.getCurrent() != null && drafts.getCurrent().indexOf(reference) >= 0) {
            host.deleteLocalMessages(currentEntry, reference, false);
        }
        // reference is cleared, so a later send replaces no draft.
        reference = "";
        host.sendRequest(AppController.buildMessageListRequest(null));
    }

    /**
     * The messages deleted or moved on the server leave the page they were on; the page shown of
     * the folder they were moved to is fetched again when it is next opened.
     */
    private void onRemoved() {
        // changedIds is set together with changedTable, so it is non-null whenever the table is.
        for (int i = 0; changedTable != null && i < changedIds.length; i++) {
            changedTable.removeMessage(changedIds[i]);
        }
        if (movedTo != null && movedTo.getCurrent() != null && movedTo.getCurrent().isReady()) {
            movedTo.getCurrent().markForRefetch(false, true, false);
        }
        changedTable = null;
        movedTo = null;
        host.sendRequest(AppController.buildMessageListRequest(null));
    }

    /**
     * The find-service answer (&lt;Group&gt;&lt;GroupInformation&gt;&lt;SelectorName&gt;provider
     * &lt;/SelectorName&gt;...): the provider that serves the address becomes the new account's
     * provider name (account field 1), and the account signs in.
     */
    private void onServiceFound(String body) {
        if (fields != null) {
            // The account's provider name becomes the text of SelectorName.
            fields[1] = SyncMessage.getElementText(body, "SelectorName");
        }
        // currentEntry must still be the SyncClient set up by signIn, or the cast throws.
        SyncClient client = (SyncClient) currentEntry;
        send(client, SyncCommand.createAccountGet(null, client.getRequestParams()), SIGN_IN);
    }

    /**
     * The account view after sign-in: a new account is saved with its session, and the folders
     * of the reply (&lt;Mailbox&gt;&lt;MailboxName/&gt;&lt;Properties .../&gt;&lt;/Mailbox&gt;) and the
     * account's drafts become its folder list, whose inbox is then shown.
     */
    private void onSignedIn(String body) {
        SyncClient client = (SyncClient) currentEntry;
        int index;
        if (fields != null) {
            fields[15] = client.sourceFolder;
            fields[16] = String.valueOf(client.lastSync);
            // saveFields clears fields, so later replies look the account up by its id instead.
            index = saveFields(true);
        } else {
            index = AccountConfig.findAccountIndex(client.getFolderName());
        }
        // -1 comes from a save that did not commit or from an id with no stored account; either
        // way error string 91 is shown.
        if (index < 0) {
            showSignInError(Localizer.getString(91), false);
            return;
        }
        AccountConfig.setSelectedAccountIndex(index);
        MessageList list = new MessageList(false);
        TagMatch t = new TagMatch();
        String[] props = new String[7];
        while (SyncMessage.findElement(body, t.position, "Mailbox", t)) {
            String name = SyncMessage.getElementText(t.text, "MailboxName");
            SyncMessage.extractElement(t.text, "Properties", new String[] { "type", "unread", "total", "read", "write", "delete", "rename" }, props);
            short type = Config.indexOfName(Config.folderNames, props[0]);
            // read, write (messages may be moved into it), delete and rename
            Mailbox box = new Mailbox(name, "", name, (short) 0, type < 0 ? (short) 7 : type,
                    "true".equals(props[3]), "true".equals(props[4]), "true".equals(props[5]),
                    "true".equals(props[6]), AccountConfig.parseIntOrDefault(props[2], 0),
                    AccountConfig.parseIntOrDefault(props[1], 0), 10);
            // the folder is there on the server
            box.opened = true;
            list.addEntry(box);
        }
        // the drafts kept on the phone are a folder of the list too
        if (client.getDraftMailbox() != null) {
            list.addEntry(client.getDraftMailbox());
        }
        client.setCache(list);
        host.sendRequest(AppController.buildMessageListRequest(null));
    }

    /**
     * A page of message headers, newest first (&lt;Message id="" seen=""&gt;&lt;Header&gt;&lt;Subject/&gt;
     * &lt;From address=""&gt;name&lt;/From&gt;...&lt;/Header&gt;&lt;/Message&gt; ...), fills the page the
     * request was made for; the folder is then shown.
     */
    private void onPage(String body) {
        RecordTable table = pageTable;
        if (table == null) {
            return;
        }
        table.markForRefetch(false, false, true);
        TagMatch t = new TagMatch();
        String[] attrs = new String[2];
        String[] from = new String[1];
        String header = SyncMessage.parseElement(body, "Message", new String[] { "id", "seen" }, attrs, t, 0, false);
        int row = 0;
        // Filling stops at the first message without an id or when addKey refuses the row.
        while (!MailTextUtils.isNullOrEmpty(attrs[0]) && table.addKey(row, attrs[0])) {
            boolean seen = "true".equals(attrs[1]);
            table.messageSubjects[row] = SyncMessage.getElementText(header, "Subject");
            table.fromNames[row] = SyncMessage.extractElement(header, "From", new String[] { "address" }, from);
            table.fromAddresses[row] = from[0];
            table.readFlags[row] = seen;
            table.itemStates[row] = seen ? (short) 1 : (short) 0;
            table.shownReadStates[row] = table.itemStates[row];
            table.dates[row] = SyncMessage.getElementText(header, "Date");
            for (int j = 0; j < table.listColumns.length; j++) {
                table.listColumns[j][row] = new Vector();
            }
            row++;
            header = SyncMessage.parseElement(body, "Message", new String[] { "id", "seen" }, attrs, t, t.position, false);
        }
        // keyCount becomes the number of rows filled here, whatever it held before.
        table.keyCount = row;
        table.ready = true;
        // Unless the reply ends the folder on this side (<Page ended="true"/>), the page beyond
        // is linked, empty, so that the client offers it and fetches it when it is opened.
        String[] ended = new String[1];
        SyncMessage.extractElement(body, "Page", new String[] { "ended" }, ended);
        // An empty page never links another page.
        if (row > 0 && !"true".equals(ended[0])) {
            linkPage(table, pageOlder);
        }
        host.sendRequest(AppController.buildMessageListRequest(null));
    }

    /** Links an empty page after (older) or before (newer) the page, unless one is linked. */
    private static void linkPage(RecordTable table, boolean older) {
        // An existing link is kept, so the page already there is not lost.
        if ((older ? table.next : table.previous) != null) {
            return;
        }
        RecordTable page = new RecordTable(table.owner, table.depth, table.owner);
        if (older) {
            table.next = page;
            page.previous = table;
        } else {
            table.previous = page;
            page.next = table;
        }
        // The new page's direction is the opposite of older.
        page.setDirection(!older);
    }

    /**
     * A part of a message (&lt;Message&gt;&lt;Header&gt;...&lt;To&gt;&lt;Recipient address=""&gt;name
     * &lt;/Recipient&gt;&lt;/To&gt;&lt;Cc&gt;...&lt;/Cc&gt;...&lt;/Header&gt;&lt;Content&gt;&lt;ContentData
     * currentsize="" offset="" totalsize=""&gt;text&lt;/ContentData&gt;&lt;/Content&gt;&lt;/Message&gt;): the
     * first part makes the message's entry, later ones are added to it; the message is then shown.
     */
    private void onMessage(String body) {
        RecordTable table = bodyTable;
        int row = table == null ? -1 : table.indexOf(bodyId);
        if (row < 0) {
            return;
        }
        String[] sizes = new String[3];
        String text = SyncMessage.extractElement(body, "ContentData", new String[] { "currentsize", "offset", "totalsize" }, sizes);
        int offset = AccountConfig.parseIntOrDefault(sizes[1], 0);
        // With offset 1000 and currentsize 500, next is 1500. If totalsize is missing, total is
        // also 1500, so the message counts as complete.
        int next = offset + AccountConfig.parseIntOrDefault(sizes[0], 0);
        int total = AccountConfig.parseIntOrDefault(sizes[2], next);
        boolean complete = next >= total;
        MessageMeta meta = table.getEntry(bodyId);
        // A part at offset 0 rebuilds the entry even when one already exists.
        if (meta == null || offset == 0) {
            table.putMessage(bodyId, total, 0, "", false, next, text, complete, true);
            meta = table.getEntry(bodyId);
        } else {
            meta.parts.addElement(text);
            // partOffsets grows by one slot, which holds the end offset of the new part.
            int[] pieces = new int[meta.partOffsets.length + 1];
            System.arraycopy(meta.partOffsets, 0, pieces, 0, meta.partOffsets.length);
            pieces[meta.partOffsets.length] = next;
            meta.partOffsets = pieces;
            meta.count++;
            meta.stored = complete;
        }
        // With start 0 and count 2, total is 2 when the message is complete and 3 while more
        // remains.
        meta.total = complete ? meta.start + meta.count : meta.start + meta.count + 1;
        String header = SyncMessage.getElementText(body, "Header");
        readRecipients(SyncMessage.getElementText(header, "To"), table.toAddresses[row], table.toRecipientNames[row]);
        readRecipients(SyncMessage.getElementText(header, "Cc"), table.ccAddresses[row], table.ccRecipientNames[row]);
        table.readFlags[row] = true;
        host.sendRequest(AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
    }

    private static void readRecipients(String xml, Vector addresses, Vector names) {
        // Rows without recipient vectors keep no recipients.
        if (addresses == null || names == null) {
            return;
        }
        addresses.removeAllElements();
        names.removeAllElements();
        SyncMessage.collectElements(new TagMatch(), xml, names, addresses, "Recipient", "address");
    }

    /**
     * The provider's terms of use (profile category "term"): unless their status is already
     * "accepted", they are shown for the user to accept before the provider is enabled.
     */
    private void onTerms(String body) {
        Vector texts = new Vector();
        Vector ids = new Vector();
        SyncMessage.collectElements(new TagMatch(), body, texts, ids, "ProfileEntry", "id");
        int status = ids.indexOf(Config.statusNames[0]);
        // Terms whose status is already accepted are shown as empty text.
        if (status >= 0 && Config.accepted[0].equals(texts.elementAt(status))) {
            host.showProviderTerms("");
            return;
        }
        int terms = ids.indexOf(Config.keys[0]);
        host.showProviderTerms(terms >= 0 ? (String) texts.elementAt(terms) : "");
    }

    /**
     * The software upgrade answer (&lt;Upgrade version="" url=""/&gt;): a version other than the
     * running one is offered as a link to open.
     */
    private void onUpgrade(String body) {
        String[] upgrade = new String[2];
        SyncMessage.extractElement(body, "Upgrade", new String[] { "version", "url" }, upgrade);
        // Any version that differs from midletVersion is offered, an older one too; the link opens
        // only when the url is non-empty.
        if (!MailTextUtils.isNullOrEmpty(upgrade[1]) && !upgrade[0].equals(AccountConfig.midletVersion)) {
            host.openUrl(upgrade[1], 0);
        }
    }
}
