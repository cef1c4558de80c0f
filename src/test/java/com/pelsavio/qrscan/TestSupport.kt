/*
 * Shared helpers for the Robolectric tests. startApp prepares a fresh application for each test
 * class that calls it. awaitValue advances the main looper in small steps, with real time passing,
 * until a value appears, and awaitStarted uses it to catch the next started activity.
 */
package com.pelsavio.qrscan

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.room.RoomDatabase
import app.urlfilter.UrlChecker
import app.util.PackageInfos
import com.pelsavio.tmmssuite.wtp.database.WtpDataBase
import com.pelsavio.tmmssuite.wtp.database.WtpRepository
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app (TmmsApp.onCreate) on a device that has an Android ID, as every device does;
 * Robolectric's has none, so test classes load the application lazily and call this first. The
 * app's process-wide singletons would outlive a test's app, so each start begins without them.
 */
fun startApp(): Application {
    // Each listed static field is cleared by reflection. A field that holds a Room database is
    // closed first, so an open database is not carried into the next test's app.
    listOf(PackageInfos::class.java to "packageManager", UrlChecker::class.java to "instance",
        WtpRepository::class.java to "instance", WtpRepository::class.java to "appContext",
        WtpDataBase::class.java to "instance", WtpDataBase::class.java to "appContext")
        .forEach { (c, name) -> c.getDeclaredField(name).apply { isAccessible = true }.run { (get(null) as? RoomDatabase)?.close(); set(null, null) } }
    // The fixed value lets tests work out expected values from it, as AppStartupTest does for the
    // user id.
    Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, "5f2b9c1e7a3d4e60")
    // With the application loaded lazily, this call creates it and runs onCreate, after the
    // settings above are in place.
    return RuntimeEnvironment.getApplication()
}

/**
 * Runs the main looper, with real time passing for the app's own threads and timers, until get
 * gives a value; returns it, or null after timeoutMs.
 */
fun <T : Any> awaitValue(timeoutMs: Long = 3000, get: () -> T?): T? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        // Idling for 10 ms advances the looper clock and runs the tasks that are due. The real
        // sleep below lets background threads make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        get()?.let { return it }
        Thread.sleep(20)
    }
    return null
}

/** Waits as awaitValue does until the activity starts another one; returns that intent. */
fun awaitStarted(activity: Activity, timeoutMs: Long = 3000): Intent? =
    awaitValue(timeoutMs) { shadowOf(activity).nextStartedActivity }
