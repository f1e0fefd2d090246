/*
 * Drives a mail composition form. The constructor fixes a send mode: 0 takes its To text from the
 * event arguments, 1 to 3 start from a stored message, and 4 to 7 reopen a draft whose stored mode
 * is added to 4. It then reads the account's own address, builds the fields in buildScreen and
 * fills them from the mailbox's RecordTable. The form calls back through getCommands, which
 * records the focused item and lists commands, and onCommand, which edits fields, shows
 * confirmation pages, saves drafts through saveDraft or sends through submit. Field numbers 1 to 6
 * link getFieldText, setFieldText, focusField, isFieldShown and indexOfItem, and leaving the form
 * goes through setNextStep and runNextStep.
 */
package emailapp.compose;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import emailapp.boot.AppController;
import emailapp.app.UIController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.mailbox.Mailbox;
import emailapp.mailbox.RecordTable;
import emailapp.mailbox.MessageList;
import emailapp.mailbox.MessageMeta;
import emailapp.sync.DraftSyncer;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

/**
 * Delegate class for composing an e-mail message.
 */
public class ComposeScreen implements ItemCallback {
	/**
	 * Taken from args[3] of the triggering event and handed to AppController.instance.sendRequest
	 * when the form is left with nothing typed or after the discard is confirmed.
	 */
	private Object[] messageArgs;
	/**
	 * The Mailbox associated with this ComposeScreen. 
	 */
    private Mailbox mailbox;
	/**
	 * The RecordTable of the mailbox associated with this ComposeScreen. 
	 */
    private RecordTable store;
	/**
	 * The currently selected messageID.
	 */
    private String messageId;
	/**
	 * The selected send-mode for this ComposeScreen.
	 */
    protected short mode;
    
    /**
     * Created only in the reply-all modes 2 and 6 and, when the current provider is 1, in modes 1
     * and 5, where it holds replyAddress and, for reply-all, the other recipients. It stays null
     * in every other layout, so field number 1 may only be used there.
     */
    protected Object headerField = null;
    /**
     * Declared as Object but cast to FormItem wherever they are read or written, and cast to
     * TextField in insertAddresses. The Cc and Bcc fields are created in buildScreen but only
     * placed on the form by updateFieldVisibility.
     */
    protected Object toField = null, subjectField = null, messageField = null,
        ccField = null, bccField = null;
    /**
     * Static, so every instance shares it. buildScreen copies it into the signature checkbox,
     * which makes its value at build time the initial check state. reset sets it to false for all
     * instances.
     */
    public static boolean appendSignature = false;
    /**
     * Loaded from the stored draft's flag in mode 4 and used by buildScreen as the initial state
     * of the read-receipt checkbox.
     */
    private boolean readReceiptRequested = false;
    /**
     * Incremented on each addToCommand and set back to 0 by reset.
     */
    private int addCount;
    /**
     * Static and shared by all instances. getCommands compares it with the newly focused item to
     * detect a move to a different item. saveDraft and reset clear it.
     */
    private static Widget lastFocusedItem;
    /**
     * Runs validateFields(false) and the address checks, then submit.
     */
    Command sendCommand;
	/**
	 * The current back command.
	 */
    private Command backCommand;
	/**
	 * Shows the Cc and Bcc fields.
	 */
    Command showCcBccCommand;
    /**
     * Clears and hides both Cc and Bcc, asking for confirmation first when either holds text.
     */
    Command hideCcBccCommand;

    /**
     * The three confirm and cancel commands below are created anew each time their confirmation
     * page is shown. onCommand matches by identity, so only the latest instance is recognised.
     */
    private Command cancelHideCcBccCommand;
    private Command cancelRemoveToCommand;
    private Command confirmHideCcBccCommand;
    /**
	 * The save-draft command.
	 */
    Command saveDraftCommand;
    /**
     * Puts the hidden To field on the form. getCommands offers it only in the layouts that open
     * with the header field instead of To.
     */
    Command addToCommand;
    /**
     * Clears and hides the To field, with a confirmation page when it holds text.
     */
    Command removeToCommand;
    /**
     * Issued from the confirmation page that removeToCommand opens.
     */
    private Command confirmRemoveToCommand;
    /**
     * Fills the working cache with contact lists and moves to step 1. The Cc and Bcc variants
     * differ only in which field receives the picked addresses.
     */
    Command selectToCommand;
    Command selectCcCommand;
	/**
	 * The select Bcc command.
	 */
    Command selectBccCommand;
    /**
     * Both edit commands use string 190. They only choose which field receives quick text before
     * navigator.showQuickTexts runs.
     */
    Command editSubjectCommand;
    Command editMessageCommand;
    /**
     * Created when back is pressed with content in any field. Confirming leaves through
     * sendRequest and cancelling returns to the composer.
     */
    private Command confirmDiscardCommand;
    private Command cancelDiscardCommand;
    
    /**
     * The screen listing the recipients of this ComposeScreen.
     */
    private ListScreen recipientScreen;
    /**
     * Runs step 2, a full-screen list of the original recipients.
     */
    Command showRecipientsCommand;
    /**
	 * The OK command.
	 */
    private Command okCommand;
    /**
     * Saves navigator state and pushes the signature settings form.
     */
    Command signatureCommand;
    /**
     * Cast to DraftSyncer at every use, starting in the constructor, so it must be a DraftSyncer.
     */
    Object account = null;
    /**
     * The ListScreen holding the fields. ensureScreen creates it lazily, and every field and
     * command helper casts it back to ListScreen.
     */
    protected Object screen = null;
    /**
     * Taken from field 20 of the selected account record, or from field 9 when field 20 is empty.
     * It stays "" when the record is null or both fields are empty. It is removed from the
     * recipient lists built from the original message.
     */
    private String ownAddress = "";
	/**
	 * Holds the original message's Reply-To, falling back to its From address, or for drafts the
	 * stored summaries column. It starts the header text and the recipient list.
	 */
	protected String replyAddress = "";
    /**
     * Recipient lists stored with a draft. They are read in mode 6 by splitRecipients and by step
     * 2 of runNextStep.
     */
    private String[] draftTo = null, draftCc = null;
    
    /**
     * Performs the sending, draft saving, screen pushing and returning to previous screens.
     */
    protected UIController navigator = null;
    
    /**
     * The item that insertAddresses writes into and focusedItemIndex reports. getCommands and the
     * command handlers set it.
     */
    private Object focusedItem = null;
    /**
     * Only cleared here, by reset.
     */
    private String pendingText = null;
    
    /**
     * When false, readReceiptItem stays null, submit sends false, and the summary's read-receipt
     * column stays "0".
     */
    protected boolean hasReadReceipt;
    protected Object signatureItem;
    protected Object readReceiptItem;
    /**
     * The subject limit from the account record. It is used both as the subject field's maximum
     * size and as the length that prefixed subjects are cut to.
     */
    protected int maxLength = 0;
    
    /**
     * Appended to a shortened subject. Its length is subtracted beforehand so the shortened result
     * is exactly the limit long.
     */
    private static String ellipsis = "...";

    /**
     * Ensures markHeightOverridden is applied at most once per instance.
     */
    private boolean heightOverrideMarked = false;

    /**
     * Passed to every alert and confirmation page this class creates.
     */
    protected boolean backEnabled = true;

	/**
	 * Selects what runNextStep does: 0 shows the form, 1 opens the contact picker and 2 shows the
	 * recipient list.
	 */
	private short nextStep;

    /**
     * Characters that separate addresses in splitAddresses and decide whether insertAddresses must
     * add a separator before new text.
     */
    private static String separators = new String(" ,;><&'\"");

