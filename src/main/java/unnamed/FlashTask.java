/*
 * Sets an IconItem's flashing field for about 50 milliseconds, repainting at the start and at the
 * end so the item blinks.
 */
package unnamed;

final class FlashTask implements Runnable {
    private final IconItem owner;

    FlashTask(IconItem owner) {
        this.owner = owner;
    }

    public final void run() {
        this.owner.flashing = true;
        this.owner.repaint();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }

        this.owner.flashing = false;
        this.owner.repaint();
    }
}
