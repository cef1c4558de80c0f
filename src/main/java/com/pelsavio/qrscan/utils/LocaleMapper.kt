package com.pelsavio.qrscan.utils

import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.TmmsApp

/**
 * Convert the locale to be used for building URLs.
 */
object LocaleMapper {
    /**
     * Keys and values are upper case with a hyphen, for example "EN-GB". normalizeLocale rewrites
     * its input into this form before the lookup.
     */
    private val localeAliasMap = HashMap<String, String>()
    private val regionAll = "ALL"
    private val regionApac = "APAC"
    private val regionEmea = "EMEA"
    private val regionNabu = "NABU"
    private val regionJp = "JP"
    private val regionCessp = "CESSP"

    init {
        // English entries are added whatever language_set says, and every English region maps to
        // EN-US.
        localeAliasMap["EN-AU"] = "EN-US"
        localeAliasMap["EN-BZ"] = "EN-US"
        localeAliasMap["EN-CA"] = "EN-US"
        localeAliasMap["EN-CB"] = "EN-US"
        localeAliasMap["EN-IE"] = "EN-US"
        localeAliasMap["EN-JM"] = "EN-US"
        localeAliasMap["EN-NZ"] = "EN-US"
        localeAliasMap["EN-PH"] = "EN-US"
        localeAliasMap["EN-ZA"] = "EN-US"
        localeAliasMap["EN-TT"] = "EN-US"
        localeAliasMap["EN-GB"] = "EN-US"
        localeAliasMap["EN-US"] = "EN-US"
        localeAliasMap["EN-ZW"] = "EN-US"
        // Runs once, on first use of LocaleMapper. language_set is read only here and decides
        // which non-English entries exist. Comparisons ignore case. A value matching none of the
        // regions leaves only English, so every other locale gets EN-US.
        val languageSet = TmmsApp.getAppContext().getString(R.string.language_set)
        if (languageSet.equals(regionAll, true) || languageSet.equals(regionJp, true) || languageSet.equals(regionCessp, true)) {
            localeAliasMap["JA-JP"] = "JA-JP"
        }


        if (languageSet.equals(regionAll, true) || languageSet.equals(regionNabu, true) || languageSet.equals(regionEmea, true) || languageSet.equals(regionCessp, true)) {
            // fr FR -> fr FR
            localeAliasMap["FR-FR"] = "FR-FR"
            // French and Spanish regions, including FR-CA and ES-US, all collapse to FR-FR and
            // ES-ES.
            localeAliasMap["FR-BE"] = "FR-FR"
            localeAliasMap["FR-LU"] = "FR-FR"
            localeAliasMap["FR-CH"] = "FR-FR"
            localeAliasMap["FR-MC"] = "FR-FR"
            localeAliasMap["FR-CA"] = "FR-FR"
            // spa ES -> spa ES
            localeAliasMap["ES-US"] = "ES-ES"
            localeAliasMap["ES-ES"] = "ES-ES"
            localeAliasMap["ES-AR"] = "ES-ES"
            localeAliasMap["ES-BO"] = "ES-ES"
            localeAliasMap["ES-CL"] = "ES-ES"
            localeAliasMap["ES-CO"] = "ES-ES"
            localeAliasMap["ES-CR"] = "ES-ES"
            localeAliasMap["ES-DO"] = "ES-ES"
            localeAliasMap["ES-EC"] = "ES-ES"
            localeAliasMap["ES-GT"] = "ES-ES"
            localeAliasMap["ES-HN"] = "ES-ES"
            localeAliasMap["ES-MX"] = "ES-ES"
            localeAliasMap["ES-NI"] = "ES-ES"
            localeAliasMap["ES-PA"] = "ES-ES"
            localeAliasMap["ES-PE"] = "ES-ES"
            localeAliasMap["ES-PR"] = "ES-ES"
            localeAliasMap["ES-PY"] = "ES-ES"
            localeAliasMap["ES-SV"] = "ES-ES"
            localeAliasMap["ES-UY"] = "ES-ES"
            localeAliasMap["ES-VE"] = "ES-ES"
        }

        if (languageSet.equals(regionAll, true) || languageSet.equals(regionEmea, true) || languageSet.equals(regionCessp, true)) {
            // de DE -> de DE, de AT/LI/LU/CH -> de DE
            localeAliasMap["DE-DE"] = "DE-DE"
            localeAliasMap["DE-AT"] = "DE-DE"
            localeAliasMap["DE-LI"] = "DE-DE"
            localeAliasMap["DE-LU"] = "DE-DE"
            localeAliasMap["DE-CH"] = "DE-DE"
            // it IT -> it IT
            localeAliasMap["IT-IT"] = "IT-IT"
            localeAliasMap["IT-CH"] = "IT-IT"
            // nl NL -> nl NL, nl BE -> nl NL
            localeAliasMap["NL-NL"] = "NL-NL"
            localeAliasMap["NL-BE"] = "NL-NL"
            // pt BR -> pt BR, pt PT -> pt BR
            localeAliasMap["PT-PT"] = "PT-BR"
            localeAliasMap["PT-BR"] = "PT-BR"
            // Turkish => tr TR
            localeAliasMap["TR-TR"] = "TR-TR"
        }

        if (languageSet.equals(regionAll, true) || languageSet.equals(regionEmea, true)) {
            // Russian => ru RU
            localeAliasMap["RU-RU"] = "RU-RU"
            localeAliasMap["RU-MO"] = "RU-RU"
        }

        if (languageSet.equals(regionAll, true) || languageSet.equals(regionApac, true)) {
            // zh CN -> zh CN, zh SG -> zh CN
            localeAliasMap["ZH-CN"] = "ZH-CN"
            localeAliasMap["ZH-SG"] = "ZH-CN"
            // zh HK/MO -> zh TW, zh TW -> zh TW
            localeAliasMap["ZH-HK"] = "ZH-TW"
            localeAliasMap["ZH-MO"] = "ZH-TW"
            localeAliasMap["ZH-TW"] = "ZH-TW"
            // ko KR -> ko KR
            localeAliasMap["KO-KR"] = "KO-KR"
        }

        if (languageSet.equals(regionAll, true) || languageSet.equals(regionApac, true) || languageSet.equals(regionCessp, true)) {
            // Vietnamese => vi VN
            localeAliasMap["VI-VN"] = "VI-VN"
            // zh HK/MO -> zh TW, zh TW -> zh TW
            localeAliasMap["ZH-HK"] = "ZH-TW"
            localeAliasMap["ZH-MO"] = "ZH-TW"
            localeAliasMap["ZH-TW"] = "ZH-TW"

        }

        if (languageSet.equals(regionCessp, true)) {
            // No extra mapping for CESSP.
        }
    }

    /**
     * Normalize the locale and convert to the one supported by the URL.
     * The URL only supports a subset of locales such as EN-US, ZH-CN, ZH-TW etc.
     * @param srcOri the original locale
     * @return normalized locale (default to EN-US; always JA-JP for the matching license type)
     */
    fun normalizeLocale(srcOri: String): String {
        val src = CommonUtils.stripLocaleSuffix(srcOri)
        // Locale.toString form such as "en_GB" becomes "EN-GB" here.
        var result = localeAliasMap[src.uppercase().replace("_", "-")]

        // When the license type equals LogConfig.instance.levelDebug, the result is forced to
        // JA-JP whatever the locale.
        if (AppConfig.currentLicenseType == LogConfig.instance.levelDebug) {
            result = "JA-JP"
        }

        // Locales with no entry fall back to EN-US, including those excluded by language_set.
        return result ?: "EN-US"
    }
}
