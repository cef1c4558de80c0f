package com.pelsavio.qrscan.utils

import android.content.Context
import com.pelsavio.android.base.util.Log
import com.pelsavio.qrscan.R

/**
 * IKB URL builder.
 */
object UrlBuilder {
    private val serviceLabel = "SERVICE"
    private val fullType = "Full"
    private val gdprFunId = "GDPR"
    private val tmmsProductCode = "TMMS25"
    private val qrProductCode = "TMQR"
    private val marsCode = "MARS1"
    private val wrsCode = "WRS1"
    private val vpnFunId = "VPN"
    private val vpn1FunId = "VPN1"

    private val eulaFunId = "EULA"
    private val lglDataCollectFunId = "LGLDataCollect"
    private val cesspEulaFunId = "CESSPEULA"

    private val lglPrivFunId = "LGLPriv"
    private val lglPrivPltmFunId = "LGLPrivPltm"
    private val iapHelpFunId = "IAPHELP"

    private val ldpFunId = "LDP"
    private val rootedFunId = "ROOTED"
    private val sesnapFunId = "SESNAP"
    private val wifiCheckerFunId = "WIFICHECKER"

    private val cesspDlFunId = "CESSPDL"

    /**
     * Build a URL targeting the data collection page.
     *
     * @param context android context
     * @return the URL for the page
     */
    fun buildDcnUrl(context: Context): String {

        // Locale.toString gives a form like "fr_CA". normalizeLocale maps it to "FR-FR" when
        // French is enabled, otherwise to "EN-US".
        val locale = context.resources.configuration.locale.toString()

        val localeNormailize = LocaleMapper.normalizeLocale(locale)
        val gdprUrlTemplate = context.getString(R.string.url_ikb)
        // Arguments fill url_ikb by position: target, product code, function ID, locale. Unlike
        // buildDetailUrl, this passes gdprFunId as the target and the QR product code.
        val url = String.format(gdprUrlTemplate, gdprFunId, qrProductCode, lglDataCollectFunId, localeNormailize)
        Log.debug("geneDCNUrl:" + url)
        return url
    }

    fun buildEulaUrl(context: Context): String {
        // Japanese premium users get the CESSP EULA.
        val target = fullType
        // The EULA choice depends on the default locale, while the URL locale comes from the
        // resources configuration. The two can differ.
        val funId = if (AppConfig.isJapanesePremium()) {
            cesspEulaFunId
        } else {
            eulaFunId
        }
        return buildDetailUrl(context, target, funId)
    }

    /**
     * Build a URL targeting the specific detail page.
     * @param context android context
     * @param target given target like 'full'
     * @param funId a generic indicator for different detail data
     * @return the URL for the detail page
     */
    fun buildDetailUrl(context: Context, target: String, funId: String): String {

        val locale = context.resources.configuration.locale.toString()

        val localeNormailize = LocaleMapper.normalizeLocale(locale)

        val url = context.getString(R.string.url_ikb)?.let {
            // The argument order must match the placeholders in url_ikb. The product code here is
            // always tmmsProductCode.
            String.format(it, target, tmmsProductCode, funId, localeNormailize)
        } ?: ""

        Log.debug("more detail formatted url:$url")
        return url
    }

    fun buildPrivacyUrl(context: Context): String {
        return buildDetailUrl(context, fullType, lglPrivFunId)
    }
}
