/*
 * Builds and drives the screens of a mail client. It makes generic icon-and-text pages through a
 * family of static factories, the header and body of a single message, and a code entry form and a
 * signature form. It also makes list screens for contacts, folders and quick texts, a sync mode
 * form, exit and delete prompts, and a popup of move targets. The class is its own ItemCallback,
 * so onCommand, getCommands and onSelect receive the events of the pages it builds. They choose a
 * branch from the mode field, which is set by the builder that ran last, and then compare the
 * command by identity with the Command fields that builder created. buildMessageView must run
 * before fillMessageBody and showLoadingStatus, because it sets mailStore, messageKey,
 * visibleEntries, expandToggle and focusItem. The static flags expanded, detailsHidden and
 * pendingAction carry the view state from one rebuild of the message view to the next.
 */
package emailapp.compose;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import emailapp.boot.AppController;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Attachment;
import emailapp.mailbox.MessageHeader;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.MessageList;
import emailapp.mailbox.RecordTable;
import emailapp.app.UIController;
import emailapp.lang.Localizer;
import emailapp.sync.DraftSyncer;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.LinkField;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

public final class MailScreen implements ItemCallback {

	/**
	 * Store that holds the message now on screen. buildMessageView sets it, and navigate replaces
	 * it with the owner's current store when paging crosses into another page of messages.
	 */
	private RecordTable mailStore;
	/**
	 * Key of the shown message inside mailStore. The save-to-contacts branch and the move branch
	 * of onCommand use it to look up the sender and the read flag.
	 */
	private String messageKey;
    private Command backCommand;
    private Command promptConfirmCommand;
    private Command cancelCommand;
    /**
     * Static snapshot of the stored quick texts, filled when showList builds mode 4. onCommand
     * case 4 indexes it with the numeric tag of the focused row, so it must stay in the same order
     * as the rows on screen. Move to top replaces it with the reordered array before it saves that
     * array.
     */
    private static String[] quickTexts;
    private Command editTextCommand;
    private Command deleteTextCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command sendTextCommand;
    private Command insertTextCommand;
    private Command moveToTopCommand;
    private Command nextCommand;
    private Command prevCommand;
    private FormItem dontAskChoice;
    private FormItem syncModeChoice;
    private UIController host;
    /**
     * Selects the branch of onCommand and getCommands. It is 0 for the message view, 1 for
     * contacts, 2 for the sync mode form, 3 for the folder list, 4 for quick texts, 5 for the exit
     * prompt and 6 for code entry. The code entry, signature and back commands are checked before
     * the switch on mode.
     */
    private int mode;
    /**
     * Whatever the last builder was given. Most branches cast it to DraftSyncer. In quick text
     * picker mode it is an Object[] request, which returnToCaller and TextInputScreen read, so a
     * cast that does not match the current mode throws ClassCastException.
     */
    public Object model;
    /**
     * Static, so the choice between the expanded and the compact header survives the rebuild that
     * each toggle triggers. navigate sets it back to false, so the next message opens compact.
     */
    private static boolean expanded;
    private Widget expandToggle;
    /**
     * Flipped by onCommand when the expand or collapse command arrives without an item. navigate
     * sets it back to false.
     */
    private static boolean detailsHidden;
    /**
     * One-shot focus request for the next fillMessageBody. A value of 1 puts focus on the expand
     * toggle and 2 clears focus. fillMessageBody acts on it once and then resets it to 0.
     */
    private static int pendingAction;
    private Widget senderItem;
    /**
     * Item cap passed to setLimit on pages from createWideListPage.
     */
    private static short itemLimit;
    private Command replyCommand;
    private Command replyAllCommand;
    private Command forwardCommand;
    private Command deleteCommand;
    private Command markReadCommand;
    private Command scrollDownCommand;
    private Command scrollUpCommand;
    private Command saveToContactsCommand;
    /**
     * Tag of the address item focused when getCommands last ran in the message view. The
     * save-to-contacts branch uses it as the chosen address and falls back to the sender address
     * when it is empty.
     */
    private String selectedAddress;
    private Command expandCommand;
    private Command collapseCommand;
    private Command quickReplyCommand;
    private Command moveCommand;
    private Widget focusItem;
    private boolean loaded;
    /**
     * Header layout of the last built view: 1 when expanded, with one item per address, and 2 when
     * compact, with one truncated line per field. It is passed along in the layout request sent
     * when the toggle is activated.
     */
    public short layoutKind;
    /**
     * 0 while the message view takes commands normally, and 1 while the move popup is open. In
     * state 1, onCommand only reacts to the popup's open and back commands.
     */
    private short subState;
    /**
     * Move targets collected by buildMessageView through collectEntries. fillMessageBody adds the
     * move command only when this is non-empty, and showMovePopup lists these entries.
     */
    private Vector visibleEntries;
    /**
     * Rows offered as scroll targets above and below the body. getCommands maps them to the scroll
     * up and scroll down commands.
     */
    private FormItem upItem;
    private FormItem downItem;
    /**
     * Progress row shown while more body text loads. fillMessageBody clears it, so the next
     * showLoadingStatus adds a new row rather than removing one from an older form.
     */
    private FormItem progressItem;
    /**
     * Row that the next progress row replaces. The scroll commands set it to upItem or downItem
     * before they send their request.
     */
    private FormItem progressAnchor;
    /**
     * View type and variant passed to the last fillMessageBody. Together they decide whether the
     * mark as read command is offered.
     */
    private int viewType;
    private int viewVariant;
    private static Command closeCommand;
    private static Command createCommand;
    /**
     * Static syncer for the code entry form. When it is non-null, a submitted code goes to this
     * session as a password. When it is null, the code is appended to a sign-in path instead.
     */
    private static DraftSyncer session;
    /**
     * Request that the close command of the code entry form sends back through AppController.
     */
    private Object[] extraData;
    /**
     * Static account index for the code entry form. The value -1 means no account: the verify call
     * then receives -1 as its account id, and the account field is not reset before verifying.
     */
    private static int codeAccountIndex;
    private static FormItem codeField;
    private static int codeLength;
    private static FormItem addSignatureChoice;
    private static FormItem signatureField;
    private static Command signatureOkCommand;
    private static Command signatureCancelCommand;
    private Command selectCommand;
    private Command addContactCommand;
    private Command listBackCommand;
    private FormItem contactListTabs;
    private FormItem filterField;
    private Command filterCommand;
    /**
     * True when quick texts were opened through showQuickTextPicker. It changes the command order
     * on the list, and it sends move to top, delete and back through the picker request path.
     */
    private boolean multiSelect;
    private Command saveSyncModeCommand;
    /**
     * Static popup page and the page under it. Only one move popup exists at a time, and
     * closePopup returns to parentForm and clears both fields.
     */
    private static ListScreen dialogForm;
    private static ListScreen parentForm;

    static {
        // itemLimit caps the wide list pages. codeLength is the exact number of characters
        // commandAction accepts from the code entry field.
        pendingAction = 0; itemLimit = 2500; codeLength = 6;
    }

    /**
     * Does not build any page. The builders set mode and model, and each one must run before the
     * callbacks can act on its page.
     */
    public MailScreen(final UIController container) {
        this.loaded = false;
        this.subState = 0;
        this.host = null;
        this.dontAskChoice = (this.syncModeChoice = null);
        // host is dereferenced without a null check in most command branches, so the container
        // given here must not be null.
        this.host = container;
    }

    /**
     * Passes providerStyle as the page's header flag and centered as its centering. unusedFlag is accepted but never read.
     */
    private static ListScreen buildPage(final int iconId, final String text, final ItemCallback itemCallback, final boolean richText, final boolean providerStyle, final boolean centered, final boolean unusedFlag) {
        // Passes null as the heading, so pages built through buildPage never get a heading line.
        return createPage(iconId, text, null, itemCallback, richText, providerStyle, centered);
    }

    /**
     * Icon ids 1114672 to 1114674 switch the page to the dialog layout. Unless providerStyle is set, the
     * header is cleared and replaced by a fixed image. When richText is set, text is escaped and laid out as
     * rich body text; otherwise it is added as plain text.
     */
    public static ListScreen createPage(final int iconId, final String text, final String heading, final ItemCallback itemCallback, final boolean richText, final boolean providerStyle, final boolean centered) {
        // A page with providerStyle set keeps the header that ListScreen builds. Without it, the
        // steps below clear the content, add a fixed image and hide the title.
        final ListScreen form = new ListScreen(itemCallback, providerStyle);
        if (iconId == 1114672 || iconId == 1114673 || iconId == 1114674) {
            form.enableCustomBounds(true);
        }
        form.setContentCentered(centered);
        if (!providerStyle) {
            form.resetContent();
            form.addItem(FormItem.createIconItem(form, 1115136, "", false));
        }
        if (!providerStyle) {
            form.setTitleVisible(false);
        }
        // An iconId of -1 or lower adds no icon row at all, and only the text follows.
        if (iconId > -1) {
            final FormItem icon = FormItem.createIconItem(form, iconId, "", true);
            // Vertical spacers above and below centre the icon in a 70 pixel band. For example, an
            // icon 30 pixels high gives (70 - 30) / 2 = 20 pixels on each side. An icon taller
            // than 70 pixels gives a negative value, which is clamped to 0.
            final int spacerHeight = Math.max(0, (70 - MailTextUtils.getIcon(iconId).getHeight()) / 2);
            form.addItem(FormItem.createVerticalSpace(form, spacerHeight, true));
            form.addItem(icon);
            form.addItem(FormItem.createVerticalSpace(form, spacerHeight, true));
        }
        // The heading is laid out as its own block of links before the body text, and only when it
        // is non-empty.
        if (!MailTextUtils.isNullOrEmpty(heading)) {
            form.addItems(FormItem.createLinks(form, heading, false, true, -1, true, 0, false), true);
        }
        if (!richText) {
            form.addItems(FormItem.createLinks(form, text, false, false, -1, false, 0, false), true);
        }
        else {
            // The rich text path prefixes a marker from appendIconCode. It then runs the text
            // through markUpText and lays out the result with layoutText, the same sequence
            // fillMessageBody uses for message bodies.
            final StringBuffer sb = new StringBuffer();
            MailTextUtils.appendIconCode(sb, '\ue003', (short)0);
            sb.append((Object) MailTextUtils.markUpText(text.toCharArray(), true));
            form.addItems(MailTextUtils.layoutText(form, sb.toString().toCharArray(), false, false, ListScreen.defaultFont), true);
        }
        return form;
    }

    private static ListScreen createDataPage(final int iconId, final String text, final ItemCallback itemCallback, final Object contents, final boolean providerStyle) {
        // true reaches createValuePage's unusedFlag, so this wrapper only picks the header style.
        // The page gets the OK command and contents as its user data.
        return createValuePage(iconId, text, itemCallback, contents, providerStyle, true);
    }

