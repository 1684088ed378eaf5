package unnamed;

import java.util.Hashtable;

/**
 * The runner's word cache: the compiler takes each word's string from here, so repeated names
 * share one string. Holds at most capacity words; a script can keep it across compiles.
 */
public final class Cache {
    private final int capacity;
    private final Hashtable words = new Hashtable();

    public Cache(int capacity) {
        this.capacity = capacity;
    }

    public final String intern(String word) {
        String cached = (String) this.words.get(word);
        if (cached != null) {
            return cached;
        }
        // When the cache is full, a new word is returned but not stored. A full cache therefore
        // keeps its first capacity words until clear.
        if (this.words.size() < this.capacity) {
            this.words.put(word, word);
        }
        return word;
    }

    public final void clear() {
        this.words.clear();
    }
}
