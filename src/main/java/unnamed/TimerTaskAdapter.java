/*
 * Timer task for ScheduledTimer. Each run calls the owner's callback with the owner's argument,
 * but only while the owner is enabled and has a callback. It then records the run's start time as
 * the owner's lastRunTime.
 */
package unnamed;

import java.util.TimerTask;

final class TimerTaskAdapter extends TimerTask {
    private final ScheduledTimer owner;

    private TimerTaskAdapter(ScheduledTimer owner, byte unused) {
        this.owner = owner;
    }

    public final void run() {
        if (ScheduledTimer.isEnabled(this.owner)) {
            if (ScheduledTimer.getCallback(this.owner) != null) {
                long now = System.currentTimeMillis();
                TimeoutListener callback = ScheduledTimer.getCallback(this.owner);
                Object arg = ScheduledTimer.getCallbackArg(this.owner);
                ScheduledTimer.getLastRunTime(this.owner);
                callback.onTimeout(arg);
                ScheduledTimer.setLastRunTime(this.owner, now);
            }

        }
    }

    TimerTaskAdapter(ScheduledTimer owner) {
        this(owner, (byte) 0);
    }
}