    public static ListScreen createValuePage(final int iconId, final String text, final ItemCallback itemCallback, final Object contents, final boolean providerStyle, final boolean unusedFlag) {
        // providerStyle is used both as the header flag and as the centering flag. unusedFlag is passed on
        // to buildPage, which never reads it.
        final ListScreen page = buildPage(iconId, text, itemCallback, false, providerStyle, providerStyle, unusedFlag);
        // Every value page gets the standard OK command. The ItemCallback tells the pages apart
        // through the object stored by setUserData.
        page.addCommand(ListScreen.cmdOk);
        page.setUserData(contents);
        return page;
    }

    public static ListScreen createChildPage(final int iconId, final String text, final ItemCallback itemCallback, final ListScreen parent) {
        // The parent page becomes the user data of the child, so a callback on the child can read
        // it back through getUserData.
        return createDataPage(iconId, text, itemCallback, parent, true);
    }

    public static ListScreen createListPage(final int iconId, final String text, final ItemCallback itemCallback, final Object[] items) {
        // Both list page variants store the items array as user data. They differ only in the
        // header flag, which is true here and false in createPlainListPage.
        return createDataPage(iconId, text, itemCallback, items, true);
    }

    public static ListScreen createPlainListPage(final int iconId, final String text, final ItemCallback itemCallback, final Object[] items) {
        return createDataPage(iconId, text, itemCallback, items, false);
    }

    public static ListScreen createWideListPage(final int iconId, final String text, final ItemCallback itemCallback, final Object[] items) {
        // Unlike the other list factories, it adds no OK command. Its item count is capped at
        // itemLimit.
        final ListScreen page = buildPage(iconId, text, itemCallback, false, true, true, true);
        page.setLimit(itemLimit);
        page.setUserData(items);
        return page;
    }

    public static ListScreen createActionPage(final String text, final Command command, final Command backCommand, final ItemCallback itemCallback, final int iconId, final boolean richText, final boolean providerStyle, final boolean unusedFlag) {
        // richText and providerStyle are used. centered is always false and unusedFlag is ignored.
        // The page gets command as its command and backCommand as its back action.
        return createTwoCommandPage(text, null, command, backCommand, itemCallback, iconId, richText, providerStyle, false, true);
    }

    public static ListScreen createTwoCommandPage(final String text, final String heading, final Command command, final Command backCommand, final ItemCallback itemCallback, final int iconId, final boolean richText, final boolean providerStyle, final boolean centered, final boolean unusedFlag) {
        // Reserving the indicator width keeps the layout width fixed whether or not a scroll
        // indicator is drawn.
        final ListScreen page = createPage(iconId, text, heading, itemCallback, richText, providerStyle, centered);
        page.setReserveIndicatorWidth(true);
        page.addCommand(command);
        page.setBackCommand(backCommand);
        return page;
    }

    public static ListScreen createSingleCommandPage(final String text, final Command backCommand, final ItemCallback itemCallback, final int iconId, final boolean b, final boolean b2, final boolean b3) {
        // b, b2 and b3 are ignored. The page is always rich text with the header kept and centred,
        // and it has only a back command and no other command.
        final ListScreen page = buildPage(iconId, text, itemCallback, true, true, true, true);
        page.setReserveIndicatorWidth(true);
        page.setBackCommand(backCommand);
        return page;
    }

    /**
     * Returns the page, the choice and the confirm command in that order, because callers keep the
     * choice and command for onCommand. When selected is set, the single option starts selected.
     */
    private static Object[] buildSelectionPage(final String text, final String[] options, final boolean selected, final String confirmLabel, final Command cancel, final ItemCallback itemCallback, final int iconId, final boolean providerStyle) {
        final ListScreen page = buildPage(iconId, text, itemCallback, false, providerStyle, true, true);
        // A choice group of type 2 with a single option. Callers read getSelectedIndex() >= 0 as
        // the box being ticked, and store 1 or 0 from that.
        final FormItem choice = FormItem.createChoiceGroup(page, null, 2, options, new int[] { 1117248, 1117249 });
        if (selected) {
            choice.setChoiceSelected(0, true);
        }
        page.addItem(choice);
        // The confirm label becomes a text command on the page. Both the command and the choice
        // are returned, because onCommand compares commands by identity.
        final Command confirm = page.addCommand(page.addTextCommand(confirmLabel));
        page.setBackCommand(cancel);
        return new Object[] { page, choice, confirm };
    }

