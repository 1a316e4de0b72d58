/*
 * Hands file-system listings to a screen callback and offers small file helpers over the MIDP file
 * connection API. listDirectory opens a path, or the roots for "/", and always passes the
 * resulting enumeration to the FileListener given at construction; after a failure that
 * enumeration is null. deleteFile removes one path and ignores errors, readResource loads a
 * bundled resource whole, and readFileText reads a file as single-byte text. The two instance
 * methods are synchronized, so on one instance a listing and a deletion never overlap.
 */
import com.siemens.mp.io.file.FileConnection;
import com.siemens.mp.io.file.FileSystemRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;

public final class FileAccess {
    private FileListener callback;

    public FileAccess(FileListener callback) {
        this.callback = callback;
    }

    public final synchronized void listDirectory(String path) {
        Enumeration en = null;
        FileConnection fc = null;
        System.out.println("FileThread.run");
        boolean root = false;
        try {
            if (path.equals("/")) {
                en = FileSystemRegistry.listRoots();
                root = true;
            } else {
                fc = (FileConnection) Connector.open(new StringBuffer().append("file://").append(path).toString(), Connector.READ);
                if (fc != null) {
                    // The enumeration is taken while the connection is open; finally closes the
                    // connection before the callback runs.
                    en = fc.list();
                }
            }
        } catch (SecurityException se) {
            System.out.println("Security exception");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("FileSystemThread.run- Exception:").append(e.toString()).toString());
        } finally {
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (Exception e2) {
                System.out.println(new StringBuffer().append("FileSystemThread.run Exception ").append(e2.toString()).toString());
            }
            // Running in finally means the callback is reached after errors as well, with en null
            // in that case.
            this.callback.showEntries(en, root);
        }
    }

    public final synchronized void deleteFile(String path) {
        FileConnection fc = null;
        try {
            // Connector.open without a mode opens read-write, which delete needs.
            fc = (FileConnection) Connector.open(new StringBuffer().append("file://").append(path).toString());
            // Any failure, such as a missing file, is swallowed, so the caller gets no signal.
            fc.delete();
        } catch (Exception e) {
        } finally {
            // The connection is closed even when delete fails.
            try {
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e2) {
            }
        }
    }

    public static byte[] readResource(String name) {
        try {
            // Lookup goes through the class of the runtime object; callers pass absolute names
            // beginning with "/".
            InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(name);
            // The buffer is sized by available() and filled by one read; any exception, including
            // a null stream for a missing resource, makes the method return null.
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static String readFileText(String path) {
        StringBuffer buffer = new StringBuffer();
        FileConnection fconn = null;
        InputStream in = null;
        try {
            fconn = (FileConnection) Connector.open(new StringBuffer().append("file://").append(path).toString());
            in = fconn.openInputStream();
            while (true) {
                int i = in.read();
                if (i == -1) {
                    break;
                }
                // Map windows-1251 Cyrillic letters to their Unicode code points
                if (i >= 192 && i <= 255) {
                    // Example: byte 192 becomes 1040 (U+0410) and 255 becomes 1103 (U+044F); bytes
                    // below 192 pass through unchanged as chars.
                    i = i + 848;
                }
                buffer.append((char) i);
            }
        } catch (IOException e) {
            // After a read error the text read so far is still returned.
            e.printStackTrace();
        } finally {
            // The stream and the connection are closed after an error too.
            try {
                if (in != null) {
                    in.close();
                }
                if (fconn != null) {
                    fconn.close();
                }
            } catch (IOException e2) {
            }
        }
        return buffer.toString();
    }
}
