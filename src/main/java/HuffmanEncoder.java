/**
 * Huffman coder for one DEFLATE alphabet: freqs holds symbol counts, codeLengths the code lengths
 * and codes the bit-reversed codes, so they can be written least significant bit first.
 */
final class HuffmanEncoder {
    /**
     * Every bit goes out through owner.bits, the writer shared with the rest of the compressor.
     */
    private final BitWriter owner;
    short[] freqs;
    byte[] codeLengths;
    private short[] codes;
    /**
     * blCount[b] counts codes of length b+1; buildLengths fills it and buildCodes reads it.
     */
    private int[] blCount;
    /**
     * numCodes never falls below this, even when the higher symbols are unused.
     */
    private int minNumCodes;
    /**
     * Set by buildTree to one past the highest used symbol, or minNumCodes if larger; buildCodes,
     * scanTree and sendTree only look at this many symbols.
     */
    int numCodes;
    private int maxLength;

    HuffmanEncoder(BitWriter owner, int numSymbols, int minCodes, int maxLen) {
        this.owner = owner;
        this.minNumCodes = minCodes;
        this.maxLength = maxLen;
        this.freqs = new short[numSymbols];
        this.blCount = new int[this.maxLength];
    }

    final void reset() {
        // numCodes and blCount are left as they are until the next build.
        for (int i = 0; i < this.freqs.length; i++) {
            this.freqs[i] = 0;
        }
        this.codes = null;
        this.codeLengths = null;
    }

    final void writeSymbol(int code) {
        // Codes are kept as short, so the mask drops sign extension. codes and codeLengths must be
        // set first by buildCodes or setData, since reset clears them to null.
        this.owner.bits.writeBits(this.codes[code] & 65535, this.codeLengths[code]);
    }

    /**
     * The arrays are used as given, in place of tables built from freqs.
     */
    final void setData(short[] codes, byte[] codeLengths) {
        this.codes = codes;
        this.codeLengths = codeLengths;
    }

    /**
     * Builds canonical codes from blCount and codeLengths. Start codes are held left-aligned in 16
     * bits; blCount[b] counts codes of length b+1. Two codes of length 1 get nextCode 0 and 0x8000,
     * which reverse to 0 and 1.
     */
    public final void buildCodes() {
        int[] nextCode = new int[this.maxLength];
        int code = 0;
        this.codes = new short[this.freqs.length];
        for (int bits = 0; bits < this.maxLength; bits++) {
            nextCode[bits] = code;
            // Example with lengths {1,2,2}: blCount[0]=1 and blCount[1]=2 give nextCode[0]=0 and
            // nextCode[1]=0x8000, and code ends at 0x8000+2*0x4000 = 0x10000.
            code += this.blCount[bits] << (15 - bits);
        }
        for (int i = 0; i < this.numCodes; i++) {
            int bits = this.codeLengths[i];
            if (bits > 0) {
                this.codes[i] = BitWriter.reverseBits(nextCode[bits - 1]);
                // Steps one code at this length in left-aligned form, so the two length-2 codes
                // above get 0x8000 and 0xC000 before reversal.
                nextCode[bits - 1] += 1 << (16 - bits);
            }
        }
    }

