/**
 * Writes DEFLATE blocks. Literals and matches are tallied until the buffer is full or the engine
 * ends the block, which then goes out stored, with the fixed codes or with its own codes,
 * whichever is shortest.
 */
final class BitWriter {
    // HuffmanEncoder counts in shorts, so a block stays well below 32768 symbols.
    private static final int BUFFER_SIZE = 16384;
    // The order in which a dynamic block gives the bit-length code lengths.
    private static final int[] ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    private static final short[] FIXED_LITERAL_CODES = new short[286];
    private static final byte[] FIXED_LITERAL_LENGTHS = new byte[286];
    private static final short[] FIXED_DISTANCE_CODES = new short[30];
    private static final byte[] FIXED_DISTANCE_LENGTHS = new byte[30];

    static {
        // The fixed codes of RFC 1951, 3.2.6, in canonical order.
        for (int i = 0; i < 286; i++) {
            int code;
            int len;
            if (i < 144) {
                code = 48 + i;
                len = 8;
            } else if (i < 256) {
                code = 400 + i - 144;
                len = 9;
            } else if (i < 280) {
                code = i - 256;
                len = 7;
            } else {
                code = 192 + i - 280;
                len = 8;
            }
            FIXED_LITERAL_CODES[i] = reverseBits(code << (16 - len));
            FIXED_LITERAL_LENGTHS[i] = (byte) len;
        }
        for (int i = 0; i < 30; i++) {
            FIXED_DISTANCE_CODES[i] = reverseBits(i << 11);
            FIXED_DISTANCE_LENGTHS[i] = 5;
        }
    }

    final PendingBuffer bits;
    private final HuffmanEncoder literals;
    private final HuffmanEncoder distances;
    private final HuffmanEncoder lengths;
    // A literal has distance 0 and its byte in lits; a match has its distance and its length less 3.
    private final short[] dists = new short[BUFFER_SIZE];
    private final byte[] lits = new byte[BUFFER_SIZE];
    private int count;
    private int extraBits;

    BitWriter(PendingBuffer bits) {
        this.bits = bits;
        this.literals = new HuffmanEncoder(this, 286, 257, 15);
        this.distances = new HuffmanEncoder(this, 30, 1, 15);
        this.lengths = new HuffmanEncoder(this, 19, 4, 7);
    }

    /** The low 16 bits of v in reverse order. */
    static short reverseBits(int v) {
        int r = 0;
        for (int i = 0; i < 16; i++) {
            r = (r << 1) | (v & 1);
            v >>= 1;
        }
        return (short) r;
    }

    final void reset() {
        this.count = 0;
        this.extraBits = 0;
        this.literals.reset();
        this.distances.reset();
        this.lengths.reset();
    }

    /** One slot is kept for the literal that the engine may still hold back. */
    final boolean isFull() {
        return this.count >= BUFFER_SIZE - 1;
    }

    final void tallyLiteral(int b) {
        this.dists[this.count] = 0;
        this.lits[this.count++] = (byte) b;
        this.literals.freqs[b]++;
    }

    final void tallyMatch(int dist, int len) {
        this.dists[this.count] = (short) dist;
        this.lits[this.count++] = (byte) (len - 3);
        int lc = lengthCode(len - 3);
        int dc = distanceCode(dist - 1);
        this.literals.freqs[lc]++;
        this.distances.freqs[dc]++;
        this.extraBits += lengthExtra(lc) + distanceExtra(dc);
    }

    /** Length codes 257 to 285 for lengths 3 to 258, given less 3. */
    private static int lengthCode(int len) {
        if (len == 255) {
            return 285;
        }
        int code = 257;
        while (len >= 8) {
            code += 4;
            len >>= 1;
        }
        return code + len;
    }

    private static int lengthExtra(int code) {
        return code < 265 || code == 285 ? 0 : (code - 261) >> 2;
    }

    /** Distance codes 0 to 29 for distances 1 to 32768, given less 1. */
    private static int distanceCode(int dist) {
        int code = 0;
        while (dist >= 4) {
            code += 2;
            dist >>= 1;
        }
        return code + dist;
    }

    private static int distanceExtra(int code) {
        return code < 4 ? 0 : (code >> 1) - 1;
    }

    final void writeStored(byte[] window, int off, int len, boolean last) {
        this.bits.writeBits(last ? 1 : 0, 3);
        this.bits.alignToByte();
        this.bits.writeBits(len, 16);
        this.bits.writeBits(~len & 65535, 16);
        this.bits.writeBytes(window, off, len);
        reset();
    }

    /**
     * Writes the tallied symbols as one block. window[off..off+len) holds their bytes while off is
     * not negative, which allows a stored block.
     */
    final void writeBlock(byte[] window, int off, int len, boolean last) {
        this.literals.freqs[256]++;
        this.literals.setData(FIXED_LITERAL_CODES, FIXED_LITERAL_LENGTHS);
        this.distances.setData(FIXED_DISTANCE_CODES, FIXED_DISTANCE_LENGTHS);
        int fixedBits = this.literals.weightedLength() + this.distances.weightedLength();
        this.literals.buildTree();
        this.distances.buildTree();
        this.literals.scanTree(this.lengths);
        this.distances.scanTree(this.lengths);
        this.lengths.buildTree();
        int blCodes = 19;
        while (blCodes > 4 && this.lengths.codeLengths[ORDER[blCodes - 1]] == 0) {
            blCodes--;
        }
        short[] blFreqs = this.lengths.freqs;
        int dynamicBits = 14 + 3 * blCodes + this.lengths.weightedLength() + 2 * blFreqs[16] + 3 * blFreqs[17]
                + 7 * blFreqs[18] + this.literals.weightedLength() + this.distances.weightedLength();
        if (off >= 0 && len < 65536 && (len + 4) * 8 <= Math.min(fixedBits, dynamicBits) + this.extraBits) {
            writeStored(window, off, len, last);
            return;
        }
        if (fixedBits <= dynamicBits) {
            this.bits.writeBits(last ? 3 : 2, 3);
            this.literals.setData(FIXED_LITERAL_CODES, FIXED_LITERAL_LENGTHS);
            this.distances.setData(FIXED_DISTANCE_CODES, FIXED_DISTANCE_LENGTHS);
        } else {
            this.bits.writeBits(last ? 5 : 4, 3);
            this.literals.buildCodes();
            this.distances.buildCodes();
            this.lengths.buildCodes();
            this.bits.writeBits(this.literals.numCodes - 257, 5);
            this.bits.writeBits(this.distances.numCodes - 1, 5);
            this.bits.writeBits(blCodes - 4, 4);
            for (int i = 0; i < blCodes; i++) {
                this.bits.writeBits(this.lengths.codeLengths[ORDER[i]], 3);
            }
            this.literals.sendTree(this.lengths);
            this.distances.sendTree(this.lengths);
        }
        for (int i = 0; i < this.count; i++) {
            int dist = this.dists[i] & 65535;
            int lit = this.lits[i] & 255;
            if (dist == 0) {
                this.literals.writeSymbol(lit);
                continue;
            }
            int lc = lengthCode(lit);
            int lx = lengthExtra(lc);
            this.literals.writeSymbol(lc);
            this.bits.writeBits(lit & ((1 << lx) - 1), lx);
            int dc = distanceCode(dist - 1);
            int dx = distanceExtra(dc);
            this.distances.writeSymbol(dc);
            this.bits.writeBits((dist - 1) & ((1 << dx) - 1), dx);
        }
        this.literals.writeSymbol(256);
        reset();
    }
}
