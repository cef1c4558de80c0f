/*
 * Finds installed apps whose package names appear in a fixed list of known browsers and exposes
 * them as an RxJava 1 Single, with helpers to look up an app's icon and label.
 * createBrowsersObservable wraps queryBrowsers, which asks the package manager for every installed
 * application and keeps those in the supported list. It wraps each match in ApplicationInfoWrapper
 * and emits the list once. Nothing runs until the Single is subscribed.
 */
package com.pelsavio.qrscan.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import barcode.parse.ApplicationInfoWrapper
import rx.Single
import rx.SingleSubscriber
import rx.schedulers.Schedulers
import schedulers.SchedulerHolder
import app.util.PackageInfos

object BrowsersUtils {
    /**
     * The array is built on first use and reused after that. Lookups are linear scans of it, and
     * its order does not affect the result list, which follows the package manager's order.
     */
    private val supported: Array<String> by lazy {
        arrayOf("com.android.chrome",
                // Chrome (Beta, Dev, Canary)
                "com.chrome.beta",
                "com.chrome.dev",
                "com.chrome.canary",
                // Samsung Internet
                "com.sec.android.app.sbrowser",
                "com.sec.android.app.sbrowser.beta",
                // Mozilla Firefox
                "org.mozilla.firefox",
                "org.mozilla.focus",
                "org.mozilla.firefox_beta",
                "org.mozilla.fenix",
                // Brave
                "com.brave.browser",
                "com.brave.browser_beta",
                "com.brave.browser_nightly",
                // Opera
                "com.opera.browser",
                "com.opera.browser.beta",
                "com.opera.mini.native",
                "com.opera.mini.native.beta",
                "com.opera.gx",
                // Microsoft Edge
                "com.microsoft.emmx",
                "com.microsoft.emmx.dev",
                "com.microsoft.emmx.beta",
                "com.microsoft.emmx.canary",
                // Microsoft Bing & News
                "com.microsoft.bing",
                "com.microsoft.amp.apps.bingnews",
                // DuckDuckGo
                "com.duckduckgo.mobile.android",
                // Tor
                "org.torproject.torbrowser",
                "org.torproject.torbrowser_alpha",
                // Adblock Plus
                "org.adblockplus.browser",
                // XBrowser, UC Browser
                "com.xbrowser.play",
                "com.UCMobile.intl",
                // Aloha, Mi Browser, Mi Browser Lite
                "com.aloha.browser",
                "com.mi.globalbrowser",
                "com.mi.globalbrowser.mini",
                // Kiwi Browser
                "com.kiwibrowser.browser",
                // Vivaldi
                "com.vivaldi.browser",
                // Yandex Browser (Release, Lite, Beta, Alpha)
                "com.yandex.browser",
                "com.yandex.browser.lite",
                "com.yandex.browser.beta",
                "com.yandex.browser.alpha")
    }

    /**
     * filterNotTo removes the apps that match the predicate. With excludeSystem false nothing is
     * removed; with true, any app carrying FLAG_SYSTEM is dropped.
     */
    private fun getInstalledApps(context: Context, excludeSystem: Boolean): ArrayList<ApplicationInfo> {
        return context.packageManager.getInstalledApplications(0)
                .filterNotTo(arrayListOf(), { (excludeSystem) && (it.flags and ApplicationInfo.FLAG_SYSTEM != 0) })
    }

    private fun queryBrowsers(context: Context, emitter: SingleSubscriber<in ArrayList<ApplicationInfoWrapper>>) {
        // System apps are kept, so a browser installed as a system app still matches.
        val list = getInstalledApps(context, false)

        val savedApps = arrayListOf<ApplicationInfoWrapper>()
        for (item in list) {
            if ((item.packageName in getSupportedPackages())) {
                savedApps.add(ApplicationInfoWrapper(false, item))
            }
        }

        // When no supported browser is installed, an empty list is still emitted as a success.
        emitter.onSuccess(savedApps)
    }

    private fun getSupportedPackages() = supported


    /**
     * Utility method to get application icon
     */
    fun getAppIcon(packageName: String): Drawable? {
        // Returns null if the package is not installed, after printing the stack trace; other
        // exceptions are not caught here.
        val pm = PackageInfos.getPackageManager()
        try {
            val appInfo = pm.getApplicationInfo(packageName, 0)
            return pm.getApplicationIcon(appInfo)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Utility method to get application label
     */

    fun getAppLabel(context: Context, app: ApplicationInfoWrapper): String? {
        // Any failure, including a null appInfo hitting the !! operator, is caught and turned into
        // a null label.
        return try {
            context.packageManager.getApplicationLabel(app.appInfo!!).toString()
        } catch (t: Throwable) {
            t.printStackTrace()
            null
        }

    }

    fun createBrowsersObservable(context: Context): Single<ArrayList<ApplicationInfoWrapper>> {
        // The query runs on the IO scheduler at subscription time, and its result is delivered on
        // the scheduler supplied by SchedulerHolder.
        return Single.create<ArrayList<ApplicationInfoWrapper>> { emitter -> queryBrowsers(context, emitter) }
                .subscribeOn(Schedulers.io())
                .observeOn(SchedulerHolder.getScheduler())
    }
}
