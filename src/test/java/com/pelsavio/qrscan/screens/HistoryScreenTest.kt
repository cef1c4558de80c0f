/*
 * Drives the history list over four rows written straight into the database before each test. It
 * covers taps on safe, dangerous, unverified and text rows, selection mode with deletion of
 * checked rows, the delete-all menu and tag editing. Helpers read rows by building fresh views
 * from the adapter and read the title and icons from the action bar's custom view. Dialog checks
 * always look at the latest dialog, so each step reads the one it just opened. Database reads use
 * queryAll, whose order matches the screen and which gives null once empty.
 */
package com.pelsavio.qrscan.screens

import analytics.Analytics
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelsavio.qrscan.R
import com.pelsavio.qrscan.activity.HistoryActivity
import com.pelsavio.qrscan.db.QrDbHelper
import com.pelsavio.qrscan.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HistoryScreenTest {
    /**
     * Rebuilt in setUp for every test, so selection or deletion state never carries over.
     */
    private lateinit var a: HistoryActivity
    private lateinit var lv: ListView
    /**
     * Noon on a fixed day, so adding 1 to 3 ms below keeps all four rows on that day while giving
     * each a distinct time. Calendar months count from zero, so month 2 shows as 03 in the row
     * date.
     */
    private val day = Calendar.getInstance().apply { set(2024, 2, 5, 12, 0) }.timeInMillis

    // Newest first on screen: 0 text, 1 unverified link, 2 dangerous link, 3 safe link.
    @Before
    fun setUp() {
        startApp()
        val db = QrDbHelper.instance
        // Cleared first because the database instance outlives a single test.
        db.clearAll()
        db.insert("http://safe.example", "Safe site", day, "Safe", "work", 8, "http://safe.example")
        db.insert("bad.example/x", "", day + 1, "Dangerous", "", 8, "bad.example/x")
        // An empty status here is what the list later shows as Unverified.
        db.insert("http://new.example", "", day + 2, "", "", 8, "http://new.example")
        // The only row with code 1; it is shown as plain text without link or status fields.
        db.insert("hello text", "", day + 3, "", "note", 1, "hello text")
        a = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        lv = a.findViewById(R.id.lv_history)
    }

    /**
     * Passing no recycled view builds a new row on each call, so what a row shows must come from
     * the adapter's data, not from an earlier view.
     */
    private fun row(i: Int) = lv.adapter.getView(i, null, lv)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun title() = a.supportActionBar!!.customView.findViewById<TextView>(R.id.tv_title).text.toString()
    private fun click(i: Int) = lv.performItemClick(row(i), i, i.toLong())
    /**
     * Calls the long-press listener directly; its Boolean says whether the press was consumed.
     */
    private fun longPress(i: Int) = lv.onItemLongClickListener!!.onItemLongClick(lv, row(i), i, i.toLong())
    private fun bar(id: Int) = a.supportActionBar!!.customView.findViewById<View>(id)
    /**
     * The resource id a drawable was loaded from tells the close icon apart from the back arrow.
     */
    private fun backIcon() = shadowOf((bar(R.id.iv_back) as ImageView).drawable).createdFromResId
    /**
     * Null when no dialog has been shown, which the tests use to prove a tap opened none.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun press(id: Int) = dialog().findViewById<View>(id).performClick()
    private fun shown(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    private fun dbContents() = QrDbHelper.instance.queryAll()?.map { it.content }

    @Test
    fun rowsShowNewestFirstWithStatusTextAndColour() {
        assertEquals("History", title())
        assertEquals(4, lv.adapter.count)
        val text = row(0)
        assertEquals("hello text", text(text, R.id.tv_name))
        assertEquals("note", text(text, R.id.tv_tag))
        for (id in listOf(R.id.tv_url, R.id.tv_status, R.id.title_url, R.id.title_status)) {
            assertEquals(View.GONE, text.findViewById<View>(id).visibility)
        }
        val safe = row(3)
        assertEquals("Safe site", text(safe, R.id.tv_name))
        assertEquals("http://safe.example", text(safe, R.id.tv_url))
        assertEquals("work", text(safe, R.id.tv_tag))
        assertEquals("2024/03/05", text(safe, R.id.tv_date))
        assertEquals(View.VISIBLE, safe.findViewById<View>(R.id.iv_item_edit).visibility)
        assertEquals(View.INVISIBLE, safe.findViewById<View>(R.id.cb_item_history).visibility)
        // Maps row index to expected status text and colour; the empty status stored for row 1
        // appears as Unverified in grey.
        listOf(3 to ("Safe" to R.color.green), 2 to ("Dangerous" to R.color.red), 1 to ("Unverified" to R.color.grey))
            .forEach { (i, want) ->
                val status = row(i).findViewById<TextView>(R.id.tv_status)
                assertEquals(want.first, status.text.toString())
                assertEquals(a.getColor(want.second), status.currentTextColor)
            }
    }

    @Test
    fun tapsOpenSafeLinksAndAskAboutTheOthers() {
        click(3)
        // A Safe link opens at once, with no dialog.
        assertEquals("http://safe.example", shadowOf(a).nextStartedActivity.dataString)
        assertNull(dialog())

        click(2)
        val msg = dialog().findViewById<TextView>(R.id.confirm_message).text as Spanned
        // The message is the link, a CRLF pair and the warning text, with exactly one colour span
        // covering the word dangerous.
        assertEquals("bad.example/x\r\n" + a.getString(R.string.dangerous_message), msg.toString())
        val span = msg.getSpans(0, msg.length, ForegroundColorSpan::class.java).single()
        assertEquals("dangerous", msg.subSequence(msg.getSpanStart(span), msg.getSpanEnd(span)).toString())
        assertEquals(a.getString(R.string.still_open), shown(R.id.confirm_positive))
        press(R.id.confirm_positive)
        // The stored link has no scheme, so confirming opens it with https added.
        assertEquals("https://bad.example/x", shadowOf(a).nextStartedActivity.dataString)

        click(1)
        assertEquals("http://new.example\r\n" + a.getString(R.string.no_internet_message_history),
            shown(R.id.confirm_message))
        // Negative closes the dialog and starts nothing.
        press(R.id.confirm_negative)
        assertFalse(dialog().isShowing)
        assertNull(shadowOf(a).nextStartedActivity)

        click(0)
        assertEquals("hello text", shown(R.id.confirm_message))
        assertEquals(a.getString(R.string.copy_data), shown(R.id.confirm_positive))
        // For a text row the positive button copies the content and logs a copy event.
        press(R.id.confirm_positive)
        val clip = a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("hello text", clip.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("copy", Analytics.getInstance(a).events.last().name)
    }

    @Test
    fun selectionModeDeletesOnlyCheckedRowsAfterConfirmation() {
        // A long press enters selection mode: the title empties, back becomes a close icon and
        // checkboxes appear on every row.
        assertTrue(longPress(1))
        assertEquals("", title())
        assertEquals(R.mipmap.close, backIcon())
        assertEquals(View.VISIBLE, row(0).findViewById<View>(R.id.cb_item_history).visibility)
        // In selection mode a row tap neither opens the link nor asks.
        click(3)
        assertNull(dialog())
        assertNull(shadowOf(a).nextStartedActivity)
        // Back first leaves selection mode and keeps the screen open.
        bar(R.id.ll_back).performClick()
        assertEquals("History", title())
        assertEquals(R.mipmap.btn_back_arrow, backIcon())
        assertFalse(a.isFinishing)

        longPress(1)
        val boxes = (0..2).map { row(it).findViewById<CheckBox>(R.id.cb_item_history) }
        // Rows 0 to 2 are checked, then row 2 is unchecked, leaving rows 0 and 1 selected.
        boxes.forEach { it.performClick() }
        boxes[2].performClick() // unchecked again: kept
        // Rows rebuilt as the list scrolls show what is selected.
        assertEquals(listOf(true, true, false, false), (0..3).map { row(it).findViewById<CheckBox>(R.id.cb_item_history).isChecked })
        // In selection mode the more icon asks to delete the checked rows instead of opening the
        // menu.
        bar(R.id.iv_more).performClick()
        assertEquals(a.getString(R.string.delete_history_str), shown(R.id.confirm_message))
        press(R.id.confirm_positive)
        // Rows 0 and 1 are gone, the two older rows remain newest first, and selection mode ends.
        assertEquals(listOf("bad.example/x", "http://safe.example"), dbContents())
        assertEquals(2, lv.adapter.count)
        assertEquals("History", title())

        bar(R.id.ll_back).performClick()
        // Outside selection mode, back finishes the screen.
        assertTrue(a.isFinishing)
    }

    @Test
    fun moreMenuDeletesAllOnlyAfterConfirmation() {
        // Outside selection mode the same icon opens a popup with Delete all and Cancel.
        bar(R.id.iv_more).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertTrue(shadowOf(popup).isShowing)
        assertEquals(listOf("Delete all", "Cancel"), (0..1).map { popup.menu.getItem(it).title.toString() })
        val listener = shadowOf(popup).onMenuItemClickListener
        // Item id 3 is expected to close without a dialog, while id 2 asks before deleting.
        listener.onMenuItemClick(popup.menu.findItem(3))
        assertNull(dialog())
        listener.onMenuItemClick(popup.menu.findItem(2))
        press(R.id.confirm_negative)
        // Cancelling the confirmation keeps all four rows.
        assertEquals(4, dbContents()!!.size)
        listener.onMenuItemClick(popup.menu.findItem(2))
        press(R.id.confirm_positive)
        // queryAll gives null, not an empty list, once every row is deleted.
        assertNull(dbContents())
        assertEquals(0, lv.adapter.count)
    }

    @Test
    fun editIconSetsTheRowTag() {
        row(1).findViewById<View>(R.id.iv_item_edit).performClick()
        val edit = dialog() as AlertDialog
        // Searches the dialog's view tree depth-first for the first EditText, since the dialog
        // gives no direct reference to it.
        fun find(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(edit.window!!.decorView)!!.setText("shop")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The tag update completes through the main looper, so the looper is drained before the
        // database is read.
        shadowOf(Looper.getMainLooper()).idle()
        // queryAll follows screen order, so index 1 is the row whose edit icon was tapped.
        assertEquals("shop", QrDbHelper.instance.queryAll()!![1].tag)
        assertEquals("shop", text(row(1), R.id.tv_tag))
    }
}
