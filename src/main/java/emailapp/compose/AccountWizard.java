package emailapp.compose;

import javax.microedition.lcdui.Command;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.AccountConfig;
import emailapp.ui.DisplayManager;
import emailapp.ui.FormItem;
import emailapp.ui.ItemCallback;
import emailapp.ui.LinkField;
import emailapp.ui.ListScreen;
import emailapp.ui.Widget;
import emailapp.util.MailTextUtils;

/**
 * Wizard that collects the account, incoming server and outgoing server
 * settings.
 */
public final class AccountWizard implements ItemCallback {

    // Tracks the current set up step. 0 == account form, 1 == incoming
    // settings form, 2 == outgoing settings form.
    private int step;

    // Wizard step indices.
    private static final int stepAccount;
    private static final int stepIncoming;
    private static final int stepOutgoing;
    private static final int stepCount; // Total number of setup panels.

    // Indices into the settings array.
    private static final int fieldAddress;
    private static final int fieldProtocol;
    private static final int fieldIncomingHost;
    private static final int fieldIncomingPort;
    private static final int fieldIncomingSecurity;
    private static final int fieldOutgoingHost;
    private static final int fieldOutgoingPort;
    private static final int fieldOutgoingSecurity;
    private static final int fieldAuth;
    private static final int fieldCount; // Total number of settings.

    // Counter for the host types, also used to size the default host array.
    private static int protocolCounter;

    // Incoming protocol indices.
    private static final int protocolPop;
    private static final int protocolImap;
    private static final int protocolCount; // Total number of host types.

    // Security type indices.
    private static final int securityPlain;
    private static final int securitySsl;
    private static final int securityStartTls;
    private static final int securityCount; // Total number of port types.

    // Tracks the starting index to determine if the port should be updated.
    private int lastIncomingSecurityIndex;

    // This is used in Outgoing settings screen
    private int lastOutgoingSecurityIndex;

    // Maximum length of the address field.
    private int addressMaxLength;

    private UIController owner;

    private String emailAddress;
    private String domain;
    private String[] defaultHosts;

    // Values entered in the wizard, indexed by the field constants: address,
    // protocol index, incoming host, port and security index, outgoing host,
    // port and security index, and the authentication flag.
    private Object[] settings;

    // Widgets for the three forms.
    private FormItem addressField;
    private FormItem protocolChoice;
    private FormItem incomingHostField;
    private FormItem incomingPortField;
    private FormItem incomingSecurityChoice;
    private FormItem outgoingHostField;
    private FormItem outgoingPortField;
    private FormItem outgoingSecurityChoice;
    private FormItem authCheckBox;

    // Form of the current step.
    private ListScreen form;

    private static boolean initialized = false;
    private static Command okCommand;
    private static Command finishCommand;
    private static Command backCommand;

    private static String[] stepTitles;
    private static String[] protocolNames;
    private static int[] protocolCodes;

    private static String[] securityNames;
    private static int[] securityCodes;

    private static String[][] serverPorts;
    private static String[] smtpPorts;

    static {
        int counter = 0;

        // Wizard steps
        stepAccount = counter++;
        stepIncoming = counter++;
        stepOutgoing = counter++;
        stepCount = counter;

        // Each group restarts its counter at 0, so for example fieldAuth is 8 and fieldCount is 9.
        counter = 0;

        // Values stored in the fields array
        fieldAddress = counter++;
        fieldProtocol = counter++;
        fieldIncomingHost = counter++;
        fieldIncomingPort = counter++;
        fieldIncomingSecurity = counter++;
        fieldOutgoingHost = counter++;
        fieldOutgoingPort = counter++;
        fieldOutgoingSecurity = counter++;
        fieldAuth = counter++;
        fieldCount = counter;

        protocolCounter = 0;

        // Incoming protocols
        protocolPop = protocolCounter++;
        protocolImap = protocolCounter++;
        protocolCount = protocolCounter;

        counter = 0;

        // Security types
        securityPlain = counter++;
        securitySsl = counter++;
        securityStartTls = counter++;
        securityCount = counter;
    }

    /**
     * Clears the cached commands and labels so they are built again with the current locale, for
     * example after the language changes.
     */
    public static final void reset() {
        initialized = false;
        initResources();
    }

