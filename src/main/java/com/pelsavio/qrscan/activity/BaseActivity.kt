/*
 * Base screen that runs injection right after the framework's onCreate and reads the platform
 * status bar height by resource name.
 */
package com.pelsavio.qrscan.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Screens that take their collaborators from a di component. injectDependencies runs inside
 * onCreate, before subclasses go on with their own set-up.
 */
abstract class BaseActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        injectDependencies()
    }

    open fun injectDependencies() {
    }

    fun getStatusBarHeight(): Int {
        val resId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 for an unknown name, so the height falls back to 0.
        return if (resId > 0) resources.getDimensionPixelSize(resId) else 0
    }
}
