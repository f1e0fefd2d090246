/*
 * Sends SyncML command batches for one mail account and turns the server's replies into result
 * codes for the screen and stored account fields. sendWithContext builds a Job from the commands
 * and a Short context code and queues it; the reply comes back through dispatch with the same
 * context. The inherited state field gates traffic: in state 1 only a few context codes are sent,
 * moving state to 2, and replies are dropped. dispatch checks the session and status, updates the
 * account's fields in AccountConfig, and reports one code to mailClient.onResponse. The Base64
 * authToken built by setUserName and setPassword is returned by getRequestParams.
 */
package emailapp.sync;

import emailapp.app.MailSyncScreen;
import emailapp.app.UIController;
import emailapp.codec.Base64Codec;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.model.Response;
import emailapp.net.Job;
import emailapp.net.Session;
import emailapp.syncml.SyncMessage;
import emailapp.syncml.TagMatch;
import emailapp.util.MailTextUtils;

public final class SyncClient extends DraftSyncer {

    /**
     * Contexts are cast to Short and compared with equals in sendWithContext and dispatch. A
     * caller must therefore pass one of these objects or an equal Short. In sendWithContext any
     * other type fails the cast.
     */
    public static final Short FORWARD_MESSAGE = new Short((short) 0);
    public static final Short HEADER_LIST = new Short((short) 2);
    public static final Short MESSAGE_BODY = new Short((short) 3);
    public static final Short REPLY_TO_SENDER = new Short((short) 4);
    public static final Short SEND_MESSAGE = new Short((short) 5);
    public static final Short DELETE_MESSAGES = new Short((short) 6);
    public static final Short MOVE_MESSAGES = new Short((short) 9);
    public static final Short MARK_SEEN = new Short((short) 11);
    public static final Short REPLY_TO_ALL = new Short((short) 12);
    public static final Short CODE_13 = new Short((short) 13);
    public static final Short PROFILE_QUERY = new Short((short) 14);
    public static final Short PROFILE_REPLACE = new Short((short) 15);
    public static final Short UPGRADE_QUERY = new Short((short) 16);
    public static final Short CODE_17 = new Short((short) 17);
    public static final Short FIND_SERVICE = new Short((short) 18);
    public static final Short PROVIDER_CREATE = new Short((short) 19);
    public static final Short CODE_20 = new Short((short) 20);
    public static final Short CODE_21 = new Short((short) 21);
    public static final Short CODE_22 = new Short((short) 22);
    public static final Short CODE_25 = new Short((short) 25);

    // Codes without a field of their own; still allocated at class load.
    static {
        new Short((short) 1);
        new Short((short) 7);
        new Short((short) 8);
        new Short((short) 10);
        new Short((short) 23);
        new Short((short) 24);
        new Short((short) 26);
        new Short((short) 27);
    }

    /**
     * Static, so it is shared by every client. dispatch keeps a 205 reply in lastMessage and
     * pendingArg only when this flag or closing is true.
     */
    public static boolean canRetry = true;

    private String deviceId;
    private String clientId;
    private String userName;
    private String authToken;
    private String basePath;
    /**
     * Static and registered by the first client constructed, then reused as the cookie name of
     * every job from every instance.
     */
    private static String sessionCookieName;
    // An HTTP failure comes back as requestCode + 200202 = 200201, which dispatch reports with
    // the transport error text.
    private String requestCode = "-1";
    /**
     * Set only by a reply whose normalized code is 205, together with the context it answered, so
     * a later retry can reuse both.
     */
    public SyncMessage lastMessage;
    public Object pendingArg;

    public SyncClient(String serverUrl, String folderName, short type, String clientId,
                      String emailAddress, String accountId, String label,
                      String senderAddress, String password, String deviceId,
                      String sourceFolder, short requestMode, MailSyncScreen listener,
                      UIController host, boolean readOnly, String selectedId,
                      Session session) {
        super(serverUrl, folderName, type, accountId, label, senderAddress, password,
                sourceFolder, (short) 3, listener, host, readOnly, selectedId, session);
        this.clientId = clientId;
        this.deviceId = deviceId;
        // The listener decides the path; getRequestParams returns it and dispatch uses it to find
        // the session token in the reply's LocURI.
        this.basePath = listener.basePathFor(type, folderName);
        setUserName(emailAddress);
        // For each provider row that is not null, column 1 becomes a cookie token; a null row
        // leaves a null entry in the array.
        if (sessionCookieName == null) {
            String[] tokens = new String[AccountConfig.getProviderCount()];
            String[][] table = AccountConfig.copyProviderTable();
            String[] row = null;
            for (int i = 0; i < tokens.length; i++) {
                if ((row = table[i]) != null) {
                    tokens[i] = row[1];
                }
            }
            sessionCookieName = transport.registerCookie("ozdata", "OZ=", "Max-Age=", tokens, false);
        }
    }