    /**
     * Builds the static commands, titles and port tables once; synchronized so the initialized
     * check and the build happen together.
     */
    private static final synchronized void initResources() {
        if (initialized) {
            return;
        }

        initialized = true;

        // Create menu commands.
        okCommand = new Command(Localizer.getString(225), Command.OK, 1);
        finishCommand = new Command(Localizer.getString(Localizer.finish), Command.OK, 1);
        backCommand = new Command(Localizer.getString(215), Command.BACK, 1);

        // Step titles.
        stepTitles = new String[stepCount];
        stepTitles[stepAccount] = Localizer.getString(288);
        stepTitles[stepIncoming] = Localizer.getString(289);
        stepTitles[stepOutgoing] = Localizer.getString(290);

        // Protocol for incoming mail.
        protocolNames = new String[protocolCount];
        protocolNames[protocolPop] = Localizer.getString(287);
        protocolNames[protocolImap] = Localizer.getString(286);

        protocolCodes = new int[protocolCount];
        protocolCodes[protocolPop] = 0;
        protocolCodes[protocolImap] = 1;

        // Step two/three security menu items.
        securityNames = new String[securityCount];
        securityNames[securityPlain] = Localizer.getString(280);
        securityNames[securitySsl] = Localizer.getString(281);
        securityNames[securityStartTls] = Localizer.getString(282);

        securityCodes = new int[securityCount];
        securityCodes[securityPlain] = 0;
        securityCodes[securitySsl] = 1;
        securityCodes[securityStartTls] = 2;

        // Default ports for encryption types on servers.
        if (serverPorts == null) {
            serverPorts = new String[protocolCount][];
            serverPorts[protocolPop] = new String[securityCount];
            serverPorts[protocolPop][securityPlain] = "110";
            serverPorts[protocolPop][securitySsl] = "995";
            serverPorts[protocolPop][securityStartTls] = "110";

            serverPorts[protocolImap] = new String[securityCount];
            serverPorts[protocolImap][securityPlain] = "143";
            serverPorts[protocolImap][securitySsl] = "993";
            serverPorts[protocolImap][securityStartTls] = "143";
            smtpPorts = new String[securityCount];
            smtpPorts[securityPlain] = "25";
            smtpPorts[securitySsl] = "465";
            smtpPorts[securityStartTls] = "25";
        }
    }

    public AccountWizard(String address, UIController owner) {
        initResources();
        this.owner = owner;

        // Read the address field length limit.
        addressMaxLength = Integer.parseInt(AccountConfig.getProviderField(
                27, (short) 10));

        restartWizard(address);
    }

    public final void restartWizard(String address) {

        // Save the account address and the base domain of the address.
        emailAddress = address;
        // With no "@", indexOf returns -1 and the whole address becomes the domain, so "bob" gives
        // hosts "pop.bob" and "smtp.bob".
        domain = address.substring(address.indexOf("@") + 1);

        // Make defaults for the host names.
        defaultHosts = new String[protocolCounter];
        defaultHosts[protocolPop] = "pop." + domain;
        defaultHosts[protocolImap] = "imap." + domain;

        // Initialize the data array.
        settings = new Object[fieldCount];
        settings[fieldAddress] = address;
        settings[fieldProtocol] = new Integer(protocolPop);
        settings[fieldIncomingHost] = defaultHosts[protocolPop];
        settings[fieldIncomingPort] = serverPorts[protocolPop][securityPlain];
        settings[fieldIncomingSecurity] = new Integer(securityPlain);
        settings[fieldOutgoingHost] = "smtp." + domain;
        settings[fieldOutgoingPort] = smtpPorts[securityPlain];
        settings[fieldOutgoingSecurity] = new Integer(securityPlain);
        settings[fieldAuth] = MailTextUtils.FALSE;

        // Show the appropriate step.
        showStep(stepAccount);
    }

