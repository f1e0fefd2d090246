/*
 * Builds and rebuilds the list screen for one mailbox's current message table, provides each row's
 * commands, and runs those commands. rebuild creates a fresh form through showFolder, then adds
 * rows and page icons with createItem, then adds the screen-wide commands with setupCommands. The
 * short state field sets the mode: the plain list (0), the delete prompts (1, 2, 3), the chooser
 * popup (6), and the two selection modes (7, 8). Both getCommands and onCommand branch on that
 * mode first. Prompts and the progress screen also go through showFolder, so they replace the list
 * form until the next rebuild. Most actions end in a request to AppController or a call on
 * navigator.
 */
package emailapp.compose;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import emailapp.app.UIController;
import emailapp.boot.AccountListener;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.MessageList;
import emailapp.mailbox.RecordTable;
import emailapp.sync.DraftSyncer;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

/**
 * Компонент для взаимодействия со списком писем открытой папки.
 */
public final class MailListController implements ItemCallback, AccountListener {
    // Объект списка элементов - форма.
    private ListScreen form = null;

    // Отображаемый в настоящий момент каталог
    private Mailbox folder;

    // Таблица сообщений
    private RecordTable messages;

    // 0 - list, 1 - delete prompt, 2/3 - confirmation prompts, 6 - chooser, 7/8 - selection modes
    private short state = 0;

    /**
     * Copied from the message table's paging flags on each non-empty rebuild; they decide whether
     * the previous and next icons are built.
     */
    private boolean canGoPrevious,
                    canGoNext;

    /**
     * Stays null unless provider field 9 of the selected account is longer than one character.
     * setupCommands offers the bookmark command only when this is set and the cache is at index 0.
     */
    private String bookmarkUrl = null;

    /**
     * Cast to DraftSyncer wherever the folder cache, its loading flags or the shared lock is
     * needed.
     */
    private Object context = null;

    /**
     * Receives the actions that leave this list: deleting, moving, marking, opening URLs and
     * pushing screens.
     */
    private UIController navigator = null;

    // items added to the form for the current list
    private Vector items = null;

    /**
     * Compared with the focused widget in getCommands and onCommand. clearItems removes only these
     * two of the page icons from the form.
     */
    private Widget topPreviousPageItem = null,
				   topNextPageItem = null;

    /**
     * Only assigned when the matching icon is built; a later rebuild that skips an icon leaves the
     * old widget here, which then never matches a widget of the new form.
     */
    private Widget topFirstPageItem = null,
				   bottomFirstPageItem = null,
				   bottomPreviousPageItem = null,
				   bottomNextPageItem = null;

    /**
     * Vertical gaps placed before and after each row of page icons by rebuild.
     */
    private Widget topSeparator  = null,
				   topSpacer = null,
				   bottomSeparator = null,
				   bottomSpacer = null;

    private FormItem headerItem;

    private ListScreen prevScreen, nextScreen;
    /**
     * choiceItem is the checkbox that showDialog adds when a choice text is given; onCommand reads
     * it in states 2 and 3 to store the skip-prompt setting. infoItem is the progress item of the
     * latest showInfo screen. showFolder drops both.
     */
    private FormItem choiceItem, infoItem;
    /**
     * The default list font with bold added; createItem gives it to rows whose shown read state is
     * 0 or 2.
     */
    private Font boldFont;
    /**
     * Gates the sync-mode command in setupCommands.
     */
    private boolean syncModeAllowed = true;
    /**
     * Both are refilled by setupCommands on each plain-list rebuild. A non-empty moveTargets
     * enables the move command and feeds the move chooser. When folderChoices has exactly one
     * entry, the folder command opens that entry directly.
     */
    private Vector moveTargets, folderChoices;

    /**
     * Every command below is matched by identity in onCommand, so each field must hold the object
     * that was added to the current form.
     */
    private Command hideDetailsCommand, showDetailsCommand;
    private Command readCommand;
    private Command newMessageCommand;

    /**
     * Assigned only when the folder is enabled and not dirty; otherwise it keeps the object from
     * an earlier form.
     */
    private Command refreshCommand;
    private Command deleteMultipleCommand;
    private Command moveCommand;
    private Command moveSelectedCommand;
    private Command selectCommand, deselectCommand;

    private Command deleteMessageCommand;
    private Command deleteSelectedCommand;
    private Command replyMessageCommand, forwardMessageCommand;
    private Command markUnreadCommand, markReadCommand;
    private Command settingsCommand, syncModeCommand, confirmDeleteCommand, folderCommand, checkMailCommand;
    private Command bookmarkCommand;
    private Command quickReplyCommand;
    private Command nextPageCommand, previousPageCommand, firstPageCommand;
    private Command saveToContactsCommand;
    private Command accountsCommand;
    private Command infoCommand;
    private Command signatureCommand;

    /**
     * Создает новый компонент списка сообщений
     */
    public MailListController(Object context, UIController navigator) {
        // Both references are kept until dispose. Everything that reaches the folder cache casts
        // context.
        this.context = context;
        this.navigator = navigator;
        boldFont = ListScreen.defaultFont;
        // enable style
        int boldStyle = boldFont.getStyle() | Font.STYLE_BOLD;
        boldFont = Font.getFont(boldFont.getFace(), boldStyle, boldFont.getSize());
        // load current configuration settings
        String[] account = AccountConfig.getAccountRecord(AccountConfig.getSelectedAccountIndex());
        // With no record for the selected account, the bookmark URL stays null and no bookmark
        // command will be offered.
        if (account != null) {
            String url;
            // A provider field of length 0 or 1 leaves bookmarkUrl null, and then no bookmark
            // command is offered.
            if ((url = AccountConfig.getProviderField(Integer.parseInt(account[0]), (short) 9)).length() > 1) {
                bookmarkUrl = url;
            }
            syncModeAllowed = true;
        }
        // reset old items from the views to initial state
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
        // Starts empty so that clearItems and showDialog can add to it before the first rebuild.
        items = new Vector();
    }

    /**
     * Очищает состояние компонента и освобождает занимаемые ресурсы
     */
    public final void dispose() {
        // Drops every reference held by this controller. Any later call that reaches form, folder,
        // messages or context dereferences a null field.
        prevScreen = null;
        nextScreen = null;
        choiceItem = null;
        infoItem = null;
        // delete current forms
        if (form != null) {
            // The form is detached, its commands reset and its items unlinked before the reference
            // is dropped, so the old screen keeps no link to this callback.
            form.detachScreenListener();
            form.resetCommands(false);
            form.unlinkItems();
        }
        form = null;
        folder = null;
        messages = null;
        bookmarkUrl = null;
        context = null;
        navigator = null;
        items = null;
        topPreviousPageItem = null;
        topNextPageItem = null;
        headerItem = null;
        boldFont = null;

        // release commands
        hideDetailsCommand = null;
        showDetailsCommand = null;
        readCommand = null;
        newMessageCommand = null;
        refreshCommand = null;
        deleteMultipleCommand = null;
        moveCommand = null;
        moveSelectedCommand = null;
        selectCommand = null;
        deselectCommand = null;
        deleteMessageCommand = null;
        deleteSelectedCommand = null;
        settingsCommand = null;
        syncModeCommand = null;
        confirmDeleteCommand = null;
        folderCommand = null;
        checkMailCommand = null;
        bookmarkCommand = null;
        accountsCommand = null;
        infoCommand = null;
        signatureCommand = null;
        replyMessageCommand = null;
        forwardMessageCommand = null;
        markUnreadCommand = null;
        markReadCommand = null;
        quickReplyCommand = null;
        saveToContactsCommand = null;
    }

