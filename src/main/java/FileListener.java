import java.util.Enumeration;

/**
 * Receives what FileAccess lists: the entries, or null when the listing failed, and whether they
 * are the file system's roots.
 */
public interface FileListener {
    void showEntries(Enumeration entries, boolean root);
}
