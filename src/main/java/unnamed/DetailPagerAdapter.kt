/*
 * Shows the lessons of one day per page in a RecyclerView pager that holds two or three pages
 * around the date selected in the activity. All pages share a single WebView, and only the page
 * for the selected date holds it and loads text. Binding that page first loads a blank document;
 * the client's listener then calls blankWebViewReady, which reads the lesson text from the
 * activity's cache or a downloaded file, or requests a sync and waits for a local broadcast.
 * dataAvailable builds a full HTML document from the lesson entries, shows it, and then rebinds
 * the neighbouring pages. The scroll position is stored as a fraction of the content height for
 * each date and subject, and the adapter-wide shouldSaveScrollPct flag stops saving while content
 * is being replaced or a saved position is being restored.
 */
package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.constraintlayout.widget.ConstraintSet
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.android.exoplayer2.util.Log

import java.util.Date

import kotlin.math.abs
import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.model.ApiTextItem
import org.fenvotra.dailystudy.api.model.ApiTextLesson
import org.fenvotra.dailystudy.api.model.Track
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.DetailPageBinding
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.ui.DetailFragment
import org.fenvotra.dailystudy.ui.MainActivity
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.AppUtil.dateKeyFor
import org.fenvotra.dailystudy.util.AppUtil.dpToPixels
import org.fenvotra.dailystudy.util.AppUtil.isEarliestDate
import org.fenvotra.dailystudy.util.AppUtil.textFileForDate
import org.fenvotra.dailystudy.util.Defaults

/**
 * Pages are ordered by day. The selected date sits at index 0 when isEarliestDate holds and at
 * index 1 otherwise. activity supplies the selected date, the day data and a text cache keyed by
 * date. fragment owns the player animation, the expanded views and the item whose subject keys the
 * language preference.
 */
