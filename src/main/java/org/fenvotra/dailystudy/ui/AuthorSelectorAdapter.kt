/*
 * Lists the media entries of one track in a RecyclerView. Each row shows the author, the title and
 * a subscribe toggle whose state is read from Defaults using the track's subject and the entry's
 * author. Taps on a row or on the toggle go to the AuthorSelectorListener by position. The adapter
 * stores no subscription state itself; after a toggle it redraws all rows so each one reads
 * Defaults again.
 */
package org.fenvotra.dailystudy.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.model.Track
import org.fenvotra.dailystudy.databinding.AuthorListItemBinding
import org.fenvotra.dailystudy.util.Defaults

class AuthorSelectorAdapter(
    private val selectedTrack: Track?,
    private val onSelectedListener: AuthorSelectorListener
) : RecyclerView.Adapter<AuthorSelectorAdapter.AuthorSelectorViewHolder>() {

    /**
     * Overwritten in every onCreateViewHolder; the holder constructor reads it at once, so each
     * holder keeps its own views.
     */
    private var _bindingListItem: AuthorListItemBinding? = null

    /**
     * Binding of the most recently inflated list item.
     */
    private val bindingListItem get() = _bindingListItem!!

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AuthorSelectorViewHolder {
        _bindingListItem = AuthorListItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AuthorSelectorViewHolder(bindingListItem.root)
    }

    /**
     * Zero when there is no track or the track has no media.
     */
    override fun getItemCount() = selectedTrack?.media?.count() ?: 0

    override fun onBindViewHolder(holder: AuthorSelectorViewHolder, position: Int) {
        selectedTrack?.media?.get(position)?.let {
            holder.authorView.text = it.author
            holder.titleView.text = it.title

            // Check if already subscribed and change button text if so
            val subscribed = Defaults.isSubscribed(selectedTrack.subject ?: 0, it.author ?: "")
            // A missing subject falls back to 0 and a missing author to an empty string; the label
            // and the heart icon both follow the stored state.
            holder.subscribeButton.text = if (subscribed) "Subscribed" else "Subscribe"
            holder.subscribeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0,
                0,
                if (subscribed) R.drawable.ic_heart_filled else R.drawable.ic_heart_unfilled,
                0
            )
            // The listener gets the opposite of the bound state, then every row rebinds so it
            // shows whatever the listener stored.
            holder.subscribeButton.setOnClickListener {
                onSelectedListener.onSubscribed(position, !subscribed)
                notifyDataSetChanged()
            }
        }
        // Row taps are wired even when the entry at this position is null.
        holder.itemView.setOnClickListener {
            onSelectedListener.onSelected(position)
        }
    }

    /**
     * Inner so it can read the adapter's bindingListItem while it is constructed.
     */
    inner class AuthorSelectorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val authorView: TextView = bindingListItem.trackListItemAuthor
        val titleView: TextView = bindingListItem.trackListItemLesson
        val subscribeButton: CheckBox = bindingListItem.subscribedButton
    }
}