    /**
     * tree holds two ints per node: a leaf has its symbol and -1, an inner node its two child
     * indices. Leaves come first and the root is last, so each parent has a higher index than its
     * children.
     */
    private void buildLengths(int[] tree) {
        this.codeLengths = new byte[this.freqs.length];
        int numNodes = tree.length / 2;
        // n leaves make 2n-1 nodes, so (numNodes+1)/2 recovers n.
        int numLeafs = (numNodes + 1) / 2;
        int overflow = 0;
        for (int bits = 0; bits < this.maxLength; bits++) {
            this.blCount[bits] = 0;
        }
        int[] lengths = new int[numNodes];
        lengths[numNodes - 1] = 0;
        // Walking from the root downward gives each child its parent's depth plus one; depths over
        // maxLength are capped and counted in overflow.
        for (int i = numNodes - 1; i >= 0; i--) {
            if (tree[(i * 2) + 1] != -1) {
                int bits = lengths[i] + 1;
                if (bits > this.maxLength) {
                    bits = this.maxLength;
                    overflow++;
                }
                lengths[tree[i * 2]] = bits;
                lengths[tree[(i * 2) + 1]] = bits;
            } else {
                // A leaf's depth becomes its code length; buildTree always supplies two leaves, so
                // no leaf has depth 0.
                int bits = lengths[i];
                this.blCount[bits - 1]++;
                this.codeLengths[tree[i * 2]] = (byte) lengths[i];
            }
        }
        if (overflow == 0) {
            return;
        }
        // Move leaves down from shorter lengths until no code exceeds maxLength
        int incrBitLen = this.maxLength - 1;
        while (true) {
            // Each pass finds a shorter length that has codes, pushes one code a level deeper and
            // subtracts the code space this frees, in units of the longest length.
            if (this.blCount[--incrBitLen] != 0) {
                do {
                    this.blCount[incrBitLen]--;
                    this.blCount[++incrBitLen]++;
                } while ((overflow -= 1 << (this.maxLength - 1 - incrBitLen)) > 0 && incrBitLen < this.maxLength - 1);
                if (overflow <= 0) {
                    break;
                }
            }
        }
        // Any overflow left over moves that many codes from length maxLength-1 to maxLength.
        this.blCount[this.maxLength - 1] += overflow;
        this.blCount[this.maxLength - 2] -= overflow;
        // Reassign lengths to the leaves in order of the rebalanced counts
        int nodePtr = numLeafs * 2;
        for (int bits = this.maxLength; bits != 0; bits--) {
            int n = this.blCount[bits - 1];
            while (n > 0) {
                int childPtr = tree[nodePtr] * 2;
                nodePtr++;
                if (tree[childPtr + 1] == -1) {
                    this.codeLengths[tree[childPtr]] = (byte) bits;
                    n--;
                }
            }
        }
    }

    /**
     * Builds a Huffman tree over the nonzero freqs and passes it to buildLengths. Symbols are
     * first put in a min-heap by frequency; heap slot i then becomes node i, so the same array is
     * already a heap of nodes. The two lightest nodes are merged until one remains.
     */
    final void buildTree() {
        int nLeafs = this.freqs.length;
        int[] heap = new int[nLeafs];
        int n = 0;
        int last = 0;
        for (int child = 0; child < nLeafs; child++) {
            short f = this.freqs[child];
            if (f != 0) {
                int ppos = n++;
                while (ppos > 0) {
                    int parent = (ppos - 1) / 2;
                    if (this.freqs[heap[parent]] <= f) {
                        break;
                    }
                    heap[ppos] = heap[parent];
                    ppos = parent;
                }
                heap[ppos] = child;
                last = child;
            }
        }
        // Two leaves are needed so every coded symbol gets a length of at least one. Padding takes
        // the next symbol while last is below 2, otherwise symbol 0: with only symbol 5 used, 0 is
        // added; with none used, 1 and 2 are added.
        while (n < 2) {
            int node;
            if (last < 2) {
                last++;
                node = last;
            } else {
                node = 0;
            }
            heap[n++] = node;
        }
        this.numCodes = Math.max(last + 1, this.minNumCodes);
        // 2n-1 nodes with two ints each.
        int[] childs = new int[(n * 4) - 2];
        int[] val = new int[(n * 2) - 1];
        int numNodes = n;
        for (int i = 0; i < n; i++) {
            int idx = heap[i];
            childs[i * 2] = idx;
            childs[(i * 2) + 1] = -1;
            // Frequency sits above the low byte, which holds subtree depth and starts at 0 for
            // leaves.
            val[i] = this.freqs[idx] << 8;
            heap[i] = i;
        }
        // Repeatedly merge the two lightest nodes; the low byte of each value holds the subtree depth
        do {
            // Pops the minimum: the last heap entry is moved down the path of smaller children and
            // then sifted up.
            int first = heap[0];
            n--;
            int lastNode = heap[n];
            int ppos = 0;
            for (int path = 1; path < n; path = (path * 2) + 1) {
                if (path + 1 < n && val[heap[path]] > val[heap[path + 1]]) {
                    path++;
                }
                heap[ppos] = heap[path];
                ppos = path;
            }
            int lastVal = val[lastNode];
            while (ppos > 0) {
                int parent = (ppos - 1) / 2;
                if (val[heap[parent]] <= lastVal) {
                    break;
                }
                heap[ppos] = heap[parent];
                ppos = parent;
            }
            heap[ppos] = lastNode;
            // The new minimum is not popped; the merged node replaces it at the root and is sifted
            // down.
            int second = heap[0];
            int newNode = numNodes++;
            childs[newNode * 2] = first;
            childs[(newNode * 2) + 1] = second;
            int depth1 = val[first] & 255;
            int depth2 = val[second] & 255;
            // Subtracting the smaller depth and adding one leaves the larger depth plus one, so
            // depths 2 and 3 give 4; equal frequencies then favour shallower subtrees.
            int newVal = val[first] + val[second] - (depth1 < depth2 ? depth1 : depth2) + 1;
            val[newNode] = newVal;
            ppos = 0;
            for (int path = 1; path < n; path = (path * 2) + 1) {
                if (path + 1 < n && val[heap[path]] > val[heap[path + 1]]) {
                    path++;
                }
                heap[ppos] = heap[path];
                ppos = path;
            }
            while (ppos > 0) {
                int parent = (ppos - 1) / 2;
                if (val[heap[parent]] <= newVal) {
                    break;
                }
                heap[ppos] = heap[parent];
                ppos = parent;
            }
            heap[ppos] = newNode;
        } while (n > 1);
        // After the last merge the root must be the final node index.
        if (heap[0] == (childs.length / 2) - 1) {
            buildLengths(childs);
            return;
        }
        throw new RuntimeException("Weird!");
    }

