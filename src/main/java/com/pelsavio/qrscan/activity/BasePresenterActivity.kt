/*
 * Binds a presenter to the activity lifecycle: onCreate calls start() and onDestroy calls
 * clearReferences(), so subclasses must set presenter before super.onCreate.
 */
package com.pelsavio.qrscan.activity

import android.os.Bundle
import com.pelsavio.qrscan.activity.presenter.BasePresenter

abstract class BasePresenterActivity<T : BasePresenter> : BaseActivity() {

    open lateinit var presenter: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.start()
    }

    override fun onDestroy() {
        presenter.clearReferences()
        super.onDestroy()
    }
}
