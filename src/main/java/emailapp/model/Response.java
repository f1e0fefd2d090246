package emailapp.model;

/**
 * Base of the replies the transport hands to a CommandHandler (a parsed SyncML message is one).
 */
public abstract class Response {
}
