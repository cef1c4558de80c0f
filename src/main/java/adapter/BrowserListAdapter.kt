/*
 * RecyclerView adapter for a browser-choice dialog. setItems supplies the browser list and the
 * don't-ask flag. Each bind copies one ApplicationInfoWrapper, plus the adapter-wide url,
 * forSetting, noMoreAsk and dialog, into a ChooseBrowserItem, which then redraws itself. Every row
 * shares the same url and dialog.
 */
package adapter

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import barcode.parse.ApplicationInfoWrapper
import com.pelsavio.qrscan.cunstomview.ChooseBrowserItem
import com.pelsavio.qrscan.utils.BrowsersUtils

/**
 * One ChooseBrowserItem per browser. url is the link the rows open (null when the list only picks
 * a browser, forSetting); noMoreAsk tells the rows to remember the browser chosen.
 */
class BrowserListAdapter(
    private val context: Context,
    private val url: String?,
    private val forSetting: Boolean,
    private val dialog: Dialog
) : RecyclerView.Adapter<BrowserListAdapter.ViewHolder>() {

    private var items: List<ApplicationInfoWrapper> = emptyList()
    private var noMoreAsk = false

    class ViewHolder(val item: ChooseBrowserItem) : RecyclerView.ViewHolder(item)

    /**
     * Replaces the whole list and redraws every row, so a changed noMoreAsk also reaches rows
     * already on screen.
     */
    fun setItems(list: List<ApplicationInfoWrapper>, noMoreAsk: Boolean) {
        items = list
        this.noMoreAsk = noMoreAsk
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row view is built in code, not inflated; MATCH_PARENT width makes each row span the
        // list.
        val item = ChooseBrowserItem(context)
        item.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return ViewHolder(item)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Every property is reassigned on each bind because holders are recycled across positions;
        // updateView runs last so it sees the complete set.
        val app = items[position]
        holder.item.setLetMeChoose(app.isLetMeChoose)
        holder.item.browserPkg = app.appInfo?.packageName
        holder.item.browserName = if (app.isLetMeChoose) null else BrowsersUtils.getAppLabel(context, app)
        holder.item.iconDrawable = app.appInfo?.let { BrowsersUtils.getAppIcon(it.packageName) }
        holder.item.url = url
        holder.item.forSetting = forSetting
        holder.item.noMoreAsk = noMoreAsk
        holder.item.dialog = dialog
        holder.item.updateView()
    }
}