    /**
     * Создает новую форму для указанного почтового каталога
     *
     * @param folder почтовый каталог для использования.
     */
    public final void showFolder(Mailbox folder) {
        // The previous form is emptied of commands and items before a new ListScreen, with this
        // object as its callback, replaces it. The new form is not put on the display until
        // showForm is called.
        if (form != null) {
            form.resetCommands(false);
            form.unlinkItems();
        }
        prevScreen = null;
        nextScreen = null;
        choiceItem = null;
        infoItem = null;
        form = null;
        form = new ListScreen(this);
        form.setContentCentered(false);
        form.setScrollIndicatorMode((short) 1);
        // A null folder still yields a fresh empty form, but keeps the previous folder and row
        // list. showDialog and showInfo pass the current folder to get a blank form for their
        // content.
        if (folder == null) return;
        this.clearItems();
        this.folder = folder;
    }

    /**
     * Выбирает элемент списка по имени и отправляет запрос на его открытие
     */
    private void selectItemByName(String name) {
        // The cursor moves by the difference between the named entry's index and the current one.
        // For example, current 2 and target 5 give moveCursor(3).
        MessageList cache = ((DraftSyncer) context).getCache();
        int step = cache.indexOfKey(name) - cache.getCurrentIndex();
        cache.moveCursor(step);
        // The display key of the entry the cursor now points at fills in the list request below.
        String key = cache.getDisplayKeys()[(short) cache.getCurrentIndex()];
        // show placeholder for the key
        if (key.equals(Localizer.getString(Localizer.LABEL_NONE)))
            key = Localizer.getString(Localizer.LABEL_ALL_FOLDERS);
        // Formats string 254 with the key and sends it as the text of a message-list request.
        AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(254, new String[]{ key })));
    }

    /** Показывает список для выбора
     */
    private void showChooser(ListScreen parent, Vector list) {
        // The parent is shown and repaints are flushed first, so the popup is drawn over a
        // complete screen.
        AppController.instance.showBaseScreen(parent);
        DisplayManager.serviceRepaints();
        // The mode in force before the chooser is stored on the popup as user data. In state 6,
        // onCommand reads it back to tell the move chooser (8) from the folder chooser.
        short previousState = state;
        ListScreen chooser;
        // While the state is 6, getCommands returns null, so list rows get no item commands.
        state = 6;
        chooser = MailScreen.createEntryPopup(this, parent, list);
        chooser.setPopupMode(true);
        chooser.setUserData(new Integer(previousState)); //< save current mode as payload
    }

    /**
     * Перестраивает форму в режиме отметки сообщений
     */
    private synchronized void startMoveSelection(int selectedIndex) {
        // Setting hasSelection makes createItem add a checkbox icon to every row. The rebuild in
        // mode 8 keeps the scroll position and then shows the form.
        messages.hasSelection = true;
        folder.getCurrent().getSize();
        rebuild((short) 8, folder);
        showForm();
    }

    /**
     * Перестраивает форму в режиме выбора сообщений
     */
    private synchronized void startDeleteSelection(int selectedIndex) {
        // Same as startMoveSelection, except the rebuild uses selection mode 7.
        messages.hasSelection = true;
        folder.getCurrent().getSize();
        rebuild((short) 7, folder);
        showForm();
    }

    /**
     * Событие обратного вызова, отсылаемое после загрузки обновленного списка
     */
    public final synchronized void onFolderChanged(Mailbox folder, int size, int index) {
        // The size and index arguments are not passed on; rebuild reads both from the mailbox's
        // current table.
        rebuild((short) 0, folder);
    }

    /**
     * Перестраивает форму списка сообщений для указанного почтового каталога
     */
    private synchronized void rebuild(short type, Mailbox mailbox) {
        // store current type flag
        state = type;
        // In the selection modes, the old form's scroll offset is read before showFolder replaces
        // the form. It is restored at the end, so toggling a checkbox does not jump the list.
        int scrollOffset = 0;
        if (state == 7 || state == 8) {
            scrollOffset = form.getScrollOffset();
        }
        // showFolder also stores the mailbox in folder, so from here on folder and mailbox are the
        // same object.
        showFolder(mailbox);
        // Size and focus are read before messages is reassigned. The size is then clamped so no
        // row index goes past the table.
        int size = mailbox.getCurrent().getSize();
        int focusIndex = mailbox.getCurrent().currentIndex;
        messages = folder.getCurrent();
        messages.setOpen(true);
        if (size > messages.getSize())
            size = messages.getSize();
        // add the name of the current entry, if it is not the first one
        MessageList cache = ((DraftSyncer) context).getCache();
        int pos = cache.getCurrentIndex();
        String[] keys = cache.getKeys();
        if (pos != 0) {
            Widget it = FormItem.createTextItem(form, keys[pos], 2);
            it.selectable = false;
            it.scrollsWithBody = false;
            form.addItem(it);
        }
        // An empty table gets only the empty-list entry: no page icons, no rows and no focus
        // change. The commands are still set up below.
        if (size < 1) {
            // add empty list indicator
            Widget it;
            it = FormItem.createLink(form, Localizer.getString(169), false, false);
            form.addItem(it);
        } else {
            // The selection modes begin with instruction text, string 160 for delete selection and
            // string 161 for move selection.
            if (state == 7) {
                addPlainLines(Localizer.getString(160));
            }
            if (state == 8) {
                addPlainLines(Localizer.getString(161));
            }
            // pagingFlags[0] tells whether earlier pages exist and pagingFlags[1] whether later ones do. They
            // decide which navigation icons appear.
            boolean pagingFlags[] = messages.getPagingFlags();
            canGoPrevious = pagingFlags[0];
            canGoNext = pagingFlags[1];
            // navigation items above the list
            if (state != 7 && state != 8) {
                // numItems counts the icons in the row so that the indent below can center them.
                int numItems = 0;
                Widget itemsHead = null;
                // The first-page icon appears only with more than one page before the shown one,
                // and the other two only with at least one. itemsHead is the first icon added, so
                // the separator and indent go in front of the whole row.
                if (folder.getPagesBefore() > 1) {
                    topFirstPageItem = FormItem.createImageButton(form, 1051236, 1051237, true);
                    ((FormItem) topFirstPageItem).setLeftAligned(4);
                    topFirstPageItem.clearFullWidth(false);
                    topFirstPageItem.selectable = true;
                    form.addItem(topFirstPageItem);
                    itemsHead = topFirstPageItem;
                    ++numItems;
                }
                // The top previous and next icons are both nested in this check, so the top row
                // shows no next icon when there are no pages before. The bottom row checks the
                // next icon without it.
                if (folder.getPagesBefore() > 0) {
                    if (canGoPrevious) {
                        topPreviousPageItem = FormItem.createImageButton(form, 1051234, 1051235, true);
                        ((FormItem) topPreviousPageItem).setLeftAligned(4);
                        topPreviousPageItem.clearFullWidth(false);
                        topPreviousPageItem.selectable = true;
                        form.addItem(topPreviousPageItem);
                        ++numItems;
                        if (itemsHead == null)
                            itemsHead = topPreviousPageItem;
                    }
                    // The next icon also needs the page index to be below Mailbox.registrySize().
                    if ((folder.getPageIndex() < Mailbox.registrySize()) && canGoNext) {
                        topNextPageItem = FormItem.createImageButton(form, 1051232, 1051233, true);
                        ((FormItem) topNextPageItem).setLeftAligned(4);
                        topNextPageItem.clearFullWidth(false);
                        topNextPageItem.selectable = true;
                        form.addItem(topNextPageItem);
                        ++numItems;
                        if (itemsHead == null)
                            itemsHead = topNextPageItem;
                    }
                }
                // Example of the centering: a canvas 240 wide with 24-wide icons and three icons
                // gives (240 - 72) / 2 = 84 as the indent width before the first icon.
                if (itemsHead != null) {
                    // Inserting before itemsHead puts the separator and then the indent ahead of
                    // the first icon, because each insertBefore goes in front of the same widget.
                    topSeparator = FormItem.createVerticalSpace(form, 2, true);
                    form.insertBefore(topSeparator, itemsHead);
                    // center the navigation icons
                    int iconWidth = MailTextUtils.getIcon(1051232).getWidth();
                    int indentWidth = (DisplayManager.getCanvasWidth() - iconWidth * numItems) / 2;
                    FormItem indent = FormItem.createFill(form, 0, indentWidth, true);
                    indent.clearFullWidth(false);
                    form.insertBefore(indent, itemsHead);
					topSpacer = FormItem.createVerticalSpace(form, 2, true);
					form.addItem(topSpacer);
                }
            }
            // reset the selection when returning to the normal list
            if (state == 0 && messages != null && messages.hasSelection) {
                messages.hasSelection = false;
                for (int k = 0; k < messages.getSize(); k++) {
                    messages.selection[k] = false;
                }
            }
            // For a loaded folder, rows are built from the last message down, so row 0 shows
            // message size-1. The focus then maps from message index to row, for example size 10
            // and current index 3 give row 6.
            if (folder.loaded) {
                // newest messages first
                for (int j = size - 1; j >= 0; j--) {
                    items.addElement(createItem(j));
                }
                // A stale folder focuses the first row, and the flag is cleared so only this
                // rebuild resets the focus.
                if (folder.stale) {
                    folder.stale = false;
                    focusIndex = 0;
                } else {
                    focusIndex = size - 1 - focusIndex;
                }
            } else {
                // add items in natural order
                for (int j = 0; j < size; j++) {
                    items.addElement(createItem(j));
                }
            }
            // navigation items below the list
            if (state != 7 && state != 8) {
                int numItems = 0;
                Widget itemsTail = null;
                if (folder.getPagesBefore() > 1) {
                    bottomFirstPageItem = FormItem.createImageButton(form, 1051236, 1051237, true);
                    ((FormItem) bottomFirstPageItem).setLeftAligned(4);
                    bottomFirstPageItem.clearFullWidth(false);
					bottomFirstPageItem.selectable = true;
                    form.addItem(bottomFirstPageItem);
                    ++numItems;
                    itemsTail = bottomFirstPageItem;
                }
                if (folder.getPagesBefore() > 0 && canGoPrevious) {
                    bottomPreviousPageItem = FormItem.createImageButton(form, 1051234, 1051235, true);
                    ((FormItem) bottomPreviousPageItem).setLeftAligned(4);
                    bottomPreviousPageItem.clearFullWidth(false);
					bottomPreviousPageItem.selectable = true;
                    form.addItem(bottomPreviousPageItem);
                    ++numItems;
                    if (itemsTail == null)
                        itemsTail = bottomPreviousPageItem;
                }
                if ((folder.getPageIndex() < Mailbox.registrySize()) && canGoNext) {
                    bottomNextPageItem = FormItem.createImageButton(form, 1051232, 1051233, true);
                    ((FormItem) bottomNextPageItem).setLeftAligned(4);
                    bottomNextPageItem.clearFullWidth(false);
					bottomNextPageItem.selectable = true;
                    form.addItem(bottomNextPageItem);
                    ++numItems;
                    if (itemsTail == null)
                        itemsTail = bottomNextPageItem;
                }
                if (itemsTail != null) {
                    bottomSeparator = FormItem.createVerticalSpace(form, 2, true);
                    form.insertBefore(bottomSeparator, itemsTail);
                    // center the navigation icons
                    int iconWidth = MailTextUtils.getIcon(1051232).getWidth();
                    // Same centering arithmetic as the top row, using the icon width of the
                    // next-page image.
                    int indentWidth = (DisplayManager.getCanvasWidth() - iconWidth * numItems) / 2;
                    FormItem indent = FormItem.createFill(form, 0, indentWidth, true);
                    indent.clearFullWidth(false);
                    form.insertBefore(indent, itemsTail);
					bottomSpacer = FormItem.createVerticalSpace(form, 2, true);
					form.addItem(bottomSpacer);
                }
            }
            // focus the current message if it is still in range
            // Focus moves only when the mapped index is inside the built rows. Otherwise the form
            // keeps its default focus.
            if (focusIndex >= 0 && focusIndex < items.size()) {
                Widget focusedRow = (Widget) items.elementAt(focusIndex);
                form.setActiveItem(focusedRow);
                if (focusedRow instanceof FormItem)
                    ((FormItem) focusedRow).setHintsShown(true);
                if (focusIndex >= 0 && focusIndex < messages.getSize())
                    messages.setCurrentIndex(Integer.parseInt(focusedRow.getTag())); // the focused row's message
            }
        }
        // Commands go onto the new form only after the rows exist. Each rebuild adds them again,
        // because showFolder discards the old form.
        setupCommands();
        // restore the previous scroll position
        if (state == 7 || state == 8)
            form.scrollTo(scrollOffset);
    }

    /**
     * Добавляет на форму строки текста, которые нельзя выбрать
     */
    private void addPlainLines(String source) {
        // createLinks splits the text into widgets. They are made non-selectable and fixed so that
        // focus and scrolling skip them.
        Widget[] menuLines;
        menuLines = FormItem.createLinks(form, source, false, true, ListScreen.textColor,
        false, 0, false);
        for (int k = 0; k < menuLines.length; k++) {
            menuLines[k].selectable = false;
            menuLines[k].scrollsWithBody = false;
        }
        form.addItems(menuLines, true);
    }

    /**
     * Account and new-mail events while the list is the listener: the list is drawn again, so
     * the new-mail overlay appears or goes.
     */
    public final void onEvent(String event) {
        // The form is null before the first showFolder and after dispose, so events then redraw
        // nothing.
        if (form != null) {
            form.repaint();
        }
    }

    /**
     * Событие обратного вызова, посылаемое после загрузки нового списка сообщений
     */
    public final void onMessageUpdated(Mailbox mailbox) {
        // Only an update for the shown folder's label while in the plain list redraws. Prompts,
        // choosers and selection modes are not rebuilt under the user.
        if (folder.label.equals(mailbox.label) &&
            state == 0) {
            onFolderChanged(mailbox, mailbox.getCurrent().getSize(), mailbox.getCurrent().currentIndex);
            showForm();
        }
    }

    /**
     * Отображает данную форму как текущую
     */
    public final void showForm() {
        AppController.instance.showBaseScreen(form);
    }


    /** Формирует краткое содержимое сообщения по его индексу
     */
     private String getItemText(int index) {
        // Enabled folders whose flags are not 3 show the sender. The other folders choose by send
        // mode: mode 1 under provider 1 uses the summary, mode 2 the summary plus the draft
        // recipients, and any other mode the joined recipient names and addresses.
        String msg;
        if (folder.enabled && folder.flags != 3)
            msg = getItemLabel(index);
        else {
            msg = "";
            if (messages.sendModes[index] == 1 &&
                AccountConfig.getCurrentProvider() == 1) {
                msg = messages.summaries[index];
            } else if (messages.sendModes[index] == 2) {
                StringBuffer value = new StringBuffer();
                Vector[] values = new Vector[] {
                messages.draftToAddresses[index],
                messages.draftCcAddresses[index]
                };
                // join the non-empty entries of both lists
                for (int j = 0; j < 2; j++) {
                    Vector entries;
                    if ((entries = values[j]) == null)
                        continue;
                    boolean first = false;
                    for (int k = 0; k < entries.size(); k++) {
                        String entry;
                        if (!MailTextUtils.isNullOrEmpty(entry = (String) entries.elementAt(k))) {
                            value.append(entry);
                            first = true;
                        }
                        if (first)
                            value.append(';');
                    }
                }
                // The summary comes first and the recipients follow after a ';'. An empty summary
                // therefore leaves a leading ';', for example ";a;;b;".
                msg = !MailTextUtils.isNullOrEmpty(messages.summaries[index]) ?
                              messages.summaries[index] : "";
                if (value.length() > 0)
                    msg = msg + ';' + value.toString();
            } else {
                msg = AccountConfig.joinNonEmpty(messages.toRecipientNames[index], messages.toAddresses[index]);
            }
            // use simple message header
            if (MailTextUtils.isNullOrEmpty(msg)) {
                msg = getItemLabel( index );
            }
        }
        return msg;
    }

    /** Формирует обозначение сообщения по его индексу
     */
     private String getItemLabel(int index) {
        // Prefers the sender name and falls back to the address when the name is null or empty.
        return MailTextUtils.isNullOrEmpty(messages.fromNames[index]) ?
                      messages.fromAddresses[index] : messages.fromNames[index];
    }

    private String getDisplayText(boolean firstLine, int index) {
        // Global setting 1 picks the layout: 0 puts the sender or recipient text on the first line
        // and the subject on the second; any other value swaps them.
        if (AccountConfig.getGlobalInt((short) 1) == 0) {
            if (firstLine)
                return getItemText(index);
            return messages.messageSubjects[index];
        }
        if (firstLine)
            return messages.messageSubjects[index];
        return getItemText(index);
    }

    private FormItem createItem(int idx) {
        int[] icons, partTypes;
        int iconCount;
        iconCount = 1;
        // With a selection active each row has two icons, checkbox first and state icon second.
        // partTypes always has one more entry than icons.
        if (messages.hasSelection) {
            iconCount++;
        }
        icons = new int[iconCount];
        partTypes = new int[iconCount + 1];
        if (messages.hasSelection) {
            // The checkbox icon follows the row's selection flag. The state icon comes from one of
            // two pairs, chosen by whether the shown read state is 1 or 3, and readFlags picks
            // within the pair.
            icons[0] = messages.selection[idx] ? 1049283 : 1049284;
            if (messages.shownReadStates[idx] != 1 &&
                messages.shownReadStates[idx] != 3)
                icons[1] = messages.readFlags[idx] ? 1049286 : 1049281;
            else icons[1] = messages.readFlags[idx] ? 1049285 : 1049280;
            // The entries for the icon slots are set to 2, and the closing entry to 0.
            partTypes[0] = 2;
            partTypes[1] = 2;
            partTypes[2] = 0;
        } else {
            if (messages.shownReadStates[idx] != 1 &&
               messages.shownReadStates[idx] != 3)
                icons[0] = messages.readFlags[idx] ? 1049286 : 1049281;
            else icons[0] = messages.readFlags[idx] ? 1049285 : 1049280;
            partTypes[0] = 2;
            partTypes[1] = 0;
        }
		String key;
        // An empty first line is replaced by string 245, so every row has visible text.
        if (MailTextUtils.isNullOrEmpty(key = getDisplayText(true, idx)))
            key = Localizer.getString(245);
		String[] values = new String[] { key };
        FormItem item = FormItem.createRow(form, values,
                                    icons, partTypes, false, false,
                                    (short) 4, null);
        // Rows whose shown read state is 0 or 2 are drawn in bold.
        if (messages.shownReadStates[idx] == 0 ||
            messages.shownReadStates[idx] == 2) {
            item.setRowFont(boldFont);
        }
        item.setSelectedColor(Localizer.getColor(39));
        // second line with the details of the message
        if (AccountConfig.getGlobalInt((short) 3) == 1) {
            item.enableHints(true);
            if (MailTextUtils.isNullOrEmpty(key = getDisplayText(false, idx)))
                key = Localizer.getString(246);
            if (folder.flags == -23)
                item.setHintLines(new String[] { key });
            else item.setHintLines(new String[] { key, messages.headers[idx] });
        }
        // the item text keeps the message index
        item.setTag(Integer.toString(idx));
        // Each row is added at the current end of the form, which is why rebuild adds the top
        // icons, the rows and the bottom icons in that order.
        form.addItem(item);
        return item;
    }

    /**
     * Очищает текущий список элементов
     */
    private synchronized void clearItems() {
        // Removes from the form the rows tracked in items and the two top page icons, then starts
        // a new empty list.
        for (int k = 0; k < items.size(); k++) {
            Widget it = (Widget) items.elementAt(k);
            form.removeItem(it);
        }
        items = new Vector();
        if (topPreviousPageItem != null) {
            form.removeItem(topPreviousPageItem);
            topPreviousPageItem = null;
        }
        if (topNextPageItem != null) {
            form.removeItem(topNextPageItem);
            topNextPageItem = null;
        }
    }

    /**
     * Получает список действий для текущего состояния
     */
    public final Command[] getCommands(Widget action, ListScreen form) {
        // While the chooser is open, no item commands are offered.
        if (state == 6)
            return null;
        // get the current record index
        String label;
        // Untagged widgets such as page icons, headings and prompt text give -1, which hides every
        // row-only command below.
        int recordIndex = MailTextUtils.isNullOrEmpty(label = action.getTag()) ? -1 : Integer.parseInt(label);
        // In the list and selection modes, the table's current index follows the focused row, and
        // is set to -1 when the tag is out of range.
        if (state == 0 ||
            state == 7 ||
            state == 8) {
            if (recordIndex < 0 || recordIndex >= messages.getSize())
                messages.setCurrentIndex(-1);
            else messages.setCurrentIndex(recordIndex);
        }
        // The selection modes offer exactly two commands. The toggle reads the row's flag, so a
        // selected row offers deselect and an unselected one offers select.
        if (state == 7) {
            Command selectionCommand = (recordIndex > -1 && messages.selection[recordIndex]) ?
                            deselectCommand : selectCommand;
            return new Command[] { selectionCommand, deleteSelectedCommand };
        }
        if (state == 8) {
            Command selectionCommand = (recordIndex > -1 && messages.selection[recordIndex]) ?
                            deselectCommand : selectCommand;
            return new Command[] { selectionCommand, moveSelectedCommand };
        }
        // Prompt states 1, 2 and 3 offer no item commands.
        if (state != 0)
            return null;
        // This local list shadows the row field and only collects the commands for this widget.
        Vector items = new Vector();
        // Draft folders never offer read, reply or forward. Reply and forward are also withheld for folders
        // with flags -23.
        if (recordIndex > -1 && !folder.draft)
            items.addElement(readCommand);
        if (recordIndex > -1 && !folder.draft && folder.flags != -23) {
            items.addElement(replyMessageCommand);
            items.addElement(forwardMessageCommand);
            // Only one of the two mark commands is offered for each row. That is why both can
            // share the '*' key below.
            if (messages.shownReadStates[recordIndex] == 1)
                items.addElement(markUnreadCommand);
            else items.addElement(markReadCommand);
        }
        // map required command for the navigation items
        if (topNextPageItem == action || bottomNextPageItem == action) {
            items.addElement(nextPageCommand);
        }
        else if (topPreviousPageItem == action || bottomPreviousPageItem == action) {
            items.addElement(previousPageCommand);
        } else if (topFirstPageItem == action || bottomFirstPageItem == action)
            items.addElement(firstPageCommand);
        if (action == topPreviousPageItem || action == topNextPageItem ||
            action == topFirstPageItem)
            this.form.setActiveItem(action);
        else if (action == bottomPreviousPageItem ||
            action == bottomNextPageItem ||
            action == bottomFirstPageItem)
            this.form.setActiveItem(action);
        // Quick reply and save-to-contacts are withheld when the focus is on the previous or next icons, whose
        // commands are the page ones.
        if (folder.flags != -23 &&
            action != topNextPageItem &&
            action != bottomNextPageItem &&
            action != topPreviousPageItem &&
            action != bottomPreviousPageItem)
            items.addElement(quickReplyCommand);
        messages.clampCurrentIndex();
        if (recordIndex > -1) {
            items.addElement(deleteMessageCommand);
            items.addElement(deleteMultipleCommand);
        }
        // The details toggle is offered only when second lines are not always on. It shows hide
        // when the row's hints are forced on, and show otherwise.
        if (AccountConfig.getGlobalInt((short) 3) == 0 &&
            recordIndex > -1 && action instanceof FormItem) {
            if (((FormItem) action).isHintsForced()) {
                items.addElement(hideDetailsCommand);
            } else {
                items.addElement(showDetailsCommand);
            }
        }
        // A null move command, meaning no move targets, is not offered.
        if (folder.flags != -23 && recordIndex > -1 && moveCommand != null)
            items.addElement(moveCommand);
        if (folder.flags != -23 &&
            action != topNextPageItem &&
            action != bottomNextPageItem &&
            action != topPreviousPageItem &&
            action != bottomPreviousPageItem)
            items.addElement(saveToContactsCommand);
        // The collected commands are copied into an array in the order they were added, which is
        // the order the screen receives them.
        Command[] commands = new Command[items.size()];
        items.copyInto(commands);
        return commands;
    }

    /**
     * Устанавливает действия для всего экрана
     */
    private void setupCommands() {
        // The selection modes get only select, deselect and either delete (mode 7) or move (mode
        // 8), then return early. All other command fields keep whatever values they had before.
        if (state == 7 || state == 8) {
            // The selection command is added before select and deselect, and the back command
            // returns through onCommand's selection-mode branch.
            if (state == 8)
                moveSelectedCommand = form.addLabeledCommand(Localizer.getString(229));
            else deleteSelectedCommand = form.addLabeledCommand(Localizer.getString(220));
            selectCommand = form.addLabeledCommand(Localizer.getString(227));
            deselectCommand = form.addLabeledCommand(Localizer.getString(240));
            form.setBackCommand(ListScreen.cmdBack);
            return;
        }
        // Each command is created on the current form, replacing the objects from the previous
        // form so identity checks in onCommand keep matching.
        hideDetailsCommand = form.addLabeledCommand(Localizer.getString(176));
        showDetailsCommand = form.addLabeledCommand(Localizer.getString(187));
        readCommand = form.addLabeledCommand(Localizer.getString(191));
        replyMessageCommand = form.addLabeledCommand(Localizer.getString(198));
        forwardMessageCommand = form.addLabeledCommand(Localizer.getString(189));
        markUnreadCommand = form.addLabeledCommand(Localizer.getString(Localizer.LABEL_MARK_UNREAD));
        markReadCommand = form.addLabeledCommand(Localizer.getString(Localizer.LABEL_MARK_READ));
        deleteMessageCommand = form.addLabeledCommand(Localizer.getString(Localizer.LABEL_DELETE));
        deleteMultipleCommand = form.addLabeledCommand( Localizer.getString(Localizer.LABEL_DELETE_MULTIPLE) );
        // The new-message command goes at position 0 with short and long labels. The other screen
        // commands use positions 1, 3, 4, 5 and 99.
        newMessageCommand = form.addCommand(form.addTextCommandWithLong(Localizer.getString(Localizer.LABEL_NEW),
                                                               Localizer.getString(Localizer.LABEL_NEW_MESSAGE) ), 0);
        // the move command is offered only if there are target folders
		if ( ( moveTargets = MailScreen.collectEntries( context ) ).size() > 0 )
			moveCommand = form.addLabeledCommand( Localizer.getString( 192 ) );
		else moveCommand = null;
		// The folder command is labeled with the single entry's key when only one entry is
		// visible, and with string 188 otherwise.
		folderChoices = ((DraftSyncer) context).getCache().getVisibleEntries(true, false, false);
		String label = folderChoices.size() == 1 ? ((String[])
                       folderChoices.elementAt(0))[MessageList.KEY_INDEX]
                       : Localizer.getString(188);
		folderCommand = form.addCommand(form.addTextCommand(label), 1);
        // The page commands are plain Command objects, not added to the form, so they are reached
        // only through getCommands on a page icon.
        nextPageCommand = new Command( Localizer.getString(230), Command.ITEM, 0 );
        previousPageCommand = new Command( Localizer.getString(234), Command.ITEM, 0 );
        firstPageCommand = new Command( Localizer.getString(239), Command.ITEM, 0 );
		if (syncModeAllowed)
            syncModeCommand = form.addCommand(form.addTextCommand(Localizer.getString(186)), 3);
        // Key '0' is bound to check mail when the folder is enabled or its flags are not -23.
        checkMailCommand = form.addCommand(form.addTextCommand(Localizer.getString(Localizer.LABEL_CHECK_MAIL)), 4);
        if (folder.enabled || folder.flags != -23)
            form.bindKey( checkMailCommand, '0' );
        if (!folder.dirty && folder.enabled)
            refreshCommand = form.addCommand(form.addTextCommand(Localizer.getString(197)), 5);
        MessageList rb = ((DraftSyncer) context).getCache();
        int selectedIndex = (short) rb.getCurrentIndex();
		signatureCommand = form.addCommand( form.addTextCommand(Localizer.getString(49)), 99 );
		settingsCommand = form.addCommand( form.addTextCommand(Localizer.getString(Localizer.LABEL_SETTINGS)), 99 );
        // the bookmark is offered for the first entry only
        if (bookmarkUrl != null && selectedIndex == 0) {
            bookmarkCommand = form.addCommand( form.addLabeledCommand( Localizer.getString( Localizer.LABEL_BOOKMARK ) ), 99 );
        }
        // Exactly one of accounts or info is assigned on each pass; the other keeps its earlier
        // object. confirmDelete also uses accountsCommand as its right command.
        if (folder == null || folder.dirty)
            accountsCommand = form.addCommand(form.addTextCommand(Localizer.getString(Localizer.LABEL_ACCOUNTS)));
        else infoCommand = form.addLabeledCommand(Localizer.getString(Localizer.LABEL_INFO));
        // Null commands are removed before the quick-reply and save-to-contacts commands are added and bound to
        // keys.
        form.removeNullCommands();
        // The quick-reply and save-to-contacts commands are created after the null sweep and have
        // their keys bound at once.
        quickReplyCommand = form.addLabeledCommand(Localizer.getString(194));
        form.bindKey(quickReplyCommand, '2');
        form.bindKey(newMessageCommand, '5');
        form.bindKey(deleteMessageCommand, '7');
        form.bindKey(deleteMultipleCommand, '8');
        form.bindKey(replyMessageCommand, '1');
        form.bindKey(forwardMessageCommand, '3');
        // Both mark commands share '*', and getCommands offers only one of them per row.
        form.bindKey(markUnreadCommand, '*');
        form.bindKey(markReadCommand, '*');
        form.bindKey(quickReplyCommand, '2');
        saveToContactsCommand = form.addLabeledCommand(Localizer.getString(193));
        form.bindKey(saveToContactsCommand, '9');
    }

    public final void onCommand(Command cmd, Widget action, ListScreen source) {
        // wait until the synchronizer releases the cache
        synchronized (DraftSyncer.globalLock) {
        }
        // Commands that act on the focused message require a non-empty table.
        boolean haveMessages = (messages != null && messages.getSize() > 0);
        // State 1 is the prompt from confirmDelete. Ok makes the current cache entry visible and
        // opens its message list; Cancel only hides it. Any other command, such as the accounts
        // command on the right, falls through to the general handling below.
        if (state == 1) {
            MessageList cache = ((DraftSyncer) context).getCache();
            Mailbox current = cache.getCurrent();
            if (cmd == ListScreen.cmdOk) {
                String key = cache.getKeys()[(short) cache.getCurrentIndex()];
				current.visible = true;
				navigator.showMessageList(context, Localizer.getString(254,
                                    new String[] { key }));
                return;
            }
            if (cmd == ListScreen.cmdCancel) {
                current.visible = false;
            }
        } else if (state == 2 || state == 3) {
            // remember the choice made in the prompt
            if (choiceItem != null && choiceItem.getSelectedIndex() >= 0) {
                AccountConfig.setGlobalInt((short) 2, 1);
                AccountConfig.commitGlobalConfig();
            }
            // On confirm, enabled folders delete through the server path. The first flag is true
            // for the single-message prompt (state 2) and false for the selection prompt (state
            // 3). Other folders delete locally.
            if (cmd == confirmDeleteCommand) {
                if (folder.enabled)
                    navigator.deleteSelectedMessages(state == 2, false);
                else navigator.deleteLocalMessages(context, null, true);
            } else {
                if (cmd == ListScreen.cmdOk) {
                    navigator.deleteLocalMessages(context, null, true);
                    return;
                }
                // Backing out of the selection prompt returns to delete-selection mode with the
                // marks kept. Backing out of the single-message prompt rebuilds the plain list.
                if (state == 3) {
                    startDeleteSelection(folder.getCurrent().getCurrentIndex());
                    return;
                }
                onFolderChanged(folder,
                                folder.getCurrent().getSize(),
                                folder.getCurrent().getCurrentIndex());
                showForm();
                return;
            }
        } else if (state == 6) {
            // the payload keeps the mode the chooser was opened from
            if (((Integer) source.getUserData()).shortValue() == 8) {
                if (cmd == ListScreen.cmdOpen) {
                    Mailbox targetFolder = ((DraftSyncer) context).getCache()
                                    .getByKey(source.getFocusedItem().getTag());
                    navigator.moveMessagesTo(targetFolder);
                    return;
                }
                if (cmd == ListScreen.cmdCancel) {
                    startMoveSelection(messages.getCurrentIndex());
                }
                return;
            }
            // The folder chooser opens the focused entry by name. Cancel requests the message list
            // again.
            if (cmd == ListScreen.cmdOpen) {
                selectItemByName(source.getFocusedItem().getTag());
                return;
            }
            if (cmd == ListScreen.cmdCancel) {
                AppController.instance.sendRequest(AppController.buildMessageListRequest(null));
            }
            return;
        }
        if (cmd == accountsCommand)
            AppController.instance.sendRequest(AppController.buildAccountListRequest());
        if (cmd == infoCommand) {
            selectItemByName(Localizer.getString(Localizer.LABEL_INFO));
            return;
        }
        if (cmd == syncModeCommand) {
            navigator.sendRequest(AppController.buildNotificationFormRequest(
				AppController.buildMessageListRequest(null), context));
            return;
        }
        // With one visible folder, the entry is opened directly using its value field. Otherwise a
        // chooser lists all entries.
        if (cmd == folderCommand) {
            if (folderChoices.size() == 1) {
                selectItemByName(((String[]) folderChoices.elementAt(0))
                [MessageList.VALUE_INDEX]);
                return;
            }
            showChooser(source, folderChoices);
            return;
        }
        // Choosing the next or previous icon acts like the next-page and previous-page commands.
        if (cmd == ListScreen.cmdOpen && action != null) {
            if (action == topNextPageItem) {
                messages.loadPage(true);
                // Each page change loads the page into the table and then requests a list redraw
                // with string 260 as its text.
                AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(260)));
                return;
            }
            if (action == topPreviousPageItem) {
                messages.loadPage(false);
                AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(260)));
                return;
            }
        } else {
        	if (cmd == nextPageCommand && haveMessages) {
                messages.loadPage(true);
                AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(260)));
                return;
            }
            if (cmd == previousPageCommand && haveMessages) {
                messages.loadPage(false);
                AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(260)));
                return;
            }
            if (cmd == firstPageCommand && haveMessages) {
                // When moveUp returns false, the page is marked for refetch instead. Both paths send the
                // same request.
                if (!messages.moveUp()) {
                    messages.markForRefetch(false, true, false);
                }
                AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(260)));
                return;
            }
            if (cmd == checkMailCommand) {
                navigator.reloadNewMail(context);
            }
            if (cmd == refreshCommand) {
                messages.markForRefetch(false, true, false);
                // Refresh marks the page for refetch and requests the list with string 259 instead
                // of 260.
                AppController.instance.sendRequest(AppController.buildMessageListRequest(Localizer.getString(259)));
                return;
            }
            if (cmd == settingsCommand) {
                navigator.sendRequest(AppController.buildSecurityFormRequest(
					AppController.buildMessageListRequest(null), context, true));
                return;
            }
            if (cmd == signatureCommand) {
                // The navigator's state is saved before the signature form is pushed over the
                // list.
                navigator.saveState();
                MailScreen signatureScreen = new MailScreen(navigator);
                source = signatureScreen.createSignatureForm(signatureScreen, context, true);
                navigator.pushScreen(source);
                return;
            }
            if (cmd == bookmarkCommand) {
                navigator.openUrl(bookmarkUrl, 10);
                return;
            }
            if (cmd == newMessageCommand) {
				AppController.instance.sendRequest(
					AppController.buildComposeRequest((short) 4097,
								  null, AppController.buildMessageListRequest(null),
								  false));
                return;
            }
            // Every command below reads messages, so nothing runs when there is no table.
            if (messages != null) {
                int recordIndex = messages.getCurrentIndex();
                // Enabled folders open the message viewer with expanded and details-hidden both
                // reset. Other folders open the entry in the composer with mode 4101. Both return
                // to the message list.
                if (cmd == readCommand) {
                    if (folder.enabled) {
                        MailScreen.setExpanded(false);
                        MailScreen.setDetailsHidden(false);
                        AppController.instance.sendRequest(AppController.buildMessageViewRequest(
                        (short) 0, AppController.buildMessageListRequest(null)));
                        return;
                    }
                    AppController.instance.sendRequest(AppController.buildComposeRequest(
                    (short) 4101, null,
                    AppController.buildMessageListRequest(null), true));
                    return;
                }
                if (cmd == deleteMessageCommand && haveMessages) {
                    // the prompt is skipped once the user has confirmed it
                    if (AccountConfig.getGlobalInt((short) 2) == 1) {
                        if (folder.enabled) {
                            navigator.deleteSelectedMessages(true, false);
                            return;
                        }
                        navigator.deleteLocalMessages(context, null, true);
                        return;
                    }
                    state = 2;
                    confirmDeleteCommand = form.addTextCommand(Localizer.getString(57));
                    showDialog(confirmDeleteCommand, ListScreen.cmdBack,
                               Localizer.getString(55), (short) 50, false);
                    return;
                }
                if (cmd == deleteSelectedCommand) {
                    int selectedCount;
                    // An empty selection pushes a notice page over the form and leaves the
                    // selection mode in place.
                    if ((selectedCount = messages.countSelected()) == 0) {
                        // selection is empty
                        source = MailScreen.createChildPage(
                                1114672,
                                Localizer.getString(213),
                                navigator, form);
                        navigator.pushScreen(source);
                        return;
                    }
                    if (AccountConfig.getGlobalInt((short) 2) == 1) {
                        if (folder.enabled) {
                            navigator.deleteSelectedMessages(false, false);
                            return;
                        }
                        navigator.deleteLocalMessages(context, null, true);
                        return;
                    }
                    state = 3;
                    // The prompt text is string 55 for one message and string 54 otherwise, with
                    // the count filled in, for example "3".
                    int textId = selectedCount == 1 ? 55 : 54;
                    confirmDeleteCommand = form.addTextCommand(Localizer.getString(57));
                    showDialog(confirmDeleteCommand, ListScreen.cmdBack,
                               Localizer.getString(textId, new String[] { Integer.toString(selectedCount) }),
                               (short) 50, false);
                    return;
                }
                if (cmd == moveSelectedCommand) {
                    if (messages.countSelected() == 0) {
                        // selection is empty
                        source = MailScreen.createChildPage(
                                1114672,
                                Localizer.getString(213),
                                navigator, form);
                        navigator.pushScreen(source);
                        return;
                    }
                    showChooser(source, moveTargets);
                    return;
                }
                // Move and delete-multiple pre-select the focused row before entering their
                // selection mode, so the user starts with one mark.
                if (cmd == moveCommand) {
                    messages.setSelected(recordIndex, true);
                    startMoveSelection(messages.getCurrentIndex());
                    return;
                }
                if (cmd == deleteMultipleCommand) {
	                messages.setSelected(recordIndex, true);
	                startDeleteSelection(messages.getCurrentIndex());
                    return;
	            }
                // Back from a selection mode clears all marks and rebuilds the plain list at the
                // current index.
                if ((state == 7 || state == 8) &&
	            		cmd == ListScreen.cmdBack) {
                    messages.clearSelection();
	                onFolderChanged(folder, folder.getCurrent().getSize(),
	                                messages.getCurrentIndex());
	                showForm();
                    return;
	            }
                // Toggles the focused message's mark and rebuilds in the same mode, and rebuild
                // restores the scroll offset.
                if (cmd == selectCommand || cmd == deselectCommand) {
                    messages.setSelected(recordIndex, !messages.selection[recordIndex]);
                    if (state == 8) {
                        startMoveSelection(messages.getCurrentIndex());
                        return;
                    }
                    startDeleteSelection(messages.getCurrentIndex());
                    return;
	            }
                // The details toggle flips the message's expanded flag and updates only the
                // focused row's hint lines, without a rebuild. It holds this object's lock like
                // rebuild does.
                if (cmd == hideDetailsCommand || cmd == showDetailsCommand) {
                    synchronized (this) {
                        messages.setBoolAt( messages.expanded, recordIndex, !messages.expanded[recordIndex] );
                        // redraw the focused item
                        Widget iw = form.getFocusedItem();
                        if (iw != null && (iw instanceof FormItem)) {
                            FormItem focusedItem = ((FormItem) iw);
                            if (cmd == showDetailsCommand) {
                                String label;
                                if (MailTextUtils.isNullOrEmpty(label = getDisplayText(false, recordIndex)))
                                    label = Localizer.getString(245);
                                focusedItem.setHintLines(new String[] { label, messages.headers[recordIndex] });
                                focusedItem.setHintsForced(true, true);
                            } else focusedItem.setHintsForced(false, true);
                            showForm();
                        }
                    }
                    return;
	            }
                if (cmd == replyMessageCommand &&
                           haveMessages) {
    	            // Reply (4098) and forward (4100) pass the pending request as the screen to
    	            // return to after composing.
    	            AppController.instance.sendRequest(AppController.buildComposeRequest(
    	                (short) 4098, null, AppController.instance.getPendingRequest(),
                        false));
                    return;
	            }
                if (cmd == forwardMessageCommand &&
                           haveMessages) {
    	            AppController.instance.sendRequest(AppController.buildComposeRequest(
    	                (short) 4100, null, AppController.instance.getPendingRequest(),
                        false));
                    return;
    	        }
                if (cmd == markUnreadCommand && haveMessages) {
                    navigator.markCurrentUnread();
                    return;
	            }
                if (cmd == markReadCommand && haveMessages) {
                    navigator.markCurrentRead();
                    return;
	            }
                if (cmd == quickReplyCommand && haveMessages) {
                    navigator.requestQuickTextPicker(AppController.buildMessageListRequest(null));
                    return;
    	        }
                if (cmd == saveToContactsCommand) {
                    String messageId;
                    // The reply-to address is preferred over the sender address. A contact request
                    // goes out only when the command came from a row widget and an address was
                    // found.
                    messageId = messages.getId(messages.getCurrentIndex());
                    String senderName = messages.getFromName(messageId);
                    String senderAddress;
                    if (MailTextUtils.isNullOrEmpty((senderAddress = messages.getReplyTo(messageId))))
                        senderAddress = messages.getFromAddress(messageId);
                    FormItem rowItem;
                    rowItem = null;
                    if (action instanceof FormItem)
                        rowItem = (FormItem) action;
                    // send request only if we have correct message key
                    if (rowItem != null && !MailTextUtils.isNullOrEmpty(senderAddress)) {
                        Object[] request = AppController.buildContactPickerRequest(senderName, senderAddress, AppController.instance.getPendingRequest());
                        navigator.sendRequest(request);
                    }
    	        }
            }
        }
    }

    public final boolean isActive() {
        // Always reports false.
        return false;
    }

	/**
     * Обрабатывает событие выбора элемента формы.
     */
    public final void onSelect(Widget source) {
        if (source == null) {
            short selectedIndex = ((FormItem) null).getImageIndex();
            MessageList cache = ((DraftSyncer) context).getCache();
            if (selectedIndex - cache.getCurrentIndex() == 0)
                return;
            cache.moveCursor(selectedIndex - cache.getCurrentIndex());
            Mailbox mailbox;
            if ((mailbox = cache.getCurrent()) != null) {
                RecordTable messages;
                if ((messages = mailbox.getCurrent()) != null && messages.isReady()) {
                    if (mailbox.flags != 4 && mailbox.flags != -23 || !((DraftSyncer) context).isLoaded()) {
                        synchronized (DraftSyncer.globalLock) {
                            int focusIndex = messages.currentIndex;
                            onFolderChanged(mailbox, messages.getSize(), focusIndex);
                            showForm();
                        }
                        return;
                    }
                    ((DraftSyncer) context).logging = true;
                    ((DraftSyncer) context).active = true;
                    String key = cache.getKeys()[(short) cache.getCurrentIndex()];
                    String msg = Localizer.getString(254, new String[] { key });
                    navigator.setListener(this);
                    navigator.showTextScreen( msg, -1, false, false, false, true, false, true );
                    return;
                }
                confirmDelete(cache);
            }
        }
    }

    /**
	 * Запрашивает подтверждение для текущей записи
	 */
	public final void confirmDelete(MessageList cache) {
		// The prompt text is string 61 with the current cache key filled in. Ok goes on the left
		// and the accounts command on the right, with no title icon and no checkbox. The state is
		// then set to 1, so onCommand treats the next command as this prompt's answer.
		String key, text;
		key = cache.getKeys()[(short) cache.getCurrentIndex()];
		text = Localizer.getString(61,
             new String[] {
                 key
              } );
		showDialog(ListScreen.cmdOk, accountsCommand, text, (short) -1, true);
		state = 1;
	}

    public final ListScreen showInfo(String msg) {
		// Replaces the list with a centered screen of an icon and a progress item showing msg. The
		// form is returned, and the item is kept for getInfoItem so the caller can update it.
		showFolder(folder);
		form.setContentCentered(true);
		form.clearImageId();
		form.setFallbackFocus(false);
		form.addItem(FormItem.createIconItem(form, 1049344, null, true));
		if (infoItem != null)
			form.removeItem(infoItem);
		infoItem = FormItem.createProgress(form, (short) 0, msg);
		form.addItem(infoItem);
		showForm();
        return form;
    }

    /**
     * Returns the progress item from the latest showInfo, or null once showFolder or dispose has
     * run since.
     */
    public final FormItem getInfoItem() {
        return infoItem;
    }

	/** Отображает диалог с текстом и необязательным полем выбора */
	private void showDialog(Command leftCommand, Command rightCommand,
							String text, short choiceTextId,
							boolean noTitle) {
        // Each dialog starts from a blank form for the current folder. A titled dialog clears the
        // image and gets an icon item that takes the initial focus.
        showFolder(folder);
        if (!noTitle)
            form.clearImageId();
        form.setContentCentered(true);
		FormItem iconItem = null;
		if (!noTitle) {
	        iconItem = FormItem.createIconItem(form, 1114673, null, true);
			items.addElement(iconItem);
			form.addItem(iconItem);
		}
		// This local array shadows the row field; its widgets are centered, added to the form and
		// also tracked in the row list.
		Widget[] items = FormItem.createLinks(form, text, false, false,
			                                 -1, false,
											 0, false);
		for (int i = 0; i < items.length; i++) {
			items[i].setCentered((short) 3);
		}
		form.addItems(items, true);
		for (int i = 0; i < items.length; i++) {
	  		this.items.addElement(items[i]);
		}
		// option item with the text given by layout
		if (choiceTextId >= 0) {
			int[] icons = new int[] { 1117248, 1117249 };
            choiceItem = FormItem.createChoiceGroup(form, null, 2, new String[]
				{
				Localizer.getString(choiceTextId)
				},
				icons
			);
			form.addItem(choiceItem);
			this.items.addElement(choiceItem);
		}
        if (iconItem != null)
            form.setActiveItem(iconItem);
        // A null left command keeps the form's default, and a null right command clears the back
        // command.
        if (leftCommand != null)
            form.setLeftCommand(leftCommand);
        if (rightCommand != null)
            form.setBackCommand(rightCommand);
        else form.setBackCommand(null);
		form.setActiveItem(choiceItem);
		showForm();
	}

    /**
     * Returns the current mode value with the meanings listed on the state field.
     */
    public final short getState() {
        return state;
    }
}
