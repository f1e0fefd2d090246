package emailapp.mailbox;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.InEmulator;
import emailapp.lang.Localizer;
import emailapp.store.KeyValueStore;

@RunWith(InEmulator.class)
public class AccountConfigTest {

    @Test
    public void firstStartWritesTheDefaultSettings() {
        // This is the store prefix the config uses; in a fresh emulator it holds what the first
        // start wrote.
        KeyValueStore store = new KeyValueStore("ACCT-", -1, -1, false);
        String[] global = store.readStrings("GLOBALCONF");
        // The global record has 38 fields. Field 15 is drawn at random, so it is only checked to
        // parse as a long and not be "-1".
        assertEquals(38, global.length);
        assertEquals("5", global[4]);
        assertEquals("-1", global[16]);
        assertEquals("1", global[36]);
        Long.parseLong(global[15]); // the password key prefix is drawn anew
        assertNotEquals("-1", global[15]);
        // A fresh store is stamped version 4; the upgrade test writes 3 to trigger migration.
        assertArrayEquals(new String[] { "4" }, store.readStrings("RMSVersion"));
        String[] quick = store.readStrings("QUICKTEXT");
        // There are nine quick text slots, and the last one starts empty, stored as string 206.
        assertEquals(9, quick.length);
        assertEquals("I'm on my way.", quick[0]);
        assertEquals(Localizer.getString(206), quick[8]);
        assertEquals(0, AccountConfig.getAccountCount());
    }

    private static String[] create(String name, String password) {
        int provider = -1;
        for (String[] row : AccountConfig.copyProviderTable()) {
            // The last matching provider wins; if none keeps passwords, provider stays -1.
            if ("1".equals(row[7])) provider = Integer.parseInt(row[8]); // a provider that keeps passwords
        }
        int idx = AccountConfig.createAccount(provider, name, name.toLowerCase(), password, true, "empty", name + " Doe",
                -1, AccountConfig.computeMd5(name + provider), name + "@example.com", name + "@example.com", true);
        // Field 6 returns the password as it was given.
        assertEquals(password, AccountConfig.getAccountField(idx, 6));
        // This copy is compared later against the records reloaded from the store.
        return AccountConfig.getAccountRecord(idx).clone();
    }

    @Test
    public void accountKeepsItsFieldsWhenReloadedAndWhenAnEarlierOneIsRemoved() {
        String[] ann = create("Ann", "pw-ann");
        String[] bob = create("Bob", "pw-bob");
        // Reloading from the store checks that saving kept every field.
        assertTrue(AccountConfig.loadConfig());
        assertEquals(2, AccountConfig.getAccountCount());
        assertArrayEquals(ann, AccountConfig.getAccountRecord(0));
        assertArrayEquals(bob, AccountConfig.getAccountRecord(1));
        // Field 10 is the key findAccountIndex looks up.
        assertEquals(1, AccountConfig.findAccountIndex(bob[10]));
        assertEquals("pw-bob", AccountConfig.getAccountField(1, 6));

        // Removing index 0 must move bob to index 0 with his password still readable.
        assertTrue(AccountConfig.removeAccount(0));
        assertTrue(AccountConfig.loadConfig());
        assertEquals(1, AccountConfig.getAccountCount());
        assertArrayEquals(bob, AccountConfig.getAccountRecord(0));
        assertEquals("pw-bob", AccountConfig.getAccountField(0, 6));

        assertTrue(AccountConfig.removeAccount(0));
        assertTrue(AccountConfig.loadConfig());
        assertEquals(0, AccountConfig.getAccountCount());
    }

    /** A store of version 3 is upgraded in place: shorter records are padded, legacy providers moved. */
    @Test
    public void upgradeKeepsShorterAccountsAndMovesLegacyProviders() {
        // The records are cut to 30 and 35 fields, shorter than this version's records; field 26
        // carries ann's signature.
        String[] ann = java.util.Arrays.copyOf(create("Ann", "pw-ann"), 30);
        ann[26] = "Ann's own signature";
        String[] eve = java.util.Arrays.copyOf(create("Eve", "pw-eve"), 35);
        eve[0] = "9"; // a legacy Earthlink account
        String[] dan = java.util.Arrays.copyOf(create("Dan", "pw-dan"), 35);
        dan[0] = "6"; // a legacy account of provider 32, which this build does not have: dropped
        KeyValueStore store = new KeyValueStore("ACCT-", -1, -1, false);
        store.writeStrings("ACCT-0", ann);
        store.writeStrings("ACCT-1", eve);
        store.writeStrings("ACCT-2", dan);
        // Version 3 makes the next loadConfig upgrade the records.
        store.writeStrings("RMSVersion", new String[] { "3" });
        assertTrue(AccountConfig.loadConfig());
        // The second load reads what the first one wrote back.
        assertTrue(AccountConfig.loadConfig()); // the records as saved by the upgrade
        assertEquals(2, AccountConfig.getAccountCount());
        assertEquals("Ann's own signature", AccountConfig.getAccountSignature(ann[10]));
        String[] moved = AccountConfig.getAccountRecord(1);
        assertEquals(37, moved.length);
        // Legacy provider 9 becomes 27, the record is padded to 37 fields, and old field 20 moves
        // to field 5.
        assertEquals("27", moved[0]);
        assertEquals("Earthlink POP3", moved[1]);
        assertEquals(eve[20], moved[5]);
        assertEquals("pw-eve", AccountConfig.getAccountField(1, 6));
        // The moved account gets the default signature.
        assertEquals(Localizer.lookupShorts(Localizer.defaultSignatureIds), AccountConfig.getAccountSignature(moved[10]));
        // Removing both accounts leaves the store empty for the other tests.
        assertTrue(AccountConfig.removeAccount(1));
        assertTrue(AccountConfig.removeAccount(0));
        assertTrue(AccountConfig.loadConfig());
    }
}
