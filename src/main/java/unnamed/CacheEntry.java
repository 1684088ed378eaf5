package unnamed;

import javax.microedition.lcdui.Image;

/**
    Holds a cached object together with its name, its type, its last access
    time and a persistence flag.
*/
public final class CacheEntry {
	private int type;
	private String name = null;
	private Object value;
	private long timestamp = -1L;
	private boolean persistent = false;
	
	/**
		Sets the entry values and updates the last access time to 'now'.
		
		@param type the object's type
		@param name the object's name
		@param value the object to store in the cache
		@param stored not used
		@param persistent the persistence flag
	*/
	private void initialize(final int type, final String name, final Object value, 
		final boolean stored, final boolean persistent) {
		this.type = type;
		this.name = name;
		this.value = value;
		// The stored argument is ignored; every set call stamps the entry with the current
		// time, so setting counts as an access.
		this.timestamp = System.currentTimeMillis();
		this.persistent = persistent;
	}
	
	/**
		Sets the entry's font value to the specified value. The entry is never persistent.
		
		@param name the object's name
		@param value the BitmapFont reference to store in the cache
		@param stored not used
		@param persistent not used
	*/
	public final void setFont(final String name, final BitmapFont value, final boolean stored, final boolean persistent) {
		// Type 4 entries ignore the caller's persistent flag and are always stored as
		// non-persistent.
		initialize(4, name, value, stored, false);
	}

	/**
		Sets the entry's Image value to the specified value.
		
		@param name the object's name
		@param value the Image reference to store in the cache
		@param stored not used
		@param persistent the persistence flag
	*/
	public final void setImage(final String name, final Image value, final boolean stored, final boolean persistent) {
		initialize(1, name, value, stored, persistent);
	}

	/**
		Sets the entry's value to a raw byte array and its content type.
		
		@param name the object's name
		@param value the reference to the byte array
		@param contentType the content type
		@param stored not used
		@param persistent the persistence flag
	*/
	public final void setBytes(final String name, final byte[] value, final String contentType, final boolean stored, final boolean persistent) {
		// Bytes are wrapped with their content type in a two-slot array, content type first;
		// getContentType and getData depend on this layout and only work on type 2 entries.
		initialize(2, name, new Object[]{contentType, value}, stored, persistent);
	}

	/**
		Returns the cached object as an Image.
	*/
	public final Image getImage() {
		return (Image) value;
	}

	/**
		Updates the last access time to 'now'.
	*/
	public final void touch() {
		this.timestamp = System.currentTimeMillis();
	}

	/**
		Returns the content type stored with a raw byte array.
	*/
	public final String getContentType() {
		// Throws ClassCastException unless the entry was set through setBytes.
		return (String)((Object[])value)[0];
	}
	
	/**
		Returns the stored raw byte array.
	*/
	public final byte[] getData() {
		return (byte[])((Object[])this.value)[1];
	}
	
	/**
		Returns the cached object as a BitmapFont.
	*/
	public final BitmapFont getFont() {
		return (BitmapFont)this.value;
	}

	/**
		Returns the object's last access time.
	*/
	public final long getTimestamp() {
		return this.timestamp;
	}

	/**
		Returns the object's type.
	*/
	public final int getType() {
		return this.type;
	}

	/**
		Returns the object's name.
	*/
	public final String getName() {
		return this.name;
	}

	/**
		Returns true if the object is persistent, false otherwise.
	*/
	public final boolean isPersistent() {
		return this.persistent;
	}
}