class DetailPagerAdapter(val activity: MainActivity, val fragment: DetailFragment) : RecyclerView.Adapter<DetailPagerAdapter.ViewHolder>() {
    val TAG = "DetailPagerAdapter"
    /**
     * At most one receiver is registered through this field at a time. listenForUpdates
     * unregisters the previous one before it registers a new one for both actions. Because the
     * field belongs to the adapter rather than a holder, a later call from any page replaces the
     * receiver of an earlier page.
     */
    var textBroadcastReceiver: BroadcastReceiver? = null
    /**
     * The flag is shared by every page. bind clears it before it swaps content and the layout
     * listener sets it again, so scroll events caused by loading or restoring do not overwrite the
     * stored fraction.
     */
    var shouldSaveScrollPct = true
    /**
     * Only one WebView exists per adapter. bind and blankWebViewReady move it into the page for
     * the selected date with removeView and addView, and its client records the date and position
     * it was last bound for.
     */
    var oneWebview = WebView(activity).apply {
        id = View.generateViewId()
        setOnClickListener(null)
        // No click listener is set, so performClick returns false. The touch is therefore not
        // consumed, and the WebView still scrolls and selects text after the expanded views are
        // hidden.
        setOnTouchListener { v, _ ->
            fragment.hideExpandedViews()
            v.performClick()
        }
        // mainActivity is a getter without a backing field. Reading it while this property
        // initialises already returns the constructor's activity.
        val nightModeFlags: Int = mainActivity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        settings.domStorageEnabled = true
        settings.defaultTextEncodingName = "utf-8"
        // Forced dark rendering is turned on only when the system is in night mode and the device
        // runs Android 10 or later. The page's own prefers-color-scheme CSS handles the rest.
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                settings.forceDark = WebSettings.FORCE_DARK_ON
            }
        }
        setInitialScale(1)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(true)
        }
        isVerticalScrollBarEnabled = false
        // The renderer keeps important priority while the view is visible. The true argument lets
        // that priority drop when the view is not visible.
        setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        // bind and bindUpdateWebViewClient read this client back through WebViewCompat and cast it
        // to LessonWebViewClient to get and set its date, index and listener.
        webViewClient = LessonWebViewClient(activity)
    }

    val mainActivity: MainActivity get() = activity

    /**
     * Listeners are wired once per holder. They read vh.item and the activity's selected date when
     * the event fires, so they follow whatever the holder was last bound to.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemBinding = DetailPageBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        val vh = ViewHolder(itemBinding.root)
        itemBinding.date.setOnClickListener { mainActivity.openCalendar() }
        itemBinding.apply {
            detailPageScrollView.getChildAt(0).setOnClickListener { fragment.hideExpandedViews() }
            // A saved position is restored only when the content height changes by at least 1.5
            // percent of the larger bottom. For example, bottoms of 2000 and 1980 differ by 20,
            // which is below 30, so nothing is restored and saving is switched back on. Going from
            // 0 to 2000 differs by 2000 and triggers a restore.
            detailPageScrollView.getChildAt(0).addOnLayoutChangeListener { _, _, top, _, bottom, _, topOld, _, bottomOld ->
                if (abs(bottom - bottomOld) <
                    max(bottom, bottomOld) * .015f) {
                    shouldSaveScrollPct = true
                    return@addOnLayoutChangeListener
                }
                vh.item?.subject?.also { subject ->
                    val pct = Defaults.getScrollPosition(Defaults.dateKeyFor(activity.selectedDate), subject, 0f)
                    if (pct > .01f) {
                        // The target is the fraction of the current content height, less 40
                        // pixels. For example, a height of 4000 and a fraction of .25 give 1000 -
                        // 40 = 960.
                        val ypos = (detailPageScrollView.getChildAt(0).height * pct).toInt() - 40
                        // This returns only from the also block, so execution falls through to the
                        // line that switches saving back on.
                        if (ypos <= 0) return@also
                        Log.d(TAG, "onLayoutChangeListener Scrolling to saved y%: $pct ypos: $ypos bottom:$bottom oldBottom:$bottomOld")
                        // Saving is turned off while a restore is scheduled, and turned back on
                        // once it has scrolled.
                        shouldSaveScrollPct = false
                        // The scroll runs 100 ms later on the main thread, after the current
                        // layout pass has finished.
                        Handler(Looper.getMainLooper()).postDelayed({
                            detailPageScrollView.scrollTo(0, ypos)
                            shouldSaveScrollPct = true
                        }, 100)
                        return@addOnLayoutChangeListener
                    }
                }
                // This is reached when there is no item or subject, when the stored fraction is at
                // most .01, or when the computed target is not positive.
                shouldSaveScrollPct = true
            }
            // Expanded views are hidden on every scroll, including scrolls made while saving is
            // switched off.
            detailPageScrollView.setOnScrollChangeListener(View.OnScrollChangeListener { _, scrollX, scrollY, oldScrollX, oldScrollY ->
                fragment.hideExpandedViews()
                if (!shouldSaveScrollPct) return@OnScrollChangeListener
                val xDiff = scrollX - oldScrollX
                val yDiff = scrollY - oldScrollY
                // Only vertical moves of more than one pixel count. animatePlayer gets true when
                // the content moves up or stays level (yDiff <= 0), and false when scrolling down.
                if (abs(yDiff) > 1) {
                    fragment.animatePlayer(yDiff <= 0)
                    vh.item?.subject?.also { subject ->
                        val pct = scrollY.toFloat() / detailPageScrollView.getChildAt(0).height
                        // Positions within 5 pixels of the top are not written, so the previously
                        // stored fraction stays in place.
                        if (scrollY > 5 && pct > 0f)
                            Defaults.setScrollPosition(Defaults.dateKeyFor(activity.selectedDate), subject, pct)
                    }
                }
                // Sideways movement is only logged. Paging between days is handled by the pager.
                if (abs(xDiff) > abs(yDiff)) {
                    //we are scrolling sideways
                    Log.d(TAG, "scrolling sideways in detail: $xDiff > $yDiff")
                }
            })

            swipeRefreshDetail.apply {
                // The spinner is pulled down to 240 dp, converted to pixels for this device,
                // without scaling.
                setProgressViewEndTarget(false, dpToPixels(240f))
                setColorSchemeColors(mainActivity.resources.getColor(R.color.colorPrimary, null))
                // refreshOnlineStatus starts on the main thread and checks the connection off it,
                // so the spinner and onRefresh always run on the main thread.
                setOnRefreshListener {
                    // GlobalScope is not tied to the page's lifecycle, so the refresh continues
                    // even if the page is detached in the meantime.
                    GlobalScope.launch(Dispatchers.Main) {
                        refreshOnlineStatus(this@apply, this@DetailPagerAdapter, vh)
                    }
                }
            }

            // Only selection events act. The choice is stored as the toggle's id string under the
            // fragment item's subject, and it is applied to the shared WebView by rewriting class
            // names, without reloading the page.
            toggleButtonLanguage.setOnToggledListener { _, toggle, selected ->
                if (selected) {
                    fragment.item?.subject?.also {
                        Defaults.setLanguagePreference(it.toString(), toggle.id.toString())
                    }
                    vh.setLanguageToggle(oneWebview, toggle.id.toString())
                }
            }
        }
        return vh
    }

    /**
     * An edge date has one neighbour fewer, so it gets two pages instead of three.
     */
    override fun getItemCount(): Int {
        return if (AppUtil.isEdgeDate(mainActivity.selectedDate)) 2 else 3
    }

    /**
     * All loading decisions, including whether this page should hold the WebView, are made in
     * bind.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        Log.d(TAG, "onBindViewHolder page:$position")
        holder.bind(position)
    }

    /**
     * Holds the state of one page. Its two date keys stop the shared WebView from being reloaded
     * when the pager rebinds a page that is already showing, or is already loading, the right
     * date.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Set only at the end of dataAvailable. It is empty whenever the text is not known to be
         * on screen.
         */
        var displayedTextForDateKey = ""
        /**
         * Holds the date key of a blank load that has not yet finished. bind skips a second bind
         * for that same date while it is set.
         */
        var blankLoadInProgressForDateKey = ""
        /**
         * The track for this page's date and the selected lesson. lessonText is the parsed lesson
         * whose subject matches it, and it stays null until loadLessonText finds one.
         */
        var item: Track? = null
        var lessonText: ApiTextLesson? = null
        /**
         * Set in dataAvailable from the merged mixed text of all entries.
         * checkMixedOptionAvailable uses its own local value instead.
         */
        var hasMixed = false
        var needsRenderCallback = false
        /**
         * Percentages indexed by the TEXT_SIZE preference. The first array applies below 640 CSS
         * pixels of width and the second from 640 up, so index 1 gives 100% on narrow screens and
         * 125% on wide ones.
         */
        private val iphoneTextSizes = arrayOf("75", "100", "120")
        private val padTextSizes = arrayOf("75", "125", "175")

        /**
         * Looks up the day at the given offset from the selected date, then that day's track for
         * the lesson stored in SELECTED_LESSON. The result is null when either is missing.
         */
        fun selectedItem(offset: Int): Track? {
            val lessonPref = Defaults.getPref(
                "SELECTED_LESSON",
                ""
            )

            return mainActivity.getSelectedDay(offset)?.tracks?.get(lessonPref)
        }

        /**
         * Works out the page's date, returns early when that date is already shown or already
         * loading, and resets the header and language toggle. For the page of the selected date,
         * it then attaches the shared WebView and starts the blank load.
         */
        fun bind(position: Int) {
            val itemBinding = DetailPageBinding.bind(itemView)
            val curItemPos: Int = if (isEarliestDate(mainActivity.selectedDate)) 0 else 1
            // When the selected date is not the earliest, positions 0, 1 and 2 give offsets -1, 0
            // and +1. When it is the earliest, positions 0 and 1 give 0 and +1.
            val offset = position - curItemPos
            // For example, offset -1 gives the selected time minus one day.
            val date = Date().apply { time = mainActivity.selectedDate.time + offset * Defaults.ONE_DAY_IN_MS }
            var webViewDateKey = this.displayedTextForDateKey
             // When the feature is available, the date on the WebView's client takes precedence. A
             // holder whose own key matches is then still reloaded if the shared WebView currently
             // shows another date.
             if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
                 webViewDateKey = (WebViewCompat.getWebViewClient(oneWebview) as LessonWebViewClient)
                     .itemDate ?: webViewDateKey
             }
            // The early return needs all three to agree: this is the selected date's page, the
            // holder has shown this date, and the WebView shows the same date.
            if (position == curItemPos && displayedTextForDateKey == dateKeyFor(date) && webViewDateKey == displayedTextForDateKey) {
                Log.d(TAG, "already displayed text for date:$displayedTextForDateKey")
                return
            }
            if (position == curItemPos && blankLoadInProgressForDateKey == dateKeyFor(date)) {
                Log.d(TAG, "already loading blank for date:$blankLoadInProgressForDateKey")
                return
            }
            // Both keys are cleared so that a later bind cannot skip because of a state that this
            // bind is about to replace.
            displayedTextForDateKey = ""
            blankLoadInProgressForDateKey = ""
            itemBinding.date.text = mainActivity.lessonDate(date)
            itemBinding.description.setTextColor(Color.WHITE)
            Log.d(
                TAG,
                "pos:$position date:${dateKeyFor(date)} curItemIdx: $curItemPos will startRefreshing: ${position == curItemPos}"
            )
            Log.d(TAG, "listenForUpdates stopRefreshing:${position != curItemPos}")
            // Only the selected date's page shows the spinner. The spinners of neighbour pages are
            // turned off.
            itemBinding.swipeRefreshDetail.isRefreshing = position == curItemPos
            // A true result means checkMixedOptionAvailable has already chosen a fallback toggle.
            // Otherwise, when the fragment has an item, the toggle is set from the stored
            // preference: the right or left id string selects that toggle, and anything else
            // selects the centre one.
            if (checkMixedOptionAvailable()) {
            } else if (fragment.item != null) {
                // there is no text available, but we can set the language appropriately
                val languagePreference = Defaults.getLanguagePreference(
                    fragment.item!!.subject.toString(),
                    AppUtil.getDefaultLanguageForSubject(Defaults.getAvailableLanguage(fragment.item!!.subject.toString(), "mixed").contains("mixed"), fragment.item!!.subject)
                )
                val languageButtonToSetToggled = when (languagePreference) {
                    R.id.toggle_right.toString() -> R.id.toggle_right
                    R.id.toggle_left.toString() -> R.id.toggle_left
                    else -> R.id.toggle_center
                }
                Log.d(TAG, "bind selected=mixed:${languageButtonToSetToggled == R.id.toggle_center} right:${languageButtonToSetToggled == R.id.toggle_right} left:${languageButtonToSetToggled == R.id.toggle_left}")
                itemBinding.toggleButtonLanguage.setToggled(languageButtonToSetToggled, true)
            }
            // Saving is switched off before the content changes, so the resulting scroll events
            // cannot overwrite the stored fraction. The layout listener switches it back on.
            shouldSaveScrollPct = false
            needsRenderCallback = true
            item = selectedItem(offset)
            lessonText = null
            // This runs for every bound page, including neighbouring days.
            item?.name?.also { mainActivity.setToolbarTitle(it) }
            // When no track was found, the description keeps the white colour set above.
            if (item != null) {
                itemBinding.description.text = item!!.description
                itemBinding.description.setTextColor(activity.resources.getColor(R.color.subTitle, null))
            }
            if (position == curItemPos) {
                // No track is known for the selected date yet. The page listens for the sync
                // broadcasts and asks SyncService for the lesson range of this date.
                if (item == null) {
                    listenForUpdates(false)
                    SyncService.getLessonRangeForDate(
                        mainActivity,
                        dateKeyFor(date),
                        true, "pull_to_refresh_detail"
                    )
                }
                val constraintSet = ConstraintSet()
                // The WebView is added at child index 3 and constrained between the language
                // toggle container, with a 16 dp margin, and afterWebViewSpace. It spans the
                // container's full width and has a vertical weight of 1. This happens only when it
                // has no parent, because a view cannot be added twice.
                if (oneWebview.parent == null) {
                    itemBinding.webViewContainerConstraintLayout.apply {
                        addView(oneWebview, 3)
                        constraintSet.clone(this)
                        constraintSet.connect(oneWebview.id, ConstraintSet.TOP, itemBinding.toggleButtonLanguageContainer.id, ConstraintSet.BOTTOM, dpToPixels(16f))
                        constraintSet.connect(oneWebview.id, ConstraintSet.BOTTOM, itemBinding.afterWebViewSpace.id, ConstraintSet.TOP, 0)
                        constraintSet.connect(oneWebview.id, ConstraintSet.START, this.id, ConstraintSet.START, 0)
                        constraintSet.connect(oneWebview.id, ConstraintSet.END, this.id, ConstraintSet.END, 0)
                        constraintSet.setVerticalWeight(oneWebview.id, 1f)
                        constraintSet.applyTo(this)
                    }
                }
                // The client has to carry this date and position before loadData is called,
                // because the listener's stopRefreshing compares its date with the selected date so
                // that a stale load does not stop a newer refresh.
                bindUpdateWebViewClient(position, curItemPos, date)
                displayedTextForDateKey = ""
                // A blank page is loaded first and the lesson text only after it has finished.
                // The listener's onBlankPageFinished clears blankLoadInProgressForDateKey and calls
                // blankWebViewReady, which loads the real text.
                blankLoadInProgressForDateKey = dateKeyFor(date)
                oneWebview.loadData("", "html", "utf-8")
            }
        }

        /**
         * Points the shared client at this date and position and installs a listener bound to this
         * holder. When the feature is not supported nothing changes, and the client keeps its
         * previous date and listener.
         */
        private fun bindUpdateWebViewClient(position: Int, curItemPos: Int, date: Date) {
            val itemBinding = DetailPageBinding.bind(itemView)
            if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_VIEW_CLIENT)) {
            val webViewClient =
                    WebViewCompat.getWebViewClient(oneWebview) as LessonWebViewClient
                webViewClient.itemDate = dateKeyFor(date)
                webViewClient.itemIndex = position
                webViewClient.lessonWebViewClientListener = BindUpdateWebViewClientListener(
                    this, position, curItemPos, date, this@DetailPagerAdapter, webViewClient, itemBinding
                )
            }
        }

        /**
         * Runs after the blank page has finished. It moves the shared WebView into this page and
         * loads the lesson text for date, or requests it, but only while date is still the
         * selected date.
         */
        fun blankWebViewReady(position: Int, curItemPos: Int, date: Date) {
            val itemBinding = DetailPageBinding.bind(itemView)
            val newlySelectedDateKey = dateKeyFor(mainActivity.selectedDate)
            Log.d(
                TAG, "pos:$position date:${dateKeyFor(date)} newlySelectedDate: $newlySelectedDateKey curItemIdx: $curItemPos blankWebViewReady"
            )
            (oneWebview.parent as? ViewGroup)?.removeView(oneWebview)
            // The WebView's current layout params are reused, so the constraints that
            // ConstraintSet.applyTo stored in them come back with it.
            itemBinding.webViewContainerConstraintLayout.addView(oneWebview, 3, oneWebview.layoutParams)
            if (oneWebview.parent == null) {
                Log.d(TAG, "webview parent is null after adding")
                return
            }
            // The user picked another date while the blank page was loading, so this load is
            // dropped.
            if (dateKeyFor(date) != dateKeyFor(mainActivity.selectedDate)) {
                Log.d(TAG, "date mismatch after re-adding")
                return
            }
            // A local copy lets item be smart-cast, since the property can change between reads.
            val item = this.item
            if (item == null) {
                Log.d(TAG, "item is null after re-adding")
                return
            }
            // A missing subject is looked up as 0. When text was found, dataAvailable is posted to
            // the main looper, so it runs after the current message rather than inside the client
            // callback.
            if (loadLessonText(item.subject ?: 0, date, false, mainActivity)) {
                Log.d(TAG, "bind loadLessonText:true pos:$position")
                Handler(Looper.getMainLooper()).post {
                    dataAvailable(date)
                }
            } else {
                listenForUpdates(false)
                SyncService.getLessonRangeForDate(
                    mainActivity,
                    dateKeyFor(date),
                    true, "pull_to_refresh_detail"
                )
            }
            Log.d(TAG, "scheduled loadLessonText done")
        }

        /**
         * Clears the page's track and text and starts again for the page's own position. It
         * restarts the blank load, sends an analytics event, listens with ignoreCache set, and
         * asks SyncService for this date.
         */
        fun onRefresh() {
            val itemBinding = DetailPageBinding.bind(itemView)
            // The name is read before item is cleared, so the analytics event still carries the
            // lesson name.
            val name = item?.name ?: ""
            item = null
            lessonText = null
            val curItemPos: Int = if (isEarliestDate(mainActivity.selectedDate)) 0 else 1
            val date =
                Date().apply { time = mainActivity.selectedDate.time + (bindingAdapterPosition - curItemPos) * Defaults.ONE_DAY_IN_MS }
            itemBinding.date.text = mainActivity.lessonDate(date)
            itemBinding.description.setTextColor(Color.WHITE)
            bindUpdateWebViewClient(bindingAdapterPosition, curItemPos, date)
            displayedTextForDateKey = ""
            blankLoadInProgressForDateKey = dateKeyFor(date)
            oneWebview.loadData("", "html", "utf-8")
            fun sendPullToRefreshEvent(date: Date) {
                val analytics = Analytics.from(activity)
                analytics?.sendEvent(
                    "pull_to_refresh_detail", params =
                            hashMapOf(
                                Pair(8, Defaults.dateKeyFor(date)),
                                Pair(4, name)
                            )
                )
            }
            sendPullToRefreshEvent(date)
            // This is the only path that passes true to the receiver. bind and blankWebViewReady
            // pass false.
            listenForUpdates(true)
            SyncService.getLessonRangeForDate(
                mainActivity, dateKeyFor(date),
                true, "pull_to_refresh_detail"
            )
        }

        /**
         * Turns the spinner on for the selected date's page and replaces any earlier receiver with
         * one for this holder and binding. The receiver is registered for both
         * text_update_complete and update_complete.
         */
        private fun listenForUpdates(ignoreCache: Boolean) {
            val itemBinding = DetailPageBinding.bind(itemView)
            Log.d(TAG, "listenForUpdates ignoreCache:$ignoreCache date:${dateKeyFor(mainActivity.selectedDate)}")
            val curItemPos: Int = if (isEarliestDate(mainActivity.selectedDate)) 0 else 1
            Log.d(TAG, "listenForUpdates stopRefreshing:${bindingAdapterPosition != curItemPos}")
            itemBinding.swipeRefreshDetail.isRefreshing = bindingAdapterPosition == curItemPos
            textBroadcastReceiver?.apply {
                LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(
                    this
                )
                textBroadcastReceiver = null
            }
            textBroadcastReceiver = UpdateReceiver(this@DetailPagerAdapter, this, itemBinding, ignoreCache)
            LocalBroadcastManager.getInstance(mainActivity).registerReceiver(
                textBroadcastReceiver!!, IntentFilter("text_update_complete")
            )
            LocalBroadcastManager.getInstance(mainActivity).registerReceiver(
                textBroadcastReceiver!!, IntentFilter("update_complete")
            )
        }

        /**
         * Returns true when the day's lessons came from the activity's memory cache or from a
         * readable file. lessonText can still be null in that case when no lesson has the subject,
         * and dataAvailable then shows the error page. ignoreCache skips only the memory cache. A
         * parsed file refills the memory cache. A missing file, or one that fails to parse,
         * returns false, and a parse failure also sends an error_decoding_text event.
         */
        fun loadLessonText(subject: Long, date: Date, ignoreCache: Boolean, context: Context): Boolean {
            Log.d(TAG, "loadLessonText start")
            val key = Defaults.dateKeyFor(date)
            val textForDate = mainActivity.getTextForDateKey(key)
            if (textForDate != null && !ignoreCache) {
                lessonText = textForDate.firstOrNull { it.subject == subject }
                checkMixedOptionAvailable()
                Log.d(
                    "Detail",
                    "loadLessonText subject:$subject date:$date cache description:${lessonText?.subtitle}"
                )
                return true
            }
            val lessonTextFile = textFileForDate(key, context)
            if (!lessonTextFile.exists()) return false
            val mapper = ObjectMapper()
            try {
                val lessons = mapper.readValue<ArrayList<ApiTextLesson>>(lessonTextFile)
                mainActivity.setTextCacheForDateKey(key, lessons)
                lessonText = lessons.firstOrNull { it.subject == subject }
                checkMixedOptionAvailable()
                Log.d(
                    "Detail",
                    "loadLessonText subject:$subject date:$date lessonTextFile:$lessonTextFile description:${lessonText?.subtitle}"
                )
            } catch (e: Exception) {
                e.printStackTrace()
                val analytics = Analytics.from(activity)
                analytics?.sendEvent("error_decoding_text", Defaults.dateKeyFor(date) + ": " + e.localizedMessage)
                return false
            }
            return true
        }
        /**
         * Updates the middle language toggle and records which languages the fragment item's
         * subject offers. It returns true only when it had to force a fallback language, in which
         * case the toggle has already been set.
         */
        private fun checkMixedOptionAvailable(): Boolean {
            val itemBinding = DetailPageBinding.bind(itemView)
            Log.d(TAG, "checkMixedOptionAvailable item:${fragment.item != null} lessonText:${lessonText != null} hasMixed:${!lessonText?.text?.first()?.mixed.isNullOrBlank()}")
            if (fragment.item == null) return false
            // Only the first text entry is checked. For example, a first entry with a null or
            // blank mixed value gives false even if later entries have mixed text.
            val hasMixed = !lessonText?.text?.first()?.mixed.isNullOrBlank()
            var mixedRecorded = false
            if (lessonText != null) {
                Defaults.setAvailableLanguage(
                    fragment.item!!.subject.toString(),
                    if (lessonText?.text?.first()?.mixed.isNullOrBlank()) "native,hebrew"
                    else "native,mixed,hebrew"
                )
            } else {
                // Without parsed text, the recorded value is used with "mixed" as the default. A
                // subject that has never been recorded therefore counts as having mixed text.
                mixedRecorded = Defaults.getAvailableLanguage(fragment.item!!.subject.toString(), "mixed").contains("mixed")
            }
            // Index 1 is the centre toggle, which offers the mixed text. It is hidden when no
            // mixed text is known.
            itemBinding.toggleButtonLanguage.getToggles()[1].toggleView?.visibility = if (hasMixed || mixedRecorded) View.VISIBLE else View.GONE
            itemBinding.toggleButtonLanguage.dividerColor =
                if (hasMixed || mixedRecorded) mainActivity.getColor(R.color.background)
                else Color.TRANSPARENT
            // The default is empty so that an unset preference can be told apart from a stored
            // one.
            val languagePreference = Defaults.getLanguagePreference(fragment.item!!.subject.toString(), "")
            Log.d(TAG, "checkMixedOptionAvailable selected=mixed:${languagePreference == R.id.toggle_center.toString()} right:${languagePreference == R.id.toggle_right.toString()}")
            when {
                // without a mixed text, fall back from an unset or mixed preference to a single language
                (!(hasMixed || mixedRecorded) && (languagePreference == "" || languagePreference == R.id.toggle_center.toString())) -> {
                    val languageButtonToSetToggled = when (fragment.item!!.subject) {
                        1L -> R.id.toggle_right
                        else -> R.id.toggle_left
                    }
                    Defaults.setLanguagePreference(fragment.item!!.subject.toString(), languageButtonToSetToggled.toString())
                    itemBinding.toggleButtonLanguage.setToggled(languageButtonToSetToggled, true)
                    return true
                }
            }
            return false
        }

        private fun showHtml(html: String) {
            oneWebview.loadDataWithBaseURL(
                "android_asset", html, "text/html",
                "utf-8", null
            )
        }

        fun showError() {
            showHtml("<h1 align=\"center\">Error Downloading Text.<br>Please try again</h1>")
        }

        /**
         * Builds the HTML for this page's lessonText and loads it into the shared WebView.
         * curItemPos comes from the date passed in, not from the activity, and only the page at
         * that index renders. Afterwards the neighbour pages are rebound.
         */
        fun dataAvailable(date: Date) {
            Log.d(TAG, "dataAvailable pos:${bindingAdapterPosition} date:${dateKeyFor(date)}")
            val curItemPos: Int = if (isEarliestDate(date)) 0 else 1
            if (bindingAdapterPosition != curItemPos) return
            if (lessonText == null) {
                showError()
                return
            }
            val defaultLanguage = AppUtil.getDefaultLanguageForSubject(lessonText?.text?.first()?.mixed != null, item?.subject)
            val languagePreference = Defaults.getLanguagePreference(item?.subject.toString(), defaultLanguage)
            // The stored toggle id becomes a layout class suffix: left gives lt-primary, right
            // gives lt-he, and anything else gives lt-both.
            val langTabs = when (languagePreference) {
                R.id.toggle_left.toString() -> "primary"
                R.id.toggle_right.toString() -> "he"
                else -> "both"
            }
            var text: String? = "<div class=\"co_body article-body cf lt-$langTabs\">\n"
            // Accumulates the mixed text and the three publisher credits across all entries.
            val mergedItem = ApiTextItem()
            lessonText?.text?.forEach {
                // listOfNotNull drops the nulls before joining. For example, mixed values "a",
                // null and "b" give "ab". When every value is null the result is an empty string,
                // not null.
                mergedItem.mixed = listOfNotNull(mergedItem.mixed, it.mixed).joinToString("")
                // A credit is appended only when the accumulated text does not already contain it.
                // A then A stays A, and A then B becomes AB. A null credit is read as "", which is
                // always contained, so it adds nothing.
                if (!(mergedItem.mixedPublisher ?: "").contains(it.mixedPublisher ?: "")) {
                    mergedItem.mixedPublisher = listOfNotNull(mergedItem.mixedPublisher, it.mixedPublisher).joinToString("")
                }
                if (!(mergedItem.hebrewPublisher ?: "").contains(it.hebrewPublisher ?: "")) {
                    mergedItem.hebrewPublisher = listOfNotNull(mergedItem.hebrewPublisher, it.hebrewPublisher).joinToString("")
                }
                if (!(mergedItem.nativePublisher ?: "").contains(it.nativePublisher ?: "")) {
                    mergedItem.nativePublisher = listOfNotNull(mergedItem.nativePublisher, it.nativePublisher).joinToString("")
                }

                // Each entry adds a wrapper span for its hebrew text and one for its native text.
                // Every piece is joined by the comment separator. A null hebrew or native value is
                // dropped, but its wrapper tags remain.
                text = listOfNotNull(
                    text,
                    "<span class=\"verse-wrapper\"><span lang=\"he\">", it.hebrew, "</span></span>",
                    "<span class=\"verse-wrapper\"><span class=\"co_verse\">", it.native, "</span></span>"
                ).joinToString("<!-- comment -->")
            }
            // A piece that ends in "</section" would have the separator glued onto it. This puts
            // the closing ">" back, and the second replace collapses doubled line breaks.
            text = text?.replace("</section<!-- comment -->", "</section><!-- comment -->")
                ?.replace("<br /><br />", "<br />")
            if (!mergedItem.hebrewPublisher.isNullOrBlank()) text += "<span class=\"verse-wrapper credit\"><div lang=\"he\">${mergedItem.hebrewPublisher}</div></span>"
            if (!mergedItem.nativePublisher.isNullOrBlank()) text += "<span class=\"verse-wrapper credit\"><div class=\"co_verse\">${mergedItem.nativePublisher}</div></span>"
            text += "</div>\n"
            hasMixed = !mergedItem.mixed.isNullOrBlank()

            // When any entry has mixed text, that text, plus its credit when present, replaces
            // everything built above, including the wrapper div and the other credits.
            text = if (!mergedItem.mixed.isNullOrBlank()) {
                if (mergedItem.mixedPublisher.isNullOrBlank()) mergedItem.mixed
                else (listOfNotNull(mergedItem.mixed, "<span class=\"credit\"><div>", mergedItem.mixedPublisher, "</div></span>").joinToString("<!-- comment -->"))
            }
            else text
            // Root-relative links are rewritten to absolute links on the site's own host, because
            // the page is loaded from local data.
            text = text?.replace("href=\"/", "href=\"https://www.fenvotra.org/")
            // Image URLs on numbered image hosts are pointed at the site's webp copy. For example,
            // a path ending in /media/images/123.jpg becomes /media/images/123.webp, because group
            // 1 captures "123.".
            text = (text ?: "").replace(Regex("src=\"https://w[0-9]*\\.chabad\\.org[^/]*/media/images/([0-9]*\\.)(?:gif|jpg)\"")) { match ->
                "src=\"https://www.fenvotra.org/media/images/${match.groupValues[1]}webp\""
            }
            // Removes every opening and closing tag with the co: prefix, together with its
            // attributes.
            text = text?.replace(Regex("</?co:[^>]*>"), "")
            // Fetched markup that carries the exact class strings gets the same layout class as
            // the wrapper. setLanguageToggle later rewrites these same classes.
            text = text?.replace("class=\"co_body article-body cf\"", "class=\"co_body article-body cf lt-$langTabs\"")
            text = text?.replace("class=\"Co_TanachTable\"", "class=\"Co_TanachTable lt-$langTabs\"")
            oneWebview.apply {
                // The TEXT_SIZE preference is used directly as the index into both arrays.
                val iPhoneFontSize = iphoneTextSizes[Defaults.getPref("TEXT_SIZE", 0L).toInt()]
                val iPadFontSize = padTextSizes[Defaults.getPref("TEXT_SIZE", 0L).toInt()]
                // Hebrew text of subject 1 is neither selectable nor long-pressable
                val userSelect = if (item!!.subject!! == 1L) "none" else "text"
                val tapSelect = if (item!!.subject!! != 1L) "default" else "none"
                // Subject 5 hides the footnote container. Subject 6 sets its own title fonts and
                // shows verses inside the hebrew layout as blocks.
                val extraStyles = when (item!!.subject!!) {
                    5L -> "\n                                    #FootnoteContainer {\n                                        display: none;\n                                    }\n                                    "
                    6L -> "\n                                    .numeric-title {\n                                        font-family: Verdana,Geneva,Arial,Helvetica,Sans-Serif;\n                                        font-size: 78%;\n                                    }\n                                    .title {\n                                        font-family: Georgia,\"Times New Roman\",Times,Serif;\n                                        font-size: 110%;\n                                        font-weight: 600;\n                                    }\n                                    .lt-he .verse-wrapper [lang=he] .co_verse {\n\n                                        display: block;\n                                    }"
                    else -> ""
                }
                // The raw string embeds the title, the shared asset stylesheets, extra stylesheets
                // for subjects 1 and 2, light and dark colour variables, and the font size
                // variables that setTextSize later changes. ${'$'} emits a literal dollar sign, so
                // jQuery calls and JavaScript template placeholders pass through Kotlin's
                // templates unchanged. The page's scrollToEl sends the element's top minus 100
                // pixels, divided by window.innerHeight, to the native scrollTo, and resizeHeight
                // calls the native method of the same name.
                val html = """<html>
                            <head>
                                <title>${item!!.name}</title>
                                <meta name="viewport" content="width=device-width, initial-scale=1">
                                <meta name="color-scheme" content="dark light">
                                <link rel="Stylesheet" href="file:///android_asset/global2.css" id="k0" type="text/css">
                                <link rel="Stylesheet" href="file:///android_asset/global2-theme.css" id="k1" type="text/css">
                                <link rel="Stylesheet" href="file:///android_asset/chabadorg.css" id="k2" type="text/css">
                                <link rel="Stylesheet" href="file:///android_asset/chabadorg-theme.css" id="k3" type="text/css"/>
                                <link rel="Stylesheet" href="file:///android_asset/newmobile.css" id="k7" type="text/css">
                                <link rel="Stylesheet" href="file:///android_asset/tanach.css" id="ktanach" type="text/css">
                                <link rel="Stylesheet" href="file:///android_asset/torah.css" id="k1561" type="text/css">
                                <link rel="Stylesheet" href="file:///android_asset/LinearBook.css" id="k21380" type="text/css">
                                ${
                                    when (item!!.subject!!){ 
                                        1L -> "\n                                <link rel=\"Stylesheet\" href=\"file:///android_asset/tehillim.css\" id=\"k18887\" type=\"text/css\">"
                                        2L -> "\n                                <link rel=\"Stylesheet\" href=\"file:///android_asset/Updatedtanya.css\" id=\"k2899\" type=\"text/css\">\n                                <link rel=\"Stylesheet\" href=\"file:///android_asset/lessons_in_tanya.css\" id=\"k23974\" type=\"text/css\">"
                                        else -> ""
                                    }
                                }
                                <link rel="Stylesheet" href="file:///android_asset/sbl_hebrew.css" id="k17988" type="text/css">
                                <link rel="Stylesheet" href="file:///android_asset/mobile.css" id="kmobile" type="text/css">
                                <style type="text/css">
                                    /* DARK MODE CSS */
                                    :root {
                                        color-scheme: dark light;
                                        --text-color: /*#1e3c72*/ #000;
                                        --background-color: #fff;
                                        --chumash-heading-color: #105689;
                                        --rashi-background-color: #ece9d8;
                                        --footnote-heading-color: #0C4472;
                                        --hayom-date-color: #666;
                                        --hayom-shiur-color: #333;
                                        --rambam-commentary-number-color: #2949e2;
                                        --credit-background-color: #f2f2f2;
                                        --tanya-comment-bg: #f5f7fc;
                                        -webkit-user-select: text;    
                                        --font-size-iphone: ${iPhoneFontSize}%;
                                        --font-size-ipad: ${iPadFontSize}%;
         
                                    }
                                    @media (prefers-color-scheme: dark) {
                                        :root {
                                            --text-color: #fff;
                                            --background-color: #000;
                                            --chumash-heading-color: #fff;
                                            --rashi-background-color: #464540;
                                            --footnote-heading-color: #fff;
                                            --hayom-date-color: #fff;
                                            --hayom-shiur-color: #fff;
                                            --rambam-commentary-number-color: #fff;
                                            --credit-background-color: #464540;
                                            --tanya-comment-bg: #464540;
                                        }
                                        img {
                                            filter: invert(0.95);
                                        }
                                    }
                                    
                                    @media screen and (max-width: 639px) {
                                        html {
                                            font-size: var(--font-size-iphone);
                                        }
                                    }
                                    @media screen and (min-width: 640px) {
                                        html {
                                            font-size: var(--font-size-ipad);
                                        }
                                    }
                                    
                                    body {
                                        color: var(--text-color);
                                        background-color: var(--background-color);
                                        background: var(--background-color);
                                    }
                                    
                                    table {
                                        table-layout: fixed;
                                    }
                                    
                                    #BodyContainer .body_wrapper {
                                        background-color: var(--background-color);
                                        color: var(--textColor);
                                    }
                        
                                    .article-body .pullquote, .article-body h1, .article-body h2, .article-body h3 {
                                        color: var(--chumash-heading-color);;
                                    }
                                    .Co_TanachTable .Co_Rashi td {
                                        border-left: 25px solid var(--background-color);
                                        background-color: var(--rashi-background-color);
                                    }
                                    .lang_en .Co_TanachTable .Co_Rashi td.hebrew, .lang_es .Co_TanachTable .Co_Rashi td.hebrew {
                                        border-right: 25px solid var(--background-color);
                                        border-left: 25px solid var(--rashi-background-color);
                                    }
                                    .lang_en .Co_tanachTable .Co_Rashi .Co_Spacer, .lang_es .Co_tanachTable .Co_Rashi .Co_Spacer {
                                        background-color: var(--rashi-background-color);
                                        border: 0;
                                    }
                                    span[lang="he"] {
                                        -webkit-user-select: $userSelect;
                                        -webkit-touch-callout: $tapSelect;
                                    }
                                    .Co_TanachTable .Co_Rashi .Co_RashiContainer {
                                        background-color: var(--rashi-background-color);
                                    }
                        
                                    span.co_verse {
                                        color: var(--text-color);
                                    }
                        
                                    .co_body .content p {
                                        color: var(--text-color);
                                    }
                        
                                    #FootnoteContainer .heading {
                                        color: var(--footnote-heading-color);
                                    }
                                    .hayom-yom-info .hayom-yom-date {
                                        color: var(--hayom-date-color);
                                    }
                                    .hayom-yom-info .hayom-yom-shiur, .hayom-yom-info .hayom-yom-shiur-heb {
                                        color: var(--hayom-shiur-color);
                                    }
                        
                                    .co_commentary .halacha_number {
                                        color: var(--rambam-commentary-number-color);
                                    }
                                    .co_commentary.rambam {
                                        display: none;
                                    }
                                    
                                    #co_content_container > span.credit > div,
                                    #co_content_container > .article-body > span.credit > div {
                                        background-color: var(--credit-background-color);
                                        color: var(--text-color);
                                        margin: 5px;
                                        padding: 3px;
                                        text-align: center;
                                        font-style: italic;
                                    }
                                    .verse-wrapper .co_commentary,
                                    .verse-wrapper+div.hagaha {
                                        color: var(--text-color);
                                        background-color: var(--tanya-comment-bg);
                                        background: var(--tanya-comment-bg);
                                    }
                                    a:-webkit-any-link {color: inherit;}
                                    #co_content_container > center:only-child {
                                        padding:16px;
                                    }
                                    $extraStyles
                                </style>
                                <script type="text/javascript" src="file:///android_asset/jquery-latest.min.js"></script>
                                <script type="text/javascript" src="file:///android_asset/jquery-noconflict.js"></script>
                                <script type="text/javascript" src="file:///android_asset/CoLib.js"></script>
                                <script>
                                    Co.DomEvents.AddListener(window, "load", function ()
                                    {
                                        activateInfoLayers(null, document.getElementById("co_content_container"));
                                        //Co.Tools.AddEventListener("afterUpdate", activateInfoLayers, null, [document.getElementById("co_content_container")]);
                                        var e = "#co_content_container a.footnote_ref, #co_content_container span.glossary_item"
                                          , t = "click.blurGlossary touchstart.blurGlossary";
                                        ${'$'}j(document).on("click", e, (function() {
                                            ${'$'}j(this).closest(Co.Tools.Content.Glossary.ActiveObject).length ? (Co.Tools.Content.Glossary.Hide(0),
                                            ${'$'}j(document).off(t)) : (Co.Tools.Content.Glossary.Hide(0),
                                            Co.Tools.Content.Glossary.Show(this, !0, 0),
                                            ${'$'}j(document).off(t).on(t, (function(n) {
                                                ${'$'}j(n.target).closest(e).length || ${'$'}j(n.target).closest(".co_glossary_container").length || (Co.Tools.Content.Glossary.Hide(0),
                                                ${'$'}j(document).off(t))
                                            }
                                            )))
                                        }
                                        ));
                                    });   
                                    
                                    function getWidthForBody()
                                    {
                                        var bodyWidth = window.innerWidth;
                                        return bodyWidth - (bodyWidth % 2) - 12;
                                    }
                                    
                                    function resizeWidth()
                                    {
                                        console.log(`resetting width to 100%`);
                                        document.body.style.maxWidth = '100%';
                                    };
                                    
                                    function setFixedWidth()
                                    {
                                        var newBodyWidth = getWidthForBody();
                                        console.log(`setting newWidth ${'$'}{newBodyWidth}`);
                                        document.body.style.maxWidth = `${'$'}{newBodyWidth}px`;
                                    }
                                        
                                    
                                    Co.DomEvents.AddListener(window, "domload", function ()
                                    {
                                        setFixedWidth();
                                        
                                        for (var ls = document.links, i=0; i<ls.length; i++){
                                            if (ls[i].classList.contains('footnoteLink')) {
                                                ls[i].onclick=doFootnoteRef;
                                            } else if (ls[i].classList.contains('versenum')) {
                                                ls[i].onclick = function(e){ return false; }
                                            }
                                            if (typeof(ls[i].onclick) == "function" &&
                                                ls[i].attributes.onclick &&
                                                ls[i].attributes.onclick.value.indexOf('SH_More') &&
                                                typeof(ls[i].prev_onclick) != "function") {
                                                ls[i].prev_onclick=ls[i].onclick;
                                                ls[i].onclick=function(e){
                                                    resizeHeight();
                                                    return e.target.prev_onclick(e);
                                                }
                                            }
                                        }
                                        
                                    });
                                    
                                    function activateInfoLayers(ev, parentNode)
                                    {
                                        var nodes = Co.Tools.GetElementsByClassName("layer_info", "div", parentNode);
                                        for (var i = 0; i < nodes.length; i++)
                                        {
                                            if (Co.DomEvents.HasListener(nodes[i], "mouseover"))
                                                continue;
                                            nodes[i].HoverListener = Co.DomEvents.AddListener(nodes[i], "mouseover", function(ev)
                                            {
                                                Co.Tools.Content.Glossary.Show(this, true);
                                            });
                                            nodes[i].OutListener = Co.DomEvents.AddListener(nodes[i], "mouseout", function(ev)
                                            {
                                                Co.Tools.Content.Glossary.Hide(this);
                                            });
                                        }
                                    }
                                    function doFootnote(footnoteNum){ return; var el = document.getElementById('footnoteTR'+footnoteNum); scrollToEl(el, 'text') }
                                    function doFootnoteRef(e){ var el = document.getElementsByName(e.target.href.split('#').reverse()[0])[0]; scrollToEl(el, 'note'); return false; }
                                    function scrollTo(y, source){ Android.scrollTo(y, source)}
                                    function scrollToEl(el, source){ scrollTo(el && (el.offsetTop-100) / window.innerHeight, source); }
                                    function resizeHeight(){ Android.resizeHeight() }
                                </script>
                            </head>
                            <body class="lang_en dir_ltr clmc dailystudy">
                                <div id="BodyContainer">
                                    <div class="body_wrapper co_body">
                                        <div class="content g780 no_margin tehillim_parent" id="co_content_container">
                                            $text
                                        </div>
                                    </div>
                                </div>
                            </body>
                        </html>"""

                showHtml(html)

                // Removing the interface first replaces the one installed by whichever holder last
                // showed text, so page callbacks reach this holder.
                oneWebview.removeJavascriptInterface("Android")
                oneWebview.addJavascriptInterface(WebAppInterface(), "Android")
            }
            displayedTextForDateKey = dateKeyFor(date)
            // A neighbour follows the selected date's page exactly when itemCount equals
            // curItemPos + 2. In that case, 100 ms later, positions 0 and 2 are rebound when
            // curItemPos is 1, and position 1 when curItemPos is 0. With two pages and curItemPos
            // 1, 2 is not 3, so nothing is rebound.
            bindingAdapter?.apply {
                if (itemCount == curItemPos + 2) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (curItemPos == 1) bindingAdapter?.notifyItemChanged(0, null)
                        bindingAdapter?.notifyItemChanged(curItemPos + 1, null)
                    }, 100)
                }
            }
            Log.d(TAG, "dataAvailable pos:${bindingAdapterPosition} date:${dateKeyFor(date)} done")
        }

        /**
         * Switches the language layout of the page already loaded, without reloading it. Every
         * element that has the Co_TanachTable class, or all three of the body classes, gets its
         * className replaced, which drops any earlier lt- class. An analytics event then records
         * the chosen language.
         */
        fun setLanguageToggle(webView: WebView, toggleId: String) {
            val langTabs = when (toggleId) {
                R.id.toggle_left.toString() -> "primary"
                R.id.toggle_right.toString() -> "he"
                else -> "both"
            }
            val eventLabel = when (toggleId) {
                R.id.toggle_left.toString() -> "english"
                R.id.toggle_right.toString() -> "hebrew"
                else -> "both"
            }
            val js = """
                    Array.from(document.getElementsByClassName('Co_TanachTable')).forEach(function(item){item.className = 'Co_TanachTable lt-$langTabs';});
                    Array.from(document.getElementsByClassName('co_body article-body cf')).forEach(function(item){item.className = 'co_body article-body cf lt-$langTabs';});
                    """
            webView.evaluateJavascript(js, null)

            val analytics = Analytics.from(mainActivity)
            analytics?.sendEvent(
                "select_text_language", eventLabel, params = hashMapOf(
                    Pair(4, item?.name ?: "Unknown Lesson")
                )
            )
        }

        /**
         * Changes the two CSS font size variables on the loaded page in place, using the current
         * TEXT_SIZE preference, so the text resizes without a reload.
         */
        fun setTextSize(webView: WebView) {
            val js = """
                document.documentElement.style.setProperty('--font-size-ipad',
                    "${padTextSizes[Defaults.getPref("TEXT_SIZE", 0L).toInt()]}%");
                document.documentElement.style.setProperty('--font-size-iphone',
                    "${iphoneTextSizes[Defaults.getPref("TEXT_SIZE", 0L).toInt()]}%");
                """.trimIndent()
            webView.evaluateJavascript(js, null)
        }

        /**
         * Exposed to the page as the Android object. Its methods run on a WebView thread, not on
         * the main thread.
         */
        inner class WebAppInterface {
            /**
             * y is the fraction of the content height to scroll to. The native side multiplies it
             * by the height of the scroll view's child.
             */
            @JavascriptInterface
            fun scrollTo(y: Float, source: String) {
                // The page calls this on a WebView thread, and views scroll on the main thread.
                Handler(Looper.getMainLooper()).post {
                    // The binding is looked up inside the posted block, on the main thread where
                    // views are accessed.
                    val itemBinding = DetailPageBinding.bind(itemView)
                    itemBinding.detailPageScrollView.scrollTo(0, (itemBinding.detailPageScrollView.getChildAt(0).height * y).toInt())
                }
                val analytics = Analytics.from(mainActivity)
                analytics?.sendEvent(
                    "tap_footnote", "scroll to pct",
                    y.toLong(),
                    params = hashMapOf(
                        Pair(4, item?.name ?: ""),
                        Pair(8, Defaults.dateKeyFor(mainActivity.selectedDate)),
                        Pair(3, source)
                    )
                )
            }

            // Called from the page when an expandable section is opened, so saved scroll positions no longer fit
            @JavascriptInterface
            fun resizeHeight() {
                Log.d(TAG, "resizeHeight")
                // Clears the stored scroll positions through Defaults, so later layout changes
                // find no saved fraction to restore until the user scrolls again.
                Defaults.resetScrollPositions()
            }
        }
    }
}
