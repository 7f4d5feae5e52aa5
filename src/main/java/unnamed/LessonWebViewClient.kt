/*
 * Hosts a lesson page in a WebView, sends every tapped link to an outside app, and logs an
 * analytics event for the tap. onPageStarted, a visual-state callback and onPageFinished each tell
 * the listener which kind of page loaded. A URL starting with the base64 HTML data prefix leads to
 * stopRefreshing, and any other URL leads to onBlankPageFinished. One page load can therefore
 * report the same event to the listener several times. itemIndex and itemDate only label log
 * lines.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.android.exoplayer2.util.Log

import java.util.HashMap

import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.ui.MainActivity
import org.fenvotra.dailystudy.util.Defaults

class LessonWebViewClient(private val activity: MainActivity) : WebViewClientCompat() {
    val TAG = "LessonWebViewClient"

    var itemIndex:Int? = null
    var itemDate:String? = null

    interface LessonWebViewClientListener {
        fun stopRefreshing()
        fun onBlankPageFinished()
    }

    /**
     * With no listener set, page-load reports are dropped.
     */
    var lessonWebViewClientListener: LessonWebViewClientListener? = null


    /**
     * Always returns true, so the WebView itself never follows a link. The analytics event is sent
     * only when a day is selected, that day's tracks hold the id saved under SELECTED_LESSON, and
     * Analytics.from yields an instance.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Log.d(TAG, "idx:$itemIndex date:$itemDate Not loading url: " + request.url)

        val settingsTrackId = Defaults.getPref("SELECTED_LESSON", "")
        val selectedDay = activity.getSelectedDay()
        if (selectedDay != null) {
            val selectedTrack = selectedDay.tracks?.get(settingsTrackId)
            if (selectedTrack != null) {
                val analytics: Analytics? = Analytics.from(activity)
                if (analytics != null) {
                    // Pairs the track name, or an empty string when it has none, with the date key
                    // of the activity's selected date.
                    val params: HashMap<Int, String> = hashMapOf(
                        4 to (selectedTrack.name ?: ""),
                        8 to Defaults.dateKeyFor(activity.selectedDate)
                    )
                    analytics.sendEvent(
                        "tap_external_link",
                        "Text link: ${request.url}",
                        null, null, null, null,
                        params, null)
                }
            }
        }

        // Open the url in an external browser; a link no installed app opens is ignored.
        try {
            view.context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
        } catch (e: ActivityNotFoundException) {
            Log.d(TAG, "no app opens " + request.url)
        }
        return true
    }

    /**
     * Only logs, then returns the superclass's answer.
     */
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.d(TAG, "pos:$itemIndex date:$itemDate renderProcessGone")


        return super.onRenderProcessGone(view, detail)
    }
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Log.d(TAG, "pos:$itemIndex date:$itemDate pageStarted: $url")
        super.onPageStarted(view, url, favicon)

        // A URL beginning "data:text/html;charset=utf-8;base64," counts as the set-data page,
        // while "about:blank" or a null URL does not.
        val isSetDataPage = (url ?: "").startsWith("data:text/html;charset=utf-8;base64,")

        if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
            WebViewCompat.postVisualStateCallback(
                view!!, 1
            ) { requestId ->
                Log.d(TAG, "pos:$itemIndex date:$itemDate VisualStateCallback requestid: $requestId $url")

                if (isSetDataPage) {
                    // set data page
                    lessonWebViewClientListener?.stopRefreshing()
                }
                else {
                    // blank page
                    lessonWebViewClientListener?.onBlankPageFinished()
                }
            }
        }

        // This fallback is never cancelled, so it fires 1500 ms after each page start even if the
        // visual-state callback has already reported.
        val handler = Handler(Looper.getMainLooper())

        handler.postDelayed({
            Log.d(TAG, "pos:$itemIndex date:$itemDate ${if (isSetDataPage) "stopRefreshing" else "onBlankPageFinished"} after 1500ms $url")

            if (isSetDataPage) {
                lessonWebViewClientListener?.stopRefreshing()
            }
            else {
                lessonWebViewClientListener?.onBlankPageFinished()
            }

        }, 1500)

    }



    @SuppressLint("RequiresFeature")
    override fun onPageFinished(view: WebView?, url: String?) {
        // Uses the same prefix test as onPageStarted, so both report the same kind of page.
        val isSetDataPage = (url ?: "").startsWith("data:text/html;charset=utf-8;base64,")

        Log.d(TAG, "pos:$itemIndex date:$itemDate pageFinished${if (isSetDataPage) " stopRefreshing " else ""}: $url")

        if (isSetDataPage) {
            lessonWebViewClientListener?.stopRefreshing()
        }
        else {
            // blank page
            lessonWebViewClientListener?.onBlankPageFinished()
        }

        super.onPageFinished(view, url)
    }

    /**
     * Only logs each resource URL for tracing.
     */
    override fun onLoadResource(view: WebView?, url: String?) {
        Log.d(TAG, "pos:$itemIndex date:$itemDate loadResource: $url")
        super.onLoadResource(view, url)
    }
}
