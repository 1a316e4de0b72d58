/*
 * Tests a deflate compressor by compressing inputs with it and inflating them back with
 * java.util.zip.Inflater, which must give the same bytes with no trailing data. The deflate helper
 * feeds input in pieces, optionally switching level per piece, and drains output through a tiny
 * buffer. Other checks cover the first block's type, matches across a long distance, the Huffman
 * length limit, the zlib header and Adler-32 trailer, and rejected calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Inflater;

import org.junit.Test;

public class DeflaterTest {
    private static final Random RANDOM = new Random(7);

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] text() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6000; i++) {
            s.append("строка ").append(i % 113).append(" line ").append(i * 7919 % 1000).append('\n');
        }
        return s.toString().getBytes();
    }

    /** Gives the input in pieces of the size given, setting the levels given, if any, one to a piece. */
    private static byte[] deflate(Deflater d, byte[] in, int piece, int... levels) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only 7 bytes at a time, so most deflate calls must stop with output still pending and
        // resume on the next call.
        byte[] buf = new byte[7];
        for (int off = 0, n = 0; off < in.length; off += piece, n++) {
            if (levels.length > 0) {
                d.setLevel(levels[n % levels.length]);
            }
            d.setInput(in, off, Math.min(piece, in.length - off));
            // Drains until the whole piece is taken, because the next setInput replaces whatever
            // input is left.
            while (!d.needsInput()) {
                out.write(buf, 0, d.deflate(buf, 0, buf.length));
            }
        }
        d.finish();
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf, 0, buf.length));
        }
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] packed, boolean noWrap) throws Exception {
        Inflater inflater = new Inflater(noWrap);
        inflater.setInput(packed);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            // A zero result that still wants input means the data ran out before the final block;
            // failing here stops the loop from spinning forever.
            if (n == 0 && inflater.needsInput() && !inflater.finished()) {
                fail("the stream ends early");
            }
            out.write(buf, 0, n);
        }
        assertEquals("bytes after the end", 0, inflater.getRemaining());
        return out.toByteArray();
    }

    /** The first block's type: 0 stored, 1 fixed codes, 2 dynamic codes. */
    private static int firstBlockType(byte[] in, int level) {
        // Without the zlib header (noWrap), byte 0 starts the first block: bit 0 is the
        // final-block flag and bits 1 and 2 are the block type.
        return (deflate(new Deflater(level, true), in, in.length)[0] >> 1) & 3;
    }

    @Test
    public void everyLevelAndWrappingInflatesBack() throws Exception {
        // Runs of 5000 equal bytes cycling 0, 1, 2: i = 4999 gives 0, 5000 gives 1, 15000 gives 0
        // again.
        byte[] runs = new byte[70000];
        for (int i = 0; i < runs.length; i++) {
            runs[i] = (byte) (i / 5000 % 3);
        }
        // The empty input never enters the helper's loop, so only finish() writes anything.
        for (byte[] in : Arrays.asList(text(), runs, random(50000), new byte[0])) {
            for (int level = 0; level <= 9; level++) {
                for (boolean noWrap : new boolean[] {false, true}) {
                    // A piece size of 3001 makes the pieces fall unevenly across the input.
                    byte[] packed = deflate(new Deflater(level, noWrap), in, 3001);
                    assertArrayEquals("level " + level, in, inflate(packed, noWrap));
                }
            }
        }
    }

    @Test
    public void theBlockTypeIsTheShortest() {
        assertEquals(0, firstBlockType(text(), 0));
        // A short input with one repeat is cheapest with the fixed codes, which need no table.
        assertEquals(1, firstBlockType("hello, hello".getBytes(), 6));
        assertEquals(2, firstBlockType(text(), 6));
        // Random bytes do not compress, so a stored block is the shortest even at level 9.
        assertEquals(0, firstBlockType(random(5000), 9));
    }

    @Test
    public void matchesReachFarBackAndRunLong() throws Exception {
        // The layout is 20000 random bytes, 12000 other random bytes, then the first 20000 again
        // at 32000, and zeros from 52000 to 150000.
        byte[] far = random(20000);
        byte[] in = new byte[150000];
        System.arraycopy(far, 0, in, 0, far.length);
        System.arraycopy(random(12000), 0, in, far.length, 12000);
        // The same 20000 bytes again, 32000 bytes back; then zeros to the end.
        System.arraycopy(far, 0, in, 32000, far.length);
        byte[] packed = deflate(new Deflater(9, false), in, in.length);
        assertArrayEquals(in, inflate(packed, false));
        // Only the first 32000 bytes are incompressible, so staying under 33000 needs matches at
        // distance 32000 and long runs over the zeros.
        assertTrue("compressed to " + packed.length, packed.length < 33000);
    }

    @Test
    public void codeLengthsStayWithinTheTreeLimit() {
        // Fibonacci counts make the deepest Huffman tree: 20 symbols would need 19 bits.
        HuffmanEncoder tree = new HuffmanEncoder(null, 30, 1, 15);
        // b = a + b then a = b - a steps the pair forward, so a takes 1, 1, 2, 3, 5, and so on;
        // the 20th count, 6765, still fits in a short.
        for (int i = 0, a = 1, b = 1; i < 20; i++, b = a + b, a = b - a) {
            tree.freqs[i] = (short) a;
        }
        tree.buildTree();
        double kraft = 0;
        for (int i = 0; i < 20; i++) {
            assertTrue("length " + tree.codeLengths[i], tree.codeLengths[i] >= 1 && tree.codeLengths[i] <= 15);
            kraft += Math.pow(2, -tree.codeLengths[i]);
        }
        // A Kraft sum of exactly 1 means the limited lengths still form a complete prefix code.
        assertEquals(1.0, kraft, 1e-9);
    }

    @Test
    public void theLevelCanChangeBetweenPieces() throws Exception {
        byte[] in = text();
        // Levels cycle 0, 9, 1, 0, 6 over 20000-byte pieces, so stored and compressed data meet
        // within one stream.
        byte[] packed = deflate(new Deflater(), in, 20000, 0, 9, 1, 0, 6);
        assertArrayEquals(in, inflate(packed, false));
    }

    @Test
    public void theHeaderTellsTheLevelAndTotalInCountsTheInput() {
        byte[] in = text();
        Deflater d = new Deflater(9, false);
        byte[] packed = deflate(d, in, 1000);
        // 0x78 is method 8 with a 32 KB window; the second byte carries the level, 0xDA for 9 and
        // 0x9C for the default.
        assertEquals(0x78, packed[0] & 255);
        assertEquals(0xDA, packed[1] & 255);
        assertEquals(0x9C, deflate(new Deflater(), in, in.length)[1] & 255);
        // The total must count every piece, not just the last 1000 bytes.
        assertEquals(in.length, d.getTotalIn());
        // The Adler-32 of the input ends the stream, high byte first.
        java.util.zip.Adler32 adler = new java.util.zip.Adler32();
        adler.update(in);
        int n = packed.length;
        assertEquals((int) adler.getValue(), (packed[n - 4] & 255) << 24 | (packed[n - 3] & 255) << 16
                | (packed[n - 2] & 255) << 8 | (packed[n - 1] & 255));
    }

    @Test
    public void inputAfterFinishAndLevelTenAreRefused() {
        Deflater d = new Deflater();
        try {
            // The level is checked as soon as it is set, and the same object is then used for the
            // state check.
            d.setLevel(10);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        d.finish();
        try {
            d.setInput(new byte[1], 0, 1);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
