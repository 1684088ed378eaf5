/*
 * Decompresses DEFLATE data made of stored, fixed-Huffman and dynamic-Huffman blocks, using a
 * state machine that can pause and resume. setInput hands compressed bytes to the BitReader.
 * inflate() alternates between draining decoded bytes from the sliding window into the caller's
 * buffer and advancing the decoder. If input runs out partway through an item, the state keeps
 * where to resume, so a call made after more input continues the same block. State 2 reads a block
 * header, 3 to 5 handle a stored block, 6 reads dynamic trees, 7 to 10 decode literals and
 * matches, and 12 means finished.
 */
package unnamed;

import java.io.IOException;

public final class Inflater {
    /**
     * These are the base match lengths for codes 257 to 285; LENGTH_EXTRA gives how many extra
     * bits are added to each. Code 285 means 258 with no extra bits.
     */
    private static final int[] LENGTH_BASE = new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    /**
     * These are the base distances for distance codes 0 to 29, with the extra-bit counts in
     * DIST_EXTRA.
     */
    private static final int[] DIST_BASE = new int[]{1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = new int[]{0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private int state;
    private int extraBits;
    private int copyLength;
    private int copyDistance;
    /**
     * This counts the bytes of the current stored block not yet copied into the window.
     */
    private int uncompressedRemaining;
    private boolean finalBlock;
    public BitReader bitInput = new BitReader();
    private SlidingWindow window = new SlidingWindow();
    private DeflateBlockDecoder dynamicTrees;
    private HuffmanTable literalTree;
    private HuffmanTable distanceTree;

    public Inflater() {
        this.state = 2;
    }

    public final boolean isDone() {
        // Decoding is only done when the final block has ended and the window has been fully
        // drained.
        return this.state == 12 && this.window.getSize() == 0;
    }

    public final int getRemaining() {
        return this.bitInput.getRemaining();
    }

    public final int inflate(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) {
            return 0;
        } else if (offset >= 0 && offset <= offset + length && offset + length <= buffer.length) {
            int total = 0;

            boolean progress;
            do {
                // Output already decoded is handed over first, which frees window space before any
                // more decoding.
                int value = this.window.drainTo(buffer, offset, length);
                offset += value;
                total += value;
                if ((length -= value) == 0) {
                    return total;
                }

                switch (this.state) {
                    case 2:
                        if (this.finalBlock) {
                            this.state = 12;
                            progress = false;
                        } else if ((value = this.bitInput.peekBits(3)) < 0) {
                            progress = false;
                        } else {
                            this.bitInput.skipBits(3);
                            // Bit 0 is the final-block flag and the next two bits give the block
                            // type. Type 3 is rejected with an IOException.
                            if ((value & 1) != 0) {
                                this.finalBlock = true;
                            }

                            // block type: stored, fixed or dynamic Huffman codes
                            switch (value >> 1) {
                                case 0:
                                    // A stored block starts on a byte boundary, so any leftover
                                    // header bits are dropped.
                                    this.bitInput.alignToByte();
                                    this.state = 3;
                                    break;
                                case 1:
                                    this.literalTree = HuffmanTable.fixedLiteralTable;
                                    this.distanceTree = HuffmanTable.fixedDistanceTable;
                                    this.state = 7;
                                    break;
                                case 2:
                                    this.dynamicTrees = new DeflateBlockDecoder();
                                    this.state = 6;
                                    break;
                                default:
                                    throw new IOException();
                            }

                            progress = true;
                        }
                        break;
                    case 3:
                        // stored block: length followed by its one's complement
                        if ((this.uncompressedRemaining = this.bitInput.peekBits(16)) < 0) {
                            progress = false;
                            break;
                        }

                        this.bitInput.skipBits(16);
                        this.state = 4;
                    // Each stored-header state falls through to the next, so the whole header is
                    // read in one call when enough input is there.
                    case 4:
                        if ((value = this.bitInput.peekBits(16)) < 0) {
                            progress = false;
                            break;
                        }

                        this.bitInput.skipBits(16);
                        // The second field must be the one's complement of the length: a length of
                        // 5 requires 65530.
                        if (value != (this.uncompressedRemaining ^ 65535)) {
                            throw new IOException();
                        }

                        this.state = 5;
                    case 5:
                        // Only as many bytes as the window and the input allow are copied; the
                        // rest follow on later passes.
                        value = this.window.fillFrom(this.bitInput, this.uncompressedRemaining);
                        this.uncompressedRemaining -= value;
                        if (this.uncompressedRemaining == 0) {
                            this.state = 2;
                            progress = true;
                        } else {
                            // The loop keeps going while input is left; otherwise it waits for
                            // setInput.
                            progress = !this.bitInput.isEnd();
                        }
                        break;
                    case 6:
                        // decode returns false until both trees are complete, and it resumes on
                        // later calls.
                        if (!this.dynamicTrees.decode(this.bitInput)) {
                            progress = false;
                            break;
                        }

                        this.literalTree = this.dynamicTrees.getLiterals();
                        this.distanceTree = this.dynamicTrees.getDistances();
                        this.state = 7;
                    // States 8 to 10 resume a match partway through, inside decodeMatch.
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        progress = this.decodeMatch();
                        break;
                    case 12:
                        progress = false;
                        break;
                    default:
                        throw new IllegalStateException();
                }
            } while (progress || this.window.getSize() > 0);

            return total;
        } else {
            throw new ArrayIndexOutOfBoundsException();
        }
    }

    public final void readRawBytes(byte[] buffer, int offset, int length) throws IOException {
        // This reads bytes that follow the compressed data. It starts at the next byte boundary
        // and fails if fewer bytes are buffered.
        if (length > this.bitInput.getRemaining()) {
            throw new IOException();
        } else {
            this.bitInput.alignToByte();
            this.bitInput.readBytes(buffer, offset, length);
        }
    }

    public final boolean needsInput() {
        return this.bitInput.isEnd();
    }

    public final void reset(boolean full) {
        // A partial reset only restarts at a block header and keeps the window's content. A full
        // reset also clears the window and drops the trees.
        this.state = 2;
        this.finalBlock = false;
        if (full) {
            this.window.clear();
            this.dynamicTrees = null;
            this.literalTree = null;
            this.distanceTree = null;
        }

    }

    public final void setInput(byte[] buffer, int offset, int length) {
        this.bitInput.setInput(buffer, offset, length);
    }

    private boolean decodeMatch() throws IOException {
        // Literals and matches are decoded into the window only while at least 258 bytes are free,
        // so the longest match always fits. The method returns false when input runs out, and true
        // when it should simply be called again.
        int free = this.window.remaining();

        // a match needs room for up to 258 bytes
        while (free >= 258) {
            int value;
            toDistanceExtra: {
                toDistanceCode: {
                    switch (this.state) {
                        case 7:
                            // Masking with -256 gives zero only for values 0 to 255, which are
                            // literal bytes.
                            while (((value = this.literalTree.decode(this.bitInput)) & -256) == 0) {
                                this.window.writeByte(value);
                                --free;
                                if (free < 258) {
                                    return true;
                                }
                            }

                            // Code 256 ends the block. A negative value means too little input,
                            // and state 7 makes the next call decode this code again.
                            if (value < 257) {
                                if (value < 0) {
                                    return false;
                                }

                                // end of block
                                this.distanceTree = null;
                                this.literalTree = null;
                                this.state = 2;
                                return true;
                            }

                            try {
                                // For example, code 265 gives index 8, base 11 and 1 extra bit, so
                                // lengths 11 to 12. A code above 285 runs past the table and
                                // becomes an IOException.
                                this.copyLength = LENGTH_BASE[value - 257];
                                this.extraBits = LENGTH_EXTRA[value - 257];
                                break;
                            } catch (ArrayIndexOutOfBoundsException e) {
                                throw new IOException();
                            }
                        case 8:
                            break;
                        case 9:
                            break toDistanceCode;
                        case 10:
                            break toDistanceExtra;
                        default:
                            throw new IllegalStateException();
                    }

                    if (this.extraBits > 0) {
                        // The state is set before peeking, so a retry after more input resumes
                        // here without decoding the length code again.
                        this.state = 8;
                        if ((value = this.bitInput.peekBits(this.extraBits)) < 0) {
                            return false;
                        }

                        this.bitInput.skipBits(this.extraBits);
                        this.copyLength += value;
                    }

                    this.state = 9;
                }

                // Reaching this point means the length is complete, and state 9 resumes here if
                // the distance code can't be read yet.
                if ((value = this.distanceTree.decode(this.bitInput)) < 0) {
                    return false;
                }

                try {
                    this.copyDistance = DIST_BASE[value];
                    this.extraBits = DIST_EXTRA[value];
                } catch (ArrayIndexOutOfBoundsException e) {
                    throw new IOException();
                }
            }

            if (this.extraBits > 0) {
                this.state = 10;
                if ((value = this.bitInput.peekBits(this.extraBits)) < 0) {
                    return false;
                }

                this.bitInput.skipBits(this.extraBits);
                this.copyDistance += value;
            }

            // This copies copyLength bytes starting copyDistance bytes back in the window's
            // history; after that the next literal or length code is expected.
            this.window.copyBack(this.copyLength, this.copyDistance);
            free -= this.copyLength;
            this.state = 7;
        }

        return true;
    }
}
