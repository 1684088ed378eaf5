/*
 * A 32768-byte circular buffer of the kind an inflate decoder uses. Literal bytes and
 * back-reference copies are appended at writePos, bytes can be read in bulk from a BitReader, and
 * drainTo hands out the oldest pending bytes. size counts bytes written but not yet drained and
 * may never exceed the buffer, so output must be drained before the window fills.
 */
package unnamed;

final class SlidingWindow 
{
	private byte[] buffer = new byte[32768];
	private int writePos = 0;
	private int size = 0;

	public final void writeByte(int value) 
	{
		if(size++ == 32768)
		{
			throw new IllegalStateException();
		}
		this.buffer[writePos++] = (byte)value;
		writePos &= 32767;
	}

	private void copyBytes(int sourcePos, int length) 
	{
		while (length-- > 0) 
		{
			this.buffer[writePos++] = this.buffer[sourcePos++];
			writePos &= 32767;
			sourcePos &= 32767;
		}
	}

	public final void copyBack(int length, int dist) 
	{
		if((size += length) > 32768)
		{
			throw new IllegalStateException();
		}
		// Example: writePos 5 and dist 10 give (-5) & 32767 = 32763.
		int sourcePos = writePos - dist & 32767;
		int limit = 32768 - length;
		// fast path when neither range wraps around the buffer end
		if(sourcePos <= limit && writePos < limit)
		{
			// When length is no larger than dist the ranges do not overlap, so arraycopy is used.
			// Otherwise copying byte by byte repeats the pattern, as dist 1 with length 4 repeats
			// the last byte four times.
			if(length <= dist) 
			{
				System.arraycopy(buffer, sourcePos, buffer, writePos, length);
				writePos += length;
				return;
			}
			while(length-- > 0)
			{
				buffer[writePos++] = buffer[sourcePos++];
			}
		}
		else
		{
			copyBytes(sourcePos, length);
		}
	}

	public final int fillFrom(BitReader src, int maxBytes) 
	{
		int totalBytes = Math.min(Math.min(maxBytes, 32768 - this.size), src.getRemaining());
		int bytesToEnd = 32768 - writePos;
		int bytesRead;
		if(totalBytes > bytesToEnd) 
		{
			// The wrap-around part is read only if the read up to the buffer end came back full.
			if((bytesRead = src.readBytes(this.buffer, writePos, bytesToEnd)) == bytesToEnd)
			{
				bytesRead += src.readBytes(buffer, 0, totalBytes - bytesToEnd);
			}
		} 
		else
		{
			bytesRead = src.readBytes(this.buffer, writePos, totalBytes);
		}

		writePos = writePos + bytesRead & 32767;
		this.size += bytesRead;
		return bytesRead;
	}

	public final int remaining() 
	{
		return 32768 - this.size;
	}

	public final int getSize() 
	{
		return this.size;
	}

	public final int drainTo(byte[] dst, int dstPos, int length) 
	{
		int endPos = this.writePos;
		if(length > this.size)
		{
			length = this.size;
		}
		else
		{
			// endPos is where the drained range ends: the oldest pending byte sits size bytes
			// behind writePos.
			endPos = this.writePos - this.size + length & 32767;
		}
		
		int savedLength = length;
		int wrapped;
		// part lying before the buffer end when the range wraps around
		if((wrapped = length - endPos) > 0) 
		{
			System.arraycopy(buffer, 32768 - wrapped, dst, dstPos, wrapped);
			dstPos += wrapped;
			length = endPos;
		}

		System.arraycopy(buffer, endPos - length, dst, dstPos, length);
		size -= savedLength;
		if(size < 0)
		{
			throw new IllegalStateException();
		}
		return savedLength;
	}

	public final void clear() 
	{
		this.writePos = 0;
		this.size = 0;
	}
}
