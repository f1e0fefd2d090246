/*
 * Builds and runs a mail account sign-in form on a ListScreen: a new-entry form (mode 1) or an
 * account form (mode 0). Commands reach onCommand, which runs the profile form, the domain picker
 * and dialog OKs itself and hands everything else to handleSubmit. handleSubmit validates the
 * fields, may pause for a save-password warning, a name-in-use dialog or rememberAndShow, and
 * otherwise calls controller.saveAccount. show() pushes a domain picker first for some providers,
 * then displays the form. Dialog round trips rely on the shared state pendingArgs,
 * savePasswordWarningShown, errorItem and pendingRefresh, and resume(true) only works after
 * handleSubmit has stored pendingArgs.
 */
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
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.LinkField;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.ui2.CycleOption;
import emailapp.util.MailTextUtils;

public final class AccountSetupScreen implements ItemCallback {

   /**
    * Opaque value handed unchanged to controller.saveAccount on every save.
    */
   private Object payload;
   private int providerId;
   /**
    * Link widgets split from the combined user name and domain suffix; built only when the user
    * name is not editable.
    */
   private Widget[] userNameLines;
   /**
    * Set to "" in the constructor and passed as the hint to both the main and the profile password
    * fields.
    */
   private String passwordHint;
   static {
      Localizer.getString(204);
   }

   private ListScreen profileForm;
   private LinkField userNameLabel;
   private FormItem profileUserNameField;
   private FormItem profilePasswordField;
   private FormItem profileAliasField;
   private FormItem profileSavePasswordBox;
   private FormItem signInButton;
   private FormItem accountNameField;
   private FormItem ownAddressField;
   private FormItem userNameField;
   private FormItem savePasswordBox;
   private FormItem passwordField;
   private FormItem autoSignInBox;
   private CycleOption footer;
   private Command submitCommand;
   private LinkField[] userNameLinks;
   private Command backCommand;
   private Command okCommand;
   private Command profileCommand;
   private Command saveCommand;
   /**
    * 1 for the new-entry form, 0 for the account form; only the private constructor sets it, from
    * the public constructor that was called.
    */
   private short mode;
   private int passwordMaxLength;
   /**
    * -1 means no stored record; handleSubmit then compares against the constructor values instead
    * of reloading them from AccountConfig.
    */
   private int accountIndex;
   private int userNameMaxLength;
   /**
    * Together with readOnly, makes the back command send a message list request instead of
    * returning to the account list.
    */
   private boolean locked;
   private boolean readOnly;
   /**
    * True while a submit is being replayed by resume(true); both save paths reset it to false.
    */
   private boolean resumed;
   private ListScreen savePasswordWarningDialog;
   private ListScreen nameInUseDialog;
   /**
    * Once true, handleSubmit saves without showing the save-password warning dialog.
    */
   private boolean savePasswordWarningShown;
   /**
    * Initial state of the save-password box; handleSubmit compares the current box against it to
    * decide whether anything changed.
    */
   private boolean savePasswordInitiallyOn;
   private UIController controller;
   private ListScreen domainPicker;
   /**
    * Committed domain suffix, used with userName to detect an edited address; domainSuffix is the
    * suffix currently in use.
    */
   private String savedDomainSuffix;
   private String password;
   private ListScreen form;
   /**
    * Field that failed validation; the next show() focuses it and clears it.
    */
   private FormItem errorItem;
   private LinkField hintField;
   private String domainSuffix;
   private String profileAlias;
   private String headerExtra;
   /**
    * Set after a save so the next show() resets the password field flags once.
    */
   private boolean pendingRefresh;
   private String headerHost;
   /**
    * True when the domain list ends with the localized "other" entry that onCommand treats as
    * typing your own domain.
    */
   private boolean hasOtherDomainEntry;
   private String headerUser;
   /**
    * Command, widget and screen of the last handleSubmit call, kept so resume(true) can replay it.
    */
   private Object[] pendingArgs;
   /**
    * Set when the user picks the "other" entry; show() then skips the picker and handleSubmit
    * passes it to supportsOtherDomains.
    */
   private boolean ownDomainTyped;
   private String userName;
   private LinkField forgotPasswordLink;

   /**
    * Delegates as type 1 with an empty account name and own address. The image, alias,
    * secondaryFlag, extras and optionFlag arguments are not used, and extras is replaced by null.
    */
   public AccountSetupScreen(int providerId, Image image, String userName, String password,
         String alias, String domainSuffix, boolean savePassword, boolean fromSaved, boolean showWarn,
         boolean secondaryFlag, int index, Object payload, Object[] extras,
         UIController controller, boolean askConfirmation, boolean optionFlag) {
      this((short) 1, providerId, "", userName, password, domainSuffix, "", savePassword, fromSaved,
            showWarn, index, payload, (Object[]) null, controller, askConfirmation);
   }

   /**
    * Delegates as type 0. fromSaved and showWarn are passed as false, so readOnly and locked are
    * always false on an account form.
    */
   public AccountSetupScreen(int providerId, Image image, String accountName, String userName,
         String password, String alias, String domainSuffix, String ownAddress, boolean savePassword,
         boolean fromSaved, boolean showWarn, boolean secondaryFlag, int index,
         Object payload, Object[] extras, UIController controller, boolean askConfirmation,
         boolean optionFlag) {
      this((short) 0, providerId, accountName, userName, password, domainSuffix, ownAddress, savePassword,
            false, false, index, payload, (Object[]) null, controller, askConfirmation);
   }

