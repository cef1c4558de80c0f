/*
 * A list row that shows one browser, or a "let me choose" entry, and acts on a tap. The caller
 * sets the public fields and calls setLetMeChoose, then calls updateView, which fills the icon and
 * label and installs the click handler. The handler reads the fields at tap time. It does one of
 * two things: in setting mode it saves the choice to the "setting" preferences; otherwise it opens
 * url in the chosen browser, saving the choice first when noMoreAsk is set. Either way it
 * dismisses the dialog.
 */
package com.pelsavio.qrscan.cunstomview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import app.binding.ChooseBrowserItemBinding
import com.pelsavio.qrscan.R
import app.util.PackageInfos

class ChooseBrowserItem @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    val binding = ChooseBrowserItemBinding.inflate(LayoutInflater.from(context), this, true)

    var browserPkg: String? = null
    var url: String? = null
    var browserName: String? = null
    var iconDrawable: Drawable? = null
    private var letMeChoose = false
    var forSetting: Boolean = false
    var noMoreAsk: Boolean = false
    var dialog: Dialog? = null

    /**
     * letMeChoose is private, so this is the only way to set it; call it before updateView,
     * because the row's look is decided there.
     */
    fun setLetMeChoose(letMeChoose: Boolean) {
        this.letMeChoose = letMeChoose
    }

    fun updateView() {
        if (letMeChoose) {
            binding.icon.setImageResource(R.drawable.ic_choose)
            binding.label.setText(R.string.setting_choose_browser_let_me_choose)
        } else {
            binding.icon.setImageDrawable(iconDrawable)
            binding.label.text = browserName
        }
        // The lambda reads the properties when tapped, not when installed, so a field changed
        // after updateView still affects the tap.
        binding.root.setOnClickListener { v ->
            val sp = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
            // "Let me choose" stores no browser, so the user is asked again next time
            val choosePkg = if (letMeChoose) null else browserPkg
            val chooseName = if (letMeChoose) null else browserName
            // In setting mode nothing is opened; commit() writes the two keys synchronously before
            // the dialog closes.
            if (forSetting) {
                sp.edit().putString("chosen_browser", choosePkg)
                    .putString("chosen_browser_name", chooseName)
                    .commit()
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.setPackage(browserPkg)
                // If the named package cannot handle the url, the row falls back to a plain
                // ACTION_VIEW with no package, letting the system pick; the choice is saved only
                // on the resolved path.
                if (intent.resolveActivity(PackageInfos.getPackageManager()) != null) {
                    if (noMoreAsk) {
                        sp.edit().putString("chosen_browser", choosePkg)
                            .putString("chosen_browser_name", chooseName)
                            .commit()
                    }
                    binding.root.context.startActivity(intent)
                } else {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    binding.root.context.startActivity(intent)
                }
            }
            // Runs after every branch; a null dialog means nothing is dismissed.
            dialog?.dismiss()
        }
    }
}