    protected final Mailbox createMailbox(String imapPath, String label, int width, boolean draft) {
        Mailbox box = new Mailbox(imapPath, label, 10, false);
        // the drafts are there on the phone: the list shows them as it shows a server's folder
        box.opened = true;
        return box;
    }

    /**
     * dispatch reads basePath when a reply arrives, so a change made while a job is in flight
     * alters the marker that reply is split on.
     */
    public final void setBasePath(String path) {
        this.basePath = path;
    }

    /**
     * Returns folder name, base path, client id, auth token, device id, source folder and a flag
     * string, in that order; a read-only account returns an empty token.
     */
    public final String[] getRequestParams() {
        int index = AccountConfig.findAccountIndex(folderName);
        // Side effect: overwrites the readOnly field from the account's lock state, and that
        // decides whether the token below is blanked.
        readOnly = AccountConfig.isAccountLocked(index);
        String flags = "";
        // Worked flags: no account gives ";userId,pwd"; global bit 2 gives ";cached" whatever bits
        // 0 and 1 hold; bits 0 and 1 give ";userId,pwd"; only bit 1 gives ";pwd"; no bits give "".
        if (index == -1) {
            flags = ";" + "userId,pwd";
        } else {
            if (AccountConfig.hasGlobalFlagBit(2, index)) {
                flags = "cached";
            } else {
                if (AccountConfig.hasGlobalFlagBit(0, index)) {
                    flags = flags + ("userId");
                }
                if (AccountConfig.hasGlobalFlagBit(1, index)) {
                    if (flags.length() > 0) {
                        flags = flags + (",");
                    }
                    flags = flags + ("pwd");
                }
            }
            if (flags.length() > 0) {
                flags = ";" + flags;
            }
        }
        // This local shadows the authToken field; the field itself is left unchanged.
        String authToken = readOnly ? "" : this.authToken;
        return new String[] {
            folderName, basePath, clientId, authToken,
            deviceId, sourceFolder, flags
        };
    }