    // Pull the values of the current form into the settings array.
    private void saveFormValues() {
        String newDomain;
        String currentDomain;
        int oldProtocol;
        int newProtocol;

        if (step == stepAccount) {

            // Recalculate hosts if the domain has changed.
            int index = addressField.getInputText().indexOf("@");
            // Only an address with "@" after the first character changes the domain; the host
            // fields are changed only if the domain is different.
            if (index > 0) {
                newDomain = addressField.getInputText().substring(index + 1);
                currentDomain = ((String) settings[fieldAddress]).substring(((String) settings[fieldAddress])
                        .indexOf("@") + 1);
                if (!newDomain.equals(currentDomain)) {
                    defaultHosts[protocolPop] = "pop." + newDomain;
                    defaultHosts[protocolImap] = "imap." + newDomain;

                    // Hosts the user typed on a later step are overwritten whenever the domain
                    // changes.
                    settings[fieldIncomingHost] = defaultHosts[((Integer) settings[fieldProtocol])
                            .intValue()];
                    settings[fieldOutgoingHost] = "smtp." + newDomain;
                    emailAddress = addressField.getInputText();
                }
            }

            // Save the address and protocol (pop=0, imap=1).
            // Also adjust host and port values if the protocol has changed.
            settings[fieldAddress] = addressField.getInputText();
            oldProtocol = ((Integer) settings[fieldProtocol]).intValue();
            newProtocol = protocolChoice.getSelectedIndex();
            if (oldProtocol != newProtocol) {
                settings[fieldProtocol] = new Integer(newProtocol);

                // The incoming host follows a protocol change only while it still matches the old
                // default, so a custom host is kept.
                if (defaultHosts[oldProtocol].equals(settings[fieldIncomingHost])) {
                    settings[fieldIncomingHost] = defaultHosts[newProtocol];
                }

                // Change port values if the current values match the defaults.
                int securityIndex = ((Integer) settings[fieldIncomingSecurity]).intValue();
                // For example POP plain 110 switching to IMAP gives 143, but a custom 2110 is left
                // as it is.
                if (serverPorts[oldProtocol][securityIndex].equals(settings[fieldIncomingPort])) {
                    settings[fieldIncomingPort] = serverPorts[newProtocol][securityIndex];
                }
            }
            // Update the message displayed with the new address.
            owner.setSetupProfileAlias(addressField.getInputText());
        } else if (step == stepIncoming) {
            settings[fieldIncomingHost] = incomingHostField.getInputText();
            settings[fieldIncomingPort] = incomingPortField.getInputText();
            settings[fieldIncomingSecurity] = new Integer(incomingSecurityChoice.getSelectedIndex());
        } else if (step == stepOutgoing) {
            settings[fieldOutgoingHost] = outgoingHostField.getInputText();
            settings[fieldOutgoingPort] = outgoingPortField.getInputText();
            settings[fieldOutgoingSecurity] = new Integer(outgoingSecurityChoice.getSelectedIndex());
            settings[fieldAuth] = (authCheckBox.getSelectedIndex() == 0) ? MailTextUtils.TRUE
                    : MailTextUtils.FALSE;
        }
    }

