/**
 * The LZ77 half of the compressor. The input is copied into a 64 KiB window; strings of the last
 * 32 KiB are found through hash chains and matched lazily, one byte ahead, and the literals and
 * matches go to the BitWriter. Level 0 only gathers the input into stored blocks.
 */
final class DeflateEngine {
    private static final int WSIZE = 32768;
    private static final int WMASK = WSIZE - 1;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 258;
    // Room for the longest match and the hash of the string after it.
    private static final int MIN_LOOKAHEAD = MAX_MATCH + MIN_MATCH + 1;
    private static final int MAX_DIST = WSIZE - MIN_LOOKAHEAD;
    private static final int HASH_MASK = 32767;
    // By level: a match this long cuts the chain search to a quarter, a match this long is not
    // searched past lazily, a match this long ends the search, and how many chain links are tried.
    private static final int[] GOOD = {0, 4, 4, 4, 4, 8, 8, 8, 32, 32};
    private static final int[] LAZY = {0, 4, 5, 6, 4, 16, 16, 32, 128, 258};
    private static final int[] NICE = {0, 8, 16, 32, 16, 32, 128, 128, 258, 258};
    private static final int[] CHAIN = {0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096};

    private final BitWriter writer;
    private byte[] window;
    // head holds the latest position of each hash, prev the one before each position; 0 is none.
    private int[] head;
    private int[] prev;
    private int level;
    private int strStart;
    private int lookahead;
    private int blockStart;
    private int matchStart;
    private int matchLen;
    // The byte before strStart is not tallied yet, since a match from it may still come.
    private boolean prevAvailable;
    private byte[] input;
    private int inputOff;
    private int inputEnd;
    private int adler;

    DeflateEngine(PendingBuffer pending) {
        this.writer = new BitWriter(pending);
    }

    /** Sets up the window. The strategy is 0, the default, the only one that this engine has. */
    final void init(int strategy) {
        this.window = new byte[2 * WSIZE];
        this.head = new int[HASH_MASK + 1];
        this.prev = new int[WSIZE];
    }

    final void reset() {
        for (int i = 0; i < this.head.length; i++) {
            this.head[i] = 0;
        }
        this.strStart = 0;
        this.lookahead = 0;
        this.blockStart = 0;
        this.matchLen = MIN_MATCH - 1;
        this.prevAvailable = false;
        this.inputOff = 0;
        this.inputEnd = 0;
        this.adler = 1;
        this.writer.reset();
    }

    final void setInput(byte[] b, int off, int len) {
        this.input = b;
        this.inputOff = off;
        this.inputEnd = off + len;
    }

    final boolean needsInput() {
        return this.inputOff == this.inputEnd;
    }

    /** Between storing and compressing, the block begun under the old level is ended first. */
    final void setLevel(int lvl) {
        if ((lvl == 0) != (this.level == 0) && this.strStart > this.blockStart) {
            endBlock(false);
        }
        this.level = lvl;
    }

    final int getAdler() {
        return this.adler;
    }

    final void resetAdler() {
        this.adler = 1;
    }

    /**
     * Works until output waits or no progress can be made. A flush or finish ends the block once
     * all the input is in the window; finish makes it the last.
     */
    final boolean step(boolean flush, boolean finish) {
        boolean progress;
        do {
            fillWindow();
            boolean end = (flush || finish) && needsInput();
            progress = this.level == 0 ? store(end, finish && end) : compress(end, finish && end);
        } while (this.writer.bits.isFlushed() && progress);
        return progress;
    }

    private void fillWindow() {
        // Near the window's end the upper half slides down, so 32 KiB stay behind strStart.
        if (this.strStart >= 2 * WSIZE - MIN_LOOKAHEAD) {
            System.arraycopy(this.window, WSIZE, this.window, 0, WSIZE);
            this.strStart -= WSIZE;
            this.matchStart -= WSIZE;
            this.blockStart -= WSIZE;
            for (int i = 0; i < WSIZE; i++) {
                this.head[i] = Math.max(this.head[i] - WSIZE, 0);
                this.prev[i] = Math.max(this.prev[i] - WSIZE, 0);
            }
        }
        if (needsInput()) {
            return;
        }
        int at = this.strStart + this.lookahead;
        int n = Math.min(this.inputEnd - this.inputOff, this.window.length - at);
        System.arraycopy(this.input, this.inputOff, this.window, at, n);
        this.inputOff += n;
        this.lookahead += n;
        int a = this.adler & 65535;
        int b = this.adler >>> 16;
        for (int i = at; i < at + n; i++) {
            a = (a + (this.window[i] & 255)) % 65521;
            b = (b + a) % 65521;
        }
        this.adler = (b << 16) | a;
    }

