package emailapp.syncml;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

import emailapp.InEmulator;
import emailapp.sync.SyncCommand;

@RunWith(InEmulator.class)
public class SyncMessageTest {

    /**
     * The reply has the given header status, then a status for the command, found by CmdRef equal
     * to its id, with data 201.
     */
    private static SyncMessage reply(SyncCommand cmd, String status) {
        String xml = "<?xml version='1.0' encoding='UTF-8'?><SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr><VerDTD>1.2</VerDTD>"
                + "<VerProto>SyncML/1.2</VerProto><SessionID>acct7</SessionID><MsgID>101</MsgID><Target><LocURI></LocURI></Target>"
                + "<Source><LocURI>/email/ymail?t0k</LocURI></Source></SyncHdr><SyncBody>" + status
                + "<Status><CmdID>2</CmdID><CmdRef>" + cmd.getCmdId() + "</CmdRef><Data>201</Data></Status></SyncBody></SyncML>";
        return new SyncMessage(xml, new SyncCommand[] { cmd });
    }

    private static SyncCommand command() {
        return SyncCommand.createAccountGet(null, new String[] { "acct7", "ymail", "", "", "", "", "" });
    }

    @Test
    public void status200WithItsAnchor() {
        SyncMessage msg = reply(command(), "<Status><CmdID>1</CmdID><Cmd>SyncHdr</Cmd><Data>200</Data><Item><Data><Anchor><Next>30</Next></Anchor></Data></Item></Status>");
        assertEquals("acct7", msg.getSessionId());
        // The reply's Source URI, token included, becomes the local URI.
        assertEquals("/email/ymail?t0k", msg.getLocalUri());
        assertEquals(200, msg.getStatus());
        assertEquals(200, msg.getNormalizedStatus());
        assertFalse(msg.isUnexpectedStatus(msg.getStatus()));
        assertEquals("30", msg.nextAnchor);
        assertFalse(msg.authRequired);
        // The second part is what follows the base path and its "?".
        assertEquals("t0k", SyncMessage.splitOnMarker("/email/ymail", msg.getLocalUri())[1]);
    }

    @Test
    public void status401IsAnAuthFailure() {
        SyncCommand cmd = command();
        SyncMessage msg = reply(cmd, "<Status><CmdID>1</CmdID><Cmd>SyncHdr</Cmd><Data>401</Data><Chal><Meta><Type>ozmail:auth-passcode</Type></Meta></Chal></Status>");
        assertEquals(401, msg.getStatus());
        assertEquals(401, msg.getNormalizedStatus());
        assertTrue(msg.isUnexpectedStatus(msg.getStatus()));
        assertTrue(msg.authRequired);
        // 401 maps to the wrong user name or password text.
        assertEquals("Your user name or password is incorrect.", SyncMessage.describeStatus(msg.getNormalizedStatus()));
        // With no anchor in the status, nextAnchor stays null.
        assertNull(msg.nextAnchor);
        // the per-command status is looked up by the command's id
        msg.setValueByName(cmd.getCmdId(), (short) 401);
        assertEquals(401, cmd.getItem(0).value);
    }
}
