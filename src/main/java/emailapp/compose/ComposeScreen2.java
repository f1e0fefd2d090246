package emailapp.compose;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import emailapp.app.MailSyncScreen;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.sync.DraftSyncer;
import emailapp.ui.BaseScreen;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.LinkField;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.ui2.CycleOption;
import emailapp.util.MailTextUtils;

public final class ComposeScreen2 implements ItemCallback {

   private Object payload;
   private int folderId;
   private Widget[] recipients;
   private String bodyHint;
   static {
      Localizer.getString(204);
   }

   private ListScreen sendForm;
   private LinkField header;
   private FormItem sendToField;
   private FormItem sendSubjectField;
   private FormItem sendBodyField;
   private FormItem sendCcField;
   private FormItem attachField;
   private FormItem subjectField;
   private FormItem ccField;
   private FormItem toField;
   private FormItem sendOption;
   private FormItem bodyField;
   private FormItem confirmField;
   private CycleOption footer;
   private Command sendCommand;
   private LinkField[] recipientFields;
   private Command backCommand;
   private Command okCommand;
   private Command profileCommand;
   private Command saveCommand;
   private short mode;
   private int rowCount;
   private int messageIndex;
   private int rowHeight;
   private boolean locked;
   private boolean readOnly;
   private boolean busy;
   private ListScreen sendDialog;
   private ListScreen cancelDialog;
   private boolean draftSaved;
   private boolean sent;
   private UIController controller;
   private ListScreen pickerScreen;
   private String subjectLine;
   private String addressText;
   private ListScreen form;
   private FormItem focusItem;
   private LinkField hintField;
   private String attachmentName;
   private String headerAuthor;
   private String headerExtra;
   private boolean pendingRefresh;
   private String headerHost;
   private boolean appendNew;
   private String headerUser;
   private Object[] pendingArgs;
   private boolean addressEdited;
   private String displayName;
   private LinkField buttonRow;

   public ComposeScreen2(int folderId, Image image, String name, String subject,
         String alias, String attach, boolean toSaved, boolean fromSaved, boolean showWarn,
         boolean secondaryFlag, int index, Object payload, Object[] extras,
         UIController controller, boolean askConfirmation, boolean optionFlag) {
      this((short) 1, folderId, "", name, subject, attach, "", toSaved, fromSaved,
            showWarn, index, payload, (Object[]) null, controller, askConfirmation);
   }

   public ComposeScreen2(int folderId, Image image, String title, String name,
         String subject, String alias, String attach, String messageId, boolean toSaved,
         boolean fromSaved, boolean showWarn, boolean secondaryFlag, int index,
         Object payload, Object[] extras, UIController controller, boolean askConfirmation,
         boolean optionFlag) {
      this((short) 0, folderId, title, name, subject, attach, messageId, toSaved,
            false, false, index, payload, (Object[]) null, controller, askConfirmation);
   }