   /**
    * Shared constructor. type 1 sets up a new-entry form with an editable address and an attach
    * button. type 0 sets up an account form with account name and own address fields and
    * read-only user name links.
    */
   private AccountSetupScreen(short type, int providerId, String accountName,
         String userName, String password, String domainSuffix, String ownAddress,
         boolean savePassword, boolean fromSaved, boolean showWarn, int index,
         Object payload, Object[] extras, UIController controller, boolean askConfirmation) {
      this.controller = controller;
      this.payload = payload;
      this.mode = type;
      this.accountIndex = index;
      this.providerId = providerId;
      this.readOnly = fromSaved;
      this.locked = showWarn;
      this.domainSuffix = domainSuffix;
      this.profileAlias = null;
      this.headerUser = null;
      this.headerHost = null;
      this.headerExtra = null;
      // Registers the provider as the fallback before any AccountConfig lookups below run.
      AccountConfig.setFallbackProviderId(this.providerId);
      // Provider 27 preloads alias and header fields from record slots 27, 28 and 1. An index of
      // -1 is replaced locally by the selected account, while accountIndex keeps the value that
      // was passed.
      if (providerId == 27) {
         if (index == -1) {
            index = AccountConfig.getSelectedAccountIndex();
         }

         String[] record;
         if ((record = AccountConfig.getAccountRecord(index)) != null) {
            this.profileAlias = record[27];
            this.headerUser = record[28];
            this.headerHost = record[1];
         }
      }

      // Without confirmation the flag is preset, so handleSubmit never pauses for the warning
      // dialog.
      if (!askConfirmation) {
         this.savePasswordWarningShown = true;
      }

      // Unbranded providers get style 2 with the resolved provider name as title; all others get
      // style 0.
      if (AccountConfig.isProviderUnbranded(providerId)) {
         ListScreen.setDefaultStyle((short) 2);
         ListScreen.setDefaultTitleText(AccountConfig.resolveProviderName("" + providerId, index));
      } else {
         ListScreen.setDefaultStyle((short) 0);
      }

      String[] providerRecord;
      // Slots 10 and 11 of the provider record give the maximum lengths; a non-numeric value
      // throws NumberFormatException, and a null record leaves both at 0.
      if ((providerRecord = AccountConfig.getProviderRecordCopy(this.providerId)) != null) {
         this.userNameMaxLength = Integer
               .parseInt(providerRecord[10]);
         this.passwordMaxLength = Integer
               .parseInt(providerRecord[11]);
      }

      this.form = new ListScreen(this);
      this.form.setScrollIndicatorMode((short) ListScreen.defaultScrollIndicatorMode);
      if (AccountConfig.isProviderUnbranded(providerId)) {
         ListScreen.setDefaultStyle((short) 2);
      } else {
         ListScreen.setDefaultStyle((short) 0);
      }


      this.form.syncColors();
      this.form.setTitleVisible(false);

      this.okCommand = this.form.addLabeledCommand(Localizer.getString(225));
      // Mode 1 gets a sign-in submit command; mode 0 gets a profile command plus a submit command
      // with its own label.
      if (this.mode == 1) {
         this.submitCommand = this.form.addLabeledCommand(Localizer.lookupShorts(Localizer.signInLabelIds));
      } else {
         String label = Localizer.getString(174);
         this.profileCommand = this.form.addCommand(this.form.addTypedCommand(label));
         label = Localizer.getString(236);
         this.submitCommand = this.form.addLabeledCommand(label);
      }

      if (AccountConfig.isProviderUnbranded(providerId)) {
         ListScreen.setDefaultStyle((short) 2);
      }

      this.backCommand = this.form.addLabeledCommand(Localizer.getString(214));
      this.form.addCommand(this.backCommand);
      // Null or empty user name and suffix are stored as "", so the string building and equals
      // calls in handleSubmit never see null.
      if (!MailTextUtils.isNullOrEmpty(userName)) {
         this.userName = userName;
      } else {
         this.userName = "";
      }

      if (!MailTextUtils.isNullOrEmpty(domainSuffix)) {
         this.savedDomainSuffix = domainSuffix;
      } else {
         this.savedDomainSuffix = "";
      }

      boolean userNameEditable;
      int flags;
      // The user name can be edited only on a mode 1 form that was not opened from saved data.
      // Otherwise the address (userName + savedDomainSuffix) is split into link lines, each
      // rebuilt as a link in the link color; only mode 0 adds those links to the form.
      if (this.mode != 0 && !this.readOnly) {
         userNameEditable = true;
         flags = 1;
      } else {
         userNameEditable = false;
         flags = 33554433;
         StringBuffer text = new StringBuffer();
         text.append(this.userName).append(this.savedDomainSuffix);
         this.userNameLines = FormItem.createLinks(this.form, text.toString(),
               false, true, ListScreen.textColor, true,
               0, false);
         this.userNameLabel = FormItem.createLink(this.form, Localizer.lookupShorts(Localizer.userIdLabelIds),
               false, true);
         this.userNameLinks = new LinkField[this.userNameLines.length];

         for (int i = 0; i < this.userNameLines.length; ++i) {
            this.userNameLinks[i] = FormItem.createLinkStyled(this.form,
                  ((LinkField) this.userNameLines[i]).getLabel(), false, true,
                  ListScreen.linkColor, false, false);
         }
      }

      // Created in both modes, because getFullAddress and handleSubmit read it even when mode 0
      // shows links instead.
      this.userNameField = FormItem.createField(this.form, Localizer.lookupShorts(Localizer.userIdLabelIds),
            this.userName, flags, this.userNameMaxLength, userNameEditable);
      if (!MailTextUtils.isNullOrEmpty(this.domainSuffix)) {
         this.userNameField.setSuffixHint(this.domainSuffix);
      }

      if (!MailTextUtils.isNullOrEmpty(password)) {
         this.password = password;
      } else {
         this.password = "";
      }

      // Password flags start at 65536 and add 524288 unless provider field 13 is "1"; a type 0
      // form always sets 524288. show() clears it again after a save.
      flags = 65536;
      if (!"1".equals(AccountConfig.getProviderField(providerId, (short) 13))) {
         flags |= 524288;
      }

      this.passwordHint = "";
      this.passwordField = FormItem.createField(this.form, Localizer.getString(129), this.passwordHint,
            this.password, flags, this.passwordMaxLength);
      if (type != 1) {
         this.passwordField.setFlag(524288, true);
      }

      // Only mode 1 has the sign-in button, and only type 1 adds it to the form, which is the same
      // condition.
      if (this.mode == 1) {
         this.signInButton = FormItem.createCommandItem(this.form, this, this.submitCommand,
               1050880, Localizer.lookupShorts(Localizer.signInLabelIds), 1, true);
      }

      if (this.mode == 0) {
         this.accountNameField = FormItem.createField(this.form,
               Localizer.getString(127),
               MailTextUtils.isNullOrEmpty(accountName) ? ""
                     : accountName, 0, this.userNameMaxLength);
         this.ownAddressField = FormItem.createField(this.form, Localizer.getString(130), MailTextUtils
               .isNullOrEmpty(ownAddress) ? "" : ownAddress, 2, this.userNameMaxLength);
      }

      String[] labelArray = {Localizer.lookupShorts(Localizer.savePasswordLabelIds)};
      AccountConfig.getProviderField(providerId, (short) 7);
      int choiceType = 2;
      int[] styles = new int[]{1117248, 1117249};
      this.savePasswordBox = FormItem.createChoiceGroup(this.form, (String) null, choiceType, labelArray, styles);
      // The auto sign-in box exists only when provider field 30 is "1"; every later use checks it
      // for null.
      String autoSignInConfigurable = AccountConfig.getProviderField(providerId, (short) 30);
      if (autoSignInConfigurable.equals("1")) {
         labelArray = new String[]{Localizer.lookupShorts(Localizer.autoSignInLabelIds)};
         this.autoSignInBox = FormItem.createChoiceGroup(this.form, (String) null, choiceType, labelArray, styles);
      }

      // The order of addItem calls sets the on-screen order: user name, account name, hint,
      // password, forgot-password link, sign-in button, the two choice boxes, and the footer last.
      if (this.mode == 1) {
         this.form.addItem(this.userNameField);
      } else {
         this.form.addItem(this.userNameLabel);

         for (int i = 0; i < this.userNameLinks.length; ++i) {
            this.form.addItem(this.userNameLinks[i]);
         }
      }

      if (this.mode == 0) {
         this.form.addItem(this.accountNameField);
      }

      // The hint line uses the default face and style at size 8, and only for providers 27 and 32
      // on a type 1 form.
      if ((providerId == 27 || providerId == 32) && type == 1) {
         this.hintField = FormItem.createLinkWithFont(this.form, Localizer.getString(271), false, true,
               23, Font.getFont(ListScreen.defaultFont.getFace(), ListScreen.defaultFont.getStyle(),
                     8));
         this.form.addItem(this.hintField);
      }

      this.form.addItem(this.passwordField);

      this.forgotPasswordLink = FormItem.createLink(this.form, Localizer.getString(1), false, true);
      this.form.addItem(this.forgotPasswordLink);

      if (type == 1) {
         this.form.addItem(this.signInButton);
      }

      if (this.savePasswordBox != null) {
         this.form.addItem(this.savePasswordBox);
      }

      // Initial auto sign-in state: mode 0 reads the account setting, a fresh mode 1 form uses the
      // provider default, and a form opened from saved data reads account field 35, where "1"
      // means on.
      if (this.autoSignInBox != null) {
         boolean autoSignInOn = false;
         if (this.mode == 0) {
            autoSignInOn = AccountConfig.isAutoSignInEnabled(index);
         } else if (!fromSaved) {
            autoSignInOn = AccountConfig.isAutoSignInDefaultEnabled(providerId);
         } else {
            autoSignInOn = AccountConfig.getAccountField(index, 35).equals("1");
         }

         this.form.addItem(this.autoSignInBox);
         this.autoSignInBox.setChoiceSelected(0, autoSignInOn);
      }

      this.savePasswordInitiallyOn = savePassword;
      if (this.savePasswordBox != null) {
         this.savePasswordBox.setChoiceSelected(0, this.savePasswordInitiallyOn);
         // On a type 1 form where save password is already on, the user is counted as already
         // warned.
         if (type == 1 && this.savePasswordInitiallyOn) {
            this.savePasswordWarningShown = true;
         }
      }

      // Focus starts on account name in mode 0, then on the editable user name, and otherwise on
      // the password.
      if (this.mode == 0) {
         this.form.setActiveItem(this.accountNameField);
      } else if (userNameEditable) {
         this.form.setActiveItem(this.userNameField);
      } else {
         this.form.setActiveItem(this.passwordField);
      }

      // Footer row at the end of the form; getCommands gives it the submit command too.
      this.footer = CycleOption.create(this.form);
      this.form.addItem(this.footer);
   }

