package emailapp.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.util.MailTextUtils;

/**
 * ListScreen — the core UI container.
 * Manages layout, scrolling, input dispatch, soft keys, and painting.
 */
public final class ListScreen extends BaseScreen implements ItemCallback
{
    // ---- Callback listener ----
    private ItemCallback screenListener;

    // ---- Item storage ----
    private int itemCount = 0;
    /**
     * Ends of the item chain: firstItem reaches every item through nextItem, and lastItem reaches
     * every item through previousItem.
     */
    private Widget firstItem;
    private Widget lastItem;
    /**
     * Widget added by addHeader; null while the screen shows no header, which lets addHeader
     * refuse to add a second one.
     */
    private Widget headerItem;
    /**
     * insertItem quietly drops any item once itemCount has reached this number.
     */
    private int maxItems = 500;
    /**
     * First item whose scrollsWithBody is set; layoutItems takes viewTop from its y, and the
     * arrows and centring start from it.
     */
    private Widget firstBodyItem;
    /**
     * First non-scrolling item of order 1. Items from here to lastItem form the footer, which is
     * stacked upward from the soft key bar, and new body items are inserted just in front of it.
     */
    private Widget firstFooterItem;
    /**
     * Item drawn highlighted and asked first for keys and commands; the navigation code sets it
     * only to selectable items.
     */
    private Widget focusedItem;       // currently highlighted
    /**
     * Item the arrow keys move from. It can be a non-selectable scrolling item, which lets the
     * arrows page through long text that has no focus target.
     */
    private Widget selectedItem;      // last "active" item

    // ---- Scrolling ----
    private boolean needsLayout = true;
    /**
     * When false, layoutItems never reports the scrollbar as visible, however tall the content is.
     */
    public boolean scrollbarAllowed = true;
    /**
     * viewTop and viewBottom bound the body viewport in layout coordinates; layoutItems recomputes
     * both and clamps viewTop to at least 0.
     */
    private int viewTop = -1;
    private int viewBottom = 0;
    /**
     * Pixel amount subtracted from the y of every scrolling item when it is drawn or tested for
     * visibility; the clamping code keeps it at zero or above.
     */
    private int scrollOffset = 0;
    /**
     * Step that adjustScrollForItem scrolls per arrow press; -1 means not yet chosen, and it is
     * then set from defaultFontHeight on first use.
     */
    private int scrollDelta = -1;
    /**
     * When set, layoutItems centres each body row horizontally and the whole body vertically; when
     * clear, items with align 2 or 3 are placed to the right or centre.
     */
    private boolean centerContent = true;
    /**
     * When set, arrow navigation that runs off either end of the chain wraps to the first
     * selectable item at the other end.
     */
    private boolean fallbackFocus = false;
    /**
     * When set, getUsableWidth and getCurrentWidth leave room for the scroll indicator even while
     * no scrollbar is shown.
     */
    private boolean reserveIndicatorWidth = false;
    /**
     * Result of the last layout: true when the body's contentHeight exceeds the viewport height
     * and scrollbarAllowed is set.
     */
    private boolean scrollbarVisible = false;
    /**
     * Set by updateMoreBelow when the last body item's bottom lies below viewBottom; paint draws
     * the down arrow from it.
     */
    private boolean moreBelow;
    /**
     * Largest scrollOffset at which paint has drawn the down arrow.
     */
    private int maxScrollSeen = -1;
    /**
     * Set by clampRange and focusItem when they move scrollOffset; while it is set, clampRange
     * refreshes moreBelow and repaints on each call.
     */
    private boolean scrollChanged = false;
    private boolean flagA = false;
    private boolean flagB = false;
    /**
     * Sum of the row heights of the scrolling items from the last layout, compared against the
     * viewport height to decide scrollbarVisible.
     */
    private int contentHeight = 0;
    /**
     * Height of defaultFont, stored by loadResources and used as the default scroll step.
     */
    private static int defaultFontHeight;

    // ---- Header/style ----
    private int imageId = -1;
    /**
     * Chooses the header kind in addHeader; it is copied from the static defaultStyle when the
     * screen is built.
     */
    private int styleId = defaultStyle;
    private static int defaultImageId;
    private static int defaultHeaderImageId = -1;
    private static short defaultStyle = 0;
    /**
     * Title shown as the header for styles 1 and 2; setDefaultTitleText changes it only for
     * screens built afterwards.
     */
    private static String defaultTitleText = "E-Mail";

    // ---- Scroll indicator ----
    private int scrollIndicatorMode = initialScrollIndicatorMode;
    private static short initialScrollIndicatorMode = 0;
    /**
     * Size of the scroll arrows in pixels; arrowWidth + 2 is the width reserved for the indicator
     * in mode 0.
     */
    private static int arrowWidth = 10;
    private static int arrowHeight = 6;
    public static int LEFT_TEXT_MARGIN = 2;

    // ---- Soft keys ----
    private Command backCommand;
    /**
     * Commands currently on the left, middle and right soft keys. rebuildMenuCommands fills them,
     * and invalidateCommands clears them back to null.
     */
    private Command leftCommand;
    private Command middleCommand;
    private Command rightCommand;
    /**
     * Command run by the fire key (-5), picked in rebuildMenuCommands from the item, listener or
     * screen commands depending on commandPriority.
     */
    private Command defaultCommand;
    /**
     * When set, it overrides whatever rebuildMenuCommands would put on the left soft key.
     */
    private Command fixedLeftCommand;
    /**
     * Set by setDefaultCommand; whenever it is in the merged menu it becomes defaultCommand.
     */
    private Command preferredCommand;
    /**
     * The screen's own commands in insertion order. addCommand can leave null gaps here, and
     * removeNullCommands takes them out.
     */
    private Vector commandList;
    /**
     * Merged command list behind the soft keys and the popup menu, in display order; null means it
     * is stale and must be rebuilt.
     */
    private Vector menuCommands;
    private boolean commandsReady;
    /**
     * At priorityLow or above, the first merged command goes to the middle key and the listener's
     * first command can become default; at priorityHigh, the first screen command can also become
     * default.
     */
    private short commandPriority = priorityHigh;
    public static short priorityHigh = 2;
    public static short priorityLow = 1;

    // ---- Commands ----
    private int softKeyTextColor = textColor;
    /**
     * Next priority given to commands created by the add*Command factories; it starts at 1 and
     * goes up by one with each command made.
     */
    private int commandIndex;
    /**
     * Set by resetCommands; while it is set, handleKey skips the arrow key navigation block.
     */
    private boolean commandsFrozen = false;

    // ---- Popup menu ----
    private ListScreen popupMenu;
    /**
     * popupMode marks a screen that is itself a popup; popupOpen guards invalidateCommands while
     * this screen builds its popup.
     */
    private boolean popupMode = false;
    private boolean popupOpen = false;
    /**
     * Only ever cleared, in onCommand, within the code shown.
     */
    private static boolean popupClosing = false;
    /**
     * Widgets offered a key after the focused item and the soft keys have passed on it, in the
     * order they were added.
     */
    private Widget[] extraListeners = null;

    // ---- Timeouts ----
    private boolean timeoutPending = true;
    private long timeoutValue;
    /**
     * Key code of a soft key pressed since the last paint; 10000 means none. paint reads it to
     * highlight the key once, then resets it.
     */
    private int pressedSoftKey = 10000;

    // ---- Userdata ----
    private Object userData;

    // ---- Theme ----
    private int themeId;
    /**
     * Per-screen colour overrides: the plain background is used only by applyBackgroundColor,
     * while the theme background and foreground are copied into the shared statics by syncColors.
     */
    private boolean customBgSet = false;
    private int customBgColor = -1;
    private boolean customThemeBgSet = false;
    private int customThemeBgColor = -1;
    private boolean customFgSet = false;
    private int customFgColor = -1;

    // ---- Key handling ----
    private Hashtable keyBindings;
    /**
     * When set, a binding fires even if its command is not in the current menu.
     */
    private boolean bindingsIgnoreMenu = false;
    private boolean allowPopupKeys = true;
    /**
     * Screen that opened the current popup; key bindings pressed inside the popup are sent to this
     * screen's listener.
     */
    private static ListScreen sharedPopupOwner;
    /**
     * Time of the last handled key press; onKeyRepeated ignores repeats that arrive within 250 ms
     * of it.
     */
    private long lastKeyTime = 0L;

    // ---- Misc ----
    private boolean showIcons = true;
    public static int defaultScrollIndicatorMode = 0;

    // ---- Shared popup group ----
    private static Widget sharedPopups = null;
    private static Widget sharedPopupTail = null;

    // ---- Font loading / resources ----
    private static boolean libraryInitialized;
    private static boolean resourcesLoaded;
    private static boolean truncateAtStart;
    private static boolean fullScreenMode = false;
    private static String ellipsis = "...";
    /**
     * Lock held by paint and scrollByStep so that scrollOffset is not clamped while a frame is
     * drawn.
     */
    private Object drawLock = new Object();

    // ---- Gradient ----
    private static GradientRenderer softKeyBar;

    // ---- Fonts ----
    public static Font smallFont, boldFont, defaultFont, smallBoldFont, largeFont, largeBoldFont;
    /**
     * menuFont sets the height of the soft key bar and draws the left and right labels;
     * softKeyFont draws the middle label.
     */
    private static Font menuFont, softKeyFont;

    // ---- Commands (static shared) ----
    public static Command cmdOpen, cmdCancel, cmdDetails, cmdOk, cmdMore, cmdNew;
    public static Command cmdEdit, cmdDone, cmdSelect, cmdDeselect, cmdClose, cmdBack;
    /**
     * Placeholder put on the left soft key when more than one command remains; selecting it opens
     * the popup menu rather than running a command.
     */
    private static Command menuCommand;
    /**
     * Command with an empty label that onTick dispatches when the screen timeout expires.
     */
    private static Command emptyCommand;

    // ---- Colors ----
    public final IntBox foregroundColorBox = new IntBox();
    public static int foregroundColor;
    public static int backgroundColor;
    private static int scrollBarColor;
    public static int separatorColor;
    public static int focusColor;
    public static int pressedBorder;
    public static int borderColor;
    public static int labelColor;
    public static int normalBg;
    public static int linkColor;
    public static int selFg;
    public static int normalFg;
    public static int iconColor;
    public static int hintColor;
    public static int highlightFill;
    private static int softKeyBgColor;
    private static int softKeyFgColor;
    private static int softKeyHiColor;
    public static int highlightBgColor;
    public static int highlightFgColor;
    public static int selBg;
    public static int errorColor;
    public static int accentColor;
    public static int pressedFill;
    public static int idleFill;
    public static int warnColor;
    public static int textColor;
    public static int iconBg;
    public static int caretBg;
    public static int focusFill;
    public static int choiceAltColor;
    public static int frameAltColor;
    public static int black;
    private static int scrollBarBorder;
    public static int idleBorder;
    public static int boxColorB;
    public static int boxColorC;
    public static int caretFg;
    private static int shadowColor;
    private static int shadowBorderColor;
    public static int disabledTextColor;
    public static int arrowIdle;

    // Slots of the key binding entries
    private static final int CHAR_SLOT = 0;
    private static final int CMD_SLOT = 1;
    private static final int SLOT_COUNT = 2;

    /**
     * Sets nothing up: no resources are loaded, no header is added, and commandList stays null.
     */
    protected ListScreen() { }

