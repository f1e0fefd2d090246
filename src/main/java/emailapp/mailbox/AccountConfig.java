/*
 * Keeps provider tables, global settings and account records as static state backed by MIDP record
 * stores. loadConfig parses providerRecords and providerUrls, then reads the settings and the
 * ACCT-n records from one KeyValueStore. It then keeps, upgrades or wipes the stores according to
 * the stored schema version. Accounts live in memory as 37-field String arrays and are written
 * back one record at a time, with field 6 encrypted under a key made from global slot 15 and the
 * username. Other methods look providers up by id, switch the UI theme, manage quick texts and
 * listeners, and supply MD5 and date helpers.
 */
package emailapp.mailbox;

import emailapp.boot.AccountListener;
import emailapp.lang.Localizer;
import emailapp.store.KeyValueStore;
import emailapp.ui.ListScreen;
import emailapp.util.MailTextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every member is static and starts unset. loadConfig must finish before any account, provider or
 * settings accessor runs, because most of them read accounts, providerSettings, globalSettings and
 * configStore directly.
 */
public final class AccountConfig {

    /**
     * Theme names indexed by provider type, not by provider id. applyProvider looks up
     * providerTypes[type] whenever the applied type changes, so a type must stay below 14, the
     * length of this array. initResources also hands the whole array to MailTextUtils.
     */
    public static final String[] providerTypes = {
        "AOL", "windows_live", "YMail", "generic", "SBCYahoo", 
        "AIM", "bellsouth", "rogers", "gmail", "ovi", "googlemail", "attmail", "videotron", "Verizon"
    };
    
    /**
     * This order fixes the order of providerSettings and of getUnbrandedProviders. The first entry's
     * provider id becomes the default provider.
     */
    private static String[] providerKeys = {
        "rogers", "YMail", "windows_live", "Gmail", "whitelabel"
    };
    
    /**
     * Provider id taken from column 8 of the first providerSettings row at the end of
     * loadProviderTables, and 0 before that. With the providerKeys shown, that row's record has 7
     * in its provider-id column, so the default is 7.
     */
    private static short defaultProvider;
    /**
     * Returned by getSelectedProviderId while no account exists.
     */
    private static int fallbackProviderId = -1;

    /**
     * Read directly by provider id in getDomainSuffix. The table has 32 entries, so ids outside 0
     * to 31 get "" there, just as the many empty slots inside the table do.
     */
    private static String[] domainSuffixes = {
        "", "", "", "", "",
        "", "@bellsouth.net", "", "", "@earthlink.net",
        "@comcast.net", "@netzero.com", "@mindspring.com", "@juno.com",
        "@adelphia.net", "@att.net", "@charter.net", "@cox.net", "@cs.com",
        "@mac.com", "@optonline.net", "@rr.com", "@sbcglobal.net",
        "@verizon.net", "@hotpop.com", "@telus.net", "@sympatico.ca",
        "", "", "", "@ovi.com", ""
    };
    
    public static final String[] hotmailDomains = {
        "@hotmail.com", "@msn.com", "@live.com", "@sympatico.ca"
    };
    
    public static final String[] gmailDomains = {"@gmail.com"};
    public static final String[] googlemailDomains = {"@googlemail.com"};
    
    public static final String[] sbcglobalDomains = {"@sbcglobal.net"};
    
