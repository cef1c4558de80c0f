/*
 * Every providePresenter() call constructs a fresh ResultPresenter from the activity and view this
 * module was made with. DaggerResultComponent calls it once per injection.
 */
package di

import androidx.appcompat.app.AppCompatActivity
import com.pelsavio.qrscan.activity.presenter.ResultPresenter
import view.ResultView

/**
 * Provides the result screen's presenter, built on the activity and the view it is given.
 */
class ResultModule(private val activity: AppCompatActivity, private val view: ResultView) {

    fun providePresenter(): ResultPresenter {
        return ResultPresenter(activity, view)
    }
}
