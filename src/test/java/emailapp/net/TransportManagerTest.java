package emailapp.net;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

import emailapp.Emulator;
import emailapp.InEmulator;
import emailapp.app.MailSyncScreen;
import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.mailbox.AccountConfig;
import emailapp.sync.SyncClient;
import emailapp.sync.SyncCommand;
import emailapp.syncml2.Compressor;

@RunWith(InEmulator.class)
public class TransportManagerTest {

    /** A local SyncML server; loaded only once the client's class loader lets the JDK's server classes through. */
    private static final class Local {
        static volatile String request;
        static volatile String encoding;
        static HttpServer server;

        static int start() throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                byte[] body = ex.getRequestBody().readAllBytes();
                encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
                request = Compressor.decompress(body);
                String cmdId = request.replaceAll(".*<SyncBody><Get><CmdID>(\\d+)<.*", "$1");
                byte[] reply = ("<?xml version='1.0' encoding='UTF-8'?><SyncML xmlns='SYNCML:SYNCML1.2'><SyncHdr><VerDTD>1.2</VerDTD>"
                        + "<VerProto>SyncML/1.2</VerProto><SessionID>acct7</SessionID><MsgID>101</MsgID><Source><LocURI>/email/x?tok42"
                        + "</LocURI></Source></SyncHdr><SyncBody><Status><CmdID>1</CmdID><Cmd>SyncHdr</Cmd><Data>200</Data></Status>"
                        + "<Status><CmdID>2</CmdID><CmdRef>" + cmdId + "</CmdRef><Data>201</Data></Status></SyncBody></SyncML>")
                        .getBytes("UTF-8");
                ex.getResponseHeaders().set("Content-Type", "application/vnd.syncml+xml");
                ex.sendResponseHeaders(200, reply.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply);
                }
            });
            server.start();
            return server.getAddress().getPort();
        }
    }

    @Test
    public void jobSentToLocalServerComesBackToItsHandler() throws Exception {
        ClassLoader loader = UIController.class.getClassLoader();
        for (String name : new String[] { "HttpServer", "HttpHandler", "HttpExchange", "HttpContext", "Headers" }) {
            loader.getClass().getMethod("disableClassPreporcessing", String.class).invoke(loader, "com.sun.net.httpserver." + name);
        }
        UIController host = (UIController) AppController.instance;
        assertTrue(Emulator.await(() -> host.screens != null && AppController.sessionManager != null));
        int provider = Integer.parseInt(AccountConfig.copyProviderTable()[0][8]);
        int port = Local.start();
        try {
            // as MailSyncScreen.setMode asks for a provider's terms, with the local server as its URL
            SyncClient client = new SyncClient("http://127.0.0.1:" + port + "/", "acct7", (short) provider, "", "", "", "", "",
                    "", "dev1", "", (short) 3, (MailSyncScreen) host.screens, host, false, null, AppController.sessionManager);
            SyncCommand cmd = SyncCommand.createProfileQuery(null, client.listFolders());
            client.send(new SyncCommand[] { cmd }, SyncClient.CODE_14, host);
            assertTrue(Emulator.await(() -> cmd.getItem(0).value == 201));
            assertEquals("tok42", client.sourceFolder);
            assertEquals("x-ozmail-compress", Local.encoding);
            assertTrue(Local.request, Local.request.contains("<SessionID>acct7</SessionID>"));
            assertTrue(Local.request, Local.request.contains("<LocURI>./ProfileView</LocURI>"));
        } finally {
            Local.server.stop(0);
        }
    }
}
