package emailapp.boot;

/**
 * Told of account changes (the account id) and of events such as "NEWMAIL_ADD_OVERLAY".
 */
public interface AccountListener {
    /**
     * Account ids and event names both arrive here as plain strings.
     */
    void onEvent(String event);
}
