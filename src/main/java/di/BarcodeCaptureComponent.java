/*
 * One inject call supplies a capture activity with its dependencies.
 */
package di;

import com.pelsavio.qrscan.activity.BarcodeCaptureActivity;

/**
 * Gives the scan screen its presenter.
 */
public interface BarcodeCaptureComponent {
    void inject(BarcodeCaptureActivity activity);
}
