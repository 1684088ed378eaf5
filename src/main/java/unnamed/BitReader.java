/*
 * Serves bits least-significant first from a byte array, refilling a 32-bit buffer two bytes at a
 * time as peekBits needs them. Once reading is byte-aligned, readBytes copies whole bytes out.
 * setInput and readBytes both keep the count of unbuffered bytes even, so peekBits can load a pair
 * without a bounds check.
 */
package unnamed;

final class BitReader {

    private byte[] input;

    private int inPos = 0;

    private int inEnd = 0;

    private int bitBuffer = 0;

    private int bitCount = 0;

    /**
     * Assumes n is at most 16, so one pair refill is enough. Example: with bitCount 3 and n 9, two
     * bytes load above the 3 held bits, bitCount becomes 19 and the low 9 bits are returned. A
     * result of -1 means the input is spent and fewer than n bits are buffered.
     */
    public final int peekBits(final int n) {

        if (bitCount < n) {
            if (inPos == inEnd) {
                return -1;
            }
            bitBuffer |= ((0xff & input[inPos++])
                    | ((0xff & input[inPos++]) << 8)
            )
                    << bitCount;
            bitCount += 16;
        }
        return bitBuffer & ((1 << n) - 1);
    }

    public final void skipBits(final int n) {

        bitBuffer >>>= n;
        bitCount -= n;
    }

    public final int getBitCount() {
        return bitCount;
    }

    public final int getRemaining() {

        return inEnd - inPos + (bitCount >> 3);
    }

    /**
     * Drops the bits of a partly used byte, so 13 buffered bits become 8.
     */
    public final void alignToByte() {
        bitBuffer >>= (bitCount & 7);
        bitCount &= ~7;
    }

    /**
     * True once every input byte has been moved into the buffer, even while buffered bits remain.
     */
    public final boolean isEnd() {
        if (inPos == inEnd) {
            return true;
        }
        return false;
    }

    public final int readBytes(final byte[] b, int off, int len) {

        if (len < 0) {
            throw new IllegalStateException();
        }
        if ((bitCount & 7) != 0) {
            throw new IllegalStateException();
        }
        int count = 0;
        while (bitCount > 0 && len > 0) {
            b[off++] = (byte) bitBuffer;
            bitBuffer = (bitBuffer >>> 8);
            bitCount -= 8;
            len--;
            count++;
        }
        if (len == 0) {
            return count;
        }
        int avail = (inEnd - inPos);
        if (len > avail) {
            len = avail;
        }
        System.arraycopy(input, inPos, b, off, len);
        inPos += len;

        // An odd leftover count is made even again by buffering one byte.
        if (((inPos - inEnd) & 1) != 0) {

            bitBuffer = (0xff & input[inPos++]);
            bitCount = 8;
        }
        return count + len;
    }

    public BitReader() {
    }

    public final void setInput(final byte[] b, int off, final int len) {
        if (inPos < inEnd) {
            throw new IllegalStateException();
        }
        int end = off + len;
        if (off < 0 || off > end || end > b.length) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // An odd-length input moves its first byte into the buffer so that the remaining count is
        // even.
        if ((len & 1) != 0) {

            bitBuffer |= (0xff & b[off++]) << bitCount;
            bitCount += 8;
        }
        input = b;
        inPos = off;
        inEnd = end;
    }

}
