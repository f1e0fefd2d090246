package emailapp.syncml2;

/**
 * The status slot of one SyncML command: the command's operation type, its CmdID and the status
 * value reported for it (200 until a Status with a matching CmdRef says otherwise).
 */
public final class SyncField {

    public short fieldId;
    public String name;
    /**
     * Public and mutable, so a later status can overwrite value in place.
     */
    public short value;

    public SyncField(Config owner, short fieldId, String name, short value) {
        this.fieldId = fieldId;
        this.name = name;
        this.value = value;
    }
}
