/*
 * Browses the file system to pick a .hw source and packs it into a runnable MIDlet jar. Listings
 * arrive through showEntries, which rebuilds the list screen with directories first; commandAction
 * handles navigation, deletion and the save form. On OK the form values make a manifest,
 * SourceLoader loads the selected source, and buildJar puts two bundled class resources, the
 * loaded source bytes and the manifest into a deflated jar in memory, which is written into the
 * current directory. currentPath always ends with "/" and is exposed through getCurrentPath.
 */
import com.siemens.mp.io.file.FileConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class JarBuilder implements Runnable, CommandListener, FileListener {
    private int selectedIndex = 0;
    private String currentPath = "/";
    private int dirCount = 0;
    private Thread worker = null;
    protected FileAccess fileLister = null;
    private List fileList;
    private Display display;
    private Command backCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command cancelCommand;
    private Form saveForm;
    private TextField nameField;
    private TextField versionField;
    private TextField vendorField;
    private String midletName;
    private String vendor;
    private String version = "1.0";
    private String manifest;
    private String selectedPath;
    private String extension;
    private boolean inSaveForm;

    public JarBuilder(Display display) {
        try {
            // If the class named here loads, saved files get "~jar", otherwise ".jar".
            Class.forName("com.nokia.mid.ui.FullCanvas");
            this.extension = "~jar";
        } catch (Exception e) {
            this.extension = ".jar";
        }
        this.display = display;
        this.fileLister = new FileAccess(this);
        // This thread's run only calls System.gc().
        this.worker = new Thread(this);
        this.worker.start();
        new Thread(new ListWorker(this)).start();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.cancelCommand) {
            this.display.setCurrent(this.fileList);
        }
        if (c == this.okCommand) {
            this.midletName = this.nameField.getString();
            this.vendor = this.vendorField.getString();
            this.version = this.versionField.getString();
            // MIDlet-1 names class Main, matching the Main.class entry that buildJar adds; the
            // name field fills both MIDlet-1 and MIDlet-Name.
            this.manifest = new StringBuffer().append("Manifest-Version: 1.0\nAnt-Version: Apache Ant 1.7.1\nCreated-By: 16.3-b01 (Sun Microsystems Inc.)\nMIDlet-1: ").append(this.midletName).append(", , Main\nMIDlet-Vendor: ").append(this.vendor).append("\nMIDlet-Name: ").append(this.midletName).append("\nMIDlet-Version: ").append(this.version).append("\nMicroEdition-Configuration: CLDC-1.1\nMicroEdition-Profile: MIDP-2.0").toString();
            SourceLoader loader = new SourceLoader();
            // load must succeed before buildJar, which takes the source from
            // SourceLoader.sourceBytes(). The path comes from the list selection, which is kept
            // while the form is shown.
            if (loader.load(FileAccess.readFileText(getSelectedPath()))) {
                try {
                    byte[] data = buildJar();
                    // Example: current path /e:/dir/ and name Demo give /e:/dir/Demo.jar.
                    String file = new StringBuffer().append(this.currentPath).append(this.midletName).append(this.extension).toString();
                    FileConnection fconn = null;
                    OutputStream out = null;
                    try {
                        fconn = (FileConnection) Connector.open(new StringBuffer().append("file://").append(file).toString());
                        // A directory with that name is deleted so a file can be created in its
                        // place; an existing file is opened for writing as it is.
                        if (fconn.exists() && fconn.isDirectory()) {
                            fconn.delete();
                        }
                        if (!fconn.exists()) {
                            fconn.create();
                        }
                        out = fconn.openOutputStream();
                        out.write(data);
                        out.close();
                        fconn.close();
                        // Success is shown only once the jar is written.
                        this.saveForm.append("Ура! Сохранение прошло успешно!");
                    } catch (Exception e) {
                        e.printStackTrace();
                        this.saveForm.append("Произошла неопознанная ошибка!");
                        // A failed save leaves no stream or connection open.
                        try {
                            if (out != null) {
                                out.close();
                            }
                            if (fconn != null) {
                                fconn.close();
                            }
                        } catch (IOException e2) {
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                this.saveForm.append("Произошла неопознанная ошибка!");
            }
        }
        if (c == this.backCommand) {
            display.setCurrent(Main.instance.menu);
        }
        if (c == this.deleteCommand) {
            // The same directory is listed again so the screen shows the deletion.
            this.fileLister.deleteFile(getSelectedPath());
            this.fileLister.listDirectory(this.currentPath);
        }
        if (c == List.SELECT_COMMAND) {
            // A selection ending in .hw, in any case, opens the save form; anything else is
            // treated as navigation.
            this.inSaveForm = getSelectedPath().substring(getSelectedPath().length() - 3, getSelectedPath().length()).toLowerCase().equals(".hw");
            if (this.inSaveForm) {
                this.saveForm = new Form("Собрать");
                this.okCommand = new Command("ОК", Command.EXIT, 0);
                this.cancelCommand = new Command("Назад", Command.EXIT, 1);
                // The fields are filled with the values from the last OK, and version starts as
                // "1.0".
                this.nameField = new TextField("Имя:", this.midletName, 1000, TextField.ANY);
                this.vendorField = new TextField("Поставщик:", this.vendor, 1000, TextField.ANY);
                this.versionField = new TextField("Версия:", this.version, 1000, TextField.ANY);
                this.saveForm.append(this.nameField);
                this.saveForm.append(this.vendorField);
                this.saveForm.append(this.versionField);
                this.saveForm.addCommand(this.okCommand);
                this.saveForm.addCommand(this.cancelCommand);
                this.saveForm.setCommandListener(this);
                this.display.setCurrent(this.saveForm);
            }
            if (!this.inSaveForm) {
                this.selectedIndex = this.fileList.getSelectedIndex();
                String str = this.fileList.getString(this.selectedIndex);
                if (str.equals("..")) {
                    // Searching from length-2 skips the trailing slash: /e:/dir/ finds the slash
                    // at 3 and becomes /e:/, and /e:/ then becomes /.
                    int x = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2);
                    if (x != -1) {
                        this.currentPath = this.currentPath.substring(0, x + 1);
                    } else {
                        this.currentPath = "/";
                    }
                    new Thread(new ParentDirTask(this)).start();
                    return;
                }
                // Indices below dirCount are ".." and directories.
                if (this.selectedIndex < this.dirCount) {
                    this.currentPath = new StringBuffer().append(this.currentPath).append(str).toString();
                    new Thread(new OpenDirTask(this)).start();
                }
            }
        }
    }

    private String getSelectedPath() {
        this.selectedIndex = this.fileList.getSelectedIndex();
        this.selectedPath = new StringBuffer().append(this.currentPath).append(this.fileList.getString(this.selectedIndex)).toString();
        return this.selectedPath;
    }

    public final void showEntries(Enumeration entries, boolean root) {
        // A null listing after a failure leaves the current screen in place.
        if (entries == null) {
            return;
        }
        this.fileList = new List("HElloMini", List.IMPLICIT);
        this.backCommand = new Command("Назад", Command.EXIT, 0);
        this.deleteCommand = new Command("Удалить", Command.EXIT, 1);
        this.fileList.setCommandListener(this);
        this.fileList.addCommand(this.backCommand);
        this.fileList.addCommand(this.deleteCommand);
        // dirCount counts ".." and the directories, the boundary commandAction uses to tell them
        // from files.
        this.dirCount = 0;
        if (!root) {
            this.fileList.append("..", null);
            this.dirCount++;
        }
        // Directories come first in the list; of the files only .hw sources are shown
        while (entries.hasMoreElements()) {
            String file = (String) entries.nextElement();
            if (file.substring(file.length() - 1, file.length()).equals("/")) {
                // Inserting at dirCount keeps directories in listing order and ahead of every
                // file.
                this.fileList.insert(this.dirCount, file, null);
                this.dirCount++;
            } else if (file.length() >= 4 && file.substring(file.length() - 3, file.length()).toLowerCase().equals(".hw")) {
                this.fileList.append(file, null);
            }
        }
        this.display.setCurrent(this.fileList);
    }

    public final void run() {
        System.gc();
    }

    private byte[] buildJar() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            JarOutputStream jar = new JarOutputStream(baos);
            // Method 8 is deflate, and 9 is the highest level.
            jar.setMethod(8);
            jar.setLevel(9);
            // addClasses strips these paths, so the entries are Main.class and a.class at the jar
            // root.
            addClasses(jar, new String[]{"/HWRun/Main", "/HWRun/a"});
            jar.putNextEntry(new JarEntry("HElloMini.hw"));
            jar.write(SourceLoader.sourceBytes());
            jar.closeEntry();
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            jar.write(this.manifest.getBytes());
            jar.closeEntry();
            jar.close();
        } catch (IOException e) {
            // After an IOException the bytes written so far are still returned.
            e.printStackTrace();
        }
        return baos.toByteArray();
    }

    private static void addClasses(JarOutputStream jar, String[] classNames) throws IOException {
        for (int i = 0; i < classNames.length; i++) {
            byte[] data = FileAccess.readResource(classNames[i]);
            // The array element itself is replaced by the bare name, so the caller's array
            // changes.
            classNames[i] = classNames[i].substring(classNames[i].lastIndexOf('/') + 1);
            JarEntry e = new JarEntry(new StringBuffer().append(classNames[i]).append(".class").toString());
            jar.putNextEntry(e);
            jar.write(data);
            jar.closeEntry();
        }
    }

    /**
     * Lets other classes in the package read currentPath.
     */
    static String getCurrentPath(JarBuilder fb) {
        return fb.currentPath;
    }
}
