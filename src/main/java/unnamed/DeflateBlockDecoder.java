/*
 * Reads the header of a dynamic-Huffman deflate block: the three counts, the code-length code
 * lengths, and then the literal/length and distance code lengths, which may be run-length coded.
 * Each field is peeked before it is skipped, so when the BitReader runs dry decode returns false
 * with its place kept in state and can be called again with more input. After decode returns true,
 * getLiterals and getDistances split the decoded lengths into two tables.
 */
package unnamed;

import java.io.IOException;

final class DeflateBlockDecoder {
   /**
    * Indexed by symbol minus 16: symbol 16 repeats the previous length 3 to 6 times, 17 writes 3
    * to 10 zeros, and 18 writes 11 to 138 zeros.
    */
   private static final int[] REPEAT_BASE;
   private static final int[] REPEAT_EXTRA_BITS;
   /**
    * Deflate stores the code-length code lengths in this order, so the i-th 3-bit value read goes
    * to slot CODE_LENGTH_ORDER[i], and slots never read stay 0.
    */
   private static final int[] CODE_LENGTH_ORDER;
   /**
    * Values 0 to 3 read the header fields, 4 reads length symbols, and 5 waits for the extra bits
    * of a repeat symbol.
    */
   private int state;
   private int literalCount;
   private int distanceCount;
   private int codeLengthCount;
   private int totalCount;
   private int repeatCode;
   private byte lastLength;
   private int outputPos;
   private HuffmanTable lengthTable;
   private byte[] codeLengths;
   /**
    * Holds literalCount lengths followed by distanceCount lengths; for example, 5-bit fields of 29
    * and 29 give 286 + 30 = 316 entries.
    */
   private byte[] output;

   public DeflateBlockDecoder() {
   }

   // Resumable: returns false when the reader runs out of bits, true once all code lengths are read.
   public final boolean decode(BitReader reader) throws IOException {
      while(true) {
         int val;
         while(true) {
            switch (state) {
               case 0:
                  if ((literalCount = reader.peekBits(5)) < 0) {
                     return false;
                  }
                  literalCount += 257;
                  reader.skipBits(5);
                  state = 1;
               case 1:
                  if ((distanceCount = reader.peekBits(5)) < 0) {
                     return false;
                  }
                  ++distanceCount;
                  reader.skipBits(5);
                  state = 2;
                  totalCount = literalCount + distanceCount;
                  output = new byte[totalCount];
               case 2:
                  if ((codeLengthCount = reader.peekBits(4)) < 0) {
                     return false;
                  }
                  codeLengthCount += 4;
                  reader.skipBits(4);
                  state = 3;
                  codeLengths = new byte[19];
                  outputPos = 0;
               case 3:
                  while(outputPos < codeLengthCount) {
                     if ((val = reader.peekBits(3)) < 0) {
                        return false;
                     }
                     reader.skipBits(3);
                     codeLengths[CODE_LENGTH_ORDER[outputPos++]] = (byte)val;
                  }
                  lengthTable = new HuffmanTable(codeLengths);
                  codeLengths = null;
                  state = 4;
                  outputPos = 0;
               case 4:
                  // Symbols 0 to 15 are plain lengths; the -16 mask sends negative results and
                  // repeat symbols 16 to 18 out of the loop.
                  while(((val = lengthTable.decode(reader)) & -16) == 0) {
                     output[outputPos++] = lastLength = (byte)val;
                     if (outputPos == totalCount) {
                        return true;
                     }
                  }
                  if (val < 0) {
                     return false;
                  }
                  if (val >= 17) {
                     lastLength = 0;
                  } else if (outputPos == 0) {
                     // Symbol 16 copies the previous length, which does not exist at the first
                     // position.
                     throw new IOException();
                  }
                  repeatCode = val - 16;
                  state = 5;
                  break;
               // Entered on resume after the extra bits ran out, with repeatCode already set.
               case 5:
                  break;
               default:
                  continue;
            }
            int extraBits = REPEAT_EXTRA_BITS[repeatCode];
            int repeat;
            if ((repeat = reader.peekBits(extraBits)) < 0) {
               return false;
            }
            reader.skipBits(extraBits);
            int count = repeat + REPEAT_BASE[repeatCode];
            // A run may not spill past the combined lengths; for example, 18 with extra bits 127
            // asks for 138 entries.
            if (outputPos + count > totalCount) {
               throw new IOException();
            }
            while(count-- > 0) {
               output[outputPos++] = lastLength;
            }
            if (outputPos == totalCount) {
               return true;
            }
            state = 4;
         }
      }
   }

   /**
    * Valid only after decode has returned true; it uses the first literalCount entries of output.
    */
   public final HuffmanTable getLiterals() throws IOException {
      byte[] literals = new byte[literalCount];
      System.arraycopy(output, 0, literals, 0, literalCount);
      return new HuffmanTable(literals);
   }

   public final HuffmanTable getDistances() throws IOException {
      byte[] distances = new byte[distanceCount];
      System.arraycopy(output, literalCount, distances, 0, distanceCount);
      return new HuffmanTable(distances);
   }

   static {
      REPEAT_BASE = new int[]{3, 3, 11};
      REPEAT_EXTRA_BITS = new int[]{2, 3, 7};
      CODE_LENGTH_ORDER = new int[]{16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
   }
}
