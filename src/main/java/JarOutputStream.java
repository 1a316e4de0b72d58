/*
 * Builds a zip archive in one pass. putNextEntry opens a buffer and the write methods fill it.
 * closeEntry deflates or stores those bytes, fills the JarEntry's CRC-32, sizes and offset, and
 * writes the local header, the name and the data. written counts every byte sent to out, so each
 * entry's offset and the central directory's start and size all come from it. close must come
 * last: it ends the open entry, writes one central record per entry in the order they were added,
 * then the end record, and closes out.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Writes a zip archive, as a jar is. An entry's bytes are gathered until closeEntry, so its local
 * header can carry the CRC-32 and both sizes and no data descriptor is needed.
 */
public final class JarOutputStream extends OutputStream {
    private OutputStream out;
    private int written;
    private int method = 8;
    private int level = -1;
    private Vector entries = new Vector();
    private JarEntry entry;
    /**
     * Null until the first putNextEntry, so the write methods must follow a putNextEntry.
     */
    private ByteArrayOutputStream data;

    public JarOutputStream(OutputStream out) {
        this.out = out;
    }

    /** 8 deflates the entries and 0 stores them. */
    public void setMethod(int method) {
        this.method = method;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void putNextEntry(JarEntry e) throws IOException {
        // Any entry still open is ended first, so the entries go out one after another and never
        // interleave.
        closeEntry();
        this.entry = e;
        this.data = new ByteArrayOutputStream();
    }

    public void write(int b) {
        this.data.write(b);
    }

    public void write(byte[] b, int off, int len) {
        this.data.write(b, off, len);
    }

    public void closeEntry() throws IOException {
        if (this.entry == null) {
            return;
        }
        // The CRC-32 and the size are taken from the raw bytes and the compressed size from what
        // is written, which is the raw bytes themselves under method 0.
        byte[] raw = this.data.toByteArray();
        byte[] packed = this.method == 8 ? deflate(raw) : raw;
        this.entry.crc = crc32(raw);
        this.entry.size = raw.length;
        this.entry.compressedSize = packed.length;
        // The offset is taken before the local header goes out, since the central record points at
        // the header's first byte.
        this.entry.offset = this.written;
        // Local header signature, then version 2.0 needed and general purpose flags 0; no data
        // descriptor follows, because the header already has the CRC and both sizes.
        writeInt(0x04034b50);
        writeShort(20);
        writeShort(0);
        writeEntryFields(this.entry);
        writeName(this.entry);
        this.out.write(packed);
        this.written += packed.length;
        this.entries.addElement(this.entry);
        this.entry = null;
    }

    /** Ends the last entry and writes the central directory and its end record. */
    public void close() throws IOException {
        closeEntry();
        // The central directory starts right after the last entry's data.
        int start = this.written;
        for (int i = 0; i < this.entries.size(); i++) {
            JarEntry e = (JarEntry) this.entries.elementAt(i);
            // Central header signature, then version made by 20, version needed 20 and flags 0.
            writeInt(0x02014b50);
            writeShort(20);
            writeShort(20);
            writeShort(0);
            writeEntryFields(e);
            // No comment, disk 0, no attributes, then where the local header starts.
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeInt(0);
            writeInt(e.offset);
            writeName(e);
        }
        // The size covers every central record, name bytes included.
        int size = this.written - start;
        writeInt(0x06054b50);
        writeInt(0);
        writeShort(this.entries.size());
        writeShort(this.entries.size());
        writeInt(size);
        writeInt(start);
        writeShort(0);
        this.out.close();
    }

    private byte[] deflate(byte[] raw) {
        // The whole input is set and finish is called before the first deflate, so the loop only
        // drains the output, 4096 bytes at a time, until finished.
        Deflater deflater = new Deflater(this.level, true);
        deflater.setInput(raw, 0, raw.length);
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!deflater.finished()) {
            packed.write(buf, 0, deflater.deflate(buf, 0, buf.length));
        }
        return packed.toByteArray();
    }

    /** The fields from the method to the extra field's length, alike in both headers. */
    private void writeEntryFields(JarEntry e) throws IOException {
        // Both headers are built from these same fields, so their method, CRC and sizes agree.
        writeShort(this.method);
        // Time 00:00, date 1980-01-01.
        writeShort(0);
        // 33 is the DOS date 1 + (1 << 5): day 1 in the low five bits, month 1 above them, and
        // year 0 counted from 1980.
        writeShort(33);
        writeInt(e.crc);
        writeInt(e.compressedSize);
        writeInt(e.size);
        // This is the length of getBytes in the platform's default charset, the same bytes that
        // writeName writes.
        writeShort(e.name.getBytes().length);
        writeShort(0);
    }

    private void writeName(JarEntry e) throws IOException {
        byte[] name = e.name.getBytes();
        this.out.write(name);
        this.written += name.length;
    }

    /**
     * Low byte first, as zip wants; OutputStream.write keeps only the low 8 bits of each value.
     */
    private void writeShort(int v) throws IOException {
        this.out.write(v);
        this.out.write(v >> 8);
        this.written += 2;
    }

    private void writeInt(int v) throws IOException {
        writeShort(v);
        // Low half first, so 0x04034b50 goes out as 50 4b 03 04.
        writeShort(v >>> 16);
    }

    private static int crc32(byte[] b) {
        // Reflected CRC-32 with polynomial 0xEDB88320, started at -1 and inverted at the end.
        // -(crc & 1) is -1 when the low bit is set and 0 otherwise, so the polynomial is XORed in
        // only after a 1 bit is shifted out.
        int crc = -1;
        for (int i = 0; i < b.length; i++) {
            crc ^= b[i] & 255;
            for (int k = 0; k < 8; k++) {
                crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
            }
        }
        return ~crc;
    }
}
