/**
 * Compresses input into zlib-wrapped or raw DEFLATE output by driving a DeflateEngine that writes
 * into a shared PendingBuffer. The mode field is a bit set: 16 marks the header as written, 4 a
 * requested flush and 8 a requested finish, while 30 means the trailer is out and 127 is refused
 * as closed. A caller feeds bytes with setInput, may call finish, and calls deflate repeatedly.
 * Each deflate call writes the header once, then alternates copying pending bytes out and stepping
 * the engine until output is full or the engine stops. finished is true only at mode 30 with
 * nothing left pending.
 */
public final class Deflater {
    private int level;
    private boolean noWrap;
    private int mode;
    private long totalIn;
    private DeflateEngine engine;
    private PendingBuffer pending;

    public Deflater() {
        this(-1, false);
    }

    public Deflater(int level, boolean noWrap) {
        this.pending = new PendingBuffer();
        // The engine gets the same PendingBuffer, so its blocks and the header and trailer written
        // here form one byte stream.
        this.engine = new DeflateEngine(this.pending);
        this.noWrap = noWrap;
        this.engine.init(0);
        // Because level starts at 0, asking for level 0 on a new instance never calls
        // engine.setLevel.
        setLevel(level);
        reset();
    }

    public final void reset() {
        // With noWrap the header bit is already set, so deflate skips the zlib header, and the
        // same flag later skips the adler trailer.
        this.mode = !this.noWrap ? 0 : 16;
        this.totalIn = 0;
        this.pending.bitCount = 0;
        this.pending.bitBuffer = 0;
        this.pending.length = 0;
        this.engine.reset();
    }

    public final int getTotalIn() {
        // The long total is cast, so counts past 2^31-1 wrap negative.
        return (int) this.totalIn;
    }

    final void setFlushing() {
        this.mode |= 4;
    }

    public final void finish() {
        // 12 sets both the flush bit and the finish bit.
        this.mode |= 12;
    }

    public final boolean finished() {
        return this.mode == 30 && this.pending.isFlushed();
    }

    public final boolean needsInput() {
        return this.engine.needsInput();
    }

    public final void setInput(byte[] b, int off, int len) {
        // Bit 8 is set by finish, so input after finish is refused.
        if ((this.mode & 8) != 0) {
            throw new IllegalStateException("finish()/end() already called");
        }
        this.engine.setInput(b, off, len);
        // Counts bytes handed to the engine, whether or not they are compressed yet.
        this.totalIn += len;
    }

    public final void setLevel(int lvl) {
        if (lvl == -1) {
            lvl = 6;
        } else if (lvl < 0 || lvl > 9) {
            throw new IllegalArgumentException();
        }
        if (this.level != lvl) {
            this.level = lvl;
            this.engine.setLevel(lvl);
        }
    }

    public final int deflate(byte[] output, int offset, int length) {
        int count = length;
        if (this.mode == 127) {
            throw new IllegalStateException("Deflater closed");
        }
        if (this.mode < 16) {
            // zlib header: the two bytes together must be a multiple of 31
            int levelFlags = (this.level - 1) >> 1;
            if (levelFlags < 0 || levelFlags > 3) {
                levelFlags = 3;
            }
            int header = 30720 | (levelFlags << 6);
            if ((this.mode & 1) != 0) {
                header |= 32;
            }
            // Example for level 6: 0x7880 = 30848 leaves remainder 3, so 28 is added and 0x789C is
            // written; a remainder of 0 adds 31, which still keeps a multiple.
            this.pending.writeShort(header + (31 - (header % 31)));
            if ((this.mode & 1) != 0) {
                int adler = this.engine.getAdler();
                this.engine.resetAdler();
                this.pending.writeShort(adler >> 16);
                this.pending.writeShort(adler & 65535);
            }
            // Keeps any flush and finish requests, marks the header done and clears bit 1.
            this.mode = (this.mode & 12) | 16;
        }
        while (true) {
            int flushed = this.pending.flush(output, offset, length);
            offset += flushed;
            length -= flushed;
            // Returns the bytes written in this call; at mode 30 it stops even with room left.
            if (length == 0 || this.mode == 30) {
                return count - length;
            }
            if (!this.engine.step((this.mode & 4) != 0, (this.mode & 8) != 0)) {
                if (this.mode == 16) {
                    return count - length;
                }
                if (this.mode == 20) {
                    if (this.level != 0) {
                        // Example: bitCount 3 gives 8 + 5 = 13, so two ten-bit writes of value 2
                        // follow, each a non-final fixed-code block header plus its seven zero
                        // end-code bits, carrying the stream past a byte boundary.
                        int neededbits = 8 + ((-this.pending.bitCount) & 7);
                        while (neededbits > 0) {
                            this.pending.writeBits(2, 10);
                            neededbits -= 10;
                        }
                    }
                    // The flush is complete, so the flush bit is dropped and plain mode resumes.
                    this.mode = 16;
                } else if (this.mode == 28) {
                    // The trailer starts on a byte boundary, with the high half of the adler
                    // checksum first.
                    this.pending.alignToByte();
                    if (!this.noWrap) {
                        int adler = this.engine.getAdler();
                        this.pending.writeShort(adler >> 16);
                        this.pending.writeShort(adler & 65535);
                    }
                    this.mode = 30;
                }
            }
        }
    }
}