   /**
    * Shared constructor. type 1 sets up a new-entry form with an editable address and an attach
    * button. type 0 sets up an account form with subject and cc fields and read-only recipient
    * links.
    */
   private ComposeScreen2(short type, int folderId, String subject,
         String name, String subject2, String attach, String messageId,
         boolean toSaved, boolean fromSaved, boolean showWarn, int index,
         Object payload, Object[] extras, UIController controller, boolean askConfirmation) {
      this.controller = controller;
      this.payload = payload;
      this.mode = type;
      this.messageIndex = index;
      this.folderId = folderId;
      this.readOnly = fromSaved;
      this.locked = showWarn;
      this.attachmentName = attach;
      this.headerAuthor = null;
      this.headerUser = null;
      this.headerHost = null;
      this.headerExtra = null;
      AccountConfig.setFallbackAccountId(this.folderId);
      // Folder 27 preloads the alias, user and host from the account record. An index of -1 means
      // the currently selected account is used.
      if (folderId == 27) {
         if (index == -1) {
            index = AccountConfig.getSelectedAccountIndex();
         }

         String[] record;
         if ((record = AccountConfig.getAccountRecord(index)) != null) {
            this.headerAuthor = record[27];
            this.headerUser = record[28];
            this.headerHost = record[1];
         }
      }

      if (!askConfirmation) {
         this.draftSaved = true;
      }

      if (AccountConfig.isProviderVisible(folderId)) {
         ListScreen.setDefaultStyle((short) 2);
         ListScreen.setDefaultTitleText(AccountConfig.resolveProviderName("" + folderId, index));
      } else {
         ListScreen.setDefaultStyle((short) 0);
      }

      String[] providerRecord;
      if ((providerRecord = AccountConfig.getProviderRecordCopy(this.folderId)) != null) {
         // Provider fields 10 and 11 must be numeric. If they are not, parseInt throws and
         // construction fails.
         this.rowHeight = Integer
               .parseInt(providerRecord[10]);
         this.rowCount = Integer
               .parseInt(providerRecord[11]);
      }

      this.form = new ListScreen(this);
      this.form.setSoftKeyMode((short) ListScreen.defaultMode);
      if (AccountConfig.isProviderVisible(folderId)) {
         ListScreen.setDefaultStyle((short) 2);
      } else {
         ListScreen.setDefaultStyle((short) 0);
      }


      this.form.syncColors();
      this.form.setTitleVisible(false);

      String okLabel = Localizer.getString(225);
      this.okCommand = this.form.addLabeledCommand(okLabel);
      if (this.mode == 1) {
         this.sendCommand = this.form.addLabeledCommand(Localizer.lookupShorts(Localizer.slotCodeCapI));
      } else {
         String label = Localizer.getString(174);
         this.profileCommand = this.form.addCommand(this.form.addTypedCommand(label));
         label = Localizer.getString(236);
         this.sendCommand = this.form.addLabeledCommand(label);
      }

      if (AccountConfig.isProviderVisible(folderId)) {
         ListScreen.setDefaultStyle((short) 2);
      }

      String backLabel = Localizer.getString(214);
      this.backCommand = this.form.addLabeledCommand(backLabel);
      this.form.addCommand(this.backCommand);
      if (!MailTextUtils.isNullOrEmpty(name)) {
         this.displayName = name;
      } else {
         this.displayName = "";
      }

      if (!MailTextUtils.isNullOrEmpty(attach)) {
         this.subjectLine = attach;
      } else {
         this.subjectLine = "";
      }

      boolean editTo;
      int flags;
      // The address is editable only in mode 1 when the entry is not read-only. The other cases
      // use flag 33554433 and show the text as links.
      if (this.mode != 0 && !this.readOnly) {
         editTo = true;
         flags = 1;
      } else {
         editTo = false;
         flags = 33554433;
         StringBuffer text = new StringBuffer();
         text.append(this.displayName).append(this.subjectLine);
         this.recipients = FormItem.createLinks(this.form, text.toString(),
               false, true, ListScreen.textColor, true,
               0, false);
         this.header = FormItem.createLink(this.form, Localizer.lookupShorts(Localizer.slotCodeU),
               false, true);
         this.recipientFields = new LinkField[this.recipients.length];

         for (int i = 0; i < this.recipients.length; ++i) {
            this.recipientFields[i] = FormItem.createLinkStyled(this.form,
                  ((LinkField) this.recipients[i]).getLabel(), false, true,
                  ListScreen.linkColor, false, false);
         }
      }

      String titleText = Localizer.lookupShorts(Localizer.slotCodeU);

      this.toField = FormItem.createField(this.form, titleText, this.displayName,
            flags, this.rowHeight, editTo);
      if (!MailTextUtils.isNullOrEmpty(this.attachmentName)) {
         this.toField.setSuffixHint(this.attachmentName);
      }

      if (!MailTextUtils.isNullOrEmpty(subject2)) {
         this.addressText = subject2;
      } else {
         this.addressText = "";
      }

      flags = 65536;
      // The secret field keeps constraint 524288 unless provider field 13 is "1". Outside mode 1
      // it is always added.
      if (!"1".equals(AccountConfig.getProviderField(folderId, (short) 13))) {
         flags |= 524288;
      }

      this.bodyHint = "";
      this.bodyField = FormItem.createField(this.form, Localizer.getString(129), this.bodyHint,
            this.addressText, flags, this.rowCount);
      if (type != 1) {
         this.bodyField.setFlag(524288, true);
      }

      if (this.mode == 1) {
         String buttonText = Localizer.lookupShorts(Localizer.slotCodeCapI);
         this.attachField = FormItem.createCommandItem(this.form, this, this.sendCommand,
               1050880, buttonText, 1, true);
      }

      if (this.mode == 0) {
         this.subjectField = FormItem.createField(this.form,
               Localizer.getString(127),
               MailTextUtils.isNullOrEmpty(subject) ? ""
                     : subject, 0, this.rowHeight);
         this.ccField = FormItem.createField(this.form, Localizer.getString(130), MailTextUtils
               .isNullOrEmpty(messageId) ? "" : messageId, 2, this.rowHeight);
      }

      String[] labelArray = {Localizer.lookupShorts(Localizer.slotCodeK)};
      AccountConfig.getProviderField(folderId, (short) 7);
      int firstStyle = 1117248;
      int secondStyle = 1117249;
      int choiceType = 2;
      int[] styles = new int[]{firstStyle, secondStyle};
      this.sendOption = FormItem.createChoiceGroup(this.form, (String) null, choiceType, labelArray, styles);
      String confirmSetting = AccountConfig.getProviderField(folderId, (short) 30);
      // The confirm box exists only when provider field 30 is "1". That field must not be null, or
      // equals throws.
      if (confirmSetting.equals("1")) {
         labelArray = new String[]{Localizer.lookupShorts(Localizer.slotCodeJ2)};
         this.confirmField = FormItem.createChoiceGroup(this.form, (String) null, choiceType, labelArray, styles);
      }

      if (this.mode == 1) {
         this.form.addItem(this.toField);
      } else {
         this.form.addItem(this.header);

         for (int i = 0; i < this.recipientFields.length; ++i) {
            this.form.addItem(this.recipientFields[i]);
         }
      }

      if (this.mode == 0) {
         this.form.addItem(this.subjectField);
      }

      if ((folderId == 27 || folderId == 32) && type == 1) {
         this.hintField = FormItem.createLinkWithFont(this.form, Localizer.getString(271), false, true,
               23, Font.getFont(ListScreen.defaultFont.getFace(), ListScreen.defaultFont.getStyle(),
                     8));
         this.form.addItem(this.hintField);
      }

      this.form.addItem(this.bodyField);

      this.buttonRow = FormItem.createLink(this.form, Localizer.getString(1), false, true);
      this.form.addItem(this.buttonRow);

      if (type == 1) {
         this.form.addItem(this.attachField);
      }

      if (this.sendOption != null) {
         this.form.addItem(this.sendOption);
      }

      if (this.confirmField != null) {
         boolean confirmed = false;
         if (this.mode == 0) {
            confirmed = AccountConfig.isAccountFlag35(index);
         } else if (!fromSaved) {
            confirmed = AccountConfig.isProviderSslRequired(folderId);
         } else {
            confirmed = AccountConfig.getAccountField(index, 35).equals("1");
         }

         this.form.addItem(this.confirmField);
         this.confirmField.setChoiceSelected(0, confirmed);
      }

      // In mode 1, starting with the send option already on counts as already confirmed, so no
      // dialog appears later.
      this.sent = toSaved;
      if (this.sendOption != null) {
         this.sendOption.setChoiceSelected(0, this.sent);
         if (type == 1 && this.sent) {
            this.draftSaved = true;
         }
      }

      if (this.mode == 0) {
         this.form.setActiveItem(this.subjectField);
      } else if (editTo) {
         this.form.setActiveItem(this.toField);
      } else {
         this.form.setActiveItem(this.bodyField);
      }

      this.footer = CycleOption.create(this.form);
      this.form.addItem(this.footer);
   }