    /**
     * @param listener callback
     */
    public ListScreen(ItemCallback listener)
    {
        // Applies the account provider style by default.
        this(listener, true);
    }

    /**
     * @param listener callback
     * @param loadResources whether to apply the account provider style
     */
    public ListScreen(ItemCallback listener, boolean loadResources)
    {
        // The first screen built loads the shared fonts and commands; later screens reuse them
        // until markResourcesStale or resetFonts.
        if (!resourcesLoaded)
            ListScreen.loadResources(false);

        // Character tables are set up once for all screens.
        if (!libraryInitialized)
        {
            FormItem.initCharTables();
            libraryInitialized = true;
        }

        // -1 is passed when the provider style is not wanted; the value is kept in themeId and
        // applied again on every paint.
        applyStyle(loadResources ? AccountConfig.getRequestedProvider() : -1);

        foregroundColorBox.value = foregroundColor;
        screenListener = listener;
        imageId = defaultImageId;

        // The header is inserted before commandList exists, which works because insertItem only
        // reaches invalidateCommands, and that does not touch commandList.
        addHeader();

        commandList = new Vector();
        // The priority counter starts at 1 for the commands this screen creates.
        commandIndex = 1;
    }

    /**
     * Inserts the header of the screen's style (the logo for style 0, the title text for styles 1
     * and 2) unless a header is already shown.
     */
    public final void addHeader()
    {
        // A second call does nothing while a header is shown, so the header is never duplicated.
        if (headerItem != null)
            return;
        if (styleId == 0)
        {
            // Style 0 shows a logo only after setDefaultHeaderImage has supplied an id other than
            // -1; otherwise no header is added.
            if (defaultHeaderImageId != -1)
            {
                headerItem = FormItem.createIconItem(this, defaultHeaderImageId, null, false);
                // insertItem with reset true makes the header the first item, and gives it focus
                // if it is selectable.
                insertItem(headerItem, true);
            }
        }
        else if ((styleId == 1) || (styleId == 2))
        {
            // Styles 1 and 2 use the title text; other style ids get no header.
            headerItem = FormItem.createTextItem(this, defaultTitleText);
            insertItem(headerItem, true);
        }
    }

    /**
     * Hiding removes the header item; showing puts it back when it is missing.
     */
    public final void setTitleVisible(boolean visible)
    {
        // Showing goes through addHeader, so the header is rebuilt from the current defaults and
        // appended at the end of the chain.
        if (visible)
            addHeader();
        else if (headerItem != null)
        {
            // removeItem relinks the neighbours and moves focus away; the field is then cleared so
            // that addHeader can add a new header.
            removeItem(headerItem);
            headerItem = null;
        }
    }

    private void applyStyle(int themeSpec)
    {
        // Stored so that paint can apply the same style again before each frame.
        themeId = themeSpec;
        AccountConfig.applyProvider(themeSpec, true, false);
        // The soft key text colour is taken again after the provider style may have changed the
        // shared textColor.
        softKeyTextColor = textColor;
    }

    public final void detachScreenListener()
    {
        screenListener = null;
    }

    public final int getBaseHeight()
    {
        // Height from the base screen, the same value the layout code uses for the screen height.
        return super.getHeight();
    }

    public final void setCommandPriority(short priority)
    {
        commandPriority = priority;
    }

    public final void setContentCentered(boolean enabled)
    {
        // Turning centring on also clears flagA and flagB.
        centerContent = enabled;
        if (centerContent)
            flagB = flagA = false;
    }

    public final void setFallbackFocus(boolean enabled)
    {
        fallbackFocus = enabled;
    }

    public final Object getUserData()
    {
        return userData;
    }

    public final void setUserData(Object ud)
    {
        userData = ud;
    }

    public final void resetContent()
    {
        // Drops every reference to the items and zeroes the count, but leaves the items' own links
        // and needsLayout as they are; the popup builder calls this to remove the header its
        // constructor added.
        imageId = -1;
        headerItem = null;
        firstBodyItem = null;
        firstFooterItem = null;
        selectedItem = null;
        focusedItem = null;
        lastItem = null;
        firstItem = null;
        itemCount = 0;
    }

    public final void setShowIcons(boolean show)
    {
        showIcons = show;
    }

    public final void clearImageId()
    {
        imageId = -1;
    }

    // ---- Item management ----

    public final void addItems(Widget[] items, boolean reset)
    {
        // A null array is ignored; each item is inserted with the same reset flag, so with false
        // neither focus nor needsLayout changes.
        if (items == null)
            return;
        for (int i = 0; i < items.length; i++)
            insertItem(items[i], reset);
    }

    public final void addItem(Widget item)
    {
        // reset true: focus may move to the item and the layout is marked stale.
        insertItem(item, true);
    }

    /**
     * Silently ignores items past the limit (500 unless setLimit changes it). Items are kept in a
     * doubly linked chain: nextItem points toward the end, previousItem toward the start.
     */
    private void insertItem(Widget item, boolean reset)
    {
        // Once the limit is reached the item is dropped with no error, and the caller cannot tell
        // that it was dropped.
        if (itemCount >= maxItems)
            return;
        // The first scrolling or selectable item becomes the navigation start.
        if (selectedItem == null && (item.scrollsWithBody || item.selectable))
            selectedItem = item;
        // Footer start / first scrollable item
        if (firstFooterItem == null && !item.scrollsWithBody && item.getOrder() == 1)
            firstFooterItem = item;
        else if (firstBodyItem == null && item.scrollsWithBody)
            firstBodyItem = item;
        // Insert into list
        if (lastItem == null)
        {
            // An empty chain takes the item as both its first and its last element.
            lastItem = item;
            firstItem = item;
        }
        else if (item.scrollsWithBody && firstFooterItem != null)
        {
            // A scrolling item that arrives after the footer has begun is placed just in front of
            // the footer, so the body stays contiguous; for example H, F1, F2 with footer start F1
            // becomes H, B, F1, F2.
            Widget prev = firstFooterItem.previousItem;
            if (prev == null)
            {
                // The footer starts the chain, so the body item becomes the new firstItem.
                item.nextItem = firstItem;
                firstItem.previousItem = item;
                firstItem = item;
            }
            else
            {
                prev.nextItem = item;
                item.previousItem = prev;
                item.nextItem = firstFooterItem;
                firstFooterItem.previousItem = item;
            }
        }
        else
        {
            // Otherwise the item is appended at the tail.
            lastItem.nextItem = item;
            item.previousItem = lastItem;
            lastItem = item;
        }
        // Counts every linked item, including the header and footer items.
        itemCount++;
        // An armed item whose timeout is shorter than the current tick period, or any armed item
        // while tickPeriod is not positive, sets the tick period to its timeout.
        if (item.isArmed() && (item.getTimeoutMs() < tickPeriod || tickPeriod <= 0))
        {
            setTickPeriod(item.getTimeoutMs());
        }
        // With reset true the first selectable item takes focus, the soft keys are rebuilt, and
        // the layout is marked stale; with reset false the caller must call markChanged.
        if (reset)
        {
            if (focusedItem == null && item.selectable)
            {
                focusedItem = item;
                invalidateCommands();
            }
            needsLayout = true;
        }
    }

    public final boolean containsItem(Widget item)
    {
        // Linear walk from firstItem comparing with equals; no counter is kept, so the cost grows
        // with the chain.
        Widget cur = firstItem;
        while (cur != null)
        {
            if (cur.equals(item))
                return true;
            cur = cur.nextItem;
        }
        return false;
    }

    public final void insertBefore(Widget item, Widget target)
    {
        // target must already be linked in this chain. Unlike insertItem, this ignores maxItems,
        // leaves focus as it is, and calls the listener's onSelect through notifyItemChanged.
        item.nextItem = target;
        item.previousItem = target.previousItem;
        if (target.previousItem != null)
            target.previousItem.nextItem = item;
        target.previousItem = item;
        if (target == firstItem)
            firstItem = item;
        // The footer start or body start moves to the new item only when the new item is of the
        // same kind.
        if (target == firstFooterItem && !item.scrollsWithBody)
            firstFooterItem = item;
        if (target == firstBodyItem && item.scrollsWithBody)
            firstBodyItem = item;
        itemCount++;
        needsLayout = true;
        notifyItemChanged(item, true);
    }

    public final void unlinkItems()
    {
        // Clears the links and owner of every item so that the items can be dropped; firstItem,
        // lastItem and the other markers are left as they are.
        Widget p = firstItem;
        while (p != null)
        {
            Widget cur = p;
            p = p.nextItem;
            cur.nextItem = null;
            cur.previousItem = null;
            cur.owner = null;
            cur.prevPiece = null;
            cur.nextPiece = null;
        }
    }

    public final void setLimit(short limit)
    {
        // Later insertItem calls compare against this limit; items already linked stay.
        maxItems = limit;
    }

    public final void removeWithReset(Widget item, boolean b)
    {
        // The view jumps back to the top before the item is removed.
        scrollOffset = 0;
        removeItem(item);
    }

    public final void removeItem(Widget item)
    {
        // Neighbour passed to the listener after removal; the previous item takes precedence over
        // the next when both exist.
        Widget restore = null;
        if (item.nextItem != null)
        {
            item.nextItem.previousItem = item.previousItem;
            restore = item.nextItem;
        }
        if (item.previousItem != null)
        {
            item.previousItem.nextItem = item.nextItem;
            restore = item.previousItem;
        }
        // The chain markers move on to the next item, except firstBodyItem, which moves only when
        // the next item also scrolls.
        if (firstFooterItem == item)
            firstFooterItem = item.nextItem;
        if (firstItem == item)
            firstItem = item.nextItem;
        if (firstBodyItem == item)
        {
            if (item.nextItem != null && item.nextItem.scrollsWithBody)
                firstBodyItem = item.nextItem;
            else
                firstBodyItem = null;
        }
        if (lastItem == item)
            lastItem = item.previousItem;
        // Selection and focus go to the next neighbour, or the previous one at the end of the
        // chain; neither check selectable.
        if (selectedItem == item)
            selectedItem = item.nextItem != null ? item.nextItem : item.previousItem;
        if (focusedItem == item)
            focusedItem = item.nextItem != null ? item.nextItem : item.previousItem;
        item.nextItem = null;
        item.previousItem = null;
        // The item is also cut out of its piece chain, so its pieces stay linked to each other
        // without it.
        Widget linkNext = item.nextPiece;
        Widget linkPrev = item.prevPiece;
        if (linkNext != null)
            linkNext.prevPiece = linkPrev;
        if (linkPrev != null)
            linkPrev.nextPiece = linkNext;
        item.nextPiece = null;
        item.prevPiece = null;

        // With no neighbour, the remaining first item is notified; an empty chain skips both the
        // relayout and the notification.
        if (restore == null)
            restore = firstItem;
        if (restore != null)
        {
            needsLayout = true;
            notifyItemChanged(restore, false);
        }
    }

    public final void moveFocusDown(boolean b)
    {
        // Behaves exactly like a forward-and-skip-row arrow press (-2).
        onKey(-2);
    }