    /**
     * Lays out the header block of one message from the store entry for key. When show is set, the
     * form is also put on the display. The move targets are collected first, because
     * fillMessageBody later uses them to decide whether it offers the move command.
     */
    public final ListScreen buildMessageView(final String key, final String subject, final String date, final Object model, final boolean show, final RecordTable store) {
        this.mailStore = store;
        this.messageKey = key;
        visibleEntries = collectEntries(model);
        final String fromAddress = this.mailStore.getFromAddress(key);
        final String fromName = this.mailStore.getFromName(key);
        final Vector attachments = this.mailStore.getAttachments(key);
        // index addresses the parallel arrays of the store, such as toAddresses, toRecipientNames
        // and toTruncated. The key must therefore exist in mailStore.
        final int index = this.mailStore.indexOf(key);
        final Vector toNames = new Vector();
        final Vector toAddresses = new Vector();
        // Addresses and names are copied into local vectors so that removing the account's own
        // address below does not change the store.
        for (int i = 0; i < this.mailStore.toAddresses[index].size(); i++) {
            toAddresses.addElement(this.mailStore.toAddresses[index].elementAt(i));
        }
        for (int i = 0; i < this.mailStore.toRecipientNames[index].size(); i++) {
            toNames.addElement(this.mailStore.toRecipientNames[index].elementAt(i));
        }
        // Pads the names with empty strings up to the number of addresses, so both vectors have
        // the same length. For example, 3 addresses and 1 name give names [name, "", ""]. The
        // removal loop below then removes at the same index in both vectors.
        for (int size = this.mailStore.toRecipientNames[index].size(); size < this.mailStore.toAddresses[index].size(); size++) {
            toNames.addElement("");
        }
        // A set truncation flag adds "..." after the recipient block in the expanded layout.
        final String toMore = this.mailStore.toTruncated[index] ? "..." : "";
        final Vector ccNames = new Vector();
        final Vector ccAddresses = new Vector();
        for (int i = 0; i < this.mailStore.ccAddresses[index].size(); i++) {
            ccAddresses.addElement(this.mailStore.ccAddresses[index].elementAt(i));
        }
        for (int i = 0; i < this.mailStore.ccRecipientNames[index].size(); i++) {
            ccNames.addElement(this.mailStore.ccRecipientNames[index].elementAt(i));
        }
        for (int size = this.mailStore.ccRecipientNames[index].size(); size < this.mailStore.ccAddresses[index].size(); size++) {
            ccNames.addElement("");
        }
        final String ccMore = this.mailStore.ccTruncated[index] ? "..." : "";
        final String ownAddress;
        // Removes every To entry equal to the account's own address, read from account field 20.
        // size and i are both decremented after a removal so that the next element is not skipped.
        // For example, [a, own, own] loses index 1 twice and ends as [a].
        if ((ownAddress = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 20)) != null) {
            int size = toAddresses.size();
            for (int i = 0; i < size; i++) {
                if (ownAddress.equals(toAddresses.elementAt(i))) {
                    toAddresses.removeElementAt(i);
                    toNames.removeElementAt(i);
                    size--;
                    i--;
                }
            }
        }
        // showRecipients is 0 only when no To or Cc address is left after the removal and the
        // owner mailbox's flags differ from 3. In that case the compact layout and the expanded To
        // block leave out the recipients.
        final int showRecipients = toAddresses.size() + ccAddresses.size() <= 0 && this.mailStore.owner.flags != 3 ? 0 : 1;
        final ListScreen form;
        (form = new ListScreen(this)).setBackgroundColor(16777215);
        form.setForegroundColor(0);
        form.setReserveIndicatorWidth(false);
        form.setContentCentered(true);
        form.addCommand(ListScreen.cmdDetails);
        final Widget title;
        if ((title = (FormItem) form.getFirstItem()) != null) {
            title.setLineBreak(true);
        }
        mode = 0;
        this.model = model;
        loaded = false;
        Widget current = null;
        // Width of the expand icon. It is used as the left offset of every text line beside the
        // toggle, and subtracted from the space used for truncation.
        final int width = MailTextUtils.getIcon(1051680).getWidth();
        // In expanded mode the toggle is tagged META_COLLAPSE. getCommands reads this tag to
        // offer the collapse command.
        if (expanded) {
            final Widget toggle = FormItem.createImageButton(form, 1051424, 1051425, true);
            ((FormItem) toggle).setLeftAligned(4);
            toggle.selectable = false;
            toggle.setTag("META_COLLAPSE");
            expandToggle = toggle;
            form.addItem(toggle);
            current = FormItem.createLinkStyled(form, "", false, false, 2105504, false, false);
            form.addItem(current);
            this.senderItem = current;
        }
        final Vector senderNames = new Vector();
        // A sender with neither a name nor an address is shown as a localized placeholder. The
        // address vector still holds the empty address, so that entry is shown under the
        // placeholder name.
        if (MailTextUtils.isNullOrEmpty(fromName) && MailTextUtils.isNullOrEmpty(fromAddress)) {
            senderNames.addElement(Localizer.getString(245));
        }
        else {
            senderNames.addElement(fromName);
        }
        final Vector senderAddresses = new Vector();
        senderAddresses.addElement(fromAddress);
        // The expanded header lays out the sender as tagged address items after the empty styled
        // link created above. The compact header builds one truncated line each for sender,
        // subject, date and recipients.
        if (expanded) {
            layoutKind = 1;
            addAddressItems(senderAddresses, senderNames, form, current, true, width);
        }
        else {
            layoutKind = 2;
            // joinNonEmpty receives names and addresses as pairs. The same call builds the To and
            // Cc strings below.
            final String sender = AccountConfig.joinNonEmpty(senderNames, senderAddresses);
            final String toLine = AccountConfig.joinNonEmpty(toNames, toAddresses);
            final String ccLine = AccountConfig.joinNonEmpty(ccNames, ccAddresses);
            // Any ';' in the joined lists becomes ',' and Cc is appended after To. For example, To
            // "A;B" and Cc "C" give the line "A,B,C".
            String recipients = toLine.replace(';', ',');
            final String ccList;
            if (!MailTextUtils.isNullOrEmpty(ccList = ccLine.replace(';', ','))) {
                recipients = new StringBuffer().append(recipients).append(",").append(ccList).toString();
            }
            // The compact toggle is tagged META_EXPAND, which getCommands reads to offer the
            // expand command.
            current = FormItem.createImageButton(form, 1051680, 1051681, true);
            ((FormItem) current).setLeftAligned(4);
            current.selectable = false;
            current.setTag("META_EXPAND");
            expandToggle = current;
            form.addItem(current);
            // Each compact line is cut to the form width minus the icon width minus 8 pixels, and
            // placed at offset width so that it starts to the right of the toggle icon.
            this.senderItem = FormItem.createLinkWithType(form, ListScreen.truncateDefault(sender, form.getCurrentWidth() - width - 8), 12, true, true, 2105504, false, false);
            // The sender label is tagged with the address so that the save-to-contacts command can resolve
            // the contact.
            this.senderItem.setTag(fromAddress);
            form.addItem(this.senderItem);
            if (!MailTextUtils.isNullOrEmpty(subject)) {
                current = FormItem.createLinkStyled(form, ListScreen.truncateDefault(subject, form.getCurrentWidth() - width - 8), false, true, 0, false, false);
                ((LinkField) current).setOffset(width);
                form.addItem(current);
            }
            if (!MailTextUtils.isNullOrEmpty(date)) {
                current = FormItem.createLinkStyled(form, ListScreen.truncateDefault(date, form.getCurrentWidth() - width - 8), false, true, ListScreen.hintColor, false, false);
                ((LinkField) current).setOffset(width);
                form.addItem(current);
            }
            // The recipient line appears only when the combined string is non-empty and
            // showRecipients allows it.
            if (!MailTextUtils.isNullOrEmpty(recipients) && showRecipients == 1) {
                current = FormItem.createLinkStyled(form, ListScreen.truncateDefault(recipients, form.getCurrentWidth() - width - 8), false, true, ListScreen.hintColor, false, false);
                ((LinkField) current).setOffset(width);
                form.addItem(current);
            }
        }
        // The sender vectors are temporary and are emptied once addAddressItems or joinNonEmpty
        // has read them.
        senderNames.removeAllElements();
        senderAddresses.removeAllElements();
        // In the expanded layout the subject, or a placeholder when it is empty, and the date are
        // wrapped word by word under empty styled links, indented by the icon width.
        if (expanded) {
            final LinkField subjectLabel = FormItem.createLinkStyled(form, "", false, false, 2105504, false, false);
            subjectLabel.setOffset(width);
            form.addItem(subjectLabel);
            addWrappedText(form, MailTextUtils.isNullOrEmpty(subject) ? Localizer.getString(246) : subject, subjectLabel, width);
            current = FormItem.createLinkStyled(form, "", false, false, 2105504, false, false);
            ((LinkField) current).setOffset(width);
            form.addItem(current);
            addWrappedText(form, date, current, width);
        }
        if (layoutKind == 0) {
            if ((toAddresses.size() > 0 || toNames.size() > 0) && showRecipients == 1
                    && !MailTextUtils.isNullOrEmpty(AccountConfig.joinNonEmpty(toNames, toAddresses))) {
                layoutKind = 2;
            }
            if (layoutKind == 0 && (ccAddresses.size() > 0 || ccNames.size() > 0)
                    && !MailTextUtils.isNullOrEmpty(AccountConfig.joinNonEmpty(ccNames, ccAddresses))) {
                layoutKind = 2;
            }
        }
        // Set to 1 once a recipient block has chosen focusItem, so that a later Cc block or the
        // attachment icon does not replace that choice.
        int focusSet = 0;
        // Expanded recipients get a localized label followed by one item per address. focusItem
        // becomes the first item returned by addAddressItems, or the previous current item when
        // none is returned.
        if (layoutKind == 1) {
            if ((toAddresses.size() > 0 || toNames.size() > 0) && showRecipients == 1) {
                final LinkField label = FormItem.createLinkStyled(form, Localizer.getString(166), false, false, 2105504, false, false);
                label.setOffset(width);
                form.addItem(label);
                final Widget first;
                if ((first = addAddressItems(toAddresses, toNames, form, label, false, width)) != null) {
                    current = first;
                }
                focusItem = current;
                focusSet = 1;
                addWrappedText(form, toMore, first, width);
            }
            // The Cc block is not gated by showRecipients, unlike the To block. It sets focusItem
            // only when the To block did not.
            if (ccAddresses.size() > 0 || ccNames.size() > 0) {
                final LinkField label = FormItem.createLinkStyled(form, Localizer.getString(132), false, false, 2105504, false, false);
                label.setOffset(width);
                form.addItem(label);
                final Widget first;
                if ((first = addAddressItems(ccAddresses, ccNames, form, label, false, width)) != null) {
                    current = first;
                }
                if (focusSet == 0) {
                    focusItem = current;
                }
                focusSet = 1;
                addWrappedText(form, ccMore, first, width);
            }
        }
        else if (layoutKind == 2) {
            final String toLine;
            if ((toAddresses.size() > 0 || toNames.size() > 0) && showRecipients == 1
                    && !MailTextUtils.isNullOrEmpty(toLine = AccountConfig.joinNonEmpty(toNames, toAddresses)) && expanded) {
                final LinkField label = FormItem.createLinkStyled(form, Localizer.getString(166), false, false, 2105504, false, false);
                label.setOffset(width);
                form.addItem(label);
                final LinkField line = FormItem.createLinkStyled(form, ListScreen.truncateDefault(toLine, form.getWidth() - ListScreen.LEFT_TEXT_MARGIN - FormItem.measureLastWidth(label, null) - 1),
                        false, true, 0, false, false);
                focusSet = 0;
                form.addItem(line);
            }
            final String ccLine;
            if ((ccAddresses.size() > 0 || ccNames.size() > 0) && !MailTextUtils.isNullOrEmpty(ccLine = AccountConfig.joinNonEmpty(ccNames, ccAddresses))
                    && expanded) {
                final LinkField label = FormItem.createLinkStyled(form, Localizer.getString(132), false, false, 2105504, false, false);
                label.setOffset(width);
                form.addItem(label);
                form.addItem(FormItem.createLinkStyled(form, ListScreen.truncateDefault(ccLine, form.getWidth() - ListScreen.LEFT_TEXT_MARGIN - FormItem.measureLastWidth(label, null) - 1), false, true,
                        0, false, false));
            }
        }
        final int count;
        // When attachments exist, a separator, an icon and the names joined with ", " are added.
        // For example, names a.pdf and b.jpg give "a.pdf, b.jpg". The count passed to StringBuffer
        // only sets its starting capacity.
        if (attachments != null && (count = attachments.size()) > 0) {
            form.addItem(FormItem.createRow(form, "-"));
            final FormItem icon = FormItem.createIconItem(form, 1049291, "", true);
            icon.setLeftAligned(4);
            icon.selectable = false;
            if (focusSet == 0) {
                focusItem = icon;
            }
            form.addItem(icon);
            final StringBuffer buffer = new StringBuffer(count);
            for (int i = 0; i < count; i++) {
                buffer.append(new StringBuffer().append(((Attachment) attachments.elementAt(i)).name)
                        .append(i == count - 1 ? "" : ", ").toString());
            }
            addWrappedText(form, buffer.toString(), icon, width);
        }
        // A closing separator ends the header. focusItem ends as the expand toggle whatever the
        // blocks above chose, and fillMessageBody reveals that item when split is 0.
        form.addItem(FormItem.createRow(form, "-"));
        form.setActiveItem(null);
        focusItem = expandToggle;
        // Callers that pass show as false get the form back without it being displayed, and
        // usually display it after fillMessageBody has run.
        if (show) {
            AppController.instance.showBaseScreen(form);
        }
        return form;
    }

    /**
     * Lays out one address list as wrapped words that continue on the label's line. Every widget
     * made for an entry is tagged with that entry's address, which getCommands and the
     * save-to-contacts branch read back. Only min(addresses, names) entries are used, and with
     * zero entries nothing is added and null is returned.
     */
    private static Widget addAddressItems(final Vector addresses, final Vector names, final ListScreen form, final Widget label, final boolean showAddress, final int indent) {
        Widget first = null;
        Widget item = null;
        final int count = Math.min(addresses.size(), names.size());
        final Vector items = new Vector();
        int next = 0;
        // The label heads the items vector so that addWord can continue on the label's line. The
        // label is removed again before the widgets are added, because it is already on the form.
        items.addElement(label);
        int accountId = 0;
        final String id;
        // The provider setting is looked up by the numeric id in account field 0. The id stays 0
        // when that field is empty, and a non-numeric field throws NumberFormatException.
        if (!MailTextUtils.isNullOrEmpty(id = AccountConfig.getAccountField(AccountConfig.getSelectedAccountIndex(), 0))) {
            accountId = Integer.parseInt(id);
        }
        for (int i = 0; i < count; i++) {
            final String name = (String) names.elementAt(i);
            final String address = (String) addresses.elementAt(i);
            String text;
            // With showAddress set and provider field 16 equal to "1", an entry reads "name
            // <address>", for example "Ann <a@x>". In every other case it shows the name, or the
            // address when the name is empty.
            if ("1".equals(AccountConfig.getProviderField(accountId, (short) 16)) && showAddress) {
                text = MailTextUtils.isNullOrEmpty(name) ? address
                        : new StringBuffer().append(name).append(" <").append(address).append(">").toString();
            }
            else {
                text = MailTextUtils.isNullOrEmpty(name) ? address : name;
            }
            FormItem.addWord(form, items, ListScreen.defaultFont, text.toString(), true, -1, i == count - 1, false, false, 0, false,
                    form.getWidth() - indent, '\ue001', i == 0, true);
            // Tags only the widgets added since the last entry. Because next starts at 0, the
            // label at the head of the vector is tagged with the first address on the first pass
            // and becomes the returned first widget.
            for (; next < items.size(); next++) {
                (item = (Widget) items.elementAt(next)).setTag(address);
                if (first == null) {
                    first = item;
                }
            }
            // A ';' word separates entries. The last entry instead ends its line, so the items
            // that follow start on a new line.
            if (i != count - 1) {
                FormItem.addWord(form, items, ListScreen.defaultFont, String.valueOf(';'), false, 0, false, false, false, 0,
                        true, form.getWidth() - indent, '\0', true, true);
            }
            else {
                item.setLineBreak(true);
            }
        }
        items.removeElementAt(0);
        final Widget[] widgets = new Widget[items.size()];
        items.copyInto(widgets);
        // Widgets that follow a line break get offset indent, so wrapped lines line up with the
        // text beside the icon and not with the left edge.
        if (indent > 0) {
            boolean wrapped = false;
            for (int i = 0; i < widgets.length; i++) {
                if (wrapped) {
                    ((LinkField) widgets[i]).setOffset(indent);
                }
                wrapped = widgets[i].isLineBreak();
            }
        }
        form.addItems(widgets, true);
        items.removeAllElements();
        return first;
    }

    /**
     * Splits text on spaces and continues it after anchor, with the same line-break indentation as
     * addAddressItems. When splitString returns null, no widgets are added.
     */
    private void addWrappedText(final ListScreen form, final String text, final Widget anchor, final int indent) {
        final Vector items = new Vector();
        items.addElement(anchor);
        final String[] words;
        if ((words = MailTextUtils.splitString(text, ' ', true)) != null) {
            for (int i = 0; i < words.length; i++) {
                FormItem.addWord(form, items, ListScreen.defaultFont, words[i], false, 0, i == words.length - 1, false, false, 0,
                        true, form.getWidth() - indent, '\0', false, true);
            }
        }
        items.removeElementAt(0);
        final Widget[] widgets = new Widget[items.size()];
        items.copyInto(widgets);
        if (indent > 0) {
            boolean wrapped = false;
            for (int i = 0; i < widgets.length; i++) {
                if (wrapped) {
                    ((LinkField) widgets[i]).setOffset(indent);
                }
                wrapped = widgets[i].isLineBreak();
            }
        }
        form.addItems(widgets, true);
        items.removeAllElements();
    }

    public final String getMessageKey() {
        return this.messageKey;
    }

    /**
     * Works only in the message view mode and when a form is given. An existing progress item is
     * replaced, not duplicated.
     */
    public final ListScreen showLoadingStatus(final String text, final ListScreen listScreen) {
        // Any other mode, or a null form, returns null without changing anything, so the caller
        // can tell whether a status was shown.
        if (this.mode != 0 || listScreen == null) {
            return null;
        }
        // The earlier progress row is removed before a new one is made, so repeated calls keep a
        // single progress row.
        if (this.progressItem != null) {
            listScreen.removeItem(this.progressItem);
        }
        this.progressItem = FormItem.createProgress(listScreen, (short)0, text);
        // Without an anchor, a gap of two font heights and the progress row go at the end of the
        // form. With an anchor, the row takes the place of the tapped scroll row, which is
        // removed.
        if (this.progressAnchor == null) {
            listScreen.addItem(FormItem.createVerticalSpace(listScreen, ListScreen.defaultFont.getHeight() << 1, true));
            listScreen.addItem(this.progressItem);
        }
        else {
            listScreen.insertBefore(this.progressItem, this.progressAnchor);
            listScreen.removeItem(this.progressAnchor);
            this.progressItem.setLineBreak(true);
        }
        // Focus moves to the progress row, the form is marked changed and it is shown, so the
        // status is visible at once.
        listScreen.focusItem(this.progressItem);
        listScreen.markChanged();
        AppController.instance.showBaseScreen(listScreen);
        return listScreen;
    }

    public final FormItem getProgressItem() {
        return this.progressItem;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final boolean hasProgressItem() {
        return this.progressItem != null;
    }

    /**
     * Adds the body text and every message command to the header form from buildMessageView. It
     * returns null and does nothing for a null form. split selects where the text is divided and
     * which widget gets focus. complete and size decide whether a scroll down row is added. It
     * must follow buildMessageView, because it reads mailStore, visibleEntries, expandToggle and
     * focusItem.
     */
    public final ListScreen fillMessageBody(final boolean hideUp, final int split, final Vector parts, final boolean complete, final int size, final int type, final int variant, final ListScreen form) {
        if (form == null) {
            return null;
        }
        viewType = type;
        viewVariant = variant;
        // A new body starts without a progress item, so showLoadingStatus appends a fresh one.
        progressItem = null;
        // Unless hideUp is set, a scroll up command and a matching row go above the body.
        // getCommands maps that row to the command.
        if (!hideUp) {
            scrollUpCommand = form.addLabeledCommand(Localizer.getString(139));
            upItem = FormItem.createRow(form, new String[] { Localizer.getString(139) }, new int[] { 1115680 }, new int[] { 2, 0 }, false, false,
                    (short) 4);
            form.addItem(upItem);
        }
        final StringBuffer head = new StringBuffer();
        StringBuffer tail = null;
        // split 1 puts every part except the last in the head and the last in the tail. split -1
        // puts the first part in the head and the rest in the tail. Any other value puts all parts
        // in the head. For example, parts [a, b, c] give head "ab" and tail "c", head "a" and tail
        // "bc", or head "abc".
        if (split == 1) {
            for (int i = 0; i < parts.size() - 1; i++) {
                head.append((String) parts.elementAt(i));
            }
            // Guards an empty parts vector for split 1, which then leaves the tail null.
            if (parts.size() - 1 >= 0) {
                tail = new StringBuffer((String) parts.elementAt(parts.size() - 1));
            }
        }
        else if (split == -1) {
            // split -1 reads element 0 directly, so parts must hold at least one element in that
            // case.
            if (parts.elementAt(0) != null) {
                head.append((String) parts.elementAt(0));
            }
            tail = new StringBuffer();
            for (int i = 1; i < parts.size(); i++) {
                tail.append((String) parts.elementAt(i));
            }
        }
        else {
            for (int i = 0; i < parts.size(); i++) {
                head.append((String) parts.elementAt(i));
            }
        }
        final String text = head.toString();
        head.setLength(0);
        // An empty head adds no widgets and moves no focus.
        if (!MailTextUtils.isNullOrEmpty(text)) {
            final StringBuffer buffer = new StringBuffer();
            MailTextUtils.appendIconCode(buffer, '\ue003', (short) 0);
            buffer.append((Object) MailTextUtils.markUpText(text.toCharArray(), true));
            final Widget[] widgets = MailTextUtils.layoutText(form, buffer.toString().toCharArray(), false, false, ListScreen.defaultFont);
            form.addItems(widgets, false);
            // With split 1 or -1 the last widget of the head gets focus. With split 0 the header's
            // focusItem is scrolled into view instead.
            if (split != 1 && split != -1) {
                if (split == 0 && focusItem != null) {
                    form.revealItem(focusItem);
                }
            }
            else {
                form.focusItem(widgets[widgets.length - 1]);
            }
            buffer.setLength(0);
        }
        if (tail != null) {
            final String rest = tail.toString();
            tail.setLength(0);
            if (!MailTextUtils.isNullOrEmpty(rest)) {
                final StringBuffer buffer = new StringBuffer();
                MailTextUtils.appendIconCode(buffer, '\ue003', (short) 0);
                buffer.append((Object) MailTextUtils.markUpText(rest.toCharArray(), true));
                final Widget[] widgets = MailTextUtils.layoutText(form, buffer.toString().toCharArray(), false, false, ListScreen.defaultFont);
                form.addItems(widgets, false);
                // With split -1 the first widget of the tail gets focus. This comes after the head
                // widgets, so the tail focus replaces the focus set on the head.
                if (split == -1) {
                    form.focusItem(widgets[0]);
                }
                buffer.setLength(0);
            }
        }
        // loaded tells callers that the body and commands are in place. The expand toggle and
        // navigate set it back to false before they request a rebuild.
        loaded = true;
        // Each command field is replaced with the instance on this form, which keeps the identity
        // checks in onCommand matched to the commands on screen.
        backCommand = form.setBackCommand(ListScreen.cmdBack);
        replyCommand = form.addCommand(form.addTextCommand(Localizer.getString(198)));
        quickReplyCommand = form.addCommand(form.addTextCommand(Localizer.getString(194)));
        replyAllCommand = form.addCommand(form.addTextCommand(Localizer.getString(199)));
        deleteCommand = form.addCommand(form.addTextCommand(Localizer.getString(Localizer.DELETE)));
        forwardCommand = form.addCommand(form.addTextCommand(Localizer.getString(189)));
        // Mark as read is left out only for view type 1 with variant 3, 4 or 5.
        if (viewType != 1 || viewVariant != 3 && viewVariant != 5 && viewVariant != 4) {
            markReadCommand = form.addCommand(form.addTextCommand(Localizer.getString(Localizer.MARK_READ)));
        }
        // The move command is offered only when collectEntries found targets for the current
        // folder.
        if (visibleEntries != null && visibleEntries.size() > 0) {
            moveCommand = form.addCommand(form.addTextCommand(Localizer.getString(192)));
        }
        // Save to contacts is bound to key '9'. It is also offered from getCommands on address
        // items.
        saveToContactsCommand = form.addLabeledCommand(Localizer.getString(193));
        form.bindKey(saveToContactsCommand, '9');
        // Scroll down is offered only while the body is incomplete and size is at least 1536. For
        // example, an incomplete body of size 1000 gets no scroll down row.
        if (!complete && size >= 1536) {
            scrollDownCommand = form.addLabeledCommand(Localizer.getString(133));
            downItem = FormItem.createRow(form, new String[] { Localizer.getString(133) }, new int[] { 1115681 }, new int[] { 2, 0 }, false, false,
                    (short) 4);
            form.addItem(downItem);
        }
        // Applies and then clears the focus request that onCommand left before the rebuild.
        if (pendingAction == 2) {
            form.setActiveItem(null);
        }
        else if (pendingAction == 1) {
            form.setActiveItem(expandToggle);
        }
        pendingAction = 0;
        // Previous is offered when a message comes before this one in the page or an earlier page
        // exists, and next is offered in the same way. navigate handles both across page
        // boundaries.
        final RecordTable store = this.mailStore;
        final int current = store.currentIndex;
        final int count = store.getSize();
        ((DraftSyncer) model).getCache().getCurrent();
        final boolean[] more;
        final boolean hasPrevious = (more = this.mailStore.getPagingFlags())[0];
        final boolean hasNext = more[1];
        if (current > 0 || hasPrevious) {
            prevCommand = form.addTextCommand(Localizer.getString(196));
            form.addCommand(prevCommand);
            form.bindKey(prevCommand, '6');
        }
        // current < count - 1 is true for every message except the last of the page. For example,
        // with 20 messages and current 19, only the hasNext flag can add the next command.
        if (current < count - 1 || hasNext) {
            nextCommand = form.addTextCommand(Localizer.getString(195));
            form.addCommand(nextCommand);
            form.bindKey(nextCommand, '4');
        }
        // Number keys act as shortcuts on the message view: 1 reply, 2 quick reply, 3 forward, 7
        // delete, 4 next and 6 previous.
        form.bindKey(replyCommand, '1');
        form.bindKey(quickReplyCommand, '2');
        form.bindKey(forwardCommand, '3');
        form.bindKey(deleteCommand, '7');
        // markReadCommand may be null when Mark as read was not added. '#' is unbound here and rebound by
        // getCommands for the expand toggle.
        form.bindKey(markReadCommand, '*');
        form.bindKey((Command) null, '#');
        return form;
    }

    public static final ListScreen createConfirmPage(final String text, final ItemCallback itemCallback, final Command command, final Command backCommand, final int iconId) {
        // Confirm pages lay out the text as rich text and replace the header with the fixed image,
        // because providerStyle is false.
        return createActionPage(text, command, backCommand, itemCallback, iconId, true, false, false);
    }

    /**
     * Sets mode 6 and stores index and syncer in static fields, which the create and close
     * branches of onCommand read.
     */
    public final ListScreen createCodeEntryForm(final ItemCallback itemCallback, final int index, final DraftSyncer syncer, final Object contents, final Object[] items, final Object[] extra) {
        // The code entry page has no state on this instance except mode and extraData. The
        // commands and field are static and are matched in onCommand before the mode switch.
        mode = 6;
        this.extraData = extra;
        MailScreen.codeAccountIndex = index;
        MailScreen.session = syncer;
        final ListScreen form = new ListScreen(itemCallback);
        model = null;
        form.setScrollIndicatorMode((short) ListScreen.defaultScrollIndicatorMode);
        form.enableCustomBounds(true);
        // The field allows codeLength characters. The create command accepts only codes of exactly
        // that length, so a shorter entry does nothing.
        codeField = FormItem.createField(form, Localizer.getString(Localizer.ENTER_CODE), "", codeLength);
        form.addItem(codeField);
        form.addItem(FormItem.createLinkStyled(form, Localizer.getString(247), false, true, 0, true, false));
        form.addItem(FormItem.createIconItem(form, 1116416, "", true));
        // The create command has MIDP type OK and close has type BACK, both with priority 1. They
        // are made anew for each form, and the static fields always point to the latest pair.
        createCommand = new Command(Localizer.getString(219), 4, 1);
        closeCommand = new Command(Localizer.getString(217), 2, 1);
        form.addCommand(createCommand);
        form.setBackCommand(closeCommand);
        return form;
    }

    public final ListScreen createSignatureForm(final ItemCallback itemCallback, final Object model, final boolean b) {
        // Its own model and static fields feed onCommand. It does not change mode, and the flag b
        // is ignored.
        final ListScreen form = new ListScreen(itemCallback, true);
        this.model = model;
        form.setScrollIndicatorMode((short) ListScreen.defaultScrollIndicatorMode);
        form.enableCustomBounds(true);
        form.setReserveIndicatorWidth(false);
        form.addItem(FormItem.createTextItem(form, Localizer.getString(49), 2));
        String signature;
        // An empty stored signature shows the localized default text, so the box never opens
        // empty.
        if ((signature = AccountConfig.getAccountSignature(((DraftSyncer) this.model).getFolderName())).length() == 0) {
            signature = Localizer.getString(Localizer.DEFAULT_SIGNATURE);
        }
        final String[] labels = { Localizer.getString(165), Localizer.getString(164) };
        // Signature mode 0 means the signature is added. It starts the single checkbox ticked, and
        // onCommand writes 0 back when the box is still ticked.
        final boolean enabled = AccountConfig.getAccountSignatureMode(((DraftSyncer) this.model).getFolderName()) == 0;
        final int[] icons = { 1117248, 1117249 };
        (addSignatureChoice = FormItem.createChoiceGroup(form, null, 2, new String[] { Localizer.getString(163) }, icons)).setChoiceStates(new boolean[] { enabled });
        (signatureField = FormItem.createTextBox(form, Localizer.getString(140), signature, 138412032, 256, 5)).moveCaretToEnd();
        // The text box has the caret at the end, so typing continues the existing signature.
        form.addItem(addSignatureChoice);
        form.addItem(signatureField);
        // OK saves and cancel returns to the previous screen. Both are static and are checked
        // before the switch in onCommand.
        signatureOkCommand = new Command(Localizer.getString(236), 4, 1);
        signatureCancelCommand = new Command(Localizer.getString(217), 2, 1);
        form.addCommand(signatureOkCommand);
        form.setBackCommand(signatureCancelCommand);
        return form;
    }

    public static ListScreen createAboutPage(final ItemCallback itemCallback, final boolean b) {
        final ListScreen form;
        (form = new ListScreen(itemCallback, false)).resetContent();
        // The image under the header depends on global setting 16 being positive. The version line
        // comes from Localizer text 125 with midletVersion appended. b is ignored.
        form.addItem(FormItem.createIconItem(form, 1118976, "", false));
        if (AccountConfig.getGlobalInt((short) 16) > 0) {
            form.addItem(FormItem.createIconItem(form, 1120256, "", true));
        }
        else {
            form.addItem(FormItem.createIconItem(form, 1114368, "", true));
        }
        final StringBuffer buffer;
        (buffer = new StringBuffer(Localizer.getString(125))).append(AccountConfig.midletVersion);
        form.addItems(FormItem.createLinks(form, buffer.toString(), false, true, -1, false, 0, false), true);
        form.addCommand(ListScreen.cmdOk);
        return form;
    }

    /**
     * Builds the contacts, folder or quick text list according to mode. flags and title are
     * ignored. model and mode are assigned before the early returns, so a return without a screen
     * still leaves onCommand in the new mode.
     */
    private void showList(final Object model, final int mode, final int flags, final String title) {
        final ListScreen form = new ListScreen(this, false);
        this.model = model;
        form.setReserveIndicatorWidth(false);
        form.resetContent();
        form.addItem(FormItem.createIconItem(form, 1119232, "", false));
        this.mode = mode;
        // Contacts use a labelled select command. The other modes use the standard open command,
        // which onCommand also accepts as a selection.
        if (mode == 1) {
            selectCommand = form.addLabeledCommand(Localizer.getString(180));
        }
        else {
            selectCommand = ListScreen.cmdOpen;
        }
        int fromContacts = 0;
        String[] labels = { Localizer.getString(212), Localizer.getString(211) };
        String[] tags = null;
        String[][] entries = null;
        int count = 0;
        // Contacts come from the working cache's selected list. A String[][] is used as it is. A
        // Vector of SenderEntry is copied into rows with the address in FIELD_NAME and the name in
        // FIELD_VALUE. Any other value, or a missing cache, returns without showing a screen.
        if (mode == 1) {
            listBackCommand = form.addTextCommand(Localizer.getString(217));
            final MessageList book;
            if ((book = ((DraftSyncer) model).getWorkingCache()) == null) {
                return;
            }
            final Object source;
            if ((source = book.getSelected()) instanceof String[][]) {
                count = (entries = (String[][]) source) != null ? entries.length : 0;
            }
            else {
                if (!(source instanceof Vector)) {
                    return;
                }
                fromContacts = 1;
                final Vector contacts;
                // A null Vector gives zero rows and not an exception, because count is checked
                // before the array is sized.
                entries = new String[count = (contacts = (Vector) source) != null ? contacts.size() : 0][MessageList.FIELD_COUNT];
                for (int i = 0; i < count; i++) {
                    entries[i][MessageList.FIELD_NAME] = ((SenderEntry) contacts.elementAt(i)).address;
                    entries[i][MessageList.FIELD_VALUE] = ((SenderEntry) contacts.elementAt(i)).name;
                }
            }
            final String[] options = book.getKeys();
            final short selected = (short) book.getCurrentIndex();
            // The tab strip is made once and reused by later rebuilds of this list. Only its
            // selected index is reset to the cache's current list.
            if (contactListTabs == null) {
                contactListTabs = FormItem.createImageStrip(form, options, 1116705, 1116704);
            }
            form.addItem(contactListTabs);
            form.addListener(contactListTabs);
            contactListTabs.setImageIndex(selected);
        }
        else if (mode == 3) {
            // Folders show display keys as labels and the raw keys as row tags. onCommand looks
            // the tag up again to move the folder cursor.
            listBackCommand = form.addTextCommand(Localizer.getString(217));
            final MessageList mailbox;
            labels = (mailbox = ((DraftSyncer) model).getCache()).getDisplayKeys();
            tags = mailbox.getKeys();
        }
        else if (mode == 4) {
            listBackCommand = form.addTextCommand(Localizer.getString(215));
            form.addItem(FormItem.createLink(form, Localizer.getString(207), false, true));
            editTextCommand = form.addLabeledCommand(Localizer.getString(205));
            deleteTextCommand = form.addLabeledCommand(Localizer.getString(209));
            sendTextCommand = form.addLabeledCommand(Localizer.getString(184));
            // When multiSelect is set, Send is added before the other commands. Otherwise Insert
            // comes first and then Send.
            if (multiSelect) {
                form.addCommand(sendTextCommand);
            }
            this.moveToTopCommand = form.addLabeledCommand(Localizer.getString(208));
            insertTextCommand = form.addLabeledCommand(Localizer.getString(180));
            if (!multiSelect) {
                form.addCommand(insertTextCommand);
            }
            if (!multiSelect) {
                form.addCommand(sendTextCommand);
            }
            form.addCommand(editTextCommand);
            form.addCommand(deleteTextCommand);
            form.addCommand(this.moveToTopCommand);
            final String[] names;
            quickTexts = names = AccountConfig.getStoredQuickTexts();
            labels = new String[names.length];
            for (int i = 0; i < names.length; i++) {
                final StringBuffer buffer;
                (buffer = new StringBuffer(String.valueOf(i + 1))).append(". ");
                buffer.append(names[i]);
                labels[i] = buffer.toString();
            }
        }
        // The back command is the one made for the current mode, or null when the mode set none.
        form.setBackCommand(listBackCommand);
        FormItem item = null;
        FormItem firstItem = null;
        FormItem focusCandidate = null;
        // At most 10 contact rows are shown. For example, 25 contacts give 10 rows. A list with
        // rows gets a filter field when built from the Vector source, or an add contact command
        // when built from the array. An empty list gets a single localized notice instead.
        if (mode == 1) {
            final int shown;
            if ((shown = Math.min(count, 10)) > 0) {
                if (fromContacts != 0) {
                    this.filterField = FormItem.createField(form, Localizer.getString(151), "", 8388608, 25);
                    this.filterField.hideModeIndicator(false);
                    form.addItem(this.filterField);
                    filterCommand = form.addLabeledCommand(Localizer.getString(224));
                    form.addCommand(filterCommand);
                }
                else {
                    addContactCommand = form.addLabeledCommand(Localizer.getString(236));
                    form.addCommand(addContactCommand);
                }
            }
            else {
                form.addItem(FormItem.createLink(form, Localizer.getString(169), false, false));
            }
            final int[] icons = { 1120512 };
            final int[] layout = { 2, 0 };
            // The row label is the name, or a placeholder when it is empty, and both branches
            // build it the same way. The row is tagged with the address and shows it as a forced
            // hint line.
            for (int i = 0; i < shown; i++) {
                String label;
                if (fromContacts != 0) {
                    label = MailTextUtils.isNullOrEmpty(entries[i][MessageList.FIELD_VALUE]) ? Localizer.getString(153) : entries[i][MessageList.FIELD_VALUE];
                }
                else {
                    label = MailTextUtils.isNullOrEmpty(entries[i][MessageList.FIELD_VALUE]) ? Localizer.getString(153) : entries[i][MessageList.FIELD_VALUE];
                }
                (item = FormItem.createRow(form, new String[] { label }, icons, layout, true, false, (short) 4))
                        .setTag(entries[i][MessageList.FIELD_NAME]);
                item.setHintLines(new String[] { entries[i][MessageList.FIELD_NAME] });
                item.setHintsForced(true, false);
                form.addItem(item);
            }
            // Focus goes to the filter field when one was added, and otherwise to the last row
            // built. The lookup starts only after the form is shown.
            if (fromContacts != 0 && this.filterField != null) {
                form.setActiveItem(this.filterField);
            }
            else {
                form.setActiveItem(item);
            }
            AppController.instance.showBaseScreen(form);
            RecipientPicker.startLookup(form, item, entries);
            return;
        }
        // Rows for folders and quick texts. A folder row is tagged with its key only when keys and
        // labels have the same count, and otherwise with its label. A quick text row is tagged
        // with its index.
        for (int i = 0; labels != null && i < labels.length; i++) {
            Widget entry = FormItem.createRow(form, new String[] { labels[i] }, new int[] { -1 }, new int[] { 0 }, true, false,
                    (short) 4);
            if (mode == 3 && tags != null && tags.length == labels.length) {
                (entry = FormItem.createRow(form, new String[] { labels[i] }, new int[] { 1050624 }, new int[] { 2, 0 }, true, false,
                        (short) 4)).setTag(tags[i]);
            }
            else if (mode == 4) {
                // Quick text entries are tagged with their index as a string. Only the first nine get
                // digit keys 1 to 9.
                final String key = String.valueOf(i);
                entry.setTag(key);
                // Each of the first nine rows gets an ITEM command whose label is its index
                // string, bound to the next digit. For example, row 0 has label "0" on key '1'.
                // onCommand matches that label against the row tag to select the row.
                if (i < 9) {
                    final char digit = String.valueOf(i + 1).toCharArray()[0];
                    form.disablePopupKeys(false);
                    form.bindKeyWithItem(new Command(key, 8, 1), digit, entry);
                }
                form.setBindingsIgnoreMenu(true);
            }
            else {
                entry.setTag(labels[i]);
            }
            // firstItem and focusCandidate both hold the first row, so focus always starts at the
            // top of a non-empty list.
            if (i == 0) {
                firstItem = (FormItem) entry;
            }
            if (i == 0) {
                focusCandidate = (FormItem) entry;
            }
            form.addItem(entry);
        }
        if (focusCandidate != null) {
            form.setActiveItem(focusCandidate);
        }
        else if (firstItem != null) {
            form.setActiveItem(firstItem);
        }
        AppController.instance.showBaseScreen(form);
    }

    public final void showContacts(final Object model) {
        showList(model, 1, 0, null);
    }

    public final void showContactsWithEntry(final Object model, final boolean b) {
        final MessageList book;
        // Before showing, the working cache gets a list under a localized key holding
        // RecipientPicker's valid entries. b is ignored.
        if ((book = ((DraftSyncer) model).getWorkingCache()) != null) {
            book.putList(Localizer.getString(203), RecipientPicker.getValidEntries());
        }
        showList(model, 1, 0, null);
    }

    public final void showQuickTexts() {
        // Quick text management, with Insert and Send in their default order and back returning
        // straight to compose.
        multiSelect = false;
        showList(null, 4, 0, null);
    }

    public final void showQuickTextPicker(final Object[] items) {
        // Picker use. items becomes the model that returnToCaller reads on insert and back, and
        // that TextInputScreen receives for edits.
        multiSelect = true;
        showList(items, 4, 0, null);
    }

    public final void showSyncModeForm(final Object model, final boolean syncAll) {
        final ListScreen form = new ListScreen(this);
        this.model = model;
        mode = 2;
        form.setReserveIndicatorWidth(false);
        final String[] options = { Localizer.getString(144), Localizer.getString(145) };
        final int[] icons = { 1117250, 1117251 };
        // An exclusive choice where index 0 means sync all. It starts on whichever option matches
        // syncAll.
        syncModeChoice = FormItem.createChoiceGroup(form, Localizer.getString(143), 1, options, icons);
        syncModeChoice.setChoiceSelected(syncAll ? 0 : 1, true);
        form.addItem(syncModeChoice);
        saveSyncModeCommand = form.addTextCommand(Localizer.getString(146));
        form.addCommand(saveSyncModeCommand);
        form.setBackCommand(ListScreen.cmdCancel);
        AppController.instance.showBaseScreen(form);
    }

    public final void showExitPrompt(final Object model, final boolean exit, final boolean entryOnly) {
        this.model = model;
        mode = 5;
        cancelCommand = new Command(Localizer.getString(231), 1, 1);
        final Object[] parts;
        // The don't ask box starts ticked when global setting 9 is 1. The exit and entry-only
        // flags ride on the page as a Boolean pair for onCommand case 5.
        final ListScreen form = (ListScreen) (parts = buildSelectionPage(Localizer.getString(59), new String[] { Localizer.getString(50) },
                AccountConfig.getGlobalInt((short) 9) == 1, Localizer.getString(243), cancelCommand, this, 1114673, false))[0];
        dontAskChoice = (FormItem) parts[1];
        promptConfirmCommand = (Command) parts[2];
        form.setUserData(new Boolean[] { new Boolean(exit), new Boolean(entryOnly) });
        // The prompt is pushed over the current screen, so cancel can return to it through
        // returnToPreviousScreen.
        host.pushScreen(form);
    }

    public static final ListScreen createChoiceForm(final String text, final String[] options, final String selectedOption, final ItemCallback itemCallback) {
        final ListScreen form;
        (form = new ListScreen(itemCallback)).setReserveIndicatorWidth(false);
        form.enableCustomBounds(true);
        form.addItem(FormItem.createLink(form, text, false, false));
        for (int i = 0; i < options.length; i++) {
            final FormItem item = FormItem.createRow(form, new String[] { options[i] }, new int[] { -1 }, new int[] { 0 }, false, false,
                    (short) 4);
            form.addItem(item);
            // An empty selectedOption marks the first row. Otherwise every row equal to it is
            // marked, so with duplicates the last match ends up active.
            if (options[i].equals(selectedOption) || MailTextUtils.isNullOrEmpty(selectedOption) && i == 0) {
                form.setActiveItem(item);
            }
        }
        form.addCommand(ListScreen.cmdOpen);
        form.setBackCommand(ListScreen.cmdBack);
        return form;
    }

    /**
     * Handles every command from the pages this instance built. The code entry, signature and back
     * commands are matched first because they do not depend on mode. next and previous skip the
     * switch and go to navigate. A null command enters the switch, and in the message view it
     * toggles the header layout.
     */
    public final void onCommand(final Command command, final Widget item, final ListScreen form) {
        if (command == createCommand) {
            final String code;
            // The code is accepted only when its length equals codeLength exactly. Otherwise
            // nothing happens.
            if ((code = codeField.getInputText()).length() != codeLength) {
                return;
            }
            // Account field 18 is reset to "0" before verifying, for a code entered for a real
            // account.
            if (codeAccountIndex != -1) {
                AccountConfig.setAccountField(codeAccountIndex, 18, "0", true);
            }
            if (session != null) {
                session.setPassword(null, code);
                session.errorText = "";
                // The account id for verify comes from account field 0 and must be numeric.
                // Without an account, -1 is passed.
                host.mailClient.verify(Localizer.getString(Localizer.VERIFYING), codeAccountIndex == -1 ? -1 : Integer.parseInt(AccountConfig.getAccountField(codeAccountIndex, 0)));
                return;
            }
            // Without a session, the code is joined to account field 6 with a slash to form the
            // sign-in path. For example, a field "x" and the code "123456" give "x/123456".
            final String path = new StringBuffer().append(AccountConfig.getAccountField(codeAccountIndex, 6)).append("/").append(code).toString();
            host.mailClient.signIn(codeAccountIndex, path, Localizer.getString(Localizer.VERIFYING), false, null);
            return;
        }
        if (command == closeCommand) {
            AccountConfig.setAccountField(codeAccountIndex, 18, "0", true);
            AppController.instance.sendRequest(extraData);
            return;
        }
        if (command == signatureOkCommand) {
            // A non-empty signature saves the checkbox state as its mode, where ticked is 0. An
            // empty signature is saved with mode 1 whatever the box shows.
            if (signatureField.getInputText().length() > 0) {
                final int signatureMode = addSignatureChoice.isChoiceSelected(0) ? 0 : 1;
                AccountConfig.setAccountSignature(((DraftSyncer) model).getFolderName(), signatureMode, signatureField.getInputText());
            }
            else {
                AccountConfig.setAccountSignature(((DraftSyncer) model).getFolderName(), 1, signatureField.getInputText());
            }
            host.returnToPreviousScreen(model);
            return;
        }
        if (command == signatureCancelCommand) {
            host.returnToPreviousScreen(model);
            return;
        }
        if (command == backCommand) {
            // Back from the message view returns to the message list, and back from contacts
            // inserts nothing into compose. Every other mode returns to the previous screen with
            // model.
            switch (mode) {
                case 0:
                    AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
                    return;
                case 1:
                    host.insertIntoComposeField(null, false);
                    return;
                default:
                    host.returnToPreviousScreen(model);
                    return;
            }
        }
        // Entered for a null command and for any command other than next and previous. The final
        // return keeps unmatched commands from reaching navigate.
        if (command == null || command != nextCommand && command != prevCommand) {
            switch (mode) {
                case 0:
                    if (subState == 0) {
                        if (command == replyCommand) {
                            AppController.instance.sendRequest(AppController.buildComposeRequest((short) 4098, null,
                                    AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)), false));
                            return;
                        }
                        if (command == quickReplyCommand) {
                            host.requestQuickTextPicker(AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
                            return;
                        }
                        if (command == forwardCommand) {
                            AppController.instance.sendRequest(AppController.buildComposeRequest((short) 4100, null,
                                    AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)), false));
                            return;
                        }
                        // A null command comes from activating the header directly. It flips the
                        // layout and requests a rebuild that carries layoutKind.
                        if (command == null) {
                            setExpanded(!expanded);
                            loaded = false;
                            AppController.instance.sendRequest(AppController.buildMessageViewLayoutRequest((short) 0, AppController.buildMessageListRequest(null), layoutKind));
                            return;
                        }
                        // Expand and collapse skip this chain and fall to the code after it, which
                        // decides from item what to toggle.
                        if (command != expandCommand && command != collapseCommand) {
                            if (command == replyAllCommand) {
                                AppController.instance.sendRequest(AppController.buildComposeRequest((short) 4099, null,
                                        AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)), false));
                                return;
                            }
                            if (command == saveToContactsCommand) {
                                // Nothing is saved until a message is loaded. The item text is
                                // taken from its tag, or from the link label when the tag is
                                // empty, and becomes the contact name.
                                if (mailStore != null && !MailTextUtils.isNullOrEmpty(messageKey)) {
                                    String text = null;
                                    if (item instanceof LinkField) {
                                        if (!MailTextUtils.isNullOrEmpty(((LinkField) item).getTag())) {
                                            text = ((LinkField) item).getTag();
                                        }
                                        else {
                                            text = ((LinkField) item).getLabel();
                                        }
                                    }
                                    else if (item instanceof FormItem) {
                                        text = ((FormItem) item).getTag();
                                    }
                                    String name = text == null ? "" : text;
                                    final String chosen;
                                    final String address;
                                    // When the chosen address is the sender's address, the
                                    // sender's stored name replaces the item text. The chosen
                                    // address is selectedAddress from getCommands, or the sender
                                    // address when selectedAddress is empty.
                                    if ((address = (chosen = MailTextUtils.isNullOrEmpty(selectedAddress) ? mailStore.getFromAddress(messageKey) : selectedAddress) == null ? "" : chosen)
                                            .equals(mailStore.getFromAddress(messageKey))) {
                                        name = mailStore.getFromName(messageKey);
                                    }
                                    // The contact picker request carries a request back to this
                                    // message view, so the picker can return here.
                                    final Object[] target = AppController.buildContactPickerRequest(name, address,
                                            AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
                                    host.sendRequest(target);
                                    return;
                                }
                                return;
                            }
                            if (command == deleteCommand) {
                                // Global setting 2 equal to 1 means the user ticked don't ask, so
                                // delete runs at once. Otherwise the prompt is shown, and its box
                                // starts unticked because the setting is not 1 in this branch.
                                if (AccountConfig.getGlobalInt((short) 2) == 1) {
                                    host.deleteSelectedMessages(true, true);
                                    return;
                                }
                                this.cancelCommand = new Command(Localizer.getString(217), 1, 1);
                                final Object[] parts;
                                final ListScreen prompt = (ListScreen) (parts = buildSelectionPage(Localizer.getString(56),
                                        new String[] { Localizer.getString(50) }, AccountConfig.getGlobalInt((short) 2) == 1,
                                        Localizer.getString(57), this.cancelCommand, this, 1114673, true))[0];
                                dontAskChoice = (FormItem) parts[1];
                                promptConfirmCommand = (Command) parts[2];
                                host.pushScreen(prompt);
                                return;
                            }
                            // Focus is cleared before the message is marked read.
                            if (command == markReadCommand) {
                                form.setActiveItem(null);
                                host.markCurrentRead();
                                return;
                            }
                            if (command == scrollDownCommand) {
                                // progressAnchor remembers the tapped item so that showLoadingStatus can
                                // put its field in that place.
                                progressAnchor = downItem;
                                AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) 1, AppController.buildMessageListRequest(null)));
                                return;
                            }
                            if (command == scrollUpCommand) {
                                progressAnchor = upItem;
                                AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) -1, AppController.buildMessageListRequest(null)));
                                return;
                            }
                            // Confirm and cancel both store the box state in global setting 2 and
                            // commit it before they act, so the choice is kept even when the
                            // delete is cancelled.
                            if (command == promptConfirmCommand) {
                                AccountConfig.setGlobalInt((short) 2, dontAskChoice.getSelectedIndex() >= 0 ? 1 : 0);
                                AccountConfig.commitGlobalConfig();
                                host.deleteSelectedMessages(true, true);
                                return;
                            }
                            if (command == this.cancelCommand) {
                                AccountConfig.setGlobalInt((short) 2, dontAskChoice.getSelectedIndex() >= 0 ? 1 : 0);
                                AccountConfig.commitGlobalConfig();
                                host.returnToPreviousScreen(model);
                                return;
                            }
                            // The move command opens the popup over the view, and the commands
                            // that follow are handled in subState 1.
                            if (command == moveCommand) {
                                showMovePopup(form);
                                return;
                            }
                            break;
                        }
                        // Activating the toggle flips between the expanded and the compact header
                        // and asks the rebuild to focus the toggle. A null item flips
                        // detailsHidden and asks for focus to be cleared.
                        if (item == expandToggle) {
                            setExpanded(!expanded);
                            pendingAction = 1;
                        }
                        if (item == null) {
                            setDetailsHidden(!detailsHidden);
                            pendingAction = 2;
                        }
                        loaded = false;
                        AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
                        return;
                    }
                    if (subState == 1) {
                        // subState 1 means the move popup is open. The popup data holds the
                        // subState to restore when it closes.
                        final short previous = ((Integer) form.getUserData()).shortValue();
                        if (command == ListScreen.cmdOpen) {
                            // The message is marked read before it moves. The target is looked up
                            // by the focused row's tag among the cache entries.
                            mailStore.setRead(mailStore.indexOf(messageKey), true);
                            final Mailbox targetFolder = ((DraftSyncer) model).getCache().findEntry(form.getFocusedItem().getTag());
                            host.enterMenuState((short) 265);
                            host.moveMessagesTo(targetFolder);
                            return;
                        }
                        // listBackCommand was set to the popup's back command by showMovePopup.
                        // Closing restores the subState that the popup saved in its user data.
                        if (command == listBackCommand) {
                            closePopup();
                            subState = previous;
                        }
                        return;
                    }
                    break;
                case 1:
                case 3:
                    // Anything other than the select or open command is matched against the add
                    // contact, filter and back commands.
                    if (command != selectCommand && command != ListScreen.cmdOpen) {
                        if (command == addContactCommand) {
                            final String address;
                            // The focused row's tag is the address. A null item gives an empty
                            // address, and the name comes from the alias lookup.
                            final String name = MessageList.getAlias(address = item != null ? item.getTag() : "");
                            new RecipientPicker().open(address, name, new Object[] { this });
                            return;
                        }
                        if (command == filterCommand) {
                            // With focus on the filter field, the filter command jumps to the
                            // first matching row. From any other item it moves focus back to the
                            // field.
                            if (item == filterField) {
                                final Widget match;
                                if ((match = RecipientPicker.findMatchingItem(form, filterField.getInputText())) != null) {
                                    form.setActiveItem(match);
                                    return;
                                }
                                break;
                            }
                            if (filterField != null) {
                                form.setActiveItem(filterField);
                                return;
                            }
                            break;
                        }
                        if (command == listBackCommand) {
                            if (mode == 1) {
                                host.insertIntoComposeField(null, false);
                                return;
                            }
                            if (mode == 3) {
                                AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
                                return;
                            }
                        }
                        break;
                    }
                    // A contact pick inserts the row's address into compose, or an empty string
                    // when the row has no tag.
                    if (mode == 1) {
                        final String address = item.getTag() != null ? item.getTag() : "";
                        host.insertIntoComposeField(new String[] { address }, false);
                        return;
                    }
                    if (mode == 3) {
                        final MessageList mailbox;
                        // The cursor moves by the difference between the tapped folder's index and
                        // the current one. For example, current 2 and target 5 move it by 3.
                        final int shift = (mailbox = ((DraftSyncer) model).getCache()).indexOfKey(form.getFocusedItem().getTag()) - mailbox.getCurrentIndex();
                        mailbox.moveCursor(shift);
                        String label;
                        // A folder whose label equals the localized none label is announced with
                        // the all folders text in the message list request.
                        if ((label = mailbox.getDisplayKeys()[(short) mailbox.getCurrentIndex()]).equals(Localizer.getString(Localizer.LABEL_NONE))) {
                            label = Localizer.getString(Localizer.LABEL_ALL_FOLDERS);
                        }
                        AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(254, new String[] { label })));
                        return;
                    }
                    break;
                case 2: {
                    // Index 0 of the exclusive choice means sync all, so it is passed to
                    // setAccountNotifications as true.
                    final boolean syncAll = this.syncModeChoice.getSelectedIndex() == 0;
                    if (command == saveSyncModeCommand) {
                        host.setAccountNotifications(syncAll, "");
                        return;
                    }
                    if (command == ListScreen.cmdCancel) {
                        AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
                        return;
                    }
                    break;
                }
                case 4: {
                    // The index comes from the focused row's numeric tag. The delete confirmation
                    // page stores that tag as its user data, which this fallback reads.
                    int index;
                    // Without a selected item, the quick text index comes from the form data, which
                    // must be a numeric string.
                    if (form.getFocusedItem() != null) {
                        index = Integer.parseInt(form.getFocusedItem().getTag());
                    }
                    else {
                        index = Integer.parseInt((String) form.getUserData());
                    }
                    if (command == ListScreen.cmdOpen) {
                        final String quickText;
                        // A quick text equal to localized text 206 inserts nothing, and any other
                        // text is inserted into compose.
                        if (!(quickText = quickTexts[index]).equals(Localizer.getString(206))) {
                            host.insertIntoComposeField(new String[] { quickText }, true);
                            return;
                        }
                        host.insertIntoComposeField(null, true);
                        return;
                    }
                    if (command == listBackCommand) {
                        // In picker mode the stored caller request is sent first. The compose
                        // insert of nothing still follows.
                        if (multiSelect) {
                            returnToCaller();
                        }
                        host.insertIntoComposeField(null, true);
                        return;
                    }
                    if (command == editTextCommand) {
                        // The editor receives the whole list, the index and 1 when opened as a
                        // picker, else 0. In picker mode it also receives the picker's request
                        // array.
                        new TextInputScreen(host, quickTexts, index, (short) (multiSelect ? 1 : 0), (Object[]) model).showForm();
                        return;
                    }
                    if (command == deleteTextCommand) {
                        // The confirmation reuses the standard action page with this text. Its yes
                        // and no commands are matched below to clear the entry and rebuild the
                        // list.
                        yesCommand = new Command(Localizer.getString(209), 1, 1);
                        noCommand = new Command(Localizer.getString(217), 1, 1);
                        final ListScreen confirm;
                        (confirm = createActionPage(Localizer.getString(64, new String[] { quickTexts[index] }), yesCommand, noCommand, this, 1114673, false, false,
                                false)).setUserData(form.getFocusedItem().getTag());
                        host.pushScreen(confirm);
                        return;
                    }
                    // Commands other than yes and no continue here. Yes clears the entry at index,
                    // and then both yes and no rebuild the list.
                    if (command != noCommand && command != yesCommand) {
                        // Send hands the text to replyWithText together with the picker flag.
                        if (command == sendTextCommand) {
                            host.replyWithText(multiSelect, quickTexts[index]);
                            return;
                        }
                        if (command == insertTextCommand) {
                            if (multiSelect) {
                                returnToCaller();
                            }
                            final String quickText;
                            if (!(quickText = quickTexts[index]).equals(Localizer.getString(206))) {
                                host.insertIntoComposeField(new String[] { quickText }, true);
                                return;
                            }
                            host.insertIntoComposeField(null, true);
                            return;
                        }
                        if (command == this.moveToTopCommand) {
                            // Puts the chosen text first and keeps the others in their order. For
                            // example, [A, B, C] with index 2 become [C, A, B]. The new order is
                            // saved and the list is rebuilt.
                            final String[] reordered = new String[quickTexts.length];
                            final Vector order;
                            (order = new Vector()).addElement(quickTexts[index]);
                            for (int i = 0; i < quickTexts.length; i++) {
                                if (index != i) {
                                    order.addElement(quickTexts[i]);
                                }
                            }
                            order.copyInto(reordered);
                            quickTexts = reordered;
                            AccountConfig.setStoredQuickTexts(reordered);
                            if (multiSelect) {
                                host.requestQuickTextPicker(AppController.buildComposeRequest((short) 4098, null, AppController.buildMessageListRequest(null), false));
                                return;
                            }
                            host.showQuickTexts();
                            return;
                        }
                        final String tag;
                        // Digit shortcut commands are labelled with the row index, so a label
                        // equal to the item's tag selects that row. Focus moves to it and key code
                        // -5 is passed to the form.
                        if (command != null && item != null && !MailTextUtils.isNullOrEmpty(tag = item.getTag())
                                && tag.equals(command.getLabel())) {
                            Integer.parseInt(tag);
                            form.setActiveItem(item);
                            form.onKey(-5);
                        }
                        break;
                    }
                    if (command == yesCommand) {
                        AccountConfig.clearQuickTextAt(index);
                    }
                    // Picker mode rebuilds through a compose request, and management mode through
                    // showQuickTexts, so the list shows the changed data.
                    if (multiSelect) {
                        host.requestQuickTextPicker(AppController.buildComposeRequest((short) 4098, null, AppController.buildMessageListRequest(null), false));
                        return;
                    }
                    host.showQuickTexts();
                    return;
                }
                case 5: {
                    // The box state is saved to global setting 9 for any command, including ones
                    // that match neither branch below.
                    AccountConfig.setGlobalInt((short) 9, dontAskChoice.getSelectedIndex() >= 0 ? 1 : 0);
                    AccountConfig.commitGlobalConfig();
                    if (command == promptConfirmCommand) {
                        final Boolean[] flags = (Boolean[]) form.getUserData();
                        // The flags stored by showExitPrompt choose exit or pause. Background work
                        // is joined first.
                        if (host != null) {
                            UIController.joinBackground();
                        }
                        host.mailClient.exitOrPause(flags[0].booleanValue(), flags[1].booleanValue());
                        return;
                    }
                    if (command == this.cancelCommand) {
                        host.returnToPreviousScreen(model);
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Only next and previous reach this point.
        navigate(command);
    }

    /**
     * Supplies context commands for the focused item. In the message view item must not be null,
     * because its kind is read without a check. An empty array means no context commands.
     */
    public final Command[] getCommands(final Widget item, final ListScreen form) {
        final Vector commands = new Vector();
        if (mode == 0) {
            // For a toggle of kind 6, outside screen state 278, the tag decides between expand and
            // collapse. The chosen command is made once, reused, and bound to '#'.
            if (item.getKind() == 6 && (expandToggle == item || null == item) && AppController.instance.getScreenState() != 278) {
                if ("META_EXPAND".equals(item.getTag())) {
                    if (expandCommand == null) {
                        expandCommand = new Command(Localizer.getString(187), 8, 0);
                    }
                    form.bindKey(expandCommand, '#');
                    commands.addElement(expandCommand);
                }
                else if ("META_COLLAPSE".equals(item.getTag())) {
                    if (collapseCommand == null) {
                        collapseCommand = new Command(Localizer.getString(176), 8, 0);
                    }
                    form.bindKey(collapseCommand, '#');
                    commands.addElement(collapseCommand);
                }
            }
            // The scroll rows map to their commands, which exist only when fillMessageBody added
            // those rows.
            if (item == upItem) {
                commands.addElement(scrollUpCommand);
            }
            else if (item == downItem) {
                commands.addElement(scrollDownCommand);
            }
            // Address links of kind 12 record their tag. Save to contacts is offered only in
            // screen state 264.
            if (item.getKind() == 12 && item instanceof LinkField) {
                // Remembers the tag of the focused address item for the save-to-contacts command.
                selectedAddress = item.getTag();
                if (AppController.instance.getScreenState() == 264) {
                    commands.addElement(saveToContactsCommand);
                }
            }
        }
        else if ((mode == 1 || mode == 3) && item != null && item.getKind() != 2) {
            // Contacts and folders offer select on every item that is not of kind 2.
            commands.addElement(selectCommand);
        }
        if (commands.size() == 0) {
            return new Command[0];
        }
        final Command[] result = new Command[commands.size()];
        commands.copyInto(result);
        return result;
    }

    public final void onSelect(final Widget item) {
        if (item == contactListTabs) {
            final short index;
            // The tapped tab index is used only when it is inside the cache's key count. The
            // contact list is rebuilt either way, with the same tab strip instance.
            if ((index = contactListTabs.getImageIndex()) < ((DraftSyncer) model).getWorkingCache().getKeys().length) {
                final MessageList book;
                (book = ((DraftSyncer) model).getWorkingCache()).moveCursor(index - book.getCurrentIndex());
            }
            showContacts(model);
        }
    }

    public final boolean isActive() {
        return false;
    }

    private void returnToCaller() {
        final Object[] data;
        final Short screen;
        // When model is a request array whose first element is the Short 4120, the request in its
        // second element is sent. Any other model does nothing.
        if (this.model instanceof Object[] && (screen = (Short) (data = (Object[]) this.model)[0]).shortValue() == 4120) {
            AppController.instance.sendRequest((Object[]) data[1]);
        }
    }

    public static void setExpanded(final boolean value) {
        // Static setters, so the next view built by any instance picks up the state.
        MailScreen.expanded = value;
    }

    public static void setDetailsHidden(final boolean value) {
        MailScreen.detailsHidden = value;
    }

    /**
     * Moves to the next or previous message and rebuilds the view. Crossing the end of a page
     * loads the next or previous page, if the paging flags show one, and continues in the owner's
     * current store. Without a further page the call returns and changes nothing.
     */
    private void navigate(final Command command) {
        if (this.mailStore == null) {
            return;
        }
        RecordTable store;
        final boolean[] more;
        final boolean hasPrevious = (more = (store = this.mailStore).getPagingFlags())[0];
        final boolean hasNext = more[1];
        // keepInFront runs before paging, so the store is set up before loadPage may replace it.
        store.keepInFront();
        int index = store.currentIndex;
        final int count = store.getSize();
        if (command == this.nextCommand) {
            index++;
            // For example, with 20 messages and current 19, next gives 20, which is past 19. A
            // further page loads, and index 0 becomes its first message. With an empty store the
            // index just changes.
            if (count > 0 && index > count - 1) {
                if (!hasNext) {
                    return;
                }
                store.loadPage(true);
                store = store.owner.getCurrent();
                index = 0;
            }
        }
        else if (command == this.prevCommand) {
            index--;
            if (count > 0 && index < 0) {
                if (!hasPrevious) {
                    return;
                }
                // Going back past the start loads the previous page and selects its last message,
                // size - 1.
                store.loadPage(false);
                index = (store = store.owner.getCurrent()).getSize();
                index--;
            }
        }
        this.mailStore = store;
        this.mailStore.setCurrentIndex(index);
        // A new message always opens compact, with details shown.
        expanded = false;
        detailsHidden = false;
        AppController.instance.sendRequest(AppController.buildMessageViewRequest((short) 0, AppController.buildMessageListRequest(null)));
    }

    private void showMovePopup(final ListScreen form) {
        // The view is shown and repainted first, so the popup draws over a finished screen.
        AppController.instance.showBaseScreen(form);
        DisplayManager.serviceRepaints();
        final short previous = subState;
        subState = 1;
        createEntryPopup(this, form, visibleEntries);
        // The popup stores the previous subState, which the back branch in onCommand restores.
        dialogForm.setUserData(new Integer(previous));
        listBackCommand = dialogForm.getBackCommand();
    }

    public static ListScreen createEntryPopup(final ItemCallback itemCallback, final ListScreen parent, final Vector entries) {
        dialogForm = new ListScreen(itemCallback);
        MailScreen.parentForm = parent;
        dialogForm.setPopupMode(true);
        dialogForm.enableCustomBounds(true);
        dialogForm.setReserveIndicatorWidth(false);
        dialogForm.setTitleVisible(false);
        dialogForm.resetContent();
        // Rows are built from each entry's key text and tagged with its value. The popup height
        // grows only while the existing rule lets a row count.
        int height = 0;
        final int lineHeight = dialogForm.getItemHeight();
        final int[] icons = { 1050624 };
        final int[] layout = { 2, 0 };
        for (int i = 0; i < entries.size(); i++) {
            final String[] entry = (String[]) entries.elementAt(i);
            final Widget item;
            (item = FormItem.createRow(dialogForm, new String[] { entry[MessageList.KEY_INDEX] }, icons, layout, false, false, (short) 4))
                    .setTag(entry[MessageList.VALUE_INDEX]);
            dialogForm.addItem(item);
            // Only the first rows that fit above the soft keys count towards the popup height
            if (height < DisplayManager.getCanvasHeight() - lineHeight * 5 || i <= 2 && i < entries.size()) {
                height += item.getContentHeight();
            }
        }
        // The popup is 175 pixels wide and centred on the canvas, and sits one line above the
        // bottom. For example, a 240 by 320 canvas with height 240 gives x = 33 and y = 60.
        final int x = DisplayManager.getCanvasWidth() / 2 - 87;
        final int y = DisplayManager.getCanvasHeight() - height - lineHeight;
        dialogForm.setBounds(x, y, 175, height);
        // The popup's back is the standard cancel and its action is the standard open, which
        // onCommand handles in subState 1.
        dialogForm.setBackCommand(ListScreen.cmdCancel);
        dialogForm.addCommand(ListScreen.cmdOpen);
        AppController.instance.showBaseScreen(dialogForm);
        DisplayManager.serviceRepaints();
        return dialogForm;
    }

    private static void closePopup() {
        // Does nothing unless a popup was opened. It shows the parent again and clears both static
        // fields.
        if (parentForm != null) {
            AppController.instance.showBaseScreen(parentForm);
            dialogForm = null;
            parentForm = null;
        }
    }

    /**
     * Status 4 and -23 give an empty list, so the message view offers no move command for them.
     */
    public static Vector collectEntries(final Object model) {
        final MessageList cache;
        final Mailbox current;
        // Flags 4 or -23 on the current mailbox give an empty Vector. Otherwise the cache's
        // visible entries are returned, with all three flags set to true.
        if ((current = (cache = ((DraftSyncer) model).getCache()).getCurrent()).flags != 4 && current.flags != -23) {
            return cache.getVisibleEntries(true, true, true);
        }
        return new Vector();
    }

}
