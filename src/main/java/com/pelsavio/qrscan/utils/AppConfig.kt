/*
 * Holds mutable app-wide settings and license constants. The premium checks compare
 * currentLicenseType against the private type values, and isJapanesePremium additionally requires
 * the default locale's language to be Japanese.
 */
package com.pelsavio.qrscan.utils

import java.util.Locale

object AppConfig {
    var currentLicenseType = 2
    public var packageName = "com.pelsavio.qrscan"
    var scanProviderAuthority = "com.pelsavio.tmmssuite.provider.scan"
    var updateProviderAuthority = "com.pelsavio.tmmssuite.provider.update"
    private val typeBasic = 1
    private val typeStandard = 2
    private val typeLite = 1
    private val typeFull = 2
    private val typePremium = 3
    private val typeEnterprise = 4
    private val activateTypeAc = "AC"
    private val activateTypeGk = "GK"
    private val keyLinkedAccount = "linked_account"
    private val keyInputAk = "input_ak"
    private val keyActivateCodeType = "ActivateCodeType"
    private val keyIsOverSeat = "isOverSeat"
    private var planType = 1

    /**
     * True for the values 2, 3 or 4, so the default currentLicenseType of 2 counts as premium.
     */
    fun isPremiumPlan(): Boolean {
        return currentLicenseType == typeFull || currentLicenseType == typePremium || currentLicenseType == typeEnterprise
    }

    fun isJapanesePremium(): Boolean {
        val isJa = Locale.getDefault().language == "ja"
        return isPremiumPlan() && isJa
    }
}
