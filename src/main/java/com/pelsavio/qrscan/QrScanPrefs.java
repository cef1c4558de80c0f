/*
 * Stores app flags and values in two MMKV stores and decides when to show promotions.
 * shouldShowResultAdPromote counts each scan after the first in the ad_promote store.
 * tryShowMainAdPromote reads that count, and when it shows a promotion it resets the count and
 * stamps the main timer. The result timer moves only through updateResultPromoteTime, so a caller
 * that shows the result promotion should call it afterwards. Both checks stop early while
 * PromotionHelper reports the promoted app as installed.
 */
package com.pelsavio.qrscan;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.tencent.mmkv.MMKV;
import com.pelsavio.qrscan.utils.CommonUtils;
import com.pelsavio.qrscan.utils.PromotionHelper;

public abstract class QrScanPrefs {
    /**
     * Promotion counters and timestamps live in this store, apart from the settings store below.
     */
    private static final MMKV adPromotePrefs = MMKV.mmkvWithID("ad_promote");
    private static final MMKV settingPrefs = MMKV.mmkvWithID("qr_scan_setting");

    public static void updateResultPromoteTime() {
        adPromotePrefs.encode("ad_promote_in_result_timer", System.currentTimeMillis());
    }

    public static boolean isEulaAccepted() {
        return settingPrefs.decodeBool("eula_accepted", false);
    }

    public static void acceptEula() {
        settingPrefs.encode("eula_accepted", true);
    }

    public static String getImeiValue() {
        return settingPrefs.decodeString("key_imei_value", "");
    }

    public static long getLastUpdateNoticeTime() {
        return settingPrefs.decodeLong("last_update_notice_time", 0L);
    }

    public static String getTcCustomId() {
        return settingPrefs.decodeString("key_tc_custom_id", "");
    }

    public static void setImeiValue(String value) {
        settingPrefs.encode("key_imei_value", value);
    }

    public static void setLastUpdateNoticeTime(long time) {
        settingPrefs.encode("last_update_notice_time", time);
    }

    public static void setTcCustomId(String customId) {
        settingPrefs.encode("key_tc_custom_id", customId);
    }

    /**
     * Returns true only when the main-screen promotion was shown. That needs a scan after the
     * first, at least 3 counted scans and the remote-config interval elapsed. It also returns
     * false whenever PromotionHelper.isPromotedAppInstalled() is true.
     */
    public static boolean tryShowMainAdPromote(Context context) {
        if (PromotionHelper.isPromotedAppInstalled()) {
            return false;
        }
        MMKV mmkv = adPromotePrefs;
        // This flag defaults to true until shouldShowResultAdPromote has handled a first scan, so
        // no main promotion is shown before then.
        if (mmkv.decodeBool("first_scan", true)) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (mmkv.decodeInt("ad_promote_scan_time_count", 0) >= 3) {
            long timer = mmkv.decodeLong("ad_promote_in_main_timer", 0L);
            long interval = FirebaseRemoteConfig.getInstance().getLong("qr_scan_promote_tmms_interval_main");
            // Example: with a count of 3, a main timer of 0 and an interval of 86400000 ms, any
            // current time beyond that interval passes; the count drops to 0 and the timer becomes
            // now.
            if (now - timer >= interval) {
                mmkv.encode("ad_promote_scan_time_count", 0);
                mmkv.encode("ad_promote_in_main_timer", now);
                CommonUtils.INSTANCE.sendPromoteEvent(context, Constants.getMainPromoteSource());
                return true;
            }
            return false;
        }
        return false;
    }

    public static boolean shouldShowResultAdPromote() {
        if (PromotionHelper.isPromotedAppInstalled()) {
            return false;
        }
        MMKV mmkv = adPromotePrefs;
        // The first call only clears the flag and resets the counter and both timers. The
        // recursive call, made only for the TMC promote type, then takes the counting path below
        // because the flag is now false.
        if (mmkv.decodeBool("first_scan", true)) {
            mmkv.encode("first_scan", false);
            mmkv.encode("ad_promote_scan_time_count", 0);
            mmkv.encode("ad_promote_in_result_timer", 0L);
            mmkv.encode("ad_promote_in_main_timer", 0L);
            return PromotionHelper.isTmcPromoteType() ? shouldShowResultAdPromote() : false;
        }
        long now = System.currentTimeMillis();
        mmkv.encode("ad_promote_scan_time_count", mmkv.decodeInt("ad_promote_scan_time_count") + 1);
        long timer = mmkv.decodeLong("ad_promote_in_result_timer", 0L);
        long interval = FirebaseRemoteConfig.getInstance().getLong("qr_scan_promote_tmms_interval_result");
        // This check needs strictly more than the interval, while the main check also accepts an
        // exactly equal gap.
        return now - timer > interval;
    }
}