	/**
	 * Creates a new default ComposeScreen.
	 * @param args the parameters of the event which triggered this ComposeScreen.
	 * @param mailbox the Mailbox associated with this ComposeScreen. 
	 * @param messageId the current messageID.
	 * @param mode the selected send-mode for this ComposeScreen.
	 * @param header the text shown below the composer fields.
	 * @param account the Object denoting the account for this ComposeScreen. 
	 * @param navigator the UIController of this ComposeScreen.
	 * @param hasReadReceipt whether the second option checkbox is shown.
	 */
    public ComposeScreen(Object[] args, Mailbox mailbox, String messageId,
			short mode, String header, Object account, UIController navigator, boolean hasReadReceipt) {
		// account and navigator are stored first because the signature lookup below already casts
		// account.
		this.account = account;
		this.navigator = navigator;
		this.nextStep = 0;
		this.hasReadReceipt = hasReadReceipt;
		heightOverrideMarked = false;

        // A draft send needs its mailbox, because the draft record is read from the mailbox's
        // current table.
        if (mailbox == null && mode == 4) {
            throw new RuntimeException(
					"Invalid mailbox or messageID for this DRAFT send operation");
		}

        // appendSignature is static and shared by all instances. It is first set from the account's
        // sync interval and may be overridden below by the stored draft flag.
        appendSignature = (AccountConfig.getAccountSignatureMode(((DraftSyncer)this.account).getFolderName()) == 0);

        // Stays null when args[0] is 4101. It is used only in mode 0, after the fields are built.
        String toText = null;

        // args[3] holds the arguments passed back to sendRequest when leaving; args[1] is read as
        // the To text unless args[0] is 4101.
        messageArgs = (Object[])args[3];
        // args must hold a Short at index 0 and an Object[] at index 3; otherwise the casts throw.
        if (((Short)args[0]).shortValue() != 4101) {
            toText = (String)args[1];
        }

        this.mailbox = mailbox;
		// Without a mailbox there is no store; modes 1 to 4 refuse a null mailbox above and below.
		store = this.mailbox != null ? this.mailbox.getCurrent() : null;
		this.messageId = messageId;

        String[] accountRecord;
        // Prefers field 20 of the account record and falls back to field 9. With a null record or
        // two empty fields, ownAddress keeps its initial "".
        if ((accountRecord = AccountConfig.getAccountRecord(
				AccountConfig.getSelectedAccountIndex())) != null
						&& accountRecord[20].length() > 0) {
        	ownAddress = accountRecord[20];
        } else if (accountRecord != null
						&& accountRecord[9].length() > 0) {
            ownAddress = accountRecord[9];
        }

        // With an empty messageId the mode stays 4 and nothing is loaded. If checkIndex throws,
        // the mode stays 4 and the draft fields keep their defaults. A bad flag string stops
        // loading after the assignments already made. For example, a stored send mode of 2 gives
        // mode 6, a reply-all draft.
        if (mode == 4) {
            this.mode = 4;
            if (!MailTextUtils.isNullOrEmpty(this.messageId)) {
                int index = store.indexOf(this.messageId);
                try {
                    store.checkIndex(index);
                    // A draft keeps its original send mode as an offset from 4.
                    this.mode = (short)(4 + store.sendModes[index]);
                    replyAddress = store.summaries[index];
                    draftTo = AccountConfig.toStringArray(store.draftToAddresses[index]);
                    draftCc = AccountConfig.toStringArray(store.draftCcAddresses[index]);
                    appendSignature = (Integer.parseInt(store.signatureFlags[index]) == 1);
                    readReceiptRequested = (Integer.parseInt(store.readReceiptFlags[index]) == 1);
                } catch (IndexOutOfBoundsException ibex) {
                } catch (NumberFormatException nfex) {
				}
            }
        } else {
            this.mode = mode;
        }

        // Modes 1 to 3 need both a mailbox and a messageId. The reply address is the original's
        // Reply-To, or its From address when Reply-To is empty.
        if ((this.mode == 1) || (this.mode == 2) ||
								(this.mode == 3)) {
        	if ((mailbox == null)
								|| MailTextUtils.isNullOrEmpty(messageId)) {
        		throw new RuntimeException(
							"Invalid mailbox or messageID for this send operation");
			}
			replyAddress = store.getReplyTo(this.messageId);
			if (MailTextUtils.isNullOrEmpty(replyAddress)) {
				replyAddress = store.getFromAddress(this.messageId);
			}
		}

		Localizer.getString(Localizer.composeTitle);
		switch (this.mode) {
			case 1: {
				Localizer.getString(198);
				break;
			}
			case 2: {
				Localizer.getString(199);
				break;
			}
			case 3: {
				Localizer.getString(189);
				break;
			}
			case 4: case 5: case 6: case 7: {
				Localizer.getString(185);
				break;
			}
		}

        // The screen must exist before any command is created, because createCommand casts it.
        ensureScreen();

		backCommand = ListScreen.cmdBack;
        sendCommand = addRightCommand(Localizer.getString(184), 4);
        selectToCommand = addLeftCommand(Localizer.getString(179), 2);
        selectCcCommand = addLeftCommand(Localizer.getString(132), 3);
        selectBccCommand = addLeftCommand(Localizer.getString(131), 4);
		showRecipientsCommand = addSecondaryCommand(
								Localizer.getString(242), 5);
        okCommand = ListScreen.cmdOk;
        showCcBccCommand = addLeftCommand(Localizer.getString(177), 7);
        
        hideCcBccCommand = this.createCommand(
								Localizer.getString(181));
        
        addToCommand = addLeftCommand(Localizer.getString(178), 6);
        
        removeToCommand = createCommand(Localizer.getString(182));
        editSubjectCommand = createCommand(Localizer.getString(190));
        editMessageCommand = createCommand(Localizer.getString(190));
		saveDraftCommand = addLeftCommand(Localizer.getString(183), 11);
        signatureCommand = addSecondaryCommand(Localizer.getString(49), 12);

        // Draft modes 5 and 6 and mode 7 replace the header argument with their own localized
        // text. Other modes show the header as passed.
        String headerText = header;
		if ((this.mode == 5) || (this.mode == 6)) {
			headerText = Localizer.getString(158);
		} else if (this.mode == 7) {
			headerText = Localizer.getString(136);
		}

        // buildScreen reads mode and replyAddress, so both are set above. It must also run before
        // any setFieldText call below, because it creates the fields.
        buildScreen(headerText, accountRecord);
		addScreenCommand(backCommand);

		// Pre-fills the fields only when there is a stored message to copy from.
		if ((this.mailbox != null)
					&& !MailTextUtils.isNullOrEmpty(this.messageId)) {
			switch (this.mode) {
				// With a 4-character prefix, maxLength 20 and a 30-character subject, 34 exceeds
				// 20. The code keeps 20 - 4 - 3 = 13 subject characters, so prefix, 13 characters
				// and ellipsis total exactly 20.
				case 1: {
					String prefix;
					if (MailTextUtils.isNullOrEmpty(prefix =
						Localizer.getString(Localizer.replyPrefix))) {
						prefix = "";
					}
					String subject;
					String prefixedSubject;
					if (!MailTextUtils.isNullOrEmpty(
							(subject = store.getSubjectFor(this.messageId)))
								&& ((subject.length()
							+ prefix.length()) > maxLength)) {
						prefixedSubject = prefix + subject.substring(0, (maxLength -
									prefix.length() - ellipsis.length())) + ellipsis;
					} else {
						prefixedSubject = prefix + subject;
					}
					setFieldText(3, prefixedSubject);

					// For provider 1 the reply address sits in the header field, so To is left
					// empty.
					if (AccountConfig.getCurrentProvider() != 1) {
						String replyTo = null;
						if (MailTextUtils.isNullOrEmpty(replyTo =
									store.getReplyTo(this.messageId))) {
							replyTo = store.getFromAddress(this.messageId);
						}
						setFieldText(2, replyTo);
					}
					break;
				}
				// Reply-all fills only the subject, because buildScreen already put every
				// recipient into the header field.
				case 2: {
					String prefix;
					if (MailTextUtils.isNullOrEmpty(
							prefix = Localizer.getString(
								Localizer.replyPrefix))) {
						prefix = "";
					}
					String subject;
					String prefixedSubject;
					if (!MailTextUtils.isNullOrEmpty((subject =
											store.getSubjectFor(this.messageId)))
						&& ((subject.length() +
							prefix.length()) > maxLength)) {
						prefixedSubject = prefix + subject.substring(0, (maxLength -
									prefix.length() - ellipsis.length())) + ellipsis;
					} else {
						prefixedSubject = prefix + subject;
					}
					setFieldText(3, prefixedSubject);
					break;
				}
				// Same shortening as the reply modes, with the forward prefix instead.
				case 3: {
					String prefix;
					if (MailTextUtils.isNullOrEmpty(prefix =
										Localizer.getString(
											Localizer.forwardPrefix))) {
						prefix = "";
					}
					String subject;
					String prefixedSubject;
					if (!MailTextUtils.isNullOrEmpty((subject =
											store.getSubjectFor(this.messageId)))
							&& ((subject.length()
								+ prefix.length()) > maxLength)) {
						prefixedSubject = prefix + subject.substring(0, (maxLength -
							prefix.length() - ellipsis.length())) + ellipsis;
					} else {
						prefixedSubject = prefix + subject;
					}
					setFieldText(3, prefixedSubject);
					break;
				}
				// Draft modes restore To, subject, body, Cc and Bcc from the stored record. The
				// last argument to joinStrings is true for modes 5 to 7 and false for mode 4.
				case 4: case 5: case 6: case 7: {
					Vector toList;
					if (((toList = store.getToAddresses(this.messageId)) != null)
							&& (toList.size() > 0)) {
						setFieldText(2,
									MailTextUtils.joinStrings(
										AccountConfig.toStringArray(toList),
										',',
											this.mode != 4));
						// To may be off the form in the header layouts, so it is shown before it
						// is filled.
						updateFieldVisibility(2, true);
					}
					setFieldText(3, store.getSubjectFor(this.messageId));
					MessageMeta entry;
					if ((entry = store.getEntry(this.messageId)) != null) {
						setFieldText(4, entry.body);
					}
					Vector ccList;
					if (((ccList = store.getCcAddresses(this.messageId)) != null)
							&& (ccList.size() > 0)) {
						// Cc and Bcc are always shown together, matching the single show and hide
						// command pair.
						updateFieldVisibility(5, true);
						updateFieldVisibility(6, true);
						setFieldText(5,
							MailTextUtils.joinStrings(
								AccountConfig.toStringArray(ccList),
								',',	this.mode != 4));
					}
					Vector bccList;
					if (((bccList = store.getBccAddresses(this.messageId)) != null)
							&& (bccList.size() > 0)) {
						// Bcc alone still shows Cc, so the pair stays together and Bcc is inserted
						// in the same place as when Cc is present.
						if (!isFieldShown(5)) {
							updateFieldVisibility(5, true);
							updateFieldVisibility(6, true);
					    }
						setFieldText(6,
							MailTextUtils.joinStrings(
								AccountConfig.toStringArray(bccList),
								',', this.mode != 4));
					}
					break;
				}
			}
		}

		// Only mode 0 uses the To text from the event arguments.
		if ((this.mode == 0) && (toText != null)) {
            setFieldText(2, toText);
        }

		// Replies, in modes 1, 2, 5 and 6, open with the cursor on field 4, the messageField
		// object.
		if ((this.mode == 2) || (this.mode == 6)
				|| (this.mode == 1) || (this.mode == 5)) {
			focusedItem = messageField;
			focusField(4);
		}
	}