    /**
     * Checks run in a fixed order: state gate, transport failure, session match, token extraction,
     * auth-code handling, account bookkeeping, special codes 205 and 405, other non-success
     * statuses, and finally per-command Status parsing. Each path reports exactly one onResponse
     * call and returns.
     */
    protected final void dispatch(int status, Response response, Object context, Job job) {
        try {
            // The cast happens before any check, so a response that is not a SyncMessage throws
            // and is reported by the catch with the raw status.
            SyncMessage msg = (SyncMessage) response;

            if (state == 1) {
                return;
            } else if (state == 2) {
                // Only these six contexts advance state from 2 to 3. PROVIDER_CREATE and CODE_21,
                // also let through in state 1, leave it at 2.
                if (((Short) context).equals(PROFILE_QUERY)
                        || ((Short) context).equals(PROFILE_REPLACE)
                        || ((Short) context).equals(CODE_20)
                        || ((Short) context).equals(UPGRADE_QUERY)
                        || ((Short) context).equals(CODE_17)
                        || ((Short) context).equals(FIND_SERVICE)) {
                    state = 3;
                }
            }

            // A transport failure or a missing body ends here. Every status other than 200201 is
            // reported as 2003, with string 96.
            if (status >= 2000 || msg == null) {
                if (status == 200201) {
                    String body = Localizer.getString(124);
                    mailClient.onResponse(status, body, null, context, job);
                } else {
                    String body = Localizer.getString(96);
                    mailClient.onResponse(2003, body, null, context, job);
                }
                return;
            }

            // A reply is accepted only when its session id equals this client's folderName;
            // otherwise it is reported as 2005 and the reply is attached.
            if (!msg.getSessionId().equals(this.folderName)) {
                String body = Localizer.getString(96);
                mailClient.onResponse(2005, body, msg, context, job);
                return;
            }

            // The session token is the query of the header's Source LocURI, "/email/<base>?<token>".
            // Index 1 of the split is the part after the '?'; an empty or missing part resets
            // the source folder to an empty string so a stale value is not kept.
            String[] parts = SyncMessage.splitOnMarker("/email/" + basePath, msg.getLocalUri());
            if (!MailTextUtils.isNullOrEmpty(parts[1])) {
                this.sourceFolder = parts[1];
            } else {
                this.sourceFolder = "";
            }

            // The normalized code drives the auth and special-code branches, while the raw
            // getStatus value is compared with 200, 212 and 205.
            short code = msg.getNormalizedStatus();

            // On raw status 212, nextAnchor is read as seconds: "30" sets lastSync to now plus
            // 30000 ms. Missing or non-numeric text stores Long.MAX_VALUE. Other statuses leave
            // lastSync as it was.
            if (msg.getStatus() == 212) {
                String nextAnchor = msg.nextAnchor;
                long timeout = Long.MAX_VALUE;
                if (nextAnchor != null) {
                    try {
                        timeout = Long.parseLong(nextAnchor);
                        timeout *= 1000;
                    } catch (NumberFormatException ignored) {}
                }
                if (timeout != Long.MAX_VALUE) {
                    lastSync = System.currentTimeMillis() + timeout;
                } else {
                    lastSync = timeout;
                }
            }

            // Only codes 407, 401, 908 and 974 (session expired) clear readOnly; every other code
            // sets it, and the branch below depends on that flag.
            if (code == 407 || code == 401 || code == 908 || code == 974) {
                readOnly = false;
            } else {
                readOnly = true;
            }

            int accountIdx = AccountConfig.findAccountIndex(folderName);
            boolean found = accountIdx != -1;

            if (found) {
                // For auth codes, field 18 is reset to "0" and field 16 to one millisecond before
                // now, and the code is reported at once. The token and field 14 updates below are
                // skipped, as are the Status parsing, the change-flag clearing and
                // refreshFolderInfo.
                if (!readOnly) {
                    AccountConfig.setAccountField(accountIdx, 18, "0", false);
                    AccountConfig.setAccountField(accountIdx, 16,
                            String.valueOf(System.currentTimeMillis() - 1), true);
                    mailClient.onResponse(code, SyncMessage.describeStatus(code), msg, context, job);
                    return;
                }

                // A locked account stores lastSync only from a 212 reply. Otherwise a future
                // lastSync (for example now plus 60000) sets field 18 to "1" with that time, and a
                // past one resets it to "0".
                boolean locked = "1".equals(AccountConfig.getAccountField(accountIdx, 7));
                if (locked) {
                    if (msg.getStatus() == 212) {
                        AccountConfig.setAccountField(accountIdx, 18, "1", false);
                        AccountConfig.setAccountField(accountIdx, 16, String.valueOf(lastSync), false);
                    }
                } else if (lastSync > System.currentTimeMillis()) {
                    AccountConfig.setAccountField(accountIdx, 18, "1", false);
                    AccountConfig.setAccountField(accountIdx, 16, String.valueOf(lastSync), false);
                } else {
                    AccountConfig.setAccountField(accountIdx, 18, "0", false);
                    AccountConfig.setAccountField(accountIdx, 16, String.valueOf(System.currentTimeMillis() - 1), false);
                }

                // Stores the token extracted above, which is "" when the LocURI had none.
                AccountConfig.setAccountField(accountIdx, 15, this.sourceFolder, false);

                // Field 14 is read as an int, defaulting to 0; bit 2 is added once when the reply
                // requires auth, so "1" becomes "3".
                int authFlags = AccountConfig.parseIntOrDefault(
                        AccountConfig.getAccountField(accountIdx, 14), 0);
                if (msg.authRequired && (authFlags & 2) == 0) {
                    authFlags |= 2;
                    AccountConfig.setAccountField(accountIdx, 14, String.valueOf(authFlags), false);
                }

                AccountConfig.setAccountChangeFlag(accountIdx, 0, false);
                AccountConfig.setAccountChangeFlag(accountIdx, 1, false);
                AccountConfig.setAccountChangeFlag(accountIdx, 2, false);
            }

            // A 205 is passed on and the reply kept for a retry only while canRetry or closing
            // holds; without either, a raw status 205 falls through and is parsed like 200.
            if (code == 205 && (canRetry || closing)) {
                lastMessage = msg;
                pendingArg = context;
                mailClient.onResponse(205, SyncMessage.describeStatus(code), msg, context, job);
                if (found) {
                    refreshFolderInfo();
                }
                return;
            }

            if (code == 405) {
                mailClient.onResponse(405, SyncMessage.describeStatus(code), msg, context, job);
                if (found) {
                    refreshFolderInfo();
                }
                return;
            }

            // Any status other than 200, 212 or 205 is reported with its normalized code and its
            // described text, and no Status elements are read.
            if (msg.getStatus() != 200 && msg.getStatus() != 212 && msg.getStatus() != 205) {
                mailClient.onResponse(code, SyncMessage.describeStatus(code), msg, context, job);
                if (found) {
                    refreshFolderInfo();
                }
                return;
            }

            TagMatch tag = new TagMatch();
            String xml = msg.getXml();

            // Each Status element's CmdRef is mapped to its Data as a short: Data "201" stores
            // 201, non-numeric Data stores -1, and values outside the short range wrap when cast.
            while (SyncMessage.findElement(xml, tag.position, "Status", tag)) {
                String refStr = SyncMessage.getElementText(tag.text, "CmdRef");
                short value = -1;
                try {
                    value = (short) Integer.parseInt(SyncMessage.getElementText(tag.text, "Data"));
                } catch (NumberFormatException ignored) {}
                msg.setValueByName(refStr, value);
            }

            // Success is reported as code 0 with no text, after the per-command values are set on
            // msg.
            mailClient.onResponse(0, null, msg, context, job);
            if (found) {
                refreshFolderInfo();
            }
        } catch (Exception ex) {
            // Any exception above is reported with the incoming status and its decimal text; an
            // exception thrown by that report is dropped.
            try {
                mailClient.onResponse(status, Integer.toString(status), null, context, job);
            } catch (Exception ignored) {}
        }
    }