    // Build and show the form of the given step.
    private void showStep(final int index) {
        this.step = index;

        // The old form is removed from the display and closed before gc, so only one step's form
        // holds memory at a time.
        if (this.form != null) {
            DisplayManager.clearCurrent();
            this.form.resetCommands(false);
            this.form.unlinkItems();
        }

        this.form = null;
        System.gc();

        // With provider field 27 present, the step title goes in the shared title bar; otherwise
        // it is added as a label in the form.
        if (AccountConfig.isProviderUnbranded(27)) {
            ListScreen.setDefaultStyle((short) 2);
            ListScreen.setDefaultTitleText(stepTitles[this.step]);
        } else {
            ListScreen.setDefaultStyle((short) 0);
        }

        // Create the form for this step.
        this.form = new ListScreen(this);
        this.form.setScrollIndicatorMode((short) ListScreen.defaultScrollIndicatorMode);
        this.form.syncColors();
        this.form.setTitleVisible(false);
        this.form.setReserveIndicatorWidth(false);

        // Build a label.
        if (!AccountConfig.isProviderUnbranded(27)) {
            this.form.addItem(FormItem.createTextItem(this.form, stepTitles[this.step],
                    2));
        }

        Widget spacer;

        // Highlighted spacer.
        spacer = FormItem.createLink(this.form, "", false, true);
        spacer.setLineBreak(true);
        ((LinkField) spacer).setOffset(6);
        this.form.addItem(spacer);

        // Build the items of the first step ListScreen
        if (this.step == stepAccount) {
            Widget[] links = FormItem.createLinks(form, Localizer.getString(278), false, true,
                    ListScreen.textColor, true, 0, false);

            // The localized text is split into link items; the last piece labels the address field
            // and the rest are shown as plain text.
            for (int i = 0; i <= links.length - 1; i++) {

                if (i == (links.length - 1)) {
                    this.addressField = FormItem.createField(form, ((LinkField) links[i]).getLabel(),
                            (String) settings[fieldAddress], 0, this.addressMaxLength);
                } else {
                    form.addItem(FormItem.createLink(form, ((LinkField) links[i]).getLabel(), false,
                            true));
                }
            }

            this.protocolChoice = FormItem.createChoiceGroup(this.form, Localizer.getString(285),
                    1, protocolNames, new int[] { 1117250, 1117251 });

            // Select the saved protocol.
            this.protocolChoice.setChoiceSelected(((Integer) settings[fieldProtocol]).intValue(), true);

            // addressField is appended after protocolChoice is created but before it, so the
            // address comes first on the form.
            if (this.addressField != null) {
                this.form.addItem(this.addressField);
            }

            spacer = FormItem.createLink(this.form, "", false, true);
            spacer.setLineBreak(true);
            ((LinkField) spacer).setOffset(6);
            this.form.addItem(spacer);

            // Append spacer and components.
            this.form.addItem(FormItem.createVerticalSpace(this.form, 5, true));
            this.form.addItem(this.protocolChoice);

            // Focus the address field.
            this.form.focusItem(this.addressField);
            this.form.addCommand(okCommand);
        } else if (this.step == stepIncoming) {
            // Text fields for the step two ListScreen.
            this.incomingHostField = FormItem.createField(this.form, Localizer.getString(273),
                    (String) settings[fieldIncomingHost], 0, 128);

            this.incomingPortField = FormItem.createField(this.form, Localizer.getString(272),
                    (String) settings[fieldIncomingPort], 131072, 5);

            // security
            this.incomingSecurityChoice = FormItem.createChoiceGroup(this.form, null,
                    1, securityNames, new int[] { 1117250, 1117251 });
            this.lastIncomingSecurityIndex = ((Integer) settings[fieldIncomingSecurity]).intValue();
            this.incomingSecurityChoice.setChoiceSelected(this.lastIncomingSecurityIndex, true);

            this.form.addItem(incomingHostField);
            this.form.addItem(FormItem.createVerticalSpace(form, 5, true));
            this.form.addItem(incomingPortField);
            this.form.addItem(FormItem.createVerticalSpace(form, 5, true));
            this.form.addItem(incomingSecurityChoice);
            this.form.focusItem(incomingHostField);
            form.addCommand(okCommand);
        } else if (this.step == stepOutgoing) {

            // Text fields for the step three ListScreen.
            this.outgoingHostField = FormItem.createField(this.form, Localizer.getString(276),
                    (String) settings[fieldOutgoingHost], 0, 128);

            this.outgoingPortField = FormItem.createField(this.form, Localizer.getString(275),
                    (String) settings[fieldOutgoingPort], 131072, 5);

            // security
            int[] indices = new int[] { 1117250, 1117251 };
            this.outgoingSecurityChoice = FormItem.createChoiceGroup(this.form, null,
                    1, securityNames, indices);
            lastOutgoingSecurityIndex = ((Integer) settings[fieldOutgoingSecurity]).intValue();
            outgoingSecurityChoice.setChoiceSelected(lastOutgoingSecurityIndex, true);

            // Authentication
            indices = new int[] { 1117248, 1117249 };
            this.authCheckBox = FormItem.createChoiceGroup(this.form, null,
                    2, new String[] { Localizer.getString(279) }, indices);
            // settings[fieldAuth] must hold a Boolean, which MailTextUtils.FALSE and TRUE are
            // assumed to be by this cast.
            this.authCheckBox.setChoiceSelected(0, (
                    (Boolean) (settings[fieldAuth])).booleanValue());

            form.addItem(outgoingHostField);
            form.addItem(FormItem.createVerticalSpace(form, 5, true));
            form.addItem(outgoingPortField);
            this.form.addItem(FormItem.createVerticalSpace(form, 5, true));
            this.form.addItem(outgoingSecurityChoice);
            this.form.addItem(FormItem.createVerticalSpace(form, 5, true));
            this.form.addItem(authCheckBox);
            this.form.focusItem(outgoingHostField);
            // The last step offers Finish in place of OK, and onCommand accepts either one.
            this.form.addCommand(finishCommand);
        }

        this.form.setBackCommand(backCommand);
        showForm();
    }

