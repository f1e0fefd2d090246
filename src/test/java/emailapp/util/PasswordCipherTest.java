package emailapp.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class PasswordCipherTest {

    @Test
    public void storedPasswordDecryptsOnlyWithItsKey() {
        String key = "-4410220393172381905bob";
        for (String pw : new String[] { "s3cret", "exactly8", "pässwörd with a longer tail", "" }) {
            String hex = MailTextUtils.encryptHex(key, pw);
            assertTrue(hex, hex.matches("([0-9a-f]{16})+"));
            assertEquals(pw, MailTextUtils.decryptHex(key, hex));
            if (pw.length() > 0) {
                assertNotEquals(pw, MailTextUtils.decryptHex("-4410220393172381905bib", hex));
                assertNotEquals(pw, MailTextUtils.decryptHex("-4410220393172381905", hex));
            }
        }
        // the same password under another key gives another cipher text
        assertNotEquals(MailTextUtils.encryptHex(key, "s3cret"), MailTextUtils.encryptHex(key + "x", "s3cret"));
    }
}
