/*
 * Runs the app from its launcher intent under Robolectric and follows the chain of started
 * activities, up to five screens, saving a PNG of each. A local rating server runs for the whole
 * walk. startApp resets the singletons and sets the Android ID before the application is created.
 */
package com.pelsavio.qrscan

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ratingserver.RatingServer
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): Robolectric hosts the app the way Android starts it. The Application's
 * onCreate runs, then the manifest's launcher activity; each activity that one starts is followed.
 * Each activity reached is printed and its screen saved as target/start/<n>-<name>.png.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // The returned server supplies the port for the log line and is stopped after the walk.
        val ratings = RatingServer.start(RatingServer.DEFAULT_PORT, RatingServer.DEFAULT_RATINGS)
        println("Rating stand-in on 127.0.0.1:${ratings.port}")
        val app = startApp()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val out = File("target/start").apply { mkdirs() }
        var step = 1
        // The walk ends when an activity starts nothing within awaitStarted's timeout, or after
        // five screens.
        while (intent != null && step <= 5) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // setup() takes the activity through create, start, resume and visible, so the decor
            // view is attached and can be drawn.
            val activity = Robolectric.buildActivity(cls, intent).setup().get()
            println("Started activity: ${cls.name}")
            // Waiting before the save lets the screenshot show the screen after its startup work
            // has run on the main looper.
            val next = awaitStarted(activity)
            save(activity, File(out, "$step-${cls.simpleName}.png"))
            intent = next
            step++
        }
        ratings.stop()
    }

    private fun save(activity: Activity, file: File) {
        val view = activity.window.decorView
        // createBitmap rejects a zero width or height, which an unmeasured view would give, so
        // each side is at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality argument has no effect here.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved ${file.path}")
    }
}