    public final void setActiveItem(Widget item)
    {
        // Kept so that the soft keys are rebuilt only when focus actually changed.
        Widget old = focusedItem;
        if (item == null)
        {
            // A null item removes focus; a non-selectable item is ignored and leaves focus where
            // it was.
            if (focusedItem != null)
                focusedItem.onDeactivate();
            focusedItem = null;
        }
        else if (item.selectable)
        {
            if (focusedItem != null)
                focusedItem.onDeactivate();
            focusedItem = item;
            selectedItem = item;
            item.onActivate();
            // Scrolls the new focus into view after its activation callback has run.
            revealItem(focusedItem);
        }
        if (old != focusedItem)
            invalidateCommands();
    }

    public final void revealItem(Widget item)
    {
        if (item == null)
            return;
        // Any item becomes the selection, but only a selectable one takes focus.
        selectedItem = item;
        if (item.selectable)
            focusedItem = item;
        boolean wasVisible = scrollbarVisible;
        layoutItems(getCurrentWidth(), super.getHeight());
        // A second layout is needed when the scrollbar appears or disappears, because that changes
        // the width; layoutItems leaves needsLayout set, so the second call really lays the items
        // out again.
        if (wasVisible != scrollbarVisible)
        {
            layoutItems(getCurrentWidth(), super.getHeight());
        }

        // Only scrolling items are brought into view; header and footer items are always in place.
        if (item.scrollsWithBody)
            clampRange(item.y, item.y + item.getContentHeight());
    }

    public final Widget getFocusedItem()
    {
        return focusedItem;
    }

    public final Widget getLastItem()
    {
        return lastItem;
    }

    public final Widget getFirstItem()
    {
        return firstItem;
    }

    // ---- Scrolling / layout ----

    public final int getItemHeight()
    {
        // Row height of menu items, which is also the height of the soft key bar.
        return lineHeightOf(menuFont);
    }

    private static int lineHeightOf(Font font)
    {
        // Font height plus 3, but never below 18 pixels: a 12 px font gives 18, a 20 px font gives
        // 23.
        return Math.max(font.getHeight() + 3, 18);
    }

    public final void setImageId(int id)
    {
        imageId = id;
    }

    public final void setScreenTimeout(int ms)
    {
        // The duration is converted into a deadline on the next onTick; 0 turns the timeout off,
        // and any other value makes the screen tick every 500 ms.
        timeoutPending = true;
        timeoutValue = ms;
        if (ms != 0)
            setTickPeriod(500);
    }

    // ---- Commands ----

    public final Command addCommand(Command command)
    {
        // 99 means append at the end.
        return addCommand(command, 99);
    }

    public final Command addCommand(Command command, int index)
    {
        // An index past the end but below 99 pads the list with nulls; with 2 commands and index
        // 5, slots 2 to 4 become null and the command lands at 5. An index equal to the size, or
        // 99 and above, appends.
        if (index >= commandList.size())
        {
            if (index < 99 && index > commandList.size())
            {
                commandList.setSize(index);
                commandList.insertElementAt(command, index);
            }
            else
            {
                commandList.addElement(command);
            }
        }
        else
        {
            // An index inside the list inserts the command there and shifts the later commands
            // down.
            commandList.insertElementAt(command, index);
        }
        invalidateCommands();
        return command;
    }

    public final void removeNullCommands()
    {
        // Walks backwards so that removing an element does not shift the elements still to be
        // visited.
        for (int i = commandList.size() - 1; i >= 0; i--)
        {
            if (commandList.elementAt(i) == null)
                commandList.removeElementAt(i);
        }
    }

    public final Command setBackCommand(Command command)
    {
        // The back command is always placed on the right soft key.
        backCommand = command;
        invalidateCommands();
        return command;
    }

    public final Command getBackCommand()
    {
        return backCommand;
    }

    /**
     * The command always takes the left soft key.
     */
    public final void setLeftCommand(Command command)
    {
        fixedLeftCommand = command;
        invalidateCommands();
    }

    /**
     * Puts the command first in the screen's list and makes it the one the fire key runs.
     */
    public final void setDefaultCommand(Command command)
    {
        preferredCommand = command;
        // Index 0 puts it first in commandList, ahead of the commands already added.
        addCommand(command, 0);
    }

    public final void resetCommands(boolean invalidate)
    {
        // Drops every screen command and the back command, and sets commandsFrozen, which stops
        // arrow key navigation in handleKey.
        commandList = new Vector();
        backCommand = null;
        commandsFrozen = true;
        if (invalidate)
            invalidateCommands();
    }

    public final Command addTextCommand(String label)
    {
        // Creates a SCREEN command numbered by commandIndex; the add*Command factories do not put
        // the command into commandList.
        return newCommand(label, Command.SCREEN);
    }

    public final Command addTextCommandWithLong(String label, String longLabel)
    {
        return newCommandPair(label, longLabel, Command.SCREEN);
    }

    public final Command addLabeledCommand(String label)
    {
        // Same as addTextCommand, but the command type is ITEM.
        return newCommand(label, Command.ITEM);
    }

    public final Command addLabeledCommandWithLong(String label, String longLabel)
    {
        return newCommandPair(label, longLabel, Command.ITEM);
    }

    public final Command addTypedCommand(String label)
    {
        // Same factory with the BACK type.
        return newCommand(label, Command.BACK);
    }

    // ---- Drawing ----

    public final void paint(Graphics g)
    {
        // Soft key pressed since the last paint, drawn highlighted once
        int pressedKey = pressedSoftKey;
        // The pressed key is read and reset before drawing, so the highlight appears for exactly
        // one frame.
        pressedSoftKey = 10000;

        // Held for the whole frame so that scrollByStep cannot change scrollOffset between item
        // placement and scrollbar drawing.
        synchronized (drawLock)
        {
            // Colours are shared static fields, so each frame applies this screen's style and
            // overrides again before anything is drawn.
            applyStyle(themeId);
            syncColors();

            // customBounds (used by popups) draws a frame one pixel outside the bounds, then moves
            // the clip and origin into them, so all later drawing is relative to the box.
            if (customBounds)
            {
                g.setColor(foregroundColor);
                g.drawRect(boundX - 1, boundY - 1, boundWidth + 1, boundHeight + 1);
                g.setClip(boundX, boundY, boundWidth, boundHeight);
                g.translate(boundX, boundY);
            }

            int gw = g.getClipWidth();
            int gh = g.getClipHeight();

            // The background fill covers only the box for bounded screens, and the whole clip
            // otherwise.
            applyBackgroundColor(g);
            if (customBounds)
                g.fillRect(0, 0, boundWidth, boundHeight);
            else
            {
                g.setClip(0, 0, gw, gh);
                g.fillRect(0, 0, gw, gh);
            }

            g.setColor(foregroundColor);
            if (imageId != -1)
                g.drawImage(MailTextUtils.getIcon(imageId), gw / 2, gh / 2, Graphics.HCENTER | Graphics.VCENTER);

            // An empty screen shows only its background and centre icon; no soft keys or
            // indicators are drawn.
            if (itemCount <= 0)
                return;

            boolean wasScrollbarVisible = scrollbarVisible;
            int clipW = gw;
            // Body width is reduced by the indicator: 7 px for the bar (mode 1), arrowWidth + 2
            // for arrows (mode 0); a 240 px screen in mode 0 lays out at 228.
            if (scrollbarVisible)
            {
                if (scrollIndicatorMode == 1)
                    clipW = gw - 5 - 2;
                else if (scrollIndicatorMode == 0)
                    clipW = gw - arrowWidth - 2;
            }

            // yMin and yMax collect the on-screen top of the first scrolling item and the bottom
            // of the last one; the scrollbar size is derived from them.
            int yMin = -1, yMax = -1;
            // When the layout changes scrollbar visibility, the width is recomputed and a second
            // layout runs at the corrected width.
            if (layoutItems(clipW, gh) && (scrollbarVisible != wasScrollbarVisible))
            {
                if (scrollIndicatorMode == 1)
                    clipW = scrollbarVisible ? gw - 5 - 2 : gw;
                else if (scrollIndicatorMode == 0)
                    clipW = scrollbarVisible ? gw - arrowWidth - 2 : gw;
                layoutItems(clipW, gh);
            }

            // Draw items
            Widget item = firstItem;
            while (item != null)
            {
                // Scrolling items are drawn shifted by scrollOffset and clipped to the viewport;
                // fixed items are drawn at their own y with the full clip.
                boolean isFocusable = item.scrollsWithBody;
                if (isFocusable)
                {
                    if (yMin == -1)
                        yMin = item.y - scrollOffset;
                    yMax = item.y - scrollOffset + item.getLineHeight();
                }
                int ix = item.x;
                int iy = isFocusable ? item.y - scrollOffset : item.y;
                if (isItemInView(item, gw, gh))
                {
                    if (isFocusable)
                        g.clipRect(0, viewTop, clipW, viewBottom - viewTop + 1);
                    else
                        g.setClip(0, 0, gw, gh);

                    g.translate(ix, iy);
                    boolean focused = focusedItem == item;
                    // Every piece of a linked chain is drawn focused when any one of its pieces
                    // has focus.
                    if (!focused && (item.nextPiece != null || item.prevPiece != null))
                        focused = isChainFocused(item);
                    boolean pressed = false;
                    // The focused item is drawn pressed only during the frame after the fire key
                    // (-5).
                    if (focused && pressedKey == -5)
                        pressed = true;
                    item.paint(g, focused, pressed);
                    g.translate(-ix, -iy);
                }

                item = item.nextItem;
            }

            g.setClip(0, 0, gw, gh);

            int cw = gw, ch = gh;
            // The soft keys use the whole canvas even for a bounded popup, so the translation is
            // undone and the canvas size is used.
            if (customBounds)
            {
                g.translate(-boundX, -boundY);
                cw = DisplayManager.getCanvas().getWidth();
                ch = DisplayManager.getCanvas().getHeight();
                g.setClip(0, 0, cw, ch);
            }

            Font prevFont = g.getFont();
            g.setFont(menuFont);

            // Forced rebuild, so the labels always reflect the focus and commands of this frame.
            rebuildMenuCommands(true);

            int lh = lineHeightOf(menuFont);
            softKeyBar.render(0, ch - lh, cw, lh, g);

            int skX = -1, skW = 0;
            // Highlight boxes: the left one starts at x 0, the right one ends at the edge, and the
            // middle one is centred; with a 240 px screen and a 30 px middle label, skW is 34 and
            // skX is 103.
            if (pressedKey != 10000)
            {
                if (pressedKey == -6 && leftCommand != null)
                {
                    skW = menuFont.stringWidth(leftCommand.getLabel()) + 3;
                    skX = 0;
                }
                else if (pressedKey == -7 && rightCommand != null)
                {
                    skW = menuFont.stringWidth(rightCommand.getLabel()) + 3;
                    skX = cw - skW - 1 + 1;
                }
                else
                {
                    if (pressedKey == -5 && middleCommand != null)
                    {
                        skW = softKeyFont.stringWidth(middleCommand.getLabel()) + 4;
                        skX = cw / 2 - skW / 2;
                    }
                }
                if (skX >= 0)
                {
                    g.setColor(softKeyBgColor);
                    g.fillRect(skX, ch - lh + 1, skW, lh);
                }
            }

            // Each label is drawn in softKeyFgColor only on the frame its key was pressed, then
            // the normal colour is restored for the next label.
            g.setColor(softKeyTextColor);
            Command cmd;
            if ((cmd = leftCommand) != null)
            {
                if (pressedKey == -6)
                    g.setColor(softKeyFgColor);
                g.drawString(cmd.getLabel(), 1, ch - 1, Graphics.LEFT | Graphics.BOTTOM);
                g.setColor(softKeyTextColor);
            }
            if ((cmd = rightCommand) != null)
            {
                if (pressedKey == -7)
                    g.setColor(softKeyFgColor);
                g.drawString(cmd.getLabel(), cw - 1, ch - 1, Graphics.RIGHT | Graphics.BOTTOM);
                g.setColor(softKeyTextColor);
            }
            g.setFont(softKeyFont);
            if ((cmd = middleCommand) != null)
            {
                if (pressedKey == -5)
                    g.setColor(softKeyFgColor);
                g.drawString(cmd.getLabel(), cw / 2, ch - 1, Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(softKeyTextColor);
            }
            g.setFont(prevFont);

            // The origin is moved back into the box so that the indicators are drawn inside a
            // popup's bounds.
            if (customBounds)
            {
                g.translate(boundX, boundY);
                g.setClip(0, 0, boundWidth, boundHeight);
                cw = g.getClipWidth();
                ch = g.getClipHeight();
            }

            // Scroll indicator arrows or scroll bar
            int arX = cw - getScrollIndicatorWidth();
            // Arrows: the up arrow shows whenever the view is scrolled, and the down arrow when
            // updateMoreBelow found content below the viewport.
            if (scrollIndicatorMode == 0)
            {
                if (scrollOffset > 0)
                    drawArrow(g, arX, firstBodyItem.y + 2, true);
                if (moreBelow)
                {
                    drawArrow(g, arX, viewBottom - getScrollIndicatorWidth(), false);
                    maxScrollSeen = Math.max(scrollOffset, maxScrollSeen);
                }
            }
            else if (scrollbarVisible)
            {
                // Scrollbar: thumb height is track squared over content span. With viewTop 20,
                // viewBottom 280 and a span of 600, h is 257, thumbH is 257*257/600 = 110, and at
                // scrollOffset 100 thumbY is 22 + 257*100/600 = 64.
                int sbX = cw - getScrollIndicatorWidth();
                int trackTop = viewTop, trackBottom = viewBottom, yEnd = yMax;
                trackTop += 2;
                trackBottom -= 1;
                yEnd -= 3;
                int h = trackBottom - trackTop;
                int thumbH = h * h / (yEnd - yMin);
                int thumbY = trackTop + (trackBottom - trackTop) * scrollOffset / (yEnd - yMin);
                int boundsTop = trackTop - 1;
                // The thumb is held inside the track's bottom edge when the rounded position would
                // overshoot it.
                if (thumbH + thumbY > h + boundsTop)
                    thumbY = h + boundsTop - thumbH;
                g.setColor(scrollBarColor);
                g.fillRect(sbX + 1, thumbY, 5, thumbH);
                g.setColor(scrollBarBorder);
                g.drawRect(sbX, boundsTop, 5, h);
            }

            // Clear translate
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, cw, ch);

            // Paint shared popups (icons)
            if (showIcons && !customBounds)
            {
                Widget sp = sharedPopups;
                while (sp != null)
                {
                    g.setColor(iconBg);
                    int px = sp.x, py = sp.y;
                    if (px < 0) px += cw - sp.getContentWidth();
                    if (py < 0) py += ch - sp.getContentHeight();
                    g.translate(px, py);
                    sp.paint(g, focusedItem == sp, false);
                    g.translate(-px, -py);
                    sp = sp.nextItem;
                }
            }
        }
    }

