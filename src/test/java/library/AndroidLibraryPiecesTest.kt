/*
 * Checks assorted Android-bound helpers under Robolectric, one per test: hashing and the device
 * ID, a per-thread random source, theme overlay contexts, view-tree saved state, a self-removing
 * lifecycle observer, the RxJava main-thread scheduler, display scaling, the FraudBuster Room
 * database and WtpRepository's threading. Each test starts the app itself, and those that change
 * cached static state through reflection or plugins reset it in finally so later tests are
 * unaffected.
 */
package library

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.room.Room
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import app.theme.ThemeOverlayWrapper
import app.urlfilter.BlockResult
import app.util.DeviceIdUtil
import app.util.Hashes
import com.pelsavio.android.base.bus.TmBusLifecycleObserver
import com.pelsavio.qrscan.DisplayScaler
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.startApp
import com.pelsavio.tmmssuite.wtp.database.CacheEntry
import com.pelsavio.tmmssuite.wtp.database.FraudBusterDataBase
import com.pelsavio.tmmssuite.wtp.database.WtpDao
import com.pelsavio.tmmssuite.wtp.database.WtpRepository
import java.security.MessageDigest
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import platform.SdkAwareRandom
import random.ThreadLocalPlatformRandom
import rx.android.plugins.RxAndroidPlugins
import rx.android.plugins.RxAndroidSchedulersHook
import rx.schedulers.Schedulers
import schedulers.SchedulerHolder
import ui.savedstate.setViewTreeSavedStateRegistryOwner

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AndroidLibraryPiecesTest {

    private fun sha1(s: String) = MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun hashesAndDeviceIdReplaceAMissingOrKnownBadAndroidId() {
        val app = startApp()
        // The standard MD5 of "abc" in lowercase hex; toHex prints bytes unsigned and zero-padded,
        // 10 as 0a and -1 as ff.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashes.hashString("abc", "MD5"))
        assertEquals("0aff", Hashes.toHex(byteArrayOf(10, -1)))
        // An unknown or empty algorithm name gives null rather than an exception.
        assertNull(Hashes.hashString("abc", "NO-SUCH"))
        assertNull(Hashes.hashString("abc", ""))
        // With the ANDROID_ID the app starts with, the ID is that value's SHA-1 in lowercase hex.
        assertEquals(sha1("5f2b9c1e7a3d4e60"), DeviceIdUtil.getDeviceId(app))
        for (bad in listOf("9774D56D682E549C", "")) {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, bad)
            val id = DeviceIdUtil.getDeviceId(app)
            // For the listed known-bad value and for an empty one the ID is still 40 hex digits
            // but not their hash, so it comes from elsewhere.
            assertTrue(id, id.matches(Regex("[0-9a-f]{40}")) && id != sha1(bad))
        }
    }

    @Test
    fun randomKeepsOneGeneratorPerThread() {
        startApp()
        val r = ThreadLocalPlatformRandom()
        // The delegate is fixed per thread: the same object here twice, a different one read on a
        // worker thread.
        assertSame(r.delegate, r.delegate)
        var other: java.util.Random? = null
        thread { other = r.delegate }.join()
        assertNotSame(r.delegate, other)
        // nextBits(n) stays inside n bits, 0 to 2^n - 1, so 0 to 7 for n of 3, checked 100 times
        // for each n up to 31; n of 0 gives 0.
        repeat(100) { for (bits in 1..31) assertTrue(r.nextBits(bits).toLong() in 0 until (1L shl bits)) }
        assertEquals(0, r.nextBits(0))
        assertEquals("kotlin.random.jdk8.PlatformThreadLocalRandom", SdkAwareRandom().defaultPlatformRandom().javaClass.name)
    }

    @Test
    fun themedContextAddsTheOverlayOnceWithTheViewThemeOnTop() {
        val app = startApp()
        fun actionBar(c: Context) = c.obtainStyledAttributes(intArrayOf(R.attr.windowActionBar)).run { getBoolean(0, false).also { recycle() } }
        val none = Robolectric.buildAttributeSet().build()
        // No overlay attribute and zero default attribute and style: the context comes back
        // unwrapped.
        assertSame(app, ThemeOverlayWrapper.createThemedContext(app, none, 0, 0))
        val overlay = Robolectric.buildAttributeSet().addAttribute(R.attr.materialThemeOverlay, "@style/AppTheme.NoActionBar").build()
        val themed = ThemeOverlayWrapper.createThemedContext(app, overlay, 0, 0) as ContextThemeWrapper
        assertEquals(R.style.AppTheme_NoActionBar, themed.themeResId)
        assertEquals(false, actionBar(themed))
        // A context already wrapped with that overlay is returned as is, so the overlay is never
        // applied twice.
        assertSame(themed, ThemeOverlayWrapper.createThemedContext(themed, overlay, 0, 0))
        val withViewTheme = Robolectric.buildAttributeSet().addAttribute(R.attr.materialThemeOverlay, "@style/AppTheme.NoActionBar")
            .addAttribute(android.R.attr.theme, "@style/AppTheme").build()
        // android:theme on the view goes on after the overlay, so AppTheme's windowActionBar true
        // wins.
        assertEquals(true, actionBar(ThemeOverlayWrapper.createThemedContext(app, withViewTheme, 0, 0)))
    }

    @Test
    fun savedStateOwnerIsFoundThroughTheViewTree() {
        startApp()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).create().get()
        val parent = FrameLayout(activity)
        val child = View(activity).also { parent.addView(it) }
        // Set on the parent only: the child finds the owner by walking up the view tree, and
        // clearing it on the parent leaves the child with none.
        parent.setViewTreeSavedStateRegistryOwner(activity)
        assertSame(activity, child.findViewTreeSavedStateRegistryOwner())
        parent.setViewTreeSavedStateRegistryOwner(null)
        assertNull(child.findViewTreeSavedStateRegistryOwner())
    }

    @Test
    fun lifecycleObserverRemovesItselfWhenItsOwnerIsDestroyed() {
        startApp()
        val lifecycle = LifecycleRegistry(Robolectric.buildActivity(ComponentActivity::class.java).get())
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
        lifecycle.addObserver(TmBusLifecycleObserver(lifecycle))
        assertEquals(1, lifecycle.observerCount)
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        assertEquals(0, lifecycle.observerCount)
    }

    @Test
    fun mainSchedulerRunsOnTheMainLooperUnlessAHookGivesOne() {
        startApp()
        @Suppress("UNCHECKED_CAST")
        val holder = SchedulerHolder::class.java.getDeclaredField("INSTANCE_REF").apply { isAccessible = true }.get(null) as AtomicReference<Any?>
        holder.set(null)
        val ran = ArrayList<Boolean>()
        val worker = SchedulerHolder.getScheduler().createWorker()
        // Scheduled from another thread, the action waits in the main looper's queue until idle
        // runs it there.
        thread { worker.schedule { ran.add(Looper.myLooper() == Looper.getMainLooper()) } }.join()
        worker.schedule({ ran.add(false) }, 1, TimeUnit.SECONDS)
        assertEquals(0, ran.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), ran)
        worker.unsubscribe()
        // unsubscribe cancelled the 1 s action, so moving the clock 2 s on runs nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
        assertEquals(1, ran.size)

        val hooked = Schedulers.immediate()
        // RxAndroidPlugins takes a schedulers hook only once until reset, so reset comes before
        // registering; the finally clears the hook and the cached scheduler again for later tests.
        RxAndroidPlugins.getInstance().reset()
        RxAndroidPlugins.getInstance().registerSchedulersHook(object : RxAndroidSchedulersHook() {
            override fun getMainThreadScheduler() = hooked
        })
        try {
            holder.set(null)
            assertSame(hooked, SchedulerHolder.getScheduler())
        } finally {
            RxAndroidPlugins.getInstance().reset()
            holder.set(null)
        }
    }

    @Test
    fun displayScalerFitsTheHeightTo731DpAndKeepsTheFontScale() {
        val app = startApp()
        for (f in listOf("baseDensity", "baseScaledDensity")) {
            DisplayScaler::class.java.getDeclaredField(f).apply { isAccessible = true }.setFloat(null, 0f)
        }
        // Set before the activity is built so its configuration carries the 1.5 font scale.
        RuntimeEnvironment.setFontScale(1.5f)
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val m = app.resources.displayMetrics
        // Read before the call, as m is the live metrics object it rewrites. A 1462-pixel-high
        // screen gives scale 2, so density 2, scaledDensity 3 at font 1.5 and densityDpi 320.
        val scale = m.heightPixels / 731f
        val font = m.scaledDensity / m.density
        try {
            DisplayScaler.applyScreenScale(activity, app)
            for (d in listOf(m, activity.resources.displayMetrics)) {
                assertEquals(listOf(scale, font * scale, (160 * scale).toInt().toFloat()), listOf(d.density, d.scaledDensity, d.densityDpi.toFloat()))
            }
            assertEquals(1.5f, font, 0.01f)
        } finally {
            DisplayScaler::class.java.getDeclaredField("baseDensity").apply { isAccessible = true }.setFloat(null, 0f)
        }
    }

    @Test
    fun fraudBusterDatabaseOpensWithItsTableAndReopensValid() {
        val app = startApp()
        // From no file, the first pass creates the database and the second reopens it; a count of
        // 2 shows Room accepted the existing file and kept its row.
        app.deleteDatabase("fb_test.db")
        for (rows in 1..2) {
            val db = Room.databaseBuilder(app, FraudBusterDataBase::class.java, "fb_test.db").allowMainThreadQueries().build()
            val sql = db.openHelper.writableDatabase
            sql.execSQL("INSERT INTO smsFma_v2 (smsSha1, batchId, senderId, fmaRes, source, expireDate, alreadyExposed, date, isDetectedBefore)" +
                    " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>("h", 1, "s", "r", "sms", 0, 0, 0, 0))
            sql.query("SELECT COUNT(*) FROM smsFma_v2").use { it.moveToFirst(); assertEquals(rows, it.getInt(0)) }
            db.close()
        }
    }

    @Test
    fun wtpRepositoryWritesFromTheMainThreadOnItsExecutor() {
        startApp()
        val done = ArrayList<String>()
        val dao = object : WtpDao {
            override fun insert(entry: CacheEntry) { done.add("insert ${entry.url} ${entry.type}") }
            override fun getAll(): MutableList<Any?> = ArrayList()
            override fun getByType(type: Int): MutableList<Any?> = ArrayList()
            override fun deleteByUrl(url: String) { done.add("delete $url") }
        }
        val queued = ArrayList<Runnable>()
        val repo = WtpRepository(dao, Executor { queued.add(it) })
        repo.addEntryFromRecord("http://a", BlockResult().apply { blockType = 2 })
        repo.removeByUrl("http://a")
        // Called on the main thread, both writes went to the executor and none has run yet.
        assertEquals(0, done.size)
        queued.forEach { it.run() }
        // Queued writes run in submission order; the insert carries blockType 2 as the entry's
        // type.
        assertEquals(listOf("insert http://a 2", "delete http://a"), done)
        thread { repo.removeByUrl("http://b") }.join()
        // Off the main thread the write runs directly: it is done and the queue still holds only
        // the first two.
        assertEquals("delete http://b", done.last())
        assertEquals(2, queued.size)
    }
}