    // Show the current form.
    public final void showForm() {
        // With a draft mailbox open, the form is handed to the app controller; otherwise action
        // 258 is run, leaving the wizard.
        if (this.owner.mailClient != null) {
            if (this.owner.mailClient.getCurrentEntry() != null) {
                AppController.instance.showBaseScreen(this.form);
                return;
            }
        }

        this.owner.setSetupHeaderInfo(null, null);
        this.owner.performAction((short) 258);
    }

    // Show the incoming settings step.
    public final void showIncoming() {
        showStep(stepIncoming);
    }

    // Run through all the commands for any of the three ListScreens.
    public final void onCommand(Command command, Widget item, ListScreen screen) {
        if (screen == this.form) {
            // Run through the first step ListScreen commands.
            if (this.step == stepAccount) {
                if (command == okCommand) {
                    // Selects the folder named by the typed address before the form values are
                    // saved.
                    this.owner.mailClient.getCurrentEntry().selectUser(addressField.getInputText());

                    saveFormValues();
                    showStep(stepIncoming);
                    return;
                }
                if (command == backCommand) {
                    owner.setSetupHeaderInfo(null, null);
                    this.owner.performAction((short) 258);
                    return;
                }
            } else if (this.step == stepIncoming) {

                if (command == okCommand) {
                    saveFormValues();

                    // Validate the host name.
                    String host = this.incomingHostField.getInputText().trim();
                    // isInvalidHost returns true for an invalid host, so this branch is the error
                    // path.
                    if (isInvalidHost(host)) {
                        this.form.focusItem(this.incomingHostField);
                        this.owner.pushScreen(MailScreen.createListPage(1114674,
                                Localizer.getString(270), owner, null));
                        return;
                    }

                    // Check if port value isn't empty.
                    String port = this.incomingPortField.getInputText().trim();
                    if (MailTextUtils.isNullOrEmpty(port)) {
                        this.form.focusItem(this.incomingPortField);
                        this.owner.pushScreen(MailScreen.createListPage(1114674,
                                Localizer.getString(269), owner, null));
                        return;
                    }

                    // No return here, but command cannot also equal backCommand, so the back check
                    // below is skipped.
                    showStep(stepOutgoing);
                }

                if (command == backCommand) {
                    saveFormValues();
                    showStep(stepAccount);
                    return;
                }
            } else if (this.step == stepOutgoing) {

                if (command == okCommand || command == finishCommand) {
                    saveFormValues();

                    // Validate the host name.
                    String host = this.outgoingHostField.getInputText().trim();
                    if (isInvalidHost(host)) {
                        this.form.focusItem(this.outgoingHostField);
                        this.owner.pushScreen(MailScreen.createListPage(1114674,
                                Localizer.getString(270), owner, null));
                        return;
                    }

                    // Check if port value isn't empty.
                    String port = this.outgoingPortField.getInputText().trim();
                    if (MailTextUtils.isNullOrEmpty(port)) {
                        this.form.focusItem(this.outgoingPortField);
                        this.owner.pushScreen(MailScreen.createListPage(1114674,
                                Localizer.getString(269), owner, null));
                        return;
                    }

                    submit();
                }

                if (command == backCommand) {
                    saveFormValues();
                    showStep(stepIncoming);
                    return;
                }
            }
        } else if (command == ListScreen.cmdOk) {
            saveFormValues();
            showStep(stepOutgoing);
        }
    }

