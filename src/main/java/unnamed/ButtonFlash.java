/*
 * Shows a Button's pressed look for about 50 milliseconds, repainting once when it turns on and
 * once when it turns off.
 */
package unnamed;

final class ButtonFlash implements Runnable {
    private final Button owner;

    ButtonFlash(Button owner) {
        this.owner = owner;
    }

    public final void run() {
        Button.setPressed(this.owner, true);
        this.owner.repaint();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }

        Button.setPressed(this.owner, false);
        this.owner.repaint();
    }
}
