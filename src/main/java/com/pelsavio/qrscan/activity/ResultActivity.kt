/*
 * Shows the outcome of one scan and offers actions on it. onCreate reads the scan from the launch
 * intent, stores it in fields and hands it to ResultPresenter through setScanValues and
 * dispatchResult. The show methods implement ResultView and reuse one set of views for each kind
 * of result: the status icon and text, the message box, and the open, extra and install buttons.
 * Several of them call showTextResult first, which in turn calls showDangerousResult(false), and
 * then overwrite parts of that layout, so the later assignments win. Fields such as curResultText
 * are shared state that the copy and share buttons read when tapped.
 */
package com.pelsavio.qrscan.activity

import analytics.Analytics
import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.pelsavio.qrscan.Constants
import com.pelsavio.qrscan.DisplayScaler
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.TmmsApp
import com.pelsavio.qrscan.activity.presenter.ResultPresenter
import com.pelsavio.qrscan.model.BarcodeDriverLicense
import com.pelsavio.qrscan.model.BarcodeEmail
import com.pelsavio.qrscan.utils.CommonUtils
import com.pelsavio.qrscan.utils.DpUtils
import com.pelsavio.qrscan.utils.PromotionHelper
import app.binding.ResultBinding
import di.DaggerResultComponent
import di.ResultModule
import dialog.ConfirmDialog
import java.util.Timer
import java.util.TimerTask
import javax.inject.Inject
import barcode.parse.toBarcodeDriverLicense
import barcode.result.BarcodeParseResult
import view.ResultView

/**
 * Any show method that is not wrapped in runOnUiThread touches views directly, so it has to be
 * called on the main thread. This applies to showBitmap, showSafeResult, hideProgress, showError
 * and showTextResult.
 */
class ResultActivity : BasePresenterActivity<ResultPresenter>(), ResultView {

  /**
   * Holds the display value of the scan. In onCreate it falls back to the raw value when the
   * intent has no display value. The product and driver license layouts show it in scanResultText
   * when extraTextInfo is empty.
   */
  private var regularScanText: String? = ""
  @Inject
  lateinit var resultPresenter: ResultPresenter

  /**
   * This is read once, when the activity instance is created, and is not refreshed later. Every
   * promotion branch in the show methods, and updateAdPromoteTime, depends on this one value.
   */
  private var showAdPromote: Boolean = QrScanPrefs.shouldShowResultAdPromote()

  private lateinit var binding: ResultBinding

  /**
   * Holds the raw scanned value. It is the text that copy and share use by default, and the driver
   * license toggle uses it for its raw view.
   */
  private var resultQrcodeText: String? = ""
  /**
   * The -1 defaults match the defaults that onCreate passes to getInt when the format extras are
   * missing.
   */
  private var resultQrcodeFormat: Int? = -1
  private var resultQrcodeValueFormat: Int? = -1
  private var wifiEncryptionType: Int? = null
  /**
   * The SSID and password are passed unchanged to resultPresenter.connectWifi when the Connect
   * button is tapped.
   */
  private var wifiSsid: String? = null
  private var wifiPassword: String? = null
  private var driverLicense: BarcodeDriverLicense? = null
  /**
   * Holds the text that every copy and share handler reads at tap time, not at bind time. Changing
   * this field, as the driver license toggle does, changes what a later tap copies, even though
   * the listener itself is not replaced.
   */
  private var curResultText: String? = null
  /**
   * When this is not empty, it replaces the display value in scanResultText in showBitmap,
   * showProductResult and showDriverLicenseResult. Only showDriverLicenseResult sets it.
   */
  private var extraTextInfo: String? = null
  /**
   * Is true while the driver license message box shows the formatted details, and false while it
   * shows the raw value. The toggle button flips it.
   */
  private var showingFormatted: Boolean = false

  // Contact text waiting for the contacts permission
  private var pendingContact: String? = ""

  /**
   * Is filled only from the "barcode_email" intent extra. applyBarcode does not change it, and it
   * is passed as is to resultPresenter.sendEmail.
   */
  private var emailData: BarcodeEmail? = null
  /**
   * Is set only on the direct-open path of showSafeResult, so that onDestroy can cancel the
   * delayed browser launch.
   */
  private var directOpenTimer: Timer? = null
  /**
   * smsNumber and smsBody are filled by the Send SMS tap handler just before sendSms reads them.
   */
  private var smsNumber: String? = null
  private var smsBody: String? = null

  /**
   * onRequestPermissionsResult compares against this value, so only the contacts request made in
   * showContactResult replays the Save.
   */
  private val permissionRequestCode = 1

  companion object

