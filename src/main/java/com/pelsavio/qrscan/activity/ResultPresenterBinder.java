/*
 * Stores the given ResultPresenter straight into the activity's resultPresenter field, with no
 * null check.
 */
package com.pelsavio.qrscan.activity;

import com.pelsavio.qrscan.activity.presenter.ResultPresenter;

public abstract class ResultPresenterBinder {
    public static void bindPresenter(ResultActivity resultActivity, ResultPresenter resultPresenter) {
        resultActivity.resultPresenter = resultPresenter;
    }
}
