/*
 * Theme holds 34 integer settings plus six NinePatch styles that are looked up from setting
 * values. The default instance reads its settings from the bundled /c.dat resource. A theme
 * created by id copies every setting from a registered parent, or from the default when there is
 * none. setValue keeps the style fields in step with keys 20 to 23, 25 and 26. lookup resolves an
 * id, falling back to a given theme and then to the default.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import uclient.Main.UMidlet;

public final class Theme {
    /**
     * Built when the class loads, so the resource is read once.
     */
    public static final Theme defaultInstance = new Theme();
    private static final Hashtable registry = new Hashtable();
    private int[] values;
    public NinePatch normalStyle;
    public NinePatch hoverStyle;
    public NinePatch pressedStyle;
    public NinePatch disabledStyle;
    public NinePatch selectedStyle;
    public NinePatch focusedStyle;

    public final void setValue(int key, int value) {
        // Keys that are negative or 34 and above are not stored.
        if (key < this.values.length && key >= 0) {
            this.values[key] = value;
        }
        if (key == 20) {
            // NinePatch.get returns null for an unregistered id, so the style becomes null;
            // patches must be created before the theme values that refer to them.
            this.normalStyle = NinePatch.get(value);
            return;
        }
        if (key == 21) {
            this.hoverStyle = NinePatch.get(value);
            return;
        }
        if (key == 25) {
            this.selectedStyle = NinePatch.get(value);
            return;
        }
        if (key == 26) {
            this.focusedStyle = NinePatch.get(value);
        } else if (key == 22) {
            this.pressedStyle = NinePatch.get(value);
        } else if (key == 23) {
            this.disabledStyle = NinePatch.get(value);
        }
    }

    public final int getValue(int key) {
        // There is no range check; a key outside 0 to 33 throws ArrayIndexOutOfBoundsException.
        return this.values[key];
    }

    public static Theme lookup(int id, Theme fallback) {
        if (id < 0) {
            // A negative id never looks in the registry.
            return fallback != null ? fallback : defaultInstance;
        }
        Theme theme = (Theme) registry.get(UMidlet.boxInteger(id));
        return theme == null ? fallback != null ? fallback : defaultInstance : theme;
    }

    public static Theme create(int id, int parentId) {
        // A parentId that is not registered gives null, and the constructor then copies the
        // default; an existing entry under id is replaced.
        Theme theme = new Theme((Theme) registry.get(UMidlet.boxInteger(parentId)));
        registry.put(UMidlet.boxInteger(id), theme);
        return theme;
    }

    public static void clearAll() {
        registry.clear();
    }

    private Theme(Theme parent) {
        Theme theme = parent == null ? defaultInstance : parent;
        this.values = new int[34];
        for (int i = 0; i < this.values.length; i++) {
            // Copying goes through setValue, so style fields are resolved again from the copied
            // ids against the current NinePatch registry.
            setValue(i, theme.values[i]);
        }
    }

    private Theme() {
        this.values = new int[34];
        // Reads in a fixed order; keys 0, 20 to 23, 25, 26, 29 and 30 are left at 0.
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/c.dat"));
        try {
            this.values[1] = stream.readInt();
            this.values[2] = stream.readInt();
            this.values[3] = stream.readInt();
            this.values[4] = stream.readInt();
            this.values[5] = stream.readInt();
            this.values[6] = stream.readInt();
            this.values[7] = stream.readInt();
            this.values[8] = stream.readInt();
            this.values[9] = stream.readInt();
            this.values[10] = stream.readInt();
            this.values[11] = stream.readInt();
            this.values[12] = stream.readInt();
            this.values[13] = stream.readInt();
            this.values[14] = stream.readInt();
            this.values[15] = stream.readInt();
            this.values[16] = stream.readInt();
            this.values[17] = stream.readInt();
            this.values[18] = stream.readInt();
            this.values[19] = stream.readInt();
            this.values[24] = stream.readInt();
            // Single signed bytes, sign-extended into the int slots.
            this.values[27] = stream.readByte();
            this.values[28] = stream.readByte();
            // Key 31 gives drawFocusFrame a depth of 2, and key 32, its colour, is copied from key
            // 11.
            this.values[31] = 2;
            this.values[32] = this.values[11];
            this.values[33] = 0;
        } catch (Exception e) {
        } finally {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns 6 when either patch is null, otherwise the larger top plus bottom sum. Example: 4+3
     * against 5+5 gives 10.
     */
    public static int maxHeight(NinePatch first, NinePatch second) {
        if (first == null || second == null) {
            return 6;
        }
        return Math.max(first.getTopHeight() + first.getBottomHeight(), second.getTopHeight() + second.getBottomHeight());
    }

    public static int maxWidth(NinePatch first, NinePatch second) {
        if (first == null || second == null) {
            return 6;
        }
        return Math.max(first.getLeftWidth() + first.getRightWidth(), second.getLeftWidth() + second.getRightWidth());
    }
}
