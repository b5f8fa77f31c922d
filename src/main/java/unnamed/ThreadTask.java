package unnamed;

/**
 * Checks the app's record stores off the connecting thread.
 */
final class ThreadTask implements Runnable {

    private final StreamController controller;

    ThreadTask(StreamController controller) {
        this.controller = controller;
    }

    public void run() {
        controller.checkRecordStores();
    }
}
