/*
 * Turns a TextField's flash outline on for about 50 milliseconds, repainting when it starts and
 * again when it ends.
 */
package unnamed;

final class TextFieldFlash implements Runnable {
    private final TextField owner;

    TextFieldFlash(TextField owner) {
        this.owner = owner;
    }

    public final void run() {
        TextField.setFlashing(this.owner, true);
        this.owner.repaint();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }

        TextField.setFlashing(this.owner, false);
        this.owner.repaint();
    }
}