    // True when the focused item is linked to the given item through its next/prev chain
    private boolean isChainFocused(Widget item)
    {
        // Walks both directions of the piece chain from the given item, so any linked piece can
        // report the focus.
        if (item != null)
        {
            for (Widget n = item.nextPiece; n != null; n = n.nextPiece)
            {
                if (focusedItem == n)
                    return true;
            }
            for (Widget p = item.prevPiece; p != null; p = p.prevPiece)
            {
                if (focusedItem == p)
                    return true;
            }
        }
        return false;
    }

    public final void layoutAtCurrentWidth()
    {
        // Lays out at the width that allows for the current indicator; it does nothing unless
        // needsLayout is set.
        layoutItems(getCurrentWidth(), super.getHeight());
    }

    // ---- Input handling ----

    private boolean isItemInView(Widget item, int screenW, int screenH)
    {
        // A fixed item counts as visible when either its x or its y lies inside the screen; a
        // scrolling item counts when it overlaps the viewport. With viewTop 20, viewBottom 280 and
        // scroll 30, an item at y 300 is at 270 on screen and so visible.
        if (item == null)
            return false;
        if (!item.scrollsWithBody)
            return item.x < screenW || item.y < screenH;
        int absY = item.y - scrollOffset;
        return (absY + item.getContentHeight() > viewTop) && (absY < viewBottom);
    }

    public final synchronized void onKey(int keyCode)
    {
        // Public entry point; handleKey is synchronized on the same screen, so key handling never
        // interleaves.
        handleKey(keyCode);
    }