	/**
	 * Resets the state of this ComposeScreen for further use.
	 */
    public void reset() {
		// Clears every reference, including the static appendSignature and lastFocusedItem, which
		// affects other instances too. Of the code shown, only the constructor fills these fields
		// again.
		this.mailbox = null;
		this.store = null;
        this.messageId = null;
        this.mode = 0;
        this.headerField = this.toField = this.subjectField = this.messageField =
			this.ccField = this.bccField = null;
        this.sendCommand = this.backCommand = this.showCcBccCommand =
			this.hideCcBccCommand = this.cancelHideCcBccCommand =
			this.cancelRemoveToCommand = this.confirmHideCcBccCommand =
			this.saveDraftCommand = this.addToCommand = this.removeToCommand =
			this.confirmRemoveToCommand = this.selectToCommand = this.selectCcCommand =
			this.selectBccCommand = this.editSubjectCommand = this.editMessageCommand =
			this.confirmDiscardCommand = this.cancelDiscardCommand =
			this.showRecipientsCommand = this.okCommand = this.signatureCommand = null;
        appendSignature = false;
        this.addCount = 0;
        ComposeScreen.lastFocusedItem = null;
        this.recipientScreen = null;
		this.account = null;
		this.screen = null;
		this.ownAddress = null;
		this.replyAddress = null;
		this.draftTo = this.draftCc = null;
		this.navigator = null;
		this.focusedItem = null;
		this.pendingText = null;
		this.hasReadReceipt = false;
		this.signatureItem = this.readReceiptItem = null;
		this.readReceiptRequested = false;
        this.nextStep = 0;
	}

	/**
	 * Obtains the index of the focused field on this ComposeScreen.
	 * @return the index of the focused field, or -1 when nothing is focused.
	 */
    public final int focusedItemIndex() {
		// indexOfItem gives 0 for any item that is not one of the six fields, such as a checkbox,
		// so the result is 0 in that case rather than -1.
		if (focusedItem != null) {
			return indexOfItem(focusedItem);
		}
		return -1;
	}

	/**
	 * Ensures the screen for this ComposeScreen has been created, creating a new one if it is not defined.
	 */
	protected void ensureScreen() {
		// Called from both the constructor and buildScreen. The second call keeps the existing
		// screen.
		if (screen == null) {
			screen = new ListScreen(this);
		}
	}

	/**
	 * maxLength is read first because the subject field's size depends on it. The three branches
	 * choose the top of the form. Provider 1 with modes 1 or 5 shows the header with the reply
	 * address. Modes 2 and 6 show the header with every recipient. All other cases show an
	 * editable To field. In both header layouts, To is created but left off the form.
	 */
	protected void buildScreen(String label, String[] accountRecord) {
		maxLength = AccountConfig.getMaxSubjectLength(
			accountRecord);

		ensureScreen();

		((ListScreen)screen).setBackgroundColor(ListScreen.backgroundColor);
        ((ListScreen)screen).clearImageId();

        ((ListScreen)screen).setPopupMode(false);

        ((ListScreen)screen).setCommandPriority(ListScreen.priorityHigh);

		// The label gap matches the width of the To label, so the To field lines up under the
		// header when it is added later.
		if ((AccountConfig.getCurrentProvider() == 1)
			&& ((mode == 1) || (mode == 5))) {
				headerField = FormItem.createField(
					(ListScreen)screen, Localizer.getString(166), this.replyAddress,
						41943040,
						this.replyAddress.length());
				toField = FormItem.createField((ListScreen)screen, "", "",
										8388610,
										300);
				((FormItem)toField).setLabelGap(ListScreen.defaultFont.stringWidth(
										Localizer.getString(166)));
				((ListScreen)screen).addItem((FormItem)headerField);
				focusedItem = headerField;
		} else if ((mode != 2) && (mode != 6)) {
			toField = FormItem.createField((ListScreen)screen, Localizer.getString(166), "",
											8388610,
											300);
			((ListScreen)screen).addItem((FormItem)toField);
			focusedItem = toField;
		} else {
			// Recipients other than the account's own address are appended after the reply
			// address. If ownAddress is "me@x", an original To of "b@x" and "me@x" contributes
			// only "b@x".
			String address = this.replyAddress;
			String[][] receivers;
			if ((receivers = splitRecipients())[0].length > 0) {
				address = address + "," +
				MailTextUtils.joinStrings(receivers[0], ',', false);
			}
			if (receivers[1].length > 0) {
				address = address + "," +
				MailTextUtils.joinStrings(receivers[1], ',', false);
			}
			headerField = FormItem.createField((ListScreen)screen,
							Localizer.getString(166), address,
							41943040,
							address.length());
			((ListScreen)screen).addItem((FormItem)headerField);
			toField = FormItem.createField((ListScreen)screen, "", "",
									8388610,
									300);
			((FormItem)toField).setLabelGap(ListScreen.defaultFont.stringWidth(
														Localizer.getString(166)));
			focusedItem = headerField;
        }

		// Both the subject and the message field use these attributes, and the subject field adds
		// 0x800000.
		final int TEXT_FIELD_ATTRIBUTES = 0x400000 | 0x8000000;

		subjectField = FormItem.createField(
					(ListScreen)screen, Localizer.getString(134), "",
						TEXT_FIELD_ATTRIBUTES | 0x800000,
						this.maxLength);
		messageField = FormItem.createTextBox((ListScreen)screen,
					Localizer.getString(138), "",
						TEXT_FIELD_ATTRIBUTES, 1000, 5);
		// Cc and Bcc are created here but not added to the form; updateFieldVisibility inserts
		// them later.
		ccField = FormItem.createField((ListScreen)screen,
						Localizer.getString(132), "",
						8388610, 300);
		bccField = FormItem.createField((ListScreen)screen,
						Localizer.getString(131), "",
						8388610, 300);
		((ListScreen)screen).addItem((FormItem)this.subjectField);
		((ListScreen)screen).addItem((FormItem)this.messageField);
		// A single-choice checkbox whose only entry, index 0, is read by isSignatureChecked.
		this.signatureItem = FormItem.createChoiceGroup((ListScreen)screen,
				null, 2, new String[] {
							Localizer.getString(137) },
									new int [] { 1117248, 1117249 });
		((ListScreen)screen).addItem((FormItem)signatureItem);
		((FormItem)signatureItem).setChoiceSelected(0, appendSignature);

		// The header text is split into link widgets and added after the signature checkbox.
		if (!MailTextUtils.isNullOrEmpty(label)) {
			Widget[] labelLines = FormItem.createLinks(
				(ListScreen)screen, label,
						false, true, -1, false, 0, false);
			int lineIndex = -1;
			while (++lineIndex < labelLines.length) {
				((ListScreen)screen).addItem(labelLines[lineIndex]);
			}
		}

		// Entry 0 of this checkbox is read by isReadReceiptChecked. Its initial state comes from
		// the stored draft flag.
		if (hasReadReceipt) {
			readReceiptItem = FormItem.createChoiceGroup((ListScreen)screen,
				null, 2, new String[] {
						Localizer.getString(201) },
					new int[] { 1117248, 1117249 });
			((ListScreen)screen).addItem((FormItem)readReceiptItem);
			((FormItem)readReceiptItem).setChoiceSelected(0, readReceiptRequested);
		}
	}

