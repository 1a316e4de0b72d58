/*
 * Drives the app in a headless MicroEmulator on a temporary folder whose subfolder serves as the
 * phone's root e:/. Each test starts from a fresh disk with two folders and a few files, one of
 * them in windows-1251 and one empty, and from the main list. Helpers choose list entries, press
 * commands by label and read form items. Listings run in their own threads, so every step that
 * changes the screen polls, up to 100 times at 50 ms, until the screen differs from the one
 * before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** The builder as a user drives it, in MicroEmulator, on a phone disk made in a temporary folder. */
public class BuilderTest {
    /**
     * TemporaryFolder makes a new folder before each test and deletes it after, so files that one
     * test deletes or writes do not reach another.
     */
    @Rule
    public TemporaryFolder disk = new TemporaryFolder();
    private File e;
    private List mainList;

    @Before
    public void startBuilder() throws Exception {
        // fileconn.dir points at the temporary root, so this subfolder is listed as the root e:/.
        this.e = this.disk.newFolder("e:");
        new File(this.e, "dir").mkdir();
        new File(this.e, "zdir").mkdir();
        Files.write(new File(this.e, "dir/x.hw").toPath(), "x".getBytes());
        Files.write(new File(this.e, "a.HW").toPath(), "a".getBytes());
        // b.txt does not end in .hw and is expected to stay out of the listings.
        Files.write(new File(this.e, "b.txt").toPath(), "b".getBytes());
        // "program Привет" in windows-1251.
        Files.write(new File(this.e, "c.hw").toPath(), "program Привет".getBytes("windows-1251"));
        // An empty source, which the builder is expected to refuse.
        Files.write(new File(this.e, "empty.hw").toPath(), new byte[0]);
        System.setProperty("fileconn.dir", this.disk.getRoot().getPath());
        System.setProperty("java.awt.headless", "true");
        // Loads Main from target/classes and keeps its first screen, the main list, for the back
        // test.
        this.mainList = (List) start("--appclasspath", "target/classes", "Main");
    }

    private static Displayable start(String... args) throws Exception {
        Headless.main(args);
        // Waits for up to five seconds for the MIDlet to show a screen; if none comes, null is
        // returned and the caller's cast or assertion fails.
        for (int i = 0; i < 100 && screen() == null; i++) {
            Thread.sleep(50);
        }
        return screen();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable screen() {
        return display().getCurrent();
    }

    /** Listings run in threads of their own: waits for the screen to change from the one given. */
    private static Displayable changedFrom(Displayable old) throws Exception {
        for (int i = 0; i < 100 && screen() == old; i++) {
            Thread.sleep(50);
        }
        return screen();
    }

    private static java.util.List<String> entries() {
        List list = (List) screen();
        java.util.List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    private static Displayable choose(String entry) throws Exception {
        List list = (List) screen();
        list.setSelectedIndex(entries().indexOf(entry), true);
        // Selecting the entry and then sending SELECT_COMMAND is how an IMPLICIT list reports a
        // choice.
        display().commandAction(List.SELECT_COMMAND, list);
        // If the screen does not change within the polling time, the same list comes back, which
        // aFailedListingLeavesTheScreenInView relies on.
        return changedFrom(list);
    }

    /** Presses the command and returns the screen that it was pressed on. */
    private static Displayable press(String label) {
        // Looks only at the commands of the screen in view and fires the first whose label
        // matches.
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                Displayable old = screen();
                display().commandAction(c, old);
                return old;
            }
        }
        throw new AssertionError("no command " + label);
    }

    private static String text(Form form, int item) {
        // Items 0 to 2 are the name, vendor and version fields, and item 3 holds the status
        // message.
        return form.get(item) instanceof TextField ? ((TextField) form.get(item)).getString()
                : ((StringItem) form.get(item)).getText();
    }

    private Form build(String source, String name) throws Exception {
        choose("Собрать jar");
        choose("e:/");
        Form form = (Form) choose(source);
        // The version field starts at 1.0 before it is overwritten.
        assertEquals("1.0", text(form, 2));
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString("Vendor");
        ((TextField) form.get(2)).setString("2.1");
        press("ОК");
        return form;
    }

    @Test
    public void startShowsTheMainListWhoseEntryListsTheRoots() throws Exception {
        assertEquals(Arrays.asList("Собрать jar"), entries());
        choose("Собрать jar");
        assertEquals(Arrays.asList("e:/"), entries());
    }

