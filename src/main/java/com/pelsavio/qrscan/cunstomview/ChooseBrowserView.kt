/*
 * The dialog body for picking a browser, filled by one of two entry points that share the same
 * sizing. showBrowsers lists browsers for opening a given url and wires a "don't ask again"
 * checkbox that refills the adapter. showSimpleList hides that header and lists browsers with no
 * url. Both set this view to 85% of the screen width and cap the list at 60% of the screen height.
 * The view's layoutParams must already exist before either call, because the width is written into
 * them directly.
 */
package com.pelsavio.qrscan.cunstomview

import adapter.BrowserListAdapter
import android.app.Dialog
import android.content.Context
import barcode.parse.ApplicationInfoWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ChooseBrowserViewBinding
import com.pelsavio.qrscan.utils.CommonUtils

class ChooseBrowserView(context: Context, val dialog: Dialog) : FrameLayout(context) {

    val binding = ChooseBrowserViewBinding
        .inflate(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater, this, true)

    fun showBrowsers(url: String, list: ArrayList<ApplicationInfoWrapper>) {
        val dm = context.resources.displayMetrics
        val height = dm.heightPixels
        val width = dm.widthPixels

        // For example, a 1080 px wide screen gives 918 px for the dialog body.
        this@ChooseBrowserView.layoutParams.width = (width * .85f).toInt()
        requestLayout()
        try {
            val params = binding.browserList.layoutParams as ConstraintLayout.LayoutParams
            params.matchConstraintMaxHeight = (height*.6f).toInt()
            // The list is 24 dp, converted by CommonUtils.dpToPx, narrower than the body it sits
            // in.
            params.width = this@ChooseBrowserView.layoutParams.width - CommonUtils.dpToPx(context, 24f)
            binding.browserList.layoutParams = params
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // The same adapter instance is shared by the checkbox listener and the list, so toggling
        // refills what is on screen.
        val adapter = BrowserListAdapter(context, url, false, dialog)

        // The "don't ask again" box: ticking it refills the same list with rows that remember the
        // browser chosen, and shows or hides the hint.
        binding.filterCheckBox.setOnCheckedChangeListener { _, isChecked ->
            binding.filterGroup.visibility = if (isChecked) View.VISIBLE else View.GONE
            adapter.setItems(list, isChecked)
        }

        // Tapping the label flips the box, which fires the listener above just as a tap on the box
        // would.
        binding.filterLabel.setOnClickListener {
            binding.filterCheckBox.isChecked = !binding.filterCheckBox.isChecked
        }

        binding.browserList.layoutManager = LinearLayoutManager(context)
        binding.browserList.adapter = adapter
        // The first fill uses the box's current state, so a box already ticked in the layout
        // starts in remember mode.
        adapter.setItems(list, binding.filterCheckBox.isChecked)
    }

    fun showSimpleList(list: ArrayList<ApplicationInfoWrapper>) {
        val dm = context.resources.displayMetrics
        val height = dm.heightPixels
        val width = dm.widthPixels

        this@ChooseBrowserView.layoutParams.width = (width * .85f).toInt()
        requestLayout()
        try {
            val params = binding.browserList.layoutParams as ConstraintLayout.LayoutParams
            params.matchConstraintMaxHeight = (height*.6f).toInt()
            params.width = this@ChooseBrowserView.layoutParams.width - CommonUtils.dpToPx(context, 24f)
            binding.browserList.layoutParams = params
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        // The plain list has no "don't ask again" box and gets no url.
        binding.filterHeader.visibility = View.GONE
        binding.browserList.layoutManager = LinearLayoutManager(context)
        // Passes true where showBrowsers passes false, and passes no url.
        val adapter = BrowserListAdapter(context, null, true, dialog)
        binding.browserList.adapter = adapter
        adapter.setItems(list, false)
    }
}
