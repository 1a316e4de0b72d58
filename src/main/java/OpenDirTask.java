/**
 * Lists the folder that the builder has just entered.
 */
final class OpenDirTask extends ListWorker {
    OpenDirTask(JarBuilder builder) {
        super(builder);
    }
}
