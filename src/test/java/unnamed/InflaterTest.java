/*
 * Checks the project's Inflater against raw DEFLATE streams made by java.util.zip.Deflater. The
 * helper inflate pulls output in 300-byte reads and hands in the next piece of input only when a
 * read yields nothing and the inflater asks for input. Streams of each block type are fed in
 * pieces of 1, 7 and 4096 bytes, and a stream cut in half must stop short with a correct prefix.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;

class InflaterTest {

    static byte[] deflate(byte[] data, int level, int strategy) {
        // nowrap is true, so the output is raw DEFLATE with no zlib header or checksum.
        java.util.zip.Deflater d = new java.util.zip.Deflater(level, true);
        d.setStrategy(strategy);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return out.toByteArray();
    }

    /** Feeds the stream in pieces of the given size, each piece handed in once the input runs out. */
    private static byte[] inflate(Inflater inf, byte[] stream, int piece) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[300];
        int pos = 0;
        while (!inf.isDone()) {
            int n = inf.inflate(buf, 0, buf.length);
            out.write(buf, 0, n);
            // A read that yields nothing while input is wanted gets the next piece; once the
            // stream is used up, the loop ends even if the inflater is not done.
            if (n == 0 && inf.needsInput()) {
                if (pos >= stream.length) {
                    break;
                }
                int len = Math.min(piece, stream.length - pos);
                inf.setInput(stream, pos, len);
                pos += len;
            }
        }
        return out.toByteArray();
    }

    private static byte[] text(int n) {
        StringBuilder sb = new StringBuilder();
        // The fixed seed makes the text the same on every run, and its few repeated words compress
        // well.
        Random r = new Random(7);
        String[] words = {"screen ", "menu ", "image ", "font ", "sound ", "string ", "\n"};
        while (sb.length() < n) {
            sb.append(words[r.nextInt(words.length)]);
        }
        return sb.substring(0, n).getBytes();
    }

    @Test
    void inflatesStoredFixedAndDynamicBlocksFedInPieces() throws IOException {
        byte[] random = new byte[5000];
        new Random(3).nextBytes(random);
        byte[][] inputs = {random, "abcabcabcabc hello hello hello hello abcabcabc".getBytes(), text(100000)};
        int[][] modes = {
            {java.util.zip.Deflater.NO_COMPRESSION, java.util.zip.Deflater.DEFAULT_STRATEGY},
            {java.util.zip.Deflater.DEFAULT_COMPRESSION, java.util.zip.Deflater.DEFAULT_STRATEGY},
            {java.util.zip.Deflater.BEST_COMPRESSION, java.util.zip.Deflater.DEFAULT_STRATEGY}};
        for (int i = 0; i < inputs.length; i++) {
            byte[] stream = deflate(inputs[i], modes[i][0], modes[i][1]);
            // The first header byte holds BFINAL in bit 0 and the two-bit BTYPE above it, so input
            // i must come out as stored (0), fixed Huffman (1) or dynamic Huffman (2).
            assertEquals(i, (stream[0] >> 1) & 3, "block type");
            for (int piece : new int[] {1, 7, 4096}) {
                Inflater inf = new Inflater();
                assertArrayEquals(inputs[i], inflate(inf, stream, piece), "input " + i + " piece " + piece);
                assertTrue(inf.isDone());
            }
        }
    }

    @Test
    void truncatedStreamStopsShortAndWaitsForInput() throws IOException {
        byte[] data = text(20000);
        byte[] stream = deflate(data, 9, java.util.zip.Deflater.DEFAULT_STRATEGY);
        Inflater inf = new Inflater();
        byte[] got = inflate(inf, Arrays.copyOf(stream, stream.length / 2), 100);
        assertFalse(inf.isDone());
        assertTrue(inf.needsInput());
        assertTrue(got.length < data.length);
        assertArrayEquals(Arrays.copyOf(data, got.length), got);
    }
}
