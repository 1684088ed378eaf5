package unnamed;

import java.util.Vector;

/**
 * The script's util object; an array literal [a, b] compiles to util.initArray(a, b).
 */
public final class UtilFunctions implements Scriptable {
    public final Object invoke(ScriptRunner r, String name, int nameHash, Node[] args) {
        switch (nameHash) {
            // The case matches the precomputed hash of the name. name itself is used only in the
            // error message.
            case -285423831: {
                // initArray(values...): a new array of the evaluated values
                Vector array = new Vector(args.length);
                for (int i = 0; i < args.length; ++i) {
                    // Arguments are resolved left to right, so side effects happen in source
                    // order.
                    array.addElement(r.resolve(args[i]));
                }
                return array;
            }
            default:
                throw new IllegalArgumentException(name);
        }
    }
}