  /**
   * Records the promotion time only when a promotion could have been shown, because showAdPromote
   * gates it. With promotion off, this does nothing.
   */
  private fun updateAdPromoteTime() {
    if (showAdPromote) {
      QrScanPrefs.updateResultPromoteTime()
    }
  }

  /**
   * Adds a rating flag to the activity's own launch intent and returns that intent with result
   * code 1 before finishing. The extras already on it travel back with it.
   */
  private fun finishWithResult() {
    intent.putExtra("should_show_Rating", true)
    setResult(1, intent)
    finish()
  }

  /**
   * Logs the analytics event before opening the messaging app. The number becomes part of the
   * smsto: URI and the body travels in the "sms_body" extra.
   */
  private fun sendSms() {
    Analytics.getInstance(applicationContext)
      .logEvent(Constants.smsEvent(), null)

    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + smsNumber))
    intent.putExtra("sms_body", smsBody)
    startActivity(intent)
  }

  /**
   * This runs through runOnUiThread, so it can be called from any thread.
   */
  fun showContactSaved() {
    runOnUiThread {
      Toast.makeText(
        this,
        getString(R.string.success), Toast.LENGTH_LONG
      ).show()
      // setOnClickListener makes the view clickable again. The net effect is that later taps on
      // Save show the "already saved" toast instead of saving the contact a second time.
      binding.installTmmsButton.setClickable(false);
      binding.installTmmsButton.setOnClickListener(View.OnClickListener {
        Toast.makeText(
          this,
          getString(R.string.has_saved),
          Toast.LENGTH_LONG
        ).show()
      })
    }
  }

  /**
   * Builds the Dagger component with this activity passed as both ResultModule arguments, and
   * fills resultPresenter.
   */
  override fun injectDependencies() {
    super.injectDependencies()
    DaggerResultComponent.builder()
      .resultModule(ResultModule(this, this))
      .build()
      .inject(this)
  }

  /**
   * The order of steps matters. The screen scale is applied before the binding is inflated, the
   * click listeners are wired next, then the intent is read and the presenter is driven. For image
   * scans only the bitmap request is made here.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    DisplayScaler.applyScreenScale(this, applicationContext as Application)

    binding = ResultBinding.inflate(layoutInflater)

    setContentView(binding.root)

    binding.menuLayout.setOnClickListener(View.OnClickListener {
      resultPresenter.openSettings()
    })

    binding.scanOtherText.setOnClickListener(View.OnClickListener {
      finishWithResult()
    })

    // Opens the store with the safe-URL promotion. showUnknownResult replaces this listener with
    // the unknown-URL promotion.
    binding.tmmsIconImage.setOnClickListener(View.OnClickListener {
      PromotionHelper.openPromoteStore(this, Constants.safeUrlPromote())
    })

    // INVISIBLE hides the promotion but keeps its space in the layout, unlike GONE.
    binding.closePromoteButton.setOnClickListener(View.OnClickListener {
      binding.tmmsPromoteLayout.visibility = View.INVISIBLE
    })

    // Lets long messages scroll inside the text view.
    binding.messageResultText.movementMethod = ScrollingMovementMethod.getInstance()

    val isImage = intent.getBooleanExtra("isImage", false)
    val uri = intent.extras?.getParcelable<Uri>("k_uri")

    val screenWidth = intent.getIntExtra("screenWidth", 0)
    // dpToPx returns an Int, so this is integer division. For example, screenWidth 1080 with 176
    // dp equal to 528 px gives a ratio of 2. A missing screenWidth gives 0.
    val cropRatio = screenWidth / DpUtils.dpToPx(this, 176f)

    resultPresenter.showBarcodeImage(cropRatio, isImage, uri)

    // Only camera scans carry the barcode in the extras. For image scans the fields keep their
    // defaults here.
    if (!isImage) {
      resultQrcodeText =
        intent.extras?.getString("barcode_raw_value", "")
      // The default argument is the raw value, so an intent without a display value shows the raw
      // text instead.
      regularScanText =
        intent.extras?.getString("barcode_display_value", resultQrcodeText)
      resultQrcodeValueFormat =
        intent.extras?.getInt("barcode_value_format", -1)

      resultQrcodeFormat = intent.extras?.getInt("barcode_format", -1)

      driverLicense = intent.extras?.getParcelable("barcode_driver_license_data")

      emailData = intent.extras?.getParcelable("barcode_email")

      // The copy and share target starts out as the raw value.
      curResultText = resultQrcodeText

      // The extra holds the wifi encryption type; wifiEncryptionType is later
      // passed to connectWifi as the encryption type.
      wifiEncryptionType = intent.extras?.getInt("barcode_wifi_type", -1)
      wifiSsid = intent.extras?.getString("barcode_wifi_ssid")
      wifiPassword = intent.extras?.getString("barcode_wifi_p")

      // The !! assertions need an extras bundle. If the non-image intent has none, the safe calls
      // above leave these fields null and the assertions throw.
      resultPresenter.setScanValues(
        resultQrcodeText!!,
        regularScanText!!,
        resultQrcodeValueFormat!!,
        resultQrcodeFormat!!
      )
      // The result is dispatched only after setScanValues, so the presenter works with this scan's
      // values.
      resultPresenter.dispatchResult(false)
    }
  }

  /**
   * Overwrites the scan fields from a parsed result. When barcode is null, every field here
   * becomes null. It does not touch emailData or extraTextInfo, and it does not call setScanValues
   * or dispatchResult.
   */
  fun applyBarcode(barcode: BarcodeParseResult?) {
    resultQrcodeText = barcode?.rawValue
    regularScanText = barcode?.displayValue
    resultQrcodeValueFormat = barcode?.valueFormat
    resultQrcodeFormat = barcode?.format
    driverLicense = barcode?.toBarcodeDriverLicense()
    curResultText = resultQrcodeText
    wifiEncryptionType = barcode?.wifi?.encryptionType
    wifiSsid = barcode?.wifi?.ssid
    wifiPassword = barcode?.wifi?.password
  }

  /**
   * CENTER_CROP is set only for image scans. Otherwise the scale type is left as it is, and
   * showError sets FIT_CENTER.
   */
  override fun showBitmap(bitmap: Bitmap, showScannedFromImage: Boolean, displayResult: String) {
    if (showScannedFromImage) {
      binding.bitmapImage.scaleType = ImageView.ScaleType.CENTER_CROP
    }
    binding. run {
      // A driver license summary, when present, takes the place of the plain display value.
      scanResultText.setText(
        if (!extraTextInfo.isNullOrEmpty()) extraTextInfo else displayResult
      )
      bitmapImage.setImageBitmap(bitmap)
    }
  }

  /**
   * Has two branches. When the "direct_open" setting is on, it schedules the browser and hides
   * both action buttons. Otherwise it shows the copy and open buttons and, when showAdPromote is
   * set, the promotion panel.
   */
  override fun showSafeResult() {

    // Reads the same "setting" preferences file that the open button uses for its counter.
    val isDirectOpen: Boolean =
      getSharedPreferences("setting", Context.MODE_PRIVATE).getBoolean("direct_open", false)
    if (isDirectOpen) {
      // TimerTask.run executes on the Timer's own background thread after a 1000 ms delay, not on
      // the UI thread; onDestroy cancels it. The status icon and text below are still set in both
      // branches.
      directOpenTimer = Timer()
      directOpenTimer!!.schedule(object : TimerTask() {
        override fun run() {
          resultPresenter.goToBrowser()
        }
      }, 1000)
      // Hiding the buttons during the 1000 ms wait keeps the user from opening the page a second
      // time by hand.
      binding.installTmmsButton.visibility = View.GONE
      binding.openButton.visibility = View.GONE
    } else {

      // The gap view and the promotion panel are visible in opposite cases: with promotion on, the
      // panel takes the gap's place.
      binding. gapView.visibility = if (showAdPromote) View.GONE else View.VISIBLE

      binding.tmmsPromoteLayout.visibility = if (showAdPromote) View.VISIBLE else View.GONE

      // The promotion event is sent only when the panel is actually shown.
      if(showAdPromote)
        CommonUtils.sendPromoteEvent(this, Constants.safeUrlPromote())

      // The promotion texts are set even when the panel is GONE.
      binding.adTitleText.text = PromotionHelper.getPromoteText(this)
      binding. adContentText.text = PromotionHelper.getSettingsPromoteContent(this)

      binding. scanOtherText.visibility = View.VISIBLE
      binding. openButton.visibility = View.VISIBLE
      binding. openButton.text = getString(R.string.copy_data)
      // The copy handler reads curResultText when tapped, not when the listener is attached.
      binding. openButton.setOnClickListener(View.OnClickListener {
        Analytics.getInstance(applicationContext)
          .logEvent(Constants.copyEvent(), null)
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setText(curResultText)
        // The toast is shown only below API 33 (TIRAMISU). From 33 on, the system confirms the copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          Toast.makeText(
            this@ResultActivity,
            getString(R.string.copy_success), Toast.LENGTH_LONG
          ).show()
        }
      })

      binding. installTmmsButton.visibility = View.VISIBLE
      // Each tap increments "safe_count" before opening the browser. For example, a stored 4
      // becomes 5.
      binding. installTmmsButton.setOnClickListener {
        // Count how many safe pages were opened
        val sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE)
        val safeCount = sharedPreferences.getInt("safe_count", 0)
        val editor = sharedPreferences.edit()
        editor.putInt("safe_count", safeCount + 1)
        // apply writes the value asynchronously. The browser launch does not wait for the write to
        // finish.
        editor.apply()
        resultPresenter.goToBrowser()
      }

      binding. installTmmsButton.text = getText(R.string.open)

      // Runs only on the manual branch, because the direct-open branch never shows the promotion.
      updateAdPromoteTime()
    }
    binding. resultImage.setImageDrawable(resources.getDrawable(R.mipmap.ico_tmqr_status_green))
    binding.  resultImage.visibility = View.VISIBLE

    binding. resultStatusText.text = getString(R.string.safe_web_page)
    binding. resultStatusText.visibility = View.VISIBLE
    binding. resultStatusText.setTextColor(resources.getColor(R.color.green))
  }

  /**
   * Starts from the text layout and then turns the main button into Send SMS. The layout and
   * margin steps repeat what showTextResult already sets.
   */
  override fun showSmsResult(result: String, displayValue: String) {
    runOnUiThread {
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        messageResultContainer.layoutParams = layoutParams

        scanOtherText.visibility = View.VISIBLE
        showTextResult(result)
        resultStatusText.text = getString(R.string.type_sms)
        resultImage.setImageResource(R.drawable.ic_sms)
        resultImage.visibility = View.VISIBLE
        installTmmsButton.text = getString(R.string.Send_SMS)
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          // Expected form: scheme:number:body
          val parts = TextUtils.split(result, ":")
          // Worked example: "SMSTO:123:hi:there" splits into 4 parts. The number is "123", and the
          // body is everything after the second colon, "hi:there", so colons inside the body are
          // kept. "SMSTO:123" gives only 2 parts and is only logged.
          if (parts.size >= 3) {
            smsNumber = parts[1]
            // Uses substring on the original text instead of joining the parts, so the body keeps
            // its own colons exactly as they were.
            val afterScheme = result.substring(parts[0].length + 1)
            smsBody = afterScheme.substring(parts[1].length + 1)
            sendSms()
          } else {
            Log.e("ResultActivity", "sms split error")
          }
        })
      }
    }
  }

  /**
   * Shows the text layout with a Connect button. The credentials are taken from the fields when
   * the button is tapped.
   */
  override fun showWifiResult(result: String, displayValue: String) {
    runOnUiThread {
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background = resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        messageResultContainer.layoutParams = layoutParams

        scanOtherText.visibility = View.VISIBLE
        showTextResult(result)
        resultStatusText.text = getString(R.string.type_wifi)
        resultImage.setImageResource(R.drawable.ic_wifi_black_24dp)
        resultImage.visibility = View.VISIBLE
        installTmmsButton.text = getString(R.string.connect)
        installTmmsButton.visibility = View.VISIBLE

        // Passes resultQrcodeText as well, together with the separate encryption type, SSID and
        // password fields.
        installTmmsButton.setOnClickListener(View.OnClickListener {
          resultPresenter.connectWifi(
            this@ResultActivity, wifiEncryptionType,
            wifiSsid, wifiPassword, resultQrcodeText
          )
        })
      }
    }
  }

  /**
   * Cancels the pending direct-open task, so the browser does not open after the screen is gone.
   */
  override fun onDestroy() {
    directOpenTimer?.cancel()
    super.onDestroy()
  }

  /**
   * Sets the result and finishes before super.onBackPressed runs, so the caller still receives the
   * rating flag when the user goes back.
   */
  override fun onBackPressed() {
    finishWithResult()
    super.onBackPressed()
  }

  /**
   * Shows the text layout and then a search button for the product. The search uses displayValue,
   * not the raw text.
   */
  override fun showProductResult(result: String, displayValue: String) {
    runOnUiThread {
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        messageResultContainer.layoutParams = layoutParams


        scanOtherText.visibility = View.VISIBLE
        showTextResult(result)
        resultImage.setImageResource(R.drawable.ic_shopping_cart_black_24dp)
        resultImage.visibility = View.VISIBLE

        // Hides the extra button, which showDangerousResult made visible through showTextResult.
        extraButton.visibility = View.GONE
        installTmmsButton.text = getString(R.string.search_product)
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          resultPresenter.searchWeb(displayValue)
        })

        resultStatusText.text = getString(R.string.type_product)
        // Overrides the scan text with the summary if one was built, and otherwise with the stored
        // display value.
        scanResultText.text = if (extraTextInfo.isNullOrEmpty()) regularScanText else extraTextInfo
      }
    }
  }

  /**
   * Starts from showDangerousResult(false) and replaces its red state with the grey "no internet"
   * state. It keeps copy on the open button and offers opening the page anyway.
   */
  override fun showNoInternet(result: String) {
    runOnUiThread {
      binding. run {
        scanOtherText.visibility = View.VISIBLE
        resultProgress.visibility = View.GONE
        // On the main thread, runOnUiThread inside showDangerousResult runs at once, so its
        // settings are in place before the lines below overwrite them.
        showDangerousResult(false)
        resultImage.setImageDrawable(resources.getDrawable(R.mipmap.ico_tmqr_status_gray))
        resultImage.visibility = View.VISIBLE
        resultStatusText.text = getString(R.string.no_internet)
        resultStatusText.visibility = View.VISIBLE
        resultStatusText.setTextColor(resources.getColor(R.color.grey))
        messageResultText.text = resources.getString(R.string.no_internet_message)
        messageResultContainer.visibility = View.VISIBLE
        extraButton.visibility = View.GONE
        openButton.visibility = View.VISIBLE
        openButton.text = getString(R.string.copy_data)
        openButton.setOnClickListener(View.OnClickListener {
          Analytics.getInstance(applicationContext)
            .logEvent(Constants.copyEvent(), null)
          val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          clipboard.setText(curResultText)
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(
              this@ResultActivity,
              getString(R.string.copy_success), Toast.LENGTH_LONG
            ).show()
          }
        })
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          resultPresenter.goToBrowser()
        })
        installTmmsButton.text = getText(R.string.open)
      }
    }
  }

  /**
   * Shows the text layout with a button that searches for the book by displayValue.
   */
  override fun showBookResult(result: String, displayValue: String) {
    runOnUiThread {
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultText.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        messageResultText.layoutParams = layoutParams


        scanOtherText.visibility = View.VISIBLE
        showTextResult(result)
        resultImage.setImageResource(R.drawable.ic_book)
        resultImage.visibility = View.VISIBLE

        extraButton.visibility = View.GONE
        installTmmsButton.text = getString(R.string.search_book)
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          resultPresenter.searchWeb(displayValue)
        })

        resultStatusText.text = getString(R.string.type_book)
      }
    }
  }

  /**
   * Is both the red "unwanted page" screen and the base that showTextResult, showNoInternet and
   * showError build on by passing false. With false, the install button is hidden and the message
   * has no promotion text. The extra button still offers a confirmed open, which callers hide when
   * they need to.
   */
  override fun showDangerousResult(isDangerous: Boolean) {
    runOnUiThread {
      binding.gapView.visibility = View.VISIBLE
      // The install promotion appears only when promotion is on and the page is dangerous. In that
      // case the gap is reduced to 1 pixel and the promotion time is recorded.
      if (showAdPromote && isDangerous) {
        CommonUtils.setViewHeight(binding.gapView,1)
        CommonUtils.sendPromoteEvent(this, Constants.dangerousUrlPromote())
        binding.installTmmsButton.text = getString(R.string.tmms_install_btn)
        binding.installTmmsButton.setOnClickListener(View.OnClickListener {
          PromotionHelper.openPromoteStore(this, Constants.dangerousUrlPromote())
        })

        updateAdPromoteTime()
      }

      binding. scanOtherText.visibility = View.VISIBLE
      binding. openButton.visibility = View.VISIBLE

      binding. installTmmsButton.visibility = if (showAdPromote && isDangerous) View.VISIBLE else View.GONE

      // Example: with promotion on and a dangerous page, the message is the dangerous-page text,
      // then a newline, then the promotion text. In all other cases it is the dangerous-page text
      // alone.
      binding. messageResultText.text =
          if (showAdPromote && isDangerous) resources.getString(R.string.dangerous_uri_message)
            .toString() + "\n" + PromotionHelper.getDangerousUriMessage(this) else resources.getString(
            R.string.dangerous_uri_message
          )
      binding. messageResultContainer.visibility = View.VISIBLE
      binding. resultImage.setImageDrawable(resources.getDrawable(R.mipmap.ico_tmqr_status_red))
      binding. resultImage.visibility = View.VISIBLE

      binding. resultStatusText.text = getString(R.string.unwanted_webpage)
      binding. resultStatusText.visibility = View.VISIBLE
      binding. resultStatusText.setTextColor(resources.getColor(R.color.red))

      binding. extraButton.visibility = View.VISIBLE
      binding. extraButton.text = getString(R.string.dangerous_uri_open_btn)
      // Opening the page goes through a confirm dialog. Only the positive button reaches
      // goToBrowser, and both buttons close the dialog.
      binding. extraButton.setOnClickListener(View.OnClickListener {
        val dialog = ConfirmDialog(this)
        dialog.show()
        dialog.setMessage(getString(R.string.dangerous_message))
        dialog.setNegativeButton(getString(R.string.no))
          {
          dialog.dismiss()
        }
        dialog.setPositiveButton(getString(R.string.open)) {
            dialog.dismiss()
          resultPresenter.goToBrowser()
        }
      })
      binding. openButton.text = getString(R.string.copy_data)
      binding. openButton.setOnClickListener(View.OnClickListener {
        Analytics.getInstance(applicationContext).logEvent(Constants.copyEvent(), null)
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setText(curResultText)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          Toast.makeText(
            this@ResultActivity,
            getString(R.string.copy_success),
            Toast.LENGTH_LONG
          ).show()
        }
      })
    }
  }

  /**
   * This is not posted to the main thread, so callers have to be on it already.
   */
  override fun hideProgress() {
    binding.resultProgress.visibility = View.GONE
  }

  /**
   * Builds on the text layout and then shows the formatted license details. The copy button and
   * the raw/formatted toggle both read curResultText.
   */
  override fun showDriverLicenseResult(result: String, displayValue: String) {
    runOnUiThread {
      // The summary is built before the layout, so that scanResultText at the end of this block
      // shows it.
      extraTextInfo = presenter.buildLicenseSummary(this, driverLicense)
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        messageResultContainer.layoutParams = layoutParams

        scanOtherText.visibility = View.VISIBLE
        showTextResult(result)
        // This replaces the raw text that showTextResult has just put into the message box. It
        // also makes copy use the formatted text until the toggle is tapped.
        curResultText = presenter.buildLicenseDetails(this@ResultActivity, driverLicense)
        showingFormatted = true
        messageResultText.text = curResultText
        resultStatusText.text = getString(R.string.type_driver_license)
        resultImage.setImageResource(R.drawable.ic_driver_license)
        resultImage.visibility = View.VISIBLE
        extraButton.visibility = View.GONE
        installTmmsButton.text = getString(R.string.copy_data)
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          Analytics.getInstance(applicationContext)
            .logEvent(Constants.copyEvent(), null)
          val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          clipboard.setText(curResultText)
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(
              this@ResultActivity,
              getString(R.string.copy_success), Toast.LENGTH_LONG
            ).show()
          }
        })
        toggleFormatButton.visibility = View.VISIBLE
        toggleFormatButton.setOnClickListener(View.OnClickListener {
          // Switch between the raw and the formatted license text
          if (showingFormatted) {
            showingFormatted = false
            curResultText = resultQrcodeText
            toggleFormatButton.text = getString(R.string.action_see_formatted)
          } else {
            showingFormatted = true
            curResultText = presenter.buildLicenseDetails(this@ResultActivity, driverLicense)
            toggleFormatButton.text = getString(R.string.action_see_raw)
          }
          messageResultText.text = curResultText
        })
        scanResultText.text = if (extraTextInfo.isNullOrEmpty()) regularScanText else extraTextInfo
      }
    }
  }

  /**
   * Reuses showDangerousResult(false) and turns it into a grey error state. The only action left
   * is OK, which returns the result and finishes.
   */
  override fun showError() {
    binding. run {
      resultProgress.visibility = View.GONE
      scanOtherText.visibility = View.VISIBLE
      // Because this method is not wrapped in runOnUiThread, it has to run on the main thread.
      // That way the base layout is applied before the overrides below.
      showDangerousResult(false)
      resultImage.setImageDrawable(resources.getDrawable(R.mipmap.ico_tmqr_status_gray))
      resultImage.visibility = View.VISIBLE
      resultStatusText.text = getString(R.string.error)
      resultStatusText.visibility = View.VISIBLE
      resultStatusText.setTextColor(resources.getColor(R.color.grey))
      messageResultText.text = resources.getString(R.string.error_message)
      messageResultContainer.visibility = View.VISIBLE
      openButton.visibility = View.GONE
      extraButton.visibility = View.GONE
      installTmmsButton.text = getString(R.string.ok)
      installTmmsButton.visibility = View.VISIBLE
      bitmapImage.scaleType = ImageView.ScaleType.FIT_CENTER
      installTmmsButton.setOnClickListener(View.OnClickListener {
        finishWithResult()
      })
    }
  }

  /**
   * Shows the unverified-URL state. Open goes straight to the browser with no confirmation, and
   * the promotion panel is shown when showAdPromote is set.
   */
  override fun showUnknownResult() {
    runOnUiThread {
      binding. run {
        gapView.visibility = if (showAdPromote) View.GONE else View.VISIBLE
        if (showAdPromote) {
          CommonUtils.sendPromoteEvent(this@ResultActivity, Constants.unknownUrlPromote())
          // Replaces the safe-URL store listener that onCreate set, so a tap opens the store with
          // the unknown-URL promotion.
          tmmsIconImage.setOnClickListener(View.OnClickListener {
            PromotionHelper.openPromoteStore(this@ResultActivity, Constants.unknownUrlPromote())
          })
        }
        tmmsPromoteLayout.visibility = if (showAdPromote) View.VISIBLE else View.GONE
        adTitleText.text = PromotionHelper.getUnverifiedUriTitle(this@ResultActivity)
        adContentText.text = PromotionHelper.getUnverifiedUriContent(this@ResultActivity)
        scanOtherText.visibility = View.VISIBLE
        resultStatusText.text = getString(R.string.unkown_uri)
        resultStatusText.visibility = View.VISIBLE
        extraButton.visibility = View.VISIBLE
        extraButton.text = getString(R.string.open)
        installTmmsButton.visibility = View.GONE
        messageResultText.text = getString(R.string.unkown_uri_message)
        messageResultContainer.visibility = View.VISIBLE
        extraButton.setOnClickListener(View.OnClickListener {
          resultPresenter.goToBrowser()
        })
        openButton.visibility = View.VISIBLE
        openButton.text = getString(R.string.copy_data)
        openButton.setOnClickListener(View.OnClickListener {
          Analytics.getInstance(applicationContext)
            .logEvent(Constants.copyEvent(), null)
          val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
          clipboard.setText(curResultText)
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Toast.makeText(
              this@ResultActivity,
              getString(R.string.copy_success), Toast.LENGTH_LONG
            ).show()
          }
        })
      }
      // Is called even when promotion is off, but updateAdPromoteTime ignores the call in that
      // case.
      updateAdPromoteTime()
    }
  }

  /**
   * Shows the text layout with a Save button. Saving needs both read and write contacts
   * permission. Without them, the tap remembers the contact and asks for the permissions, and
   * onRequestPermissionsResult replays the tap.
   */
  override fun showContactResult(result: String, displayValue: String) {
    runOnUiThread {
      binding.run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultText.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        messageResultText.layoutParams = layoutParams

        scanOtherText.visibility = View.VISIBLE
        // Clears any contact left over from an earlier binding, so a stale request cannot replay a
        // Save.
        pendingContact = ""
        showTextResult(result)
        resultStatusText.text = getString(R.string.type_contact)
        resultImage.setImageResource(R.drawable.ic_perm_contact_calendar_black_24dp)
        resultImage.visibility = View.VISIBLE
        installTmmsButton.text = getString(R.string.save)
        installTmmsButton.visibility = View.VISIBLE
        val permissions = arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        installTmmsButton.setOnClickListener(View.OnClickListener {
          // The Save happens only when both permissions are granted. If either one is missing, the
          // permission request path is taken instead.
          if (ContextCompat.checkSelfPermission(TmmsApp.getAppContext(), permissions[0])
            == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(TmmsApp.getAppContext(), permissions[1])
            == PackageManager.PERMISSION_GRANTED
          ) {
            resultPresenter.addContact(result, displayValue)
            // After adding the contact, this turns later taps into an "already saved" message.
            showContactSaved()
          } else {
            // Remembers that a Save is waiting, which lets onRequestPermissionsResult replay it.
            pendingContact = result
            ActivityCompat.requestPermissions(
              this@ResultActivity,
              permissions,
              permissionRequestCode
            )
          }
        })
      }
    }
  }

  // Both contacts permissions granted after a Save: that Save is carried out now.
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // The Save is replayed only for this activity's request code, with a Save pending and every
    // result granted. For example, results [GRANTED, DENIED] replay nothing and the contact stays
    // pending.
    if (requestCode == permissionRequestCode && !pendingContact.isNullOrEmpty()
      && grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      // Cleared before the replay, so that a later permission result cannot trigger the same Save
      // again.
      pendingContact = ""
      // Runs the Save listener again. With the permissions now granted, it adds the contact and
      // shows the saved message.
      binding.installTmmsButton.performClick()
    }
  }

  /**
   * Shows the text layout with a call button that dials displayValue.
   */
  override fun showPhoneResult(result: String, displayValue: String) {
    runOnUiThread {
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        messageResultContainer.layoutParams = layoutParams

        scanOtherText.visibility = View.VISIBLE
        showTextResult(result)
        resultImage.setImageResource(R.drawable.ic_phone_black_24dp)
        resultImage.visibility = View.VISIBLE

        installTmmsButton.text = getString(R.string.call_phone)
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          resultPresenter.dialPhone(displayValue)
        })
      }
    }
  }

  /**
   * Shows the text layout with a button that sends the emailData taken from the intent, not the
   * text shown on screen.
   */
  override fun showEmailResult(result: String, displayValue: String) {
    runOnUiThread {
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        messageResultContainer.layoutParams = layoutParams

        scanOtherText.visibility = View.VISIBLE

        showTextResult(result)
        resultImage.setImageResource(R.drawable.ic_email_black_24dp)
        resultStatusText.text = getString(R.string.type_email)
        resultImage.visibility = View.VISIBLE
        installTmmsButton.text = getString(R.string.send_email)
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          resultPresenter.sendEmail(emailData)
        })
      }
    }
  }

  /**
   * Shows the text layout with a button that opens the map for displayValue.
   */
  override fun showLocationResult(result: String, displayValue: String) {
    runOnUiThread {
      binding. run {
        CommonUtils.setViewHeight(gapView, 1)
        messageResultContainer.background =
          resources.getDrawable(R.drawable.scan_result_text_border)
        val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
        messageResultText.setPadding(padding, padding, padding, padding)

        val layoutParams: RelativeLayout.LayoutParams =
          messageResultContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
        layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
        messageResultContainer.layoutParams = layoutParams

        scanOtherText.visibility = View.VISIBLE
        showTextResult(result)
        resultImage.setImageResource(R.drawable.ic_location_on_black_24dp)
        resultImage.visibility = View.VISIBLE

        installTmmsButton.text = getString(R.string.open_map)
        installTmmsButton.visibility = View.VISIBLE
        installTmmsButton.setOnClickListener(View.OnClickListener {
          resultPresenter.openGeoLocation(displayValue)
        })
      }
    }
  }

  /**
   * Is the common base for the typed results. It resets the view through
   * showDangerousResult(false) and then sets the grey text state: copy on the install button,
   * share on the open button, and the extra button hidden.
   */
  override fun showTextResult(result: String) {
    binding.run {
      resultProgress.visibility = View.GONE

      scanOtherText.visibility = View.VISIBLE

      // This has to come first, because its assignments to the message, buttons and status are
      // overwritten by the lines below.
      showDangerousResult(false)
      CommonUtils.setViewHeight(gapView, 1)
      messageResultContainer.background = resources.getDrawable(R.drawable.scan_result_text_border)
      val padding: Int = DpUtils.dpToPx(this@ResultActivity, 10f)
      messageResultText.setPadding(padding, padding, padding, padding)
      val layoutParams: RelativeLayout.LayoutParams =
        messageResultContainer.layoutParams as RelativeLayout.LayoutParams
      layoutParams.topMargin = DpUtils.dpToPx(this@ResultActivity, 12f)
      layoutParams.bottomMargin = DpUtils.dpToPx(this@ResultActivity, 20f)
      messageResultContainer.layoutParams = layoutParams

      // The grey status icon replaces the red one that showDangerousResult has just set.
      resultImage.setImageDrawable(resources.getDrawable(R.mipmap.ico_tmqr_status_gray))

      resultImage.visibility = View.VISIBLE
      resultStatusText.text = getString(R.string.type_text)
      resultStatusText.visibility = View.VISIBLE
      resultStatusText.setTextColor(resources.getColor(R.color.grey))
      messageResultText.text = result
      messageResultContainer.visibility = View.VISIBLE
      installTmmsButton.text = getString(R.string.copy_data)
      installTmmsButton.visibility = View.VISIBLE

      openButton.text = getString(R.string.share_data)
      openButton.visibility = View.VISIBLE
      extraButton.visibility = View.GONE


      // Typed results that keep this button but change its label and listener replace this copy
      // handler.
      installTmmsButton.setOnClickListener(View.OnClickListener {
        Analytics.getInstance(applicationContext)
          .logEvent(Constants.copyEvent(), null)
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setText(curResultText)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          Toast.makeText(
            this@ResultActivity,
            getString(R.string.copy_success), Toast.LENGTH_LONG
          ).show()
        }
      })
      // Shares curResultText as plain text. The chooser title is the activity's title, and the
      // share intent starts in a new task.
      openButton.setOnClickListener(View.OnClickListener {
        Analytics.getInstance(applicationContext)
          .logEvent(Constants.shareEvent(), null)
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share")
        shareIntent.putExtra(Intent.EXTRA_TEXT, curResultText)
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(Intent.createChooser(shareIntent, title))
      })
    }
  }


}
