/*
 * Stand-in for the mail gateway's new-mail push (not part of the suite; host code, packed into
 * suite-stubs.jar). When the stand-in files a new message in an account's inbox (Gateway.deliver),
 * each device signed in to that account is told by the push text the client's listener
 * (emailapp.net.NetworkHandler) takes: "OZMAIL CI=<account id> MC=<new count> SE=<sender>
 * SB=<subject>", one UDP datagram to 127.0.0.1 port 3708. The account id is the SessionID the
 * device signed in with (the client's account id); the count is that of the new messages (1).
 */
package gateway;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Push {

    /** The port the client listens on for pushes (datagram://:3708). */
    static final int PORT = 3708;

    private Push() {
    }

    /** Pushes the new message m of the account user to each live session of it (SessionID -> {user, token, expiry}). */
    static void newMail(Map<String, Object[]> sessions, String user, MailStore.Message m) {
        for (Map.Entry<String, Object[]> s : sessions.entrySet()) {
            Object[] session = s.getValue();
            if (session[0].equals(user) && ((Long) session[2]).longValue() > System.currentTimeMillis()) {
                send("OZMAIL CI=" + s.getKey() + " MC=1 SE=" + (m.fromName.length() > 0 ? m.fromName : m.fromAddress)
                        + " SB=" + m.subject);
            }
        }
    }

    private static void send(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), PORT));
            System.out.println("gateway: push " + text);
        } catch (IOException e) {
            System.out.println("gateway: push not sent: " + e);
        }
    }
}
