package emailapp.syncml;

/**
 * Cursor for the element scans of SyncMessage: the text of the element last found and the
 * position just after it, where the next search starts.
 */
public final class TagMatch {

    public String text;
    /**
     * Starts at 0, so the first search begins at the start of the text.
     */
    public int position = 0;

    public TagMatch() {
    }
}
