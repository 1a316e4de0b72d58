/*
 * Stand-in for the Siemens phones' file API, which no registry serves: a file or folder, with
 * only the members that the program calls. org.microemu.cldc.file.Connection implements it on a
 * folder of this machine.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection {
    /** The folder's entries; the names of folders end in "/". */
    Enumeration list() throws IOException;

    boolean exists();

    boolean isDirectory();

    void create() throws IOException;

    void delete() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
