/**
 * An entry of a JarOutputStream: its name, and what its central directory record needs.
 */
public final class JarEntry {
    final String name;
    int crc;
    int size;
    int compressedSize;
    int offset;

    public JarEntry(String name) {
        this.name = name;
    }
}