	/**
	 * Returns To in [0] and Cc in [1], with ownAddress removed. Mode 6 uses the stored draft
	 * lists; other modes read the store and need a non-null store and messageId. removeAddress
	 * throws on a null array.
	 */
	protected final String[][] splitRecipients() {
		String[][] receivers = new String[2][];
		if (mode == 6) {
			receivers[0] = removeAddress(draftTo, ownAddress);
			receivers[1] = removeAddress(draftCc, ownAddress);
		} else {
			receivers[0] = removeAddress(AccountConfig.toStringArray(
							store.getToAddresses(messageId)), ownAddress);
			receivers[1] = removeAddress(AccountConfig.toStringArray(
							store.getCcAddresses(messageId)), ownAddress);
		}
		return receivers;
	}

    /**
     * Adds a text command to the screen. The add*Command variants below all delegate here.
     */
    protected Command createCommand(String label) {
		return ((ListScreen)screen).addTextCommand(label);
	}

    protected Command addLeftCommand(String label, int priority) {
		return createCommand(label);
	}

    protected Command addRightCommand(String label, int priority) {
		return createCommand(label);
	}

	protected Command addSecondaryCommand(String label, int priority) {
		return this.createCommand(label);
	}

	/**
	 * Attaches an existing command such as ListScreen.cmdBack to the form.
	 */
	protected Command addScreenCommand(Command command) {
		return ((ListScreen)screen).addCommand(command);
	}

	/**
	 * Field numbers run 1 header, 2 to, 3 subject, 4 message, 5 cc and 6 bcc, and indexOfItem uses
	 * the same order. Any other number returns null.
	 */
	protected String getFieldText(int itemIndex) {
		String text = null;
		switch (itemIndex) {
			case 1: {
				text = ((FormItem)headerField).getInputText();
				break;
			}
			case 2: {
				text = ((FormItem)toField).getInputText();
				break;
			}
			case 3: {
				text = ((FormItem)subjectField).getInputText();
				break;
			}
			case 4: {
				text = ((FormItem)messageField).getInputText();
				break;
			}
			case 5: {
				text = ((FormItem)ccField).getInputText();
				break;
			}
			case 6: {
				text = ((FormItem)bccField).getInputText();
				break;
			}
		}
		return text;
	}

	/**
	 * Index 0 is the checkbox's only entry.
	 */
	protected boolean isSignatureChecked() {
		return ((FormItem)signatureItem).isChoiceSelected(0);
	}

	protected boolean isReadReceiptChecked() {
		return ((FormItem)readReceiptItem).isChoiceSelected(0);
	}

	/**
	 * Uses the same numbering as getFieldText. Any other number changes nothing.
	 */
	public void setFieldText(int itemIndex, String text) {
		switch (itemIndex) {
			case 1: {
				((FormItem)headerField).setInputText(text);
				return;
			}
			case 2: {
				((FormItem)toField).setInputText(text);
				return;
			}
			case 3: {
				((FormItem)subjectField).setInputText(text);
				return;
			}
			case 4: {
				((FormItem)messageField).setInputText(text);
				return;
			}
			case 5: {
				((FormItem)ccField).setInputText(text);
				return;
			}
			case 6: {
				((FormItem)bccField).setInputText(text);
				break;
			}
		}
	}

    /**
     * Only fields 2, 5 and 6 can be shown or hidden. To goes before Cc when Cc is on screen,
     * otherwise before the subject, so the order stays To, Cc, Bcc, subject.
     */
    protected void updateFieldVisibility(int itemIndex, boolean isVisible) {
        switch (itemIndex) {
            case 2:
            {
                // The containsItem checks make repeated calls harmless; showing a field already on
                // the form or hiding one already gone does nothing.
                if (isVisible
                        && !((ListScreen)screen).containsItem((FormItem)toField)) {
                    if (((ListScreen)screen).containsItem(
                            (FormItem)ccField)) {
                         ((ListScreen)screen).insertBefore(
                            (FormItem)toField,
                            (FormItem)ccField);
                    } else {
                        ((ListScreen)screen).insertBefore(
                            (FormItem)toField,
                            (FormItem)subjectField);
                    }
                } else if (!isVisible && ((ListScreen)screen)
                        .containsItem(
                         (FormItem)toField)) {
                     ((ListScreen)screen).removeWithReset(
                        (FormItem)toField, true);
                }
                break;
            }
            case 5:
            {
                if (isVisible && !((ListScreen)screen).containsItem(
                        (FormItem)ccField)) {
					((ListScreen)screen).insertBefore(
                        (FormItem)ccField,
                        (FormItem)subjectField);
                } else if (!isVisible && ((ListScreen)screen).containsItem(
                        (FormItem)ccField)) {
					((ListScreen)screen).removeWithReset(
                        (FormItem)ccField, true);
                }
                break;
            }
            case 6:
            {
                if (isVisible && !((ListScreen)screen).containsItem(
                        (FormItem)bccField)) {
					((ListScreen)screen).insertBefore(
                        (FormItem)bccField,
                        (FormItem)subjectField);
                } else if (!isVisible && ((ListScreen)screen).containsItem(
                        (FormItem)bccField)) {
					((ListScreen)screen).removeWithReset(
                        (FormItem)bccField, true);
                }
                break;
            }
        }
    }

    /**
     * Returns true without checking for 3, 4 and any other number.
     */
    protected boolean isFieldShown(int itemIndex) {
        boolean isVisible = true;
        switch (itemIndex) {
            case 1: {
                isVisible = ((ListScreen)screen).containsItem((FormItem)(headerField));
                break;
            }
            case 2: {
                isVisible = ((ListScreen)screen).containsItem(
					(FormItem)toField);
                break;
            }
            case 5: {
                isVisible = ((ListScreen)screen).containsItem(
					(FormItem)ccField);
                break;
            }
            case 6: {
                isVisible = ((ListScreen)screen).containsItem(
					(FormItem)bccField);
            }
        }
        return isVisible;
    }

    protected void focusField(int itemIndex) {
		// This default is used only when itemIndex is outside 1 to 6. In the header layouts To is
		// off the form, so the subject field is chosen instead.
		FormItem field = (FormItem)this.toField;
		if (((AccountConfig.getCurrentProvider() == 1)
			&& ((mode == 1) || (mode == 5)))
			|| (mode == 2)
			|| (mode == 6))
		{
			field = (FormItem)subjectField;
        }
		switch (itemIndex) {
			case 1:
				field = (FormItem)headerField;
				break;
			case 2:
				field = (FormItem)toField;
				break;
			case 3:
				field = (FormItem)subjectField;
				break;
			case 4:
				field = (FormItem)messageField;
				break;
			case 5:
				field = (FormItem)ccField;
				break;
			case 6:
				field = (FormItem)bccField;
				break;
		}
		((ListScreen)screen).focusItem(field);
	}

	/**
	 * Returns 0 both for null and for an item that is none of the six fields.
	 */
	private int indexOfItem(Object targetItem) {
		int index = 0;
		if (targetItem == null) {
			return 0;
		}
		if (targetItem == headerField) {
			index = 1;
		} else if (targetItem == toField) {
			index = 2;
		} else if (targetItem == subjectField) {
			index = 3;
		} else if (targetItem == messageField) {
			index = 4;
		} else if (targetItem == ccField) {
			index = 5;
		} else if (targetItem == bccField) {
			index = 6;
		}
		return index;
	}

    protected void showScreen() {
        DisplayManager.show((ListScreen)screen);
    }