   public final void resume(boolean proceed) {
      // Parks the screen after a confirmation dialog. A true value replays the submit saved in
      // pendingArgs. It also sets resumed, so handleSubmit skips the rememberAndShow early return. A
      // false value only redisplays the form.
      this.resumed = proceed;
      if (proceed) {
         this.handleSubmit((Command) this.pendingArgs[0],
               (Widget) this.pendingArgs[1],
               (ListScreen) this.pendingArgs[2]);
      } else {
         this.show();
      }
   }

   /**
    * Builds the profile form used by onCommand: the user name with flags 33554433, the password
    * copied from the main field, a save-password box mirroring the main box, and an alias
    * defaulting to the user name. Field 13 is read for provider 27 here whatever providerId is.
    * Cancel and the default save command come back through onCommand.
    */
   public final void openEditForm() {
      this.profileForm = new ListScreen(this);
      this.profileForm.setScrollIndicatorMode((short) ListScreen.defaultScrollIndicatorMode);
      this.profileForm.setTitleVisible(false);
      this.profileForm.setShowIcons(false);
      this.profileForm.syncColors();


      this.profileUserNameField = FormItem.createField(this.profileForm, Localizer.lookupShorts(Localizer.userIdLabelIds),
            this.userName, 33554433, this.userNameMaxLength, false);
      this.profileAliasField = FormItem.createField(this.profileForm, Localizer.getString(292), MailTextUtils
            .isNullOrEmpty(this.profileAlias) ? this.userName
                  : this.profileAlias, 0, this.userNameMaxLength);
      int flags = 65536;
      if (!"1".equals(AccountConfig.getProviderField(27, (short) 13))) {
         flags |= 524288;
      }

      this.profilePasswordField = FormItem.createField(this.profileForm, Localizer.getString(129),
            this.passwordHint, this.passwordField.getInputText(),
            flags, this.passwordMaxLength);
      String[] labelArray = new String[]{Localizer.lookupShorts(Localizer.savePasswordLabelIds)};
      this.profileSavePasswordBox = FormItem.createChoiceGroup(this.profileForm, (String) null, 2, labelArray,
            new int[]{1117248, 1117249});
      this.profileForm.addItem(this.profileUserNameField);
      this.profileForm.addItem(this.profilePasswordField);
      this.profileForm.addItem(this.profileSavePasswordBox);
      this.profileForm.addItem(this.profileAliasField);

      this.saveCommand = new Command(Localizer.getString(225), Command.OK, 1);
      this.profileForm.addCommand(ListScreen.cmdCancel);
      this.profileForm.setDefaultCommand(this.saveCommand);
      this.profileSavePasswordBox.setChoiceSelected(0, this.savePasswordBox.isChoiceSelected(0));
      this.profileForm.setActiveItem(this.profileAliasField);
      this.controller.showBaseScreen(this.profileForm);
      this.profileForm.repaint();
   }