    /**
     * Total bits for the symbols alone, without extra bits. codeLengths must be built first.
     */
    final int weightedLength() {
        int ret = 0;
        for (int i = 0; i < this.freqs.length; i++) {
            ret += this.freqs[i] * this.codeLengths[i];
        }
        return ret;
    }

    /**
     * Counts the symbols that sendTree will emit for codeLengths into bl. The two loops must stay in
     * step, or sendTree writes a symbol that has no code. bl needs at least 19 counts.
     */
    final void scanTree(HuffmanEncoder bl) {
        int maxRepeat;
        int nextlen = -1;
        int i = 0;
        while (i < this.numCodes) {
            int count = 1;
            int curlen = this.codeLengths[i];
            if (curlen == 0) {
                // Zero runs may reach 138 (symbol 18); a nonzero length repeats at most 6 times
                // (symbol 16).
                maxRepeat = 138;
            } else {
                maxRepeat = 6;
                if (nextlen != curlen) {
                    bl.freqs[curlen]++;
                    // A new nonzero length is counted once on its own, and count then tallies only
                    // the repeats after it.
                    count = 0;
                }
            }
            nextlen = curlen;
            i++;
            while (i < this.numCodes && nextlen == this.codeLengths[i]) {
                i++;
                count++;
                if (count >= maxRepeat) {
                    break;
                }
            }
            // Example: five 5s after a different length give one 5 and count 4, so one 16; twelve
            // zeros give count 12, so one 18.
            if (count < 3) {
                bl.freqs[nextlen] += count;
            } else if (nextlen != 0) {
                bl.freqs[16]++;
            } else if (count <= 10) {
                bl.freqs[17]++;
            } else {
                bl.freqs[18]++;
            }
        }
    }

    /**
     * Writes codeLengths in run-length form using bl's codes: 16 repeats the previous length 3-6
     * times with 2 extra bits, and 17 and 18 stand for 3-10 and 11-138 zeros with 3 and 7 extra
     * bits.
     */
    final void sendTree(HuffmanEncoder bl) {
        int maxRepeat;
        int nextlen = -1;
        int i = 0;
        while (i < this.numCodes) {
            int count = 1;
            int curlen = this.codeLengths[i];
            if (curlen == 0) {
                maxRepeat = 138;
            } else {
                maxRepeat = 6;
                if (nextlen != curlen) {
                    bl.writeSymbol(curlen);
                    count = 0;
                }
            }
            // A nonzero run longer than six goes on in the next pass with nextlen already equal to
            // curlen, so the length is not sent again.
            nextlen = curlen;
            i++;
            while (i < this.numCodes && nextlen == this.codeLengths[i]) {
                i++;
                count++;
                if (count >= maxRepeat) {
                    break;
                }
            }
            if (count < 3) {
                while (count-- > 0) {
                    bl.writeSymbol(nextlen);
                }
            } else if (nextlen != 0) {
                bl.writeSymbol(16);
                this.owner.bits.writeBits(count - 3, 2);
            } else if (count <= 10) {
                bl.writeSymbol(17);
                this.owner.bits.writeBits(count - 3, 3);
            } else {
                bl.writeSymbol(18);
                this.owner.bits.writeBits(count - 11, 7);
            }
        }
    }
}
