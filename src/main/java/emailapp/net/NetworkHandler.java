package emailapp.net;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import emailapp.app.UIController;
import emailapp.boot.AppController;
import emailapp.util.MailTextUtils;

/**
 * The client's push listener: it listens for datagrams on the port it is given and hands the text
 * of each one ("OZMAIL CI=.. MC=.. SE=.. SB=..") to the application's handlePushText.
 */
public final class NetworkHandler implements Runnable {

    private DatagramConnection connection;
    private Thread listener;
    /**
     * -1 while not listening.
     */
    private int port = -1;
    private boolean stopRequested;

    // The pushes go to AppController.instance; the host and the session need no keeping here.
    public NetworkHandler(UIController host, Session session) {
    }

    /**
     * Starts listening on the given port of this device. The two strings name no remote party:
     * pushes are accepted from any sender. A second connect while listening does nothing.
     */
    public final synchronized void connect(int type, String address, String filter, int port) {
        // Any open connection makes this a no-op, even when a different port is asked for.
        if (connection != null) {
            return;
        }
        try {
            connection = (DatagramConnection) Connector.open("datagram://:" + port);
        } catch (IOException e) {
            connection = null;
            return;
        } catch (SecurityException e) {
            // network access refused: the client runs without pushes
            connection = null;
            return;
        }
        this.port = port;
        stopRequested = false;
        listener = new Thread(this);
        listener.start();
    }

    /**
     * Stops listening on the given port; the blocked receive ends when the connection closes.
     */
    public final void disconnect(int type, int port) {
        DatagramConnection open;
        synchronized (this) {
            // A port other than the one being listened on is ignored.
            if (connection == null || port != this.port) {
                return;
            }
            // The fields are cleared under the lock, but the close happens outside it. The blocked
            // receive then ends with an IOException.
            stopRequested = true;
            open = connection;
            connection = null;
            listener = null;
        }
        try {
            open.close();
        } catch (IOException ignore) {
        }
    }

    public void run() {
        // The thread keeps its own reference, so it ends through stopRequested or the IOException
        // from the closed connection, not through the field.
        DatagramConnection open = connection;
        if (open == null) {
            return;
        }
        byte[] buffer;
        try {
            // Sized to the largest datagram and reused for every receive.
            buffer = new byte[open.getMaximumLength()];
        } catch (IOException e) {
            return;
        }
        while (!stopRequested) {
            String text;
            try {
                // A new datagram on each pass resets its length to the full buffer, since receive
                // shortens the length of the datagram it fills.
                Datagram datagram = open.newDatagram(buffer, buffer.length);
                open.receive(datagram);
                text = MailTextUtils.decodeUtf8(datagram.getData(), datagram.getOffset(), datagram.getLength());
            } catch (IOException e) {
                // closed by disconnect, or the port is gone
                break;
            }
            try {
                AppController.instance.handlePushText(text);
            } catch (Exception e) {
                // a push that cannot be shown must not end the listener
            }
        }
    }
}
