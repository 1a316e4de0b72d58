import java.io.UnsupportedEncodingException;

/**
 * Holds the .hw source that the next jar is built from.
 */
public final class SourceLoader {
    private static String source;

    /** An empty text, which is also what a file that could not be read gives, does not load. */
    public boolean load(String text) {
        if (text.length() == 0) {
            return false;
        }
        source = text;
        return true;
    }

    /** The source as it is stored in the jar: UTF-8, which the runtime reads. */
    public static byte[] sourceBytes() {
        try {
            return source.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return source.getBytes();
        }
    }
}