    public final void send(SyncCommand[] commands, Object context, UIController callback) {
        // no caption: the progress page keeps the notice it was shown with
        sendWithContext(commands, context, callback, null, null);
    }

    /**
     * prefix and suffix are stored on the Job as given, and the reply later comes back to dispatch
     * with this context.
     */
    public final void sendWithContext(SyncCommand[] commands, Object context, UIController callback,
                                      String prefix, String suffix) {
        // In state 1 only these eight contexts are sent, switching state to 2. Any other context
        // is dropped without a callback, so its caller gets no response.
        if (state == 1) {
            if (((Short) context).equals(PROFILE_QUERY)
                    || ((Short) context).equals(PROFILE_REPLACE)
                    || ((Short) context).equals(CODE_20)
                    || ((Short) context).equals(UPGRADE_QUERY)
                    || ((Short) context).equals(CODE_17)
                    || ((Short) context).equals(FIND_SERVICE)
                    || ((Short) context).equals(PROVIDER_CREATE)
                    || ((Short) context).equals(CODE_21)) {
                state = 2;
            } else {
                return;
            }
        }

        // Context MESSAGE_BODY goes over a socket (protocol 1), every other context
        // over HttpConnection (protocol 0); mode 3 (requestMode) sends SyncML with x-ozmail-compress.
        boolean useSocket = ((Short) context).equals(MESSAGE_BODY);

        // The Job carries this client as the handler whose dispatch receives the reply, plus the
        // context and callback.
        Job job = new Job(commands, this, context, prefix, callback, suffix);
        job.setHeader("x-rel", "2.1");

        int protocol = useSocket ? 1 : 0;
        String contentType = "application/vnd.syncml+xml";

        job.retries = 0;
        job.phase = 0;
        // Every job uses the one static cookie name registered in the constructor.
        job.cookieName = sessionCookieName;
        job.url = this.serverUrl;
        job.errorCode = this.requestCode;
        job.priority = 0;
        job.protocol = (short) protocol;
        job.mode = this.requestMode;
        job.contentType = contentType;
        job.accept = contentType;
        job.cookieAware = false;
        job.cookieAware = true;

        // Queues the fully configured job; the fields above must be set before this call.
        sendRequest(job);
    }

    /**
     * Rebuilds the auth token for the new name before showing progress for it.
     */
    public final void selectUser(String userName) {
        setUserName(userName);
        mailClient.showProgress(userName, 27);
    }

    /**
     * An empty address falls back to accountId. The token is empty if either name or password is
     * empty; otherwise it is Base64 of "name:password", so "u" and "p" give "dTpw".
     */
    public final void setUserName(String emailAddress) {
        this.userName = MailTextUtils.isNullOrEmpty(emailAddress) ? this.accountId : emailAddress;
        if (MailTextUtils.isNullOrEmpty(userName) || MailTextUtils.isNullOrEmpty(password)) {
            this.authToken = "";
        } else {
            String combined = userName + ":" + password;
            this.authToken = Base64Codec.encode(combined.getBytes());
        }
    }

    /**
     * The empty check and the token below read this.password after the superclass call.
     */
    public final void setPassword(String password, String passcode) {
        super.setPassword(password, passcode);
        // Unlike setUserName, the token is built unless both user name and password are empty, so one
        // empty part still yields an encoded "name:" value.
        if (MailTextUtils.isNullOrEmpty(userName) && MailTextUtils.isNullOrEmpty(this.password)) {
            this.authToken = "";
        } else {
            String resolvedPassword = this.password;
            int accountIdx = AccountConfig.getSelectedAccountIndex();
            // Field 6 of the selected account, when set, replaces the stored password; the passcode
            // argument is then appended after a slash, e.g. "base/extra".
            String storedPassword = AccountConfig.getAccountField(accountIdx, 6);
            if (!MailTextUtils.isNullOrEmpty(storedPassword)) {
                resolvedPassword = storedPassword;
            }
            if (!MailTextUtils.isNullOrEmpty(passcode)) {
                resolvedPassword = resolvedPassword + "/" + passcode;
            }
            // With a stored field 6 of "s" and passcode "9", the token encodes "name:s/9";
            // getBytes uses the platform default charset.
            String combined = userName + ":" + resolvedPassword;
            this.authToken = Base64Codec.encode(combined.getBytes());
        }
    }
}
