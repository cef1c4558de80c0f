/*
 * Shows a settings list whose rows are fixed by index: history, direct open, browser choice, about
 * and a promotion. The labels sit in items, built in onCreate; SettingsAdapter draws each row from
 * items and the "setting" preferences, and the item click listener acts on the same indices, so
 * the two must change together. Direct open and the chosen browser name live in the "setting"
 * preferences, and both the promotion row and its event depend on CommonUtils.isPromoHidden().
 */
package com.pelsavio.qrscan.activity

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import analytics.Analytics
import barcode.parse.ApplicationInfoWrapper
import app.binding.ActionBarBinding
import app.binding.SettingBinding
import app.util.AppContextHolder
import com.pelsavio.qrscan.Constants
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.cunstomview.ChooseBrowserView
import com.pelsavio.qrscan.utils.BrowsersUtils
import com.pelsavio.qrscan.utils.CommonUtils
import com.pelsavio.qrscan.utils.PromotionHelper

class SettingActivity : AppCompatActivity() {
    /**
     * Filled in onCreate before the adapter is attached; the adapter reads it with !!, so it must
     * not be read earlier.
     */
    private var items: Array<String?>? = null

    private lateinit var binding: SettingBinding
    private lateinit var actionBarBinding: ActionBarBinding

    private fun onBackClicked(v: View) {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sets up action bar with title and back navigation
        val bar = supportActionBar
        // The activity theme must supply an action bar, or this throws NullPointerException;
        // DISPLAY_SHOW_CUSTOM shows only the custom view set below.
        bar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBarBinding = ActionBarBinding.inflate(layoutInflater)
        bar.setCustomView(actionBarBinding.root)
        actionBarBinding.titleText.text = resources.getString(R.string.setting)

        actionBarBinding.backButton.setOnClickListener(::onBackClicked)

        // Initializes settings list items
        items = arrayOfNulls(5)
        // The index order is shared with getView and the click listener: 0 history, 1 direct open,
        // 2 browser, 3 about, 4 promotion. The promotion must stay last, since getCount drops the
        // last element when it is hidden.
        items!![0] = resources.getString(R.string.history)
        items!![1] = resources.getString(R.string.direct_open)
        items!![2] = resources.getString(R.string.setting_choose_browser)
        items!![3] = resources.getString(R.string.about)
        items!![4] = PromotionHelper.getPromoteName(this@SettingActivity)

        // Sets up adapter for the settings list
        binding.lvSetting.adapter = SettingsAdapter()
        // A one-pixel black line separates the rows.
        binding.lvSetting.divider = ColorDrawable(Color.BLACK)
        binding.lvSetting.dividerHeight = 1
        binding.lvSetting.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                if (position == 0) { // History item clicked, navigates to HistoryActivity
                    startActivity(Intent(this@SettingActivity, HistoryActivity::class.java))
                } else if (position == 1) { // Direct open checkbox toggled
                    // Flipping the checkbox fires the change listener set in getView for row 1,
                    // which saves direct_open and reports it; the click itself writes nothing.
                    val cb = view.findViewById<CheckBox>(R.id.setting_listview_item_cb)
                    cb.isChecked = !cb.isChecked
                } else if (position == 2) { //choose browser item clicked
                    // With a null observable no dialog is shown and the click does nothing.
                    val browsersObservable = BrowsersUtils.createBrowsersObservable(this@SettingActivity)
                    val chooseBrowser = view.findViewById<TextView>(R.id.tv_setting_desc_browser)
                    val pref = getSharedPreferences("setting", MODE_PRIVATE)
                    if (browsersObservable != null) {
                        // Each emitted list opens a chooser dialog; when it closes, the row's text
                        // is reread from chosen_browser_name, falling back to
                        // setting_choose_browser_let_me_choose when the key is absent.
                        browsersObservable.subscribe { list ->
                            val dismissListener: DialogInterface.OnDismissListener
                            // With one browser or none the list is shown as it came; with two or
                            // more, a wrapper built from true and null goes in at index 0, ahead
                            // of the browsers.
                            if (list.size <= 1) {
                                dismissListener =
                                    DialogInterface.OnDismissListener {
                                        val browser = pref.getString("chosen_browser_name", null)
                                        if (browser == null) {
                                            chooseBrowser.text = getString(R.string.setting_choose_browser_let_me_choose)
                                        } else {
                                            chooseBrowser.text = browser
                                        }
                                    }
                            } else {
                                // This changes the emitted list itself, so it must be a mutable
                                // ArrayList.
                                list.add(0, ApplicationInfoWrapper(true, null))
                                dismissListener =
                                    DialogInterface.OnDismissListener {
                                        val browser = pref.getString("chosen_browser_name", null)
                                        if (browser == null) {
                                            chooseBrowser.text = getString(R.string.setting_choose_browser_let_me_choose)
                                        } else {
                                            chooseBrowser.text = browser
                                        }
                                    }
                            }
                            showChooseBrowserDialog(
                                this@SettingActivity,
                                list,
                                dismissListener
                            )
                        }
                    }
                } else if (position == 3) { // About item clicked, navigates to AboutActivity
                    startActivity(Intent(this@SettingActivity, AboutActivity::class.java))
                } else if (position == 4) {
                    // Opens the promotion store with the settings source; this row can be clicked
                    // only when the promotion is not hidden.
                    PromotionHelper.openPromoteStore(
                        this@SettingActivity,
                        Constants.settingsPromoteSource()
                    )
                }
            }
        // The promote event is sent once per onCreate, under the same condition that keeps row 4
        // in the list.
        if (!CommonUtils.isPromoHidden()) {
            CommonUtils.sendPromoteEvent(this.applicationContext, Constants.settingsPromoteSource())
        }
    }

    /**
     * Handles key events; closes activity when back button is pressed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish()
        }
        // Only back is reported as handled; other keys return false without calling super.
        return keyCode == KeyEvent.KEYCODE_BACK
    }

    /**
     * Adapter class that handles displaying each item in the settings list;
     * includes logic for toggling direct open preference.
     */
    inner class SettingsAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return if (CommonUtils.isPromoHidden()) {
                // When isPromoHidden() is true, the last item (the promotion at index 4) is not
                // shown and rows 0 to 3 remain.
                items!!.size - 1
            } else {
                items!!.size
            }
        }

        /**
         * The item is the position itself, not the label.
         */
        override fun getItem(position: Int): Any {
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A fresh row is inflated on every call and convertView is not used, so each row's
            // state is rebuilt from preferences whenever it is drawn.
            val curView =
                LayoutInflater.from(applicationContext).inflate(R.layout.setting_listview_item, null)
            val tv1 = curView.findViewById<TextView>(R.id.setting_listview_item_tv1)
            // Description line, used only by the promotion item
            val descTextView= curView.findViewById<TextView>(R.id.tv_setting_desc)
            // Hidden by default; only row 4 turns it back on.
            descTextView.visibility=View.GONE
            tv1.text = items!![position]
            // Checkbox for the "Direct Open" item
            val cb = curView.findViewById<CheckBox>(R.id.setting_listview_item_cb)

            if (position == 1) {
                cb.visibility = View.VISIBLE
                val pref = getSharedPreferences("setting", MODE_PRIVATE)
                val isDirect = pref.getBoolean("direct_open", false)
                // The saved value is set before the listener is attached, so restoring it neither
                // writes nor reports it again.
                cb.isChecked = isDirect
                /* Sets checkbox change listener to save user preference for direct open setting and report it */
                cb.setOnCheckedChangeListener { buttonView, isChecked ->
                    val editor = pref.edit()
                    editor.putBoolean("direct_open", isChecked)
                    editor.apply()
                    // apply() updates the in-memory preferences at once, so this re-read already
                    // returns isChecked; Analytics receives it as the string true or false.
                    Analytics.getInstance(this@SettingActivity.applicationContext)
                        .setParam(
                            Constants.directOpenEventKey(),
                            getSharedPreferences(
                                "setting",
                                MODE_PRIVATE
                            ).getBoolean("direct_open", false).toString()
                        )
                }
            }
            if (position == 2) {
                // Row 2 shows the chosen browser name instead of a checkbox; a missing or empty
                // name shows setting_choose_browser_let_me_choose.
                cb.visibility=View.GONE
                val chooseBrowser = curView.findViewById<TextView>(R.id.tv_setting_desc_browser)
                chooseBrowser.visibility=View.VISIBLE
                val pref = getSharedPreferences("setting", MODE_PRIVATE)
                val chosenBrowser = pref.getString("chosen_browser_name", null)
                if (chosenBrowser == null || chosenBrowser.isEmpty()){
                    chooseBrowser.text = getString(R.string.setting_choose_browser_let_me_choose)
                } else {
                    chooseBrowser.text = chosenBrowser
                }
            }
            if (position == 4) {
                descTextView.visibility = View.VISIBLE
                // Without a context from AppContextHolder the description stays unset, while the
                // icon below is still shown.
                val context = AppContextHolder.getContext()
                if (context != null) {
                    descTextView.text = PromotionHelper.getSettingsPromoteContent(context)
                }
                val settingsPromoteIcon = curView.findViewById<ImageView>(R.id.iv_item)
                settingsPromoteIcon.visibility = View.VISIBLE
                settingsPromoteIcon.setImageResource(PromotionHelper.getPromoteIconRes())
            }
            return curView
        }
    }

    // Shows a dialog listing the browsers to choose from
    private fun showChooseBrowserDialog(context: Context, browsers: ArrayList<ApplicationInfoWrapper>, listener: DialogInterface.OnDismissListener) {
        val dialog = Dialog(context)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = ChooseBrowserView(context, dialog)
        dialog.setContentView(view)
        // The list goes to the view after setContentView, in the order it came, including any
        // wrapper added at index 0.
        view.showSimpleList(browsers)

        //set background transparent
        // The window background is transparent, so the dialog shows no default frame behind the
        // custom view.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The dismiss listener runs however the dialog closes, and that is what refreshes the
        // browser row's text in the click handler.
        dialog.setOnDismissListener(listener)
        dialog.show()
    }
}
