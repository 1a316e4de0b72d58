/*
 * Stand-in for a Siemens phone's file system, for MicroEmulator: its Connector takes this class
 * as the handler of the "file" scheme. file:///e:/dir/x.hw is e:/dir/x.hw below the folder that
 * the system property fileconn.dir names, and each subfolder of that folder is a root.
 */
package org.microemu.cldc.file;

import com.siemens.mp.io.file.FileConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, FileConnection {
    private File file;

    public Connection() {
    }

    public Connection(String name) {
        this.file = folder(name.substring("file:///".length()));
    }

    /**
     * MicroEmulator loads the MIDlet's classes, the Siemens API among them, with a class loader of
     * its own, so the connection is made there, where the MIDlet can cast it.
     */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        try {
            ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            Class type = Class.forName(Connection.class.getName(), true, loader);
            return (javax.microedition.io.Connection) type.getConstructor(new Class[] {String.class})
                    .newInstance(new Object[] {name});
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public static File folder(String path) {
        return new File(System.getProperty("fileconn.dir"), path);
    }

    /** The entries of a folder in name order, folders as "name/"; with dirsOnly the folders alone. */
    public static Enumeration names(File dir, boolean dirsOnly) throws IOException {
        String[] names = dir.list();
        if (names == null) {
            throw new IOException("not a folder: " + dir);
        }
        Arrays.sort(names);
        Vector entries = new Vector();
        for (int i = 0; i < names.length; i++) {
            boolean isDir = new File(dir, names[i]).isDirectory();
            if (isDir || !dirsOnly) {
                entries.addElement(isDir ? names[i] + "/" : names[i]);
            }
        }
        return entries.elements();
    }

    public Enumeration list() throws IOException {
        return names(this.file, false);
    }

    public boolean exists() {
        return this.file.exists();
    }

    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    public void create() throws IOException {
        if (!this.file.createNewFile()) {
            throw new IOException("exists: " + this.file);
        }
    }

    public void delete() throws IOException {
        if (!this.file.delete()) {
            throw new IOException("not deleted: " + this.file);
        }
    }

    public InputStream openInputStream() throws IOException {
        return new FileInputStream(this.file);
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(this.file);
    }

    public void close() {
    }
}
