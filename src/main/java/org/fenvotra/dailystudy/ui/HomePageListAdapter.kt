/*
 * Shows one row per entry of a track map, with the key as id text, the track description as
 * content and a title overlay. A map containing the key "Error" switches every row to the error
 * layout and turns a tap into a retry of the lesson data sync. Otherwise a tap opens that entry's
 * track in MainActivity. Each bound row stores its map entry as the view tag, and the one shared
 * click listener reads it back.
 */
package org.fenvotra.dailystudy.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.model.Track
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.HomePageListItemBinding
import org.fenvotra.dailystudy.databinding.HomePageListItemErrorBinding
import org.fenvotra.dailystudy.util.Defaults

class HomePageListAdapter(
    private val parentActivity: FragmentActivity,
    private val values: Map<String, Track>?
    ) :
    RecyclerView.Adapter<HomePageListAdapter.ViewHolder>() {

    private val onClickListener: View.OnClickListener
    /**
     * Fallback overlay titles indexed by a track's subject number, so the subject must fall in
     * 0..6.
     */
    private val hebrewTitlesForSubject: ArrayList<String>

    init {
        hebrewTitlesForSubject = arrayListOf(
            "חומש", "תהלים", "תניא", "היום יום", "רמב\"ם א", "רמב\"ם ג", "ספר המצות")
        // Both branches cast parentActivity to MainActivity, so this adapter requires a
        // MainActivity host.
        onClickListener = View.OnClickListener { v ->
            val item = v.tag as Map.Entry<*, *>
            if (values?.containsKey("Error") == true) { // error entry: retry syncing the lesson data
                (parentActivity as MainActivity).syncLessonDataIfRequired(true)
                Analytics.from(parentActivity)?.sendEvent("tap_error_home", values?.get("Error")?.description,
                    params = hashMapOf(8 to Defaults.dateKeyFor(parentActivity.selectedDate)))
            } else {
                val mainActivity = parentActivity as MainActivity
                mainActivity.actionNavToTrack(item.key as String)
                Analytics.from(parentActivity)?.sendEvent("select_lesson", item.key as String,
                    params = hashMapOf(3 to "home_list"))
            }
        }
    }

    /**
     * Binds the view with whichever of the two layouts matches isError and takes all three text
     * views from that binding.
     */
    inner class ViewHolder(view: View, isError: Boolean) : RecyclerView.ViewHolder(view) {
        private val itemBinding: HomePageListItemBinding? = if (!isError) HomePageListItemBinding.bind(view) else null
        private val itemBindingError: HomePageListItemErrorBinding? = if (isError) HomePageListItemErrorBinding.bind(view) else null
        val idView: TextView = (if (isError) itemBindingError!!.idText else itemBinding!!.idText)
        val contentView: TextView = (if (isError) itemBindingError!!.content else itemBinding!!.content)
        val textOverlay: TextView = (if (isError) itemBindingError!!.iconTextOverlay else itemBinding!!.iconTextOverlay)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is ignored: the layout depends on the whole map, so all rows of one adapter
        // share it.
        val isError = values?.containsKey("Error") == true
        val view = LayoutInflater.from(parent.context)
            .inflate(if (isError) R.layout.home_page_list_item_error else R.layout.home_page_list_item,
                parent, false)
        return ViewHolder(view, isError)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Rows follow the map's iteration order, and the list is rebuilt on each bind. The
        // assertion holds because getItemCount returns 0 for a null map.
        val item = values!!.entries.toList()[position]
        holder.idView.text = item.key
        holder.contentView.text = item.value.description
        // A missing subject falls back to index 0.
        holder.textOverlay.text = item.value.hebrewName ?: hebrewTitlesForSubject[item.value.subject?.toInt() ?: 0]

        with(holder.itemView) {
            tag = item
            setOnClickListener(onClickListener)
        }
    }

    override fun getItemCount(): Int {
        return values?.keys?.size ?: 0
    }
}
