/*
 * Assigns the given BarcodeCapturePresenter straight to the activity's presenter field, with no
 * null check.
 */
package com.pelsavio.qrscan.activity;

import com.pelsavio.qrscan.activity.presenter.BarcodeCapturePresenter;

public abstract class BarcodePresenterBinder {
    public static void bindPresenter(BarcodeCaptureActivity activity, BarcodeCapturePresenter presenter) {
        activity.presenter = presenter;
    }
}
