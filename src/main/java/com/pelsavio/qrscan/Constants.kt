/*
 * Constants shared by screens and analytics code. The const vals are inlined into each caller at
 * compile time, so changing one takes effect only where callers are rebuilt. The @JvmStatic
 * functions return their strings at run time and appear to Java as static methods of Constants.
 */
package com.pelsavio.qrscan

/**
 * Names the app shares between screens: analytics events, params and sources, the store it is
 * published on, region codes and the URL statuses kept in history.
 */
object Constants {
    // analytics params set at start-up
    const val STORE = "store"
    const val PROMO = "promo"
    const val DIRECT_OPEN = "direct_open"

    // analytics events and their keys
    const val scanEvent = "scan"
    const val scanTypeKey = "scan_type"
    const val scanSourceKey = "scan_source"
    const val urlCheckEvent = "url_check"
    const val urlStatusKey = "url_status"
    const val promoteEventName = "promote"
    const val tmmsEventName = "promote_mobile_security"
    const val tmcEventName = "promote_link_check"
    const val sourceKey = "source"
    /**
     * Same string as sourceKey, so both names set one analytics parameter.
     */
    const val tmcSourceKey = "source"
    const val regionKey = "region"

    // URL statuses: saved to history as they are, and shown there when they hold a marker
    const val safeMarker = "Safe"
    const val unsafeMarker = "Dangerous"
    /**
     * Normal and blocked statuses are the marker strings themselves, so renaming a marker also
     * changes what gets saved; Unverified equals neither marker.
     */
    const val urlStatusNormal = safeMarker
    const val urlStatusBlocked = unsafeMarker
    const val urlStatusUnverified = "Unverified"

    // regions of the promoted product's store pages
    const val regionGlobal = "global"
    const val regionApac = "apac"
    const val regionJp = "jp"

    /** The store this build is published on; getMarketUrlPrefix reads it. */
    const val storeName = "google_play"

    @JvmStatic fun storeChannel() = "gp"
    @JvmStatic fun storeType() = "in_app_review"

    @JvmStatic fun copyEvent() = "copy"
    @JvmStatic fun shareEvent() = "share"
    @JvmStatic fun smsEvent() = "send_sms"
    /**
     * Same value as DIRECT_OPEN above.
     */
    @JvmStatic fun directOpenEventKey() = "direct_open"

    // promotion sources
    @JvmStatic fun getMainPromoteSource() = "main_page"
    @JvmStatic fun mainBannerPromoteSource() = "main_page_banner"
    @JvmStatic fun settingsPromoteSource() = "settings_page"
    @JvmStatic fun safeUrlPromote() = "safe_url"
    @JvmStatic fun dangerousUrlPromote() = "dangerous_url"
    @JvmStatic fun unknownUrlPromote() = "unverified_url"
}
