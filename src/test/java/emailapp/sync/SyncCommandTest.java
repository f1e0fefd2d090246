package emailapp.sync;

import static org.junit.Assert.*;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.InEmulator;

@RunWith(InEmulator.class)
public class SyncCommandTest {

    /**
     * The sixth entry goes after "?" in the target when there are no credentials; the seventh
     * follows "syncml:auth-basic" in the Cred type.
     */
    private static String[] params(String token) {
        // session id, base path, client id, auth token, device id, session token, auth flags
        return new String[] { "acct7", "ymail", "client", token, "dev1", "tok9", ";userId,pwd" };
    }

    @Test
    public void bytesCarrySessionCredentialsAndTarget() throws Exception {
        SyncCommand cmd = SyncCommand.createAccountGet(null, params(""));
        cmd.setCredentials("bob", "s3cret");
        String xml = new String(SyncCommand.toBytes(new SyncCommand[] { cmd }), "UTF-8");
        // Basic auth data is the Base64 of "user:password" in UTF-8.
        String auth = Base64.getEncoder().encodeToString("bob:s3cret".getBytes("UTF-8"));
        assertTrue(xml, xml.startsWith("<?xml"));
        assertTrue(xml, xml.contains("<SessionID>acct7</SessionID>"));
        // With credentials, the target URI carries no session token.
        assertTrue(xml, xml.contains("<Target><LocURI>/email/ymail</LocURI><LocName>ymail</LocName></Target>"));
        assertTrue(xml, xml.contains("<Cred><Meta><Type xmlns=\"syncml:metinf\">syncml:auth-basic;userId,pwd</Type></Meta><Data>"
                + auth + "</Data></Cred>"));
        assertTrue(xml, xml.contains("<DevID>dev1</DevID>"));
        assertTrue(xml, xml.contains("<Get><CmdID>" + cmd.getCmdId() + "</CmdID>"));
        assertTrue(xml, xml.contains("<LocURI>./AccountView/</LocURI>"));
        assertTrue(xml, xml.endsWith("</Get></SyncBody></SyncML>"));
    }

    @Test
    public void withoutCredentialsTheTargetCarriesTheSessionToken() throws Exception {
        String xml = new String(SyncCommand.toBytes(new SyncCommand[] { SyncCommand.createAccountGet(null, params("")) }), "UTF-8");
        assertFalse(xml, xml.contains("<Cred>"));
        // Without credentials there is no Cred element, and the session token "tok9" follows "?"
        // in the target URI.
        assertTrue(xml, xml.contains("<Target><LocURI>/email/ymail?tok9</LocURI><LocName>ymail</LocName></Target>"));
    }
}
