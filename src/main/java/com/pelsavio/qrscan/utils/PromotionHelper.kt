/*
 * Chooses between two promoted apps for every piece of promotion UI by reading the remote-config
 * string "qr_scan_promote_type" on each call. The exact value "TMC" selects one branch; any other
 * value, including an empty default, selects the other, so the methods agree only as long as the
 * config does not change between calls. Text and icons come from resources, while install checks
 * and store launches are delegated to CommonUtils, whose isPromoHidden in turn calls back into
 * isPromotedAppInstalled.
 */
package com.pelsavio.qrscan.utils

import android.content.Context
import androidx.annotation.DrawableRes
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.pelsavio.qrscan.R

object PromotionHelper {

    /**
     * Maps the promote type to the matching install check. The "TMC" branch also counts as
     * installed when isTmmsInstalled is true, through isFraudBusterInstalled.
     */
    @JvmStatic
    fun isPromotedAppInstalled(): Boolean {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> CommonUtils.isFraudBusterInstalled
            else -> CommonUtils.isTmmsInstalled
        }
    }

    /**
     * Uses the same exact, case-sensitive comparison as the other methods, so "tmc" falls into the
     * non-TMC branch.
     */
    @JvmStatic
    fun isTmcPromoteType(): Boolean {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return promoteType == "TMC"
    }

    fun getPromoteText(context: Context): String {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> context.getString(R.string.main_page_promote_tmc)
            else -> context.getString(R.string.main_page_promote_tmms)
        }
    }

    /**
     * Returns a mipmap resource id for the icon; the annotation lets lint check that the id is
     * used where a drawable resource is expected.
     */
    @DrawableRes
    fun getPromoteIconRes(): Int {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> R.mipmap.icon_tmc
            else -> R.mipmap.ic_tmms
        }
    }

    fun getDangerousUriMessage(context: Context): String {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> context.getString(R.string.dangerous_uri_message_promote_tmc)
            else -> context.getString(R.string.dangerous_uri_message_promote_tmms)
        }
    }

    fun getSafeUriTitle(context: Context): String {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> context.getString(R.string.safe_uri_promote_tmc_title)
            else -> context.getString(R.string.safe_uri_promote_tmms_title)
        }
    }

    fun getUnverifiedUriContent(context: Context): String {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> context.getString(R.string.unverified_uri_promote_tmc_content)
            else -> context.getString(R.string.unverified_uri_promote_tmms_content)
        }
    }

    fun getUnverifiedUriTitle(context: Context): String {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> context.getString(R.string.unverified_uri_promote_tmc_title)
            else -> context.getString(R.string.unverified_uri_promote_tmms_title)
        }
    }

    fun getSettingsPromoteContent(context: Context): String {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> context.getString(R.string.tmc_ad_text)
            else -> context.getString(R.string.settings_page_promote_tmms_content)
        }
    }

    fun getPromoteName(context: Context): String {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        return when (promoteType) {
            "TMC" -> context.getString(R.string.trend_micro_check)
            else -> context.getString(R.string.mobile_security)
        }
    }

    /**
     * Delegates to the matching store opener, which launches the store and then logs analytics and
     * sends the click log; the source string is passed through unchanged.
     */
    fun openPromoteStore(context: Context, source: String) {
        val promoteType = FirebaseRemoteConfig.getInstance().getString("qr_scan_promote_type")
        when (promoteType) {
            "TMC" -> CommonUtils.openTmcStore(context, source)
            else -> CommonUtils.openTmmsStore(context, source)
        }
    }
}
