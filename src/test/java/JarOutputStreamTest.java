/*
 * Writes three entries through a JarOutputStream with deflate at level 9, then reads them back two
 * ways. ZipInputStream walks the local headers in order, and ZipFile, which needs a real file,
 * reads the central directory for each entry's CRC-32, size and method.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarOutputStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // Reads one byte at a time until -1, so the whole entry is read.
        for (int b; (b = in.read()) != -1;) {
            read.write(b);
        }
        return read.toByteArray();
    }

    @Test
    public void entriesReadBackWithTheirCrcAndSizes() throws Exception {
        // A short repetitive text, an empty entry and 100000 zeros test ordinary, zero-size and
        // long, highly compressible data.
        byte[][] data = {"text text text text".getBytes(), new byte[0], new byte[100000]};
        String[] names = {"a.txt", "empty", "dir/zeros"};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JarOutputStream jar = new JarOutputStream(bytes);
        // Method 8 is deflate, the value later checked as ZipEntry.DEFLATED.
        jar.setMethod(8);
        jar.setLevel(9);
        for (int i = 0; i < names.length; i++) {
            jar.putNextEntry(new JarEntry(names[i]));
            jar.write(data[i]);
            jar.closeEntry();
        }
        jar.close();

        // ZipInputStream reads the local headers and checks each CRC-32 and size as it reads.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], in.getNextEntry().getName());
            assertArrayEquals(data[i], readAll(in));
        }
        // A null here shows no extra entry was written after the three.
        assertNull(in.getNextEntry());

        // ZipFile reads the central directory.
        File file = this.folder.newFile("t.jar");
        Files.write(file.toPath(), bytes.toByteArray());
        try (ZipFile zip = new ZipFile(file)) {
            assertEquals(names.length, zip.size());
            for (int i = 0; i < names.length; i++) {
                ZipEntry entry = zip.getEntry(names[i]);
                CRC32 crc = new CRC32();
                crc.update(data[i]);
                // The central directory's CRC-32 must equal one computed afresh over the original
                // bytes.
                assertEquals(crc.getValue(), entry.getCrc());
                assertEquals(data[i].length, entry.getSize());
                assertEquals(ZipEntry.DEFLATED, entry.getMethod());
                assertArrayEquals(data[i], readAll(zip.getInputStream(entry)));
            }
        }
    }
}
