/*
 * The builder takes the module, build refuses to go on without it, and the component keeps it.
 * Each inject call gets a presenter from the module and passes it, with the activity, to
 * BarcodePresenterBinder.bindPresenter.
 */
package di;

import com.pelsavio.qrscan.activity.BarcodeCaptureActivity;
import com.pelsavio.qrscan.activity.BarcodePresenterBinder;

import java.util.Objects;

/**
 * The BarcodeCaptureComponent a builder makes from its module, in the form of generated code.
 */
public final class DaggerBarcodeCaptureComponent implements BarcodeCaptureComponent {
  private final BarcodeCaptureModule barcodeCaptureModule;

  private DaggerBarcodeCaptureComponent(BarcodeCaptureModule barcodeCaptureModuleParam) {
    this.barcodeCaptureModule = barcodeCaptureModuleParam;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(BarcodeCaptureActivity activity) {
    injectBarcodeCaptureActivity(activity);
  }

  private BarcodeCaptureActivity injectBarcodeCaptureActivity(BarcodeCaptureActivity instance) {
    // providePresenter builds a new presenter each time, so injecting one activity twice binds a
    // second presenter.
    BarcodePresenterBinder.bindPresenter(instance, barcodeCaptureModule.providePresenter());
    return instance;
  }

  public static final class Builder {
    private BarcodeCaptureModule barcodeCaptureModule;

    private Builder() {
    }

    public Builder barcodeCaptureModule(BarcodeCaptureModule barcodeCaptureModule) {
      // requireNonNull throws straight away on null, so build's check only catches a builder whose
      // module was never set.
      this.barcodeCaptureModule = Objects.requireNonNull(barcodeCaptureModule);
      return this;
    }

    public BarcodeCaptureComponent build() {
      if (barcodeCaptureModule == null) {
        // The message reads "di.BarcodeCaptureModule must be set".
        throw new IllegalStateException(BarcodeCaptureModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerBarcodeCaptureComponent(barcodeCaptureModule);
    }
  }
}
