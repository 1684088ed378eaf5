package unnamed;

import java.util.Hashtable;

/**
 * The script's toServer object: a script sets toServer.name = value, and the runner gives the
 * values to the client through getServerTable. It has no methods.
 */
public final class ServerFunctions implements Scriptable {
    /**
     * Each instance has its own table. PropertyAssignment writes to it and PropertyAccess reads it
     * back.
     */
    private final Hashtable table = new Hashtable();

    public final Hashtable getTable() {
        return this.table;
    }

    public final Object invoke(ScriptRunner r, String name, int nameHash, Node[] args) {
        // Every method call on this object fails with the method's name.
        throw new IllegalArgumentException(name);
    }
}
