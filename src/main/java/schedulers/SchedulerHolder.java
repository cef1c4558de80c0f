package schedulers;

import android.os.Looper;

import h8.e_2;

import java.util.concurrent.atomic.AtomicReference;

public final class SchedulerHolder {

    private static final AtomicReference INSTANCE_REF = new AtomicReference();
    private final e_2 scheduler;

    // Uses the hook's scheduler when one is set, else the main looper.
    private SchedulerHolder() {
        // Read once per holder, so a hook set after the first getScheduler call is not picked up.
        e_2 hookScheduler = i8.a_2.a().b().b();
        this.scheduler = hookScheduler == null ? new HandlerScheduler(Looper.getMainLooper()) : hookScheduler;
    }

    private static SchedulerHolder getInstance() {
        AtomicReference atomicReference = INSTANCE_REF;
        SchedulerHolder schedulerHolder = (SchedulerHolder) atomicReference.get();
        if (schedulerHolder != null) {
            return schedulerHolder;
        }
        SchedulerHolder newHolder = new SchedulerHolder();
        // Racing threads may each build a holder, but only the first one stored is ever returned.
        if (atomicReference.compareAndSet((Object) null, newHolder)) {
            return newHolder;
        }
        return (SchedulerHolder) atomicReference.get();
    }

    public static e_2 getScheduler() {
        return getInstance().scheduler;
    }

}
