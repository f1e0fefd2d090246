package emailapp.net;

import java.util.Hashtable;

import emailapp.app.UIController;
import emailapp.fetch.Template;

/**
 * One request for the TransportManager: the commands to send, where and how to send them, and
 * who gets the reply and the progress reports.
 */
public final class Job {

    public Template[] templates;
    public CommandHandler listener;
    public Object context;
    // caption handed with every progress report
    public String owner;
    public UIController callback;

    public Hashtable extraHeaders;
    public String url;
    public String contentType;
    public String accept;
    // name of the cookie sent with the request, and whether a missing cookie switches to the
    // fallback protocol
    public String cookieName;
    public boolean cookieAware;
    // connection: 0 HttpConnection, 1 socket, 4 https on port 443, 99 nothing is sent
    public short protocol;
    public short fallbackProtocol;
    // encoding: 3 is SyncML with x-ozmail-compress, the only mode that is sent
    public short mode;
    // number the transport adds 200202 to when the request fails with an HTTP error
    public String errorCode;
    /**
     * Counted by the transaction loop; a failed send is retried while this is below 3.
     */
    public int retries;
    public int phase;
    /**
     * A value above 0 puts the job at the front of the queue.
     */
    public int priority;
    /**
     * Set once the listener has been called, or set to cancel the job; a finished job gets no
     * further call.
     */
    public boolean finished;
    public boolean deferred;

    /**
     * suffix is not used. url, protocol, mode and the other send fields are set after
     * construction.
     */
    public Job(Template[] templates, CommandHandler listener, Object context, String owner,
            UIController callback, String suffix) {
        this.templates = templates;
        this.listener = listener;
        this.context = context;
        this.owner = owner;
        this.callback = callback;
    }

    public final void setHeader(String name, String value) {
        if (extraHeaders == null) {
            extraHeaders = new Hashtable(2);
        }
        if (value == null) {
            extraHeaders.remove(name);
        } else {
            extraHeaders.put(name, value);
        }
    }
}