    private synchronized void handleKey(int keyCode)
    {
        // Digits, star and hash arrive as their ASCII codes: 48 to 57, 42 and 35.
        boolean isDigit = (keyCode >= 48 && keyCode <= 57);
        boolean isStar = (keyCode == 42);
        boolean isHash = (keyCode == 35);
        boolean isSpecialKey = isDigit || isStar || isHash;

        // Bindings are skipped while the focused item is of kind 16, 2, 3 or 4, so those items
        // receive the keys themselves.
        boolean canProcessKey = (focusedItem != null)
            ? (focusedItem.kind != 16 && focusedItem.kind != 2
                && focusedItem.kind != 3 && focusedItem.kind != 4)
            : true;

        boolean handled = false;

        // Key binding lookup
        if (keyBindings != null && isSpecialKey && canProcessKey)
        {
            Command matchedCmd = null;
            if (keyBindings != null)
            {
                // Makes sure menuCommands exists, because a binding fires only for commands that
                // are in the menu.
                rebuildMenuCommands(false);
                Enumeration keys = keyBindings.keys();
                while (keys.hasMoreElements())
                {
                    Command cmd = (Command)keys.nextElement();
                    Object[] slot = (Object[])keyBindings.get(cmd);
                    char storedChar = ((Character)slot[CHAR_SLOT]).charValue();

                    // Maps each handled code to itself and any other code to 0, so only the twelve
                    // binding keys can match a stored character.
                    int keyChar;
                    switch (keyCode)
                    {
                        case 48: keyChar = 48; break;
                        case 49: keyChar = 49; break;
                        case 50: keyChar = 50; break;
                        case 51: keyChar = 51; break;
                        case 52: keyChar = 52; break;
                        case 53: keyChar = 53; break;
                        case 54: keyChar = 54; break;
                        case 55: keyChar = 55; break;
                        case 56: keyChar = 56; break;
                        case 57: keyChar = 57; break;
                        case 35: keyChar = 35; break;
                        case 42: keyChar = 42; break;
                        default: keyChar = 0;
                    }

                    if (storedChar == keyChar)
                    {
                        // On a normal screen, the command must be in this screen's menu; on a
                        // popup, it must be in the menu of the screen that opened the popup.
                        boolean allowed = (!popupMode && menuCommands != null)
                            ? menuCommands.contains(cmd)
                            : popupMode && sharedPopupOwner != null
                                && sharedPopupOwner.menuCommands != null
                                ? sharedPopupOwner.menuCommands.contains(cmd)
                                : false;

                        if (allowed || bindingsIgnoreMenu)
                        {
                            matchedCmd = cmd;
                            // Hashtable enumeration order is not defined, so when several commands
                            // share a key, which of them fires is not fixed.
                            break;
                        }
                    }
                }
            }

            Command cmd = matchedCmd;
            if (matchedCmd != null)
            {
                Object[] slot = (Object[])keyBindings.get(cmd);
                Widget cmdItem = (Widget)slot[CMD_SLOT];

                // In a popup, the owner screen is shown and painted again before its listener runs
                // the command. The target is the bound item, else the owner's focused item, else
                // the popup's own focus.
                if (popupMode)
                {
                    if (sharedPopupOwner != null)
                    {
                        if (cmdItem == null && sharedPopupOwner.focusedItem != null)
                        {
                            DisplayManager.show(sharedPopupOwner);
                            sharedPopupOwner.serviceRepaints();
                            cmdItem = sharedPopupOwner.focusedItem;
                        }
                        else if (cmdItem == null)
                            cmdItem = focusedItem;
                        sharedPopupOwner.screenListener.onCommand(cmd, cmdItem, sharedPopupOwner);
                        // The owner link is cleared, so a second binding press in the same popup
                        // runs nothing.
                        sharedPopupOwner = null;
                    }
                }
                else
                {
                    // Without a bound item, the command acts on the current focus.
                    if (cmdItem == null)
                        cmdItem = focusedItem;
                    screenListener.onCommand(cmd, cmdItem, this);
                }
                handled = true;
            }
        }

        if (!handled)
        {
            // Soft key presses are drawn highlighted before they are handled: the key is stored,
            // the frame is painted at once, and the thread waits 50 ms so that the highlight can
            // be seen.
            if (pressedSoftKey == 10000)
            {
                boolean isSoftKey = (keyCode == -6
                    || keyCode == -7
                    || keyCode == -5
                    || keyCode == 10000);
                if (isSoftKey)
                {
                    pressedSoftKey = keyCode;
                    repaint();
                    serviceRepaints();
                    // Brief pause for visual feedback
                    try { Thread.sleep(50L); } catch (Exception e) {}
                }
            }

            boolean consumed = false;
            // Recorded so that onKeyRepeated can ignore repeats arriving within 250 ms.
            lastKeyTime = System.currentTimeMillis();

            // Let focused item handle first
            if (focusedItem != null)
                consumed = focusedItem.handleKey(keyCode);

            if (!consumed)
            {
                Command softKeyCommand = null;
                rebuildMenuCommands(true);

                // -6 runs the left command, -7 the right, -5 the default command when the menu is
                // not empty, 10000 the menu placeholder (or back inside a popup), and -11 the back
                // command.
                if (keyCode == -6)
                    softKeyCommand = leftCommand;
                else if (keyCode == -7)
                    softKeyCommand = rightCommand;
                else if (keyCode == -5)
                {
                    if (menuCommands == null)
                    {
                        rebuildMenuCommands(true);
                    }
                    if (menuCommands.size() > 0 && defaultCommand != null)
                        softKeyCommand = defaultCommand;
                }
                else if (keyCode == 10000) // middle soft key
                {
                    if (middleCommand != null)
                    {
                        softKeyCommand = menuCommand;
                        if (popupMode)
                            softKeyCommand = backCommand;
                    }
                }
                else if (keyCode == -11)
                    softKeyCommand = backCommand;

                if (softKeyCommand != null)
                {
                    consumed = true;
                    // A popup opens only for the menu placeholder, with a non-empty menu, on a
                    // screen that is not itself bounded, so popups do not open further popups.
                    if (softKeyCommand == menuCommand && menuCommands.size() > 0 && !customBounds)
                    {
                        // Build popup menu
                        popupMenu = new ListScreen(this);
                        popupMenu.customBounds = true;
                        // Removes the header the constructor added, so that the popup holds only
                        // command rows.
                        popupMenu.resetContent();
                        popupMenu.popupMode = true;
                        popupMenu.scrollIndicatorMode = 0;

                        // With popup keys allowed, the popup shares this screen's bindings, and
                        // the presses are routed back through sharedPopupOwner.
                        if (allowPopupKeys)
                        {
                            sharedPopupOwner = this;
                            popupMenu.keyBindings = sharedPopupOwner.keyBindings;
                        }
                        else
                        {
                            sharedPopupOwner = null;
                            popupMenu.keyBindings = null;
                        }
                        popupMenu.setContentCentered(false);
                        popupMenu.fallbackFocus = true;
                        // While set, invalidateCommands on this screen does nothing, so
                        // menuCommands keeps the order that the row tags point into.
                        popupOpen = true;
                        rebuildMenuCommands(true);

                        // Open command
                        popupMenu.addCommand(cmdOpen, 99);

                        // Back command
                        popupMenu.setBackCommand(cmdCancel);

                        // Add menu items
                        int itemH = -1;
                        // Each row is tagged with its index in menuCommands; null entries are
                        // skipped but keep their index, so the tags still match positions.
                        for (int i = 0; i < menuCommands.size(); i++)
                        {
                            Command mc = commandAt(menuCommands, i);
                            if (mc == null) continue;
                            // The long label is preferred and the short label is used when it is
                            // empty; the row icon shows the bound key, if any.
                            String label = mc.getLongLabel();
                            if (MailTextUtils.isNullOrEmpty(label))
                                label = mc.getLabel();

                            FormItem formItem =
                                FormItem.createRow(popupMenu, new String[] { label },
                                    new int[] { shortcutIconOf(mc) },
                                    new int[]{0, 2}, true, false, (short)2052);
                            formItem.setTag(String.valueOf(i));
                            popupMenu.insertItem(formItem, true);

                            if (itemH == -1)
                                itemH = formItem.getLineHeight();
                        }

                        // The popup shows at most six rows: with 20 px rows and 8 commands it is
                        // 120 px tall, and on a 320 px screen with an 18 px bar it sits at y 181,
                        // 160 px wide at x 40.
                        int listHeight = 0 + itemH * Math.min(menuCommands.size(), 6);
                        int popupH = super.getHeight() - listHeight;
                        int softKeyH = lineHeightOf(menuFont);
                        int popupY = popupH - softKeyH - 1;
                        popupMenu.setBounds(40, popupY, 160, listHeight);

                        DisplayManager.show(popupMenu);
                        popupOpen = false;
                    }
                    else
                    {
                        // Any other soft key command goes to the focused item first and then to
                        // the listener.
                        dispatchCommand(softKeyCommand);
                    }
                }
            }

            // Extra listener key dispatch
            if (!consumed && extraListeners != null)
            {
                // Extra listeners are asked in the order they were added, until one consumes the
                // key.
                for (int ei = 0; ei < extraListeners.length; ei++)
                {
                    if (consumed = extraListeners[ei].handleKey(keyCode))
                        break;
                }
            }

            if (!consumed && selectedItem != null)
            {
                Widget prevFocused = focusedItem;
                Widget prevSelected = selectedItem;

                // Navigation keys
                boolean isBackward = (keyCode == -1 || keyCode == -3);
                // Arrow codes: -1 and -3 move backward via previousItem, -2 and -4 forward via nextItem;
                // -1 and -2 also skip across the items of a row.
                if (!commandsFrozen && (keyCode == -3 || keyCode == -1 || keyCode == -2 || keyCode == -4))
                {
                    // Navigation restarts from the focused item when it is visible and lies on the
                    // side the move goes to, so a stale selection does not cause jumps.
                    if (focusedItem != null && focusedItem.scrollsWithBody)
                    {
                        if (isItemInView(focusedItem, getUsableWidth(), super.getHeight()))
                        {
                            if (!isBackward && selectedItem.y <= focusedItem.y)
                                selectedItem = focusedItem;
                            else if (isBackward && selectedItem.y > focusedItem.y)
                                selectedItem = focusedItem;
                        }
                    }

                    // Skip over items that are still in view
                    Widget next = selectedItem;
                    // Pieces of a linked chain that are still on screen are stepped over, so one
                    // press leaves the whole visible chain.
                    boolean stepped = false;
                    while ((isBackward && next.prevPiece != null) || (!isBackward && next.nextPiece != null))
                    {
                        if (isItemInView(next, getUsableWidth(), super.getHeight()))
                        {
                            next = findNextItem(keyCode, next);
                            stepped = true;
                        }
                        else
                            break;
                    }
                    if (!stepped)
                        next = findNextItem(keyCode, next);

                    Object[] req = AppController.instance.getPendingRequest();
                    short reqType = 0;
                    if (req != null)
                        reqType = ((Short)req[0]).shortValue();
                    // When the controller's pending request has type 4122, the view also scrolls
                    // by 10 pixels per arrow press.
                    if (reqType == 4122)
                        scrollByStep(keyCode);

                    // A selectable item is taken at once. A non-selectable scrolling item is taken
                    // only if reaching it scrolled the view, so long text pages through before the
                    // next item. Other items are skipped.
                    while (next != null)
                    {
                        boolean accepted = false;
                        if (next.selectable)
                            accepted = true;
                        else if (next.scrollsWithBody)
                            accepted = adjustScrollForItem(isBackward, next);

                        if (!accepted)
                            next = findNextItem(keyCode, next);
                        else
                        {
                            selectedItem = next;
                            if (next.selectable)
                                focusedItem = next;
                            break;
                        }
                    }

                    // Wrap around to the other end of the list
                    if (next == null && fallbackFocus)
                    {
                        // The wrap goes back to the other end: the last item when moving backward,
                        // or the first item with the scroll reset to the top when moving forward.
                        Widget wrap;
                        if (isBackward)
                            wrap = lastItem;
                        else
                        {
                            wrap = firstItem;
                            setScrollOffset(0);
                        }
                        while (wrap != null)
                        {
                            if (wrap.isSelectable())
                            {
                                focusedItem = wrap;
                                selectedItem = wrap;
                                break;
                            }
                            wrap = findNextItem(keyCode, wrap);
                        }
                    }

                    // Activation callbacks run only when focus really moved, old item first.
                    if (prevFocused != focusedItem)
                    {
                        if (prevFocused != null)
                            prevFocused.onDeactivate();
                        if (focusedItem != null)
                            focusedItem.onActivate();
                    }
                }

                // A new selection is scrolled into view, and then the arrows, soft keys and screen
                // are refreshed.
                if (prevSelected != selectedItem)
                {
                    if (selectedItem.isScrollingWithBody())
                    {
                        int top = selectedItem.y;
                        clampRange(top, top + selectedItem.getContentHeight());
                    }
                    updateMoreBelow();
                    invalidateCommands();
                    repaint();
                }
            }
        }
    }

    private boolean adjustScrollForItem(boolean backward, Widget item)
    {
        boolean moved = false;
        int newScroll = scrollOffset;
        // The first scroll picks the step size from defaultFontHeight.
        if (scrollDelta == -1)
            scrollDelta = defaultFontHeight;

        if (backward)
        {
            // Backward: scroll one step up only when the item's top is above the viewport, without
            // going past the first body item. Scroll 50, step 16, viewTop 20, item at 60 gives 34;
            // from scroll 10, the top item at 20 clamps the result to 0.
            int itemY = item.y - newScroll;
            if (itemY < viewTop)
            {
                newScroll -= scrollDelta;
                Widget top = firstBodyItem != null ? firstBodyItem : firstItem;
                int topY = top.y;
                if (topY - newScroll > viewTop)
                    newScroll = topY - viewTop;
                moved = true;
            }
        }
        else
        {
            // Forward: scroll one step down only when the item's bottom is below the viewport,
            // without moving the last body item's bottom above viewBottom.
            int itemBottom = (item.y + item.getContentHeight()) - newScroll;
            if (itemBottom > viewBottom)
            {
                newScroll = newScroll + scrollDelta;
                Widget bottom = firstFooterItem == null ? lastItem : firstFooterItem.previousItem;
                int bottomY = bottom.y + bottom.getContentHeight();
                if (bottomY - newScroll < viewBottom)
                    newScroll = bottomY - viewBottom;
                moved = true;
            }
        }
        // Written even when nothing moved; the return value tells the caller whether the item is
        // reachable yet.
        scrollOffset = newScroll;
        return moved;
    }

    private static Widget findNextItem(int keyCode, Widget from)
    {
        if (from == null)
            return null;
        Widget result = null;
        // -3 and -4 step one item back or forward.
        if (-3 == keyCode && from.previousItem != null)
            result = from.previousItem;
        else if (-1 == keyCode && from.previousItem != null)
        {
            // -1 and -2 also skip the rest of the current row. From A(0,40) with B(80,40) and
            // C(0,60), -2 moves through B to C and stops there, since C is neither on A's row nor
            // right of A.
            result = from.previousItem;
            while (result.previousItem != null && result.previousItem.selectable && !result.isFullWidth()
                && (result.y >= from.y || result.x > from.x))
            {
                result = result.previousItem;
            }
        }
        else if (-4 == keyCode && from.nextItem != null)
            result = from.nextItem;
        else if (-2 == keyCode && from.nextItem != null)
        {
            result = from.nextItem;
            while (result.nextItem != null && result.nextItem.selectable && !result.isFullWidth()
                && (result.y <= from.y || result.x < from.x))
            {
                result = result.nextItem;
            }
        }
        return result;
    }

    protected final synchronized void onKeyRepeated(int keyCode)
    {
        long now = System.currentTimeMillis();
        // Repeats are handled at most once every 250 ms after the last key; the focused item gets
        // them first.
        if (now - lastKeyTime >= 250L)
        {
            boolean handled = (focusedItem != null) ? focusedItem.handleRepeat(keyCode) : false;
            if (!handled)
                handleKey(keyCode);
        }
    }

    protected final void onSizeChanged(int w, int h)
    {
        // Only the width is stored; the layout is redone when something next marks needsLayout.
        width = w;
        repaint();
        serviceRepaints();
    }

    // Updates whether content continues below the visible area
    private void updateMoreBelow()
    {
        moreBelow = false;
        Widget item = lastItem;
        // With a footer, the last body item is the one just in front of it.
        if (firstFooterItem != null)
            item = firstFooterItem.previousItem;
        if (item != null)
        {
            int itemBottom = item.y + item.getContentHeight();
            if (itemBottom - scrollOffset > viewBottom)
                moreBelow = true;
        }
    }

    protected final void onTick()
    {
        long now = System.currentTimeMillis();

        Widget item = firstItem;
        while (item != null)
        {
            // Each armed item past its deadline is restarted before it fires, and it is told
            // whether it has focus.
            if (item.isArmed() && item.getDeadline() <= now)
            {
                item.restartTimer();
                item.onTimer(focusedItem == item);
            }
            item = item.nextItem;
        }

        if (timeoutValue != 0L)
        {
            if (timeoutPending)
            {
                // The first tick turns the duration into a deadline: 5000 ms set and first seen at
                // time 1000 gives a deadline of 6000.
                timeoutValue = now + timeoutValue;
                timeoutPending = false;
            }
            if (now >= timeoutValue)
            {
                // Expiry sends emptyCommand and skips the repaint for this tick.
                dispatchCommand(emptyCommand);
                return;
            }
        }

        boolean needRepaint = false;
        // When the periodic delay has passed, the screen repaints only while the listener reports
        // itself active.
        if (delay > -1)
        {
            if (deadline < now)
            {
                needRepaint = screenListener.isActive();
                deadline = now + (long)delay;
            }
        }

        if (needRepaint)
            repaint();
    }