	/**
	 * Checks that the fields needed for sending are filled in, showing an alert otherwise.
	 * @return <code>true</code> if the check passed, <code>false</code> otherwise.
	 */
    public final boolean validateFields(boolean savingDraft) {
        // When saving a draft, modes 2 and 6 always pass because the header holds the recipients.
        // Other modes fail only if To, subject, message, Cc and Bcc are all empty. When sending,
        // only an empty To fails, except in modes 2 and 6 or with provider 1 in modes 1 and 5. For
        // example, mode 0 with an empty To shows string 113 and returns false.
        boolean passedValidation = true;

		if (savingDraft
							&& (mode != 2) && (mode != 6)) {
			if (MailTextUtils.isNullOrEmpty(getFieldText(2))
				&& MailTextUtils.isNullOrEmpty(getFieldText(3))
				&& MailTextUtils.isNullOrEmpty(getFieldText(4))
				&& MailTextUtils.isNullOrEmpty(getFieldText(5))
				&& MailTextUtils.isNullOrEmpty(getFieldText(6))) {
				DisplayManager.show(MailScreen.createValuePage(
					1114674,
					Localizer.getString(116),
					this, null, true, backEnabled));
				passedValidation = false;
			}
        } else if (MailTextUtils.isNullOrEmpty(getFieldText(2))
											&& !savingDraft
											&& (mode != 2)
										&& (mode != 6) 
			&& ((AccountConfig.getCurrentProvider() != 1)
			|| ((mode != 1) && (mode != 5)))) {
			DisplayManager.show(MailScreen.createValuePage(
					1114674,
					Localizer.getString(113), this, null, true, backEnabled));
			passedValidation = false;
        }
		return passedValidation;
	}

    /**
     * Builds the summary record describing the original or draft message, then passes it to
     * prepareSend. Nothing is saved when the draft mailbox already holds 10 entries in modes 0 to
     * 3, or when validateFields(true) fails. The appendSignature parameter shadows the static field
     * and is not read.
     */
    private String saveDraft(boolean notifyInvalidRecipients, boolean appendSignature) {
		// Clearing the shared last item means the next getCommands call does not count as a move
		// from another item.
		ComposeScreen.lastFocusedItem = null;
        String statusInfo = null;
		String[] summary = null;
		String[] originalTo = null, originalCc = null;
		// Modes 0 to 3 would add a new draft, so they stop with an alert once the draft mailbox
		// holds 10 entries. Reopened drafts in modes 4 to 7 skip this check.
		if (mode >= 0 && mode <= 3) {
				if (((DraftSyncer)account).getDraftMailbox()
						.getCurrent().getSize() >= 10) {
					DisplayManager.show(
					MailScreen.createValuePage(
					1114674,
						Localizer.getString(97), this, null,
							true, backEnabled));
					return null;
				}
		}

        // The summary columns are the message id, its stored value, the folder label, the mailbox
        // uid, the reply address, an empty string, the signature flag and the read-receipt flag.
        if (((mode == 1) || (mode == 2) ||
								(mode == 3))
				&& (mailbox != null)
				&& !MailTextUtils.isNullOrEmpty(messageId)) {
            summary = new String[] {
                messageId, store.getValueFor(messageId),
                mailbox.label, mailbox.getUid(), replyAddress,
                "", String.valueOf(isSignatureChecked() ? 1 : 0),
                "0"
            };

            if (hasReadReceipt) {
				summary[7] = String.valueOf(isReadReceiptChecked() ? 1 : 0);
            }

			originalTo = AccountConfig.toStringArray(
							store.getToAddresses(messageId));
			originalCc = AccountConfig.toStringArray(
							store.getCcAddresses(messageId));
        } else if (((mode >= 4) && (mode <= 7)
				&& (mailbox != null)) && !MailTextUtils.isNullOrEmpty(messageId)) {
			// If the draft cannot be found, summary stays null and the empty summary below is
			// used.
			int messageIndex = -1;
			try {
				messageIndex = store.indexOf(messageId);
			} catch (Exception iex) {
			}
			if (messageIndex > -1) {
				summary = new String[8];
				summary[0] = store.addresses[messageIndex];
				summary[1] = store.sources[messageIndex];
				summary[2] = store.subjects[messageIndex];
				summary[3] = store.dates[messageIndex];
				summary[4] = store.summaries[messageIndex];
				summary[5] = store.contents[messageIndex];
				summary[6] = String.valueOf(isSignatureChecked() ? 1 : 0);
				summary[7] = "0";
				if (hasReadReceipt) {
					summary[7] = String.valueOf(isReadReceiptChecked() ? 1 : 0);
				}
				originalTo = AccountConfig.toStringArray(
							store.draftToAddresses[messageIndex]);
				originalCc = AccountConfig.toStringArray(
							store.draftCcAddresses[messageIndex]);
			}
        } else {
            // With no source message, only the two flag columns are filled.
            summary = new String[8];
            summary[0] = "";
            summary[1] = "";
            summary[2] = "";
            summary[3] = "";
            summary[4] = "";
            summary[5] = "";
            summary[6] = String.valueOf(isSignatureChecked() ? 1 : 0);
            summary[7] = "0";
            if (hasReadReceipt) {
				summary[7] = String.valueOf(isReadReceiptChecked() ? 1 : 0);
            }
            originalTo = new String[0];
            originalCc = new String[0];
        }
        // The body is read before validation and sent without the signature text; submit adds the
        // signature at send time instead.
        String body = getFieldText(4);

        if (validateFields(true)) {
            if (summary == null) {
				summary = new String[8];
				summary[0] = "";
				summary[1] = "";
				summary[2] = "";
				summary[3] = "";
				summary[4] = "";
				summary[5] = "";
				summary[6] = String.valueOf(isSignatureChecked() ? 1 : 0);
				summary[7] = "0";
            }
            // The existing-draft flag is true only for modes 4 and above with a messageId. The
            // mode passed is the underlying send mode, so mode 6 is saved as 2.
            statusInfo = navigator.saveDraftMessage(
                    splitAddresses(getFieldText(2)),
                    getFieldText(3),
                    body,
                    null,
                    splitAddresses(getFieldText(5)),
                    splitAddresses(getFieldText(6)),
                    account,
                    (mode >= 4) ? !MailTextUtils.isNullOrEmpty(
                            messageId) : false,
                    (mode >= 4) ? mode - 4 : mode,
                    summary,	originalTo, originalCc, false, false);
        }
        return statusInfo;
    }

