/*
 * Wires the result screen's presenter into ResultActivity without generated reflection. A Builder
 * takes the ResultModule, and build() wraps it in the component. Each inject() call asks the
 * module for a presenter and hands that one object to both binder classes. resultModule(...) must
 * be called before build(), and the module is kept for every later injection.
 */
package di;

import com.pelsavio.qrscan.activity.BasePresenterBinder;
import com.pelsavio.qrscan.activity.ResultActivity;
import com.pelsavio.qrscan.activity.ResultPresenterBinder;
import com.pelsavio.qrscan.activity.presenter.ResultPresenter;

public final class DaggerResultComponent implements ResultComponent {
    private final ResultModule resultModule;

    private DaggerResultComponent(ResultModule resultModule) {
        this.resultModule = resultModule;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void inject(ResultActivity resultActivity) {
        injectResultActivity(resultActivity);
    }

    /**
     * One presenter fills both the inherited presenter field and the activity's own field.
     */
    private ResultActivity injectResultActivity(ResultActivity instance) {
        // providePresenter() constructs a new ResultPresenter on every call, so each inject() gets
        // a presenter of its own rather than a shared one.
        ResultPresenter resultPresenter = resultModule.providePresenter();
        BasePresenterBinder.bindPresenter(instance, resultPresenter);
        ResultPresenterBinder.bindPresenter(instance, resultPresenter);
        return instance;
    }

    public static final class Builder {
        private ResultModule resultModule;

        private Builder() {
        }

        public Builder resultModule(ResultModule resultModule) {
            // Null is rejected here at once, so build() only has to check whether the setter was
            // called at all.
            if (resultModule == null) {
                throw new NullPointerException();
            }
            this.resultModule = resultModule;
            return this;
        }

        public ResultComponent build() {
            // If the setter was never called, this fails with an IllegalStateException naming the
            // module class.
            if (resultModule == null) {
                throw new IllegalStateException(ResultModule.class.getCanonicalName() + " must be set");
            }
            return new DaggerResultComponent(resultModule);
        }
    }
}