   public final void resume(boolean proceed) {
      // Parks the screen after a confirmation dialog. A true value replays the submit saved in
      // pendingArgs. It also sets busy, so handleSubmit skips the rememberAndShow early return. A
      // false value only redisplays the form.
      this.busy = proceed;
      if (proceed) {
         this.handleSubmit((Command) this.pendingArgs[0],
               (Widget) this.pendingArgs[1],
               (ListScreen) this.pendingArgs[2]);
      } else {
         this.show();
      }
   }

   public final void openEditForm() {
      this.sendForm = new ListScreen(this);
      this.sendForm.setSoftKeyMode((short) ListScreen.defaultMode);
      this.sendForm.setTitleVisible(false);
      this.sendForm.setShowIcons(false);
      this.sendForm.syncColors();


      this.sendToField = FormItem.createField(this.sendForm, Localizer.lookupShorts(Localizer.slotCodeU),
            this.displayName, 33554433, this.rowHeight, false);
      String aliasLabel = Localizer.getString(292);
      this.sendBodyField = FormItem.createField(this.sendForm, aliasLabel, (String) (MailTextUtils
            .isNullOrEmpty(this.headerAuthor) ? this.displayName
                  : this.headerAuthor), 0, this.rowHeight);
      int flags = 65536;
      if (!"1".equals(AccountConfig.getProviderField(27, (short) 13))) {
         flags |= 524288;
      }

      this.sendSubjectField = FormItem.createField(this.sendForm, Localizer.getString(129),
            this.bodyHint, this.bodyField.getText3(),
            flags, this.rowCount);
      String[] labelArray = new String[]{Localizer.lookupShorts(Localizer.slotCodeK)};
      int firstStyle = 1117248;
      int secondStyle = 1117249;
      int choiceType = 2;
      int[] styles = new int[]{firstStyle, secondStyle};
      this.sendCcField = FormItem.createChoiceGroup(this.sendForm, (String) null, choiceType, labelArray,
            styles);
      this.sendForm.addItem(this.sendToField);
      this.sendForm.addItem(this.sendSubjectField);
      this.sendForm.addItem(this.sendCcField);
      this.sendForm.addItem(this.sendBodyField);

      String labelText = Localizer.getString(225);
      this.saveCommand = new Command(labelText, 4, 1);
      this.sendForm.addCommand(ListScreen.cmdCancel);
      this.sendForm.setDefaultCommand(this.saveCommand);
      // Requires sendOption to exist, which it always does because it is created in the
      // constructor.
      this.sendCcField.setChoiceSelected(0, this.sendOption.isChoiceSelected(0));
      this.sendForm.setActiveItem(this.sendBodyField);
      this.controller.showBaseScreen((BaseScreen) this.sendForm);
      this.sendForm.repaint();
   }