    private boolean store(boolean end, boolean last) {
        this.strStart += this.lookahead;
        this.lookahead = 0;
        int len = this.strStart - this.blockStart;
        // The bytes go out before the window slides over them, at most 65535 to a block.
        if (len < MAX_DIST && !end) {
            return !needsInput();
        }
        if (len > 65535) {
            this.writer.writeStored(this.window, this.blockStart, 65535, false);
            this.blockStart += 65535;
            return true;
        }
        endBlock(last);
        return !end;
    }

    private boolean compress(boolean end, boolean last) {
        if (this.lookahead < MIN_LOOKAHEAD && !end) {
            return false;
        }
        while (this.lookahead >= MIN_LOOKAHEAD || end) {
            if (this.lookahead == 0) {
                endBlock(last);
                return false;
            }
            int prevMatch = this.matchStart;
            int prevLen = this.matchLen;
            this.matchLen = MIN_MATCH - 1;
            if (this.lookahead >= MIN_MATCH) {
                int candidate = insertString(this.strStart);
                if (prevLen < LAZY[this.level]) {
                    findLongestMatch(candidate, prevLen);
                }
            }
            if (prevLen >= MIN_MATCH && this.matchLen <= prevLen) {
                // The match from the byte before is no shorter: it is taken, and the strings
                // inside it are hashed.
                this.writer.tallyMatch(this.strStart - 1 - prevMatch, prevLen);
                for (int i = 2; i < prevLen; i++) {
                    this.strStart++;
                    this.lookahead--;
                    if (this.lookahead >= MIN_MATCH) {
                        insertString(this.strStart);
                    }
                }
                this.prevAvailable = false;
                this.matchLen = MIN_MATCH - 1;
            } else {
                if (this.prevAvailable) {
                    this.writer.tallyLiteral(this.window[this.strStart - 1] & 255);
                }
                this.prevAvailable = true;
            }
            this.strStart++;
            this.lookahead--;
            if (this.writer.isFull()) {
                endBlock(false);
                return true;
            }
        }
        return true;
    }

    /** Ends the block at strStart, with the byte held back for lazy matching. */
    private void endBlock(boolean last) {
        if (this.prevAvailable) {
            this.writer.tallyLiteral(this.window[this.strStart - 1] & 255);
        }
        this.prevAvailable = false;
        this.matchLen = MIN_MATCH - 1;
        int len = this.strStart - this.blockStart;
        if (this.level == 0) {
            this.writer.writeStored(this.window, this.blockStart, len, last);
        } else {
            this.writer.writeBlock(this.window, this.blockStart, len, last);
        }
        this.blockStart = this.strStart;
    }

    /** Puts the string at pos into its hash chain and returns the chain's previous head. */
    private int insertString(int pos) {
        int h = ((this.window[pos] << 10) ^ (this.window[pos + 1] << 5) ^ this.window[pos + 2]) & HASH_MASK;
        int last = this.head[h];
        this.prev[pos & WMASK] = last;
        this.head[h] = pos;
        return last;
    }

    /** Looks along the chain from cur for a match longer than best, into matchStart and matchLen. */
    private void findLongestMatch(int cur, int best) {
        int maxLen = Math.min(MAX_MATCH, this.lookahead);
        int nice = Math.min(NICE[this.level], maxLen);
        int limit = Math.max(this.strStart - MAX_DIST, 0);
        int chain = best >= GOOD[this.level] ? CHAIN[this.level] >> 2 : CHAIN[this.level];
        byte[] w = this.window;
        int s = this.strStart;
        for (; cur > limit && chain > 0 && best < maxLen; cur = this.prev[cur & WMASK], chain--) {
            // The byte that would make the match longer is tested first, then the first two.
            if (w[cur + best] != w[s + best] || w[cur] != w[s] || w[cur + 1] != w[s + 1]) {
                continue;
            }
            int len = 2;
            while (len < maxLen && w[cur + len] == w[s + len]) {
                len++;
            }
            if (len > best) {
                this.matchStart = cur;
                this.matchLen = len;
                best = len;
                if (len >= nice) {
                    break;
                }
            }
        }
    }
}
