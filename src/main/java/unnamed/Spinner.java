/*
 * An animated busy indicator that draws a ring of dots whose colours fade around a moving tick.
 * Painting or showing starts a java.util.Timer that runs SpinnerTask every 100 milliseconds. The
 * task advances tick through 0 to 11 and repaints, and stops the timer once the spinner's screen
 * is no longer current or the spinner is paused. Hiding or pausing cancels the timer. Pausing is
 * permanent, since nothing here clears the flag.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Graphics;

public final class Spinner extends CommandEvent {
    private Screen screen;
    private double scale = 0.9;
    private double phase = 0.0;
    private int step;
    private int tick;
    private Timer timer;
    private boolean paused;
    private boolean focused;

    public Spinner(Screen screen, int maxDots, boolean showLabel) {
        this.screen = screen;
        this.setAlignment(Graphics.HCENTER);
        this.focused = false;
        this.paused = false;
        this.step = 0;
    }

    public final void pause() {
        this.paused = true;
        this.cancelTimer();
    }

    protected final void paint(Graphics g, Theme theme, int fillWidth, int fillHeight, boolean filled) {
        // Calling startTimer on every paint restarts the animation after a cancel, as long as the
        // screen is current and the spinner is not paused.
        this.startTimer();
        // Example: a fill of 120 by 60 gives spinSize 60, dotSize 15, radius 20, centerX 30 - 7 =
        // 23 and centerY 23/2 + 2 = 13.
        int spinSize = Math.min(fillWidth, fillHeight);
        int dotSize = spinSize / 4;
        int radius = spinSize / 3;
        int centerX = spinSize / 2 - dotSize / 2;
        int centerY = centerX / 2 + 2;
        int alignment = this.getAlignment();
        // Centred, the example gives 23 + 60 - 30 - 7 = 46. Right alignment instead shifts by the
        // width left over beside the square.
        if (alignment == Graphics.HCENTER) {
            centerX += fillWidth / 2 - spinSize / 2;
            centerX -= dotSize / 2;
        } else if (alignment == Graphics.RIGHT) {
            centerX += fillWidth - spinSize;
        }

        int startColor = theme.getSpinnerStart();
        int endColor = theme.getSpinnerEnd();
        if (!this.focused) {
            startColor = theme.getSpinnerDimStart();
            endColor = theme.getSpinnerDimEnd();
        }

        int endR = endColor >> 16 & 255;
        int endG = endColor >> 8 & 255;
        int endB = endColor & 255;
        int startR = startColor >> 16 & 255;
        int startG = startColor >> 8 & 255;
        int startB = startColor & 255;
        // The colour distance is split into 12 steps, one for each tick position.
        int stepR = (startR - endR) / 12;
        int stepG = (startG - endG) / 12;
        int stepB = (startB - endB) / 12;

        // dots on a circle, shaded by their distance from the current tick
        for(int idx = 0; idx <= 12; idx += 2) {
            // Angle in degrees. idx 0 gives 90, the top, and idx 6 gives 270, the bottom, so the
            // angle falls 30 degrees for each idx.
            int angle = ((idx - 3) * -30 + 360) % 360;
            double angleRad = Math.toRadians(angle);
            int dotX = (int)AppState.round(Math.cos(angleRad) * radius);
            // The sine is negated because screen y grows downward.
            int dotY = -((int)AppState.round(Math.sin(angleRad) * radius));
            // Fade 0 uses the end colour, and each step of distance moves one step toward the
            // start colour. Example: tick 4 and idx 2 give fade 10.
            int fade = (idx - this.tick + 12) % 12;
            int r = endR + fade * stepR;
            int gVal = endG + fade * stepG;
            int b = endB + fade * stepB;
            g.setColor(r, gVal, b);
            g.fillArc(centerX + dotX + dotSize / 2, centerY + dotY + dotSize / 2, dotSize, dotSize, 0, 360);
        }

    }

    public final int[] measure(Theme theme, int fillWidth, int fillHeight) {
        // Width is 90% of the fill and height is three and a half font lines, so a 12-pixel font
        // gives 42.
        fillWidth = (int)(fillWidth * this.scale);
        int fontHeight = theme.getFont().getHeight();
        return new int[]{fillWidth, (int)(fontHeight * 3.5)};
    }

    private void startTimer() {
        // At most one timer runs at a time, and only while this spinner's screen is current and it
        // is not paused.
        if (this.timer == null && UIManager.getScreen() == this.screen && !this.paused) {
            this.timer = new Timer();
            this.timer.schedule(new SpinnerTask(this), 0L, 100L);
        }

    }

    private void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

    }

    protected final void onShow() {
        this.startTimer();
    }

    protected final void onHide() {
        this.cancelTimer();
    }

    /**
     * The static accessors below let SpinnerTask read and change private state.
     */
    static Screen getScreen(Spinner spinner) {
        return spinner.screen;
    }

    static boolean isPaused(Spinner spinner) {
        return spinner.paused;
    }

    static void stopTimer(Spinner spinner) {
        spinner.cancelTimer();
    }

    static int setTick(Spinner spinner, int tick) {
        spinner.tick = tick;
        return tick;
    }

    static int getTick(Spinner spinner) {
        return spinner.tick;
    }
}
