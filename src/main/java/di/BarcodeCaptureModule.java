/*
 * Keeps the activity and view it was built with and makes a new presenter from them on every
 * providePresenter call; nothing is cached, so two calls give two presenters.
 */
package di;

import androidx.appcompat.app.AppCompatActivity;

import com.pelsavio.qrscan.activity.presenter.BarcodeCapturePresenter;

import view.BarcodeCaptureView;

/**
 * Provides the scan screen's presenter, built for the given activity and its view.
 */
public class BarcodeCaptureModule {
    private final AppCompatActivity activity;
    private final BarcodeCaptureView view;

    public BarcodeCaptureModule(AppCompatActivity activity, BarcodeCaptureView view) {
        this.activity = activity;
        this.view = view;
    }

    public BarcodeCapturePresenter providePresenter() {
        return new BarcodeCapturePresenter(activity, view);
    }
}