    public final void onCommand(Command command, Widget item, ListScreen screen)
    {
        // Handles the screen's own popup: Open reads the row tag as an index into menuCommands and
        // runs that command, and any other popup command just shows this screen again.
        if (screen == popupMenu && command == cmdOpen)
        {
            int idx = Integer.parseInt(item.getTag());
            dispatchCommand(commandAt(menuCommands, idx));
        }
        else
            DisplayManager.show(this);

        // The popup is closed, so the existing menu is kept unless it went stale meanwhile.
        rebuildMenuCommands(false);
        popupMenu = null;
        popupClosing = false;
    }

    public final Command[] getCommands(Widget item, ListScreen screen)
    {
        // The popup's listener adds no commands of its own, so the popup shows only Open and
        // Cancel.
        return null;
    }

    public final void onSelect(Widget item)
    {
    }

    public final boolean isActive()
    {
        // A popup never asks for periodic repaints through onTick.
        return false;
    }

    public final void markChanged()
    {
        needsLayout = true;
    }

    // ---- Helpers ----

    public final void notifyItemChanged(Widget item, boolean notify)
    {
        // With notify true, the listener's onSelect sees the item; the screen is then repainted.
        notifyScreenListener(item, notify, false);
        repaint();
    }

    public final void notifyItemChangedAndMenu(Widget item, boolean notify)
    {
        // Always notifies the listener and rebuilds the soft keys, but does not repaint.
        notifyScreenListener(item, true, true);
    }

    final void notifyScreenListener(Widget item, boolean notify, boolean refreshCommands)
    {
        if (notify)
        {
            screenListener.onSelect(item);
            if (refreshCommands)
                invalidateCommands();
        }
        if (needsLayout)
        {
            super.getHeight();
            return;
        }
        item.getContentHeight();
    }

    final void clampRange(int top, int bottom)
    {
        // The item's top is aligned first and then its bottom, so an item taller than the viewport
        // ends up bottom-aligned. Example: viewTop 20, viewBottom 280, item 300..330 gives scroll
        // 50. The result is never below 0.
        if (top - scrollOffset < viewTop)
        {
            scrollOffset = top - viewTop;
            scrollChanged = true;
        }
        if (bottom - scrollOffset > viewBottom)
        {
            scrollOffset = bottom - viewBottom;
            scrollChanged = true;
        }
        if (scrollOffset < 0)
            scrollOffset = 0;
        if (scrollChanged)
        {
            updateMoreBelow();
            repaint();
        }
    }

    public final void scrollTo(int newScroll)
    {
        // Negative values and the current offset are ignored; no upper limit is applied here.
        if (newScroll >= 0 && newScroll != scrollOffset)
        {
            scrollOffset = newScroll;
            updateMoreBelow();
            repaint();
        }
    }

    public final int getScrollOffset()
    {
        return scrollOffset;
    }

    private void setScrollOffset(int newScroll)
    {
        scrollOffset = newScroll;
    }

    public final void focusItem(Widget item)
    {
        layoutItems(getCurrentWidth(), super.getHeight());

        // Position is taken after a fresh layout, so it reflects the current width.
        int itemY = item.y;
        item.getContentHeight();

        selectedItem = item;
        if (item.selectable)
            focusedItem = item;

        // An item below viewTop is scrolled toward the top of the viewport, as far as the content
        // allows: item at 400, viewTop 20, content bottom 600 and viewBottom 280 give min(320,
        // 380) = 320, added to the current offset.
        if (itemY > viewTop)
        {
            int totalHeight = lastItem.y + lastItem.getContentHeight();
            int bottomOverflow = totalHeight - viewBottom;
            int scrollBy = 0;
            if (bottomOverflow > 0)
                scrollBy = Math.min(bottomOverflow, itemY - viewTop);

            scrollOffset = scrollOffset + scrollBy;
            scrollChanged = true;
            updateMoreBelow();
            repaint();
            return;
        }
        // Items at or above viewTop are brought into view by revealItem.
        revealItem(item);
    }

    // ---- Private implementation ----

    private void dispatchCommand(Command command)
    {
        // The focused item may handle the command itself; while the popup is open, this screen is
        // shown and painted first.
        if (focusedItem != null)
        {
            if (popupMenu != null)
            {
                DisplayManager.show(this);
                serviceRepaints();
            }
            if (focusedItem.handleCommand(command))
            {
                notifyItemChanged(focusedItem, true);
                return;
            }
        }
        // The listener receives commands the item did not take, including those with no focused
        // item.
        screenListener.onCommand(command, focusedItem, this);
        System.gc();
    }

    private void applyBackgroundColor(Graphics g)
    {
        // A per-screen background overrides the shared backgroundColor without changing it.
        if (customBgSet)
        {
            g.setColor(customBgColor);
            return;
        }
        g.setColor(backgroundColor);
    }

    public final void setReserveIndicatorWidth(boolean autoScroll)
    {
        reserveIndicatorWidth = autoScroll;
    }

    public final int getUsableWidth()
    {
        // Subtracts the indicator only when it is reserved, ignoring whether the scrollbar is
        // shown.
        int w = super.getWidth();
        if (reserveIndicatorWidth)
            w -= getScrollIndicatorWidth();
        return w;
    }

    public final int getCurrentWidth()
    {
        int w = super.getWidth();
        // Subtracts the indicator when the scrollbar is shown or reserved: 240 px in mode 0 gives
        // 228.
        if (!scrollbarVisible && !reserveIndicatorWidth)
            return w;
        return w - getScrollIndicatorWidth();
    }

    public final int getWidthWithoutScrollIndicator()
    {
        return super.getWidth() - getScrollIndicatorWidth();
    }

    public final void setScrollIndicatorMode(short mode)
    {
        scrollIndicatorMode = mode;
    }

    public static void setInitialScrollIndicatorMode(short mode)
    {
        // New screens copy this value at construction; screens already built keep their own mode.
        initialScrollIndicatorMode = mode;
    }

    public final int getScrollIndicatorWidth()
    {
        // The bar is 5 px plus 2 px of gap; arrows are arrowWidth plus 2; other modes reserve
        // nothing.
        if (scrollIndicatorMode == 1)
            return 7;
        if (scrollIndicatorMode == 0)
            return arrowWidth + 2;
        return 0;
    }

    private void drawArrow(Graphics g, int x, int y, boolean up)
    {
        // An outer triangle is filled in the background colour, then an inner triangle one pixel
        // smaller in scrollBarColor. An up arrow at (228,22) has apex (233,22) and base y 28; its
        // inner apex is (233,23) with base (229,27) to (237,27).
        int half = arrowWidth / 2;
        applyBackgroundColor(g);
        int ax, ay, bx, by, cx, cy;
        if (up)
        {
            ax = x + half; ay = y;
            bx = x; cx = x + arrowWidth;
            by = cy = y + arrowHeight;
        }
        else
        {
            ax = x; by = y; ay = y;
            bx = x + arrowWidth; cx = x + half; cy = y + arrowHeight;
        }
        g.fillTriangle(ax, ay, bx, by, cx, cy);

        // Shrink by one pixel for the inner fill
        if (up)
        {
            ay++;
            cy--;
            by = cy;
            bx++;
            cx--;
        }
        else
        {
            by++;
            ay = by;
            cy--;
            ax++;
            bx--;
        }
        g.setColor(scrollBarColor);
        if (up)
        {
            drawTriangle(g, bx, by, cx, cy, ax, ay);
            return;
        }
        drawTriangle(g, ax, ay, bx, by, cx, cy);
    }

    private static void drawTriangle(Graphics g, int ax, int ay, int bx, int by, int cx, int cy)
    {
        g.fillTriangle(ax, ay, bx, by, cx, cy);
    }

    /**
     * Lays out every item only when needsLayout is set; returns false without touching positions
     * otherwise, so callers use the return value to know whether scrollbarVisible may have
     * changed.
     */
    private boolean layoutItems(int w, int h)
    {
        // needsLayout is never cleared here, so each later call lays out again until scrollByStep
        // clears the flag.
        if (!needsLayout)
            return false;
        viewTop = -1;
        viewBottom = 0;
        int x = 0;
        int y = 0;

        // Compute button height
        int btnHeight;
        // The bar height follows whichever of the two soft key fonts is taller.
        if (softKeyFont.getHeight() > menuFont.getHeight())
            btnHeight = lineHeightOf(softKeyFont);
        else
            btnHeight = lineHeightOf(menuFont);

        // Layout footer items from the bottom up
        if (firstFooterItem != null)
        {
            // Footer items are stacked upward from above the soft key bar: with h 320, an 18 px
            // bar and footer heights 20 then 30, the last footer item is at 272 and the one before
            // it at 252.
            Widget footerItem = lastItem;
            int hy = h - btnHeight;
            // Footer items are the run from lastItem back to firstFooterItem, walked through
            // previousItem, each stacked upward from just above the soft key bar.
            while (footerItem != firstFooterItem.previousItem)
            {
                hy -= footerItem.getContentHeight();
                footerItem.x = 0;
                footerItem.y = hy;

                footerItem = footerItem.previousItem;
            }
        }

        // Layout content
        Widget cur = firstItem;
        int rowH = 0;
        contentHeight = 0;
        // Content runs from firstItem along nextItem up to, but not including, firstFooterItem; with
        // no footer this is the whole list because firstFooterItem is null.
        while (cur != firstFooterItem)
        {
            // Shared popups in the chain keep their own coordinates and take no space.
            if (cur.isSharedPopup())
            {
                cur = cur.nextItem;
                continue;
            }

            // Full-width items span the screen; others use their own width, cut down to the screen
            // width.
            int itemW = cur.isFullWidth() ? w : cur.getContentWidth();
            if (itemW > w)
                itemW = w;
            short align = cur.getAlign();

            // Line wrap
            if (x + itemW > w)
            {
                // On wrap the row advance uses the height of the item reached through previousItem, not
                // the current one; previousItem is null for firstItem, so the first item must never
                // need to wrap.
                y += cur.previousItem.getContentHeight();
                if (cur.scrollsWithBody)
                    contentHeight += cur.previousItem.getContentHeight();
                x = 0;
                rowH = 0;
                cur.previousItem.markHeightOverridden(true);
            }

            if (!centerContent)
            {
                // Without centring, align 3 centres the item and align 2 puts it at the right:
                // width 100 on 240 gives x 70.
                if (align == 3)
                    x = (w - cur.getContentWidth()) / 2;
                else if (align == 2)
                    x = w - cur.getContentWidth();
            }

            cur.x = x;
            cur.y = y;

            // Narrow items that do not break the line share a row and advance x; full width,
            // line-breaking or last items close the row and move y down by the tallest height seen.
            if (!cur.isFullWidth() && !cur.isLineBreak() && cur.nextItem != null)
            {
                x += itemW;
                if (cur.getContentHeight() > rowH)
                    rowH = cur.getContentHeight();
            }
            else
            {
                if (cur.getContentHeight() > rowH)
                {
                    // An item with its height overridden contributes the override height instead
                    // of its full height.
                    if (!cur.isHeightOverridden())
                        rowH = cur.getContentHeight();
                    else
                        rowH = cur.getOverrideHeight();
                }
                y += rowH;
                if (cur.scrollsWithBody)
                    contentHeight += rowH;
                rowH = 0;
                x = 0;
            }

            cur = cur.nextItem;
        }

        // Scroll area bounds
        if (firstBodyItem != null)
        {
            // The body viewport runs from the first body item to one pixel above the footer, or to
            // the soft key bar, which bounded screens do not reserve.
            super.getHeight();
            viewTop = firstBodyItem.y;
            int bottomY;
            int gap;
            if (firstFooterItem != null)
            {
                bottomY = firstFooterItem.y;
                gap = 1;
            }
            else
            {
                bottomY = super.getHeight();
                gap = customBounds ? 0 : btnHeight;
            }
            viewBottom = bottomY - gap;
            // Example: viewTop 20, viewBottom 302 and content 400 exceed 282, so the scrollbar
            // shows.
            scrollbarVisible = viewBottom - viewTop > 0 && contentHeight > viewBottom - viewTop
                && scrollbarAllowed;
            if (centerContent)
            {
                // Center each row horizontally
                Widget row = firstBodyItem;
                while (row != firstFooterItem)
                {
                    if (!row.isFullWidth())
                    {
                        int startX = row.x;
                        Widget rowEnd;
                        // Gathers the items sharing one y value so the whole row is centred as a
                        // block; the walk stops at the footer start, at a line-breaking item or at
                        // the end of the chain.
                        for (rowEnd = row; rowEnd != firstFooterItem && !rowEnd.isLineBreak()
                            && rowEnd.nextItem != null && rowEnd.y == rowEnd.nextItem.y;)
                            rowEnd = rowEnd.nextItem;

                        // The row's total width is centred: items spanning 0 to 150 on a 240 px
                        // screen all move right by 45.
                        int centerX = (w - (rowEnd.x + rowEnd.getContentWidth() - startX)) / 2;
                        for (Widget r = row; r != rowEnd.nextItem; r = r.nextItem)
                            r.x += centerX;
                        row = rowEnd.nextItem;
                        continue;
                    }
                    row = row.nextItem;
                }

                // Center the content vertically in the free space
                Widget last;
                int limitY;
                if (firstFooterItem != null)
                {
                    last = firstFooterItem.previousItem;
                    limitY = firstFooterItem.y;
                }
                else
                {
                    last = lastItem;
                    limitY = super.getHeight() - btnHeight;
                }
                // Half of the space left under the last body item is added to each body item and
                // to viewBottom: 100 px spare moves the body down by 50.
                int spaceBottom = limitY - (last.y + last.getContentHeight());
                if (spaceBottom > 0)
                {
                    int centerY = spaceBottom / 2;
                    viewBottom += centerY;
                    Widget shifted = firstBodyItem;
                    while (shifted != firstFooterItem)
                    {
                        shifted.y += centerY;
                        shifted = shifted.nextItem;
                    }
                }
            }
        }

        if (viewTop < 0)
            viewTop = 0;
        // The soft keys are rebuilt only if they are stale, since the scrollbar can change which
        // items count as visible.
        if (scrollbarVisible)
            rebuildMenuCommands(false);
        updateMoreBelow();
        return true;
    }

