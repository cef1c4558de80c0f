/*
 * These are the callbacks ResultPresenter makes into the result screen. showBitmap shows the
 * scanned image along with its display text. There is one show call per content kind, each given
 * the raw result and a display form. The check outcomes are safe, dangerous, unknown, no
 * connection and error, and hideProgress ends the waiting state. showPrivacyCenter has an empty
 * default, so implementers need not provide it.
 */
package view

import android.graphics.Bitmap

/**
 * The result screen as ResultPresenter sees it. ResultActivity implements it; every call must
 * come on the UI thread unless the activity's method posts to it itself.
 */
interface ResultView : BaseView {
    fun showBitmap(bitmap: Bitmap, showScannedFromImage: Boolean, displayResult: String)
    fun showSafeResult()
    fun showDangerousResult(isDangerous: Boolean)
    fun showUnknownResult()
    fun showNoInternet(result: String)
    fun hideProgress()
    fun showError()
    fun showTextResult(result: String)
    fun showSmsResult(result: String, displayValue: String)
    fun showWifiResult(result: String, displayValue: String)
    fun showProductResult(result: String, displayValue: String)
    fun showBookResult(result: String, displayValue: String)
    fun showContactResult(result: String, displayValue: String)
    fun showPhoneResult(result: String, displayValue: String)
    fun showEmailResult(result: String, displayValue: String)
    fun showLocationResult(result: String, displayValue: String)
    fun showDriverLicenseResult(result: String, displayValue: String)

    /** Offered beside a safe link when CommonUtils.shouldEnablePrivacyCenter(); this screen has no such view yet. */
    fun showPrivacyCenter() {}
}
