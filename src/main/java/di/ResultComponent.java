/*
 * This is the one injection point the result screen's component offers: filling a ResultActivity's
 * presenter fields.
 */
package di;

import com.pelsavio.qrscan.activity.ResultActivity;

public interface ResultComponent {
    void inject(ResultActivity resultActivity);
}