    private static Command commandAt(Vector vec, int index)
    {
        return (Command)vec.elementAt(index);
    }

    private Command newCommand(String label, int kind)
    {
        // Each created command takes the next number, so commands made later rank after earlier
        // ones.
        return new Command(label, kind, commandIndex++);
    }

    private Command newCommandPair(String label, String longLabel, int kind)
    {
        return new Command(label, longLabel, kind, commandIndex++);
    }

    private void invalidateCommands()
    {
        // Clears the soft keys and marks the layout stale so both are rebuilt on the next use; it
        // does nothing while this screen's popup is being built.
        if (!popupOpen)
        {
            commandsReady = false;
            leftCommand = null;
            middleCommand = null;
            rightCommand = null;
            menuCommands = null;
            needsLayout = true;
        }
    }

    public final boolean refreshMenu(boolean force)
    {
        return rebuildMenuCommands(force);
    }

    private boolean rebuildMenuCommands(boolean force)
    {
        // Without force, an existing menu is kept and false is returned.
        if (!force && menuCommands != null)
            return false;

        Command left = null, middle = null;
        menuCommands = null;
        Command[] itemCommands = null;
        Command[] listenerCommands = null;

        // The focused item supplies commands only while it is visible and the controller's screen
        // state is not 278.
        if (focusedItem != null && isItemInView(focusedItem, getUsableWidth(), super.getHeight())
            && AppController.instance.getScreenState() != 278)
        {
            itemCommands = (AppController.instance.getScreenState() != 278)
                ? focusedItem.getCommands() : new Command[0];
        }

        menuCommands = new Vector();
        defaultCommand = null;

        if (focusedItem != null)
        {
            addAllUnique(itemCommands, menuCommands, true);
            // The item's first command is the default unless a later rule picks another.
            if (defaultCommand == null && itemCommands != null && itemCommands.length > 0)
                defaultCommand = itemCommands[0];

            // Listener commands
            if (screenListener != null && isItemInView(focusedItem, getUsableWidth(), super.getHeight()))
            {
                listenerCommands = screenListener.getCommands(focusedItem, this);
                // An item command with the same label as a listener command is removed, so the
                // listener's version is the one kept.
                if (menuCommands != null && !menuCommands.isEmpty() && listenerCommands != null)
                {
                    for (int j = 0; j < listenerCommands.length; j++)
                    {
                        for (int i = 0; i < menuCommands.size(); i++)
                        {
                            if (listenerCommands[j] != null &&
                                listenerCommands[j].getLabel().compareTo(
                                    ((Command)menuCommands.elementAt(i)).getLabel()) == 0)
                            {
                                menuCommands.removeElementAt(i);
                            }
                        }
                    }
                }
                addAllUnique(listenerCommands, menuCommands, true);
                if (commandPriority >= priorityLow && defaultCommand == null
                    && listenerCommands != null && listenerCommands.length > 0)
                {
                    defaultCommand = listenerCommands[0];
                }
            }
        }

        // Extra commands
        for (int i = 0; i < commandList.size(); i++)
        {
            // The command with the special label is inserted at position 4 when the menu already
            // has more than five entries, and appended otherwise; this applies only when the
            // listener supplied commands.
            if (((Command)commandList.elementAt(i)).getLabel().equals(Localizer.getString(Localizer.specialLabelId))
                && listenerCommands != null)
            {
                if (menuCommands.size() > 5)
                    menuCommands.insertElementAt(commandList.elementAt(i), 4);
                else
                    menuCommands.addElement(commandList.elementAt(i));
            }
            else
                menuCommands.addElement(commandList.elementAt(i));

            // At priorityHigh, the first screen command becomes default when nothing else did.
            if (commandPriority >= priorityHigh && defaultCommand == null && i == 0)
                defaultCommand = (Command)commandList.elementAt(i);
        }

        // Assign soft keys
        int count = menuCommands.size();
        int firstIdx = 0;
        // With the priority at priorityLow or above, the first command takes the middle key. Then
        // [A,B,C] gives left = menu placeholder, [A,B] gives left = B, and [A] leaves left empty.
        if (count > 0 && commandPriority >= priorityLow && menuCommands.size() > 0)
        {
            middle = commandAt(menuCommands, 0);
            firstIdx++;
        }
        if (count - firstIdx > 1)
            left = menuCommand;
        else if (count - firstIdx == 1)
            left = commandAt(menuCommands, firstIdx);
        if (fixedLeftCommand != null)
            left = fixedLeftCommand;
        if (preferredCommand != null && menuCommands.contains(preferredCommand))
            defaultCommand = preferredCommand;

        // The right soft key always shows the back command, or nothing.
        Command right = backCommand;

        assignSoftKey(middle, -5);
        assignSoftKey(right, -7);
        assignSoftKey(left, -6);
        commandsReady = true;
        return true;
    }

    private void assignSoftKey(Command cmd, int keyCode)
    {
        // Middle, right and left are stored in fields; 10000 also maps to the middle key.
        switch (keyCode)
        {
            case -7:
                rightCommand = cmd;
                return;
            case -6:
                leftCommand = cmd;
                return;
            case -5:
            case 10000:
                middleCommand = cmd;
                break;
            default:
                break;
        }
    }

    private static void addAllUnique(Object[] src, Vector target, boolean notify)
    {
        if (src != null)
        {
            for (int i = 0; i < src.length; i++)
            {
                // Null entries and entries already present (by equals) are skipped, so the first
                // occurrence keeps its position.
                if (src[i] != null && target.indexOf(src[i]) == -1)
                    target.addElement(src[i]);
            }
        }
    }

    // ---- Static utility methods ----

    public static void setDefaultImageId(int id)
    {
        defaultImageId = id;
    }

    /**
     * Only widgets marked sharedPopup are shared popups; they form a chain linked the same way as items, and a
     * popup already in the chain is not added twice.
     */
    public static void registerSharedPopup(Widget popup)
    {
        // Only widgets marked as shared popups are accepted. The chain reuses nextItem and
        // previousItem, so a widget in it must not also be linked into a screen's item chain.
        if (popup == null)
            return;
        if (!popup.isSharedPopup())
            return;

        if (sharedPopups == null)
        {
            sharedPopups = popup;
            sharedPopupTail = popup;
            popup.nextItem = null;
            return;
        }
        Widget p = sharedPopups;
        while (p != null)
        {
            // A popup already in the chain is not added again.
            if (p == popup)
                return;
            p = p.nextItem;
        }
        sharedPopupTail.nextItem = popup;
        popup.previousItem = sharedPopupTail;
        sharedPopupTail = popup;
    }

    public static void unregisterSharedPopup(Widget popup)
    {
        if (popup == null)
            return;
        // The head and tail move to the neighbours, and the popup's links are cleared.
        if (sharedPopups == popup)
            sharedPopups = popup.nextItem;
        if (sharedPopupTail == popup)
            sharedPopupTail = popup.previousItem;
        if (popup.nextItem != null)
            popup.nextItem.previousItem = popup.previousItem;
        if (popup.previousItem != null)
            popup.previousItem.nextItem = popup.nextItem;
        popup.nextItem = null;
        popup.previousItem = null;
    }

    public static void setDefaultTitleText(String text)
    {
        defaultTitleText = text;
    }

    public final int getStyleId()
    {
        return styleId;
    }

    public static void setDefaultStyle(short style)
    {
        defaultStyle = style;
    }

    public static void setDefaultHeaderImage(int headerImageId)
    {
        defaultHeaderImageId = headerImageId;
    }

    public final void setBackgroundColor(int color)
    {
        // Used by applyBackgroundColor for this screen alone; the shared colour is left unchanged.
        customBgSet = true;
        customBgColor = color;
    }

    public final void setThemeBackgroundColor(int color)
    {
        // Also copied into the shared backgroundColor by syncColors, so widgets that read the
        // shared value see it during this screen's paint.
        customThemeBgSet = true;
        customThemeBgColor = color;
        setBackgroundColor(color);
    }

    public final void setForegroundColor(int color)
    {
        customFgSet = true;
        customFgColor = color;
    }

