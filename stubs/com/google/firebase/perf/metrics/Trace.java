/*
 * Stand-in for Firebase Performance Monitoring's custom trace (com.google.firebase.perf.metrics.Trace).
 * Same member names; stop() logs the time since start() and sends nothing.
 */
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private static final String TAG = "FirebasePerformance";
    private final String name;
    private long startNanos = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        // Calling start() again restarts the timing here, whereas Firebase ignores a repeated
        // start and logs an error.
        this.startNanos = System.nanoTime();
    }

    public void stop() {
        if (this.startNanos < 0) {
            Log.w(TAG, "Trace " + this.name + " was not started");
            return;
        }
        Log.d(TAG, "Trace " + this.name + ": " + (System.nanoTime() - this.startNanos) / 1000000 + " ms");
    }
}
