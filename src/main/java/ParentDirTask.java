/**
 * Lists the folder that ".." has led the builder up to.
 */
final class ParentDirTask extends ListWorker {
    ParentDirTask(JarBuilder builder) {
        super(builder);
    }
}
