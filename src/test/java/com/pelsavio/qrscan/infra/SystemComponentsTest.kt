/*
 * Checks two system-facing components. The first is the receiver that keeps the shared config list
 * of user-installed packages in step with package broadcasts. The second is the accessibility
 * service, which announces its connection state over a local broadcast, hands events to child
 * objects it builds from a static list of classes, and shuts its executor on destroy. Private
 * members are reached by reflection, so a renamed field or method fails these tests at run time
 * rather than at compile time.
 */
package com.pelsavio.qrscan.infra

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.util.AppContextHolder
import com.pelsavio.android.base.accessibility.TmA11yChild
import com.pelsavio.android.base.accessibility.TmA11yService
import com.pelsavio.qrscan.startApp
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SystemComponentsTest {

    /**
     * Returns the field declared on exactly cls, made accessible. getDeclaredField does not search
     * superclasses, so the owning class must be passed, as with mInfo on AccessibilityService.
     */
    private fun field(cls: Class<*>, name: String) = cls.getDeclaredField(name).apply { isAccessible = true }

    @Test
    fun packageBroadcastsKeepTheListOfUserPackages() {
        val app = startApp()
        // This is the live list the receiver edits. It is cleared first so that entries left by
        // app start or earlier tests don't count.
        val list = AppContextHolder.getConfigList().apply { clear() }
        // Registers the package with the shadow package manager so the receiver's lookup finds it.
        // flags carries FLAG_SYSTEM for the system-app case.
        fun installed(pkg: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.flags = flags }
        })
        // Sent through the app's context, to the receiver the app registers as it starts.
        fun send(action: String, pkg: String, replacing: Boolean = false) {
            app.sendBroadcast(Intent(action, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing))
            // Idling the main looper delivers the broadcast before the next step reads the list.
            shadowOf(Looper.getMainLooper()).idle()
        }
        installed("com.sys", ApplicationInfo.FLAG_SYSTEM)
        // Traced result: com.a arrives twice but is listed once, and com.sys is left out because
        // it was installed with FLAG_SYSTEM. That leaves a, b, c in arrival order.
        listOf("com.a", "com.a", "com.sys", "com.b", "com.c").forEach { send(Intent.ACTION_PACKAGE_ADDED, it) }
        assertEquals(listOf("com.a", "com.b", "com.c"), list)
        // A removal with EXTRA_REPLACING set must leave com.a in the list.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.a", replacing = true) // an update
        installed("com.b")
        // com.b was installed just above, so its removal broadcast must leave it listed. Only
        // com.c drops out, leaving [a, b].
        send(Intent.ACTION_PACKAGE_REMOVED, "com.b") // still installed
        send(Intent.ACTION_PACKAGE_REMOVED, "com.c")
        assertEquals(listOf("com.a", "com.b"), list)
    }

    /** A part of the accessibility service, as the service creates it from its child classes. */
    class RecordingChild(service: AccessibilityService, info: AccessibilityServiceInfo) : TmA11yChild {
        /**
         * Records the package name of each event it is given, so the test can see which events
         * reached the child and in what order.
         */
        override fun onAccessibilityEvent(event: AccessibilityEvent) { seen.add(event.packageName.toString()) }
        override fun onDestroy() { seen.add("destroy") }
        /**
         * Kept in the companion because the service, not the test, creates the instance. The test
         * clears it before use.
         */
        companion object { val seen = ArrayList<String>() }
    }

    @Test
    fun accessibilityServiceBroadcastsItsStatusPassesEventsToItsChildrenAndStops() {
        val app = startApp()
        @Suppress("UNCHECKED_CAST")
        val childClasses = field(TmA11yService::class.java, "childClasses").get(null) as MutableList<Any>
        childClasses.add(RecordingChild::class.java)
        RecordingChild.seen.clear()
        val statuses = ArrayList<Boolean>()
        // Status goes out through LocalBroadcastManager, so only a receiver registered there, not
        // on the context, sees it.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                statuses.add(intent.getBooleanExtra("EXTRA_STATUS", false))
            }
        }, IntentFilter("ACTION_ACCESSIBILITY_STATUS_CHANGED"))
        val controller = Robolectric.buildService(TmA11yService::class.java).create()
        val service = controller.get()
        // onServiceConnected is not public, so it is called reflectively. It is expected to send
        // status true and set mInfo.
        TmA11yService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), statuses)
        assertNotNull(field(AccessibilityService::class.java, "mInfo").get(service))
        // The executor is read before destroy so that its shutdown can still be checked after the
        // field is nulled.
        val executor = field(TmA11yService::class.java, "executor").get(service) as ExecutorService
        // Clearing the class list after connection shows that the child already built keeps
        // getting events. It also leaves the static list empty for other tests.
        childClasses.clear()
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { packageName = "com.a" })
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED)) // no package: ignored

        // Destroy is expected to send status false, shut down and null the executor, and call the
        // child's onDestroy after its event.
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true, false), statuses)
        assertTrue(executor.isShutdown)
        assertNull(field(TmA11yService::class.java, "executor").get(service))
        // The event without a package added nothing, so only com.a comes before destroy.
        assertEquals(listOf("com.a", "destroy"), RecordingChild.seen)
    }
}