    /**
     * Commands are matched by identity. Branches that do not return fall through to
     * setNextStep(0), which shows the form again.
     */
    public final void onCommand(Command command, Widget item, ListScreen screen) {
		// After saving, field 34 of the selected account is set to "0".
		if (command == saveDraftCommand) {
			saveDraft(false, false);
			AccountConfig.setAccountField(AccountConfig.getSelectedAccountIndex(),
						34, "0", false);
			return;
		} else if (command == sendCommand) {
			if (validateFields(false)) {
				String message;
				// To, Cc and Bcc are checked in that order. The first invalid list gets the focus
				// and an error page, and only when all pass does submit run.
				if (indexOfInvalidAddress(
					splitAddresses(getFieldText(2))) != -1) {
					focusField(2);
					message = Localizer.getString(121);
				} else if (indexOfInvalidAddress(splitAddresses(
					getFieldText(5))) != -1) {
					focusField(5);
					message = Localizer.getString(121);
				} else if (indexOfInvalidAddress(splitAddresses(getFieldText(6))) != -1) {
					focusField(6);
					message = Localizer.getString(121);
				} else {
                    submit();
					return;
                }
				DisplayManager.show(MailScreen.createListPage(
					1114674,
						message, this, (Object[]) null));
			}
			return;
		} else if (command == backCommand) {
			// Leaving with any content asks for confirmation first. confirmDiscardCommand then goes
			// back, and cancelDiscardCommand returns to the composer.
			if (AppController.isSuspended()) {
                AppController.instance.clearSuspend();
            }

            String body;
            // An empty or null body counts as empty.
            boolean bodyIsEmpty = (MailTextUtils.isNullOrEmpty(body = getFieldText(4))
                    || body.equals(null));

            boolean allFieldsEmpty = (MailTextUtils.isNullOrEmpty(getFieldText(2))
                        && MailTextUtils.isNullOrEmpty(getFieldText(3))
                        && bodyIsEmpty
                        && MailTextUtils.isNullOrEmpty(getFieldText(5))
                        && MailTextUtils.isNullOrEmpty(getFieldText(6)));

            // With any text present, a two-command page is pushed instead of leaving.
            if (!allFieldsEmpty) {
                confirmDiscardCommand = new Command(
								Localizer.getString(232), Command.SCREEN, 1);
				cancelDiscardCommand = new Command(
								Localizer.getString(215), Command.SCREEN, 1);

                ListScreen displayScreen = MailScreen.createTwoCommandPage(
                        Localizer.getString(60),
                        null,
                        confirmDiscardCommand,
                        cancelDiscardCommand,
                        this,
                        1114673, false, true, false, backEnabled);
                navigator.pushScreen(displayScreen);
				return;
            }
			// With nothing typed there is nothing to lose, so the form is left at once.
			AppController.instance.sendRequest(messageArgs);
			return;
		} else if (command == addToCommand) {
			// Makes the To field the target, shows it and focuses it.
			++addCount;

			focusedItem = toField;

			updateFieldVisibility(2, true);
			focusField(2);
		} else if (command == ListScreen.cmdOk) {
			// No operation.
		} else if ((command == removeToCommand)
				|| (command == confirmRemoveToCommand)) {
			ListScreen displayScreen;
			// The first press with text in To only opens a confirmation. A press on an empty To,
			// or the confirmation itself, clears and hides To. When a confirmation page rather
			// than a Form is current, it is popped first.
			if ((command == removeToCommand)
					&& (getFieldText(2).trim().length() > 0)) {
						confirmRemoveToCommand = new Command
							(Localizer.getString(232), Command.SCREEN, 1);
						cancelRemoveToCommand = new Command
							(Localizer.getString(215), Command.SCREEN, 1);

				displayScreen = MailScreen.createTwoCommandPage(
						Localizer.getString(65), null,
						confirmRemoveToCommand, cancelRemoveToCommand,
						this, 1114673, false, true, false, backEnabled);
				 navigator.pushScreen(displayScreen);
				return;
			} else if (!(UIController.uiController.display.getCurrent()
												instanceof Form)) {
				navigator.returnToPreviousScreen(account);
			}

            // After To is removed, the message field becomes the target item.
            focusedItem = messageField;
            setFieldText(2, "");
            updateFieldVisibility(2, false);
        } else if (command == cancelRemoveToCommand) {
            navigator.returnToPreviousScreen(account);
        } else if (command == showCcBccCommand) {
            // Shows both fields and focuses Cc.
            focusedItem = ccField;
            updateFieldVisibility(5, true);
            updateFieldVisibility(6, true);
            focusField(5);
        } else if ((command == hideCcBccCommand)
            || (command == confirmHideCcBccCommand)) {
			ListScreen displayScreen;
            // Same confirmation pattern as removing To. Cc and Bcc are cleared before they are
            // hidden, so hidden fields never keep text.
            if ((command == hideCcBccCommand)
					&& ((getFieldText(5).trim().length() > 0)
					   || (getFieldText(6).trim().length() > 0))) {
				confirmHideCcBccCommand = new Command(
								Localizer.getString(232), Command.SCREEN, 1);
				cancelHideCcBccCommand = new Command(
								Localizer.getString(215), Command.SCREEN, 1);

                displayScreen = MailScreen.createTwoCommandPage(
                        Localizer.getString(65),
                        null,
						confirmHideCcBccCommand,
                        cancelHideCcBccCommand,
                        this,
						1114673,
						false, true,
						false, backEnabled);
                navigator.pushScreen(displayScreen);
				return;
			} else if ((command == confirmHideCcBccCommand)
					&& !(UIController.uiController.display.getCurrent() instanceof Form)) {
				navigator.returnToPreviousScreen(account);
            }

            focusedItem = messageField;
            setFieldText(5, "");
            setFieldText(6, "");
            updateFieldVisibility(5, false);
            updateFieldVisibility(6, false);
        } else if (command == cancelHideCcBccCommand) {
            navigator.returnToPreviousScreen(account);
        } else if (command == confirmDiscardCommand) {
			AppController.instance.sendRequest(messageArgs);
			return;
        } else if (command == cancelDiscardCommand) {
			navigator.returnToPreviousScreen(account);
			return;
        } else if ((command == editSubjectCommand) || (command == editMessageCommand)) {
			// Quick texts go into whichever of the subject or message field matches the command.
			focusedItem = (command == editSubjectCommand)
						? subjectField : messageField;
            navigator.showQuickTexts();
            return;
        } else if ((command == selectBccCommand) || (command == selectCcCommand)
								|| (command == selectToCommand)) {
			// Builds one contact row for each sender address in the first entry of the account
			// cache. FIELD_NAME holds the normalized address and FIELD_VALUE the sender name when
			// one exists. Each pair is also registered with setAlias.
			MessageList workingCache = ((DraftSyncer)account)
							.getWorkingCache();
			MessageList recipientCache = ((DraftSyncer)account)
							.getCache();
			RecordTable defaultCache = recipientCache.getFirstEntry()
					.getCurrent();
			String[] keys;
			// When fromAddresses is null, the array has zero rows and the loop does nothing.
			String[][] recipients = new String[
					((keys = defaultCache.fromAddresses) != null)
					? keys.length : 0][MessageList.FIELD_COUNT];
            int recipientIndex = 0;
            for (; recipientIndex < recipients.length;
										recipientIndex++) {
				recipients[recipientIndex][MessageList.FIELD_NAME] =
					MessageList.normalizeAddress(
						defaultCache.fromAddresses[recipientIndex]);
				if ((defaultCache.fromNames[recipientIndex] != null)
						&& (defaultCache.fromNames.length > recipientIndex)) {
					recipients[recipientIndex][MessageList.FIELD_VALUE] =
						defaultCache.fromNames[recipientIndex];
				}
				MessageList.setAlias(recipients[recipientIndex][
                    MessageList.FIELD_NAME],
					recipients[recipientIndex][MessageList.FIELD_VALUE]);
			}
			String[] sentRecords;
			// Previously sent addresses become rows with no name.
			String[][] sentRecipients = new String[
				((sentRecords = ((DraftSyncer)account).getSentRecords()) != null)
				? sentRecords.length : 0][MessageList.FIELD_COUNT];
            int keyIndex = 0;
            for (; keyIndex < sentRecipients.length; keyIndex++) {
                sentRecipients[keyIndex][MessageList.FIELD_NAME] =
				MessageList.normalizeAddress(
					sentRecords[keyIndex]);
				sentRecipients[keyIndex][MessageList.FIELD_VALUE] = null;
				MessageList.setAlias(sentRecipients[keyIndex][
				MessageList.FIELD_NAME],
				sentRecipients[keyIndex][MessageList.FIELD_VALUE]);
			}

			// Three named lists go into the working cache, and the sent-contacts list is selected
			// first.
			workingCache.putList(Localizer.getString(
						Localizer.sentContactsTitle), sentRecipients);
			workingCache.putList(Localizer.getString(
						Localizer.contactsTitle), recipients);
            workingCache.putList(Localizer.getString(203),
						RecipientPicker.getValidEntries());
			workingCache.selectKey(Localizer.getString(
						Localizer.sentContactsTitle));

			// Records which field will receive the addresses picked in step 1.
			if (command == selectBccCommand) {
				focusedItem = bccField;
			} else if (command == selectCcCommand) {
				focusedItem = ccField;
			} else {
				focusedItem = toField;
			}
			setNextStep((short) 1);
			return;
        } else if (command == showRecipientsCommand) {
			setNextStep((short) 2);
			return;
        } else if (command == signatureCommand) {
			// State is saved before the signature form is pushed over the composer.
			navigator.saveState();

            MailScreen settingsScreen = new MailScreen(navigator);

            navigator.pushScreen(settingsScreen.createSignatureForm(
                        settingsScreen, account, true));
            return;
        }

		setNextStep((short) 0);
	}

	/**
	 * Sets the next step-mode for this ComposeScreen and runs it.
	 * @param step the new step-mode.
	 */
	public final void setNextStep(short step) {
		// The step is stored before it runs, so a later runNextStep call repeats the same step.
		nextStep = step;
		runNextStep();
	}

	private static String[] splitAddresses(String source) {
		if (MailTextUtils.isNullOrEmpty(source)) {
			return new String[0];
		}
		Vector parts = new Vector();
        int next = skipSeparators(source, 0);
		int[] interval = findSeparator(source, next);
        while (interval[0] > -1) {
			parts.addElement(
				source.substring(next, interval[0]));
			next = interval[1];
			interval = findSeparator(source, next);
		}
		String[] retval = new String[parts.size()];
		int i = -1;
		while (++i < parts.size()) {
			retval[i] = ((String)parts.elementAt(i)).trim();
		}
		return retval;
	}

	/**
	 * Returns the position of the earliest separator at or after current and the first position
	 * after it that is not a separator. When no separator follows, the first value is the string
	 * length, so the last token is still cut out. It returns {-1, -1} once current is outside the
	 * string.
	 */
	private static final int[] findSeparator(String source, int current) {
		if (MailTextUtils.isNullOrEmpty(source)) {
			return new int [] { -1, -1 };
		} else if ((current >= source.length()) || (current < 0)) {
			return new int [] { -1, -1 };
		}
		int minimum = source.length();
		int i = 0;
		while (i < ComposeScreen.separators.length()) {
			int bound;
			if (((
			bound = (source.indexOf(
				ComposeScreen.separators.charAt(i), current)))
			< minimum)
			&& (bound > -1)) {
				minimum = bound;
			}
			i++;
		}
		int next = skipSeparators(source, minimum + 1);
		return new int [] { minimum, next };
	}

