/*
 * Shows the bundled third-party license page from the app assets in a WebView, under a custom
 * action bar whose back button closes the screen.
 */
package com.pelsavio.qrscan.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.pelsavio.qrscan.R
import app.binding.ActionBarBinding

class ThirdPartyLicenseActivity : AppCompatActivity() {

    /**
     * The android_asset path is read from the app package itself, so the page loads without
     * network access.
     */
    private val licenseUrl = "file:///android_asset/3plinfo.html"

    private lateinit var actionBarBinding : ActionBarBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.third_party_license)

        supportActionBar!!.setTitle(R.string.preference_3rd_party_license_title)
        // Only DISPLAY_SHOW_CUSTOM is set, which hides the standard title, so the visible title is
        // the custom view's text set a few lines below.
        supportActionBar!!.setDisplayOptions(androidx.appcompat.app.ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBarBinding = ActionBarBinding.inflate(layoutInflater)
        supportActionBar!!.setCustomView(actionBarBinding.root)
        actionBarBinding.titleText.text = resources.getString(R.string.preference_3rd_party_license_title)
        actionBarBinding.backButton.setOnClickListener { onCloseClicked(it) }

        val wv = findViewById<WebView>(R.id.wv_license)
        wv.isVerticalScrollBarEnabled = true
        wv.isHorizontalScrollBarEnabled = true

        wv.loadUrl(licenseUrl)
    }

    private fun onCloseClicked(view: View) {
        finish()
    }
}
