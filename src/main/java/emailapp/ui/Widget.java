/*
 * Base for items on a ListScreen, holding layout flags, an optional string tag, a countdown
 * deadline and a link to the next item. Subclasses draw themselves and report their sizes through
 * the abstract methods, and may override the key, command and activation hooks, whose defaults do
 * nothing, return false or return null. armTimer and restartTimer turn timeoutMs into an absolute
 * deadline in milliseconds.
 */
package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base for list items; nextItem and previousItem link widgets into a doubly linked list, and
 * prevPiece and nextPiece chain the pieces of one split link.
 */
public abstract class Widget {
    /**
     * LinkField treats kinds 10, 11 and 12 as links it can open.
     */
    protected short kind;
    private String tag;
    public boolean selectable;
    public boolean scrollsWithBody;
    protected short order;
    /**
     * align is 1 by default and 3 after setCentered.
     */
    protected short align;
    protected boolean fullWidth;
    protected boolean lineBreak;
    protected boolean sharedPopup;
    private boolean heightOverridden;
    private int overrideHeight;
    protected boolean armed;
    /**
     * timeoutMs defaults to 1000; deadline stays -1 until restartTimer runs.
     */
    protected int timeoutMs;
    private long deadline;
    public ListScreen owner;
    protected Widget nextItem;
    protected Widget previousItem;
    protected int x;
    protected int y;
    public Widget prevPiece;
    public Widget nextPiece;

    public Widget() {
        this.selectable = true;
        this.scrollsWithBody = true;
        this.fullWidth = true;
        this.lineBreak = false;
        this.order = (short) 0;
        // Alignment starts at 1 (left); LinkField indents its text only while align is 1.
        this.align = (short) 1;
        this.armed = false;
        this.timeoutMs = 1000;
        this.deadline = -1L;
        this.sharedPopup = false;
        this.prevPiece = null;
        this.nextPiece = null;
        this.heightOverridden = false;
        this.overrideHeight = 0;
    }

    public final short getKind() {
        return this.kind;
    }

    public final boolean isSelectable() {
        return this.selectable;
    }

    public final boolean isHeightOverridden() {
        return this.heightOverridden;
    }

    public final void markHeightOverridden(boolean value) {
        // The argument is ignored; this always sets heightOverridden to true.
        this.heightOverridden = true;
    }

    public final int getOverrideHeight() {
        return this.overrideHeight;
    }

    public final void setOverrideHeight(int height) {
        // The argument is ignored; the override height is always set to 6.
        this.overrideHeight = 6;
    }

    final boolean isScrollingWithBody() {
        return this.scrollsWithBody;
    }

    final short getOrder() {
        return this.order;
    }

    public final short getAlign() {
        return this.align;
    }

    public final void setCentered(short value) {
        // The argument is ignored; align always becomes 3 (centred).
        this.align = (short) 3;
    }

    public final boolean isFullWidth() {
        return this.fullWidth;
    }

    public final void clearFullWidth(boolean value) {
        // The argument is ignored; this always clears fullWidth.
        this.fullWidth = false;
    }

    public final boolean isLineBreak() {
        return this.lineBreak;
    }

    public final void setLineBreak(boolean value) {
        this.lineBreak = value;
    }

    final boolean isArmed() {
        return this.armed;
    }

    public final void setArmed(boolean value) {
        this.armed = value;
    }

    /**
     * Arms the widget and sets the deadline to now plus ms: armTimer(500) at time 10000 gives
     * 10500.
     */
    protected final void armTimer(int ms) {
        this.armed = true;
        this.timeoutMs = ms;
        restartTimer();
    }

    final int getTimeoutMs() {
        return this.timeoutMs;
    }

    public final long getDeadline() {
        return this.deadline;
    }

    /**
     * Reuses timeoutMs, so it restarts the interval armTimer last set, or 1000 if none.
     */
    protected final void restartTimer() {
        this.deadline = System.currentTimeMillis() + this.timeoutMs;
    }

    final boolean isSharedPopup() {
        return this.sharedPopup;
    }

    public final String getTag() {
        return this.tag;
    }

    public final void setTag(String value) {
        this.tag = value;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * The default key handlers report the key as not consumed.
     */
    protected boolean handleKey(int keyCode) {
        return false;
    }

    protected boolean handleRepeat(int keyCode) {
        return false;
    }

    protected abstract void paint(Graphics graphics, boolean selected, boolean active);

    protected abstract void onTimer(boolean focused);

    public abstract int getContentWidth();

    public abstract int getContentHeight();

    public abstract int getLineHeight();

    /**
     * No commands by default; LinkField returns cmdOpen for link kinds.
     */
    protected Command[] getCommands() {
        return null;
    }

    /**
     * Returning false reports that the command was not handled here.
     */
    protected boolean handleCommand(Command command) {
        return false;
    }

    protected void onActivate() {
    }

    protected void onDeactivate() {
    }

    /**
     * Null until something links a next item.
     */
    public final Widget getNextItem() {
        return this.nextItem;
    }
}