    @Test
    public void browsingListsFoldersFirstAndHwSourcesAndGoesUp() throws Exception {
        choose("Собрать jar");
        choose("e:/");
        // After .., folders come first and then the .hw sources, with the ending matched
        // regardless of case, as a.HW shows; b.txt is left out.
        assertEquals(Arrays.asList("..", "dir/", "zdir/", "a.HW", "c.hw", "empty.hw"), entries());
        choose("dir/");
        assertEquals(Arrays.asList("..", "x.hw"), entries());
        choose("..");
        // Going up lands back in e:/, with dir/ right after ..
        assertEquals("dir/", entries().get(1));
        choose("..");
        // Going up from a root shows the list of roots.
        assertEquals(Arrays.asList("e:/"), entries());
    }

    @Test
    public void aFailedListingLeavesTheScreenInView() throws Exception {
        choose("Собрать jar");
        Displayable folder = choose("e:/");
        // The folder is removed after the listing, so choosing it makes its listing fail.
        new File(this.e, "zdir").delete();
        // The same screen object stays in view.
        assertSame(folder, choose("zdir/"));
    }

    @Test
    public void deleteRemovesTheFileAndListsTheFolderAgain() throws Exception {
        choose("Собрать jar");
        List folder = (List) choose("e:/");
        folder.setSelectedIndex(entries().indexOf("a.HW"), true);
        // Waits for the listing that follows the delete.
        changedFrom(press("Удалить"));
        assertFalse(new File(this.e, "a.HW").exists());
        assertEquals(Arrays.asList("..", "dir/", "zdir/", "c.hw", "empty.hw"), entries());
    }

    @Test
    public void backShowsTheMainList() throws Exception {
        choose("Собрать jar");
        // Back must return the very List kept by startBuilder, not a new one.
        assertSame(this.mainList, changedFrom(press("Назад")));
    }

    @Test
    public void buildSavesAJarOfTheRuntimeTheSourceAndTheManifest() throws Exception {
        Form form = build("c.hw", "Demo");
        assertEquals("Ура! Сохранение прошло успешно!", text(form, 3));
        Map<String, byte[]> jar = new HashMap<String, byte[]>();
        // ZipInputStream checks each entry's CRC-32 and sizes as it reads.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(new File(this.e, "Demo.jar")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                for (int b; (b = in.read()) != -1;) {
                    data.write(b);
                }
                jar.put(entry.getName(), data.toByteArray());
            }
        }
        // Both class entries must equal, byte for byte, the runtime classes under
        // target/classes/HWRun.
        assertArrayEquals(Files.readAllBytes(Paths.get("target/classes/HWRun/Main")), jar.get("Main.class"));
        assertArrayEquals(Files.readAllBytes(Paths.get("target/classes/HWRun/a")), jar.get("a.class"));
        // The source was saved in windows-1251 and must come out of the jar as UTF-8, which is how
        // the runtime reads it.
        assertEquals("program Привет", new String(jar.get("HElloMini.hw"), StandardCharsets.UTF_8));
        String manifest = new String(jar.get("META-INF/MANIFEST.MF"), StandardCharsets.UTF_8);
        // Each manifest line ends in a single \n and the attributes come in this order; MIDlet-1
        // names Demo, with no icon and Main as its class.
        assertTrue(manifest, manifest.contains("MIDlet-1: Demo, , Main\nMIDlet-Vendor: Vendor\nMIDlet-Name: Demo\n"
                + "MIDlet-Version: 2.1\n"));

        assertTrue(changedFrom(press("Назад")) instanceof List);
        // Opening a source again shows the values entered for the last build instead of the 1.0
        // default.
        Form again = (Form) choose("c.hw");
        assertEquals(Arrays.asList("Demo", "Vendor", "2.1"), Arrays.asList(text(again, 0), text(again, 1), text(again, 2)));
    }

    @Test
    public void anEmptySourceSavesNothing() throws Exception {
        Form form = build("empty.hw", "Nothing");
        // An empty file does not load, so the build reports the generic error and writes no jar.
        assertEquals("Произошла неопознанная ошибка!", text(form, 3));
        assertFalse(new File(this.e, "Nothing.jar").exists());
    }

    @Test
    public void aJarThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        // A folder that holds a file cannot be deleted to make room for the jar.
        new File(this.e, "Demo.jar").mkdir();
        new File(this.e, "Demo.jar/keep").createNewFile();
        // A jar that cannot replace the folder must show the error, not the success message.
        assertEquals("Произошла неопознанная ошибка!", text(build("c.hw", "Demo"), 3));
    }

    @Test
    public void theBuiltJarStartsAndShowsTheProgram() throws Exception {
        build("c.hw", "Demo");
        // Runs the built jar itself in the emulator; its first screen is the runtime's form, whose
        // item 0 is the program text.
        Form program = (Form) start(new File(this.e, "Demo.jar").getPath());
        assertEquals("program Привет", text(program, 0));
    }
}
