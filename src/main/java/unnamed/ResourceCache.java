/*
 * Caches downloaded resources in a bounded in-memory list backed by a record store: images (kind
 * 1), sound or file bytes (2), strings (3) and bitmap fonts (4), plus menu screen descriptors (5)
 * kept in the MenuScreen registry. A get call checks memory, then the record store, and otherwise
 * reports the item missing to the main canvas and records a pending request. A matching put call
 * later decodes the data, writes a record when asked, may fill a memory slot, and hands the value
 * to registered widgets or wakes threads blocked in awaitString or awaitImage. Record index,
 * listener table and waiter table all share keys of the form kind, colon, path. openStore must run
 * before any resource record is read or written, since the record store field starts null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import uclient.Main.SoundPlayer;
import uclient.Main.UMidlet;

/**
 * Used as a singleton through getInstance; close clears the instance, so the next getInstance
 * builds a fresh cache and reopens the Params store.
 */
public final class ResourceCache
{
    private static ResourceCache instance;
    /**
     * Currently open resource store, either Resourses or Resourses1; null until openStore
     * succeeds, so size queries return -1 and record reads fail before then.
     */
    private RecordStore resourceStore;
    /**
     * Holds parameter records laid out as short type, short length, then masked bytes; opened once
     * by the constructor.
     */
    private RecordStore paramStore;
    /**
     * Maps makeKey(kind, path) to the boxed record id in resourceStore; rebuilt from the records
     * whenever openStore switches stores.
     */
    private final Hashtable recordIndex;
    /**
     * Maps a key to a Vector of consumers awaiting that resource; the presence of a key, even with
     * an empty Vector, marks a request as already reported.
     */
    private final Hashtable listeners;
    /**
     * Entry limit for allocateEntry and trim; starts at 10.
     */
    private int capacity;
    /**
     * In-memory CacheEntry objects, searched linearly by type and name.
     */
    private final Vector entries;
    private Image background;
    private Image logo;
    /**
     * Maps a key to a lock object that threads wait on until the matching put call arrives.
     */
    private Hashtable waiters;
    private SoundPlayer soundPlayer;
    /**
     * Cut-off timestamp: allocateEntry evicts only entries whose timestamp is below this value.
     */
    private long accessClock;

    public static ResourceCache getInstance()
    {
        if (instance == null) {
            instance = new ResourceCache();
        }
        return instance;
    }

    private ResourceCache()
    {
        recordIndex = new Hashtable();
        listeners = new Hashtable();
        capacity = 10;
        entries = new Vector();
        waiters = new Hashtable();
        soundPlayer = null;
        accessClock = 0L;
        // Removes a store named Images if one exists; only the first match is deleted and any
        // error is ignored.
        try {
            String oldStores[] = RecordStore.listRecordStores();
            if (oldStores != null) {
                for (int i = 0; i < oldStores.length; i++) {
                    if (oldStores[i].equals("Images")) {
                        RecordStore.deleteRecordStore(oldStores[i]);
                        break;
                    }
                }
            }
        } catch (Exception ex) {}
        // If this fails, paramStore stays null, so saveParam then returns false and loadParam
        // returns null through their exception paths.
        try {
            paramStore = RecordStore.openRecordStore("Params", true);
        } catch (Exception ex) {}
    }

