package emailapp.net;

import emailapp.model.Response;

/**
 * Receives the outcome of a queued Job: code 0 with the parsed reply, or an error code.
 */
public interface CommandHandler {

    /**
     * context is the Job's own context field. The handler is called at most once per job, and is
     * not called for a job already finished.
     */
    void onResponse(int code, String text, Response response, Object context, Job job);
}
