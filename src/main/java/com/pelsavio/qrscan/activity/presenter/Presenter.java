/*
 * Contract for presenters: a single start method with no arguments and no result.
 */
package com.pelsavio.qrscan.activity.presenter;

public interface Presenter {
    void start();
}
