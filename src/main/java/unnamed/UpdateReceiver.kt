/*
 * Broadcast receiver that waits for sync results for one detail page's day and fills the page once
 * its lesson is ready. The page's date key is fixed at construction from the selected date and the
 * holder's adapter position. It is recomputed on each broadcast to detect a page that now shows
 * another day. While the broadcast carries another date, no item or no lesson text, and there is
 * no error, it asks SyncService for that day again and stays registered. Otherwise it unregisters
 * itself from LocalBroadcastManager and shows either the lesson or an error.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.exoplayer2.util.Log

import java.util.Date

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.databinding.DetailPageBinding
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults

class UpdateReceiver(
    private val adapter: DetailPagerAdapter,
    private val holder: DetailPagerAdapter.ViewHolder,
    private val itemBinding: DetailPageBinding,
    private val ignoreCache: Boolean
): BroadcastReceiver() {
    /**
     * 0 when the selected date is the earliest one, else 1; so on the earliest date, position 0
     * maps to the selected day itself.
     */
    val receiverItemIndex =
        if (AppUtil.isEarliestDate(adapter.mainActivity.selectedDate)) 0 else 1
    /**
     * With selectedDate D, earliest false and position 2, the offset is 2 - 1 = 1, giving D + 1 day.
     */
    val receiverDate =
        Date(adapter.mainActivity.selectedDate.time + Defaults.ONE_DAY_IN_MS * (holder.bindingAdapterPosition - receiverItemIndex))
    val receiverDateKey = Defaults.dateKeyFor(receiverDate)
    override fun onReceive(context: Context?, intent: Intent?) {
        adapter.mainActivity.reloadLessonData()
        val itemIndex = if (AppUtil.isEarliestDate(adapter.mainActivity.selectedDate)) 0 else 1
        val date =
            Date(adapter.mainActivity.selectedDate.time + Defaults.ONE_DAY_IN_MS * (holder.bindingAdapterPosition - itemIndex))
        val newerDateKey = Defaults.dateKeyFor(date)
        // The page's day changed since this receiver was built, so it stops listening and ignores
        // the broadcast.
        if (receiverDateKey != newerDateKey) {
            Log.d(adapter.TAG, "listenForUpdates onReceive for date: ${receiverDateKey} while selected date: $newerDateKey")
            context?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(this) }
            return
        }
        // A non-empty error is shown through the activity but does not stop processing; it only
        // suppresses the retry requests below.
        val errorMessage = intent?.getStringExtra("errorMessage")
        if (!errorMessage.isNullOrEmpty()) {
            adapter.mainActivity.tryPresentingAuthTimeAlert(errorMessage)
        }
        // A null intent never counts as a mismatch, while a broadcast without a date extra does,
        // since null differs from the key.
        val responseDateMismatch = intent != null && intent.getStringExtra("date") != receiverDateKey
        if (responseDateMismatch){
            Log.d(adapter.TAG, "listenForUpdates responseDateMismatch expected: $receiverDateKey received: ${intent?.getStringExtra("date") ?: ""}")
            if (errorMessage.isNullOrBlank()){
                itemBinding.swipeRefreshDetail.isRefreshing = true
                if (context != null) {
                    SyncService.getLessonRangeForDate(
                        context,
                        AppUtil.dateKeyFor(date),
                        false,
                        "detail"
                    )
                }
            }
            return
        }
        // The item lookup uses the same day offset that built the date; for example, position 2
        // minus index 1 gives offset 1.
        holder.item = holder.selectedItem(holder.bindingAdapterPosition - itemIndex)
        if (holder.item == null){
            Log.d(adapter.TAG, "item is null after update with offset: ${holder.bindingAdapterPosition - itemIndex} lesson: ${Defaults.getPref("SELECTED_LESSON", "")}")
            if (errorMessage.isNullOrBlank()){
                itemBinding.swipeRefreshDetail.isRefreshing = true
                if (context != null) {
                    SyncService.getLessonRangeForDate(
                        context,
                        AppUtil.dateKeyFor(date),
                        false,
                        "detail"
                    )
                }
            }
            return
        }
        // Without a context the receiver can neither load text nor unregister, so it returns while
        // still registered.
        if (context == null) return
        val loadedLessonText = holder.loadLessonText(holder.item?.subject ?: 0L, date, ignoreCache, context)
        if(!loadedLessonText && errorMessage.isNullOrBlank()){
            Log.d(adapter.TAG, "received update complete, no error, but can't get lessonText\n will try again, don't stop listening")
            SyncService.getLessonRangeForDate(
                context,
                AppUtil.dateKeyFor(date),
                false,
                "detail"
            )
            return
        }
        // Reached after a successful load, or after a failed load that came with an error message;
        // either way, no further broadcasts are handled.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
        if (holder.lessonText != null) {
            Log.d(adapter.TAG, "listenForUpdates onReceive !stopRefreshing $receiverDateKey")
            itemBinding.description.text = holder.item?.description
            itemBinding.description.setTextColor(
                adapter.activity.resources.getColor(
                    R.color.subTitle,
                    null
                )
            )
            holder.dataAvailable(date)
            // resetItem runs only while the fragment still has a view.
            if (adapter.fragment.view != null) {
                adapter.fragment.resetItem()
            }
        } else {
            holder.showError()
        }
    }
}
