/*
 * Stores the given BasePresenter straight into the activity's presenter field, with no null check.
 */
package com.pelsavio.qrscan.activity;

import com.pelsavio.qrscan.activity.presenter.BasePresenter;

public abstract class BasePresenterBinder {
    public static void bindPresenter(BasePresenterActivity activity, BasePresenter presenter) {
        activity.presenter = presenter;
    }
}
