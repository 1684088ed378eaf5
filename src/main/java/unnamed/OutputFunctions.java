/*
 * Implements the out object by matching a method name through its precomputed hash instead of
 * comparing strings.
 */
package unnamed;

/**
 * The script's out object: out.println(values...) prints the values on one line.
 */
public final class OutputFunctions implements Scriptable {
    public final Object invoke(ScriptRunner r, String name, int nameHash, Node[] args) {
        switch (nameHash) {
            case -314717969: {
                StringBuffer line = new StringBuffer();
                for (int i = 0; i < args.length; ++i) {
                    // Each argument is resolved through the runner and appended with no separator
                    // between values.
                    line.append(r.resolve(args[i]));
                }
                System.out.println(line.toString());
                return null;
            }
            default:
                // Any other method name throws, with the name as the message.
                throw new IllegalArgumentException(name);
        }
    }
}
