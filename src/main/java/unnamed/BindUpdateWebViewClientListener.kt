/*
 * Handles callbacks from the web view client of one lesson pager item. The first finished
 * blank-page load hands control to the view holder exactly once. Stopping a refresh first makes
 * sure the adapter's shared web view is attached to this item's container. It then ends the
 * pull-to-refresh spinner only if the client's date still equals the activity's selected day.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView

import com.google.android.exoplayer2.util.Log

import java.util.Date

import org.fenvotra.dailystudy.databinding.DetailPageBinding
import org.fenvotra.dailystudy.util.AppUtil

class BindUpdateWebViewClientListener(
    private val holder: DetailPagerAdapter.ViewHolder,
    private val position: Int,
    private val currentItemIndex: Int,
    private val date: Date,
    private val adapter: DetailPagerAdapter,
    private val webClient: LessonWebViewClient,
    private val itemBinding: DetailPageBinding
): LessonWebViewClient.LessonWebViewClientListener{

    /**
     * Guards onBlankPageFinished so that blankWebViewReady runs at most once per listener.
     */
    var blankWebViewReadyCalled: Boolean = false

    override fun onBlankPageFinished() {
        if(!blankWebViewReadyCalled){
            holder.blankLoadInProgressForDateKey = ""
            blankWebViewReadyCalled = true
            holder.blankWebViewReady(position, currentItemIndex, date)
        }
    }

    override fun stopRefreshing() {
        val newDate = AppUtil.dateKeyFor(adapter.mainActivity.selectedDate)
        Log.d(adapter.TAG, "lessonWebViewClientListener.stopRefreshing date: ${webClient.itemDate} newerDate: ${newDate}")
        try{
            itemBinding.webViewContainerConstraintLayout.getChildAt(3) as WebView
        }catch (_: Exception){
            Log.d(adapter.TAG, "lessonWebViewClientListener.stopRefreshing missing webview, calling blankWebViewReady")
            // re-attach the shared web view as child index 3 of the container
            val handler = Handler(Looper.getMainLooper())
            val postDelay = 10L
            handler.postDelayed({
                (adapter.oneWebview.parent as ViewGroup?)?.removeView(adapter.oneWebview)
                itemBinding.webViewContainerConstraintLayout.addView(adapter.oneWebview, 3, adapter.oneWebview.layoutParams)
            }, postDelay)
        }
        if (webClient.itemDate == newDate) {
            Log.d(adapter.TAG, "lessonWebViewClientListener.stopRefreshing webClient date match")
            itemBinding.swipeRefreshDetail.isRefreshing = false
        }
    }
}
