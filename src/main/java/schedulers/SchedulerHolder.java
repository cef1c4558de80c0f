/*
 * Supplies one process-wide main-thread Scheduler, created lazily and published through an
 * AtomicReference.
 */
package schedulers;

import android.os.Looper;

import rx.Scheduler;
import rx.android.plugins.RxAndroidPlugins;

import java.util.concurrent.atomic.AtomicReference;

public final class SchedulerHolder {

    private static final AtomicReference INSTANCE_REF = new AtomicReference();
    private final Scheduler scheduler;

    // Uses the hook's scheduler when one is set, else the main looper.
    private SchedulerHolder() {
        // The hook is read only when the single holder is built, so later hook changes do not
        // affect it.
        Scheduler hookScheduler = RxAndroidPlugins.getInstance().getSchedulersHook().getMainThreadScheduler();
        this.scheduler = hookScheduler == null ? new HandlerScheduler(Looper.getMainLooper()) : hookScheduler;
    }

    private static SchedulerHolder getInstance() {
        AtomicReference atomicReference = INSTANCE_REF;
        SchedulerHolder schedulerHolder = (SchedulerHolder) atomicReference.get();
        if (schedulerHolder != null) {
            return schedulerHolder;
        }
        SchedulerHolder newHolder = new SchedulerHolder();
        // If two threads race, both may build a holder but only the first compareAndSet wins; the
        // loser drops its own and returns the winner's, so every caller sees the same scheduler.
        if (atomicReference.compareAndSet(null, newHolder)) {
            return newHolder;
        }
        return (SchedulerHolder) atomicReference.get();
    }

    public static Scheduler getScheduler() {
        return getInstance().scheduler;
    }

}
