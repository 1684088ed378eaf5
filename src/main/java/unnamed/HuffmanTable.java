/*
 * Decodes Huffman-coded symbols from a BitReader using a two-level table built from code lengths,
 * with shared tables for DEFLATE's fixed literal/length and distance lengths. Each entry packs
 * symbol << 4 | code length. A negative entry in the 512-slot first level holds a negated subtable
 * offset and the code length used to index that subtable. Codes are assigned canonically and
 * stored bit-reversed, because the reader yields stream bits lowest first.
 */
package unnamed;

import java.io.IOException;

final class HuffmanTable {
    private short[] table;

    private static short reverseBits(int code) {
        // Looks up each 4-bit group of code in a 16-character table and reassembles the four
        // results in swapped group order within 16 bits.
        return (short) ("\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(code & 15) << 12 | "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(code >> 4 & 15) << 8 | "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(code >> 8 & 15) << 4 | "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(code >> 12));
    }

    static HuffmanTable fixedLiteralTable;
    static HuffmanTable fixedDistanceTable;

    static {
        try {
            final byte litcodes[] = new byte[288];
            int i = 0;
            while (i < 144) {
                litcodes[i++] = 8;
            }
            while (i < 256) {
                litcodes[i++] = 9;
            }
            while (i < 280) {
                litcodes[i++] = 7;
            }
            while (i < 288) {
                litcodes[i++] = 8;
            }

            fixedLiteralTable = new HuffmanTable(litcodes);
            final byte distcodes[] = new byte[32];
            i = 0;

            while (i < 32) {
                distcodes[i++] = 5;
            }

            fixedDistanceTable = new HuffmanTable(distcodes);
        } catch (IOException ex) {
            // Fixed lengths form a complete code, so this only wraps the checked exception.
            throw new RuntimeException(ex.getMessage());
        }
    }

    HuffmanTable(final byte[] codeLengths) throws IOException {
        buildTable(codeLengths);
    }

    private void buildTable(final byte[] codeLengths) throws IOException {
        // bits counts codes per length; nextCode holds each length's first canonical code,
        // left-aligned in 16 bits.
        final int[] bits = new int[16];
        final int[] nextCode = new int[16];
        int tableSize = 1 << HUFFMAN_LOOKUP_TABLE_BITS;
        int code, i;
        for (i = 0; i < codeLengths.length; i++) {
            final byte cl;
            if ((cl = codeLengths[i]) > 0) {
                bits[cl]++;
            }
        }
        code = 0;

        for (i = 1; i <= 15; i++) {
            nextCode[i] = code;
            // Each code of length i takes 2^(16-i) of the 16-bit space; two length-1 codes fill
            // all 65536.
            code += bits[i] << (16 - i);

            if (i > HUFFMAN_LOOKUP_TABLE_BITS) {
                // For lengths above 9, reserves 2^(i-9) subtable entries for each new 9-bit prefix
                // reached.
                tableSize += ((code & 0x1ff80) - (nextCode[i] & 0x1ff80)) >> (16 - i);
            }
        }

        // Lengths that do not exactly fill the code space are rejected.
        if (code != 65536) {
            throw new IOException();
        }

        table = new short[tableSize];
        int subtableMask = 0x1ff80;
        {
            // Codes longer than the lookup width point to a subtable; the offset is stored negated.
            int pos = 1 << HUFFMAN_LOOKUP_TABLE_BITS;
            // Walking back from length 15, each 9-bit prefix in that length's code range gets a
            // first-level entry pointing at a fresh subtable of 2^(i-9) entries.
            for (i = 15; i > HUFFMAN_LOOKUP_TABLE_BITS; i--) {
                int end = code & subtableMask;
                code -= bits[i] << (16 - i);
                int start = code & subtableMask;

                for (int j = start; j < end; j += 1 << 7) {
                    table[reverseBits(j)] = (short) ((-pos << 4) | i);
                    pos += 1 << (i - HUFFMAN_LOOKUP_TABLE_BITS);

                }
            }
        }
        for (i = 0; i < codeLengths.length; i++) {
            int len = codeLengths[i];
            if (len == 0) {
                continue;
            }
            code = nextCode[len];
            int rev = reverseBits(code);
            if (len <= HUFFMAN_LOOKUP_TABLE_BITS) {
                // A short code fills every first-level slot whose low len bits match it, so a
                // 7-bit code lands in 4 of the 512 slots.
                int k = rev;
                do {
                    table[k] = (short) ((i << 4) | len);
                    k += 1 << len;
                } while (k < (1 << HUFFMAN_LOOKUP_TABLE_BITS));
            } else {
                // A long code goes into the subtable named by its first 9 bits, at every index
                // matching its remaining bits.
                int pos = rev & ((1 << HUFFMAN_LOOKUP_TABLE_BITS) - 1);
                short s = table[pos];
                int end = 1 << (s & 15);
                int k = rev;
                pos = -(s >> 4);
                do {
                    table[pos | (k >> HUFFMAN_LOOKUP_TABLE_BITS)] = (short) ((i << 4) | len);
                    k += 1 << len;
                } while (k < end);
            }

            // Advances this length's next canonical code.
            code += 1 << (16 - len);
            nextCode[len] = code;
        }

    }

    private static final int HUFFMAN_LOOKUP_TABLE_BITS = 9;

    final int decode(final BitReader in) {
        int lookahead, symbol, subtable;
        // Peeks 9 bits. A non-negative entry decodes directly; a negative one needs a second peek
        // of the stored length.
        if ((lookahead = in.peekBits(HUFFMAN_LOOKUP_TABLE_BITS)) >= 0) {
            if ((symbol = table[lookahead]) >= 0) {
                in.skipBits(symbol & 15);
                return symbol >> 4;
            }
            subtable = -(symbol >> 4);
            if ((lookahead = in.peekBits(symbol & 15)) >= 0) {
                int entry = table[subtable | (lookahead >> HUFFMAN_LOOKUP_TABLE_BITS)];
                in.skipBits(entry & 15);
                return entry >> 4;
            }
        } else {
            // Near the end of input fewer than 9 bits may be buffered. The entry is accepted only
            // if its code fits in them; otherwise -1 is returned.
            final int available = in.getBitCount();
            lookahead = in.peekBits(available);
            if ((symbol = table[lookahead]) >= 0 && (symbol & 15) <= available) {
                in.skipBits(symbol & 15);
                return symbol >> 4;
            }
            return -1;
        }
        // The second-level peek failed, so the same fit check is made with the bits that remain.
        final int available = in.getBitCount();
        symbol = in.peekBits(available);
        int entry = table[subtable | (symbol >> HUFFMAN_LOOKUP_TABLE_BITS)];
        if ((entry & 15) <= available) {
            in.skipBits(entry & 15);
            return entry >> 4;
        }
        return -1;
    }

}
