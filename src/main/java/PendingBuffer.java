/**
 * Compressed output that waits to be handed out. Bits are packed low bit first, as DEFLATE wants;
 * whole bytes leave bitBuffer at once, so bitCount stays below 8.
 */
final class PendingBuffer {
    private byte[] buf = new byte[4096];
    private int start;
    int length;
    int bitBuffer;
    int bitCount;

    private void put(int b) {
        if (this.start + this.length == this.buf.length) {
            // Moves the waiting bytes to the front, into a larger array only when they need it.
            byte[] moved = new byte[Math.max(this.buf.length, this.length * 2)];
            System.arraycopy(this.buf, this.start, moved, 0, this.length);
            this.buf = moved;
            this.start = 0;
        }
        this.buf[this.start + this.length++] = (byte) b;
    }

    final void writeBits(int value, int count) {
        this.bitBuffer |= value << this.bitCount;
        this.bitCount += count;
        while (this.bitCount >= 8) {
            put(this.bitBuffer);
            this.bitBuffer >>>= 8;
            this.bitCount -= 8;
        }
    }

    /** High byte first, as the zlib header and the Adler-32 trailer are written. */
    final void writeShort(int v) {
        put(v >> 8);
        put(v);
    }

    /** The bytes of a stored block; the bits must be aligned first. */
    final void writeBytes(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            put(b[off + i]);
        }
    }

    final void alignToByte() {
        if (this.bitCount > 0) {
            put(this.bitBuffer);
        }
        this.bitBuffer = 0;
        this.bitCount = 0;
    }

    /** Copies out the complete bytes that fit and returns how many. */
    final int flush(byte[] out, int off, int len) {
        int n = Math.min(len, this.length);
        System.arraycopy(this.buf, this.start, out, off, n);
        this.start += n;
        this.length -= n;
        if (this.length == 0) {
            this.start = 0;
        }
        return n;
    }

    final boolean isFlushed() {
        return this.length == 0;
    }
}