    /**
     * Opens the store for kind 0 (Resourses) or any other kind (Resourses1) and rebuilds
     * recordIndex from it. Calling with the kind whose store is already open returns at once and
     * keeps the index and memory entries; switching stores closes the old one and clears both.
     */
    public final synchronized void openStore(int kind)
    {
        try {
            String name = kind == 0 ? "Resourses" : "Resourses1";
            if (resourceStore != null) {
                try {
                    if (!resourceStore.getName().equals(name)) {
                        resourceStore.closeRecordStore();
                        resourceStore = null;
                    }
                } catch (Exception ex) {
                    // A store whose getName fails is treated as unusable and reopened below.
                    resourceStore = null;
                }
            }
            if (resourceStore != null) {
                return;
            }
            resourceStore = RecordStore.openRecordStore(name, true);
            // Memory entries belong to the previous store, so they are discarded along with the
            // index.
            entries.removeAllElements();
            recordIndex.clear();
            RecordEnumeration enumeration = null;
            // An exception while reading any record ends indexing early, leaving the index with
            // only the records seen so far.
            try {
                // Each record starts with its kind byte and UTF path, the same prefix every
                // write*Record method emits, so only that prefix is read here.
                enumeration = resourceStore.enumerateRecords(null, null, false);
                while (enumeration.hasNextElement()) {
                    int recordId = enumeration.nextRecordId();
                    byte data[] = resourceStore.getRecord(recordId);
                    DataInputStream in;
                    byte kindByte;
                    String recordName;
                    in = new DataInputStream(new ByteArrayInputStream(data));
                    kindByte = in.readByte();
                    recordName = in.readUTF();
                    in.close();
                    recordIndex.put(
                        makeKey(kindByte, recordName),
                        UMidlet.boxInteger(recordId));
                }
            } catch (Exception ex) {
            } finally {
                // destroy releases the enumeration whether or not indexing finished.
                if (enumeration != null) {
                    enumeration.destroy();
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Returns the open store's size in bytes, or -1 when no store is open or the query fails.
     */
    public final int getStoreSize()
    {
        try {
            return resourceStore.getSize();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Returns the free space of the open store, or -1 when no store is open or the query fails.
     */
    public final int getAvailableSize()
    {
        try {
            return resourceStore.getSizeAvailable();
        } catch (Exception ex) {
            return -1;
        }
    }

    /**
     * Picks the artwork by the canvas's shorter side and caches it after the first call; a failed
     * load leaves background null, so the next call tries again. For a 240x320 canvas the short
     * side is 240, which is not above 240 but is above 176, so n150.png is chosen.
     */
    public final Image getBackground()
    {
        if (background == null) {
            int shortSide = Math.min(Widget.mainCanvas.getWidth(),
                                   Widget.mainCanvas.getHeight());
            String path = "/img/n100.png";
            if (shortSide > 240) {
                path = "/img/n200.png";
            } else if (shortSide > 176) {
                path = "/img/n150.png";
            }
            background = loadImage(path);
        }
        return background;
    }

    /**
     * Returns null instead of throwing when the resource is missing or cannot be decoded.
     */
    public static Image loadImage(String path)
    {
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }

    public final Image getLogo()
    {
        if (logo == null) {
            logo = loadImage("/img/logo.png");
        }
        return logo;
    }

    /**
     * Drops the cached logo so the next getLogo reloads it from the jar.
     */
    public final void clearLogo()
    {
        logo = null;
    }

    /**
     * Forgets every outstanding request without notifying listeners or waking waiters; threads
     * already blocked in awaitWaiter stay blocked until their timeout, and a later get call
     * reports the resource missing again.
     */
    public final void clearCaches()
    {
        listeners.clear();
        waiters.clear();
    }

    /**
     * Closes the resource store and, through the finally block, the Params store even if the first
     * close throws; errors are swallowed and the singleton is cleared.
     */
    public final void close()
    {
        try {
            try {
                resourceStore.closeRecordStore();
            } finally {
                paramStore.closeRecordStore();
            }
        } catch (Exception ex) {}
        instance = null;
    }

    /**
     * Removes every in-memory image entry (type 1), walking backwards so a removal does not shift
     * entries not yet visited.
     */
    public final void removeImages(int kind)
    {
        for (int i = entries.size() - 1; i >= 0; i--) {
            CacheEntry entry = (CacheEntry) entries.elementAt(i);
            if (entry.getType() == 1) {
                entries.removeElementAt(i);
            }
        }
    }

    /**
     * Linear search; the first entry matching both type and name wins, so any duplicates after it
     * are never returned.
     */
    private CacheEntry findEntry(int type, String name)
    {
        int count = entries.size();
        for (int i = 0; i < count; i++) {
            CacheEntry entry = (CacheEntry) entries.elementAt(i);
            if (entry.getType() == type && name.equals(entry.getName())) {
                return entry;
            }
        }
        return null;
    }

    public final boolean containsEntry(int type, String name)
    {
        return findEntry(type, name) != null;
    }

    /**
     * Returns a new empty entry already appended to entries. When full, it repeatedly removes the
     * entry with the smallest timestamp below accessClock until size drops under capacity.
     * Example: capacity 10, ten entries, clock 50, oldest timestamp 30: that entry is removed,
     * size 9 ends the loop, and the new entry makes 10. If no timestamp is below the clock,
     * nothing is removed and the list grows past capacity.
     */
    private CacheEntry allocateEntry()
    {
        int count = entries.size();
        if (count >= capacity) {
            int evictIndex;
            do {
                evictIndex = -1;
                long best = accessClock;
                int total = entries.size();
                for (int i = 0; i < total; i++) {
                    CacheEntry candidate = (CacheEntry) entries.elementAt(i);
                    if (candidate.getTimestamp() < best) {
                        best = candidate.getTimestamp();
                        evictIndex = i;
                    }
                }
                if (evictIndex >= 0) {
                    entries.removeElementAt(evictIndex);
                }
            } while (evictIndex >= 0 && entries.size() >= capacity);
            CacheEntry fresh = new CacheEntry();
            entries.addElement(fresh);
            return fresh;
        }
        CacheEntry fresh = new CacheEntry();
        entries.addElement(fresh);
        return fresh;
    }

    /**
     * Sets the eviction cut-off used by allocateEntry.
     */
    public final synchronized void setAccessClock(long timestamp)
    {
        accessClock = timestamp;
    }

    /**
     * Takes effect on the next allocateEntry or trim; existing entries are not removed here.
     */
    public final synchronized void setCapacity(int entryLimit)
    {
        capacity = entryLimit;
    }

    /**
     * First removes every entry flagged persistent, then applies the capacity limit in the loop
     * below.
     */
    public final synchronized void trim()
    {
        for (int i = entries.size() - 1; i >= 0; i--) {
            CacheEntry candidate = (CacheEntry) entries.elementAt(i);
            if (candidate.isPersistent()) {
                entries.removeElementAt(i);
            }
        }
        // drop the entry with the highest timestamp until within capacity
        while (entries.size() > capacity) {
            int evictIndex = 0;
            int total = entries.size();
            // Strict comparison keeps the earliest index among equal timestamps; for example,
            // timestamps 5, 9, 9 evict index 1.
            for (int i = 1; i < total; i++) {
                if (((CacheEntry) entries.elementAt(evictIndex)).getTimestamp()
                        < ((CacheEntry) entries.elementAt(i)).getTimestamp()) {
                    evictIndex = i;
                }
            }
            entries.removeElementAt(evictIndex);
        }
    }

    /**
     * A memory hit refreshes the entry's timestamp via touch. On a miss with no request
     * outstanding, it tries the record store; if that also fails, it reports the resource missing
     * and registers a waiter. The consumer is then recorded, and because addListener creates the
     * key even for a null consumer, later calls for the same resource skip both the record-store
     * read and the missing report.
     */
    private CacheEntry acquireEntry(int kind, String path, Object consumer)
    {
        CacheEntry entry = findEntry(kind, path);
        if (entry != null) {
            entry.touch();
            return entry;
        }

        Vector pending = getListeners(kind, path);
        if (pending == null) {
            CacheEntry stored = readStoredEntry(path, kind);
            if (stored != null) {
                return stored;
            }
            // Without a canvas there is no one to report to and no waiter, but the listener below
            // is still registered.
            if (Widget.mainCanvas != null) {
                Widget.mainCanvas.reportMissing(kind, path);
                registerWaiter(kind, path);
            }
        }
        addListener(kind, path, consumer);
        return null;
    }

    /**
     * Returns null while the image is not yet available; the consumer then receives it through
     * onEvent when putImage arrives.
     */
    public final synchronized Image getImage(String path, Object consumer)
    {
        CacheEntry entry = acquireEntry(1, path, consumer);
        return entry != null ? entry.getImage() : null;
    }

    /**
     * Same flow as getImage, for kind 4 fonts delivered through putFont.
     */
    public final synchronized BitmapFont getFont(String path, Object consumer)
    {
        CacheEntry entry = acquireEntry(4, path, consumer);
        return entry != null ? entry.getFont() : null;
    }

    /**
     * Descriptors live in the MenuScreen registry, not in entries or the record store. Empty or
     * null paths return null; otherwise a missing screen is reported once per outstanding request,
     * and null is returned until putDescriptor supplies it.
     */
    public final synchronized MenuScreen getDescriptor(String path, Object consumer)
    {
        if (path == null || path.length() == 0) {
            return null;
        }
        MenuScreen existing = MenuScreen.findScreen(path);
        if (existing != null) {
            return existing;
        }
        if (getListeners(5, path) == null) {
            Widget.mainCanvas.reportMissing(5, path);
        }
        addListener(5, path, consumer);
        return existing;
    }

    /**
     * Strings are read straight from the record store on each call and never enter entries; on a
     * miss a waiter is registered so the caller can block in awaitString.
     */
    public final synchronized String getString(String path)
    {
        String value = readString(path);
        if (value == null && Widget.mainCanvas != null) {
            Widget.mainCanvas.reportMissing(3, path);
            registerWaiter(3, path);
        }
        return value;
    }

    /**
     * Creates the player lazily on first playback and reuses it afterwards.
     */
    private void playData(String contentType, byte payload[])
    {
        if (soundPlayer == null) {
            soundPlayer = new SoundPlayer();
        }
        soundPlayer.play(contentType, payload);
    }

    /**
     * Plays at once when the data is cached; otherwise the null-consumer listener left by
     * acquireEntry makes putFile play the sound when it arrives.
     */
    public final synchronized void playSound(String path)
    {
        CacheEntry entry = acquireEntry(2, path, null);
        if (entry != null) {
            playData(entry.getContentType(), entry.getData());
        }
    }

    /**
     * Decodes the bytes first, outside the lock; on decode failure it only wakes waiters, so
     * blocked threads do not sit out the full timeout, and returns true. Otherwise it returns the
     * result of the record write, or true when no write was requested.
     */
    public final boolean putImage(String path, byte data[], boolean shouldCache,
                                  boolean persistent)
    {
        Image loaded;
        try {
            loaded = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            notifyWaiters(1, path);
            return true;
        }

        boolean stored = true;
        synchronized (this) {
            if (shouldCache) {
                stored = writeImageRecord(path, persistent, data);
            }
            Vector listenersList = getListeners(1, path);
            // A memory entry is created only if someone asked for the image or the image is not
            // persisted; otherwise just an existing entry is refreshed, and a persisted-only image
            // stays out of memory until requested.
            if (listenersList != null || !shouldCache) {
                CacheEntry slot = findEntry(1, path);
                if (slot == null) {
                    slot = allocateEntry();
                }
                // The entry is marked as stored only when the record write succeeded.
                slot.setImage(path, loaded, stored && shouldCache, persistent);
            } else {
                CacheEntry slot;
                if (shouldCache && (slot = findEntry(1, path)) != null) {
                    slot.setImage(path, loaded, stored && shouldCache, persistent);
                }
            }
        }
        // Listeners are notified after the lock is released; notifyListeners removes them first,
        // so each request is served once.
        notifyListeners(1, path, loaded);
        notifyWaiters(1, path);
        return stored;
    }

    /**
     * Persists the bytes when asked, plays them if a playSound request was pending, and in every
     * case places them in a memory entry, reusing one with the same path.
     */
    public final synchronized boolean putFile(String path, byte data[],
                                              String contentType,
                                              boolean shouldCache,
                                              boolean persistent)
    {
        boolean stored = true;
        if (shouldCache) {
            stored = writeFileRecord(path, persistent, data, contentType);
        }
        // Removing rather than reading the listeners means a second putFile for the same path does
        // not play again.
        Vector listenersList = removeListeners(2, path);
        if (listenersList != null) {
            playData(contentType, data);
        }
        CacheEntry slot = findEntry(2, path);
        if (slot == null) {
            slot = allocateEntry();
        }
        slot.setBytes(path, data, contentType, stored && shouldCache, persistent);
        notifyWaiters(2, path);
        return stored;
    }

    /**
     * Waiters are woken whether or not the record write succeeded.
     */
    public final synchronized void putString(String path, String value)
    {
        writeStringRecord(path, value);
        notifyWaiters(3, path);
    }

    /**
     * Decodes the glyph sheet outside the lock and on failure only wakes waiters. When caching,
     * shouldCache is overwritten with the write result, so the entry is flagged as stored only
     * after a successful write. The font always gets a memory entry, and the method returns true
     * on every path.
     */
    public final boolean putFont(String path, boolean shouldCache,
                                   String chars, byte colorMode,
                                   short fallbackIndex, byte height,
                                   short glyphX[], short glyphY[],
                                   byte advances[], byte bearings[],
                                   byte sheetData[])
    {
        BitmapFont font;
        Image loaded;
        try {
            loaded = Image.createImage(sheetData, 0, sheetData.length);
        } catch (Exception ex) {
            notifyWaiters(4, path);
            return true;
        }

        synchronized (this) {
            if (shouldCache) {
                shouldCache = writeFontRecord(path, chars, colorMode,
                        fallbackIndex, height, glyphX, glyphY, advances, bearings, sheetData);
            }
            CacheEntry slot = findEntry(4, path);
            if (slot == null) {
                slot = allocateEntry();
            }
            font = new BitmapFont(chars, height, loaded, colorMode,
                                  fallbackIndex, glyphX, glyphY, advances, bearings);
            slot.setFont(path, font, shouldCache, false);
        }
        notifyListeners(4, path, font);
        notifyWaiters(4, path);
        return true;
    }

    /**
     * Registers the screen globally, then hands it to the consumers collected by getDescriptor.
     */
    public final void putDescriptor(String path, MenuScreen screen)
    {
        MenuScreen.registerScreen(path, screen);
        notifyListeners(5, path, screen);
    }

    /**
     * Creates one lock object per key; repeated misses reuse it, so all threads waiting for the
     * same resource share one notifyAll.
     */
    private void registerWaiter(int type, String path)
    {
        String key = makeKey(type, path);
        if (!waiters.containsKey(key)) {
            waiters.put(key, new Object());
        }
    }

    /**
     * Removes the lock object and wakes every thread blocked on it; a key with no waiter is a
     * no-op.
     */
    private void notifyWaiters(int type, String path)
    {
        Object waiter = waiters.remove(makeKey(type, path));
        if (waiter != null) {
            synchronized (waiter) {
                waiter.notifyAll();
            }
        }
    }

    private void awaitWaiter(int type, String path)
    {
        // Returns immediately when no request is outstanding; otherwise blocks at most 300000 ms,
        // five minutes. The waiter is looked up again under its lock, so a resource that arrived
        // in between (notifyWaiters removed it) is not waited for.
        String key = makeKey(type, path);
        Object waiter = waiters.get(key);
        if (waiter != null) {
            try {
                synchronized (waiter) {
                    if (waiters.get(key) == waiter) {
                        waiter.wait(300000L);
                    }
                }
            } catch (InterruptedException ex) {}
        }
    }

    /**
     * Pairs with getString, whose miss path registers the waiter this call blocks on.
     */
    public final void awaitString(String path)
    {
        awaitWaiter(3, path);
    }

    /**
     * The image waiter is registered by the miss path in acquireEntry.
     */
    public final void awaitImage(String path)
    {
        awaitWaiter(1, path);
    }

    /**
     * Deletes any existing record and memory entry for the key before adding, so each key maps to
     * at most one record. If the add fails, it returns false and the key is left out of the index.
     */
    private boolean writeRecord(String path, int kind, byte data[])
    {
        deleteRecord(path, kind);
        try {
            int id = resourceStore.addRecord(data, 0, data.length);
            recordIndex.put(makeKey(kind, path), UMidlet.boxInteger(id));
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Closing the DataOutputStream flushes it before the buffer's bytes are copied out.
     */
    private static byte[] finishStream(DataOutputStream out, ByteArrayOutputStream buffer)
    {
        try {
            out.close();
        } catch (IOException ex) {}
        return buffer.toByteArray();
    }

    private boolean writeImageRecord(String path, boolean persistent, byte data[])
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // Image record layout: kind byte, UTF path, flag byte, int length, bytes;
            // readStoredEntry reads it back in this order.
            out.writeByte(1);
            out.writeUTF(path);
            out.writeByte(persistent ? 1 : 0);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException ex) {
            return true;
        }
        return writeRecord(path, 1, finishStream(out, stream));
    }

    /**
     * File record layout: kind byte, UTF path, flag byte, UTF content type, int length, then the
     * bytes.
     */
    private boolean writeFileRecord(String path, boolean persistent,
                                    byte data[], String contentType)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(2);
            out.writeUTF(path);
            out.writeByte(persistent ? 1 : 0);
            out.writeUTF(contentType);
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException ex) {
            return true;
        }
        return writeRecord(path, 2, finishStream(out, stream));
    }

    /**
     * String record layout: kind byte, UTF path, UTF value; readString reads the value after
     * readRecordStream skips the prefix.
     */
    private boolean writeStringRecord(String path, String value)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeByte(3);
            out.writeUTF(path);
            out.writeUTF(value);
        } catch (IOException ex) {
            return true;
        }
        return writeRecord(path, 3, finishStream(out, stream));
    }

    private boolean writeFontRecord(String path, String chars,
                                      byte colorMode, short fallbackIndex,
                                      byte height, short glyphX[], short glyphY[],
                                      byte advances[], byte bearings[],
                                      byte sheetData[])
    {
        // Glyph arrays are written for as many elements as there are chars; the four
        // arrays must be at least that long.
        int count = chars.length();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            // Font record layout: kind byte, UTF path, UTF chars, colour mode byte, fallback
            // short, height byte, then per glyph an x short, y short, advance byte and bearing
            // byte, then an int length and the sheet bytes.
            out.writeByte(4);
            out.writeUTF(path);
            out.writeUTF(chars);
            out.writeByte(colorMode);
            out.writeShort(fallbackIndex);
            out.writeByte(height);
            for (int i = 0; i < count; i++) {
                out.writeShort(glyphX[i]);
                out.writeShort(glyphY[i]);
                out.writeByte(advances[i]);
                out.writeByte(bearings[i]);
            }
            out.writeInt(sheetData.length);
            out.write(sheetData);
        } catch (IOException ex) {
            return true;
        }
        return writeRecord(path, 4, finishStream(out, stream));
    }

    /**
     * Looks up the record id, fetches the bytes and skips the kind byte and path, returning a
     * stream positioned at the kind-specific fields; null when the key is not indexed or reading
     * fails.
     */
    private synchronized DataInputStream readRecordStream(int kind, String path)
    {
        byte data[];
        Integer id = (Integer) recordIndex.get(makeKey(kind, path));
        if (id == null) {
            return null;
        }
        try {
            data = resourceStore.getRecord(id);
            if (data == null) {
                return null;
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
            stream.readByte();
            stream.readUTF();
            return stream;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns null when no string record exists or it cannot be decoded.
     */
    private String readString(String path)
    {
        DataInputStream stream = readRecordStream(3, path);
        String value = null;
        if (stream != null) {
            try {
                value = stream.readUTF();
                stream.close();
            } catch (Exception ex) {}
        }
        return value;
    }

    /**
     * Rebuilds a memory entry from a stored record for kinds 1, 2 and 4; any other kind, such as
     * 3, yields null. The entry is allocated only after its data is parsed, so a read failure
     * before that point leaves no slot behind, and restored entries are marked as already
     * persisted.
     */
    private CacheEntry readStoredEntry(String path, int kind)
    {
        DataInputStream stream = readRecordStream(kind, path);
        if (stream == null) {
            return null;
        }

        try {
            CacheEntry result = null;
            if (kind == 1) {
                boolean persistent = stream.readByte() > 0;
                // The stored length is skipped because Image.createImage reads the remaining
                // stream to its end.
                stream.readInt();
                Image img = Image.createImage(stream);
                result = allocateEntry();
                result.setImage(path, img, true, persistent);
            } else if (kind == 2) {
                boolean persistent = stream.readByte() > 0;
                String contentType = stream.readUTF();
                byte data[] = new byte[stream.readInt()];
                stream.readFully(data);
                result = allocateEntry();
                result.setBytes(path, data, contentType, true, persistent);
            } else if (kind == 4) {
                String chars = stream.readUTF();
                byte colorMode = stream.readByte();
                short fallbackIndex = stream.readShort();
                byte height = stream.readByte();
                // One glyph per character of chars, matching the count written by writeFontRecord.
                int count = chars.length();
                short glyphX[] = new short[count];
                short glyphY[] = new short[count];
                byte advances[] = new byte[count];
                byte bearings[] = new byte[count];
                for (int i = 0; i < count; i++) {
                    glyphX[i] = stream.readShort();
                    glyphY[i] = stream.readShort();
                    advances[i] = stream.readByte();
                    bearings[i] = stream.readByte();
                }
                stream.readInt();
                Image img = Image.createImage(stream);
                BitmapFont font = new BitmapFont(chars, height, img, colorMode,
                        fallbackIndex, glyphX, glyphY, advances, bearings);
                result = allocateEntry();
                result.setFont(path, font, true, false);
            }
            stream.close();
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Example: kind 1 and path /a.png give the key 1:/a.png; every table in the class uses this
     * format.
     */
    private static String makeKey(int kind, String path)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(String.valueOf(kind));
        buffer.append(':');
        buffer.append(path);
        return buffer.toString();
    }

    /**
     * Creates the consumer list even for a null consumer, which is how playSound marks a request
     * as outstanding; a consumer already in the list is not added twice.
     */
    private void addListener(int type, String path, Object consumer)
    {
        String key = makeKey(type, path);
        Vector consumers = (Vector) listeners.get(key);
        if (consumers == null) {
            consumers = new Vector();
            listeners.put(key, consumers);
        }
        if (consumer != null && !consumers.contains(consumer)) {
            consumers.addElement(consumer);
        }
    }

    private Vector getListeners(int type, String path)
    {
        return (Vector) listeners.get(makeKey(type, path));
    }

    private Vector removeListeners(int type, String path)
    {
        return (Vector) listeners.remove(makeKey(type, path));
    }

    /**
     * Removes the list before delivering, so each request is served once; when value is null, the
     * requests are dropped without any callback. Only Widget consumers receive onEvent, which runs
     * while holding the lock of the widget's ancestor ScreenView when it has one.
     */
    private void notifyListeners(int type, String path, Object value)
    {
        Vector consumers = removeListeners(type, path);
        if (consumers == null || value == null) {
            return;
        }
        int count = consumers.size();
        for (int i = 0; i < count; i++) {
            Object consumer = consumers.elementAt(i);
            if (consumer instanceof Widget) {
                Widget widget = (Widget) consumer;
                ScreenView screen = widget.findAncestorScreen();
                if (screen != null) {
                    synchronized (screen) {
                        widget.onEvent(type, path, value);
                    }
                } else {
                    widget.onEvent(type, path, value);
                }
            }
        }
    }

    /**
     * Checks only the index built by openStore and writeRecord, not the memory entries.
     */
    public final synchronized boolean hasRecord(String path, int kind)
    {
        return recordIndex.containsKey(makeKey(kind, path));
    }

    /**
     * Deletes both resource stores, reopens the one that was current (now empty) and clears the
     * index. Memory entries are left in place.
     */
    public final synchronized void reset()
    {
        try {
            String storeName = resourceStore.getName();
            try {
                resourceStore.closeRecordStore();
            } catch (Exception ex) {}
            try {
                RecordStore.deleteRecordStore("Resourses1");
            } catch (Exception ex) {}
            try {
                RecordStore.deleteRecordStore("Resourses");
            } catch (Exception ex) {}
            resourceStore = RecordStore.openRecordStore(storeName, true);
            recordIndex.clear();
        } catch (Exception ex) {}
    }

    /**
     * Removes at most one matching entry, the last one in list order.
     */
    private synchronized void removeEntry(String path, int kind)
    {
        for (int i = entries.size() - 1; i >= 0; i--) {
            CacheEntry entry = (CacheEntry) entries.elementAt(i);
            if (kind == entry.getType() && path.equals(entry.getName())) {
                entries.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Removes the memory entry, then the record if the key is indexed; store errors after the
     * index removal are ignored.
     */
    public final synchronized void deleteRecord(String path, int kind)
    {
        removeEntry(path, kind);
        Integer id = (Integer) recordIndex.remove(makeKey(kind, path));
        if (id == null) {
            return;
        }
        try {
            resourceStore.deleteRecord(id);
        } catch (Exception ex) {}
    }

    /**
     * Returns the paths of all indexed records of one kind; for example, kind 2 gives the prefix
     * 2: and the key 2:snd/a yields snd/a.
     */
    public final synchronized Vector listKeys(int kind)
    {
        Vector keys = new Vector();
        String prefix = new StringBuffer().append(Integer.toString(kind)).append(':').toString();
        // Hashtable methods lock the table itself, so holding its lock keeps puts and removes out
        // during the enumeration.
        synchronized (recordIndex) {
            Enumeration names = recordIndex.keys();
            while (names.hasMoreElements()) {
                String key = (String) names.nextElement();
                if (key.startsWith(prefix)) {
                    keys.addElement(key.substring(prefix.length()));
                }
            }
        }
        return keys;
    }

    /**
     * Scans the parameter records for the first whose leading short equals recordType, returns its
     * stream positioned after that short, and writes the record id into recordIdHolder[0]. Returns
     * null when none matches or on any store error.
     */
    private DataInputStream findParamRecord(int recordType, int recordIdHolder[])
    {
        DataInputStream result = null;
        try {
            RecordEnumeration enumeration = paramStore.enumerateRecords(null, null, false);
            while (enumeration.hasNextElement()) {
                int recordId = enumeration.nextRecordId();
                byte data[] = paramStore.getRecord(recordId);
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
                if (recordType == stream.readShort()) {
                    recordIdHolder[0] = recordId;
                    result = stream;
                    break;
                }
                stream.close();
            }
            enumeration.destroy();
        } catch (Exception ex) {}
        return result;
    }

    /**
     * Writes type, length and masked UTF bytes, then replaces any existing record of that type by
     * deleting it and adding a new one, so the record id changes on every save. Returns false when
     * the add fails.
     */
    public final synchronized boolean saveParam(int recordType, String value)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            byte encoded[] = encodeString(value);
            out.writeShort(recordType);
            out.writeShort(encoded.length);
            out.write(encoded);
            out.close();
        } catch (IOException ex) {
            return true;
        }

        // The one-element array carries the record id out of findParamRecord.
        int idHolder[] = new int[1];
        DataInputStream existing = findParamRecord(recordType, idHolder);
        if (existing != null) {
            try {
                paramStore.deleteRecord(idHolder[0]);
            } catch (Exception ex) {}
        }
        try {
            byte data[] = stream.toByteArray();
            paramStore.addRecord(data, 0, data.length);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reads the length short and the masked bytes, then unmasks them; null when no record of that
     * type exists or reading fails.
     */
    public final synchronized String loadParam(int recordType)
    {
        DataInputStream stream = findParamRecord(recordType, new int[1]);
        String value = null;
        if (stream != null) {
            try {
                byte encoded[] = new byte[stream.readShort()];
                stream.readFully(encoded);
                value = decodeString(encoded);
                stream.close();
            } catch (Exception ex) {}
        }
        return value;
    }

    // XORs each byte in place with a counter running 1..127; applying it twice restores the input
    private static byte[] applyXorMask(byte data[])
    {
        int mask = 1;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= mask;
            mask++;
            // After index 126 the counter reaches 128 and restarts, so the byte at index 127 gets
            // mask 1 again, the same as index 0.
            if (mask > 127) {
                mask = 1;
            }
        }
        return data;
    }

    /**
     * Masks the writeUTF form, two length bytes followed by the encoded characters, so
     * decodeString can unmask it and read it back with readUTF. Returns null when encoding fails.
     */
    private static byte[] encodeString(String value)
    {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(stream);
            out.writeUTF(value);
            out.flush();
            return applyXorMask(stream.toByteArray());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Unmasks in place, changing the caller's array, then reads the UTF string; returns null on
     * malformed input.
     */
    private static String decodeString(byte encoded[])
    {
        try {
            DataInputStream in = new DataInputStream(
                new ByteArrayInputStream(applyXorMask(encoded)));
            return in.readUTF();
        } catch (Exception ex) {
            return null;
        }
    }
}
