/*
 * Turns one decoded barcode into a result screen and the actions that screen offers: web search,
 * dialing, Wi-Fi join, email, maps, a new contact, opening a URL in a browser, and a text summary
 * of a driver license. Results come in through onBarcodesDetected or setScanValues, which fill the
 * scan fields that dispatchResult later reads to choose a view method, write a history row and log
 * an analytics event. A URL result is not shown right away: checkUrlByWtp runs the URL check on an
 * IO thread while a 5-second timer races it, and the shared urlChecked flag lets only the first of
 * the two update the view. showBarcodeImage loads the camera frame or a picked picture off the
 * main thread, and for a picture it runs detection and feeds the codes back into
 * onBarcodesDetected.
 */
package com.pelsavio.qrscan.activity.presenter

import android.app.Activity
import android.app.Dialog
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ContentProviderOperation
import android.content.ContentProviderResult
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.provider.Settings
import android.text.TextUtils
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri
import com.pelsavio.qrscan.Constants
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.TmmsApp
import com.pelsavio.qrscan.activity.ResultActivity
import com.pelsavio.qrscan.activity.SettingActivity
import com.pelsavio.qrscan.cunstomview.ChooseBrowserView
import com.pelsavio.qrscan.db.QrDbHelper
import com.pelsavio.qrscan.model.BarcodeDriverLicense
import com.pelsavio.qrscan.model.BarcodeEmail
import com.pelsavio.qrscan.utils.BrowsersUtils
import com.pelsavio.qrscan.utils.CommonUtils
import com.pelsavio.qrscan.utils.WifiUtils
import com.pelsavio.qrscan.utils.tclog.TcLogUtil
import analytics.Analytics
import camera.CameraManager
import view.ResultView
import app.util.PackageInfos
import barcode.parse.ApplicationInfoWrapper
import barcode.result.BarcodeParseResult
import detector.BarcodeDetector
import rx.Observable
import rx.Subscriber
import rx.schedulers.Schedulers
import schedulers.SchedulerHolder
import barcode.parse.Contact
import app.urlfilter.BlockResult
import app.urlfilter.UrlChecker
import app.urlfilter.UrlInfo
import okhttp3.HttpUrl
import java.util.ArrayList
import java.util.Date
import java.util.Timer
import java.util.TimerTask

/** The presenter's activity and view, as BasePresenter holds them (null once the screen is gone). */
private val ResultPresenter.activity: AppCompatActivity? get() = getActivity()
private val ResultPresenter.view: ResultView? get() = getView() as ResultView?

