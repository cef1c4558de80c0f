/*
 * Holds a single static method whose body does nothing when called.
 */
package com.pelsavio.qrscan.activity.presenter;

public abstract class NoOpPresenterHelper {
    public static void doNothing() {
    }
}
