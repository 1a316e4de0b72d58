/**
 * Lists the builder's current folder. It runs in a thread of its own, so the screen in view stays
 * responsive while the file system is read.
 */
class ListWorker implements Runnable {
    private JarBuilder builder;

    ListWorker(JarBuilder builder) {
        this.builder = builder;
    }

    public void run() {
        this.builder.fileLister.listDirectory(JarBuilder.getCurrentPath(this.builder));
    }
}
