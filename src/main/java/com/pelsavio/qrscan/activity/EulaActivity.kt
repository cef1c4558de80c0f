/*
 * Shows the license screen and routes on from it: accepting stores the acceptance in QrScanPrefs,
 * opens BarcodeCaptureActivity, logs an accept event and closes this screen, while the three text
 * links open web pages whose URLs UrlBuilder builds for this activity.
 */
package com.pelsavio.qrscan.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.binding.EulaBinding
import com.pelsavio.qrscan.QrScanPrefs
import com.pelsavio.qrscan.TmmsApp
import com.pelsavio.qrscan.utils.UrlBuilder
import com.pelsavio.qrscan.utils.tclog.TcLogUtil

class EulaActivity : AppCompatActivity() {

    private lateinit var binding: EulaBinding

    private fun onAcceptClicked(view: View) {
        // Accepts the EULA
        QrScanPrefs.acceptEula()

        // Proceeds to the main QR scanner screen
        startActivity(Intent(this, BarcodeCaptureActivity::class.java))
        // The log call takes the application context, not this activity, which finish() below
        // closes.
        TcLogUtil.sentTcLog(TmmsApp.getAppContext(), "eula_page", "accept_eula", TcLogUtil.getUtmSourceJson())
        // Finishing removes the EULA screen from the back stack, so back from the scanner does not
        // return here.
        finish()
    }

    private fun onLicenseAgreementClicked(view: View) {
        // Any app that handles ACTION_VIEW for this URI can open it; startActivity throws
        // ActivityNotFoundException if none matches.
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(UrlBuilder.buildEulaUrl(this@EulaActivity))
        })
    }

    private fun onPrivacyClicked(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(UrlBuilder.buildPrivacyUrl(this@EulaActivity))
        })
    }

    private fun onDcnClicked(view: View) {
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(UrlBuilder.buildDcnUrl(this@EulaActivity))
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = EulaBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnAcceptEula.setOnClickListener(::onAcceptClicked)
        binding.rlMenu.visibility = View.GONE
        // Each link opens its document in a browser
        binding.tvLicenseAgreement.setOnClickListener(::onLicenseAgreementClicked)
        binding.tvPrivacy.setOnClickListener(::onPrivacyClicked)
        binding.tvDcn.setOnClickListener(::onDcnClicked)
    }
}
