package emailapp.syncml2;

import static org.junit.Assert.*;

import org.junit.Test;

public class CompressorTest {

    private static String roundTrip(String text) {
        return Compressor.decompress(new Compressor().compress(text, 0));
    }

    @Test
    public void roundTripsTextWithAndWithoutDictionaryWords() throws Exception {
        String plain = "Hello Zoë, ça va? 12 € 😀 (no tokens here)";
        byte[] packed = new Compressor().compress(plain, 0);
        // Text with no dictionary words costs its UTF-8 length plus 4 bytes.
        assertEquals(plain.getBytes("UTF-8").length + 4, packed.length); // header + one literal chunk
        assertEquals(plain, Compressor.decompress(packed));

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SyncML xmlns=\"SYNCML:SYNCML1.2\"><SyncHdr><VerDTD>1.2</VerDTD>"
                + "<VerProto>SyncML/1.2</VerProto><SessionID>acct1</SessionID><MsgID>101</MsgID></SyncHdr><SyncBody><Get><CmdID>10101"
                + "</CmdID><Meta><Format xmlns=\"syncml:metinf\">xml</Format><Type xmlns=\"syncml:metinf\">application/vnd.syncml-oz+xml"
                + "</Type></Meta><Item><Target><LocURI>./MailboxView/inbox</LocURI></Target></Item></Get></SyncBody></SyncML> spam trash";
        packed = new Compressor().compress(xml, 0);
        // Dictionary words pack this SyncML to under a third of its character count.
        assertTrue(packed.length < xml.length() / 3);
        assertEquals(xml, Compressor.decompress(packed));

        // words cut short of a dictionary word, at the end and in the middle
        for (String s : new String[] { "tras", "inbo", "Replac", "spa m", "sentinel", "<Status", "" }) {
            assertEquals(s, roundTrip(s));
        }
    }

    @Test
    public void longLiteralRunsAreSplit() {
        StringBuilder b = new StringBuilder();
        // Each repeat is 6 UTF-8 bytes (1 + 2 + 3), 72000 bytes in all, so the literal spans
        // several chunks.
        for (int i = 0; i < 12000; i++) b.append("xé€");
        assertEquals(b.toString(), roundTrip(b.toString()));
    }
}
