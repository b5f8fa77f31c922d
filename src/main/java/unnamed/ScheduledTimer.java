/*
 * Runs a TimeoutListener callback on a java.util.Timer. schedule builds a fresh Timer and a
 * TimerTaskAdapter, which reads the callback, its argument and the enabled flag through the static
 * accessors below, then stamps lastRunTime after each call. Each schedule call cancels and
 * replaces any earlier timer and task.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class ScheduledTimer implements InactivityTimer {
    private Timer timer = null;
    private TimerTask task = null;
    private boolean enabled = true;
    private TimeoutListener callback = null;
    private long lastRunTime = 0L;
    private boolean scheduled = false;
    private Object callbackArg = null;

    public final void setCallbackArg(Object arg) {
        this.callbackArg = arg;
    }

    public final void schedule(long delay, long period) {
        try {
            if (this.timer == null) {
                this.timer = new Timer();
                this.scheduled = false;
            } else {
                this.timer.cancel();
                this.timer = new Timer();
                this.scheduled = false;
            }

            if (this.task != null) {
                this.task.cancel();
            }

            this.task = new TimerTaskAdapter(this);
            this.lastRunTime = System.currentTimeMillis();
            // A positive period repeats at that interval; zero or a negative period runs once
            // after the delay.
            if (period > 0L) {
                this.timer.schedule(this.task, delay, period);
            } else {
                this.timer.schedule(this.task, delay);
            }

            // Stays true after a one-shot run; only cancel or a failed schedule clears it.
            this.scheduled = true;
        } catch (Exception e) {
            // On failure, such as a negative delay rejected by Timer, the new timer is cancelled
            // and dropped.
            try {
                this.timer.cancel();
                this.timer = null;
                this.scheduled = false;
            } catch (Exception e1) {
                ;
            }
        }

    }

    public final void cancel() {
        try {
            if (this.timer != null) {
                this.scheduled = false;
                this.timer.cancel();
            }

            this.timer = null;
            if (this.task != null) {
                this.task.cancel();
                this.task = null;
            }
        } catch (Exception e) {
            ;
        }

    }

    public final boolean isScheduled() {
        return this.scheduled;
    }

    public final void setCallback(TimeoutListener callback) {
        this.callback = callback;
    }

    /**
     * Package-level accessors used by TimerTaskAdapter, which holds only the owner reference.
     */
    static boolean isEnabled(ScheduledTimer timer) {
        return timer.enabled;
    }

    static TimeoutListener getCallback(ScheduledTimer timer) {
        return timer.callback;
    }

    static Object getCallbackArg(ScheduledTimer timer) {
        return timer.callbackArg;
    }

    static long getLastRunTime(ScheduledTimer timer) {
        return timer.lastRunTime;
    }

    static long setLastRunTime(ScheduledTimer timer, long time) {
        return timer.lastRunTime = time;
    }
}