   public final void showEditForm() {
      DisplayManager.show(this.sendForm);
   }

   public final void setHeaderInfo(String user, String host) {
      this.headerUser = user;
      this.headerHost = host;
   }

   public final void setHeaderAuthor(String author) {
      this.headerAuthor = author;
   }

   public final String getFullAddress() {
      StringBuffer sb = new StringBuffer();
      sb.append(this.toField.getText3());
      sb.append(MailTextUtils.isNullOrEmpty(this.attachmentName) ? ""
            : this.attachmentName);
      return sb.toString();
   }

   private void handleSubmit(Command command, Widget item, ListScreen screen) {
      // The call arguments are stored before any work runs so resume(true) can replay this exact
      // submit once a dialog returns. resume must therefore never run before handleSubmit has been
      // called once.
      this.pendingArgs = new Object[3];
      this.pendingArgs[0] = command;
      this.pendingArgs[1] = item;
      this.pendingArgs[2] = screen;
      String[] record = null;
      String suffix;
      // When an existing account is being edited, the stored record replaces the in-memory name,
      // secret and suffix. The change checks below then compare the fields against saved data, not
      // against what was first passed in. The record stays in scope because the status-flag update
      // needs record[14], record[3] and record[0].
      if (this.messageIndex != -1) {
         record = AccountConfig.getAccountRecord(this.messageIndex);
         this.displayName = record[5];
         this.addressText = AccountConfig
               .decryptPassword(record);
         this.subjectLine = record[17];
      }

      boolean isNew = this.mode == 1
            && !this.readOnly;
      if (isNew) {
         if (!AccountConfig.isProviderTrustedFlag(this.folderId)) {
            String text;
            int pos;
            if (MailTextUtils.isNullOrEmpty(this.attachmentName)) {
               if (!MailTextUtils
                     .isNullOrEmpty(text = this.toField.getText3()
                           .trim())
                     && (pos = text.lastIndexOf(64)) != -1) {
                  if (AccountConfig.isProviderEnabled(
                        this.folderId, this.addressEdited)) {
                     // The substring starts at the '@' itself, so the suffix keeps its leading
                     // '@'. getFullAddress depends on this because it concatenates the field text
                     // and the suffix with no separator.
                     this.attachmentName = text.substring(pos,
                           text.length());
                     this.toField.setText2(text.substring(0, pos));
                  } else {
                     this.toField.setText2(text.substring(0, pos));
                  }
               }
            } else if (!AccountConfig.isProviderEnabled(
                  this.folderId, this.addressEdited)
                  && !MailTextUtils.isNullOrEmpty(text = this.toField
                        .getText3().trim())
                  && (pos = text.indexOf(64)) != -1) {
               this.toField.setText2(text.substring(0, pos));
            }
         }
      }

      StringBuffer sb = new StringBuffer();
      sb.append(this.displayName);
      if (MailTextUtils.isNullOrEmpty(this.subjectLine)) {
         suffix = "";
      } else {
         suffix = this.subjectLine;
      }

      sb.append(suffix);
      // Compares the current field plus suffix with the stored name plus suffix. It must run after
      // the record reload and the '@' handling above, because both of those can change either
      // side.
      boolean subjectChanged = !this.getFullAddress().equals(sb.toString());
      String previousName = this.displayName;
      // Detects an edited secret. It is used below to decide whether a send-option change needs
      // the confirmation dialog.
      boolean addressChanged = !this.bodyField.getText3().equals(this.addressText);
      if (command == this.sendCommand
            || screen == this.sendDialog && command == ListScreen.cmdReply) {
         boolean valid;
         String error = null;
         // The send dialog is consumed once it is confirmed. This stops a second OK on the same
         // screen from matching the dialog again.
         if (screen == this.sendDialog && command == ListScreen.cmdReply) {
            this.sendDialog = null;
         }

         valid = true;
         // Format checks apply only to trusted providers, and only when the field is not in
         // text-input mode. A later failing check overwrites error and focusItem, so the last
         // failure is the one reported.
         if (AccountConfig.isProviderTrustedFlag(this.folderId)
               && !this.toField.isReadOnly()) {
            String domain;
            boolean wellFormed = false;
            String address = this.toField.getText3().trim();
            // needs a non-empty local part and a domain with an inner dot
            int index = address.indexOf(64);
            if (index != -1) {
               if (index != 0) {
                  address.substring(0, index);
                  domain = address.substring(index + 1, address.length());
                  int dot;
                  if ((dot = domain.indexOf(46)) != -1) {
                     if (dot != 0 && dot != domain.length() - 1) {
                        wellFormed = true;
                     }
                  }
               }
            }

            if (!wellFormed) {
               valid = false;
               this.focusItem = this.toField;
               error = Localizer.getString(274);
            }

            if (MailTextUtils.isNullOrEmpty(this.bodyField.getText3())) {
               valid = false;
               this.focusItem = this.bodyField;
               error = Localizer.getString(115);
            }
         }

         // Outside mode 0, an empty address is reported before an empty secret. Because this check
         // comes after the format checks, it can replace their message.
         if (this.mode != 0) {
            if (MailTextUtils.isNullOrEmpty(this.toField.getText3())) {
               valid = false;
               this.focusItem = this.toField;
               error = Localizer.lookupShorts(Localizer.slotCodeN);
            } else if (MailTextUtils.isNullOrEmpty(this.bodyField.getText3())) {
               valid = false;
               this.focusItem = this.bodyField;
               error = Localizer.getString(115);
            }
         }

         // Any error pushes one error page and cancels the save, even if valid was never cleared.
         if (error != null) {
            ListScreen errorScreen = MailScreen.createListPage(
                  1114674, error,
                  (ItemCallback) this.controller, (Object[]) null);
            this.controller.pushScreen(errorScreen);
            valid = false;
         }

         if (valid) {
            this.displayName = this.toField.getText3();
            this.subjectLine = this.attachmentName;
            this.addressText = this.bodyField.getText3();
            // Changing the identity of an existing account clears bit 2 of its status flags. For
            // example, flags "7" become "5". The secret is left alone.
            if (subjectChanged && this.messageIndex != -1) {
               String flagsText = record[14];
               int statusFlags = AccountConfig.parseIntOrDefault(flagsText, 0) & ~2;
               AccountConfig.setAccountField(
                     this.messageIndex, 14, String.valueOf(statusFlags),
                     true);
               if (!MailTextUtils
                     .isNullOrEmpty(previousName)) {
                  boolean primary = 1 == Integer
                        .parseInt(record[3]);
                  // When the account is marked primary (record[3] == 1), this is not a resumed
                  // call, and the account had a previous name, control passes to rememberAndShow
                  // and no save happens. A resumed call goes on to save.
                  if (primary && !this.busy) {
                     int accountId = Integer.parseInt(record[0]);
                     this.controller.rememberAndShow(accountId, true);
                     return;
                  }
               }
            }

            if (AccountConfig.isProviderTrustedFlag(this.folderId)
                  && subjectChanged) {
               // A changed identity on a trusted provider drops the cached user and host, so they
               // are not reused for the new address.
               this.headerUser = null;
               this.headerHost = null;
            }

            // This branch covers mode 1 when the identity is unchanged, the secret is unchanged or
            // sending was off, and the send option still matches its initial state. It saves
            // without the subject or cc fields.
            if (this.mode != 0
                  && !subjectChanged
                  && (!addressChanged || !this.sent)
                  && this.sent == (this.sendOption != null ? this.sendOption.isChoiceSelected(0) : false)) {
               // When the option is on and provider field 7 is "1", the save pauses once for the
               // send dialog. draftSaved is set first, so the next pass saves instead of asking
               // again.
               if (this.draftSaved || !this.sendOption.isChoiceSelected(0)
                     || !"1".equals(AccountConfig.getProviderField(
                           this.folderId, (short) 7))) {
                  String address = MailTextUtils.stripSpaces(' ',
                        this.toField.getText3());
                  boolean optionChecked;
                  if (this.sendOption == null) {
                     optionChecked = false;
                  } else {
                     optionChecked = this.sendOption.isChoiceSelected(0);
                  }

                  boolean confirmChecked;
                  if (this.confirmField == null) {
                     confirmChecked = AccountConfig.isProviderSslRequired(this.folderId);
                  } else {
                     confirmChecked = this.confirmField.isChoiceSelected(0);
                  }

                  // Mode 1 save: subject and cc are passed as null. When there is no confirm
                  // checkbox, the provider's SSL requirement is used instead.
                  this.controller.saveAccount(this.messageIndex, (String) null,
                        (String) null, address, this.attachmentName,
                        this.bodyField.getText3(),
                        optionChecked, this.payload,
                        this.folderId, true, true, this.headerAuthor, this.headerUser, this.headerHost,
                        confirmChecked);
                  // The secret field's constraint is reset on the next show().
                  this.pendingRefresh = true;
                  this.busy = false;
               } else {
                  this.draftSaved = true;
                  this.sendDialog = MailScreen.createListPage(
                        1114674,
                        Localizer.lookupShorts(Localizer.slotCodeM),
                        this, (Object[]) null);
                  DisplayManager.show(this.sendDialog);
               }
            } else if (!this.draftSaved
                  && this.sendOption.isChoiceSelected(0)
                  && "1".equals(AccountConfig.getProviderField(
                        this.folderId, (short) 7))) {
               this.draftSaved = true;
               this.sendDialog = MailScreen.createListPage(
                     1114674,
                     Localizer.lookupShorts(Localizer.slotCodeM), this,
                     (Object[]) null);
               DisplayManager.show(this.sendDialog);
            } else if (this.mode == 0
                  && AccountConfig.isAccountNameInUse(
                        this.subjectField.getText3(),
                        this.folderId, this.messageIndex)) {
               this.cancelDialog = MailScreen.createListPage(
                     1114674,
                     Localizer.getString(91),
                     this, (Object[]) null);
               DisplayManager.show(this.cancelDialog);
            } else {
               String address = MailTextUtils.stripSpaces(' ',
                     this.toField.getText3());
               String subjectText = this.mode == 0 ? this.subjectField
                     .getText3() : null;
               String ccText = this.mode == 0 ? this.ccField
                     .getText3() : null;
               boolean optionChecked;
               if (this.sendOption == null) {
                  optionChecked = false;
               } else {
                  optionChecked = this.sendOption.isChoiceSelected(0);
               }

               boolean confirmChecked;
               if (this.confirmField == null) {
                  confirmChecked = AccountConfig
                        .isProviderSslRequired(this.folderId);
               } else {
                  confirmChecked = this.confirmField.isChoiceSelected(0);
               }

               this.controller.saveAccount(this.messageIndex,
                     subjectText, ccText, address,
                     this.attachmentName, this.bodyField
                           .getText3(),
                     optionChecked, this.payload,
                     this.folderId, true, true, this.headerAuthor, this.headerUser, this.headerHost,
                     confirmChecked);
               this.pendingRefresh = true;
               this.busy = false;
            }
         }
      } else if (command == this.backCommand) {
         // Back on a read-only, locked screen sends a plain request and leaves the fields enabled.
         if (this.readOnly && this.locked) {
            AppController.instance.sendRequest(
                  AppController.buildMessageListRequest((String) null));
            return;
         }

         // When a domain picker exists, back returns to it instead of closing the form.
         if (this.pickerScreen != null && screen == this.form) {
            UIController.uiController.pushScreen(this.pickerScreen);
            return;
         }

         // The fields are disabled and the form is redrawn before the close request is sent, so no
         // input can arrive while it closes.
         this.controller.screens.setBusy(false);
         this.toField.setFlag(33554432, true);
         this.bodyField.setFlag(33554432, true);
         this.form.repaint();
         AppController.instance.sendRequest(AppController.buildAccountListRequest());
      } else if (command == this.profileCommand) {
         AppController.instance.sendRequest(AppController.buildSetupEditRequest());
      } else if (command == this.okCommand) {
         Thread.yield();
         this.form.scrollPageUp(true);
      }

   }

