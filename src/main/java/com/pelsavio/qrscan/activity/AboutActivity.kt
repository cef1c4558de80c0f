/*
 * Shows the about screen: a custom action-bar title with a back button, the product version, and
 * links that open the terms, privacy and website URLs or the third-party license screen. onCreate
 * inflates both bindings, formats the version code and wires each clickable view to a private
 * handler. Each handler receives the activity and the clicked view.
 */
package com.pelsavio.qrscan.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.utils.CommonUtils
import com.pelsavio.qrscan.utils.UrlBuilder
import app.binding.AboutBinding
import app.binding.ActionBarBinding

class AboutActivity : AppCompatActivity() {
    private lateinit var aboutBinding: AboutBinding
    private lateinit var actionBarBinding: ActionBarBinding

    /**
     * Each handler takes the activity explicitly and ignores the view; the click lambdas in
     * onCreate pass both.
     */
    private fun onCloseClicked(activity: AboutActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        activity.finish()
    }

    /**
     * The URL comes from UrlBuilder and is opened with ACTION_VIEW, so whichever installed app
     * handles it is used; startActivity throws if none does.
     */
    private fun openTermsLink(activity: AboutActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(UrlBuilder.buildEulaUrl(activity))
        }
        activity.startActivity(intent)
    }

    private fun openPrivacyLink(activity: AboutActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(UrlBuilder.buildPrivacyUrl(activity))
        }
        activity.startActivity(intent)
    }

    private fun openWebsiteLink(activity: AboutActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse(UrlBuilder.buildDcnUrl(activity))
        }
        activity.startActivity(intent)
    }

    private fun openLicenseList(activity: AboutActivity, @Suppress("UNUSED_PARAMETER") view: View) {
        val intent = Intent(activity, ThirdPartyLicenseActivity::class.java)
        intent.addCategory(activity.packageName)
        activity.startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        aboutBinding = AboutBinding.inflate(layoutInflater)
        setContentView(aboutBinding.root)
        // The !! requires the activity theme to supply an action bar; otherwise onCreate throws
        // here.
        val actionBar = supportActionBar!!
        actionBar.apply {
            // Showing only the custom view drops the default title and home button, so the
            // inflated bar below supplies the title and the back button.
            displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        }
        actionBarBinding = ActionBarBinding.inflate(layoutInflater)
        actionBar.customView = actionBarBinding.root
        actionBarBinding.titleText.text = resources.getString(R.string.about)

        // A 7-digit version code is shown as "a.b.c.defg"
        var version = "${CommonUtils.getVersionCode(this)}"
        // For example, 1234567 gives "1.2.3." from the first loop and "4567" from the second, so
        // it shows as 1.2.3.4567. Any other length, such as 123456, is shown unchanged.
        if (version.length == 7) {
            val stringBuilder = StringBuilder()
            for (i in 0..2) {
                stringBuilder.append("${version[i]}.")
            }
            for (i in 3..6) {
                stringBuilder.append("${version[i]}")
            }
            version = stringBuilder.toString()
        }
        aboutBinding.tvProductVersion.let {
            // The version text is appended directly after the localised label, with no separator
            // added here.
            it.text = getString(R.string.product_version) + version
        }

        val activity = this
        actionBarBinding.backButton.setOnClickListener {
            onCloseClicked(
                activity,
                it
            )
        }
        aboutBinding.tvOpenEula.setOnClickListener {
            openTermsLink(
                activity,
                it
            )
        }
        // The string resource carries <u> tags; removing them shows the text without that markup.
        aboutBinding.tvOpenPrivacy.text =
            getString(R.string.eula_privacy).replace("<u>", "").replace("</u>", "")
        aboutBinding.tvOpenPrivacy.setOnClickListener {
            openPrivacyLink(
                activity,
                it
            )
        }
        aboutBinding.tvDcn.setOnClickListener {
            openWebsiteLink(
                activity,
                it
            )
        }
        // Strips the same tags as the privacy link before the license-list handler is attached.
        aboutBinding.tvOpenSsl.text =
            getString(R.string.open_ssl).replace("<u>", "").replace("</u>", "")
        aboutBinding.tvOpenSsl.setOnClickListener {
            openLicenseList(
                activity,
                it
            )
        }
    }
}
