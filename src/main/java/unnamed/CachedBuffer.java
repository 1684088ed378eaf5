package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
	A bounded store of offscreen images (a text item's image or a label's row images) under
	handles from allocate; when more than CAPACITY slots hold images, the images of the least
	recently touched slots are dropped, and their owners draw them again.
*/
public final class CachedBuffer {
	private static final int CAPACITY = 16;
	private static final Hashtable slots = new Hashtable();
	private static int nextHandle;
	private static long clock;

	/** An Image, or an Image[] of rows; null until drawn or after eviction. */
	public Object image;
	private long stamp;

	public static synchronized Integer allocate() {
		// Handles start at 1 and are never reused, even after release.
		return new Integer(++nextHandle);
	}

	public static CachedBuffer get(final Integer handle) {
		synchronized (slots) {
			CachedBuffer buffer = (CachedBuffer) slots.get(handle);
			if (buffer == null) {
				// An unknown handle gets a fresh empty slot, so get never returns null.
				buffer = new CachedBuffer();
				slots.put(handle, buffer);
			}
			return buffer;
		}
	}

	public static void release(final Integer handle) {
		synchronized (slots) {
			slots.remove(handle);
		}
	}

	public final boolean isReady() {
		return image != null;
	}

	/** Marks the slot as recently used and evicts the oldest images beyond CAPACITY. */
	public final void touch() {
		synchronized (slots) {
			stamp = ++clock;
			while (true) {
				int held = 0;
				CachedBuffer oldest = null;
				for (Enumeration e = slots.elements(); e.hasMoreElements();) {
					final CachedBuffer b = (CachedBuffer) e.nextElement();
					if (b.image == null) continue;
					held++;
					// The slot being touched is never chosen. Once no other slot holds an image,
					// oldest stays null and the loop ends, even above CAPACITY.
					if (b != this && (oldest == null || b.stamp < oldest.stamp)) oldest = b;
				}
				if (held <= CAPACITY || oldest == null) return;
				oldest.image = null;
			}
		}
	}
}
