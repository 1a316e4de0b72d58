/*
 * Stand-in for the Siemens phones' file API, which no registry serves: the file system's roots,
 * which are the subfolders of the folder that org.microemu.cldc.file.Connection works on.
 */
package com.siemens.mp.io.file;

import java.io.IOException;
import java.util.Enumeration;

import org.microemu.cldc.file.Connection;

public class FileSystemRegistry {
    /** The roots, each as "name/". */
    public static Enumeration listRoots() throws IOException {
        return Connection.names(Connection.folder(""), true);
    }
}