    public static final String[] rogersDomains = { "@rogers.com", "@nl.rogers.com" };
    public static final String[] videotronDomains = {
        "@videotron.ca", "@videotron.qc.ca", "@vl.videotron.ca", "@biz.videotron.ca"
    };

    
    /**
     * Each entry describes one provider, split on ';' by loadProviderTables. In providerTable
     * coordinates, column 0 is "email" plus a providerKeys entry and is used as the lookup key.
     * Column 1 is the providerCodes key for the display name, column 2 is overwritten with this
     * build's URL at load, and column 9 is the provider id. All rows must have the same column
     * count, because findProviderRecord sizes its result from row 0.
     */
    private static final String[] providerRecords = {
        "emailYMail;PROVIDER_NAME_YAHOO;@NET_URL_0@;2;1;1;3;0;0;0;0;97;16;300;0;0;0;0;0;0;0;Yahoo;0;2;1;${net.0.interapp_id};${net.0.usesFindService};${net.0.disableFindServiceWarning};${net.0.disableGenericAccAdvisory};1;0;0;1;",
        "emailwindows_live;PROVIDER_NAME_HOTMAIL;@NET_URL_1@;1;2;1;2;0;1;1;0;64;16;300;0;0;0;0;0;0;0;Hotmail;0;1;1;${net.1.interapp_id};${net.1.usesFindService};${net.1.disableFindServiceWarning};${net.1.disableGenericAccAdvisory};2;0;1;0;",
        "email${net.2.set.name};${net.2.name};@NET_URL_2@;${net.2.brand};${net.2.prepopulate};${net.2.default.enable.notifications};${net.2.SelIconIndex};${net.2.isGeneric};${net.2.can.save.pwd};${net.2.providerID};${net.2.providerPortalUrl};${net.2.length.username};${net.2.length.password};${net.2.length.subject};${net.2.disable_enhanced_password};${net.2.default_signature_on_off};${net.2.display_unseen_messages};${net.2.display_sender_email_address};${net.2.copy_email_to_trash_before_delete};${net.2.uses_virtual_trash_mailbox};${net.2.uses_local_sent_mailbox};${net.2.external_service_name};0;${net.2.support.other.domains};${net.2.softkey_gradient_vertical};${net.2.interapp_id};${net.2.usesFindService};${net.2.disableFindServiceWarning};${net.2.disableGenericAccAdvisory};${net.2.terms.of.use.frequency};${net.2.terms.of.use.time};${net.2.auto.signin.user.configured};${net.2.auto.signin.default.enabled};",
        "email${net.3.set.name};${net.3.name};@NET_URL_3@;${net.3.brand};${net.3.prepopulate};${net.3.default.enable.notifications};${net.3.SelIconIndex};${net.3.isGeneric};${net.3.can.save.pwd};${net.3.providerID};${net.3.providerPortalUrl};${net.3.length.username};${net.3.length.password};${net.3.length.subject};${net.3.disable_enhanced_password};${net.3.default_signature_on_off};${net.3.display_unseen_messages};${net.3.display_sender_email_address};${net.3.copy_email_to_trash_before_delete};${net.3.uses_virtual_trash_mailbox};${net.3.uses_local_sent_mailbox};${net.3.external_service_name};0;${net.3.support.other.domains};${net.3.softkey_gradient_vertical};${net.3.interapp_id};${net.3.usesFindService};${net.3.disableFindServiceWarning};${net.3.disableGenericAccAdvisory};${net.3.terms.of.use.frequency};${net.3.terms.of.use.time};${net.3.auto.signin.user.configured};${net.3.auto.signin.default.enabled};",
        "email${net.4.set.name};${net.4.name};@NET_URL_4@;${net.4.brand};${net.4.prepopulate};${net.4.default.enable.notifications};${net.4.SelIconIndex};${net.4.isGeneric};${net.4.can.save.pwd};${net.4.providerID};${net.4.providerPortalUrl};${net.4.length.username};${net.4.length.password};${net.4.length.subject};${net.4.disable_enhanced_password};${net.4.default_signature_on_off};${net.4.display_unseen_messages};${net.4.display_sender_email_address};${net.4.copy_email_to_trash_before_delete};${net.4.uses_virtual_trash_mailbox};${net.4.uses_local_sent_mailbox};${net.4.external_service_name};0;${net.4.support.other.domains};${net.4.softkey_gradient_vertical};${net.4.interapp_id};${net.4.usesFindService};${net.4.disableFindServiceWarning};${net.4.disableGenericAccAdvisory};${net.4.terms.of.use.frequency};${net.4.terms.of.use.time};${net.4.auto.signin.user.configured};${net.4.auto.signin.default.enabled};",
        "emailwhitelabel;PROVIDER_NAME_WHITELABEL;@NET_URL_6@;3;8;0;0;1;1;27;0;97;16;300;0;0;0;0;0;0;0;POP3;0;2;1;${net.6.interapp_id};1;1;${net.6.disableGenericAccAdvisory};0;0;0;1;",
        "emailGmail;PROVIDER_NAME_GMAIL;@NET_URL_7@;8;9;0;0;0;1;8;0;97;16;300;0;0;0;0;0;0;0;gmail;0;1;1;${net.7.interapp_id};${net.7.usesFindService};${net.7.disableFindServiceWarning};${net.7.disableGenericAccAdvisory};0;0;0;1;",
        "emailrogers;PROVIDER_NAME_ROGERS;@NET_URL_8@;7;1;1;0;0;0;7;0;97;16;300;0;0;0;0;0;0;0;rogerscom;0;0;1;${net.8.interapp_id};${net.8.usesFindService};${net.8.disableFindServiceWarning};${net.8.disableGenericAccAdvisory};0;0;0;1;",
        "email${net.9.set.name};${net.9.name};@NET_URL_9@;${net.9.brand};${net.9.prepopulate};${net.9.default.enable.notifications};${net.9.SelIconIndex};${net.9.isGeneric};${net.9.can.save.pwd};${net.9.providerID};${net.9.providerPortalUrl};${net.9.length.username};${net.9.length.password};${net.9.length.subject};${net.9.disable_enhanced_password};${net.9.default_signature_on_off};${net.9.display_unseen_messages};${net.9.display_sender_email_address};${net.9.copy_email_to_trash_before_delete};${net.9.uses_virtual_trash_mailbox};${net.9.uses_local_sent_mailbox};${net.9.external_service_name};1;${net.9.support.other.domains};${net.9.softkey_gradient_vertical};${net.9.interapp_id};${net.9.usesFindService};${net.9.disableFindServiceWarning};${net.9.disableGenericAccAdvisory};${net.9.terms.of.use.frequency};${net.9.terms.of.use.time};${net.9.auto.signin.user.configured};${net.9.auto.signin.default.enabled};",
        "email${net.10.set.name};${net.10.name};@NET_URL_10@;${net.10.brand};${net.10.prepopulate};${net.10.default.enable.notifications};${net.10.SelIconIndex};${net.10.isGeneric};${net.10.can.save.pwd};${net.10.providerID};${net.10.providerPortalUrl};${net.10.length.username};${net.10.length.password};${net.10.length.subject};${net.10.disable_enhanced_password};${net.10.default_signature_on_off};${net.10.display_unseen_messages};${net.10.display_sender_email_address};${net.10.copy_email_to_trash_before_delete};${net.10.uses_virtual_trash_mailbox};${net.10.uses_local_sent_mailbox};${net.10.external_service_name};1;${net.10.support.other.domains};${net.10.softkey_gradient_vertical};${net.10.interapp_id};${net.10.usesFindService};${net.10.disableFindServiceWarning};${net.10.disableGenericAccAdvisory};${net.10.terms.of.use.frequency};${net.10.terms.of.use.time};${net.10.auto.signin.user.configured};${net.10.auto.signin.default.enabled};",
        "email${net.11.set.name};${net.11.name};@NET_URL_11@;${net.11.brand};${net.11.prepopulate};${net.11.default.enable.notifications};${net.11.SelIconIndex};${net.11.isGeneric};${net.11.can.save.pwd};${net.11.providerID};${net.11.providerPortalUrl};${net.11.length.username};${net.11.length.password};${net.11.length.subject};${net.11.disable_enhanced_password};${net.11.default_signature_on_off};${net.11.display_unseen_messages};${net.11.display_sender_email_address};${net.11.copy_email_to_trash_before_delete};${net.11.uses_virtual_trash_mailbox};${net.11.uses_local_sent_mailbox};${net.11.external_service_name};1;${net.11.support.other.domains};${net.11.softkey_gradient_vertical};${net.11.interapp_id};${net.11.usesFindService};${net.11.disableFindServiceWarning};${net.11.disableGenericAccAdvisory};${net.11.terms.of.use.frequency};${net.11.terms.of.use.time};${net.11.auto.signin.user.configured};${net.11.auto.signin.default.enabled};",
        "email${net.12.set.name};${net.12.name};@NET_URL_12@;${net.12.brand};${net.12.prepopulate};${net.12.default.enable.notifications};${net.12.SelIconIndex};${net.12.isGeneric};${net.12.can.save.pwd};${net.12.providerID};${net.12.providerPortalUrl};${net.12.length.username};${net.12.length.password};${net.12.length.subject};${net.12.disable_enhanced_password};${net.12.default_signature_on_off};${net.12.display_unseen_messages};${net.12.display_sender_email_address};${net.12.copy_email_to_trash_before_delete};${net.12.uses_virtual_trash_mailbox};${net.12.uses_local_sent_mailbox};${net.12.external_service_name};${net.12.isUnbranded};${net.12.support.other.domains};${net.12.softkey_gradient_vertical};${net.12.interapp_id};${net.12.usesFindService};${net.12.disableFindServiceWarning};${net.12.disableGenericAccAdvisory};${net.12.terms.of.use.frequency};${net.12.terms.of.use.time};${net.12.auto.signin.user.configured};${net.12.auto.signin.default.enabled};",
        "email${net.13.set.name};${net.13.name};@NET_URL_13@;${net.13.brand};${net.13.prepopulate};${net.13.default.enable.notifications};${net.13.SelIconIndex};${net.13.isGeneric};${net.13.can.save.pwd};${net.13.providerID};${net.13.providerPortalUrl};${net.13.length.username};${net.13.length.password};${net.13.length.subject};${net.13.disable_enhanced_password};${net.13.default_signature_on_off};${net.13.display_unseen_messages};${net.13.display_sender_email_address};${net.13.copy_email_to_trash_before_delete};${net.13.uses_virtual_trash_mailbox};${net.13.uses_local_sent_mailbox};${net.13.external_service_name};${net.13.isUnbranded};${net.13.support.other.domains};${net.13.softkey_gradient_vertical};${net.13.interapp_id};${net.13.usesFindService};${net.13.disableFindServiceWarning};${net.13.disableGenericAccAdvisory};${net.13.terms.of.use.frequency};${net.13.terms.of.use.time};${net.13.auto.signin.user.configured};${net.13.auto.signin.default.enabled};",
        "email${net.14.set.name};${net.14.name};@NET_URL_14@;${net.14.brand};${net.14.prepopulate};${net.14.default.enable.notifications};${net.14.SelIconIndex};${net.14.isGeneric};${net.14.can.save.pwd};${net.14.providerID};${net.14.providerPortalUrl};${net.14.length.username};${net.14.length.password};${net.14.length.subject};${net.14.disable_enhanced_password};${net.14.default_signature_on_off};${net.14.display_unseen_messages};${net.14.display_sender_email_address};${net.14.copy_email_to_trash_before_delete};${net.14.uses_virtual_trash_mailbox};${net.14.uses_local_sent_mailbox};${net.14.external_service_name};${net.14.isUnbranded};${net.14.support.other.domains};${net.14.softkey_gradient_vertical};${net.14.interapp_id};${net.14.usesFindService};${net.14.disableFindServiceWarning};${net.14.disableGenericAccAdvisory};${net.14.terms.of.use.frequency};${net.14.terms.of.use.time};${net.14.auto.signin.user.configured};${net.14.auto.signin.default.enabled};",
        "email${net.15.set.name};${net.15.name};@NET_URL_15@;${net.15.brand};${net.15.prepopulate};${net.15.default.enable.notifications};${net.15.SelIconIndex};${net.15.isGeneric};${net.15.can.save.pwd};${net.15.providerID};${net.15.providerPortalUrl};${net.15.length.username};${net.15.length.password};${net.15.length.subject};${net.15.disable_enhanced_password};${net.15.default_signature_on_off};${net.15.display_unseen_messages};${net.15.display_sender_email_address};${net.15.copy_email_to_trash_before_delete};${net.15.uses_virtual_trash_mailbox};${net.15.uses_local_sent_mailbox};${net.15.external_service_name};${net.15.isUnbranded};${net.15.support.other.domains};${net.15.softkey_gradient_vertical};${net.15.interapp_id};${net.15.usesFindService};${net.15.disableFindServiceWarning};${net.15.disableGenericAccAdvisory};${net.15.terms.of.use.frequency};${net.15.terms.of.use.time};${net.15.auto.signin.user.configured};${net.15.auto.signin.default.enabled};",
        "email${net.16.set.name};${net.16.name};@NET_URL_16@;${net.16.brand};${net.16.prepopulate};${net.16.default.enable.notifications};${net.16.SelIconIndex};${net.16.isGeneric};${net.16.can.save.pwd};${net.16.providerID};${net.16.providerPortalUrl};${net.16.length.username};${net.16.length.password};${net.16.length.subject};${net.16.disable_enhanced_password};${net.16.default_signature_on_off};${net.16.display_unseen_messages};${net.16.display_sender_email_address};${net.16.copy_email_to_trash_before_delete};${net.16.uses_virtual_trash_mailbox};${net.16.uses_local_sent_mailbox};${net.16.external_service_name};${net.16.isUnbranded};${net.16.support.other.domains};${net.16.softkey_gradient_vertical};${net.16.interapp_id};${net.16.usesFindService};${net.16.disableFindServiceWarning};${net.16.disableGenericAccAdvisory};${net.16.terms.of.use.frequency};${net.16.terms.of.use.time};${net.16.auto.signin.user.configured};${net.16.auto.signin.default.enabled};",
        "email${net.17.set.name};${net.17.name};@NET_URL_17@;${net.17.brand};${net.17.prepopulate};${net.17.default.enable.notifications};${net.17.SelIconIndex};${net.17.isGeneric};${net.17.can.save.pwd};${net.17.providerID};${net.17.providerPortalUrl};${net.17.length.username};${net.17.length.password};${net.17.length.subject};${net.17.disable_enhanced_password};${net.17.default_signature_on_off};${net.17.display_unseen_messages};${net.17.display_sender_email_address};${net.17.copy_email_to_trash_before_delete};${net.17.uses_virtual_trash_mailbox};${net.17.uses_local_sent_mailbox};${net.17.external_service_name};${net.17.isUnbranded};${net.17.support.other.domains};${net.17.softkey_gradient_vertical};${net.17.interapp_id};${net.17.usesFindService};${net.17.disableFindServiceWarning};${net.17.disableGenericAccAdvisory};${net.17.terms.of.use.frequency};${net.17.terms.of.use.time};${net.17.auto.signin.user.configured};${net.17.auto.signin.default.enabled};",
        "email${net.18.set.name};${net.18.name};@NET_URL_18@;${net.18.brand};${net.18.prepopulate};${net.18.default.enable.notifications};${net.18.SelIconIndex};${net.18.isGeneric};${net.18.can.save.pwd};${net.18.providerID};${net.18.providerPortalUrl};${net.18.length.username};${net.18.length.password};${net.18.length.subject};${net.18.disable_enhanced_password};${net.18.default_signature_on_off};${net.18.display_unseen_messages};${net.18.display_sender_email_address};${net.18.copy_email_to_trash_before_delete};${net.18.uses_virtual_trash_mailbox};${net.18.uses_local_sent_mailbox};${net.18.external_service_name};${net.18.isUnbranded};${net.18.support.other.domains};${net.18.softkey_gradient_vertical};${net.18.interapp_id};${net.18.usesFindService};${net.18.disableFindServiceWarning};${net.18.disableGenericAccAdvisory};${net.18.terms.of.use.frequency};${net.18.terms.of.use.time};${net.18.auto.signin.user.configured};${net.18.auto.signin.default.enabled};",
        "email${net.19.set.name};${net.19.name};@NET_URL_19@;${net.19.brand};${net.19.prepopulate};${net.19.default.enable.notifications};${net.19.SelIconIndex};${net.19.isGeneric};${net.19.can.save.pwd};${net.19.providerID};${net.19.providerPortalUrl};${net.19.length.username};${net.19.length.password};${net.19.length.subject};${net.19.disable_enhanced_password};${net.19.default_signature_on_off};${net.19.display_unseen_messages};${net.19.display_sender_email_address};${net.19.copy_email_to_trash_before_delete};${net.19.uses_virtual_trash_mailbox};${net.19.uses_local_sent_mailbox};${net.19.external_service_name};${net.19.isUnbranded};${net.19.support.other.domains};${net.19.softkey_gradient_vertical};${net.19.interapp_id};${net.19.usesFindService};${net.19.disableFindServiceWarning};${net.19.disableGenericAccAdvisory};${net.19.terms.of.use.frequency};${net.19.terms.of.use.time};${net.19.auto.signin.user.configured};${net.19.auto.signin.default.enabled};",
        "email${net.20.set.name};${net.20.name};@NET_URL_20@;${net.20.brand};${net.20.prepopulate};${net.20.default.enable.notifications};${net.20.SelIconIndex};${net.20.isGeneric};${net.20.can.save.pwd};${net.20.providerID};${net.20.providerPortalUrl};${net.20.length.username};${net.20.length.password};${net.20.length.subject};${net.20.disable_enhanced_password};${net.20.default_signature_on_off};${net.20.display_unseen_messages};${net.20.display_sender_email_address};${net.20.copy_email_to_trash_before_delete};${net.20.uses_virtual_trash_mailbox};${net.20.uses_local_sent_mailbox};${net.20.external_service_name};${net.20.isUnbranded};${net.20.support.other.domains};${net.20.softkey_gradient_vertical};${net.20.interapp_id};${net.20.usesFindService};${net.20.disableFindServiceWarning};${net.20.disableGenericAccAdvisory};${net.20.terms.of.use.frequency};${net.20.terms.of.use.time};${net.20.auto.signin.user.configured};${net.20.auto.signin.default.enabled};",
        "email${net.21.set.name};${net.21.name};@NET_URL_21@;${net.21.brand};${net.21.prepopulate};${net.21.default.enable.notifications};${net.21.SelIconIndex};${net.21.isGeneric};${net.21.can.save.pwd};${net.21.providerID};${net.21.providerPortalUrl};${net.21.length.username};${net.21.length.password};${net.21.length.subject};${net.21.disable_enhanced_password};${net.21.default_signature_on_off};${net.21.display_unseen_messages};${net.21.display_sender_email_address};${net.21.copy_email_to_trash_before_delete};${net.21.uses_virtual_trash_mailbox};${net.21.uses_local_sent_mailbox};${net.21.external_service_name};${net.21.isUnbranded};${net.21.support.other.domains};${net.21.softkey_gradient_vertical};${net.21.interapp_id};${net.21.usesFindService};${net.21.disableFindServiceWarning};${net.21.disableGenericAccAdvisory};${net.21.terms.of.use.frequency};${net.21.terms.of.use.time};${net.21.auto.signin.user.configured};${net.21.auto.signin.default.enabled};",
        "email${net.22.set.name};${net.22.name};@NET_URL_22@;${net.22.brand};${net.22.prepopulate};${net.22.default.enable.notifications};${net.22.SelIconIndex};${net.22.isGeneric};${net.22.can.save.pwd};${net.22.providerID};${net.22.providerPortalUrl};${net.22.length.username};${net.22.length.password};${net.22.length.subject};${net.22.disable_enhanced_password};${net.22.default_signature_on_off};${net.22.display_unseen_messages};${net.22.display_sender_email_address};${net.22.copy_email_to_trash_before_delete};${net.22.uses_virtual_trash_mailbox};${net.22.uses_local_sent_mailbox};${net.22.external_service_name};${net.22.isUnbranded};${net.22.support.other.domains};${net.22.softkey_gradient_vertical};${net.22.interapp_id};${net.22.usesFindService};${net.22.disableFindServiceWarning};${net.22.disableGenericAccAdvisory};${net.22.terms.of.use.frequency};${net.22.terms.of.use.time};${net.22.auto.signin.user.configured};${net.22.auto.signin.default.enabled};",
        "email${net.23.set.name};${net.23.name};@NET_URL_23@;${net.23.brand};${net.23.prepopulate};${net.23.default.enable.notifications};${net.23.SelIconIndex};${net.23.isGeneric};${net.23.can.save.pwd};${net.23.providerID};${net.23.providerPortalUrl};${net.23.length.username};${net.23.length.password};${net.23.length.subject};${net.23.disable_enhanced_password};${net.23.default_signature_on_off};${net.23.display_unseen_messages};${net.23.display_sender_email_address};${net.23.copy_email_to_trash_before_delete};${net.23.uses_virtual_trash_mailbox};${net.23.uses_local_sent_mailbox};${net.23.external_service_name};${net.23.isUnbranded};${net.23.support.other.domains};${net.23.softkey_gradient_vertical};${net.23.interapp_id};${net.23.usesFindService};${net.23.disableFindServiceWarning};${net.23.disableGenericAccAdvisory};${net.23.terms.of.use.frequency};${net.23.terms.of.use.time};${net.23.auto.signin.user.configured};${net.23.auto.signin.default.enabled};",
        "email${net.24.set.name};${net.24.name};@NET_URL_24@;${net.24.brand};${net.24.prepopulate};${net.24.default.enable.notifications};${net.24.SelIconIndex};${net.24.isGeneric};${net.24.can.save.pwd};${net.24.providerID};${net.24.providerPortalUrl};${net.24.length.username};${net.24.length.password};${net.24.length.subject};${net.24.disable_enhanced_password};${net.24.default_signature_on_off};${net.24.display_unseen_messages};${net.24.display_sender_email_address};${net.24.copy_email_to_trash_before_delete};${net.24.uses_virtual_trash_mailbox};${net.24.uses_local_sent_mailbox};${net.24.external_service_name};${net.24.isUnbranded};${net.24.support.other.domains};${net.24.softkey_gradient_vertical};${net.24.interapp_id};${net.24.usesFindService};${net.24.disableFindServiceWarning};${net.24.disableGenericAccAdvisory};${net.24.terms.of.use.frequency};${net.24.terms.of.use.time};${net.24.auto.signin.user.configured};${net.24.auto.signin.default.enabled};",
        "email${net.25.set.name};${net.25.name};@NET_URL_25@;${net.25.brand};${net.25.prepopulate};${net.25.default.enable.notifications};${net.25.SelIconIndex};${net.25.isGeneric};${net.25.can.save.pwd};${net.25.providerID};${net.25.providerPortalUrl};${net.25.length.username};${net.25.length.password};${net.25.length.subject};${net.25.disable_enhanced_password};${net.25.default_signature_on_off};${net.25.display_unseen_messages};${net.25.display_sender_email_address};${net.25.copy_email_to_trash_before_delete};${net.25.uses_virtual_trash_mailbox};${net.25.uses_local_sent_mailbox};${net.25.external_service_name};${net.25.isUnbranded};${net.25.support.other.domains};${net.25.softkey_gradient_vertical};${net.25.interapp_id};${net.25.usesFindService};${net.25.disableFindServiceWarning};${net.25.disableGenericAccAdvisory};${net.25.terms.of.use.frequency};${net.25.terms.of.use.time};${net.25.auto.signin.user.configured};${net.25.auto.signin.default.enabled};",
        "email${net.26.set.name};${net.26.name};@NET_URL_26@;${net.26.brand};${net.26.prepopulate};${net.26.default.enable.notifications};${net.26.SelIconIndex};${net.26.isGeneric};${net.26.can.save.pwd};${net.26.providerID};${net.26.providerPortalUrl};${net.26.length.username};${net.26.length.password};${net.26.length.subject};${net.26.disable_enhanced_password};${net.26.default_signature_on_off};${net.26.display_unseen_messages};${net.26.display_sender_email_address};${net.26.copy_email_to_trash_before_delete};${net.26.uses_virtual_trash_mailbox};${net.26.uses_local_sent_mailbox};${net.26.external_service_name};${net.26.isUnbranded};${net.26.support.other.domains};${net.26.softkey_gradient_vertical};${net.26.interapp_id};${net.26.usesFindService};${net.26.disableFindServiceWarning};${net.26.disableGenericAccAdvisory};${net.26.terms.of.use.frequency};${net.26.terms.of.use.time};${net.26.auto.signin.user.configured};${net.26.auto.signin.default.enabled};",
        "email${net.27.set.name};${net.27.name};@NET_URL_27@;${net.27.brand};${net.27.prepopulate};${net.27.default.enable.notifications};${net.27.SelIconIndex};${net.27.isGeneric};${net.27.can.save.pwd};${net.27.providerID};${net.27.providerPortalUrl};${net.27.length.username};${net.27.length.password};${net.27.length.subject};${net.27.disable_enhanced_password};${net.27.default_signature_on_off};${net.27.display_unseen_messages};${net.27.display_sender_email_address};${net.27.copy_email_to_trash_before_delete};${net.27.uses_virtual_trash_mailbox};${net.27.uses_local_sent_mailbox};${net.27.external_service_name};${net.27.isUnbranded};${net.27.support.other.domains};${net.27.softkey_gradient_vertical};${net.27.interapp_id};${net.27.usesFindService};${net.27.disableFindServiceWarning};${net.27.disableGenericAccAdvisory};${net.27.terms.of.use.frequency};${net.27.terms.of.use.time};${net.27.auto.signin.user.configured};${net.27.auto.signin.default.enabled};",
        "email${net.28.set.name};${net.28.name};@NET_URL_28@;${net.28.brand};${net.28.prepopulate};${net.28.default.enable.notifications};${net.28.SelIconIndex};${net.28.isGeneric};${net.28.can.save.pwd};${net.28.providerID};${net.28.providerPortalUrl};${net.28.length.username};${net.28.length.password};${net.28.length.subject};${net.28.disable_enhanced_password};${net.28.default_signature_on_off};${net.28.display_unseen_messages};${net.28.display_sender_email_address};${net.28.copy_email_to_trash_before_delete};${net.28.uses_virtual_trash_mailbox};${net.28.uses_local_sent_mailbox};${net.28.external_service_name};${net.28.isUnbranded};${net.28.support.other.domains};${net.28.softkey_gradient_vertical};${net.28.interapp_id};${net.28.usesFindService};${net.28.disableFindServiceWarning};${net.28.disableGenericAccAdvisory};${net.28.terms.of.use.frequency};${net.28.terms.of.use.time};${net.28.auto.signin.user.configured};${net.28.auto.signin.default.enabled};",
        "email${net.29.set.name};${net.29.name};@NET_URL_29@;${net.29.brand};${net.29.prepopulate};${net.29.default.enable.notifications};${net.29.SelIconIndex};${net.29.isGeneric};${net.29.can.save.pwd};${net.29.providerID};${net.29.providerPortalUrl};${net.29.length.username};${net.29.length.password};${net.29.length.subject};${net.29.disable_enhanced_password};${net.29.default_signature_on_off};${net.29.display_unseen_messages};${net.29.display_sender_email_address};${net.29.copy_email_to_trash_before_delete};${net.29.uses_virtual_trash_mailbox};${net.29.uses_local_sent_mailbox};${net.29.external_service_name};${net.29.isUnbranded};${net.29.support.other.domains};${net.29.softkey_gradient_vertical};${net.29.interapp_id};${net.29.usesFindService};${net.29.disableFindServiceWarning};${net.29.disableGenericAccAdvisory};${net.29.terms.of.use.frequency};${net.29.terms.of.use.time};${net.29.auto.signin.user.configured};${net.29.auto.signin.default.enabled};",
        "email${net.30.set.name};${net.30.name};@NET_URL_30@;${net.30.brand};${net.30.prepopulate};${net.30.default.enable.notifications};${net.30.SelIconIndex};${net.30.isGeneric};${net.30.can.save.pwd};${net.30.providerID};${net.30.providerPortalUrl};${net.30.length.username};${net.30.length.password};${net.30.length.subject};${net.30.disable_enhanced_password};${net.30.default_signature_on_off};${net.30.display_unseen_messages};${net.30.display_sender_email_address};${net.30.copy_email_to_trash_before_delete};${net.30.uses_virtual_trash_mailbox};${net.30.uses_local_sent_mailbox};${net.30.external_service_name};${net.30.isUnbranded};${net.30.support.other.domains};${net.30.softkey_gradient_vertical};${net.30.interapp_id};${net.30.usesFindService};${net.30.disableFindServiceWarning};${net.30.disableGenericAccAdvisory};${net.30.terms.of.use.frequency};${net.30.terms.of.use.time};${net.30.auto.signin.user.configured};${net.30.auto.signin.default.enabled};",
        "email${net.31.set.name};${net.31.name};@NET_URL_31@;${net.31.brand};${net.31.prepopulate};${net.31.default.enable.notifications};${net.31.SelIconIndex};${net.31.isGeneric};${net.31.can.save.pwd};${net.31.providerID};${net.31.providerPortalUrl};${net.31.length.username};${net.31.length.password};${net.31.length.subject};${net.31.disable_enhanced_password};${net.31.default_signature_on_off};${net.31.display_unseen_messages};${net.31.display_sender_email_address};${net.31.copy_email_to_trash_before_delete};${net.31.uses_virtual_trash_mailbox};${net.31.uses_local_sent_mailbox};${net.31.external_service_name};${net.31.isUnbranded};${net.31.support.other.domains};${net.31.softkey_gradient_vertical};${net.31.interapp_id};${net.31.usesFindService};${net.31.disableFindServiceWarning};${net.31.disableGenericAccAdvisory};${net.31.terms.of.use.frequency};${net.31.terms.of.use.time};${net.31.auto.signin.user.configured};${net.31.auto.signin.default.enabled};"
    };
    /**
     * Row i holds the URLs for providerRecords row i, so both arrays must keep the same order and
     * length. loadProviderTables picks one of the four ';'-separated parts by buildEnvIndex (0 to
     * 3). A row with fewer parts than that index leaves column 2 of its provider row null.
     */
    private static final String[] providerUrls = {
        "http://em.yho.carrierdata.example;http://em.stage.yahoo.mailvendor.example;http://203.0.113.26:80;http://203.0.113.26:80",
        "http://em.msn.carrierdata.example;http://em.stage.msn.mailvendor.example;http://203.0.113.25;http://203.0.113.25:80",
        "${net.2.url.env.prod};${net.2.url.env.ppe};${net.2.url.env.int};${net.2.url.env.qa}",
        "${net.3.url.env.prod};${net.3.url.env.ppe};${net.3.url.env.int};${net.3.url.env.qa}",
        "${net.4.url.env.prod};${net.4.url.env.ppe};${net.4.url.env.int};${net.4.url.env.qa}",
        "http://em.gen.carrierdata.example;http://em.stage.generic.mailvendor.example;http://127.0.0.1;http://127.0.0.1",
        "http://em.gmail.carrierdata.example;http://em.stage.gmail.mailvendor.example;http://127.0.0.1;http://127.0.0.1",
        "http://em.yho.carrierdata.example;http://em.stage.yahoo.mailvendor.example;http://203.0.113.26:80;http://203.0.113.26:80",
        "${net.9.url.env.prod};${net.9.url.env.ppe};${net.9.url.env.int};${net.9.url.env.qa}",
        "${net.10.url.env.prod};${net.10.url.env.ppe};${net.10.url.env.int};${net.10.url.env.qa}",
        "${net.11.url.env.prod};${net.11.url.env.ppe};${net.11.url.env.int};${net.11.url.env.qa}",
        "${net.12.url.env.prod};${net.12.url.env.ppe};${net.12.url.env.int};${net.12.url.env.qa}",
        "${net.13.url.env.prod};${net.13.url.env.ppe};${net.13.url.env.int};${net.13.url.env.qa}",
        "${net.14.url.env.prod};${net.14.url.env.ppe};${net.14.url.env.int};${net.14.url.env.qa}",
        "${net.15.url.env.prod};${net.15.url.env.ppe};${net.15.url.env.int};${net.15.url.env.qa}",
        "${net.16.url.env.prod};${net.16.url.env.ppe};${net.16.url.env.int};${net.16.url.env.qa}",
        "${net.17.url.env.prod};${net.17.url.env.ppe};${net.17.url.env.int};${net.17.url.env.qa}",
        "${net.18.url.env.prod};${net.18.url.env.ppe};${net.18.url.env.int};${net.18.url.env.qa}",
        "${net.19.url.env.prod};${net.19.url.env.ppe};${net.19.url.env.int};${net.19.url.env.qa}",
        "${net.20.url.env.prod};${net.20.url.env.ppe};${net.20.url.env.int};${net.20.url.env.qa}",
        "${net.21.url.env.prod};${net.21.url.env.ppe};${net.21.url.env.int};${net.21.url.env.qa}",
        "${net.22.url.env.prod};${net.22.url.env.ppe};${net.22.url.env.int};${net.22.url.env.qa}",
        "${net.23.url.env.prod};${net.23.url.env.ppe};${net.23.url.env.int};${net.23.url.env.qa}",
        "${net.24.url.env.prod};${net.24.url.env.ppe};${net.24.url.env.int};${net.24.url.env.qa}",
        "${net.25.url.env.prod};${net.25.url.env.ppe};${net.25.url.env.int};${net.25.url.env.qa}",
        "${net.26.url.env.prod};${net.26.url.env.ppe};${net.26.url.env.int};${net.26.url.env.qa}",
        "${net.27.url.env.prod};${net.27.url.env.ppe};${net.27.url.env.int};${net.27.url.env.qa}",
        "${net.28.url.env.prod};${net.28.url.env.ppe};${net.28.url.env.int};${net.28.url.env.qa}",
        "${net.29.url.env.prod};${net.29.url.env.ppe};${net.29.url.env.int};${net.29.url.env.qa}",
        "${net.30.url.env.prod};${net.30.url.env.ppe};${net.30.url.env.int};${net.30.url.env.qa}",
        "${net.31.url.env.prod};${net.31.url.env.ppe};${net.31.url.env.int};${net.31.url.env.qa}"
    };
    