    public final void syncColors()
    {
        // Writes shared static colours; paint calls this on every frame so that the screen being
        // painted wins.
        if (customFgSet)
        {
            foregroundColor = customFgColor;
            foregroundColorBox.value = customFgColor;
        }
        if (customThemeBgSet)
        {
            backgroundColor = customThemeBgColor;
        }
    }

    public static void initStatics()
    {
        // Fills the shared palette from Localizer. It must run before screens are built, because
        // each new screen copies textColor and foregroundColor.
        foregroundColor = Localizer.getColor(12);
        backgroundColor = Localizer.getColor(0);
        scrollBarColor = Localizer.getColor(31);
        separatorColor = Localizer.getColor(50);
        focusColor = Localizer.getColor(49);
        pressedBorder = Localizer.getColor(34);
        borderColor = Localizer.getColor(37);
        labelColor = Localizer.getColor(39);
        normalBg = Localizer.getColor(17);
        linkColor = Localizer.getColor(18);
        selFg = Localizer.getColor(20);
        normalFg = Localizer.getColor(21);
        iconColor = Localizer.getColor(19);
        hintColor = Localizer.getColor(15);
        highlightFill = Localizer.getColor(13);
        Localizer.getColor(45);
        softKeyFgColor = Localizer.getColor(6);
        softKeyBgColor = Localizer.getColor(5);
        Localizer.getColor(3);
        softKeyHiColor = Localizer.getColor(4);
        highlightBgColor = Localizer.getColor(22);
        highlightFgColor = Localizer.getColor(23);
        accentColor = Localizer.getColor(36);
        pressedFill = Localizer.getColor(38);
        idleFill = Localizer.getColor(16);
        Localizer.getColor(42);
        warnColor = Localizer.getColor(33);
        textColor = Localizer.getColor(2);
        iconBg = Localizer.getColor(27);
        caretBg = Localizer.getColor(24);
        Localizer.getColor(25);
        focusFill = Localizer.getColor(35);
        Localizer.getColor(30);
        choiceAltColor = Localizer.getColor(43);
        Localizer.getColor(44);
        frameAltColor = Localizer.getColor(51);
        black = Localizer.getColor(1);
        Localizer.getColor(29);
        scrollBarBorder = Localizer.getColor(32);
        idleBorder = Localizer.getColor(14);
        shadowColor = Localizer.getColor(40);
        shadowBorderColor = Localizer.getColor(41);
        Localizer.getColor(10);
        disabledTextColor = Localizer.getColor(8);
        arrowIdle = Localizer.getColor(9);
        selBg = Localizer.getColor(11);
        errorColor = Localizer.getColor(7);
        Localizer.getColor(46);
        boxColorB = Localizer.getColor(47);
        boxColorC = Localizer.getColor(48);
        Localizer.getColor(26);
        caretFg = Localizer.getColor(28);
        Localizer.getColor(52);
    }

    public static void initSoftKeyRenderer(boolean horizontalLines)
    {
        // Uses the shadow and highlight colours, so it needs initStatics first; paint draws the
        // soft key bar with this renderer.
        softKeyBar = new GradientRenderer(shadowColor, shadowBorderColor, 0, false, false, horizontalLines ? 0 : 1);
        softKeyBar.hasBorder = true;
        softKeyBar.borderColor = softKeyHiColor;
        softKeyBar.borderMask = 1;
    }

    public static void setFontSet(Font default_, Font bold, Font small,
                                    Font menu, Font softKey, Font smallBold,
                                    Font large, Font largeBold, Font extraLarge)
    {
        // Fonts set here are kept, since loadResources substitutes the system font only while
        // defaultFont is null.
        defaultFont = default_;
        boldFont = bold;
        smallFont = small;
        menuFont = menu;
        softKeyFont = softKey;
        smallBoldFont = smallBold;
        largeFont = large;
        largeBoldFont = largeBold;
    }

    public static void markResourcesStale(boolean bust)
    {
        // The next screen built will load fonts and commands again.
        resourcesLoaded = false;
    }

    public static void setFullScreen(boolean b)
    {
        if (b)
        {
            fullScreenMode = true;
            return;
        }
        fullScreenMode = false;
    }

    public static boolean isFullScreen()
    {
        return fullScreenMode;
    }

    public static void disableTruncateAtStart(boolean b)
    {
        truncateAtStart = false;
    }

    public static String truncateDefault(String text, int maxWidth)
    {
        return truncateText(defaultFont, text, maxWidth);
    }

    public static String truncateText(Font font, String text, int maxWidth)
    {
        return truncateTextWith(font, text, maxWidth, ellipsis);
    }

    /**
     * Returns text unchanged if it fits; otherwise cuts it so the kept start plus the ellipsis
     * fits maxWidth.
     */
    public static String truncateTextWith(Font font, String text, int maxWidth, String ellipsisText)
    {
        // A null text gives an empty string; text that fits is returned as it is.
        if (text == null)
            return "";
        int pw = font.stringWidth(text);
        if (pw <= maxWidth)
            return text;
        int len = text.length() - 1;
        if (text.length() == 0)
            return "";

        String prefix = ellipsisText;
        // When truncateAtStart is set, a tail about a quarter of maxWidth wide is kept after the
        // ellipsis.
        if (truncateAtStart)
        {
            int targetLen = maxWidth / 4;
            String suffix = text.substring(len);
            while (len > 0 && font.stringWidth(suffix) < targetLen)
            {
                len--;
                suffix = text.substring(len);
            }
            prefix = ellipsisText + suffix;
        }

        // Finds the first prefix at least availW wide and keeps it minus one character. With
        // maxWidth 60, a 9 px ellipsis and 6 px characters, availW is 51, and 8 characters (48 px)
        // plus "..." are kept.
        int availW = maxWidth - font.stringWidth(prefix);
        String result = text;
        for (int i = 1; i <= text.length(); i++)
        {
            if (font.stringWidth(text.substring(0, i)) >= availW)
            {
                result = text.substring(0, i - 1);
                break;
            }
        }
        return result + prefix;
    }

    public static synchronized void resetFonts()
    {
        // Forces fonts and shared commands to be built again, so the command labels use the
        // current strings.
        resourcesLoaded = false;
        loadResources(true);
    }

    private static synchronized void loadResources(boolean reload)
    {
        if (!resourcesLoaded || reload)
        {
            // With no font set, the small proportional system font is used for every role.
            if (defaultFont == null)
            {
                Font sysFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                defaultFont = sysFont;
                largeBoldFont = sysFont;
                largeFont = sysFont;
                smallBoldFont = sysFont;
                boldFont = sysFont;
                smallFont = sysFont;
                menuFont = sysFont;
                softKeyFont = sysFont;
            }
            // Shared commands are built from localized strings; any failure is swallowed, leaving
            // the rest as they were, and the font height is still recorded.
            try
            {
                cmdOpen = new Command(Localizer.getString(237), Command.OK, 1);
                cmdMore = new Command(Localizer.getString(217), Command.CANCEL, 9);
                cmdCancel = new Command(Localizer.getString(215), Command.BACK, 1);
                cmdOk = new Command(Localizer.getString(232), Command.OK, 1);
                cmdDetails = new Command(Localizer.getString(222), Command.EXIT, 14);
                cmdSelect = new Command(Localizer.getString(227), Command.SCREEN, 1);
                cmdDeselect = new Command(Localizer.getString(240), Command.SCREEN, 1);
                cmdBack = new Command(Localizer.getString(218), Command.BACK, 1);
                cmdClose = new Command(Localizer.getString(237), Command.SCREEN, 1);
                menuCommand = new Command(Localizer.getString(233), Command.SCREEN, 1);
                cmdNew = new Command(Localizer.getString(Localizer.newLabelId), Command.SCREEN, 1);
                cmdEdit = new Command(Localizer.getString(216), Command.SCREEN, 1);
                cmdDone = new Command(Localizer.getString(238), Command.SCREEN, 1);
                emptyCommand = new Command("", Command.SCREEN, 1);
            }
            catch (Exception e) { }
            defaultFontHeight = defaultFont.getHeight();
            resourcesLoaded = true;
        }
    }

    public final void addListener(Widget extra)
    {
        // The first listener gets a one-element array. Later ones grow the array by one into a
        // FormItem[], so they must be FormItem instances.
        if (extraListeners == null)
        {
            extraListeners = new Widget[] { extra };
            return;
        }
        Widget[] newArr = new FormItem[extraListeners.length + 1];
        System.arraycopy(extraListeners, 0, newArr, 0, extraListeners.length);
        newArr[newArr.length - 1] = extra;
        extraListeners = newArr;
    }

    public final void setPopupMode(boolean b)
    {
        popupMode = b;
    }

    public final void disablePopupKeys(boolean b)
    {
        allowPopupKeys = false;
    }

    public final void bindKey(Command command, char key)
    {
        // With no item bound, the command acts on whatever is focused when the key is pressed.
        bindKeyWithItem(command, key, null);
    }

    public final void bindKeyWithItem(Command cmd, char key, Widget item)
    {
        // The table is created even for a null command. Binding the same command again replaces
        // its key, so each command has one key.
        if (keyBindings == null)
            keyBindings = new Hashtable();
        if (cmd == null)
            return;
        Object[] slot = new Object[SLOT_COUNT];
        slot[CHAR_SLOT] = new Character(key);
        slot[CMD_SLOT] = item;
        keyBindings.put(cmd, slot);
    }

    public final void setBindingsIgnoreMenu(boolean b)
    {
        bindingsIgnoreMenu = true;
    }

    private int shortcutIconOf(Command cmd)
    {
        if (keyBindings == null)
            return -1;
        // Maps the bound key to one of twelve consecutive icon ids shown beside the popup row; an
        // unbound command or other key gives -1.
        Object[] slot = (Object[])keyBindings.get(cmd);
        if (slot != null)
        {
            char k = ((Character)slot[CHAR_SLOT]).charValue();
            int result;
            switch (k)
            {
                case '1': result = 1121728; break;
                case '2': result = 1121729; break;
                case '3': result = 1121730; break;
                case '4': result = 1121731; break;
                case '5': result = 1121732; break;
                case '6': result = 1121733; break;
                case '7': result = 1121734; break;
                case '8': result = 1121735; break;
                case '9': result = 1121736; break;
                case '0': result = 1121737; break;
                case '*': result = 1121738; break;
                case '#': result = 1121739; break;
                default: result = -1;
            }
            return result;
        }
        return -1;
    }

    private void scrollByStep(int direction)
    {
        // Scrolls 10 px up for -1 and down for -2, and only when a scrollbar is shown.
        if (!scrollbarVisible)
            return;
        if (direction == -1)
            scrollOffset -= 10;
        else if (direction == -2)
            scrollOffset += 10;

        // The scroll is limited to the range of the last body item, above the footer.
        Widget bottom = (firstFooterItem == null) ? lastItem : firstFooterItem.previousItem;
        int bottomY = bottom.y + bottom.getContentHeight();
        synchronized (drawLock)
        {
            int prev = scrollOffset;
            if (scrollOffset < 0)
                scrollOffset = 0;
            if (scrollOffset > bottomY - viewBottom)
                scrollOffset = bottomY - viewBottom;
            if (prev != scrollOffset)
            {
                // needsLayout is cleared so that the next paint keeps the item positions and draws
                // only the new offset.
                needsLayout = false;
                repaint();
            }
        }
    }
}
