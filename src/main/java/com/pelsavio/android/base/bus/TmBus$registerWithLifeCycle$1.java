package com.pelsavio.android.base.bus;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public final class TmBus$registerWithLifeCycle$1 implements LifecycleObserver {
    Lifecycle lifecycle;

    public TmBus$registerWithLifeCycle$1(Lifecycle lifecycle) {
        this.lifecycle = lifecycle;
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_DESTROY)
    public final void onDestroy() {
        lifecycle.removeObserver(this);
    }
}
