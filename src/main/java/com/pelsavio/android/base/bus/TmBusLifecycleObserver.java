/*
 * Removes itself from its lifecycle at ON_DESTROY. The constructor does not register it, so the
 * caller must add it to that same lifecycle.
 */
package com.pelsavio.android.base.bus;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class TmBusLifecycleObserver implements LifecycleObserver {
    Lifecycle lifecycle;

    public TmBusLifecycleObserver(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        lifecycle.removeObserver(this);
    }
}