	/**
	 * Returns index unchanged when it points at a non-separator, or the string length when only
	 * separators remain.
	 */
	private static final int skipSeparators(String source, int index) {
		while (index < source.length()) {
			boolean found = false;
			if (ComposeScreen.separators.indexOf(source.charAt(index)) > -1) {
				found = true;
			}
			if (found) {
				++index;
			} else {
				break;
			}
		}
		return index;
	}

	public final boolean insertAddresses(String[] contacts, boolean isQuickText,
										 boolean refocus) {
		boolean inserted = true;
		if (contacts == null) {
			return true;
        }

		int currentItemIndex = indexOfItem(focusedItem);
		String text = getFieldText(currentItemIndex);

		String addresses = "";
		// A separator is added first only when the field has text that does not already end in
		// one.
		if ((text != null) && (text.length() != 0)) {
			boolean endsWithSeparator = false;
			char last = text.charAt(text.length() - 1);
			for (int j = 0; j < separators.length(); j++) {
				if (last == separators.charAt(j)) {
					endsWithSeparator = true;
					break;
				}
			}
			if (!endsWithSeparator) {
				if (isQuickText) {
					addresses = addresses + " ";
            	} else {
					addresses = addresses + ";";
                }
            }
        }

		// The size check adds the contact lengths to the current text but leaves out the added
		// separators. Reaching maxSize inserts nothing at all.
		int textLength = text.length();
		int maxSize = ((TextField)focusedItem).getMaxSize();
        int i = 0;
		for (; i < contacts.length; i++) {
			textLength += contacts[i].length();
			if (textLength >= maxSize) {
				inserted = false;
				break;
            }
			addresses = addresses + contacts[i];
			if (isQuickText) {
                if (i != contacts.length - 1) {
					addresses = addresses + " ";
            	}
            } else {
				addresses = addresses + ";";
			}
		}
		if (inserted) {
			TextField field = null;
			switch (currentItemIndex) {
				case 1:	{
					field = (TextField)headerField;
					break;
				}
				case 2:	{
					field = (TextField)toField;
					break;
				}
				case 3: {
					field = (TextField)subjectField;
					break;
				}
				case 4: {
					field = (TextField)messageField;
					break;
				}
				case 5: {
					field = (TextField)ccField;
					break;
				}
				case 6: {
					field = (TextField)bccField;
					break;
				}
			}
			if (field != null) {
				// The new text is appended at the end of the field, whatever the cursor position.
				field.insert(addresses, field.size());
			}
			if (refocus) {
				focusField(currentItemIndex);
			}
		} else {
			ListScreen displayScreen;
            if (isQuickText) {
				displayScreen = MailScreen.createListPage(
					1114674,
					Localizer.getString(106),
					this, (Object[]) null);
            } else {
				displayScreen = MailScreen.createListPage(
					1114674,
					Localizer.getString(105),
					this, (Object[]) null);
            }
			DisplayManager.show(displayScreen);
        }
		return inserted;
    }

	public final short getMode() {
		return mode;
	}

	/**
	 * Step 0 shows the form. Step 1 opens the contact screen when the working cache exists. Step 2
	 * builds a full-screen list: the To section, then a Cc section only when Cc addresses remain.
	 */
	public final void runNextStep() {
		switch (nextStep) {
			case 0: showScreen(); return;
			case 1: {
                if (AppController.isSuspended()) {
                    AppController.instance.clearSuspend();
                }
				MessageList workingCache =
								((DraftSyncer)account).getWorkingCache();
				if (workingCache != null) {
					new MailScreen(navigator).showContacts(account);
        		}
				return;
			}
			case 2: {
				if (AppController.isSuspended()){
                    AppController.instance.clearSuspend();
                }
				recipientScreen = new ListScreen(this);
				recipientScreen.setPopupMode(false);
				recipientScreen.setFullScreen(true);
				String[] toAddresses = null, ccAddresses = null;
				// Modes 1 and 5 list only the reply address, and only for provider 1. Mode 6 uses
				// the stored draft lists. Other modes read the store, which needs a mailbox and
				// messageId.
				switch (mode) {
					case 1:
					case 5: {
						if (AccountConfig.getCurrentProvider() == 1) {
							toAddresses = new String[] { replyAddress };
						}
						break;
					}
					case 6: {
						toAddresses = new String[draftTo.length + 1];
						toAddresses[0] = replyAddress;
						System.arraycopy(draftTo, 0, toAddresses, 1,
							draftTo.length);
                        ccAddresses = draftCc;
						break;
					}
					default: {
						String[] currentAddresses =
							AccountConfig.toStringArray(
							store.getToAddresses(messageId));
						toAddresses = new String[currentAddresses.length + 1];
						toAddresses[0] = replyAddress;
						System.arraycopy(currentAddresses, 0, toAddresses, 1,
							currentAddresses.length);
						ccAddresses = AccountConfig.toStringArray(
							store.getCcAddresses(messageId));
						break;
					}
				}
				// The account's own address is removed from both lists before display.
				if (toAddresses != null) {
					toAddresses = removeAddress(toAddresses, ownAddress);
				}
				// The sender's own address is kept when replying to oneself.
				if (ownAddress.equals(replyAddress)) {
					String [] revisedAddresses = toAddresses;
					toAddresses = new String[toAddresses.length + 1];
					toAddresses[0] = replyAddress;
					System.arraycopy(revisedAddresses, 0, toAddresses, 1,
						revisedAddresses.length);
				}
				if (ccAddresses != null) {
					ccAddresses = removeAddress(ccAddresses, ownAddress);
				}
				// String 166 is the same label the To field uses.
				recipientScreen.addItem(FormItem.createLink(
					recipientScreen,
								Localizer.getString(166),
								false, true));
				// A comma is appended to every address except the last. For ["a@x", "b@x"] the
				// list shows "a@x," and "b@x".
				int length = toAddresses.length;
				if (!((toAddresses == null) || (length <= 0))) {
					int x = 0;
					for (; x < length; x++) {
						if (x < length - 1) {
							toAddresses[x] = toAddresses[x] + ",";
                        }
						recipientScreen.addItems(FormItem.createLinks(
							recipientScreen, toAddresses[x],
							false, false, ListScreen.labelColor, false, 0, false),
							true);
                    }
                }
				// A blank link separates the To section from the Cc heading.
				if (((ccAddresses != null) && (ccAddresses.length > 0))) {
					recipientScreen.addItem(
						FormItem.createLink(recipientScreen, " ", false, true));
					recipientScreen.addItem(FormItem.createLink(
						recipientScreen,
							Localizer.getString(132),
							false, true));
					int ccLength = ccAddresses.length;
					int x = 0;
					for (;x < ccLength; x++) {
						if (x < ccLength - 1) {
							ccAddresses[x] = ccAddresses[x] + ",";
						}
						recipientScreen.addItems(FormItem.createLinks(
							recipientScreen, ccAddresses[x],
							false, false, ListScreen.labelColor, false, 0, false), true);
					}
				}
				// okCommand reaches onCommand, which then falls through to setNextStep(0) and
				// shows the form again.
				recipientScreen.addCommand(okCommand);
				DisplayManager.show(recipientScreen);
				break;
			}
		}
	}