    /**
     * Checks a host name and returns true if it is invalid. Host names like
     * mail.example.com are accepted, but not names without a dot or with a
     * dot at the start or end.
     * 
     * @param host
     *            The host we wish to validate
     * @return true if the host name is considered invalid
     */
    private static boolean isInvalidHost(String host) {

        // Only the first dot is checked: "a.b" passes, while "a", ".a" and "a." fail, but "a.b."
        // passes because its first dot is in the middle.
        if (MailTextUtils.isNullOrEmpty(host)) {
            return true;
        }

        int dot = host.indexOf(".");

        if (dot == -1) {
            return true;
        }

        if (dot != 0) {
            if (dot != (host.length() - 1)) {
                return false;
            }
        }

        return true;
    }

    public final void setAddressText(String address) {
        this.settings[fieldAddress] = address;
        this.addressField.setInputText(address);
    }

    // Pass the collected settings on to the account store.
    public final void submit() {
        // Pull out the protocol setting.
        int protocol = protocolCodes[this.protocolChoice.getSelectedIndex()];

        // Incoming server:port
        String incomingServer = this.incomingHostField.getInputText().trim() + ":"
                + this.incomingPortField.getInputText().trim();
        int incomingSecurity = securityCodes[this.incomingSecurityChoice.getSelectedIndex()];

        // 1 for POP, 0 otherwise.
        int popFlag = (protocol == 0) ? 1 : 0;

        // Outgoing server:port
        String outgoingHost = this.outgoingHostField.getInputText().trim();
        String outgoingServer = outgoingHost;
        // An empty outgoing host is sent without ":port".
        if (outgoingHost.length() > 0) {
            outgoingServer += ":" + this.outgoingPortField.getInputText().trim();
        }

        int outgoingSecurity = securityCodes[this.outgoingSecurityChoice.getSelectedIndex()];

        // authFlag is 1 when check box entry 0 (authentication) is selected.
        int authFlag = (this.authCheckBox.getSelectedIndex() == 0) ? 1 : 0;
        this.owner.mailClient.createCustomService(this.addressField.getInputText(), this.emailAddress, incomingServer,
                incomingSecurity, popFlag, outgoingServer, outgoingSecurity, authFlag, protocol);

    }

    public final void onSelect(Widget item) {
       
        int current;
        int protocol;
        if (item == this.incomingSecurityChoice) {
            // Compare the new security type with the previous one.
            current = this.incomingSecurityChoice.getSelectedIndex();
            // The incoming port table row is picked by the saved protocol index, which is also the
            // default-port row.
            protocol = ((Integer) settings[fieldProtocol]).intValue();
            String previousPort = serverPorts[protocol][this.lastIncomingSecurityIndex];

            // Update the port field if AND ONLY IF the user did not set a custom
            // value
            if ((this.lastIncomingSecurityIndex != current)
                    && previousPort.equals(this.incomingPortField.getInputText())) {

                // Switch to the default port of the new security type.
                this.incomingPortField.setInputText(serverPorts[protocol][current]);
                // lastIncomingSecurityIndex changes only when the port is replaced, so after a custom port,
                // later switches compare against the last default that was written.
                this.lastIncomingSecurityIndex = current;
            }
        } else if (item == this.outgoingSecurityChoice) {
            current = this.outgoingSecurityChoice.getSelectedIndex();
            String previousPort = smtpPorts[lastOutgoingSecurityIndex];

            // Update the port field if AND ONLY IF the user did not set a custom
            // value
            if ((this.lastOutgoingSecurityIndex != current)
                    && previousPort.equals(this.outgoingPortField.getInputText())) {
                // Switch to the default port of the new security type.
                this.outgoingPortField.setInputText(smtpPorts[current]);
                this.lastOutgoingSecurityIndex = current;
            }
        } else if (item == this.authCheckBox) {
            // If you uncheck the auth required box, a popup will show.
            if (!this.authCheckBox.isChoiceSelected(0)) {
                // Warn about security when turning off auth.
                // The popup uses this wizard as its callback, so its dismiss command reaches the
                // onCommand branch that goes back to the outgoing step.
                this.owner.pushScreen(MailScreen.createListPage(1114674, Localizer.getString(277),
                        this, null));
            }
        }

    }

    public final Command[] getCommands(final Widget item, final ListScreen screen) {
        return null;
    }

    public final boolean isActive() {
        return false;
    }

}
