package emailapp.net;

import emailapp.sync.DraftSyncer;

/**
 * The network session: the transport shared by all clients and the slots of the per-account
 * clients that take part in it.
 */
public final class Session {

    // one slot per account; at most 10 accounts can be added (FolderController)
    private static final int SLOT_COUNT = 10;

    public TransportManager transport;
    /**
     * Indexed by account slot. A soft stop scans these slots for a syncing client.
     */
    public DraftSyncer[] slots;

    public Session() {
        slots = new DraftSyncer[SLOT_COUNT];
        // The transport is a singleton, and a newer Session takes it over.
        transport = TransportManager.getInstance(this);
    }
}