	private static final int indexOfInvalidAddress(String[] addresses) {
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i].indexOf(" ") != -1) {
				return i;
			}
			int at = addresses[i].indexOf("@");
			int possibleTld = addresses[i].indexOf(".", at);
			int length = addresses[i].length();
			if (((at <= 0)) || (possibleTld <= at + 1)
					|| (possibleTld >= length - 1)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Repeats the address checks, so it can also be called directly. Each list that passes is
	 * recorded as sent before the message goes out.
	 */
	public final void submit() {
		if (indexOfInvalidAddress(splitAddresses(getFieldText(2))) != -1) {
			focusField(2);
			DisplayManager.show(
			MailScreen.createValuePage(1114674,
				Localizer.getString(121),
				this, null, true, backEnabled));
			return;
		} else if (indexOfInvalidAddress(splitAddresses(getFieldText(5))) != -1) {
			focusField(5);
			DisplayManager.show(
			MailScreen.createValuePage(1114674,
				Localizer.getString(121),
				this, null, true, backEnabled));
			return;
		} else if (indexOfInvalidAddress(splitAddresses(getFieldText(6))) != -1) {
			focusField(6);
			DisplayManager.show(
			MailScreen.createValuePage(1114674,
			Localizer.getString(121),
			this, null, true, backEnabled));
			return;
		}

		((DraftSyncer)this.account).setSentRecords(splitAddresses(getFieldText(2)));

		String fieldText;
		if ((fieldText = getFieldText(5)) != null) {
			((DraftSyncer)account).setSentRecords(splitAddresses(fieldText));
		}

		if ((fieldText = getFieldText(6)) != null) {
			((DraftSyncer)account).setSentRecords(splitAddresses(fieldText));
		}

		// Defaults to the mailbox label and messageId. Draft modes 5 to 7 replace them with the
		// folder, message id and body stored with the draft.
		String originalFolderId = mailbox == null
				? "" : mailbox.label;
		String originalMessageId = messageId;
		String originalBodyText = "";

		if ((mode >= 5) && (mode <= 7)
					&& !MailTextUtils.isNullOrEmpty(messageId)) {
			int messageIndex = store.indexOf(messageId);
			try {
				store.checkIndex(messageIndex);
				originalFolderId = store.subjects[messageIndex];
				originalMessageId = store.addresses[messageIndex];
				originalBodyText = store.contents[messageIndex];
			} catch (IndexOutOfBoundsException iex) {
			}
		}

		// Without a read-receipt checkbox the request is false.
		boolean readReceiptState = hasReadReceipt && (readReceiptItem != null)
							? isReadReceiptChecked() : false;

		String body = getFieldText(4);
		// When the first option is checked, a blank line and the account's signature are added to
		// the text of field 4.
		if (isSignatureChecked()) {
			body = body + "\n\n"
				+ AccountConfig.getAccountSignature(((DraftSyncer)account)
					.getFolderName());
		}

		// Only draft modes pass their messageId as the draft id; modes 0 to 3 pass "".
		String draftId = "";
		if ((mode == 4) || (mode == 5)
							|| (mode == 6) || (mode == 7)) {
			draftId = messageId;
		}
		// Each draft mode shares its send call with its base mode, for example 6 with 2.
		switch (mode) {
			case 0: case 4:
				navigator.sendMessage(splitAddresses(getFieldText(2)),
					getFieldText(3), body,
					null, splitAddresses(getFieldText(5)),
					splitAddresses(getFieldText(6)), draftId,
					readReceiptState);
				return;
			case 1: case 5:
				navigator.sendReplyToSender(splitAddresses(getFieldText(2)),
					splitAddresses(getFieldText(5)),
					splitAddresses(getFieldText(6)), getFieldText(3),
					body, null, originalFolderId,
					originalMessageId, draftId, originalBodyText,
					readReceiptState);
				return;
			case 2: case 6: {
				navigator.sendReplyToAll(splitAddresses(getFieldText(2)), splitAddresses(getFieldText(5)),
					splitAddresses(getFieldText(6)), getFieldText(3), body,
					null, originalFolderId, originalMessageId, draftId,
					originalBodyText, readReceiptState);
				return;
			}
			case 3: case 7:
				navigator.forwardMessage(splitAddresses(getFieldText(2)),
					splitAddresses(getFieldText(5)),
					splitAddresses(getFieldText(6)), getFieldText(3),
					body, originalFolderId, originalMessageId, null,
					draftId, originalBodyText,
					readReceiptState);
				break;
		}
	}
	
    /**
     * Lists the commands for the focused item and records it as focused. The attachment command
     * belongs to the read-only header. markHeightOverridden is applied once per instance, on the first move
     * to a new item. Save-draft is offered in modes 0 to 3 only when a draft mailbox exists.
     */
    public final Command[] getCommands(Widget item, ListScreen screen) {
		// Records the item for later commands and insertAddresses.
		if (focusedItem != item) {
			focusedItem = item;
    	}
		Vector commands = new Vector(1);

        // The header field offers the recipient list. Focusing it after another item marks its
        // height override once.
        if ((item == headerField)
				&& ((mode == 2) || (mode == 6)
					|| (((mode == 1) || (mode == 5))
					&& (AccountConfig.getCurrentProvider() == 1)))) {
			commands.addElement(showRecipientsCommand);
			if (!heightOverrideMarked && (lastFocusedItem != item)
				&& (lastFocusedItem != null)) {
				((FormItem)item).markHeightOverridden(true);
				heightOverrideMarked = true;
			}
        }
		commands.addElement(sendCommand);

        // The To field's height override applies only in mode 1.
        if (item == toField) {
			if (!heightOverrideMarked && (lastFocusedItem != item)
				&& (lastFocusedItem != null) && (mode == 1)) {
				((FormItem)item).markHeightOverridden(true);
				heightOverrideMarked = true;
			}
			commands.addElement(selectToCommand);
        } else if (item == ccField) {
			commands.addElement(selectCcCommand);
        } else if (item == bccField) {
			commands.addElement(selectBccCommand);
		} else if (item == subjectField) {
			commands.addElement(editSubjectCommand);
        } else if (item == messageField) {
			commands.addElement(editMessageCommand);
        }

		lastFocusedItem = item;

		// Modes 0 to 3 offer save-draft only when a draft mailbox exists; draft modes always offer
		// it.
		boolean canSaveDraft = true;
		if ((mode >= 0) && (mode <= 3)) {
				canSaveDraft = (
					((DraftSyncer)account).getDraftMailbox()
										!= null);
		}

		if (canSaveDraft) {
			commands.addElement(saveDraftCommand);
		}

        // The To commands exist only in the header layouts. addTo appears while To is hidden and
        // removeTo while it is shown.
        if (((mode == 2) || (mode == 6))
                || ((AccountConfig.getCurrentProvider() == 1)
				&& (((mode == 1) || (mode == 5))))) {
			 if (!isFieldShown(2)) {
				commands.addElement(addToCommand);
			} else {
				if (((mode == 2) || (mode == 6))
						|| ((AccountConfig.getCurrentProvider() == 1)
						&& ((mode == 1) || (mode == 5)))) {
					commands.addElement(removeToCommand);
				}
			}
		}

		// Cc and Bcc share one toggle: show while both are hidden, otherwise hide.
		if (!(isFieldShown(5)) && !(isFieldShown(6))) {
			commands.addElement(showCcBccCommand);
		} else {
			commands.addElement(hideCcBccCommand);
		}

		commands.addElement(signatureCommand);

		Command[] theCommands = new Command[commands.size()];
        commands.copyInto(theCommands);
        return theCommands;
    }

    /**
     * Selecting an item does nothing; all actions arrive through onCommand.
     */
    public final void onSelect(Widget item) {
    }

	/**
	 * Returns a new array without every entry equal to excluded after trimming both; the order of
	 * the others is kept and untrimmed. Throws if addresses or excluded is null.
	 */
	private static String[] removeAddress(String[] addresses, String excluded) {
        // For ["a@x", " me@x "] with excluded "me@x", the result is ["a@x"].
        excluded = excluded.trim();
		Vector kept = new Vector(1);
        int currentAddressIndex = 0;
		while (currentAddressIndex < addresses.length) {
			if ((addresses[currentAddressIndex].trim().
                    compareTo(excluded))	!= 0) {
				kept.addElement(addresses[currentAddressIndex]);
            }
			currentAddressIndex++;
        }
		String[] keptAddresses = new String[kept.size()];
		kept.copyInto(keptAddresses);
		return keptAddresses;
    }

    /**
     * Always reports false.
     */
    public final boolean isActive() {
        return false;
    }

    /**
	 * Builds the reply subject for the selected entry, shortened to the account's limit.
	 * @param record the table holding the selected entry.
	 * @return the reply subject for this entry.
	 */
    public static String getReplySubject(RecordTable record) {
        // Uses the same shortening as the constructor's reply case, applied to the table's current
        // entry and the selected account's limit.
        int subjectLimit = AccountConfig.getMaxSubjectLength(
                                AccountConfig.getAccountRecord(
		AccountConfig.getSelectedAccountIndex()));
		String prefix;
        if (MailTextUtils.isNullOrEmpty(prefix = Localizer.getString(Localizer.replyPrefix))) {
			prefix = "";
        }

		String subject;
		String replySubject;
        if (!MailTextUtils.isNullOrEmpty(subject =
			record.getSubjectFor(record.getId(record.currentIndex)))
			&& ((subject.length() +
                prefix.length()) > subjectLimit)) {
			replySubject = prefix
			+ subject.substring(0, (subjectLimit -
				prefix.length()
				- ellipsis.length())) + ellipsis;
		} else {
			replySubject = prefix + subject;
        }

        return replySubject;
    }

    /**
     * For provider 1 the result stays null. Otherwise it is the entry's Reply-To, or its From
     * address when Reply-To is empty.
     */
    public static String getReplyAddress(RecordTable record) {
		String replyAddress = null;
		String id = record.getId(record.currentIndex);
        if ((AccountConfig.getCurrentProvider() != 1)
				&& (MailTextUtils.isNullOrEmpty((replyAddress =
										record.getReplyTo(id))))) {
			replyAddress = record.getFromAddress(id);
        }

        return replyAddress;
    }
}