    /**
     * All providerRecords rows split into columns, including rows that providerKeys does not
     * select. resolveProviderName searches this table, so it still has column 0, and its column 1
     * keeps the name key.
     */
    private static String[][] providerTable;
    /**
     * providerUrls split on ';', one row per providerTable row, read only while loadProviderTables
     * fills column 2.
     */
    private static String[][] providerUrlTable;
    /**
     * Set from the ProjectEnv application property in loadConfig: an absent property or 7763 gives
     * 0, 42 gives 1, 448 gives 2 and 73 gives 3. buildEnvIndex always mirrors this value and
     * selects the URL column.
     */
    private static int buildEnv;
    private static int buildEnvIndex;
    /**
     * Filled from the MIDlet-Version application property in loadConfig, with a marker text when
     * the property is absent.
     */
    public static String midletVersion;
    /**
     * Set by every global setter and cleared only after GLOBALCONF has been written successfully.
     * This lets commitGlobalConfig report a failed write by returning false while the change stays
     * pending.
     */
    private static boolean dirty = false;
    /**
     * 38 string slots read by position. The uses shown here are: 0 the selected account, 5 the
     * provider availability bits, 10 the single string slot, 11 a flag bitmask, 15 the password
     * key seed, and 37 the locale index the quick texts were saved in.
     */
    private static String[] globalSettings;
    /**
     * One store holding the GLOBALCONF, RMSVersion and QUICKTEXT keys plus one ACCT-n key per
     * account. Writers wrap each write in setOpen(true) and setOpen(false).
     */
    private static KeyValueStore configStore;
    /**
     * The providerRecords rows in providerKeys order, copied without column 0. Every column index
     * here is therefore one lower than in providerTable; for example, the provider id is column 8
     * here and column 9 there. Column 0 holds the localized display name instead of the name key.
     */
    private static String[][] providerSettings;
    /**
     * Account records in stored order. Element n is written under key "ACCT-" + n, so removing an
     * element must renumber the keys after it.
     */
    private static Vector accounts = null;
    /**
     * AccountListener objects, created on the first addListener call. Null means no listener was
     * ever added.
     */
    private static Vector listeners = null;
    /**
     * storeNames, storeKeys and storeProtectedFlags are parallel arrays. purgeLegacyStores finds
     * an existing record store name in storeKeys and uses the same index in the other two.
     */
    private static String[] storeNames = {
        "OZEMAIL-SPECIAL-FILE-USER-DATA", "LD@((%##!#!#_Sent", "ACCT-", "HTTPCOOKIES"
    };
    private static String[] storeKeys = {
        "!@$234*@_DRAFTS_FOLDER", "!@$234*@_GLOBAL_SENT_LIST",
        "!@$234*@_GLOBAL_CONF", "!@$234*@_MISC_TRANSPORT"
    };
    private static boolean[] storeProtectedFlags = {false, false, true, false};
    /**
     * Maps a name key from provider column 1 to a Localizer string id. It is filled at the start
     * of loadConfig, before loadProviderTables and resolveProviderName unbox entries from it. A
     * key missing here throws NullPointerException at that unboxing.
     */
    private static final Hashtable providerCodes = new Hashtable();
    /**
     * Localized string 206. loadConfig sets it only when the stored version equals the current
     * one, and getStoredQuickTexts compares the kept entries against it.
     */
    public static String emptyMarker = "";
    
    /**
     * Provider type most recently applied by applyProvider. Integer.MAX_VALUE means no type has
     * been applied yet.
     */
    private static int currentProvider = Integer.MAX_VALUE;
    
    private static final int[] paletteFront = { 36830, 20098, 16777215 };
    private static final int[] paletteFrontAlt = { 36830, 20098, 16777215 };
    private static final int[] paletteAccent = { 16771975, 16744192, 0 };
    private static final int[] paletteGlow = { 11522029, 16777215 };
    private static final int[] paletteShade = { 12636125, 16777215 };
    private static final int[] paletteEdge = { 208060637, 16777215 };
    /**
     * The last type passed to requestProvider, or -1 before any call.
     */
    private static int requestedProvider = -1;
    
    /**
     * Passed to MailTextUtils.setIconSets by initResources and also added to the cacheable names
     * in loadConfig.
     */
    private static final String[] iconFolders = {
        "db", "wm", "icons", "anim", "notif", "db_tab", "s_icon", "n_icon",
        "folder", "signin", "arrows", "collapse", "expand"
    };
    /**
     * Handed to MailTextUtils.setIconSets together with iconFolders and providerTypes.
     */
    private static final String[] resourceNames = {
        "app", "about", "dlg", "icons_prov", "op_logo", "bg", "ud", "sfk_bg",
        "sfk_option_key", "rsa_logo", "tab", "popup_menu", "cb_rb",
        "add_account", "case_sensitive", "tips_icon", "tips_text",
        "tips_prog", "newmail", "op_logo", "op_logo", "other_prov",
        "about_msn", "tips_text_yahoo", "about_other_lang", "at", "", "",
        "", "shortcuts", "", "ac_icon", "ad_icon", "an_icon", "file_browser",
        "progress_bar", "dot_progress_bar", "dlg_popup", "splash", "wait",
        "text_mode"
    };
    /**
     * Added to the cacheable names ahead of iconFolders in loadConfig.
     */
    private static final String[] softkeyImageNames = {
        "sfk_bg", "sfk_option_key", "tab"
    };
    
    public static int backgroundColor = 1118400;
    
