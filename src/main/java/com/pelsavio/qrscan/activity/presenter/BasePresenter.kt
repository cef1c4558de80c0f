/*
 * Base for presenters that reaches its activity and view only through weak references, so a
 * presenter that outlives its screen does not keep it in memory; both getters return null once
 * collected or after clearReferences.
 */
package com.pelsavio.qrscan.activity.presenter

import androidx.appcompat.app.AppCompatActivity
import view.BaseView
import java.lang.ref.WeakReference

abstract class BasePresenter(activity: AppCompatActivity, view: BaseView) : Presenter {
    private var activityRef: WeakReference<AppCompatActivity>? = WeakReference(activity)
    private var viewRef: WeakReference<BaseView>? = WeakReference(view)

    fun getActivity(): AppCompatActivity? = activityRef?.get()
    fun getView(): BaseView? = viewRef?.get()

    open fun clearReferences() {
        activityRef = null
        viewRef = null
    }
}