   public final void show() {
      // The domain picker is shown only for the listed folders, and only while no suffix is chosen
      // and the user has not opted to type one. For folders 1 and 8 the address field must also be
      // empty.
      if ((
            this.folderId == 1 && MailTextUtils.isNullOrEmpty(this.toField.getText3())
            || this.folderId == 4
            || this.folderId == 7
            || this.folderId == 8 && MailTextUtils.isNullOrEmpty(this.toField.getText3())
            || this.folderId == 31
            || this.folderId == 28) &&
            MailTextUtils.isNullOrEmpty(this.attachmentName) && !this.addressEdited) {
         String selected = "";
         if (this.messageIndex != -1) {
            selected = AccountConfig.getAccountField(
                  this.messageIndex,
                  17);
         }

         String[] domains = null;
         if (this.folderId == 4) {
            // Adds one extra entry with the same localized label that commandAction treats as
            // "type your own domain". appendNew records that this entry exists.
            domains = new String[AccountConfig.sbcglobalDomains.length + 1];
            System.arraycopy(AccountConfig.sbcglobalDomains, 0, domains, 0,
                  AccountConfig.sbcglobalDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.appendNew = true;
         } else if (this.folderId == 7) {
            domains = new String[AccountConfig.rogersDomains.length];
            System.arraycopy(AccountConfig.rogersDomains, 0, domains, 0,
                  AccountConfig.rogersDomains.length);
            this.appendNew = false;
         } else if (this.folderId == 1) {
            domains = new String[AccountConfig.hotmailDomains.length + 1];
            System.arraycopy(AccountConfig.hotmailDomains, 0, domains, 0,
                  AccountConfig.hotmailDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.appendNew = true;
         } else if (this.folderId == 8) {
            domains = new String[AccountConfig.gmailDomains.length + 1];
            System.arraycopy(AccountConfig.gmailDomains, 0, domains, 0,
                  AccountConfig.gmailDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.appendNew = true;
         } else if (this.folderId == 31) {
            domains = new String[AccountConfig.googlemailDomains.length + 1];
            System.arraycopy(AccountConfig.googlemailDomains, 0,
                  domains, 0,
                  AccountConfig.googlemailDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.appendNew = true;
         } else if (this.folderId == 28) {
            domains = new String[AccountConfig.videotronDomains.length];
            System.arraycopy(AccountConfig.videotronDomains, 0, domains,
                  0, AccountConfig.videotronDomains.length);
            this.appendNew = false;
         } else {
            // This branch cannot run under the condition above, since every listed folder has its
            // own branch.
            domains = AccountConfig.hotmailDomains;
         }

         this.pickerScreen = MailScreen
               .createChoiceForm(Localizer.getString(159),
                     domains, selected, this);
         UIController.uiController.pushScreen(this.pickerScreen);
      } else {
         // Moves focus to the field named by the last validation error, only once.
         if (this.form != null && this.focusItem != null) {
            this.form.setActiveItem(this.focusItem);
            this.focusItem = null;
         }

         // After a save, the secret field's 524288 constraint is cleared. The field is disabled
         // and then re-enabled around the change so the new constraints take effect.
         if (this.pendingRefresh) {
            this.pendingRefresh = false;
            this.bodyField.setFlag(33554432, true);
            this.bodyField.setFlag(524288, false);
            this.bodyField.resetKeyTimer();
            this.bodyField.setFlag(33554432, false);
         }

         DisplayManager.show(this.form);
      }
   }

   public final void onCommand(Command command, Widget item, ListScreen screen) {
      // Handles the separate edit form opened by openEditForm. Cancel discards the header
      // overrides.
      if (screen == this.sendForm) {
         if (command == ListScreen.cmdCancel) {
            this.headerAuthor = null;
            this.headerUser = null;
            this.headerHost = null;
            this.controller.showAccountForm();
         } else if (command == this.saveCommand) {
            String enteredText;
            // An empty secret keeps the edit form open and shows the same error that handleSubmit
            // uses.
            if (MailTextUtils
                  .isNullOrEmpty(enteredText = this.sendSubjectField.getText3())) {
               this.sendForm.setActiveItem(this.sendSubjectField);
               ListScreen errorScreen = MailScreen.createListPage(
                     1114674,
                     Localizer.getString(115),
                     this.controller, (Object[]) null);
               this.controller.pushScreen(errorScreen);
               return;
            }

            DraftSyncer dataAdapter = ((MailSyncScreen) this.controller.screens).currentClient();
            String subjectText = this.sendToField.getText3();
            String bodyText = this.sendBodyField.getText3().trim();
            // An alias equal to the address is stored as empty.
            if (subjectText.equals(bodyText)) {
               bodyText = "";
            }

            if (!bodyText.equals(this.headerAuthor)) {
               this.headerAuthor = bodyText;
               dataAdapter.setAlias(this.headerAuthor);
               if (dataAdapter.hidden) {
                  this.controller.wizard.setAddressText(
                        this.headerAuthor);
               }
            }

            // Only changed values are written back to the main form and the settings, so unchanged
            // fields cause no sync work.
            if (!enteredText.equals(this.bodyField.getText3())) {
               this.bodyField.setText2(enteredText);
               this.controller.screens.setField(6, enteredText);
               dataAdapter.setOwner(enteredText, (String) null);
            }

            String value;
            boolean checked;
            if ((checked = this.sendCcField.isChoiceSelected(0)) != this.sendOption
                  .isChoiceSelected(0)) {
               this.sendOption.setChoiceSelected(0, checked);
               value = checked ? "1" : "0";
               this.controller.screens.setField(7, value);
            }

            // Exactly one follow-up runs. A hidden syncer commits the profile, a dirty one updates
            // the account, and otherwise the account signs in again under the status message.
            if (dataAdapter.hidden) {
               this.controller.wizard.submit();
            } else if (dataAdapter.dirty) {
               this.controller.screens.setTitle(this.sendToField.getText3());
            } else {
               value = Localizer.lookupShorts(Localizer.slotCodeCapS);
               this.controller.screens.verify(value, dataAdapter.getStatus());
            }
         }
      }

      // Picker selection: choosing the extra entry clears the suffix and switches to free typing.
      // A real domain clears both fields and becomes the suffix.
      if (screen == this.pickerScreen) {
         if (command == ListScreen.cmdOpen) {
            this.toField.setSuffixHint(null);
            this.addressEdited = false;
            this.attachmentName = ((FormItem) screen.getFocusedItem()).getText3();
            if (this.appendNew
                  && !this.addressEdited
                  && this.attachmentName.equals(Localizer
                        .getString(204))) {
               this.attachmentName = "";
               this.addressEdited = true;
            }

            if (this.toField != null
                  && !MailTextUtils.isNullOrEmpty(this.attachmentName)
                  && (this.folderId == 1
                        || this.folderId == 4
                        || this.folderId == 7
                        || this.folderId == 8
                        || this.folderId == 31
                        || this.folderId == 28)) {
               this.toField.setText2("");
               this.bodyField.setText2("");
               this.toField.setSuffixHint(this.attachmentName);
            }

            this.controller.restoreState();
            this.show();
         } else if (command == ListScreen.cmdBack) {
            AppController.instance.sendRequest(AppController.buildAccountListRequest());
         }
      } else if (command != ListScreen.cmdReply || screen == this.sendDialog) {
         this.handleSubmit(command, item, screen);
      } else {
         if (screen == this.cancelDialog) {
            this.form.setActiveItem(this.subjectField);
         }

         this.draftSaved = true;
         this.show();
      }

   }

   public final Command[] getCommands(Widget widget, ListScreen screen) {
      // Only the form's own input widgets, the attach button and the footer offer the send
      // command.
      boolean hasSend = widget == this.toField
            || widget == this.subjectField
            || widget == this.bodyField
            || widget == this.sendOption
            || widget == this.confirmField;
      hasSend = hasSend || widget == this.attachField;
      hasSend = hasSend || widget == this.footer;
      return hasSend ? new Command[] { this.sendCommand }
            : new Command[0];
   }

   public final void onSelect(Widget widget) {
      // Turning on the send option warns when provider field 7 is "1". Folder 1 warns every time,
      // because draftSaved is never set for it.
      if (widget == this.sendOption
            && (this.folderId == 1 || !this.draftSaved)
            && this.sendOption.isChoiceSelected(0)
            && "1".equals(AccountConfig.getProviderField(
                  this.folderId, (short) 7))) {
         if (this.folderId != 1) {
            this.draftSaved = true;
         }

         final ListScreen dialog = MailScreen.createListPage(
               1114674,
               Localizer.lookupShorts(Localizer.slotCodeM), this,
               (Object[]) null);
         DisplayManager.show(dialog);
      }

      // Turning the send option off also clears the confirm box. Turning confirm on forces the
      // send option on and shows a notice.
      if (widget == this.sendOption && !this.sendOption.isChoiceSelected(0)
            && this.confirmField != null) {
         this.confirmField.setChoiceSelected(0, false);
      }

      if (widget == this.confirmField && this.confirmField.isChoiceSelected(0)) {
         this.sendOption.setChoiceSelected(0, true);
         final ListScreen dialog = MailScreen.createListPage(
               1114674,
               Localizer.lookupShorts(Localizer.slotCodeL), this,
               (Object[]) null);
         DisplayManager.show(dialog);
      }

   }

   public final boolean isActive() {
      return false;
   }
}