    // Localized month/day names
    private static String[] localizedMonths = null;
    /**
     * initLocalizedNames fills both localized arrays lazily and localizeDateNames clears them, so
     * they follow a locale change only after such a call.
     */
    private static String[] localizedDays = null;
    /**
     * Position i matches Calendar.MONTH value i and localizedMonths[i]. localizeDateNames replaces
     * each abbreviation with the localized entry at the same index.
     */
    private static String[] englishMonths = {
        "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };
    /**
     * Sunday first, in the same order as localizedDays.
     */
    private static String[] englishDays = {
        "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    /**
     * Builds the 38 default slots. Slot 15 is "-1" here, and resetAllStores replaces it with a
     * random number. The null check makes any slot left unassigned fail at once instead of at a
     * later parse.
     */
    private static String[] defaultGlobalSettings() {
        String[] defaults = new String[38];
        defaults[0] = "0";
        defaults[1] = "0";
        defaults[2] = "0";
        defaults[3] = "1";
        defaults[4] = "5";
        defaults[5] = "0";
        defaults[6] = "0";
        defaults[7] = "1";
        defaults[8] = "1";
        defaults[9] = "0";
        defaults[11] = "0";
        defaults[10] = "0";
        defaults[12] = "0";
        defaults[13] = "0";
        defaults[14] = "-1";
        defaults[15] = "-1";
        defaults[16] = "-1";
        defaults[17] = "";
        defaults[18] = "0";
        defaults[19] = "-1";
        defaults[20] = "0";
        defaults[21] = "0";
        defaults[22] = "1";
        defaults[23] = "1";
        defaults[24] = "";
        defaults[25] = "${project.email.config.cds.cds_update_check_interval}";
        defaults[26] = "0";
        defaults[27] = "${project.email.config.cds.help_info_group_name}";
        defaults[28] = "${project.email.config.cds.help_info_url}";
        defaults[29] = "${project.email.config.cds.help_info_url_cap}";
        defaults[30] = "${project.email.config.cds.help_info_phone}";
        defaults[31] = "0";
        defaults[32] = "0";
        defaults[33] = "0";
        defaults[34] = "0";
        defaults[35] = "0";
        defaults[36] = "1";
        defaults[37] = "0";
        for (int i = 0; i < 38; i++) {
            if (defaults[i] == null) {
                throw new NullPointerException();
            }
        }
        return defaults;
    }

    /**
     * Hands the name tables to MailTextUtils with "generic" as the default theme name. loadConfig
     * does not call this, so callers run it separately.
     */
    public static void initResources() {
        MailTextUtils.setIconSets(resourceNames, iconFolders, providerTypes, "generic");
    }

    /**
     * Returns a new array holding the row whose column 0 equals key, minus that column, or null
     * when no row matches. providerTable itself stays untouched, which keeps its column 1 name
     * keys available for resolveProviderName.
     */
    private static String[] findProviderRecord(String key) {
        String[] subset = new String[providerTable[0].length - 1];
        
        for (int idx = 0; idx < providerTable.length; idx++) {
            if (key.equals(providerTable[idx][0])) {
                int pos = 0;
                for (int j = 1; j < providerTable[idx].length; j++) {
                    subset[pos] = providerTable[idx][j];
                    pos++;
                }
                return subset;
            }
        }
        return null;
    }

    /**
     * For id "27", the account's own field 1 wins when it is set; migrateLegacyAccounts writes
     * names there. Otherwise the id is matched against providerTable column 9, and the localized
     * name for that row's column 1 key is returned. Example: "27" with accountIndex -1 skips field
     * 1 and goes to the table lookup. An id with no row gives "".
     */
    public static String resolveProviderName(String providerIdStr, int accountIndex) {
        String value;
        
        if (providerIdStr.equals("27")) {
            if (accountIndex > -1
                    && !MailTextUtils.isNullOrEmpty(value = getAccountField(accountIndex, 1))) {
                return value;
            }
        }
        
        for (int idx = 0; idx < providerTable.length; idx++) {
            if (providerIdStr.equals(providerTable[idx][9])) {
                return Localizer.getString(((Short) providerCodes.get(providerTable[idx][1])).shortValue());
            }
        }
        
        return "";
    }

    /**
     * Loads configuration from RMS stores.
     */
    public static final synchronized boolean loadConfig() {
        // The current schema version, which compareVersions weighs against the stored RMSVersion
        // key. The steps below depend on their order: name codes come before the provider tables,
        // configStore before purgeLegacyStores (which may reset through it), provider tables
        // before account pruning, and loaded accounts before the version branch.
        String rmsVersion = "4";
        boolean recovered = false;
        
        Vector cacheNames = new Vector();
        
        for (int i = 0; i < softkeyImageNames.length; i++) {
            cacheNames.addElement(softkeyImageNames[i]);
        }
        for (int i = 0; i < iconFolders.length; i++) {
            cacheNames.addElement(iconFolders[i]);
        }
        
        Localizer.initSlotCodes();
        
        // Refilled on every load before loadProviderTables needs it. The WHITELABEL and CDS keys
        // share the id 47.
        providerCodes.put("PROVIDER_NAME_AIM", new Short((short) 17));
        providerCodes.put("PROVIDER_NAME_AOL", new Short((short) 18));
        providerCodes.put("PROVIDER_NAME_BELLSOUTH", new Short((short) 21));
        providerCodes.put("PROVIDER_NAME_GEN", new Short((short) 28));
        providerCodes.put("PROVIDER_NAME_HOTMAIL", new Short((short) 32));
        providerCodes.put("PROVIDER_NAME_ROGERS", new Short((short) 40));
        providerCodes.put("PROVIDER_NAME_SBCYAHOO", new Short((short) 43));
        providerCodes.put("PROVIDER_NAME_YAHOO", new Short((short) 48));
        providerCodes.put("PROVIDER_NAME_EARTHLINK", new Short((short) 26));
        providerCodes.put("PROVIDER_NAME_COMCAST", new Short((short) 23));
        providerCodes.put("PROVIDER_NAME_NETZERO", new Short((short) 37));
        providerCodes.put("PROVIDER_NAME_MINDSPRING", new Short((short) 36));
        providerCodes.put("PROVIDER_NAME_JUNO", new Short((short) 34));
        providerCodes.put("PROVIDER_NAME_ADELPHIA", new Short((short) 16));
        providerCodes.put("PROVIDER_NAME_ATT", new Short((short) 19));
        providerCodes.put("PROVIDER_NAME_CHARTER", new Short((short) 22));
        providerCodes.put("PROVIDER_NAME_COX", new Short((short) 25));
        providerCodes.put("PROVIDER_NAME_COMPUSERVE", new Short((short) 24));
        providerCodes.put("PROVIDER_NAME_GMAIL", new Short((short) 29));
        providerCodes.put("PROVIDER_NAME_MAC", new Short((short) 35));
        providerCodes.put("PROVIDER_NAME_OPTIMUM", new Short((short) 38));
        providerCodes.put("PROVIDER_NAME_ROADRUNNER", new Short((short) 39));
        providerCodes.put("PROVIDER_NAME_SBCGLOBAL", new Short((short) 42));
        providerCodes.put("PROVIDER_NAME_VERIZON", new Short((short) 45));
        providerCodes.put("PROVIDER_NAME_HOTPOP", new Short((short) 33));
        providerCodes.put("PROVIDER_NAME_TELUS", new Short((short) 41));
        providerCodes.put("PROVIDER_NAME_SYMPATICO", new Short((short) 44));
        providerCodes.put("PROVIDER_NAME_WHITELABEL", new Short((short) 47));
        providerCodes.put("PROVIDER_NAME_VIDEOTRON", new Short((short) 46));
        providerCodes.put("PROVIDER_NAME_CDS", new Short((short) 47));
        providerCodes.put("PROVIDER_NAME_OVI", new Short((short) 31));
        providerCodes.put("PROVIDER_NAME_GOOGLEMAIL", new Short((short) 30));
        providerCodes.put("PROVIDER_NAME_ATTMAIL", new Short((short) 20));
        providerCodes.put("PROVIDER_NAME_EXCHWEBDAV", new Short((short) 27));
        
        MailTextUtils.setCacheableNames(cacheNames);
        
        midletVersion = MailTextUtils.getAppPropertyOrDefault("MIDlet-Version", "*** UNDEFINED MIDlet-Version ***");
        String projectEnv;
        boolean configOk = true;
        
        // Without a ProjectEnv property the build uses URL column 0. A recognised number picks one
        // of columns 0 to 3. Any other number makes loadConfig return false before any store is
        // touched, and a non-numeric value throws NumberFormatException from parseInt.
        if ((projectEnv = MailTextUtils.getAppPropertyOrDefault("ProjectEnv", null)) == null) {
            buildEnv = 0;
            buildEnvIndex = buildEnv;
            configOk = true;
        } else {
            switch (Integer.parseInt(projectEnv)) {
                case 42:
                    buildEnv = 1;
                    buildEnvIndex = buildEnv;
                    configOk = true;
                    break;
                case 448:
                    buildEnv = 2;
                    buildEnvIndex = buildEnv;
                    configOk = true;
                    break;
                case 7763:
                    buildEnv = 0;
                    buildEnvIndex = buildEnv;
                    configOk = true;
                    break;
                case 73:
                    buildEnv = 3;
                    buildEnvIndex = buildEnv;
                    configOk = true;
                    break;
                default:
                    configOk = false;
                    break;
            }
        }
        
        if (!configOk) {
            return false;
        }
        
        // Starts from an empty list, so calling loadConfig again does not append the stored
        // records a second time.
        resetAccountList();
        
        // Created before purgeLegacyStores, because resetAllStores writes the defaults through
        // this store.
        configStore = new KeyValueStore("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");
        
        String version = rmsVersion;
        
        // May end in resetAllStores, which rewrites GLOBALCONF and RMSVersion with defaults.
        purgeLegacyStores(version);
        
        loadProviderTables();
        
        // Holds whatever is stored, possibly from an older schema. isSettingsComplete and
        // upgradeStoreVersion check and widen its length later.
        globalSettings = configStore.readStrings("GLOBALCONF");
        
        // Appends ACCT-0, ACCT-1 and so on to the list emptied above.
        loadAccountRecords();
        
        int comparison;
        String rmsVerStr = version;
        
        // Examples: a stored "4" gives 0 and keeps everything. A stored "2" or "3" gives 1 and
        // runs the upgrade chain. A stored "-1" or "5" gives 2 and wipes every store.
        if ((comparison = compareVersions(rmsVerStr, readRmsVersion())) == 2) {
            resetAllStores(rmsVerStr);
            recovered = true;
        } else if (comparison == 0) {
            recovered = false;
        } else {
            // Upgrade chain: widen the global settings and store the new version, remap old
            // provider ids, pad records to 37 fields, drop records that still fail the checks,
            // then refresh the URL and brand fields from the provider tables. A failed check at
            // any step falls back to a full reset.
            upgradeStoreVersion(rmsVerStr);
            if (!isSettingsComplete()) {
                resetAllStores(rmsVerStr);
                recovered = true;
            } else {
                migrateLegacyAccounts();
                upgradeAccountRecords();
                // pruneInvalidAccounts returns false only when accounts is null, which
                // resetAccountList has ruled out here.
                if (!pruneInvalidAccounts()) {
                    resetAllStores(rmsVerStr);
                    recovered = true;
                } else {
                    refreshAccountFields(rmsVerStr);
                    recovered = true;
                }
            }
        }
        
        // Runs only when the versions matched. After a reset or an upgrade, recovered is true, so
        // emptyMarker keeps its earlier value and the quick texts are not migrated in that run.
        if (!recovered) {
            // Even at the current version, a settings array of the wrong length still forces a
            // full reset.
            if (!isSettingsComplete()
                    || !pruneInvalidAccounts()) {
                resetAllStores(version);
            }
            // Keeps each account's fields 2 and 3 in step with the provider tables, whose URL
            // column depends on buildEnvIndex.
            refreshAccountAddresses(version);
            // Set before migrateQuickTexts, whose call to getStoredQuickTexts compares entries
            // against it.
            emptyMarker = Localizer.getString(206);
            migrateQuickTexts();
        }
        
        Font defaultFont = MailTextUtils.getDefaultFont();
        // Every font slot of the list screen gets the same default font.
        ListScreen.setFontSet(defaultFont, defaultFont, defaultFont, defaultFont, defaultFont, defaultFont, defaultFont, defaultFont, defaultFont);
        
        return true;
    }

    /**
     * Everything indexes the settings by position, so exactly the 38 entries built by
     * defaultGlobalSettings are required.
     */
    private static boolean isSettingsComplete() {
        if (globalSettings == null || globalSettings.length != 38) {
            return false;
        }
        return true;
    }

    /**
     * Empties the old vector before replacing it, so any caller still holding it sees no records.
     * System.gc is only a request to the VM.
     */
    private static void resetAccountList() {
        if (accounts != null) {
            accounts.removeAllElements();
            accounts = null;
            System.gc();
        }
        accounts = new Vector();
    }

    /**
     * A zero-length read is reported as "-1", which compareVersions answers with a full reset.
     */
    private static String readRmsVersion() {
        String[] value;
        if ((value = configStore.readStrings("RMSVersion")).length == 0) {
            return "-1";
        }
        return value[0];
    }

    /**
     * Used at the end of the upgrade chain. Field 2 takes provider column 1 (this build's URL) and
     * field 3 takes column 2; the second, saving call writes both. Accounts of provider 0 also get
     * field 15 cleared. A non-numeric field 0 or a short record stops the loop and resets every
     * store.
     */
    private static void refreshAccountFields(String rmsVersion) {
        for (int idx = 0; idx < accounts.size(); idx++) {
            try {
                int providerId = Integer.parseInt(getAccountField(idx, 0));
                setAccountField(idx, 2, getProviderField(providerId, (short) 1), false);
                setAccountField(idx, 3, getProviderField(providerId, (short) 2), true);
                
                String[] account = (String[]) accounts.elementAt(idx);
                
                if (Integer.parseInt(account[0]) == 0) {
                    setAccountField(idx, 15, "", true);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                resetAllStores(rmsVersion);
                return;
            } catch (NumberFormatException e) {
                resetAllStores(rmsVersion);
                return;
            }
        }
    }

    /**
     * The same refresh as refreshAccountFields without the field 15 step, run on every start at
     * the current version so stored URLs follow buildEnvIndex. A non-numeric provider id or a
     * short record wipes all stores.
     */
    private static void refreshAccountAddresses(String currentVersion) {
        for (int idx = 0; idx < accounts.size(); idx++) {
            try {
                int providerId = Integer.parseInt(getAccountField(idx, 0));
                setAccountField(idx, 2, getProviderField(providerId, (short) 1), false);
                setAccountField(idx, 3, getProviderField(providerId, (short) 2), true);
            } catch (ArrayIndexOutOfBoundsException e) {
                resetAllStores(currentVersion);
                return;
            } catch (NumberFormatException e) {
                resetAllStores(currentVersion);
                return;
            }
        }
    }

    /**
     * Works in two passes. The first drops null records and records without exactly 37 fields;
     * pos-- rechecks the slot the next record moved into. The second drops accounts whose field 0
     * id matches no providerSettings row. Example: with the providerKeys shown, ids 7, 0, 1, 8 and
     * 27 survive, and an account with id 32 is removed.
     */
    private static boolean pruneInvalidAccounts() {
        if (accounts == null) {
            return false;
        }
        
        for (int pos = 0; pos < accounts.size(); pos++) {
            String[] account;
            if ((account = (String[]) accounts.elementAt(pos)) == null
                    || account.length != 37) {
                // removeAccount renumbers the stored records too, so later saves keep to their own.
                if (!removeAccount(pos)) accounts.removeElementAt(pos);
                pos--;
            }
        }
        
        int accountPos = 0;
        String[][] providers = copyProviderTable();
        
        for (; accountPos < accounts.size(); accountPos++) {
            int foundIdx;
            String[] account;
            int providerNum = Integer.parseInt((account = (String[]) accounts.elementAt(accountPos))[0]);
            boolean found = false;
            
            for (foundIdx = 0; foundIdx < providers.length; foundIdx++) {
                if (Integer.parseInt(providers[foundIdx][8]) == providerNum) {
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                removeAccount(accountPos);
                accountPos--;
            }
        }
        
        return true;
    }

    /**
     * Stops at the first key whose read gives null or an empty array, so a gap in the ACCT-n
     * numbering hides every record after it. removeAccount renumbers keys to avoid such gaps.
     */
    private static void loadAccountRecords() {
        String[] record;
        for (int idx = 0; (record = configStore.readStrings("ACCT-" + idx)) != null
                && record.length > 0; idx++) {
            accounts.addElement(record);
        }
    }

    /**
     * Pads records shorter than 37 fields, filling only the slots the old length lacked. Slot 25
     * comes from provider column 14 and slot 26 from the localized default. Slots 27 to 33 get "",
     * slot 34 gets "0" and slot 35 gets "1". Slot 36 gets "false" when slot 26 was filled in here
     * (as createAccount leaves it) and "true" when the record kept its own slot 26. Each padded
     * record is saved at once.
     */
    private static void upgradeAccountRecords() {
        for (int idx = 0; (accounts != null && idx < accounts.size()); idx++) {
            String[] account;
            int fieldCount;
            if ((account = (String[]) accounts.elementAt(idx)) != null
                    && (fieldCount = account.length) < 37) {
                String[] newAccount = new String[37];
                System.arraycopy(account, 0, newAccount, 0, fieldCount);
                // Field 0 is parsed here because slot 25 copies provider column 14 of that id.
                int providerId = Integer.parseInt(newAccount[0]);
                if (fieldCount < 26) {
                    newAccount[25] = getProviderField(providerId, (short) 14);
                }
                if (fieldCount < 27) {
                    newAccount[26] = Localizer.lookupShorts(Localizer.defaultSignatureIds);
                }
                if (fieldCount < 28) {
                    newAccount[27] = "";
                }
                if (fieldCount < 29) {
                    newAccount[28] = "";
                }
                if (fieldCount < 30) {
                    newAccount[29] = "";
                }
                if (fieldCount < 31) {
                    newAccount[30] = "";
                }
                if (fieldCount < 32) {
                    newAccount[31] = "";
                }
                if (fieldCount < 33) {
                    newAccount[32] = "";
                }
                if (fieldCount < 34) {
                    newAccount[33] = "";
                }
                if (fieldCount < 35) {
                    newAccount[34] = "0";
                }
                if (fieldCount < 36) {
                    newAccount[35] = "1";
                }
                if (fieldCount < 37) {
                    newAccount[36] = fieldCount < 27 ? "false" : "true";
                }
                accounts.setElementAt(newAccount, idx);
                saveAccountRecord(idx);
            }
        }
    }

    /**
     * Runs the settings step only when compareVersions reports an in-place upgrade. Existing
     * settings keep their values, and slots added since are taken from defaultGlobalSettings.
     * Example: a 35-entry array keeps entries 0 to 34 and gains defaults for 35 to 37.
     */
    private static void upgradeStoreVersion(String currentStoreVersion) {
        // The RMSVersion key is written whenever settings exist, even when their length already
        // matches and nothing is widened. commitGlobalConfig then writes GLOBALCONF only if
        // something is dirty. With null settings neither key is written, and loadConfig's
        // isSettingsComplete check then resets the stores.
        String targetVer = currentStoreVersion;
        if (compareVersions(targetVer, readRmsVersion()) == 1) {
            String[] newGlobalConfig = defaultGlobalSettings();
            
            if (globalSettings != null
                    && globalSettings.length != newGlobalConfig.length) {
                String[] updatedSettings = new String[newGlobalConfig.length];
                
                for (int k = 0; k < globalSettings.length; k++) {
                    updatedSettings[k] = globalSettings[k];
                }
                
                for (int k = globalSettings.length; k < newGlobalConfig.length; k++) {
                    updatedSettings[k] = newGlobalConfig[k];
                }
                
                globalSettings = updatedSettings;
                dirty = true;
            }
            
            if (globalSettings != null) {
                configStore.setOpen(true);
                configStore.writeStrings("RMSVersion", new String[]{targetVer});
                configStore.setOpen(false);
                if (commitGlobalConfig()) {
                    dirty = false;
                }
            }
        }
        
        try {
            // Quick texts are seeded, if their key is absent, for any numeric version from 3 on. A
            // non-numeric version skips this step silently.
            if (Long.parseLong(currentStoreVersion) >= 3L) {
                ensureQuickTextDefaults();
            }
        } catch (NumberFormatException nfe) {
        }
    }

    /**
     * Builds providerTable and providerUrlTable, writes this build's URL into column 2 of every
     * row, then copies the providerKeys rows into providerSettings. buildEnvIndex and
     * providerCodes must be set first. A providerKeys entry with no matching row stores null, and
     * the localization step below then fails on it.
     */
    private static void loadProviderTables() {
        providerTable = new String[providerRecords.length][];
        
        for (int i = 0; i < providerRecords.length; i++) {
            providerTable[i] = MailTextUtils.splitSemicolon(providerRecords[i]);
        }
        
        providerUrlTable = new String[providerUrls.length][];
        
        for (int i = 0; i < providerUrls.length; i++) {
            providerUrlTable[i] = MailTextUtils.splitSemicolon(providerUrls[i]);
        }
        
        for (int i = 0; i < providerRecords.length; i++) {
            String[] urlRec;
            // Column 2 of every row is replaced here, so findProviderRecord below copies the URL
            // and not the record's own text.
            providerTable[i][2] = (((urlRec = providerUrlTable[i]) != null)
                    && (urlRec.length > buildEnvIndex))
                    ? urlRec[buildEnvIndex] : null;
        }
        
        Vector tempList = new Vector(providerKeys.length);
        
        for (int i = 0; i < providerKeys.length; i++) {
            tempList.addElement(findProviderRecord("email" + providerKeys[i]));
        }
        
        providerSettings = new String[tempList.size()][];
        
        for (int i = 0; i < tempList.size(); i++) {
            providerSettings[i] = (String[]) tempList.elementAt(i);
            // Column 0 still holds the row's name key at this point. It is swapped for the
            // localized name, so providerSettings rows never carry the key.
            providerSettings[i][0] = Localizer.getString(((Short) providerCodes.get(providerSettings[i][0])).shortValue());
        }
        
        defaultProvider = (short) Integer.parseInt(providerSettings[0][8]);
    }

    /**
     * Moves accounts and drafts from provider ids 9 to 13 onto provider 27, and from ids 4 and 6
     * onto provider 32. Only account records of exactly 35 fields are rewritten. This runs only on
     * the upgrade path of loadConfig, before upgradeAccountRecords pads them to 37.
     */
    private static void migrateLegacyAccounts() {
        for (int i = 0; (accounts != null && i < accounts.size()); i++) {
            String[] account, accountRecord;
            
            if ((account = (String[]) accounts.elementAt(i)) != null
                    && (accountRecord = (String[]) accounts.elementAt(i)).length == 35) {
                int pid = Integer.parseInt(accountRecord[0]);
                // The password is decrypted before fields 5 and others change, because its key is
                // global slot 15 plus field 5. encryptPassword at the end stores it again under
                // the new field 5. Provider 0 records skip decryption, so their stored password
                // becomes an encrypted empty string.
                String password = "";
                
                if (pid != 0) {
                    password = decryptPassword(accountRecord);
                }
                
                // Fields 4 and 5 both take field 20, and field 10 becomes the MD5 of the new field
                // 5 followed by "27". findAccountIndex searches field 10, so the account id
                // changes too. Example: field 20 "user" gives field 10 = computeMd5("user27").
                if (pid == 9 || pid == 10 || pid == 11 || pid == 12 || pid == 13) {
                    accountRecord[0] = String.valueOf(27);
                    
                    if (pid == 9) {
                        accountRecord[1] = "Earthlink POP3";
                        accountRecord[28] = "earthlink";
                    } else if (pid == 10) {
                        accountRecord[1] = "Comcast POP3";
                        accountRecord[28] = "comcast";
                    } else if (pid == 11) {
                        accountRecord[1] = "Netzero POP3";
                        accountRecord[28] = "netzero";
                    } else if (pid == 12) {
                        accountRecord[1] = "Mindspring POP3";
                        accountRecord[28] = "mindspring";
                    } else if (pid == 13) {
                        accountRecord[1] = "Juno POP3";
                        accountRecord[28] = "juno";
                    }
                    
                    accountRecord[4] = accountRecord[20];
                    accountRecord[5] = accountRecord[20];
                    accountRecord[10] = computeMd5(accountRecord[5] + accountRecord[0]);
                    accountRecord[15] = "";
                    accountRecord[17] = "";
                    accountRecord[27] = "";
                }
                
                // Without a provider 32 row these records stay as they are (pruneInvalidAccounts
                // drops them).
                if ((pid == 4 || pid == 6) && getProviderRecordCopy(32) != null) {
                    // Fields 4, 5 and 12 all take field 20, and field 3 takes the icon index of
                    // provider 32. Unlike the branch above, field 10 keeps its old value.
                    String[] newProviderRec = getProviderRecordCopy(32);
                    accountRecord[0] = String.valueOf(32);
                    
                    if (pid == 4) {
                        accountRecord[1] = "attmail Yahoo";
                    } else {
                        accountRecord[1] = "attmail";
                    }
                    
                    accountRecord[2] = newProviderRec[1];
                    accountRecord[3] = String.valueOf(getProviderIconIndex(32));
                    accountRecord[4] = accountRecord[20];
                    accountRecord[5] = accountRecord[20];
                    accountRecord[12] = accountRecord[20];
                    accountRecord[17] = "";
                    accountRecord[27] = "";
                    
                    if (pid == 4) {
                        accountRecord[28] = "attmail_yahoo";
                    } else {
                        accountRecord[28] = "attmail";
                    }
                }
                
                // Runs for every 35-field record, remapped or not, so each is re-encrypted under
                // its current field 5 and saved.
                encryptPassword(accountRecord, password);
                accounts.setElementAt(accountRecord, i);
                saveAccountRecord(i);
            }
        }
        
        KeyValueStore draftsStore;
        String[] entries = (draftsStore = new KeyValueStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1,
                false, "!@$234*@_DRAFTS_FOLDER")).listKeys();
        
        for (int idx = 0; idx < entries.length; idx++) {
            Vector lines;
            lines = splitLines(entries[idx]);
            lines.elementAt(0);
            String providerStr;
            if (!MailTextUtils.isNullOrEmpty(providerStr = (String) lines.elementAt(1))) {
                int providerId = Integer.parseInt(providerStr);
                boolean shouldUpdate = false;
                
                if (providerId == 9 || providerId == 10 || providerId == 11
                        || providerId == 12 || providerId == 13) {
                    lines.setElementAt(String.valueOf(27), 1);
                    shouldUpdate = true;
                }
                
                if (providerId == 4 || providerId == 6) {
                    lines.setElementAt(String.valueOf(32), 1);
                    if (providerId == 6) {
                        String username = (String) lines.elementAt(0);
                        lines.setElementAt(username + "@bellsouth.net", 0);
                    }
                    shouldUpdate = true;
                }
                
                if (shouldUpdate == true) {
                    String line = joinLines(lines);
                    draftsStore.setOpen(true);
                    // The provider id lives inside the key itself, so the draft is rewritten by
                    // renaming its key to the joined lines.
                    draftsStore.renameKey(entries[idx], line);
                    draftsStore.setOpen(false);
                }
            }
        }
        
        draftsStore.close();
    }

    /**
     * Inverse of splitLines: joins the lines with '\n' and adds no trailing separator. Example:
     * ["a", ""] gives "a\n".
     */
    private static String joinLines(Vector lines) {
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.elementAt(i));
            if (i != lines.size() - 1) {
                sb.append('\n');
            }
        }
        
        return sb.toString();
    }

    /**
     * Splits on '\n' and keeps empty pieces. Examples: "a\nb" gives ["a", "b"], "a\n" gives ["a",
     * ""], and null or "" gives an empty vector.
     */
    private static Vector splitLines(String text) {
        String remaining = text;
        Vector result = new Vector();
        
        if (!MailTextUtils.isNullOrEmpty(text)) {
            int pos = 0;
            
            while (pos != -1) {
                if ((pos = remaining.indexOf('\n')) == -1) {
                    result.addElement(remaining);
                    return result;
                }
                result.addElement(remaining.substring(0, pos));
                remaining = remaining.substring(pos + 1, remaining.length());
            }
        }
        return result;
    }

    /**
     * Checks every existing record store name against storeKeys. A match at a protected slot
     * resets all stores and stops. Any other match is purged through a KeyValueStore over its
     * storeNames base and then deleted. A null store list also resets. Any failure during purge or
     * delete is rethrown as NullPointerException, which ends loadConfig.
     */
    private static final void purgeLegacyStores(String rmsVersion) {
        Vector activeKeyNames = new Vector();
        
        for (int i = 0; i < storeKeys.length; i++) {
            activeKeyNames.addElement(storeKeys[i]);
        }
        
        String[] existingStores;
        
        if ((existingStores = RecordStore.listRecordStores()) == null) {
            resetAllStores(rmsVersion);
            return;
        }
        
        for (int k = 0; (existingStores != null && k < existingStores.length); k++) {
            String storeName = existingStores[k];
            int idx;
            
            if ((idx = activeKeyNames.indexOf(storeName)) > -1) {
                String baseName = storeNames[idx];
                if (storeProtectedFlags[idx]) {
                    resetAllStores(rmsVersion);
                    return;
                }
                
                try {
                    (new KeyValueStore(baseName, -1, -1, false, storeName)).purge();
                    RecordStore.deleteRecordStore(storeName);
                } catch (Throwable t) {
                    throw new NullPointerException(
                            "We should never reach this. Investigate doStoreCheckAndRecovery. Thanks.");
                }
            }
        }
    }

    /**
     * Removes all record stores and resets global configuration.
     */
    private static final void resetAllStores(String version) {
        // Runs purge through a KeyValueStore for every record store name the platform lists, then
        // writes fresh defaults and the given version. Slot 15 gets a new random number, and since
        // it is part of every password key, passwords encrypted before this no longer match it.
        // The account list is emptied to match.
        String[] stores;
        
        if ((stores = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < stores.length; i++) {
                new KeyValueStore(stores[i], -1, -1, false).purge();
            }
        }
        
        globalSettings = defaultGlobalSettings();
        Random random = new Random();
        globalSettings[15] = Long.toString(random.nextLong());
        
        configStore.setOpen(true);
        configStore.writeStrings("GLOBALCONF", globalSettings);
        configStore.writeStrings("RMSVersion", new String[]{version});
        
        ensureQuickTextDefaults();
        
        configStore.setOpen(false);
        resetAccountList();
    }

    /**
     * Initializes quick texts if not present.
     */
    private static void ensureQuickTextDefaults() {
        // Writes defaults only when listKeys has no QUICKTEXT entry, so user edits survive. There
        // are always nine defaults: the lines of localized string 210 in order, padded with
        // localized string 206. Example: five lines give entries 0 to 4 from the text and entries
        // 5 to 8 as the 206 text; twelve lines keep only the first nine.
        String key = "QUICKTEXT";
        boolean found = false;
        String[] keys = configStore.listKeys();
        
        for (int i = 0; i < keys.length; i++) {
            if (key.compareTo(keys[i]) == 0) {
                found = true;
                break;
            }
        }
        
        if (!found) {
            String[] texts = MailTextUtils.splitString(Localizer.getString(210), '\n', false);
            Vector quickTexts = new Vector();
            
            for (int i = 0; i < 9; i++) {
                if (i < texts.length) {
                    quickTexts.addElement(texts[i]);
                } else {
                    quickTexts.addElement(Localizer.getString(206));
                }
            }
            
            String[] textArray = new String[quickTexts.size()];
            quickTexts.copyInto(textArray);
            configStore.writeStrings("QUICKTEXT", textArray);
        }
    }

    /**
     * Migrates quick texts when locale changes.
     */
    private static void migrateQuickTexts() {
        // Runs when slot 37 differs from the current locale. getStoredQuickTexts already rewrites
        // and saves the texts for the new locale in that case. This loop then maps any entry still
        // equal to an old-locale default onto the default at the same position, and old empty
        // markers onto the current marker. Any exception is swallowed and the texts stay as they
        // were.
        try {
            int storedLangIndex;
            
            if ((storedLangIndex = getGlobalInt((short) 37)) != Localizer.getLocaleIndex()) {
                String[] currentTexts = MailTextUtils.splitString(Localizer.getString(210), '\n', false);
                String currentEmptyMarker = Localizer.getString(206);
                String[] storedLocaleTexts = MailTextUtils.splitString(Localizer.getStringInLocale(210, null, storedLangIndex), '\n', false);
                String storedEmptyMarker = Localizer.getStringInLocale(206, null, storedLangIndex);
                
                String[] quickTexts = getStoredQuickTexts();
                
                for (int i = 0; i < quickTexts.length; i++) {
                    for (int idx = 0; idx < storedLocaleTexts.length; idx++) {
                        if (quickTexts[i].equals(storedLocaleTexts[idx])) {
                            quickTexts[i] = currentTexts[idx];
                            break;
                        } else if (quickTexts[i].equals(storedEmptyMarker)) {
                            quickTexts[i] = currentEmptyMarker;
                            break;
                        }
                    }
                }
                
                setStoredQuickTexts(quickTexts);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Retrieves stored quick texts.
     */
    public static final String[] getStoredQuickTexts() {
        // Reads QUICKTEXT and closes the store; no entries returns [""]. If slot 37 differs from
        // the current locale, the first entries become the current defaults and the last two keep
        // their place, with emptyMarker turned into the current marker. The result is then saved,
        // which updates slot 37. Example: nine stored texts and seven defaults give defaults at 0
        // to 6 and the old entries 7 and 8. Exceptions are printed.
        String[] keptTexts = new String[2];
        String[] storedTexts = configStore.readStrings("QUICKTEXT");
        configStore.close();
        
        try {
            int storedLangIndex = getGlobalInt((short) 37);
            
            if (storedTexts == null || storedTexts.length == 0) {
                storedTexts = new String[1];
                storedTexts[0] = "";
            } else {
                if (storedLangIndex != Localizer.getLocaleIndex()) {
                    String[] texts = MailTextUtils.splitString(Localizer.getString(210), '\n', false);
                    int i;
                    String currentEmptyMarker = Localizer.getString(206);
                    
                    for (i = 0; i < 2; i++) {
                        keptTexts[i] = storedTexts[storedTexts.length - (i + 1)];
                        if (keptTexts[i].equals(AccountConfig.emptyMarker)) {
                            keptTexts[i] = currentEmptyMarker;
                        }
                    }
                    
                    for (i = 0; i < texts.length; i++) {
                        storedTexts[i] = texts[i];
                    }
                    
                    storedTexts[storedTexts.length - 1] = keptTexts[0];
                    storedTexts[storedTexts.length - 2] = keptTexts[1];
                    setStoredQuickTexts(storedTexts);
                }
            }
        } catch (Exception e) {
            System.out.println(">>> Config.getStoredQuickText exception: " + e + "<<<");
        }
        
        return storedTexts;
    }

    /**
     * Saves quick texts.
     */
    public static final void setStoredQuickTexts(String[] quickTexts) {
        // Slot 37 is set to the current locale and committed before the texts are written, so the
        // next read does not treat them as another locale's texts. The result of the text write is
        // not checked.
        setGlobalInt((short) 37, Localizer.getLocaleIndex());
        commitGlobalConfig();
        configStore.setOpen(true);
        configStore.writeStrings("QUICKTEXT", quickTexts);
        configStore.close();
        configStore.setOpen(false);
    }

    /**
     * Clears a quick text entry at the given index.
     */
    public static final boolean clearQuickTextAt(int index) {
        // An index out of range returns false and writes nothing. Otherwise only that entry
        // becomes localized string 206, the empty marker, and the result of the write is returned.
        configStore.setOpen(true);
        
        String[] currentTexts = configStore.readStrings("QUICKTEXT");
        
        if (index >= 0 && index < currentTexts.length) {
            String[] updatedTexts = currentTexts;
            
            for (int i = 0; i < updatedTexts.length; i++) {
                if (i == index) {
                    updatedTexts[i] = Localizer.getString(206);
                }
            }
            
            boolean result = configStore.writeStrings("QUICKTEXT", updatedTexts);
            configStore.close();
            configStore.setOpen(false);
            return result;
        }
        
        configStore.close();
        configStore.setOpen(false);
        return false;
    }

    /**
     * Joins two string vectors with semicolon separator.
     */
    public static String joinNonEmpty(Vector leftList, Vector rightList) {
        // At each position, the first list's entry is used when non-empty, otherwise the second's.
        // When the lists differ in length, only the longer one is read. A ';' follows every
        // appended entry except at the last position. Example: ["a", ""] and ["x", "y"] give
        // "a;y".
        if (leftList == null) {
            leftList = new Vector();
        }
        if (rightList == null) {
            rightList = new Vector();
        }
        
        StringBuffer result = new StringBuffer();
        int count = Math.max(leftList.size(), rightList.size());
        
        for (int i = 0; i < count; i++) {
            String left = "";
            String right = "";
            boolean appended = false;
            
            if (leftList.size() == count) {
                left = (String) leftList.elementAt(i);
            }
            if (rightList.size() == count) {
                right = (String) rightList.elementAt(i);
            }
            
            if (!MailTextUtils.isNullOrEmpty(left)) {
                result.append(left);
                appended = true;
            } else if (!MailTextUtils.isNullOrEmpty(right)) {
                result.append(right);
                appended = true;
            }
            
            if (appended && i != count - 1) {
                result.append(';');
            }
        }
        
        return result.toString();
    }

    /**
     * Compares two version strings. Returns 0 when equal, 1 when the stored
     * version can be upgraded in place, 2 when the stores must be reset.
     */
    private static final int compareVersions(String versionA, String versionB) {
        if (versionB == null || versionB.equals("-1")) {
            return 2;
        }
        
        if (versionB.equals(versionA)) {
            return 0;
        }
        
        // Only these three stored-to-current steps are upgradable. Example: stored "3" with
        // current "4" gives 1, while stored "4" with current "3" gives 2.
        if ((versionB.equals("2") && versionA.equals("3")) ||
                (versionB.equals("3") && versionA.equals("4")) ||
                (versionB.equals("2") && versionA.equals("4"))) {
            return 1;
        }
        
        return 2;
    }

    /**
     * Returns the number of configured accounts.
     */
    public static final int getAccountCount() {
        return accounts.size();
    }

    /**
     * Returns the provider count.
     */
    public static final int getProviderCount() {
        // Counts only the rows chosen by providerKeys, not every providerRecords row.
        return providerSettings.length;
    }

    /**
     * Notifies listeners of account change.
     */
    public static final synchronized void notifyListeners(String accountId) {
        // Calls each listener in list order with the account id, on the calling thread and while
        // holding the class lock.
        int i = 0;
        AccountListener accountListener;
        
        while (listeners != null && i < listeners.size()) {
            accountListener = (AccountListener) listeners.elementAt(i);
            accountListener.onEvent(accountId);
            i++;
        }
    }

    /**
     * Finds account index by identifier.
     */
    public static final synchronized int findAccountIndex(String accountId) {
        // Field 10 is the account id. createAccount stores "" for a null id, so passing "" finds
        // the first account that has none.
        return findAccountIndexByField((short) 10, accountId);
    }

    /**
     * Finds the index of the account whose field 10 equals the value.
     */
    private static synchronized int findAccountIndexByField(short field, String value) {
        // Returns the lowest matching index, or -1. Records that are null, empty or longer than 37
        // fields are skipped.
        String[] account;
        
        if (accounts == null) {
            return -1;
        }
        
        for (int idx = 0; idx < accounts.size(); idx++) {
            if ((account = (String[]) accounts.elementAt(idx)) != null
                    && account.length > 0 && account.length <= 37
                    && account[10].equals(value)) {
                return idx;
            }
        }
        
        return -1;
    }

    /**
     * Gets the currently selected account index.
     */
    public static final synchronized int getSelectedAccountIndex() {
        // Slot 0 is parsed with 0 as the fallback and clamped to the last account. Example: slot
        // "5" with three accounts gives 2. With no accounts the result is -1, which
        // getSelectedProviderId takes to mean no account.
        int selectedIdx;
        
        if ((selectedIdx = parseIntOrDefault(globalSettings[0], 0)) >= accounts.size()) {
            selectedIdx = accounts.size() - 1;
        }
        
        return selectedIdx;
    }

    /**
     * Sets the currently selected account index.
     */
    public static final synchronized void setSelectedAccountIndex(int index) {
        // Only values above the size are clamped. The value stays in memory until
        // commitGlobalConfig writes it, and the getter clamps again on read.
        if (index > accounts.size()) {
            index = accounts.size() - 1;
        }
        
        globalSettings[0] = String.valueOf(index);
        dirty = true;
    }

    /**
     * Reads account field 25 as a number, or -1 for an unknown account.
     */
    public static final synchronized int getAccountSignatureMode(String accountId) {
        int idx;
        
        if (!isValidAccountIndex(idx = findAccountIndex(accountId))) {
            return -1;
        }
        
        // A field that does not parse as a number gives 0.
        return parseIntOrDefault(getAccountField(idx, 25), 0);
    }

    /**
     * Reads account field 26, or the localized default when field 36 is "false".
     */
    public static final synchronized String getAccountSignature(String accountId) {
        int idx;
        String signature = "";
        
        if (!isValidAccountIndex(idx = findAccountIndex(accountId))) {
            return signature;
        }
        
        String configured = getAccountField(idx, 36);
        signature = getAccountField(idx, 26);
        
        // Field 36 is "false" from createAccount until setAccountSignature stores a value.
        if (configured.equals("false")) {
            signature = Localizer.lookupShorts(Localizer.defaultSignatureIds);
        }
        
        return signature;
    }

    /**
     * Stores account fields 25 and 26 and marks them as configured.
     */
    public static final synchronized int setAccountSignature(String accountId, int signatureMode, String signature) {
        // Returns the account index, or -1 for an unknown id. The three calls below each save the
        // record separately.
        int idx;
        
        if (!isValidAccountIndex(idx = findAccountIndex(accountId))) {
            return -1;
        }
        
        setAccountField(idx, 25, Integer.toString(signatureMode), true);
        setAccountField(idx, 26, signature, true);
        setAccountField(idx, 36, "true", true);
        
        return idx;
    }

    /**
     * Saves global configuration if dirty.
     */
    private static synchronized boolean saveGlobalConfig() {
        // Writes GLOBALCONF only when dirty. dirty stays set when the store reports a failed
        // write, and the result is false exactly when something is still pending.
        boolean success = true;
        
        if (dirty) {
            configStore.setOpen(true);
            dirty = !configStore.writeStrings("GLOBALCONF", globalSettings);
            configStore.setOpen(false);
        }
        
        if (dirty) {
            success = false;
        }
        
        return success;
    }

    /**
     * Commits global configuration if dirty.
     */
    public static final synchronized boolean commitGlobalConfig() {
        // Public entry for callers after a batch of setters. Returns true when nothing was pending
        // or the write succeeded.
        boolean success = true;
        
        if (dirty) {
            success = saveGlobalConfig();
        }
        
        if (dirty) {
            success = false;
        }
        
        return success;
    }

    /**
     * Gets a global integer setting.
     */
    public static final synchronized int getGlobalInt(short fieldIndex) {
        // Throws NumberFormatException for a slot that does not hold an integer, such as slot 17
        // or 24, whose defaults are "".
        return Integer.parseInt(globalSettings[fieldIndex]);
    }

    /**
     * Gets global setting 10, whatever index is passed.
     */
    public static final synchronized String getGlobalStringField(short fieldIndex) {
        return globalSettings[10];
    }

    /**
     * Sets a global integer setting.
     */
    public static final synchronized void setGlobalInt(short fieldIndex, int value) {
        // Marks the settings dirty only. Nothing is written until commitGlobalConfig runs.
        globalSettings[fieldIndex] = String.valueOf(value);
        dirty = true;
    }

    /**
     * Gets a global flag setting.
     */
    public static final synchronized boolean getGlobalFlag(short fieldIndex) {
        // Only the exact text "1" counts as true.
        return "1".equals(globalSettings[fieldIndex]);
    }

    /**
     * Sets a global flag setting.
     */
    public static final synchronized void setGlobalFlag(short fieldIndex, boolean flag) {
        // Stores "1" or "0", the form getGlobalFlag reads. The change stays in memory until
        // commitGlobalConfig.
        globalSettings[fieldIndex] = flag ? "1" : "0";
        dirty = true;
    }

    /**
     * Sets global setting 10, whatever index is passed.
     */
    public static final synchronized void setGlobalString(short fieldIndex, String value) {
        globalSettings[10] = value;
        dirty = true;
    }

    /**
     * Returns the "off" string value.
     */
    public static final String getOffValue() {
        return "off";
    }

    /**
     * Returns true when field 9 of the account is empty.
     */
    public static final boolean isAccountAddressEmpty(int idx) {
        return MailTextUtils.isNullOrEmpty(getAccountField(idx, 9));
    }

    /**
     * Creates a new account, or replaces the one at accountIdx.
     */
    public static final synchronized int createAccount(int providerId, String accountName, String username, 
            String password, boolean savePassword, String emailAddress, String displayName, 
            int accountIdx, String accountId, String displayEmail, String lastSyncedUID, boolean autoSignIn) {
        
        // Ids from 34 up are rejected at once. A lower id needs a providerSettings row; without
        // one, providerRec is null and the copy below throws.
        if (providerId >= 34) {
            return -1;
        }
        
        String[] providerRec = getProviderRecordCopy(providerId);
        String[] account = new String[37];
        account[0] = String.valueOf(providerId);
        account[2] = providerRec[1];
        account[3] = providerRec[2];
        boolean providerSavesPassword = "1".equals(providerRec[7]);
        account[4] = accountName;
        account[5] = username;
        account[7] = savePassword ? "1" : "0";
        account[8] = "";
        account[9] = emailAddress;
        account[10] = accountId == null ? "" : accountId;
        account[12] = displayName == null ? "" : displayName;
        account[11] = "0";
        account[20] = lastSyncedUID;
        account[19] = displayEmail;
        account[13] = "";
        account[14] = String.valueOf(1);
        account[15] = "";
        // isAccountLocked compares field 16 with the clock. Field 18 below starts at "0", so a new
        // account is not locked.
        account[16] = String.valueOf(System.currentTimeMillis());
        account[17] = "";
        account[18] = "0";
        account[21] = "0";
        account[22] = "0";
        account[23] = "0";
        account[24] = "0";
        account[25] = getProviderField(providerId, (short) 14);
        account[26] = Localizer.lookupShorts(Localizer.defaultSignatureIds);
        account[27] = "";
        account[28] = "";
        account[1] = "";
        account[29] = "";
        account[30] = "";
        account[31] = "";
        account[32] = "";
        account[33] = "";
        account[34] = "0";
        account[35] = autoSignIn ? "1" : "0";
        account[36] = "false";
        
        // Field 5 must already hold the username here, because it is part of the encryption key.
        // The password argument is what gets encrypted, and only when both the caller's flag and
        // provider column 7 are "1". Otherwise an empty string is encrypted.
        encryptPassword(account, savePassword & providerSavesPassword ? password : "");
        
        int insertIdx = 0;
        
        // accountIdx -1 appends and saves under the next ACCT-n key, and an existing index
        // overwrites that record. Any other value returns -1 after the password work, storing
        // nothing.
        if (accountIdx == -1) {
            insertIdx = accounts.size();
            accounts.addElement(account);
        } else if (accountIdx >= 0 && accountIdx < accounts.size()) {
            insertIdx = accountIdx;
            accounts.setElementAt(account, insertIdx);
        } else {
            return -1;
        }
        
        saveAccountRecord(insertIdx);
        
        return insertIdx;
    }

    /**
     * Returns the default domain for a provider.
     */
    public static final String getProviderDomain(short providerId) {
        // Ids 0, 2 and 3 get a hard-coded domain suffix. Every other id, including those tested
        // below, gets "".
        if (providerId == 1) {
            return "";
        } else if (providerId == 4) {
            return "";
        } else if (providerId == 0) {
            return "@yahoo.com";
        } else if (providerId == 2) {
            return "@aol.com";
        } else if (providerId == 3) {
            return "@aim.com";
        } else if (providerId == 6) {
            return "";
        } else if (providerId == 9) {
            return "";
        } else if (providerId == 10) {
            return "";
        } else if (providerId == 11) {
            return "";
        } else if (providerId == 12) {
            return "";
        } else if (providerId == 13) {
            return "";
        }
        
        return "";
    }

    /**
     * Checks if an email address is already registered.
     */
    public static final boolean isDuplicateAddress(String providedAddress, int providerId, int excludeIdx, String domain) {
        // Field 5 is compared case-insensitively. The address is cut at '@' unless the provider
        // uses the find service (column 25), in which case the whole address is compared. With a
        // domain, field 17 must equal it or be empty; without one, a username and provider match
        // is enough. excludeIdx skips the account being edited. Example: "ab@cd" compares "AB"
        // with each field 5 in upper case.
        String[] account;
        int accountCount = accounts.size();
        String address;
        int atPos;
        
        if ((atPos = (address = providedAddress.toUpperCase()).indexOf("@")) != -1
                && atPos < address.length()) {
            if (!isFindServiceUsed(providerId)) {
                address = address.substring(0, atPos);
            }
        }
        
        String domainUpper = null;
        
        if (domain != null && domain.length() > 0) {
            domainUpper = domain.toUpperCase();
        }
        
        for (int idx = 0; idx < accountCount; idx++) {
            if (idx != excludeIdx) {
                account = (String[]) accounts.elementAt(idx);
                
                if (account[5].toUpperCase().equals(address)
                        && Integer.parseInt(account[0]) == providerId) {
                    if (domainUpper != null) {
                        if (account[17].toUpperCase().equals(domainUpper)
                                || MailTextUtils.isNullOrEmpty(account[17])) {
                            return true;
                        }
                    } else if (MailTextUtils.isNullOrEmpty(domainUpper)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Sets a field value for an account.
     */
    public static final synchronized void setAccountField(int idx, int fieldIndex, String value, boolean save) {
        // Null or empty values are stored as "". Field 6 goes through encryptPassword, so callers
        // pass plain text. Set field 5 before field 6, because the key uses field 5. With save
        // false, the change stays in memory until saveAccountRecord runs.
        if (!isValidAccountIndex(idx)) {
            return;
        }
        
        String[] account = (String[]) accounts.elementAt(idx);
        
        if (MailTextUtils.isNullOrEmpty(value)) {
            value = "";
        }
        
        if (fieldIndex == 6) {
            encryptPassword(account, value);
        } else {
            account[fieldIndex] = value;
        }
        
        if (save) {
            saveAccountRecord(idx);
        }
    }

    /**
     * Gets a field value for an account.
     */
    public static final synchronized String getAccountField(int idx, int fieldIndex) {
        // Field 6 comes back decrypted, and every other field is returned as stored. An invalid
        // index gives "".
        if (!isValidAccountIndex(idx)) {
            return "";
        }
        
        String[] account = (String[]) accounts.elementAt(idx);
        
        if (fieldIndex == 6) {
            return decryptPassword(account);
        } else {
            return account[fieldIndex];
        }
    }

    /**
     * Decrypts password for an account.
     */
    public static final synchronized String decryptPassword(String[] account) {
        // The key is global slot 15 followed by field 5. Field 6 must be re-encrypted whenever
        // either of them changes, as migrateLegacyAccounts does.
        String encryptedPwd = account[6];
        String username = account[5];
        return MailTextUtils.decryptHex(globalSettings[15] + username, encryptedPwd);
    }

    /**
     * Encrypts password for an account.
     */
    public static final synchronized void encryptPassword(String[] account, String password) {
        // Writes only into the given array and saves nothing.
        String username = account[5];
        account[6] = MailTextUtils.encryptHex(globalSettings[15] + username, password);
    }

    /**
     * Gets account record by index.
     */
    public static final synchronized String[] getAccountRecord(int idx) {
        // Returns the live record, not a copy. Writes through it change the account in memory, and
        // only a later saveAccountRecord stores them.
        if (!isValidAccountIndex(idx)) {
            return null;
        }
        
        return (String[]) accounts.elementAt(idx);
    }

    /**
     * Removes an account at the given index.
     */
    public static final synchronized boolean removeAccount(int idx) {
        // Removing the last record deletes its key. Otherwise every later key moves down one: key
        // k-1 is deleted and key k renamed to it. Example: removing index 1 of four renames ACCT-2
        // to ACCT-1 and ACCT-3 to ACCT-2, leaving keys 0 to 2 for loadAccountRecords. The vector
        // loses the element only if every step succeeded; a failed rename stops the loop.
        if (!isValidAccountIndex(idx)) {
            return false;
        }
        
        int accountCount = accounts.size();
        
        boolean success = true;
        
        configStore.setOpen(true);
        
        if (idx == accountCount - 1) {
            String record = "ACCT-" + idx;
            if (!configStore.delete(record)) {
                success = false;
            }
        } else {
            for (int k = 0; k < accountCount; k++) {
                if (k > idx) {
                    String oldRecord = "ACCT-" + k;
                    String newRecord = "ACCT-" + (k - 1);
                    
                    configStore.delete(newRecord);
                    
                    if (!configStore.renameKey(oldRecord, newRecord)) {
                        success = false;
                        break;
                    }
                }
            }
        }
        
        configStore.setOpen(false);
        
        if (success) {
            accounts.removeElementAt(idx);
        }
        
        return success;
    }

    /**
     * Gets all unbranded providers (column 21, isUnbranded, is "1").
     */
    public static final String[][] getUnbrandedProviders() {
        // Keeps providerKeys order. The returned rows are the providerSettings arrays themselves,
        // so callers must not change them.
        String[][] unbrandedProviders;
        int count;
        
        Vector resultVector = new Vector();
        
        for (int i = 0; i < providerSettings.length; i++) {
            if (isProviderUnbranded(Integer.parseInt(providerSettings[i][8]))) {
                resultVector.addElement(providerSettings[i]);
            }
        }
        
        count = resultVector.size();
        unbrandedProviders = new String[count][];
        
        for (int i = 0; i < count; i++) {
            unbrandedProviders[i] = (String[]) resultVector.elementAt(i);
        }
        
        return unbrandedProviders;
    }

    /**
     * Creates a copy of the provider table.
     */
    public static final String[][] copyProviderTable() {
        // Copies only the outer array. Each row is still the shared providerSettings row.
        String[][] copy = new String[providerSettings.length][];
        System.arraycopy(providerSettings, 0, copy, 0, providerSettings.length);
        return copy;
    }

    /**
     * Column 22 (support.other.domains) counts as enabled when it is "2", and when it is "1" only
     * if checkStrict is true. Any other value, or an unknown provider, counts as disabled.
     */
    public static boolean supportsOtherDomains(int providerNum, boolean checkStrict) {
        String otherDomains = getProviderFieldRaw(providerNum, (short) 22);
        return "2".equals(otherDomains) || checkStrict
                && "1".equals(otherDomains);
    }

    public static boolean isProviderUnbranded(int providerId) {
        return "1".equals(getProviderFieldRaw(providerId, (short) 21));
    }

    /**
     * Column 25. isDuplicateAddress uses it to choose between comparing the whole address and only
     * the part before '@'.
     */
    public static boolean isFindServiceUsed(int providerId) {
        return "1".equals(getProviderFieldRaw(providerId, (short) 25));
    }

    public static boolean isFindServiceWarningDisabled(int providerId) {
        return "1".equals(getProviderFieldRaw(providerId, (short) 26));
    }

    /**
     * Column 2 parsed as an int. Returns -1 for ids outside 0 to 33 or with no row. The same
     * column is what account field 3 stores.
     */
    public static final int getProviderIconIndex(int providerId) {
        if (providerId < 0 || providerId >= 34) {
            return -1;
        }
        
        int i = 0;
        
        for (; i < providerSettings.length; i++) {
            if (Integer.parseInt(providerSettings[i][8]) == providerId) {
                return Integer.parseInt(providerSettings[i][2]);
            }
        }
        
        return -1;
    }

    /**
     * Returns the column as stored, or "" when the id is out of range or has no row, so callers
     * can test the length instead of null. fieldIndex must lie within the row.
     */
    public static final String getProviderField(int providerId, short fieldIndex) {
        String value = "";
        
        if (providerId < 0 || providerId >= 34) {
            return value;
        }
        
        int i = 0;
        
        for (; i < providerSettings.length; i++) {
            if (Integer.parseInt(providerSettings[i][8]) == providerId) {
                value = providerSettings[i][fieldIndex].substring(0);
                break;
            }
        }
        
        return value;
    }

    /**
     * Like getProviderField, but gives null for an unknown id. Every caller compares with
     * "1".equals, which turns null into false.
     */
    private static String getProviderFieldRaw(int providerId, short fieldIndex) {
        if (providerId >= 0 && providerId < 34) {
            for (int i = 0; i < providerSettings.length; i++) {
                if (Integer.parseInt(providerSettings[i][8]) == providerId) {
                    return providerSettings[i][fieldIndex];
                }
            }
        }
        
        return null;
    }

    /**
     * True when column 6 (isGeneric) equals "1". Unknown providers are not generic.
     */
    public static final boolean isProviderGeneric(int providerId) {
        if (providerId < 0 || providerId >= 34) {
            return false;
        }
        
        int i = 0;
        
        for (; i < providerSettings.length; i++) {
            if (Integer.parseInt(providerSettings[i][8]) == providerId) {
                return "1".equals(providerSettings[i][6]);
            }
        }
        
        return false;
    }

    /**
     * True for any id that is not generic, except ids 8 and 31, which are never excluded. Example:
     * with the tables shown, id 27 is generic and not excluded, while id 0 is not generic and is
     * excluded.
     */
    public static final boolean isProviderExcluded(int providerEnum) {
        if (!isProviderGeneric(providerEnum)
                && (providerEnum != 8 && providerEnum != 31)) {
            return true;
        }
        
        return false;
    }

    /**
     * Returns a fresh array holding the row's columns, so changing it leaves providerSettings
     * alone. Returns null for ids out of range or without a row.
     */
    public static final String[] getProviderRecordCopy(int providerNum) {
        String[] providerRec;
        
        if (providerNum < 0 || providerNum >= 34) {
            return null;
        }
        
        providerRec = null;
        int idx = 0;
        
        for (; idx < providerSettings.length; idx++) {
            if (Integer.parseInt(providerSettings[idx][8]) == providerNum) {
                providerRec = providerSettings[idx];
                break;
            }
        }
        
        if (providerRec == null) {
            return null;
        }
        
        String[] result = new String[providerRec.length];
        System.arraycopy(providerRec, 0, result, 0, providerRec.length);
        return result;
    }

    /**
     * Writes the whole in-memory record under ACCT-idx and returns the store's result. Returns
     * false for an invalid index.
     */
    public static final synchronized boolean saveAccountRecord(int idx) {
        if (!isValidAccountIndex(idx)) {
            return false;
        }
        
        boolean success = true;
        configStore.setOpen(true);
        success = configStore.writeStrings("ACCT-" + idx, (String[]) accounts.elementAt(idx));
        configStore.setOpen(false);
        return success;
    }

    private static final boolean isValidAccountIndex(int idx) {
        if (idx < 0 || idx >= accounts.size()) {
            return false;
        }
        return true;
    }

    /**
     * Exact, case-sensitive match on field 4 within the same provider, skipping skipIdx. Pass -1
     * to check every account.
     */
    public static final synchronized boolean isAccountNameInUse(String name, int provNum, int skipIdx) {
        String[] record;
        int count = accounts.size();
        
        for (int i = 0; i < count; i++) {
            if (i != skipIdx
                    && (record = (String[]) accounts.elementAt(i))[4].compareTo(name) == 0
                    && Integer.parseInt(record[0]) == provNum) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Integer.MAX_VALUE until applyProvider has run once.
     */
    public static final int getCurrentProvider() {
        return currentProvider;
    }

    public static final int getRequestedProvider() {
        return requestedProvider;
    }

    /**
     * The type is stored before applying, so getRequestedProvider reports it even when
     * applyProvider changes nothing. The call always passes saveHistory true.
     */
    public static final void requestProvider(int providerType, boolean updateUI) {
        requestedProvider = providerType;
        applyProvider(providerType, updateUI, true);
    }

    /**
     * providerType is a type index into providerTypes, not a provider id. A negative providerType keeps the
     * current type, or picks type 3 when none has been applied yet.
     */
    public static final void applyProvider(int providerType, boolean updateUI, boolean saveHistory) {
        if (saveHistory) {
            ListScreen.setInitialScrollIndicatorMode((short) 1);
            ListScreen.setFullScreen(false);
        }
        
        int previousProvider = currentProvider;
        boolean switchTheme = true;
        
        // With updateUI false and the same type already applied, the theme step is skipped, but
        // colors and soft keys below are still updated.
        if (!updateUI && currentProvider != Integer.MAX_VALUE && providerType == previousProvider) {
            switchTheme = false;
        }
        
        if (switchTheme) {
            if (providerType < 0) {
                if (currentProvider == Integer.MAX_VALUE) {
                    currentProvider = 3;
                }
            } else {
                currentProvider = providerType;
            }
            
            // Theme resources reload only when the applied type actually changed.
            if (previousProvider != currentProvider) {
                if (saveHistory) {
                    Localizer.setProviderType(providerTypes[currentProvider], currentProvider);
                    ListScreen.markResourcesStale(false);
                }
                
                MailTextUtils.setDefaultTheme(providerTypes[currentProvider]);
                
                if (saveHistory) {
                    ListScreen.setDefaultHeaderImage(1048576);
                    ListScreen.setDefaultImageId(1048832);
                }
            }
        }
        
        if (saveHistory) {
            ListScreen.disableTruncateAtStart(false);
        }
        
        // Receives the raw argument, negative values included.
        Localizer.setColorScheme(providerType);
        boolean enabled = true;
        
        // Commands follow column 23 of the provider whose column 2 equals providerType. When none
        // matches, providerId stays -1, the lookup gives "" and commands are disabled. A negative
        // providerType leaves them enabled.
        if (providerType >= 0) {
            int providerId = -1;
            
            for (int i = 0; i < providerSettings.length; i++) {
                if (Integer.parseInt(providerSettings[i][2]) == providerType) {
                    providerId = Integer.parseInt(providerSettings[i][8]);
                    break;
                }
            }
            
            enabled = "1".equals(getProviderField(providerId, (short) 23));
        }
        
        ListScreen.initSoftKeyRenderer(enabled);
    }

    /**
     * Trims before parsing, and only a NumberFormatException falls back to defaultValue, so value
     * must not be null.
     */
    public static final int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * The long counterpart of parseIntOrDefault. isAccountLocked uses it with Long.MAX_VALUE as
     * the fallback.
     */
    private static long parseLongOrDefault(String value, long defaultValue) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Field 0 of the record is the provider id.
     */
    public static Image getProviderIcon(String[] account, int width) {
        return createProviderIcon((short) Integer.parseInt(account[0]), width);
    }

    /**
     * Unbranded providers get a width x 32 image with the provider name centred. Example: a font 20
     * pixels high is drawn at y = (32 - 20) / 2 = 6. Other providers get the stock icon from
     * MailTextUtils.
     */
    public static Image createProviderIcon(short providerId, int width) {
        if (isProviderUnbranded(providerId)) {
            String providerName = resolveProviderName("" + providerId, getSelectedAccountIndex());
            int iconWidth = width;
            Image icon = Image.createImage(width, 32);
            Graphics g = icon.getGraphics();
            g.setColor(ListScreen.backgroundColor);
            g.fillRect(0, 0, iconWidth, 32);
            Font font = ListScreen.boldFont;
            g.setColor(ListScreen.textColor);
            g.setFont(font);
            g.drawString(ListScreen.truncateText(font, providerName, iconWidth), iconWidth / 2, (32 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            return icon;
        }
        return MailTextUtils.getIcon(1048576);
    }

    /**
     * Indices 0 to 13 pass through; anything else uses icon 3.
     */
    public static int getIconResourceId(int iconIndex) {
        if (iconIndex < 0 || iconIndex >= 14) {
            return MailTextUtils.makeIconCode(1050368, 3);
        }
        return MailTextUtils.makeIconCode(1050368, iconIndex);
    }

    /**
     * Left-pads text with '0' to width characters, or cuts it to its first width characters. Examples:
     * ("7", width 3) gives "007", ("12345", width 3) gives "123", and null or empty gives "".
     */
    public static final String padWithZeros(boolean atFront, char fillChar, int width, String text) {
        if (MailTextUtils.isNullOrEmpty(text)) {
            return "";
        }
        
        if (text.length() >= width) {
            return text.substring(0, width);
        }
        
        String pad = "";
        
        for (int i = 0; i < width - text.length(); i++) {
            pad = pad + '0';
        }
        
        return pad + text;
    }

    /**
     * Null gives an empty vector. Otherwise the elements are added in array order.
     */
    public static final Vector toVector(String[] array) {
        if (array == null) {
            return new Vector();
        }
        
        Vector vector = new Vector(array.length);
        
        for (int i = 0; i < array.length; i++) {
            vector.addElement(array[i]);
        }
        
        return vector;
    }

    /**
     * Null or an empty vector gives a zero-length array. Every element must be a String, or the
     * cast throws.
     */
    public static final String[] toStringArray(Vector vector) {
        if (vector == null) {
            return new String[0];
        }
        
        if (vector.size() <= 0) {
            return new String[0];
        }
        
        String[] array = new String[vector.size()];
        
        for (int i = 0; i < vector.size(); i++) {
            array[i] = (String) vector.elementAt(i);
        }
        
        return array;
    }

    /**
     * MD5 hex digest of the low-order bytes of the string's characters.
     */
    public static final String computeMd5(String input) {
        byte[] message = new byte[input.length()];
        for (int i = 0; i < input.length(); i++) {
            message[i] = (byte) input.charAt(i);
        }
        int originalInputLength = message.length;
        long inputLengthInBits = originalInputLength << 3;

        // Pads so that the message, a 0x80 byte and an 8-byte length fill whole 64-byte blocks.
        // Examples: 3 bytes get 61 more, for 64 in all; 60 bytes are past 56, so they get 68, for
        // 128.
        int padLength = (originalInputLength % 64 < 56
                ? 64 - (originalInputLength % 64)
                : 64 - (originalInputLength % 64) + 64);
        byte[] padded = new byte[message.length + padLength];

        for (int i = 0; i < message.length; i++) {
            padded[i] = message[i];
        }
        padded[message.length] = (byte) 0x80;

        for (int i = padded.length + 1; i < padded.length - 8; i++) {
            padded[i] = (byte) 0x0;
        }

        // The bit length goes into the last 8 bytes, least significant byte first. Example: 3
        // bytes give 24, so those bytes are 0x18 and then seven zeros.
        for (int i = 0; i < 8; i++) {
            padded[padded.length - 8 + i] = (byte) (inputLengthInBits & 0xFF);
            inputLengthInBits >>= 8;
        }

        // The four state words start at the MD5 initial values.
        int a = 0x67452301;
        int b = 0xEFCDAB89;
        int c = 0x98BADCFE;
        int d = 0x10325476;

        int[] wordArray = new int[padded.length / 4];
        // Packs each group of 4 bytes into one int, least significant byte first, as MD5 requires.
        for (int i = 0; i < padded.length; i = i + 4) {
            wordArray[i / 4] = (padded[i] & 0xFF) + ((padded[i + 1] & 0xFF) << 8) + ((padded[i + 2] & 0xFF) << 16) + ((padded[i + 3] & 0xFF) << 24);
        }

        for (int q = 0; q < wordArray.length / 16; q++) {
            int tmpA = a;
            int tmpB = b;
            int tmpC = c;
            int tmpD = d;

            a = md5F(b, c, d) + a + wordArray[0 + q * 16] - 680876936;
            a = rotateLeft(a, 7);
            a = b + a;

            d = md5F(a, b, c) + d + wordArray[1 + q * 16] - 389564586;
            d = rotateLeft(d, 12);
            d = a + d;

            c = md5F(d, a, b) + c + wordArray[2 + q * 16] + 606105819;
            c = rotateLeft(c, 17);
            c = d + c;

            b = md5F(c, d, a) + b + wordArray[3 + q * 16] - 1044525330;
            b = rotateLeft(b, 22);
            b = c + b;

            a = md5F(b, c, d) + a + wordArray[4 + q * 16] - 176418897;
            a = rotateLeft(a, 7);
            a = b + a;

            d = md5F(a, b, c) + d + wordArray[5 + q * 16] + 1200080426;
            d = rotateLeft(d, 12);
            d = a + d;

            c = md5F(d, a, b) + c + wordArray[6 + q * 16] - 1473231341;
            c = rotateLeft(c, 17);
            c = d + c;

            b = md5F(c, d, a) + b + wordArray[7 + q * 16] - 45705983;
            b = rotateLeft(b, 22);
            b = c + b;

            a = md5F(b, c, d) + a + wordArray[8 + q * 16] + 1770035416;
            a = rotateLeft(a, 7);
            a = b + a;

            d = md5F(a, b, c) + d + wordArray[9 + q * 16] - 1958414417;
            d = rotateLeft(d, 12);
            d = a + d;

            c = md5F(d, a, b) + c + wordArray[10 + q * 16] - 42063;
            c = rotateLeft(c, 17);
            c = d + c;

            b = md5F(c, d, a) + b + wordArray[11 + q * 16] - 1990404162;
            b = rotateLeft(b, 22);
            b = c + b;

            a = md5F(b, c, d) + a + wordArray[12 + q * 16] + 1804603682;
            a = rotateLeft(a, 7);
            a = b + a;

            d = md5F(a, b, c) + d + wordArray[13 + q * 16] - 40341101;
            d = rotateLeft(d, 12);
            d = a + d;

            c = md5F(d, a, b) + c + wordArray[14 + q * 16] - 1502002290;
            c = rotateLeft(c, 17);
            c = d + c;

            b = md5F(c, d, a) + b + wordArray[15 + q * 16] + 1236535329;
            b = rotateLeft(b, 22);
            b = c + b;

            // Round 2 takes words in the order 1, 6, 11, 0 and so on, stepping by 5 modulo 16.
            a = md5G(b, c, d) + a + wordArray[1 + q * 16] - 165796510;
            a = rotateLeft(a, 5);
            a = b + a;

            d = md5G(a, b, c) + d + wordArray[6 + q * 16] - 1069501632;
            d = rotateLeft(d, 9);
            d = a + d;

            c = md5G(d, a, b) + c + wordArray[11 + q * 16] + 643717713;
            c = rotateLeft(c, 14);
            c = d + c;

            b = md5G(c, d, a) + b + wordArray[0 + q * 16] - 373897302;
            b = rotateLeft(b, 20);
            b = c + b;

            a = md5G(b, c, d) + a + wordArray[5 + q * 16] - 701558691;
            a = rotateLeft(a, 5);
            a = b + a;

            d = md5G(a, b, c) + d + wordArray[10 + q * 16] + 38016083;
            d = rotateLeft(d, 9);
            d = a + d;

            c = md5G(d, a, b) + c + wordArray[15 + q * 16] - 660478335;
            c = rotateLeft(c, 14);
            c = d + c;

            b = md5G(c, d, a) + b + wordArray[4 + q * 16] - 405537848;
            b = rotateLeft(b, 20);
            b = c + b;

            a = md5G(b, c, d) + a + wordArray[9 + q * 16] + 568446438;
            a = rotateLeft(a, 5);
            a = b + a;

            d = md5G(a, b, c) + d + wordArray[14 + q * 16] - 1019803690;
            d = rotateLeft(d, 9);
            d = a + d;

            c = md5G(d, a, b) + c + wordArray[3 + q * 16] - 187363961;
            c = rotateLeft(c, 14);
            c = d + c;

            b = md5G(c, d, a) + b + wordArray[8 + q * 16] + 1163531501;
            b = rotateLeft(b, 20);
            b = c + b;

            a = md5G(b, c, d) + a + wordArray[13 + q * 16] - 1444681467;
            a = rotateLeft(a, 5);
            a = b + a;

            d = md5G(a, b, c) + d + wordArray[2 + q * 16] - 51403784;
            d = rotateLeft(d, 9);
            d = a + d;

            c = md5G(d, a, b) + c + wordArray[7 + q * 16] + 1735328473;
            c = rotateLeft(c, 14);
            c = d + c;

            b = md5G(c, d, a) + b + wordArray[12 + q * 16] - 1926607734;
            b = rotateLeft(b, 20);
            b = c + b;

            // Round 3 starts at word 5 and steps by 3 modulo 16: 5, 8, 11, 14, 1 and so on.
            a = md5H(b, c, d) + a + wordArray[5 + q * 16] - 378558;
            a = rotateLeft(a, 4);
            a = b + a;

            d = md5H(a, b, c) + d + wordArray[8 + q * 16] - 2022574463;
            d = rotateLeft(d, 11);
            d = a + d;

            c = md5H(d, a, b) + c + wordArray[11 + q * 16] + 1839030562;
            c = rotateLeft(c, 16);
            c = d + c;

            b = md5H(c, d, a) + b + wordArray[14 + q * 16] - 35309556;
            b = rotateLeft(b, 23);
            b = c + b;

            a = md5H(b, c, d) + a + wordArray[1 + q * 16] - 1530992060;
            a = rotateLeft(a, 4);
            a = b + a;

            d = md5H(a, b, c) + d + wordArray[4 + q * 16] + 1272893353;
            d = rotateLeft(d, 11);
            d = a + d;

            c = md5H(d, a, b) + c + wordArray[7 + q * 16] - 155497632;
            c = rotateLeft(c, 16);
            c = d + c;

            b = md5H(c, d, a) + b + wordArray[10 + q * 16] - 1094730640;
            b = rotateLeft(b, 23);
            b = c + b;

            a = md5H(b, c, d) + a + wordArray[13 + q * 16] + 681279174;
            a = rotateLeft(a, 4);
            a = b + a;

            d = md5H(a, b, c) + d + wordArray[0 + q * 16] - 358537222;
            d = rotateLeft(d, 11);
            d = a + d;

            c = md5H(d, a, b) + c + wordArray[3 + q * 16] - 722521979;
            c = rotateLeft(c, 16);
            c = d + c;

            b = md5H(c, d, a) + b + wordArray[6 + q * 16] + 76029189;
            b = rotateLeft(b, 23);
            b = c + b;

            a = md5H(b, c, d) + a + wordArray[9 + q * 16] - 640364487;
            a = rotateLeft(a, 4);
            a = b + a;

            d = md5H(a, b, c) + d + wordArray[12 + q * 16] - 421815835;
            d = rotateLeft(d, 11);
            d = a + d;

            c = md5H(d, a, b) + c + wordArray[15 + q * 16] + 530742520;
            c = rotateLeft(c, 16);
            c = d + c;

            b = md5H(c, d, a) + b + wordArray[2 + q * 16] - 995338651;
            b = rotateLeft(b, 23);
            b = c + b;

            // Round 4 starts at word 0 and steps by 7 modulo 16: 0, 7, 14, 5 and so on.
            a = md5I(b, c, d) + a + wordArray[0 + q * 16] - 198630844;
            a = rotateLeft(a, 6);
            a = b + a;

            d = md5I(a, b, c) + d + wordArray[7 + q * 16] + 1126891415;
            d = rotateLeft(d, 10);
            d = a + d;

            c = md5I(d, a, b) + c + wordArray[14 + q * 16] - 1416354905;
            c = rotateLeft(c, 15);
            c = d + c;

            b = md5I(c, d, a) + b + wordArray[5 + q * 16] - 57434055;
            b = rotateLeft(b, 21);
            b = c + b;

            a = md5I(b, c, d) + a + wordArray[12 + q * 16] + 1700485571;
            a = rotateLeft(a, 6);
            a = b + a;

            d = md5I(a, b, c) + d + wordArray[3 + q * 16] - 1894986606;
            d = rotateLeft(d, 10);
            d = a + d;

            c = md5I(d, a, b) + c + wordArray[10 + q * 16] - 1051523;
            c = rotateLeft(c, 15);
            c = d + c;

            b = md5I(c, d, a) + b + wordArray[1 + q * 16] - 2054922799;
            b = rotateLeft(b, 21);
            b = c + b;

            a = md5I(b, c, d) + a + wordArray[8 + q * 16] + 1873313359;
            a = rotateLeft(a, 6);
            a = b + a;

            d = md5I(a, b, c) + d + wordArray[15 + q * 16] - 30611744;
            d = rotateLeft(d, 10);
            d = a + d;

            c = md5I(d, a, b) + c + wordArray[6 + q * 16] - 1560198380;
            c = rotateLeft(c, 15);
            c = d + c;

            b = md5I(c, d, a) + b + wordArray[13 + q * 16] + 1309151649;
            b = rotateLeft(b, 21);
            b = c + b;

            a = md5I(b, c, d) + a + wordArray[4 + q * 16] - 145523070;
            a = rotateLeft(a, 6);
            a = b + a;

            d = md5I(a, b, c) + d + wordArray[11 + q * 16] - 1120210379;
            d = rotateLeft(d, 10);
            d = a + d;

            c = md5I(d, a, b) + c + wordArray[2 + q * 16] + 718787259;
            c = rotateLeft(c, 15);
            c = d + c;

            b = md5I(c, d, a) + b + wordArray[9 + q * 16] - 343485551;
            b = rotateLeft(b, 21);
            b = c + b;

            a += tmpA;
            b += tmpB;
            c += tmpC;
            d += tmpD;
        }
        // The output is the four state words in order, each written byte by byte from least
        // significant up, which gives the usual 32 hex digits.
        return toHexWord(a) + toHexWord(b) + toHexWord(c) + toHexWord(d);
    }

    /**
     * Uses >>> so the high bits rotated to the bottom arrive without sign extension.
     */
    private static int rotateLeft(int number, int bitsToShift) {
        return (number << bitsToShift) | (number >>> (32 - bitsToShift));
    }

    /**
     * Emits the four bytes of word from least to most significant, two hex digits each. Example:
     * 0x01020304 gives "04030201".
     */
    private static String toHexWord(int word) {
        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < 4; j++) {
            buf.append(Integer.toString((word >> 4) & 0x0F, 16));
            buf.append(Integer.toString(word & 0x0F, 16));
            word >>= 8;
        }
        return buf.toString();
    }

    private static int md5F(int b, int c, int d) {
        return (b & c) | ((~b) & d);
    }

    private static int md5G(int b, int c, int d) {
        return (b & d) | (c & (~d));
    }

    private static int md5H(int b, int c, int d) {
        return b ^ c ^ d;
    }

    private static int md5I(int b, int c, int d) {
        return c ^ (b | (~d));
    }

    /**
     * Fills each array only while it is null, with one localized string per name. Index order
     * follows Calendar, with January and Sunday first.
     */
    private static final void initLocalizedNames() {
        if (localizedMonths == null) {
            localizedMonths = new String[]{
                Localizer.getString(77),
                Localizer.getString(81),
                Localizer.getString(82),
                Localizer.getString(83),
                Localizer.getString(84),
                Localizer.getString(85),
                Localizer.getString(86),
                Localizer.getString(87),
                Localizer.getString(88),
                Localizer.getString(78),
                Localizer.getString(79),
                Localizer.getString(80)
            };
        }

        if (localizedDays == null) {
            localizedDays = new String[]{
                Localizer.getString(76),
                Localizer.getString(70),
                Localizer.getString(71),
                Localizer.getString(72),
                Localizer.getString(73),
                Localizer.getString(74),
                Localizer.getString(75)
            };
        }
    }

    /**
     * Clears the cached names first, so a locale change since the last call is picked up. Each
     * English month abbreviation, then each day abbreviation, is passed to Localizer.replaceAll
     * with the localized name at the same index.
     */
    public static final String localizeDateNames(String text) {
        localizedMonths = null;
        localizedDays = null;
        initLocalizedNames();

        String result = text;

        for (int i = 0; i < englishMonths.length; i++) {
            result = Localizer.replaceAll(result, englishMonths[i], localizedMonths[i]);
        }

        for (int i = 0; i < englishDays.length; i++) {
            result = Localizer.replaceAll(result, englishDays[i], localizedDays[i]);
        }

        return result;
    }

    /**
     * The format is month name, day, a 12-hour time and the zone id. Calendar.HOUR runs from 0 to
     * 11, so 15:05:09 on day 7 gives "<month> 7, 03:05:09 PM " plus the id, and noon shows as 00.
     * Unlike localizeDateNames, this keeps any cached names.
     */
    public static final String getFormattedTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        initLocalizedNames();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        StringBuffer result = new StringBuffer();
        result.append(localizedMonths[calendar.get(Calendar.MONTH)]).append(" ").append(calendar.get(Calendar.DAY_OF_MONTH)).append(", ");

        int hour = calendar.get(Calendar.HOUR);
        if (hour < 10) {
            result.append('0');
        }
        result.append(hour);

        result.append(':');

        int minute = calendar.get(Calendar.MINUTE);
        if (minute < 10) {
            result.append('0');
        }
        result.append(minute);

        result.append(':');

        int second = calendar.get(Calendar.SECOND);
        if (second < 10) {
            result.append('0');
        }
        result.append(second);

        result.append(calendar.get(Calendar.AM_PM) == Calendar.AM ? " AM " : " PM ");
        result.append(calendar.getTimeZone().getID());

        return result.toString();
    }

    /**
     * An account is locked only while field 18 holds something other than "" or "0" and field 16,
     * read as milliseconds, is still in the future. An unparseable field 16 counts as
     * Long.MAX_VALUE, so such an account stays locked.
     */
    public static final boolean isAccountLocked(int idx) {
        if (!isValidAccountIndex(idx)) {
            return false;
        }

        String[] account = (String[]) accounts.elementAt(idx);
        if (MailTextUtils.isNullOrEmpty(account[18])) {
            return false;
        }

        if (account[18].equals("0")) {
            return false;
        }

        long timeout = parseLongOrDefault(account[16], Long.MAX_VALUE);
        if (timeout > System.currentTimeMillis()) {
            return true;
        }

        return false;
    }

    /**
     * Adds the listener only when it is not already present.
     */
    public static void addListener(AccountListener listener) {
        if (listeners == null) {
            listeners = new Vector();
        }
        if (listeners.indexOf(listener) == -1) {
            listeners.addElement(listener);
        }
    }

    /**
     * Removes every occurrence of the listener. Does nothing when no listener was ever added.
     */
    public static void removeListener(AccountListener listener) {
        if (listeners != null) {
            while (listeners.indexOf(listener) != -1) {
                listeners.removeElement(listener);
            }
        }
    }

    public static boolean hasListener(AccountListener listener) {
        if (listener == null || listeners == null) {
            return false;
        }
        return listeners.contains(listener);
    }

    public static short getDefaultProvider() {
        return defaultProvider;
    }

    /**
     * Indexed by provider id; ids outside the table give "".
     */
    public static String getDomainSuffix(int providerId) {
        if (providerId < 0 || providerId >= domainSuffixes.length) {
            return "";
        }
        return domainSuffixes[providerId];
    }

    /**
     * Returns field 0, the provider id, of the selected account, or fallbackProviderId when there
     * is no account.
     */
    public static int getSelectedProviderId() {
        int idx;
        if ((idx = getSelectedAccountIndex()) < 0) {
            return fallbackProviderId;
        }

        // Field 0 must be numeric, or parseInt throws.
        return Integer.parseInt(getAccountField(idx, 0));
    }

    public static void setFallbackProviderId(int providerId) {
        fallbackProviderId = providerId;
    }

    /**
     * Provider column 12 (length.subject), capped at 300. An empty column or a null account gives 300.
     * Examples: "120" gives 120 and "600" gives 300.
     */
    public static int getMaxSubjectLength(String[] account) {
        int maxLength = 300;

        if (account != null) {
            int providerId = Integer.parseInt(account[0]);
            String value = getProviderField(providerId, (short) 12);
            if (value.length() > 0) {
                maxLength = Integer.parseInt(value);
            }
            if (maxLength > 300) {
                maxLength = 300;
            }
        }

        return maxLength;
    }

    /**
     * Unknown providers count as available. Otherwise column 28 decides: 0 means never; 1 means
     * available when bit providerId of global slot 5 is clear; 2 means available unless
     * checkAccount is set and the selected account has a domain (field 17) or username (field 5);
     * any other value means always. Example: slot 5 = 5 (bits 0 and 2) blocks ids 0 and 2 and
     * allows id 1.
     */
    public static final boolean isProviderAvailable(int providerId, boolean checkAccount) {
        String[] provider;

        if ((provider = getProviderRecordCopy(providerId)) == null) {
            return true;
        }

        switch (Integer.valueOf(provider[28]).intValue()) {
            case 0:
                return false;

            case 1:
                return ((getGlobalInt((short) 5) >> providerId) & 1) == 0;

            case 2:
                String domain = getAccountField(getSelectedAccountIndex(), 17);
                String username = getAccountField(getSelectedAccountIndex(), 5);

                if (checkAccount
                        && (!MailTextUtils.isNullOrEmpty(domain)
                        || !MailTextUtils.isNullOrEmpty(username))) {
                    return false;
                }
        }

        return true;
    }

    /**
     * Column 31 must be exactly "1". An unknown id gives "" and so false.
     */
    public static final boolean isAutoSignInDefaultEnabled(int providerId) {
        return getProviderField(providerId, (short) 31).equals("1");
    }

    /**
     * Treats an empty field 35, which is also what an invalid index yields, as enabled. Otherwise
     * only "1" counts.
     */
    public static final boolean isAutoSignInEnabled(int idx) {
        String accountField = getAccountField(idx, 35);
        if (MailTextUtils.isNullOrEmpty(accountField)) {
            return true;
        }
        return accountField.equals("1");
    }

    /**
     * Sets or clears one bit of global slot 11 and commits at once. Example: flags 0 with bitIndex
     * 3 enabled become 8. A bitIndex of 34 or more is ignored.
     */
    public static void setAccountFlagBit(int bitIndex, int selectedAccountIdx, boolean enabled) {
        if (bitIndex < 34) {
            int flags = getGlobalInt((short) 11);
            if (!enabled) {
                flags &= ~(1 << bitIndex);
            } else {
                flags |= (1 << bitIndex);
            }
            setGlobalInt((short) 11, flags);
            commitGlobalConfig();
        }
    }

    /**
     * Reads the slot 11 bitmask that setAccountFlagBit writes.
     */
    public static boolean hasGlobalFlagBit(int bitIndex, int selectedAccountIdx) {
        return (getGlobalInt((short) 11) & (1 << bitIndex)) != 0;
    }

    /**
     * Sets one of the account change flags 22 to 24 without saving the record.
     */
    public static void setAccountChangeFlag(int accountIdx, int flagIndex, boolean enabled) {
        // flagIndex 0, 1 and 2 map to account fields 22, 23 and 24. The change is not saved, so a
        // later saveAccountRecord must persist it.
        if (flagIndex >= 3) {
            return;
        }
        switch (flagIndex) {
            case 0:
                setAccountField(accountIdx, 22, enabled ? "1" : "0", false);
                break;
            case 1:
                setAccountField(accountIdx, 23, enabled ? "1" : "0", false);
                break;
            case 2:
                setAccountField(accountIdx, 24, enabled ? "1" : "0", false);
                break;
            default:
                break;
        }
    }

    /**
     * Any stored value other than "0" counts as enabled, "" included. An invalid account, a
     * flagIndex of 3 or more, or a negative flagIndex gives false.
     */
    public static boolean getAccountChangeFlag(int accIdx, int flagIndex) {
        boolean enabled;
        String[] account;

        enabled = false;

        if ((account = getAccountRecord(accIdx)) == null) {
            return false;
        }

        if (flagIndex >= 3) {
            return enabled;
        }
        switch (flagIndex) {
            case 0:
                enabled = account[22].compareTo("0") != 0;
                break;
            case 1:
                enabled = account[23].compareTo("0") != 0;
                break;
            case 2:
                enabled = account[24].compareTo("0") != 0;
                break;
            default:
                break;
        }

        return enabled;
    }
}