   public final void showEditForm() {
      // Redisplays the profile form, so openEditForm must have run first or profileForm is still
      // null.
      DisplayManager.show(this.profileForm);
   }

   /**
    * These values travel to saveAccount. They are cleared when a find-service provider's address
    * changes, and when the profile form is cancelled.
    */
   public final void setHeaderInfo(String user, String host) {
      this.headerUser = user;
      this.headerHost = host;
   }

   public final void setProfileAlias(String alias) {
      this.profileAlias = alias;
   }

   public final String getFullAddress() {
      StringBuffer sb = new StringBuffer();
      sb.append(this.userNameField.getInputText());
      sb.append(MailTextUtils.isNullOrEmpty(this.domainSuffix) ? ""
            : this.domainSuffix);
      return sb.toString();
   }

   private void handleSubmit(Command command, Widget item, ListScreen screen) {
      // Stores the call first, so that resume(true) can repeat it after a dialog.
      this.pendingArgs = new Object[3];
      this.pendingArgs[0] = command;
      this.pendingArgs[1] = item;
      this.pendingArgs[2] = screen;
      String[] record = null;
      String suffix;
      // For a stored account the committed user name, decrypted password and suffix are reloaded
      // from record slots 5 and 17, so change detection is against stored data. record stays null
      // when accountIndex is -1, and every later record access checks accountIndex first.
      if (this.accountIndex != -1) {
         record = AccountConfig.getAccountRecord(this.accountIndex);
         this.userName = record[5];
         this.password = AccountConfig
               .decryptPassword(record);
         this.savedDomainSuffix = record[17];
      }

      boolean isNew = this.mode == 1
            && !this.readOnly;
      if (isNew) {
         if (!AccountConfig.isFindServiceUsed(this.providerId)) {
            String text;
            int pos;
            if (MailTextUtils.isNullOrEmpty(this.domainSuffix)) {
               if (!MailTextUtils
                     .isNullOrEmpty(text = this.userNameField.getInputText()
                           .trim())
                     && (pos = text.lastIndexOf(64)) != -1) {
                  if (AccountConfig.supportsOtherDomains(
                        this.providerId, this.ownDomainTyped)) {
                     this.domainSuffix = text.substring(pos,
                           text.length());
                     this.userNameField.setInputText(text.substring(0, pos));
                  } else {
                     this.userNameField.setInputText(text.substring(0, pos));
                  }
               }
            } else if (!AccountConfig.supportsOtherDomains(
                  this.providerId, this.ownDomainTyped)
                  && !MailTextUtils.isNullOrEmpty(text = this.userNameField
                        .getInputText().trim())
                  && (pos = text.indexOf(64)) != -1) {
               this.userNameField.setInputText(text.substring(0, pos));
            }
         }
      }

      // Committed address is userName + savedDomainSuffix. It matches getFullAddress only when
      // both the field and the suffix are unchanged, e.g. "jo"+"@x.org" against field "jo" and
      // suffix "@x.org".
      StringBuffer sb = new StringBuffer();
      sb.append(this.userName);
      if (MailTextUtils.isNullOrEmpty(this.savedDomainSuffix)) {
         suffix = "";
      } else {
         suffix = this.savedDomainSuffix;
      }

      sb.append(suffix);
      boolean userNameChanged = !this.getFullAddress().equals(sb.toString());
      String previousName = this.userName;
      boolean passwordChanged = !this.passwordField.getInputText().equals(this.password);
      // Runs for the submit command, and also for OK on the save-password warning, whose dialog
      // reference is dropped so the next warning builds a new one.
      if (command == this.submitCommand
            || screen == this.savePasswordWarningDialog && command == ListScreen.cmdOk) {
         boolean valid;
         String error = null;
         if (screen == this.savePasswordWarningDialog && command == ListScreen.cmdOk) {
            this.savePasswordWarningDialog = null;
         }

         valid = true;
         // Format checks apply only to trusted providers, and only when the field is not in
         // text-input mode. A later failing check overwrites error and errorItem, so the last
         // failure is the one reported.
         if (AccountConfig.isFindServiceUsed(this.providerId)
               && !this.userNameField.isReadOnly()) {
            String domain;
            boolean wellFormed = false;
            String address = this.userNameField.getInputText().trim();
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
               this.errorItem = this.userNameField;
               error = Localizer.getString(274);
            }

            if (MailTextUtils.isNullOrEmpty(this.passwordField.getInputText())) {
               valid = false;
               this.errorItem = this.passwordField;
               error = Localizer.getString(115);
            }
         }

         // Mode 1 always requires a user name, then a password. These run after the format checks,
         // so their message replaces an earlier one.
         if (this.mode != 0) {
            if (MailTextUtils.isNullOrEmpty(this.userNameField.getInputText())) {
               valid = false;
               this.errorItem = this.userNameField;
               error = Localizer.lookupShorts(Localizer.missingUserIdIds);
            } else if (MailTextUtils.isNullOrEmpty(this.passwordField.getInputText())) {
               valid = false;
               this.errorItem = this.passwordField;
               error = Localizer.getString(115);
            }
         }

         // Any error shows a message page through the controller; the failing field is focused the
         // next time show() runs.
         if (error != null) {
            this.controller.pushScreen(MailScreen.createListPage(
                  1114674, error,
                  this.controller, (Object[]) null));
            valid = false;
         }

         if (valid) {
            // The committed values take the entered ones before the save branches below run.
            this.userName = this.userNameField.getInputText();
            this.savedDomainSuffix = this.domainSuffix;
            this.password = this.passwordField.getInputText();
            // When a stored account's address changes, bit value 2 is cleared in record slot 14,
            // e.g. "7" becomes "5". For a primary account (slot 3 equal to 1) the save is then
            // left to rememberAndShow, and it happens on the replay when resume(true) sets
            // resumed.
            if (userNameChanged && this.accountIndex != -1) {
               int statusFlags = AccountConfig.parseIntOrDefault(record[14], 0) & ~2;
               AccountConfig.setAccountField(
                     this.accountIndex, 14, String.valueOf(statusFlags),
                     true);
               if (!MailTextUtils
                     .isNullOrEmpty(previousName)) {
                  boolean primary = 1 == Integer
                        .parseInt(record[3]);
                  if (primary && !this.resumed) {
                     int accountId = Integer.parseInt(record[0]);
                     this.controller.rememberAndShow(accountId, true);
                     return;
                  }
               }
            }

            if (AccountConfig.isFindServiceUsed(this.providerId)
                  && userNameChanged) {
               this.headerUser = null;
               this.headerHost = null;
            }

            // This branch covers mode 1 when the identity is unchanged, the secret is unchanged or
            // sending was off, and the send option still matches its initial state. It saves
            // without the account name or own address fields.
            if (this.mode != 0
                  && !userNameChanged
                  && (!passwordChanged || !this.savePasswordInitiallyOn)
                  && this.savePasswordInitiallyOn == (this.savePasswordBox != null ? this.savePasswordBox.isChoiceSelected(0) : false)) {
               // When the option is on and provider field 7 is "1", the save pauses once for the
               // send dialog. optionWarningShown is set first, so the next pass saves instead of asking
               // again.
               if (this.savePasswordWarningShown || !this.savePasswordBox.isChoiceSelected(0)
                     || !"1".equals(AccountConfig.getProviderField(
                           this.providerId, (short) 7))) {
                  String address = MailTextUtils.stripSpaces(' ',
                        this.userNameField.getInputText());
                  boolean optionChecked;
                  if (this.savePasswordBox == null) {
                     optionChecked = false;
                  } else {
                     optionChecked = this.savePasswordBox.isChoiceSelected(0);
                  }

                  boolean autoSignIn;
                  if (this.autoSignInBox == null) {
                     autoSignIn = AccountConfig.isAutoSignInDefaultEnabled(this.providerId);
                  } else {
                     autoSignIn = this.autoSignInBox.isChoiceSelected(0);
                  }

                  // Mode 1 save: account name and own address are passed as null. When there is no confirm
                  // checkbox, the provider's SSL requirement is used instead.
                  this.controller.saveAccount(this.accountIndex, (String) null,
                        (String) null, address, this.domainSuffix,
                        this.passwordField.getInputText(),
                        optionChecked, this.payload,
                        this.providerId, true, true, this.profileAlias, this.headerUser, this.headerHost,
                        autoSignIn);
                  // The next show() resets the password field once, and resumed is cleared so a
                  // later primary change hands off again.
                  this.pendingRefresh = true;
                  this.resumed = false;
               } else {
                  // The warning's OK returns through onCommand to handleSubmit, which now sees the
                  // flag set and saves.
                  this.savePasswordWarningShown = true;
                  this.savePasswordWarningDialog = MailScreen.createListPage(
                        1114674,
                        Localizer.lookupShorts(Localizer.savePasswordWarningIds),
                        this, (Object[]) null);
                  DisplayManager.show(this.savePasswordWarningDialog);
               }
            } else if (!this.savePasswordWarningShown
                  && this.savePasswordBox.isChoiceSelected(0)
                  && "1".equals(AccountConfig.getProviderField(
                        this.providerId, (short) 7))) {
               this.savePasswordWarningShown = true;
               this.savePasswordWarningDialog = MailScreen.createListPage(
                     1114674,
                     Localizer.lookupShorts(Localizer.savePasswordWarningIds), this,
                     (Object[]) null);
               DisplayManager.show(this.savePasswordWarningDialog);
            } else if (this.mode == 0
                  && AccountConfig.isAccountNameInUse(
                        this.accountNameField.getInputText(),
                        this.providerId, this.accountIndex)) {
               this.nameInUseDialog = MailScreen.createListPage(
                     1114674,
                     Localizer.getString(91),
                     this, (Object[]) null);
               DisplayManager.show(this.nameInUseDialog);
            } else {
               String address = MailTextUtils.stripSpaces(' ',
                     this.userNameField.getInputText());
               String accountName = this.mode == 0 ? this.accountNameField
                     .getInputText() : null;
               String ownAddress = this.mode == 0 ? this.ownAddressField
                     .getInputText() : null;
               boolean optionChecked;
               if (this.savePasswordBox == null) {
                  optionChecked = false;
               } else {
                  optionChecked = this.savePasswordBox.isChoiceSelected(0);
               }

               boolean autoSignIn;
               if (this.autoSignInBox == null) {
                  autoSignIn = AccountConfig
                        .isAutoSignInDefaultEnabled(this.providerId);
               } else {
                  autoSignIn = this.autoSignInBox.isChoiceSelected(0);
               }

               this.controller.saveAccount(this.accountIndex,
                     accountName, ownAddress, address,
                     this.domainSuffix, this.passwordField
                           .getInputText(),
                     optionChecked, this.payload,
                     this.providerId, true, true, this.profileAlias, this.headerUser, this.headerHost,
                     autoSignIn);
               this.pendingRefresh = true;
               this.resumed = false;
            }
         }
      } else if (command == this.backCommand) {
         // A form opened from saved data with showWarn set goes back to the message list instead.
         if (this.readOnly && this.locked) {
            AppController.instance.sendRequest(
                  AppController.buildMessageListRequest((String) null));
            return;
         }

         // While a domain picker exists, back on the form reopens the picker rather than leaving.
         if (this.domainPicker != null && screen == this.form) {
            UIController.uiController.pushScreen(this.domainPicker);
            return;
         }

         // Leaving the form clears the busy state and sets flag 33554432 on both fields before
         // asking for the account list.
         this.controller.mailClient.setBusy(false);
         this.userNameField.setFlag(33554432, true);
         this.passwordField.setFlag(33554432, true);
         this.form.repaint();
         AppController.instance.sendRequest(AppController.buildAccountListRequest());
      } else if (command == this.profileCommand) {
         AppController.instance.sendRequest(AppController.buildSetupEditRequest());
      } else if (command == this.okCommand) {
         // OK only yields the thread and moves focus to the next item.
         Thread.yield();
         this.form.moveFocusDown(true);
      }

   }

   public final void show() {
      // The picker appears only for providers 1, 4, 7, 8, 31 and 28, with no suffix chosen and no
      // "other" entry picked; providers 1 and 8 also need an empty user name. Otherwise the form
      // itself is shown.
      if ((
            this.providerId == 1 && MailTextUtils.isNullOrEmpty(this.userNameField.getInputText())
            || this.providerId == 4
            || this.providerId == 7
            || this.providerId == 8 && MailTextUtils.isNullOrEmpty(this.userNameField.getInputText())
            || this.providerId == 31
            || this.providerId == 28) &&
            MailTextUtils.isNullOrEmpty(this.domainSuffix) && !this.ownDomainTyped) {
         String selected = "";
         // Preselects the stored suffix from account field 17, the slot handleSubmit loads into
         // savedDomainSuffix.
         if (this.accountIndex != -1) {
            selected = AccountConfig.getAccountField(
                  this.accountIndex,
                  17);
         }

         String[] domains = null;
         if (this.providerId == 4) {
            // Adds one extra entry with the same localized label that commandAction treats as
            // "type your own domain". hasOtherDomainEntry records that this entry exists.
            domains = new String[AccountConfig.sbcglobalDomains.length + 1];
            System.arraycopy(AccountConfig.sbcglobalDomains, 0, domains, 0,
                  AccountConfig.sbcglobalDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.hasOtherDomainEntry = true;
         } else if (this.providerId == 7) {
            domains = new String[AccountConfig.rogersDomains.length];
            System.arraycopy(AccountConfig.rogersDomains, 0, domains, 0,
                  AccountConfig.rogersDomains.length);
            this.hasOtherDomainEntry = false;
         } else if (this.providerId == 1) {
            domains = new String[AccountConfig.hotmailDomains.length + 1];
            System.arraycopy(AccountConfig.hotmailDomains, 0, domains, 0,
                  AccountConfig.hotmailDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.hasOtherDomainEntry = true;
         } else if (this.providerId == 8) {
            domains = new String[AccountConfig.gmailDomains.length + 1];
            System.arraycopy(AccountConfig.gmailDomains, 0, domains, 0,
                  AccountConfig.gmailDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.hasOtherDomainEntry = true;
         } else if (this.providerId == 31) {
            domains = new String[AccountConfig.googlemailDomains.length + 1];
            System.arraycopy(AccountConfig.googlemailDomains, 0,
                  domains, 0,
                  AccountConfig.googlemailDomains.length);
            domains[domains.length - 1] = Localizer
                  .getString(204);
            this.hasOtherDomainEntry = true;
         } else if (this.providerId == 28) {
            domains = new String[AccountConfig.videotronDomains.length];
            System.arraycopy(AccountConfig.videotronDomains, 0, domains,
                  0, AccountConfig.videotronDomains.length);
            this.hasOtherDomainEntry = false;
         } else {
            domains = AccountConfig.hotmailDomains;
         }

         this.domainPicker = MailScreen
               .createChoiceForm(Localizer.getString(159),
                     domains, selected, this);
         UIController.uiController.pushScreen(this.domainPicker);
      } else {
         // Moves focus to the field that failed the last validation, once.
         if (this.form != null && this.errorItem != null) {
            this.form.setActiveItem(this.errorItem);
            this.errorItem = null;
         }

         // After a save the password field gets flag 33554432 set, 524288 cleared, its key timer
         // reset, then 33554432 cleared again, in that order.
         if (this.pendingRefresh) {
            this.pendingRefresh = false;
            this.passwordField.setFlag(33554432, true);
            this.passwordField.setFlag(524288, false);
            this.passwordField.resetKeyTimer();
            this.passwordField.setFlag(33554432, false);
         }

         DisplayManager.show(this.form);
      }
   }

   public final void onCommand(Command command, Widget item, ListScreen screen) {
      // The profile-form branch does not return, so the same command also goes on to the checks
      // below.
      if (screen == this.profileForm) {
         if (command == ListScreen.cmdCancel) {
            this.profileAlias = null;
            this.headerUser = null;
            this.headerHost = null;
            this.controller.showAccountForm();
         } else if (command == this.saveCommand) {
            String enteredPassword;
            // An empty password keeps the profile form open, with focus on the password field and
            // an error page shown.
            if (MailTextUtils
                  .isNullOrEmpty(enteredPassword = this.profilePasswordField.getInputText())) {
               this.profileForm.setActiveItem(this.profilePasswordField);
               this.controller.pushScreen(MailScreen.createListPage(
                     1114674,
                     Localizer.getString(115),
                     this.controller, (Object[]) null));
               return;
            }

            DraftSyncer syncer = ((MailSyncScreen) this.controller.mailClient).currentClient();
            String userName = this.profileUserNameField.getInputText();
            String alias = this.profileAliasField.getInputText().trim();
            // An alias equal to the user name is stored as "", e.g. user "jo" with alias "jo"; the
            // syncer is told only when the alias actually changed.
            if (userName.equals(alias)) {
               alias = "";
            }

            if (!alias.equals(this.profileAlias)) {
               this.profileAlias = alias;
               syncer.setAlias(this.profileAlias);
               if (syncer.hidden) {
                  this.controller.wizard.setAddressText(
                        this.profileAlias);
               }
            }

            // A new password is copied to the main form field, mail client field 6 and the syncer,
            // so both forms and the sync layer agree.
            if (!enteredPassword.equals(this.passwordField.getInputText())) {
               this.passwordField.setInputText(enteredPassword);
               this.controller.mailClient.setField(6, enteredPassword);
               syncer.setPassword(enteredPassword, (String) null);
            }

            String value;
            boolean checked;
            // A changed save-password choice updates the main box and mail client field 7 as "1"
            // or "0".
            if ((checked = this.profileSavePasswordBox.isChoiceSelected(0)) != this.savePasswordBox
                  .isChoiceSelected(0)) {
               this.savePasswordBox.setChoiceSelected(0, checked);
               value = checked ? "1" : "0";
               this.controller.mailClient.setField(7, value);
            }

            // Exactly one follow-up runs. A hidden syncer commits the profile, a dirty one updates
            // the account, and otherwise the account signs in again under the status message.
            if (syncer.hidden) {
               this.controller.wizard.submit();
            } else if (syncer.dirty) {
               this.controller.mailClient.setTitle(this.profileUserNameField.getInputText());
            } else {
               value = Localizer.lookupShorts(Localizer.settingsSavedIds);
               this.controller.mailClient.verify(value, syncer.getStatus());
            }
         }
      }

      if (screen == this.domainPicker) {
         // Open takes the focused entry as the suffix. The "other" label gives an empty suffix
         // with ownDomainTyped set, so the next show() skips the picker and the user types the
         // full domain.
         if (command == ListScreen.cmdOpen) {
            this.userNameField.setSuffixHint(null);
            this.ownDomainTyped = false;
            this.domainSuffix = ((FormItem) screen.getFocusedItem()).getInputText();
            if (this.hasOtherDomainEntry
                  && !this.ownDomainTyped
                  && this.domainSuffix.equals(Localizer
                        .getString(204))) {
               this.domainSuffix = "";
               this.ownDomainTyped = true;
            }

            // Choosing a listed domain clears the typed user name and password and shows the
            // domain as the field's suffix hint.
            if (this.userNameField != null
                  && !MailTextUtils.isNullOrEmpty(this.domainSuffix)
                  && (this.providerId == 1
                        || this.providerId == 4
                        || this.providerId == 7
                        || this.providerId == 8
                        || this.providerId == 31
                        || this.providerId == 28)) {
               this.userNameField.setInputText("");
               this.passwordField.setInputText("");
               this.userNameField.setSuffixHint(this.domainSuffix);
            }

            this.controller.restoreState();
            this.show();
         } else if (command == ListScreen.cmdBack) {
            AppController.instance.sendRequest(AppController.buildAccountListRequest());
         }
      } else if (command != ListScreen.cmdOk || screen == this.savePasswordWarningDialog) {
         this.handleSubmit(command, item, screen);
      } else {
         if (screen == this.nameInUseDialog) {
            this.form.setActiveItem(this.accountNameField);
         }

         this.savePasswordWarningShown = true;
         this.show();
      }

   }

   public final Command[] getCommands(Widget widget, ListScreen screen) {
      // Each input item, the sign-in button and the footer offer the submit command; any other
      // widget gets an empty array. A null widget also matches when one of the compared items is
      // null, such as signInButton in mode 0.
      boolean offersSubmit = widget == this.userNameField
            || widget == this.accountNameField
            || widget == this.passwordField
            || widget == this.savePasswordBox
            || widget == this.autoSignInBox;
      offersSubmit = offersSubmit || widget == this.signInButton;
      offersSubmit = offersSubmit || widget == this.footer;
      return offersSubmit ? new Command[] { this.submitCommand }
            : new Command[0];
   }

   public final void onSelect(Widget widget) {
      // Turning on the send option warns when provider field 7 is "1". Folder 1 warns every time,
      // because optionWarningShown is never set for it.
      if (widget == this.savePasswordBox
            && (this.providerId == 1 || !this.savePasswordWarningShown)
            && this.savePasswordBox.isChoiceSelected(0)
            && "1".equals(AccountConfig.getProviderField(
                  this.providerId, (short) 7))) {
         if (this.providerId != 1) {
            this.savePasswordWarningShown = true;
         }

         DisplayManager.show(MailScreen.createListPage(
               1114674,
               Localizer.lookupShorts(Localizer.savePasswordWarningIds), this,
               (Object[]) null));
      }

      // Unchecking save password also unchecks auto sign-in.
      if (widget == this.savePasswordBox && !this.savePasswordBox.isChoiceSelected(0)
            && this.autoSignInBox != null) {
         this.autoSignInBox.setChoiceSelected(0, false);
      }

      // Checking auto sign-in forces save password on and shows a notice page; this notice does
      // not go through the provider field 7 check.
      if (widget == this.autoSignInBox && this.autoSignInBox.isChoiceSelected(0)) {
         this.savePasswordBox.setChoiceSelected(0, true);
         DisplayManager.show(MailScreen.createListPage(
               1114674,
               Localizer.lookupShorts(Localizer.autoSignInNoticeIds), this,
               (Object[]) null));
      }

   }

   /**
    * Always reports the screen as inactive.
    */
   public final boolean isActive() {
      return false;
   }
}
