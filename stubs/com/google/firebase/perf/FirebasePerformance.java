/*
 * Stand-in for Firebase Performance Monitoring (FirebasePerformance.startTrace), which can't be had
 * here. Same member names; its traces measure and log their time and send nothing.
 */
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public final class FirebasePerformance {
    private FirebasePerformance() {
    }

    /** Creates a trace of that name and starts it. */
    public static Trace startTrace(String traceName) {
        Trace trace = new Trace(traceName);
        trace.start();
        return trace;
    }
}
