/*
 * Shows the scan history stored through QrDbHelper as a list and lets the user open, copy, tag or
 * delete entries. onCreate installs a custom action bar, then builds the overflow popup and the
 * list; the adapter reads the activity's historyList and selection sets on every getView, so
 * refreshing means reassigning or clearing historyList and calling notifyDataSetChanged. A long
 * press turns on selection mode: row checkboxes fill selectedUrls and selectedContents, and the
 * more button then deletes those keys instead of opening the popup. resetToNormalMode re-queries
 * the database, leaves selection mode and empties both sets.
 */
package com.pelsavio.qrscan.activity

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import app.binding.ActionBarBinding
import app.binding.HistoryBinding

import com.pelsavio.qrscan.Constants
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.db.QrDbHelper
import com.pelsavio.qrscan.utils.CommonUtils
import barcode.parse.BarcodeRecord
import barcode.result.BarcodeParseResult
import dialog.ConfirmDialog
import analytics.Analytics

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Displays recently scanned codes and allows users to manage them.
 */
class HistoryActivity : AppCompatActivity() {

    private lateinit var binding: HistoryBinding
    private var adapter: HistoryAdapter? = null // Adapter for the list view
    /** Cached history entries queried from the database. */
    var historyList: ArrayList<BarcodeRecord>? = null
        private set
    private lateinit var actionBarBinding: ActionBarBinding // Top bar controls
    private var selectionMode = false // Tracks whether items are selectable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = HistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Customize the action bar with the back arrow and more menu
        supportActionBar!!.apply {
            setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
            actionBarBinding = ActionBarBinding.inflate(layoutInflater)
            customView = actionBarBinding.root
            // Set the title and enable the back button interaction
            actionBarBinding.titleText.text =
                resources.getString(R.string.history)
            // In selection mode the back control leaves that mode instead of closing the screen.
            actionBarBinding.backLayout.setOnClickListener { v: View? ->
                if (selectionMode) {
                    resetToNormalMode()
                } else {
                    finish()
                }
            }
            actionBarBinding.moreButton.visibility = View.VISIBLE
        }
        // The menu is set up before setupList assigns the adapter; this works because adapter is
        // only dereferenced inside click handlers, which run after onCreate returns.
        setupOverflowMenu()
        setupList()
    }

    /**
     * Create an overflow menu containing the "Delete All" entry.
     */
    private fun setupOverflowMenu() {
        // Builds the popup once; every later tap on the more button outside selection mode shows
        // this same instance.
        val popup = PopupMenu(this@HistoryActivity, actionBarBinding.moreButton)
        val menu = popup.menu
        menu.add(0, deleteMenuId, 0, this@HistoryActivity.getText(R.string.delete_all))
        // The second item uses id deleteMenuId + 1 (3) and has no branch below, so choosing it
        // only closes the popup.
        menu.add(0, deleteMenuId + 1, 1, this@HistoryActivity.getText(R.string.cancle))
        popup.setOnMenuItemClickListener { menuItem: MenuItem ->
            // Delete all records when the delete option is selected
            if (menuItem.itemId == deleteMenuId) {
                val deleteDialog = ConfirmDialog(this@HistoryActivity)
                deleteDialog.show()
                deleteDialog.setMessage(
                    getString(
                        R.string.delete_history_str
                    )
                )
                deleteDialog.centerButtons()
                deleteDialog.setNegativeButton(
                    getString(R.string.cancle),
                    View.OnClickListener { deleteDialog.dismiss() })
                deleteDialog.setPositiveButton(
                    getString(R.string.delete),
                    View.OnClickListener {
                        // Empties the database, then clears the cached list in place so getCount
                        // drops to 0 without another query.
                        QrDbHelper.instance.clearAll()
                        deleteDialog.dismiss()
                        historyList?.clear()
                        adapter!!.notifyDataSetChanged()
                    })
            }
            // Returning false reports the item click as not consumed.
            false
        }
        // In selection mode delete the selected records, otherwise show the popup
        actionBarBinding.moreButton.setOnClickListener { v: View? ->
            if (selectionMode) {
                // In selection mode the more button deletes the checked rows, with the same
                // confirmation text as delete-all.
                val deleteDialog = ConfirmDialog(this@HistoryActivity)
                deleteDialog.show()
                deleteDialog.setMessage(
                    getString(
                        R.string.delete_history_str
                    )
                )
                deleteDialog.centerButtons()
                deleteDialog.setNegativeButton(
                    getString(R.string.cancle),
                    View.OnClickListener { deleteDialog.dismiss() })
                deleteDialog.setPositiveButton(
                    getString(R.string.delete),
                    View.OnClickListener {
                        // Each checked row is deleted by both its url and its content; blank
                        // values are skipped, so no delete call is made with an empty key.
                        for (url in selectedUrls) {
                            if (!TextUtils.isEmpty(url)) {
                                QrDbHelper.instance.deleteByUrl(url)
                            }
                        }
                        for (content in selectedContents) {
                            if (!TextUtils.isEmpty(content)) {
                                QrDbHelper.instance.deleteByContent(content)
                            }
                        }
                        deleteDialog.dismiss()
                        historyList?.clear()
                        // A fresh list is assigned rather than refilled; the adapter reads
                        // historyList through the activity, so the new reference is picked up on
                        // the next redraw.
                        historyList = QrDbHelper.instance.queryAll()
                        adapter!!.notifyDataSetChanged()
                        // Re-queries once more, leaves selection mode and empties both selection
                        // sets.
                        resetToNormalMode()
                    })
            } else {
                popup.show()
            }
        }
    }

    /**
     * Provide access to the host activity instance from nested classes.
     */
    val activity by lazy { this }
    /**
     * URLs of rows whose checkbox is ticked; being a set, two ticked rows with the same url give a
     * single deleteByUrl call.
     */
    var selectedUrls = HashSet<String>()
        private set
    /**
     * Contents of ticked rows, filled by the same checkbox listener as selectedUrls, so each
     * ticked row normally has an entry in both sets.
     */
    var selectedContents = HashSet<String>()
        private set

    /**
     * Populate the list view with stored history data and attach listeners.
     */
    private fun setupList() {
        // The list is loaded before the adapter is attached, so the first getCount already sees
        // the stored entries.
        historyList = QrDbHelper.instance.queryAll()
        adapter = HistoryAdapter()
        binding.lvHistory.adapter = adapter
        // Rows are separated by a 1-pixel black divider.
        binding.lvHistory.divider = ColorDrawable(Color.BLACK)
        binding.lvHistory.dividerHeight = 1
        binding.lvHistory.onItemLongClickListener =
            AdapterView.OnItemLongClickListener { parent, view, position, id ->
                selectionMode = true
                // Clearing the title and swapping the back icon for a close icon marks selection
                // mode; resetToNormalMode restores both.
                actionBarBinding.titleText.text = ""
                actionBarBinding.backButton.setImageDrawable(resources.getDrawable(R.mipmap.close))
                adapter!!.notifyDataSetChanged()
                true
            }
        binding.lvHistory.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                val code = historyList!![position].code
                // In selection mode taps are ignored; rows are chosen only through their
                // checkboxes.
                if (!selectionMode) {
                    var message: CharSequence? = null
                    // The unsafe marker is checked first, so a status containing both markers is
                    // treated as unsafe and shows the warning dialog.
                    if (!historyList!![position].status.contains(Constants.unsafeMarker)) {
                        if (historyList!![position].status.contains(Constants.safeMarker)) {
                            // Statuses carrying the safe marker skip the dialog and open the link
                            // at once.
                            openUrl(position)
                            return@OnItemClickListener
                        } else if (code == BarcodeParseResult.TYPE_URL) {
                            // A URL entry with neither marker shows its url plus the no-internet
                            // notice.
                            message = historyList!![position].url +
                                    "\r\n" + getString(R.string.no_internet_message_history)
                        } else {
                            // Non-URL entries show only their url field as the dialog text.
                            message = historyList!![position].url

                        }
                    } else {
                        val dangerMessage =
                            historyList!![position].url + "\r\n" + getString(R.string.dangerous_message)
                        val spannableString = SpannableString(dangerMessage)
                        message = spannableString
                        // The search is case-sensitive against the lowercased word, so only a
                        // lowercase occurrence in the message is styled.
                        val keyWord = getString(R.string.dangerous_word).lowercase(Locale.getDefault())
                        val dangerStart = dangerMessage.indexOf(keyWord)
                        // With -1 (not found) or 0 no span is added; since the message starts with
                        // the url, a match at 0 would lie inside the url text.
                        if (dangerStart > 0) {
                            val span = ForegroundColorSpan(Color.parseColor("#F22B0C"))
                            spannableString.setSpan(
                                span,
                                dangerStart,
                                dangerStart + keyWord.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            val boldItalicSpan = StyleSpan(Typeface.BOLD_ITALIC)
                            spannableString.setSpan(
                                boldItalicSpan,
                                dangerStart,
                                dangerStart + keyWord.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                    showDetailDialog(message,position)
                }
            }
    }
    /**
     * Builds the tap dialog: Close always dismisses, and the positive button depends on whether
     * the entry is a URL.
     */
    private fun showDetailDialog(message: CharSequence?,position: Int){
        val detailDialog = ConfirmDialog(this)
        detailDialog.show()
        detailDialog.setMessage(message)
        detailDialog.setNegativeButton(
            getString(R.string.close),
            View.OnClickListener { detailDialog.dismiss() })
        // URL entries get a button that opens the link despite the message; all other entries get
        // a copy button.
        if (historyList!![position].code == BarcodeParseResult.TYPE_URL) {
            detailDialog.setPositiveButton(
                getString(R.string.still_open),
                View.OnClickListener {
                    detailDialog.dismiss()
                    openUrl(position)
                })

        } else {
            detailDialog.setPositiveButton(getString(R.string.copy_data), View.OnClickListener {
                // The copy event is logged before the text reaches the clipboard.
                Analytics.getInstance(applicationContext).logEvent(Constants.copyEvent(),null)
                val manager =
                    getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // Copies the whole dialog message, which for URL-less types is the entry's url
                // field.
                manager.text = message
                // The toast is only shown below API 33 (TIRAMISU); from 33 on the system shows
                // its own clipboard confirmation.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(
                        this, getString(R.string.copy_success),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })

        }
    }

    /**
     * Opens the stored url in whatever app handles ACTION_VIEW, after CommonUtils.ensureHttpScheme
     * has processed it.
     */
    private fun openUrl(position: Int) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        // url is non-null in BarcodeRecord, so no check is needed.
        intent.data = Uri.parse(
            CommonUtils.ensureHttpScheme(historyList!![position].url))
        // Both a missing handler and a refused launch end in the same no-app toast instead of a
        // crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            showNoAppFound()
        } catch (e: SecurityException) {
            showNoAppFound()
        }
    }


    /**
     * Inform the user when no activity can handle the URI.
     */
    private fun showNoAppFound() {
        Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_LONG).show()
    }

    /**
     * Inner adapter bridging history data with the list view.
     */
    private inner class HistoryAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // A null list counts as empty.
            return if (historyList == null) 0 else historyList!!.size
        }

        override fun getItem(position: Int): Any {
            // Returns the position itself rather than the record; callers index historyList
            // directly.
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }



        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A new row is inflated on every call and convertView is never reused. Listeners are
            // therefore bound to this position only, and a checkbox starts checked when its row
            // is in the selection.
            val v = LayoutInflater.from(applicationContext).inflate(
                R.layout.item_history, parent, false
            )
            val tvName = v.findViewById<TextView>(R.id.tv_name)
            val tvUrl = v.findViewById<TextView>(R.id.tv_url)
            val tvDate = v.findViewById<TextView>(R.id.tv_date)
            val tvStatus = v.findViewById<TextView>(R.id.tv_status)
            val cbItemHistory = v.findViewById<CheckBox>(R.id.cb_item_history)
            val tvTag = v.findViewById<TextView>(R.id.tv_tag)
            val ivItemEdit = v.findViewById<ImageView>(R.id.iv_item_edit)
            val titleUrl = v.findViewById<TextView>(R.id.title_url)
            val titleStatus = v.findViewById<TextView>(R.id.title_status)

            // INVISIBLE keeps the hidden control's space, so rows keep the same layout when the
            // mode changes.
            if (selectionMode) {
                cbItemHistory.visibility = View.VISIBLE
                ivItemEdit.visibility = View.INVISIBLE
            } else {
                cbItemHistory.visibility = View.INVISIBLE
                ivItemEdit.visibility = View.VISIBLE
            }
            ivItemEdit.setOnClickListener {
                // Opens a tag editor prefilled with the entry's current tag.
                val editText = EditText(this@HistoryActivity.activity)
                editText.text = SpannableStringBuilder(historyList!![position].tag)
                val builder =
                    AlertDialog.Builder(this@HistoryActivity.activity)
                builder.setIcon(R.mipmap.ico_main)
                builder.setTitle(getString(R.string.tag_))
                builder.setMessage(getString(R.string.input_tag))
                builder.setView(editText)
                builder.setPositiveButton(
                    getString(R.string.ok)
                ) { dialog: DialogInterface?, which: Int ->
                    val tag = editText.text.toString()
                    // content is non-null in BarcodeRecord, so no check is needed.
                    QrDbHelper.instance.updateTag(historyList!![position].content, tag)
                    // Re-queries after the update so the new tag appears in the list; this also
                    // clears any selection.
                    resetToNormalMode()
                }
                val alertDialog = builder.create()
                alertDialog.show()
            }
            // Set before the listener is attached, so restoring the ticked state on a fresh row
            // does not fire the listener and change the sets.
            cbItemHistory.isChecked = historyList!![position].url in selectedUrls ||
                    historyList!![position].content in selectedContents
            // Ticking adds the row's url and content to the sets; unticking removes both.
            cbItemHistory.setOnCheckedChangeListener { compoundButton: CompoundButton?, isChecked: Boolean ->
                if (isChecked) {
                    if (historyList != null) {
                        val url = historyList!![position].url
                        if (url != null) {
                            selectedUrls.add(url)
                        }
                    }
                    if (historyList != null) {
                        val content = historyList!![position].content
                        if (content != null) {
                            selectedContents.add(content)
                        }
                    }
                } else {
                    // Removal is by value, so unticking one of two ticked rows that share a url
                    // also drops that url from the set for the other row.
                    selectedUrls.remove(historyList!![position].url)
                    selectedContents.remove(historyList!![position].content)
                }
            }
            // URL entries fill name, url, tag, date and status; other types hide the url and
            // status fields and show content as the name.
            val code = historyList!![position].code
            if (code == BarcodeParseResult.TYPE_URL) {
                tvName.text = historyList!![position].name
                tvUrl.text = historyList!![position].url
                tvTag.text = historyList!![position].tag
                // Formats the stored timestamp as epoch milliseconds in the device's default time
                // zone and locale, as year/month/day.
                val simpleDateFormat: DateFormat = SimpleDateFormat("yyyy/MM/dd")
                tvDate.text = simpleDateFormat.format(Date(historyList!![position].timestamp))
                // A status is shown as stored only if it contains one of the markers; anything
                // else reads as unverified.
                if (historyList!![position].status.contains(Constants.safeMarker)) {
                    tvStatus.text = historyList!![position].status
                } else if (historyList!![position].status.contains(Constants.unsafeMarker)) {
                    tvStatus.text = historyList!![position].status
                } else {
                    tvStatus.text =getString(R.string.unverified)
                }
                // Colour uses exact equality, not contains: a status equal to the safe marker is
                // green, equal to the unsafe marker red, and anything longer that only contains a
                // marker is grey.
                if (tvStatus.text == Constants.safeMarker) {
                    tvStatus.setTextColor(resources.getColor(R.color.green))
                } else if (tvStatus.text == Constants.unsafeMarker) {
                    tvStatus.setTextColor(resources.getColor(R.color.red))
                } else {
                    tvStatus.setTextColor(resources.getColor(R.color.grey))
                }
            } else {
                // Hidden views cannot carry over to URL rows, because every row is freshly
                // inflated.
                titleStatus.visibility = View.GONE
                titleUrl.visibility = View.GONE
                tvStatus.visibility = View.GONE
                tvUrl.visibility = View.GONE
                tvName.visibility = View.VISIBLE
                tvName.text = historyList!![position].content
                tvTag.text = historyList!![position].tag
                val simpleDateFormat: DateFormat = SimpleDateFormat("yyyy/MM/dd")
                tvDate.text = simpleDateFormat.format(Date(historyList!![position].timestamp))
            }
            return v
        }
    }

    /**
     * Switch out of selection mode and restore the default UI.
     */
    private fun resetToNormalMode() {
        // The list is reloaded so rows deleted or retagged in the database disappear or update on
        // the redraw below.
        historyList = QrDbHelper.instance.queryAll()
        selectionMode = false
        actionBarBinding.apply {
            titleText.text = resources.getString(R.string.history)
            backButton.setImageDrawable(resources.getDrawable(R.mipmap.btn_back_arrow))
        }
        adapter!!.notifyDataSetChanged()
        // The sets are emptied after the redraw is requested; rows built later start unticked.
        selectedUrls.clear()
        selectedContents.clear()
    }

    companion object {
        /**
         * Id of the delete-all popup item; the cancel item uses the next value, 3.
         */
        private const val deleteMenuId = 2
    }
}
