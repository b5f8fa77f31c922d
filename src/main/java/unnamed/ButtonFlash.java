package unnamed;

final class ButtonFlash implements Runnable {
    private final Button2 owner;

    ButtonFlash(Button2 owner) {
        this.owner = owner;
    }

    public final void run() {
        Button2.setPressed(this.owner, true);
        this.owner.repaint();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }

        Button2.setPressed(this.owner, false);
        this.owner.repaint();
    }
}
