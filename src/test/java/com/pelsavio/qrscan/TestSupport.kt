package com.pelsavio.qrscan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app (TmmsApp.onCreate) on a device that has an Android ID, as every device does;
 * Robolectric's has none, so test classes load the application lazily and call this first.
 */
fun startApp(): Application {
    Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4e60")
    return RuntimeEnvironment.getApplication()
}

/**
 * Runs the main looper, with real time passing for the app's own timers, until the activity starts
 * another one; returns that intent, or null after timeoutMs.
 */
fun awaitStarted(activity: Activity, timeoutMs: Long = 3000): Intent? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(activity).nextStartedActivity?.let { return it }
        Thread.sleep(20)
    }
    return null
}
