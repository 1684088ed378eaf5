package unnamed;

/**
 * A named value cell (type 23): globals, constants and compile-time literals. The name given at
 * creation stays the slot's string form while its value changes.
 */
public final class Slot extends Node {
    private final Object name;
    public Object value;

    private Slot(Object value) {
        super(23);
        // name and value start out equal, and only value can change.
        this.name = value;
        this.value = value;
    }

    /** The int tells where the slot comes from (-2 shared numbers, -1 runner, 0 compiler). */
    public static Slot create(Object value, int origin) {
        // Every call builds a new slot.
        return new Slot(value);
    }

    public final Object evaluate(ScriptRunner r) {
        return this.value;
    }

    public final String toString() {
        // A null name prints as "null".
        return String.valueOf(this.name);
    }
}