class ResultPresenter(activity: AppCompatActivity, view: ResultView) :
    BasePresenter(activity, view) {
    // Scanned value used as the URL to check and open and as the first column of every history
    // row. onBarcodesDetected does not set it, so setScanValues, setLastScanValue or the image
    // path in processBitmap must set it before dispatchResult runs.
    private var lastScanValue = ""
    private var displayValue = ""
    private var rawValue = ""
    private var valueFormat = -1
    private var barcodeFormat = -1
    // Set by whichever finishes first, the URL check callback or the 5-second timeout; the other
    // then does nothing.
    private var urlChecked = false
    // One-shot timer for the URL check timeout, cancelled by the check callback or by its own task
    // after firing.
    private var urlTimer: Timer? = null

    override fun start() {
        activity
    }

    fun openSettings() {
        activity?.startActivity(Intent(this.activity, SettingActivity::class.java))
    }

    // Deletes any row with the same content first, so scanning the same code again moves it to a
    // new timestamp (Date().time, milliseconds since the epoch) instead of adding a second row.
    private fun saveToHistory(valueFormat: Int, rawValue: String) {
        QrDbHelper.instance.deleteByContent(rawValue)
        QrDbHelper.instance.insert(
            lastScanValue,
            "",
            Date().time,
            "",
            "",
            valueFormat,
            rawValue
        )
    }

    // Deduplicates on the URL (lastScanValue) rather than the raw content and stores the check
    // verdict, with an empty string when no verdict was reached.
    private fun saveUrlHistory(riskStatus: String?, rawValue: String) {
        QrDbHelper.instance.deleteByUrl(lastScanValue)
        QrDbHelper.instance.insert(
            lastScanValue,
            "",
            Date().time,
            riskStatus ?: "",
            "",
            BarcodeParseResult.TYPE_URL,
            rawValue
        )
    }

    // Every branch except URL shows its screen and writes history at once; the scan event is
    // logged after the branch for all types.
    fun dispatchResult(fromImage: Boolean?) {
        when (valueFormat) {
            BarcodeParseResult.TYPE_PRODUCT -> {
                view?.showProductResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            BarcodeParseResult.TYPE_SMS -> {
                view?.showSmsResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            BarcodeParseResult.TYPE_PHONE -> {
                view?.showPhoneResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            BarcodeParseResult.TYPE_WIFI -> {
                view?.showWifiResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            // No history row is written here; checkUrlByWtp writes it when the check returns. If
            // the timeout wins, showNoInternet runs and the later check result is ignored, so that
            // URL gets no history row.
            BarcodeParseResult.TYPE_URL -> {
                checkUrlByWtp(CommonUtils.ensureHttpScheme(displayValue))
                // Show the URL anyway if the check has not finished within 5 seconds. urlChecked
                // is read and set on the UI thread only, as the check's callback does.
                val timerTask: TimerTask = object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread {
                            if (!urlChecked) {
                                view?.showNoInternet(lastScanValue)
                                urlChecked = true
                            }
                        }
                        // Cancelling the Timer from inside its own task lets this run finish and
                        // ends the timer thread, since the task is scheduled only once.
                        urlTimer?.cancel()
                    }
                }
                // A new Timer is created for each URL dispatch, and the task runs once after 5000
                // ms.
                urlTimer = Timer()
                urlTimer!!.schedule(timerTask, 5000)
            }

            BarcodeParseResult.TYPE_EMAIL -> {
                view?.showEmailResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            BarcodeParseResult.TYPE_ISBN -> {
                view?.showBookResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            BarcodeParseResult.TYPE_CONTACT_INFO -> {
                view?.showContactResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            BarcodeParseResult.TYPE_GEO -> {
                view?.showLocationResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            BarcodeParseResult.TYPE_DRIVER_LICENSE -> {
                view?.showDriverLicenseResult(rawValue, displayValue)
                saveToHistory(valueFormat, rawValue)
            }

            else -> {
                // Text, calendar events and any other type without its own screen end up here,
                // shown as plain text of the raw value.
                this.view?.showTextResult(rawValue)
                saveToHistory(valueFormat, rawValue)
            }
        }

        // Logged at dispatch time, so a URL scan is counted before its check has finished.
        logScanEvent(valueFormat, fromImage)
    }


    // Only the first barcode is used; any further ones in the list are ignored. An empty list
    // shows the error and logs a "no_barcode" event, with a null fromImage counted as "camera".
    fun onBarcodesDetected(barcodes: List<BarcodeParseResult>, fromImage: Boolean?) {
        if (barcodes.isEmpty()) {
            view?.showError()
            val event = Bundle()
            event.putString(Constants.scanTypeKey, "no_barcode")
            event.putString(Constants.scanSourceKey, if (fromImage == true) "image" else "camera")
            Analytics.getInstance(this.activity)
                .logEvent(Constants.scanEvent, event)
        } else {
            // The activity receives the barcode before the scan fields below are overwritten and
            // the result is dispatched.
            if (this.activity is ResultActivity) {
                (this.activity as ResultActivity).applyBarcode(barcodes[0])
            }
            this.rawValue = barcodes[0].rawValue ?: ""
            this.displayValue = barcodes[0].displayValue ?: ""
            this.valueFormat = barcodes[0].valueFormat
            this.barcodeFormat = barcodes[0].format
            this.dispatchResult(fromImage)
        }
    }

    // Unlike onBarcodesDetected, this also copies the raw value into lastScanValue, so a later
    // dispatchResult has a URL and history key.
    fun setScanValues(barcodeRawValue: String, barcodeDisplayValue: String, valueFormat: Int, barcodeFormat: Int) {
        this.rawValue = barcodeRawValue
        this.displayValue = barcodeDisplayValue
        this.valueFormat = valueFormat
        this.barcodeFormat = barcodeFormat
        this.lastScanValue = barcodeRawValue
    }

    fun searchWeb(displayValue: String) {
        try {
            val intent = Intent(Intent.ACTION_WEB_SEARCH)
            intent.putExtra(SearchManager.QUERY, displayValue)
            // With no app handling ACTION_WEB_SEARCH, startActivity throws
            // ActivityNotFoundException and the toast from showNoAppError is shown.
            this.activity!!.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showNoAppError()
        }
    }

    fun dialPhone(displayValue: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:$displayValue")
            // The dialer only opens prefilled, for example "12345" becomes "tel:12345"; when
            // resolveActivity finds no app, nothing happens and no toast appears.
            if (intent.resolveActivity(this.activity!!.packageManager) != null) {
                this.activity!!.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            showNoAppError()
        }
    }

    fun connectWifi(
        activity: Activity, encryptType: Int?, ssid: String?,
        password: String?, wifiText: String?
    ) {
        // A null or empty SSID cannot be joined on either path, so it stops here with the error
        // toast.
        if (ssid.isNullOrEmpty()) {
            Toast.makeText(activity, activity.getString(R.string.connect_wifi_err), Toast.LENGTH_LONG)
                .show()
            return
        }

        // On API 29 and below, WifiUtils joins directly with a numeric code chosen per encryption
        // type; a false result, including any unknown type, sends the user to the Wi-Fi settings
        // screen with a toast.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            val result = when (encryptType) {
                BarcodeParseResult.WIFI_OPEN -> WifiUtils.connectWifi(
                    ssid,
                    null,
                    1
                )

                BarcodeParseResult.WIFI_WEP -> WifiUtils.connectWifi(
                    ssid,
                    password,
                    2
                )

                BarcodeParseResult.WIFI_WPA -> WifiUtils.connectWifi(ssid, password, 3)
                else -> false
            }

            if (result)
                Toast.makeText(activity, activity.getString(R.string.save_wifi_success), Toast.LENGTH_LONG)
                    .show()
            else {
                Toast.makeText(activity, activity.getString(R.string.connect_wifi_err_manually), Toast.LENGTH_LONG)
                    .show()
                activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            }
            return
        }

        // From API 30 on, only WPA and open networks are offered as a suggestion; WEP and unknown
        // types open the Wi-Fi settings screen for manual entry.
        if (encryptType != BarcodeParseResult.WIFI_WPA &&
            encryptType != BarcodeParseResult.WIFI_OPEN
        ) {
            activity.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
            return
        }

        val suggestionBuilder = WifiNetworkSuggestion.Builder().setSsid(ssid)
        if (encryptType == BarcodeParseResult.WIFI_WPA) {
            // A WPA suggestion needs a passphrase, so an empty password stops with the error toast
            // before any system dialog opens.
            if (password.isNullOrEmpty()) {
                Toast.makeText(activity, activity.getString(R.string.connect_wifi_err), Toast.LENGTH_LONG).show()
                return
            }
            suggestionBuilder.setWpa2Passphrase(password)
        }
        // The hidden flag is read again from the raw Wi-Fi text, because only SSID, password and
        // type arrive as parameters.
        if (parseHiddenFlag(wifiText)) {
            suggestionBuilder.setIsHiddenSsid(true)
        }

        // ACTION_WIFI_ADD_NETWORKS is an API 30 setting, reached only because the SDK check above
        // already returned on older versions.
        val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
        intent.putExtra(
            Settings.EXTRA_WIFI_NETWORK_LIST,
            arrayListOf(suggestionBuilder.build())
        )
        // The user's choice in the system dialog comes back to the activity's onActivityResult
        // under request code 1002.
        activity.startActivityForResult(intent, 1002)
    }

    // Example: "WIFI:S:Home;T:WPA;P:pw;H:true;;" loses its "WIFI:" prefix and splits into
    // "S:Home", "T:WPA", "P:pw", "H:true", "" and "", so the "H:true" item returns true. Prefix
    // and value are matched ignoring case, so "h:TRUE" also counts, while a missing H item or any
    // other value gives false.
    private fun parseHiddenFlag(wifiText: String?): Boolean {
        if (wifiText.isNullOrEmpty()) {
            return false
        }
        return try {
            val list = when {
                wifiText.startsWith("WIFI:", true) ->
                    wifiText.substring(5).split(";")
                else ->
                    wifiText.split(";")
            }
            for (item in list) {
                if (item.startsWith("H:", true)) {
                    val hFlag = item.substring(2)
                    if (hFlag.equals("true", true)) {
                        return true
                    }
                }
            }
            false
        } catch (error: Throwable) {
            error.printStackTrace()
            false
        }
    }


    fun sendEmail(data: BarcodeEmail?) {
        try {
            // Subject and body are URI-encoded, so spaces and "&" in them cannot break the query
            // string; the address is appended as it is.
            val uri =
                Uri.parse("mailto:" + data?.address + "?subject=" + Uri.encode(data?.subject.orEmpty()) + "&body=" + Uri.encode(data?.body.orEmpty()))
            val emailIntent = Intent(Intent.ACTION_SENDTO, uri)
            // The chooser is given an empty title, and a missing email app is reported through
            // showNoAppError.
            activity!!.startActivity(Intent.createChooser(emailIntent, ""))
        } catch (e: ActivityNotFoundException) {
            showNoAppError()
        }
    }

    fun openGeoLocation(displayValue: String) {
        try {
            // Example: "GEO:48.85, 2.35" becomes "48.85" and "2.35" after the split and trim,
            // giving "geo:48.85,2.35?q=48.85,2.35"; the "GEO:" removal is case-sensitive.
            val coordinates = displayValue.replace("GEO:", "").split(",").map { it.trim() }

            // The display value is "latitude, longitude"; a geo URI takes them in that order.
            val geoLocUri = "geo:${coordinates[0]},${coordinates[1]}?q=${coordinates[0]},${coordinates[1]}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(geoLocUri))
            this.activity!!.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showNoAppError()
        }
    }

    // Writes the contact directly into the contacts provider as one applyBatch call: a raw
    // contact, then name, phone and email data rows linked to it. Errors from applyBatch are not
    // caught here and reach the caller.
    fun addContact(contact: String, displayValue: String): Array<ContentProviderResult>? {
        val parsedContact = Contact(contact)

        val rawContactUri = "content://com.android.contacts/raw_contacts".toUri()
        // Used as a back-reference index, not an ID: 0 points at the first operation in the list,
        // the raw-contact insert, whose new row ID fills RAW_CONTACT_ID in each data row. The
        // raw-contact insert must therefore stay first.
        val rawContactId: Long = 0
        // The application context's resolver is used, so the batch does not depend on the
        // presenter's activity still being alive.
        val contentResolver = TmmsApp.getAppContext().contentResolver

        // Creating a New Raw Contact
        val operations = arrayListOf<ContentProviderOperation>()
        operations.add(
            ContentProviderOperation.newInsert(rawContactUri)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build()
        )
        val dataUri = "content://com.android.contacts/data".toUri()

        // Adding an insert operation to operations list to insert the name in the table ContactsContract.Data
        operations.add(
            ContentProviderOperation.newInsert(dataUri)
                .withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID,
                    rawContactId.toInt()
                )
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
                )
                .withValue(
                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                    if (TextUtils.isEmpty(displayValue)) parsedContact.name else displayValue,
                )
                .build()
        )

        // The phone row stores parsedContact.tel with type "2" and is added even when the parsed
        // number is empty.
        operations.add(
            ContentProviderOperation.newInsert(dataUri)
                .withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID,
                    rawContactId.toInt()
                )
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, "2")
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, parsedContact.tel)
                .build()
        )

        // The email row follows the same pattern as the phone row, with type "2" and
        // parsedContact.email.
        operations.add(
            ContentProviderOperation.newInsert(dataUri)
                .withValueBackReference(
                    ContactsContract.Data.RAW_CONTACT_ID,
                    rawContactId.toInt()
                )
                .withValue(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
                )
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE, "2")
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, parsedContact.email)
                .build()
        )

        // Apply operations
        return contentResolver.applyBatch(ContactsContract.AUTHORITY, operations)
    }

    // Returns null only for a null license. Otherwise it builds groups (number, names, gender and
    // birth date, address, issue data), each starting with a "------" line only when one of its
    // fields is present. Example: first name "Ann" and last name "Lee" alone give "------", then
    // "<first_name label> Ann" and "<last_name label> Lee", each ending in a newline.
    fun buildLicenseDetails(
        context: Context, barcodeDriverLicense: BarcodeDriverLicense?
    ): String? {
        barcodeDriverLicense?.let { data ->
            val builder = StringBuilder()

            if (!data.licenseNumber.isNullOrEmpty()) {
                // The license number and the street put their label and value on separate lines;
                // every other field shares one line.
                builder.append(context.getString(R.string.dl_number)).append("\n")
                    .append(data.licenseNumber).append("\n")
            }

            if (!data.firstName.isNullOrEmpty() || !data.middleName.isNullOrEmpty() ||
                !data.lastName.isNullOrEmpty()
            ) {
                builder.append("------\n")
            }

            if (!data.firstName.isNullOrEmpty())
                builder.append(context.getString(R.string.first_name)).append(" ")
                    .append(data.firstName).append("\n")

            if (!data.middleName.isNullOrEmpty())
                builder.append(context.getString(R.string.middle_name)).append(" ")
                    .append(data.middleName).append("\n")

            if (!data.lastName.isNullOrEmpty())
                builder.append(context.getString(R.string.last_name)).append(" ")
                    .append(data.lastName).append("\n")

            if (!data.gender.isNullOrEmpty() || !data.birthDate.isNullOrEmpty()) {
                builder.append("------\n")
            }

            if (!data.gender.isNullOrEmpty())
                builder.append(context.getString(R.string.gender)).append(" ").append(data.gender)
                    .append("\n")

            if (!data.birthDate.isNullOrEmpty())
                builder.append(context.getString(R.string.birth_date)).append(" ").append(data.birthDate)
                    .append("\n")

            if (!data.addressCity.isNullOrEmpty() || !data.addressState.isNullOrEmpty() ||
                !data.addressStreet.isNullOrEmpty() || !data.addressZip.isNullOrEmpty()
            ) {
                builder.append("------\n")
            }

            // The state is printed before the city, not in the order of the separator check above.
            if (!data.addressState.isNullOrEmpty())
                builder.append(context.getString(R.string.addr_state)).append(" ").append(data.addressState)
                    .append("\n")

            if (!data.addressCity.isNullOrEmpty())
                builder.append(context.getString(R.string.addr_city)).append(" ").append(data.addressCity)
                    .append("\n")

            if (!data.addressStreet.isNullOrEmpty())
                builder.append(context.getString(R.string.addr_street)).append("\n")
                    .append(data.addressStreet).append("\n")

            if (!data.issueDate.isNullOrEmpty() || !data.expiryDate.isNullOrEmpty() ||
                !data.issuingCountry.isNullOrEmpty()
            ) {
                builder.append("------\n")
            }

            if (!data.issueDate.isNullOrEmpty())
                builder.append(context.getString(R.string.dl_issue_date)).append(" ")
                    .append(data.issueDate).append("\n")

            if (!data.expiryDate.isNullOrEmpty())
                builder.append(context.getString(R.string.dl_expiry_date)).append(" ")
                    .append(data.expiryDate).append("\n")

            if (!data.issuingCountry.isNullOrEmpty())
                builder.append(context.getString(R.string.dl_issue_country)).append(" ")
                    .append(data.issuingCountry).append("\n")

            return builder.toString()
        }

        return null
    }

    // Example: first "Ann", middle "B", last "Lee" gives "<type label> Ann B Lee"; a null license
    // gives only the label and a trailing space.
    fun buildLicenseSummary(context: Context, barcodeDriverLicense: BarcodeDriverLicense?): String {
        val sb = StringBuilder(context.getString(R.string.type_driver_license)).append(" ")
        if (!barcodeDriverLicense?.firstName.isNullOrEmpty())
            sb.append(barcodeDriverLicense?.firstName ?: "")

        if (!barcodeDriverLicense?.middleName.isNullOrEmpty())
            sb.append(" ").append(barcodeDriverLicense?.middleName ?: "")

        if (!barcodeDriverLicense?.lastName.isNullOrEmpty())
            sb.append(" ").append(barcodeDriverLicense?.lastName ?: "")

        return sb.toString()
    }

    fun setLastScanValue(value: String) {
        lastScanValue = value
    }

    fun getLastScanValue(): String {
        return lastScanValue
    }

    // Runs openUrlInBrowser on the UI thread, where the browser chooser dialog is created.
    fun goToBrowser() {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                openUrlInBrowser(this@ResultPresenter)
            }
        })
    }

    // Picks how to open lastScanValue: without a browser list, or with one browser at most, a
    // plain ACTION_VIEW intent; with several, the browser saved in the "setting" preferences if it
    // still resolves, otherwise the chooser dialog.
    private fun openUrlInBrowser(presenter: ResultPresenter) {
        try {
            val fetcher = BrowsersUtils.createBrowsersObservable(presenter.activity!!)
            if (fetcher != null) {
                fetcher.subscribe { browsers ->
                    val url = CommonUtils.ensureHttpScheme(presenter.getLastScanValue())
                    if (browsers.size <= 1) {
                        val openURL = Intent(Intent.ACTION_VIEW)
                        openURL.data = Uri.parse(url)
                        presenter.activity?.startActivity(openURL)
                    } else {
                        // "chosen_browser" holds a package name; "chosen_browser_name" is cleared
                        // with it below so the two keys stay in step.
                        val preferences = presenter.activity!!.getSharedPreferences("setting", Context.MODE_PRIVATE)
                        val chosenBrowser = preferences.getString("chosen_browser", null)
                        if (!chosenBrowser.isNullOrEmpty()) {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            browserIntent.setPackage(chosenBrowser)
                            // resolveActivity returning null means no activity in that package
                            // handles the URL any more, so the saved choice is dropped and the
                            // chooser is shown instead.
                            if (browserIntent.resolveActivity(PackageInfos.getPackageManager()) != null) {
                                presenter.activity!!.startActivity(browserIntent)
                                return@subscribe
                            }
                            // The remembered browser is no longer available
                            preferences.edit().putString("chosen_browser_name", null)
                                .putString("chosen_browser", null).commit()
                        }
                        presenter.showBrowserChooserFor(
                            presenter.activity!!,
                            url,
                            browsers
                        )
                    }
                }
            } else {
                // With no browser list, the URL is handed to whatever app handles ACTION_VIEW for
                // it.
                val openURL = Intent(Intent.ACTION_VIEW)
                openURL.data = Uri.parse(CommonUtils.ensureHttpScheme(presenter.lastScanValue))
                presenter.activity?.startActivity(openURL)
            }
        } catch (e: ActivityNotFoundException) {
            // Both a missing handler and a SecurityException from starting the activity end in the
            // same "no app found" toast.
            presenter.showNoAppError()
        } catch (e: SecurityException) {
            presenter.showNoAppError()
        }
    }

    // The dialog is passed to ChooseBrowserView along with its context; the window background is
    // made transparent only after the content view is set, so only the view's own drawing shows.
    private fun showBrowserChooserFor(context: Context, url: String, browsers : ArrayList<ApplicationInfoWrapper>) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val browserView = ChooseBrowserView(context, dialog)
        dialog.setContentView(browserView)
        browserView.showBrowsers(url, browsers)

        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }


    private fun showNoAppError() {
        Toast.makeText(
            activity, activity?.getString(R.string.no_app_found),
            Toast.LENGTH_LONG
        ).show()
    }

    // Sends the URL to UrlChecker and maps its verdict to a screen and a status: blocked, then
    // result codes 90, 93 or 0 as normal, then anything else as unverified. Example: a result that
    // is not blocked with code 93 shows the safe screen, and the privacy center too when
    // CommonUtils.shouldEnablePrivacyCenter() allows it, and stores the normal status.
    private fun checkUrlByWtp(url: String) {
        var riskStatus: String? = null
        // okhttp3 HttpUrl.parse returns null for a string it cannot parse, and that null is passed
        // on to buildUrlInfos.
        val urlInfo = UrlChecker.buildUrlInfos(HttpUrl.parse(url))
        val wtpUrlEntry = BlockResult()
        // The blocking query runs on an IO thread and the callback on SchedulerHolder's scheduler.
        // The verdict is read from wtpUrlEntry, which the query fills in, not from the emitted
        // Boolean.
        val waitForWtpResult = createWtpObservable(urlInfo, wtpUrlEntry).subscribeOn(Schedulers.io())
            .observeOn(SchedulerHolder.getScheduler())

        waitForWtpResult.subscribe {
            // Skips the result when the timeout already showed the no-internet screen, and
            // otherwise stops the timer so it cannot overwrite this result.
            if (!urlChecked) {
                urlChecked = true
                urlTimer?.cancel()
                if (wtpUrlEntry.isBlocked()) {
                    view?.showDangerousResult(true)
                    riskStatus = Constants.urlStatusBlocked
                } else if (wtpUrlEntry.resultCode == 90 || wtpUrlEntry.resultCode == 93 || wtpUrlEntry.resultCode == 0) {
                    view?.showSafeResult()
                    if (CommonUtils.shouldEnablePrivacyCenter())
                        view?.showPrivacyCenter()
                    riskStatus = Constants.urlStatusNormal
                } else {
                    view?.showUnknownResult()
                    riskStatus = Constants.urlStatusUnverified
                }

                val event = Bundle()
                event.putString(Constants.urlStatusKey, riskStatus)
                Analytics.getInstance(this.activity?.applicationContext)
                    .logEvent(Constants.urlCheckEvent, event)
                val tcLogUtil = TcLogUtil
                tcLogUtil.sentTcLog(
                    TmmsApp.getAppContext(),
                    "scan_result_page",
                    "url_check_result",
                    tcLogUtil.buildUrlResultJson(url, riskStatus)
                )
                view?.hideProgress()
                // The URL history row is written only here, after the verdict, so it always
                // carries a status.
                saveUrlHistory(riskStatus, rawValue)
            }
        }
    }

    // Nothing runs until subscribe; the query then runs on the thread chosen by subscribeOn in
    // checkUrlByWtp.
    private fun createWtpObservable(
        urlInfo: UrlInfo,
        wtpUrlEntry: BlockResult
    ): Observable<Boolean> {
        return Observable.create { observer ->
            observer.onNext(queryWtpResult(urlInfo, wtpUrlEntry))
        }
    }

    // Wraps the blocking UrlChecker query in a Firebase Performance trace named "query_wtp"; the
    // query writes its verdict into wtpUrlEntry and returns a Boolean.
    private fun queryWtpResult(urlInfo: UrlInfo, wtpUrlEntry: BlockResult): Boolean {
        val wtpQueryTrace = com.google.firebase.perf.FirebasePerformance.startTrace("query_wtp")
        val supportFullDomain: Boolean = UrlChecker.getInstance().query(urlInfo, wtpUrlEntry, true, null, true)
        wtpQueryTrace.stop()
        return supportFullDomain
    }

    // Types without a case here, including the initial -1, are logged as "unknown"; a null
    // fromImage is logged as "camera".
    private fun logScanEvent(valueType: Int, fromImage: Boolean?) {
        var action = "unknown"
        when (valueType) {
            BarcodeParseResult.TYPE_PRODUCT -> action = "product"
            BarcodeParseResult.TYPE_SMS -> action = "sms"
            BarcodeParseResult.TYPE_PHONE -> action = "phone"
            BarcodeParseResult.TYPE_WIFI -> action = "wifi"
            BarcodeParseResult.TYPE_EMAIL -> action = "email"
            BarcodeParseResult.TYPE_TEXT -> action = "text"
            BarcodeParseResult.TYPE_URL -> action = "url"
            BarcodeParseResult.TYPE_CONTACT_INFO -> action = "contact_info"
            BarcodeParseResult.TYPE_GEO -> action = "geo"
            BarcodeParseResult.TYPE_CALENDAR_EVENT -> action = "calendar_event"
            BarcodeParseResult.TYPE_DRIVER_LICENSE -> action = "driver_license"
            BarcodeParseResult.TYPE_ISBN -> action = "isbn"
        }
        val event = Bundle()
        event.putString(Constants.scanTypeKey, action)
        event.putString(Constants.scanSourceKey, if (fromImage == true) "image" else "camera")
        Analytics.getInstance(this.activity)
            .logEvent(Constants.scanEvent, event)
    }

    // Loads the bitmap on an IO thread and handles it on SchedulerHolder's scheduler; a throw
    // while loading reaches onError below.
    fun showBarcodeImage(cropRatio: Int, fromImage: Boolean?, imageUri: Uri?) {
        createBarcodeImageObservable(fromImage, cropRatio, imageUri).subscribeOn(Schedulers.io())
            .observeOn(SchedulerHolder.getScheduler())
            .subscribe(object : Subscriber<Bitmap?>() {
                override fun onNext(bitmap: Bitmap?) {
                    processBitmap(bitmap)
                }

                override fun onError(e: Throwable?) {
                    // A picked picture that cannot be read shows the error; a camera scan keeps
                    // its result without the picture.
                    if (fromImage == true) showNoBarcodeError(null, fromImage, e)
                }

                override fun onCompleted() {

                }

                // For a picked picture, detection runs here on the loaded bitmap and drives the
                // whole result; for a camera frame, the result has already been dispatched and
                // only the picture is added.
                private fun processBitmap(bitmap: Bitmap?) {
                    if (fromImage == true) {
                        val barcodeDetector = BarcodeDetector(activity!!, null)

                        // runCatching turns both a null bitmap and a detector failure into
                        // showNoBarcodeError, so no exception leaves the callback.
                        runCatching { barcodeDetector.detect(bitmap!!) }.onSuccess { codes ->
                            if (codes.isNotEmpty()) {
                                // lastScanValue must be set before onBarcodesDetected, because
                                // that method does not set it and dispatchResult reads it for URL
                                // checks and history.
                                lastScanValue = codes[0].rawValue ?: ""
                                view?.showBitmap(bitmap!!, true, codes[0].displayValue ?: "")
                                onBarcodesDetected(codes, fromImage)
                            } else {
                                view?.showBitmap(bitmap!!, true, "")
                                view?.showError()
                                val event = Bundle()
                                event.putString(Constants.scanTypeKey, "no_barcode")
                                event.putString(Constants.scanSourceKey, "image")
                                Analytics.getInstance(this@ResultPresenter.activity)
                                    .logEvent(Constants.scanEvent, event)
                            }
                        }.onFailure { exception -> showNoBarcodeError(bitmap, fromImage, exception) }
                    } else {
                        // The camera crop is shown with the displayValue already stored from the
                        // scan.
                        view?.showBitmap(bitmap!!, false, displayValue)
                    }
                }

                // Always logs the source as "image", since only the picked-picture path calls it.
                private fun showNoBarcodeError(
                    bitmap: Bitmap?,
                    fromImage: Boolean?,
                    exception: Throwable?
                ) {
                    view?.showError()
                    // A file that is not a picture gives no bitmap: the error shows without one.
                    if (bitmap != null) view?.showBitmap(bitmap, fromImage == true, "")
                    val event = Bundle()
                    event.putString(Constants.scanTypeKey, "no_barcode")
                    event.putString(Constants.scanSourceKey, "image")
                    Analytics.getInstance(this@ResultPresenter.activity)
                        .logEvent(Constants.scanEvent, event)
                }
            })
    }

    // Emits one bitmap and completes. Camera mode converts the last preview frame in
    // CameraManager.picData to a bitmap and crops it; image mode decodes the picked URI as a
    // sampled bitmap.
    private fun createBarcodeImageObservable(
        fromImage: Boolean?,
        cropRatio: Int,
        imageUri: Uri?
    ): Observable<Bitmap?> {
        return Observable.create { observer ->
            val bitmap: Bitmap? = if (!fromImage!!) {
                var image: Bitmap? = null
                var cropHeight = 0
                if (CameraManager.picData != null) {
                    image = CommonUtils.yuvToBitmap(CameraManager.picData, CameraManager.previewSize!!)
                    // Example: a 1080x1920 frame with cropRatio 2 gives cropHeight 540 and a top
                    // edge of 960 - 270 = 690, so rows 690 to 1229 at full width are kept.
                    cropHeight = image?.width?.div(cropRatio)!!
                }
                // Crop a horizontal band around the vertical center of the camera frame
                Bitmap.createBitmap(
                    image!!, 0,
                    image.height / 2 - cropHeight / 2,
                    image.width, cropHeight, null, false
                )
            } else {
                CommonUtils.decodeSampledBitmapFromUri(activity!!, imageUri!!)
            }
            // The bitmap may be null in image mode; processBitmap handles that through
            // runCatching.
            observer.onNext(bitmap)
            observer.onCompleted()
        }
    }
}
