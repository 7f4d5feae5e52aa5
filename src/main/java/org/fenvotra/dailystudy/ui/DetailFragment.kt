/*
 * Shows one day's lesson in a swipeable ViewPager2 and drives an audio player over it, with a mini
 * player bar, a full player panel and a list for choosing a speaker's track. Swiping away from the
 * current day's page turns the swipe into a day offset and passes it to MainActivity.changeDate,
 * then onReloadDetail refreshes the adapter and snaps the pager back. resetItem loads the track
 * from preferences, and showPlayer picks the speaker's media and attaches playerEventListener to
 * the activity's active player. That listener and the self-reposting updateSeekTime runnable keep
 * the seek bars, time labels and play/pause icons current. Download, delete and subscription
 * buttons go through Defaults, SyncService and local broadcasts, and most helpers return early
 * unless view or pendingView is set.
 */
package org.fenvotra.dailystudy.ui

import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.PopupMenu
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.viewpager2.widget.ViewPager2
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.util.Log

import java.util.Date

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.model.Track
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.PageFragmentBinding
import org.fenvotra.dailystudy.services.PlayerService
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.fenvotra.dailystudy.util.showNewSwipeSettingDialog

import unnamed.DetailPagerAdapter

class DetailFragment : Fragment(), PagerFragment {

    /**
     * Backing field for the view binding; it is set in onCreateView and cleared in onDestroyView,
     * so the binding getter throws after that point, and delayed callbacks test _binding or view
     * first.
     */
    private var _binding: PageFragmentBinding? = null
    internal val binding: PageFragmentBinding
        get() = _binding!!
    /**
     * Last known orientation, so onConfigurationChanged can tell a real orientation change from
     * other configuration changes.
     */
    var currentOrientation: Int = 0
    /**
     * Receiver for download progress broadcasts. startListeningForMediaDownloadProgress registers
     * a new one only while this is null, and the receiver clears the field once it sees 100
     * percent.
     */
    internal var mediaDownloadProgressBroadcastReceiver: BroadcastReceiver? = null

    /**
     * Makes showPlayer's one-time choice of track and labels run only once per loaded item;
     * resetItem and a new speaker selection set it back to false.
     */
    private var playerAlreadyShown = false
    /**
     * Animator for the player bar only, kept so animatePlayer can tell whether a slide is still
     * running.
     */
    var playerAnimation: ObjectAnimator? = null
    /**
     * Direction of the most recently started slide: true means toward the visible position.
     */
    var playerWillShow = false
    /**
     * Gates the updateSeekTime loop. The runnable reposts itself only while this is true, so
     * setting it false stops the loop at its next tick.
     */
    var shouldUpdateSeekTime = false
    /**
     * Root view held from onCreateView until onDestroyView. Fragment.view is still null while
     * onCreateView runs, so the helpers' check of view and pendingView lets them work during
     * setup.
     */
    var pendingView: View? = null
    /**
     * Index into item.media of the track being played; showPlayer clamps it to 0 when it is out of
     * range.
     */
    var selectedMediaTrackPosition: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        currentOrientation = resources.configuration.orientation
        // Screen stays on while this view exists; onDestroyView switches it off again.
        mainActivity.keepScreenOn(true)
        _binding = PageFragmentBinding.inflate(inflater, container, false)
        val view = binding.root

        // A new adapter is built for each view, and onConfigurationChanged reaches its WebView
        // through this field.
        detailPagerAdapter = DetailPagerAdapter(mainActivity, this)
        binding.viewPager.adapter = detailPagerAdapter

        // Always start from the 2nd screen
        binding.viewPager.setCurrentItem(
            if (!AppUtil.isEarliestDate(mainActivity.selectedDate)) {
                // The selected day sits on page 1, or on page 0 when AppUtil.isEarliestDate
                // reports the selected date as the earliest; the page change callback computes
                // normalPosition the same way.
                1
            } else 0,
            false
        )
        // Both expanded panels start hidden; the mini player and the selector button open them.
        binding.authorSelectorLayer.isVisible = false
        binding.fullPlayerLayer.isVisible = false

        // Must be set before the helper calls below, because each helper returns at once when both
        // view and pendingView are null.
        pendingView = view

        setupPlayerClickListeners()

        // The square and the round play buttons share one listener, so both toggle playback the
        // same way.
        binding.playPauseButton.setOnClickListener(playPauseButtonClickListener)
        binding.playandpause.setOnClickListener(playPauseButtonClickListener)

        // Placeholder text; setupPlayerUI and showPlayer overwrite it once a track is loaded.
        binding.trackAuthor.text = "Loading..."
        binding.trackTitle.text = ""

        binding.fullPlayerAuthor.text = "Loading..."
        binding.fullPlayerTrackTitle.text = ""

        // Swiping between days can be turned off by preference and defaults to enabled.
        binding.viewPager.isUserInputEnabled = Defaults.getPref(
            "switch_preference_lesson_swiping_enabled",
            true
        )
        // Clears any stored SCROLL_POSITION: Defaults first sets it to an empty string, then the
        // key is removed from the shared preferences and committed.
        Defaults.modifyPref("SCROLL_POSITION", "")
        Defaults.prefs?.edit {
            remove("SCROLL_POSITION")
            commit()
        }

        // setup AuthorSelectorAdapter
        binding.authorSelectorListView.layoutManager = GridLayoutManager(
            mainActivity,
            1
        )

        // Order matters: resetItem sets item and, through showPlayer, selectedMediaTrackPosition,
        // which updateIsDownloaded and updateIsSubscribed then read.
        resetItem()
        updateIsDownloaded()
        updateIsSubscribed()

        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                Log.d(TAG, "view_pager onPageSelected $position")

                // Same rule as the starting page: page 1 is the selected day unless the date is
                // the earliest, then page 0.
                val normalPosition = if (!AppUtil.isEarliestDate(mainActivity.selectedDate)) 1 else 0
                if (position != normalPosition) {
                    val difference = position - normalPosition
                    // Each page away from normalPosition is one day. For example, normalPosition 1
                    // and position 2 give difference 1, so date is selectedDate plus 86,400,000
                    // ms, and position 0 gives one day back. The scroll positions for this
                    // lesson's subject on the days two before and two after that date are then set
                    // to 0.
                    val date = Date(mainActivity.selectedDate.time + ((difference) * 1000L * 60 * 60 * 24))

                    // Read before changeDate runs, so the offset is applied to the date that was
                    // selected before the swipe.
                    item = selectedItem(difference)
                    // reloadDetail is false because this fragment reloads itself through
                    // onReloadDetail once the scroll positions are reset.
                    mainActivity.changeDate(
                        difference,
                        reloadListBeforeDownloadWhenNoData = false,
                        reloadDetail = false,
                        sourceForAnalytics = "detail_swipe"
                    )

                    // reset scroll position
                    (Date(date.time - 1000 * 60 * 60 * 24 * 2)).let { swipedDate ->
                        Defaults.setScrollPosition(
                            AppUtil.dateKeyFor(swipedDate),
                            this@DetailFragment.item?.subject ?: 0L,
                            0.0f
                        )
                    }
                    (Date(date.time + 1000 * 60 * 60 * 24 * 2)).let { swipedDate ->
                        Defaults.setScrollPosition(
                            AppUtil.dateKeyFor(swipedDate),
                            this@DetailFragment.item?.subject ?: 0L,
                            0.0f
                        )
                    }
                    // Refreshes the pages and moves the pager back to normalPosition, so the new
                    // day again sits on the middle page.
                    onReloadDetail()
                } else {
                    // Settling back on the same day's page only shows the player bar again.
                    animatePlayer(true)
                }
            }

            // Any change in scroll state closes both expanded panels. The player bar slides away
            // while a drag or settle is going on and comes back when the pager is idle.
            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                Log.d(TAG, "view_pager onPageScrollStateChanged")
                hideExpandedViews()
                animatePlayer(state == ViewPager2.SCROLL_STATE_IDLE)
            }
        })
        return view
    }

    /**
     * When true, playback that starts is paused again at once, so the player loads its duration
     * without being heard. The listener clears it once the end label shows a time other than 0:00,
     * and a tap on play/pause clears it too.
     */
    var playerShouldPauseAfterGettingTimestamps: Boolean = false

    /**
     * Clearing shouldUpdateSeekTime before nulling the binding stops updateSeekTime at its next
     * tick, before it can touch views that are gone. Nulling pendingView makes the helper checks
     * fail from now on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mainActivity.keepScreenOn(false)
        shouldUpdateSeekTime = false
        _binding = null
        pendingView = null
    }

    var detailPagerAdapter: DetailPagerAdapter? = null
    var item: Track? = null

    /**
     * Looks up the lesson named by the SELECTED_LESSON preference in the tracks of the day at the
     * given offset from the selected date; the result is null when either the day or that lesson
     * is missing.
     */
    fun selectedItem(offset: Int = 0): Track? {
        val lesson = Defaults.getPref("SELECTED_LESSON", "")
        return mainActivity.getSelectedDay(offset)?.tracks?.get(lesson)
    }

    /**
     * Slides the track selector button and the player bar together to show or hide them.
     */
    fun animatePlayer(show: Boolean) {
        if (view == null && pendingView == null) return

        // 0 puts the views at their laid-out position; hiding moves them
        // FLOATING_LAYER_ANIMATION_DISTANCE pixels down.
        val targetY = if (show) 0f else (FLOATING_LAYER_ANIMATION_DISTANCE)

        // A slide already running toward the same target is left alone. One running the other way
        // is cancelled, and the new animator starts from the current translation because ofFloat
        // is given only an end value.
        if (playerAnimation != null && playerAnimation?.isRunning == true) {
            if (playerWillShow == show) {
                return
            }
            playerAnimation?.cancel()
        }
        // Recorded before starting, so a repeated call made during this slide is recognised by the
        // check above.
        playerWillShow = show

        // side animation
        ObjectAnimator.ofFloat(binding.trackSelectorButton, "translationY", targetY).apply {
            // Linear easing with the animator's default duration. This animator is not kept, so
            // only the player bar's slide is checked for a running animation.
            interpolator = LinearInterpolator()
            start()
        }

        // bottom animation
        playerAnimation = ObjectAnimator.ofFloat(binding.playerLayer, "translationY", targetY).apply {
            interpolator = LinearInterpolator()
            start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        android.util.Log.d(TAG, "onViewCreated")

        // Runs the app's swipe-setting dialog helper with this fragment's context and navigation
        // controller each time the view is created.
        showNewSwipeSettingDialog(requireContext(), findNavController())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // Compared before currentOrientation is overwritten; a configuration change without a new
        // orientation leaves the WebView alone.
        val orientationWillChange = currentOrientation != newConfig.orientation
        currentOrientation = newConfig.orientation
        super.onConfigurationChanged(newConfig)
        if (orientationWillChange) {
            // The page's resizeWidth script runs at once. setFixedWidth runs after the WebView
            // reports a visual state where it can, or from a 1000 ms page timer otherwise.
            detailPagerAdapter?.oneWebview?.let { webview ->
                webview.evaluateJavascript("resizeWidth()", null)
                // Visual state callbacks need WebView support, so the feature check picks between
                // the callback and the timer.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.VISUAL_STATE_CALLBACK)) {
                    // The second argument (2) can be an arbitrary number
                    WebViewCompat.postVisualStateCallback(webview, 2) { requestId ->
                        Log.d(TAG, "VisualStateCallback requestid: $requestId")
                        webview.evaluateJavascript("setFixedWidth()", null)
                    }
                } else {
                    webview.evaluateJavascript(
                        "window.setTimeout(setFixedWidth, 1000)",
                        null
                    )
                }
            }
        }
    }

    /**
     * Toolbar title and analytics screen name are set only when a track with a name is loaded.
     */
    override fun onResume() {
        super.onResume()
        Log.d(TAG, "onResume")
        item?.name?.let { title ->
            mainActivity.setToolbarTitle(title)
            Analytics.from(this)?.setScreenName(
                title,
                activity,
                this::class.java.simpleName
            )
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        Log.d(TAG, "onAttach")
    }

    /**
     * Posts to the main looper so the adapter refresh runs after the code that called this. With
     * exactly two pages the whole adapter is refreshed; otherwise only page 1, the day's page, is
     * rebound. A 1 ms delayed step then snaps the pager to normalPosition and rebuilds the player
     * state. At 100 ms a fake drag is begun and ended with no movement.
     */
    override fun onReloadDetail() {
        android.util.Log.d(TAG, "onReloadDetail")
        Handler(Looper.getMainLooper()).post {
            detailPagerAdapter?.let { adapter ->
                val normalPosition = if (!AppUtil.isEarliestDate(mainActivity.selectedDate)) 1 else 0
                // Only page 1 counts as the day's page here, matching the starting page used when
                // the date is not the earliest.
                if (adapter.itemCount == 2) {
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyItemChanged(1, null)
                }
                // Always start from the 2nd screen
                Handler(Looper.getMainLooper()).postDelayed({
                    // The view may have been destroyed during the delay; the binding getter would
                    // throw, so _binding is checked.
                    _binding?.let {
                        binding.viewPager.setCurrentItem(normalPosition, false)
                    }
                    // setupPlayerUI and resetItem depend on a live view, so they are skipped if
                    // the view is gone.
                    view?.let {
                        setupPlayerUI()
                        resetItem()
                    }
                }, 1L)
            }
            Handler(Looper.getMainLooper()).postDelayed({
                _binding?.let {
                    binding.viewPager.beginFakeDrag()
                    binding.viewPager.endFakeDrag()
                }
            }, 100L)
        }
    }

    /**
     * Reloads the lesson for the selected date and rebuilds the player around it. The current
     * player is paused, and both setup flags are cleared so showPlayer chooses the track again and
     * the next play prepares the service again. A lesson with empty or missing media hides the
     * player bar, sends an error event and stops before any adapter is set.
     */
    fun resetItem() {
        if (view == null && pendingView == null) return
        if (activity == null) return

        // Pausing here keeps audio from the earlier lesson from playing on while the new item is
        // loaded.
        if (activePlayer != null) activePlayer?.playWhenReady = false
        playerAlreadyShown = false
        playerServiceAlreadySetup = false

        Log.d(TAG, "resetItem")

        item = selectedItem()

        if (item != null) {
            if ((item?.media?.size ?: 0) == 0) {
                animatePlayer(false)
                Analytics.from(mainActivity)?.sendEvent(
                    eventAction = "error_with_media",
                    eventLabel = "error_media_array_empty",
                    params = hashMapOf(
                        4 to (item?.name ?: ""),
                        8 to Defaults.dateKeyFor(
                            mainActivity.selectedDate
                        )
                    )
                )
                return
            }
            // The speaker list is rebuilt for the new item, and its callbacks go to
            // onAuthorSelectedListener.
            binding.authorSelectorListView.adapter = AuthorSelectorAdapter(
                item!!,
                onSelectedListener = onAuthorSelectedListener
            )
            // Order matters: setupPlayerUI resets the labels, showPlayer then fills them and
            // attaches the listener, and the icons show play because the player was just paused.
            setupPlayerUI()
            showPlayer(item)
            updatePlayPauseButtons(false)
        }
    }

    /**
     * Sets the heart icon and texts from Defaults.isSubscribed for the item's subject and the
     * selected track's author. Nothing changes when the index is past the end of media, which
     * covers empty or missing media; a missing item counts as subject 0.
     */
    fun updateIsSubscribed() {
        if (view == null && pendingView == null) return

        val subject = item?.subject ?: 0
        val media = item?.media ?: arrayListOf()
        // Bounds check: with 2 media entries an index of 2 returns here instead of reading past
        // the list.
        if (media.size <= selectedMediaTrackPosition) return
        val author = media[selectedMediaTrackPosition]?.author ?: ""
        val subscribed = Defaults.isSubscribed(subject, author)
        binding.subscribeButtonImageView.setImageResource(
            if (subscribed) R.drawable.ic_heart_filled else R.drawable.ic_heart_unfilled
        )
        binding.subscribeButtonTitle.text = if (subscribed) "Subscribed To Series" else "Subscribe To Series"
        binding.subscribeButtonSubtitle.text =
                if (subscribed) "Classes in this series will pre-download" else "Pre-download classes in this series     "
    }

    /**
     * The file to check is named by the first value of mediaReferences sorted by key, with the
     * extension mp4. An existing file shows the check icon, otherwise the download icon shows, and
     * the progress bar is reset to 0. A track without references leaves the button as it is.
     */
    fun updateIsDownloaded() {
        if (view == null && pendingView == null) return

        val media = item?.media ?: arrayListOf()
        if (media.size <= selectedMediaTrackPosition) return
        item?.media?.get(selectedMediaTrackPosition)?.mediaReferences?.toSortedMap()?.entries?.firstOrNull()?.value
            ?.let { mediaId ->
                val file = AppUtil.mediaFile(mediaId, "mp4", mainActivity)
                val exists = file.exists()
                binding.downloadbutton.setImageResource(
                    if (exists) R.drawable.ic_check_circle else R.drawable.ic_download_cloud
                )
                binding.downloadProgress.progress = 0
            }
    }

    /**
     * Registers at most one progress receiver at a time. The receiver unregisters itself when a
     * broadcast names a different file, or when the named file reaches 100 percent; in the second
     * case it also refreshes the download icon and clears the field.
     */
    private fun startListeningForMediaDownloadProgress(filename: String) {
        if (mediaDownloadProgressBroadcastReceiver == null) {
            val lbm = LocalBroadcastManager.getInstance(mainActivity)
            mediaDownloadProgressBroadcastReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    Log.d(TAG, "received media progress")
                    if (intent == null) return
                    val intentFilename = intent.getStringExtra("filename")
                    if (intentFilename != filename) {
                        lbm.unregisterReceiver(this)
                        return
                    }
                    val filesize = intent.getLongExtra("filesize", 0L)
                    val percent = intent.getLongExtra("percent", 0L)
                    android.util.Log.d(TAG, "$percent% of $filesize downloaded of $filename")
                    // Progress can arrive after the view is gone, so the binding is touched only
                    // while a view exists.
                    if (view != null) {
                        binding.downloadProgress.progress = percent.toInt()
                    }
                    if (percent == 100L) {
                        updateIsDownloaded()
                        lbm.unregisterReceiver(this)
                        mediaDownloadProgressBroadcastReceiver = null
                    }
                }
            }
            lbm.registerReceiver(mediaDownloadProgressBroadcastReceiver!!, IntentFilter("media_download_progress"))
        }
    }

    /**
     * Casts the host activity. It throws when the fragment is detached, because activity is then
     * null, so activePlayer and checkPlayerCancelled test activity before using it.
     */
    val mainActivity: MainActivity
        get() {
            return activity as MainActivity
        }

    /**
     * Closes both the speaker list and the full player; the pager's scroll callback and a speaker
     * selection call this.
     */
    fun hideExpandedViews() {
        hideTrackSelector()
        hideFullPlayer()
    }

    private fun hideFullPlayer() {
        binding.fullPlayerLayer.isVisible = false
    }

    private fun showFullPlayer() {
        binding.fullPlayerLayer.isVisible = true
    }

    private fun hideTrackSelector() {
        binding.authorSelectorLayer.isVisible = false
    }

    private fun showTrackSelector() {
        binding.authorSelectorLayer.isVisible = true
    }

    // Initiate clicking listeners the first time onCreateView runs
    private fun setupPlayerClickListeners() {
        // Wires every control of the mini and full player once per created view. The handlers read
        // item and selectedMediaTrackPosition when they run, not when they are set up.
        if (view == null && pendingView == null) return

        // A tap on the mini player opens the full player and closes the speaker list, so only one
        // panel is open at a time.
        binding.playerLayer.setOnClickListener {
            Log.d(TAG, "playerLayer clickListener")
            hideTrackSelector()
            showFullPlayer()
            Analytics.from(mainActivity)?.sendEvent(
                eventAction = "tap_mini_player",
                params = hashMapOf(
                    4 to (item?.name ?: ""),
                    8 to Defaults.dateKeyFor(
                        mainActivity.selectedDate
                    )
                )
            )
        }

        // Toggles the speaker list. The event value is 1 when it is being opened and 0 when it is
        // being closed, since isVisible is read before the change.
        binding.trackSelectorButton.setOnClickListener {
            val isVisible = binding.authorSelectorLayer.isVisible
            Log.d(TAG, "track_selector_button clickListener isVisible: $isVisible")
            Analytics.from(mainActivity)?.sendEvent(
                eventAction = "tap_playlist_button",
                eventValue = if (isVisible) 0L else 1L,
                params = hashMapOf(
                    4 to (item?.name ?: "")
                )
            )
            if (!isVisible) {
                showTrackSelector()
                hideFullPlayer()
            } else hideTrackSelector()
        }

        val fullPlayerLayer = binding.fullPlayerLayer
        // Flips the subscription for the selected track's author, with bitrate 0 and full_player
        // as the analytics source.
        binding.subscribeButtonButton.setOnClickListener {
            val author = item?.media?.get(selectedMediaTrackPosition)?.author ?: ""
            val isSubscribed =
                Defaults.isSubscribed(item?.subject ?: 0, author)
            setSubscribed(item?.subject ?: 0, selectedMediaTrackPosition, author, 0L, !isSubscribed, "full_player")
        }

        // Picks the file the same way updateIsDownloaded does, from the first value of the sorted
        // mediaReferences. A missing file starts a download with completion and progress
        // listeners; an existing file opens a dialog asking to delete it.
        binding.downloadbutton.setOnClickListener {
            updateIsDownloaded()
            val mediaTrack = item?.media?.get(selectedMediaTrackPosition)
            mediaTrack?.mediaReferences?.toSortedMap()?.entries?.firstOrNull()?.value
                ?.let { mediaId ->
                    val file = AppUtil.mediaFile(mediaId, "mp4", mainActivity)
                    if (!file.exists()) {
                        Analytics.from(mainActivity)?.sendEvent(
                            eventAction = "download",
                            eventLabel = "${mediaTrack?.author}: ${mediaTrack?.title}",
                            items = mediaTrack,
                            itemListName = item?.name ?: ""
                        )
                        val lbm = LocalBroadcastManager.getInstance(mainActivity.applicationContext)

                        // One-shot listener: it refreshes the icon and unregisters itself only for
                        // the broadcast whose filename matches this file.
                        val mediaDownloadedReceiver = object : BroadcastReceiver() {
                            override fun onReceive(context: Context?, intent: Intent?) {
                                Log.d(TAG, "received media downloaded, exists: ${file.exists()}")
                                if (intent == null) return
                                val filename = intent.getStringExtra("filename")
                                if (filename == file.name) {
                                    updateIsDownloaded()
                                    lbm.unregisterReceiver(this)
                                }
                            }
                        }
                        lbm.registerReceiver(mediaDownloadedReceiver, IntentFilter("media_downloaded"))
                        // Clearing the field makes startListeningForMediaDownloadProgress register
                        // a new receiver for this file name.
                        mediaDownloadProgressBroadcastReceiver = null

                        startListeningForMediaDownloadProgress(file.name)
                        SyncService.getMediaFile(mainActivity.applicationContext, mediaId = mediaId)
                    } else {
                        AlertDialog.Builder(mainActivity)
                            .setTitle("Delete this class?")
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                Analytics.from(mainActivity)?.sendEvent(
                                    eventAction = "remove_item",
                                    eventLabel = "${mediaTrack?.author}: ${mediaTrack?.title}",
                                    items = mediaTrack,
                                    itemListName = item?.name ?: ""
                                )
                                // File.delete returns false on failure. That case is reported as
                                // its own event, and the icon is refreshed either way.
                                val success = file.delete()
                                if (!success) {
                                    Analytics.from(mainActivity)?.sendEvent(
                                        eventAction = "error_removing_media",
                                        eventLabel = "${mediaTrack?.author}: ${mediaTrack?.title}",
                                        items = mediaTrack,
                                        itemListName = item?.name ?: ""
                                    )
                                }
                                updateIsDownloaded()
                            }
                            .setNegativeButton(android.R.string.cancel, null)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show()
                    }
                }
        }

        // Seek bar progress is in milliseconds, since its max is set to the content duration. A
        // touch stops the update loop so the thumb is not moved under the finger, and lifting the
        // finger starts it again.
        binding.seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                shouldUpdateSeekTime = false
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The timer ended at its first tick during the drag, so it is started again, once.
                seekTimeHandler.removeCallbacks(updateSeekTime)
                shouldUpdateSeekTime = true
                updateSeekTime.run()
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user changes seek; progress set by updateSeekTime arrives with fromUser
                // false and is ignored. The event is labelled a tap while the loop flag is still
                // true, meaning no drag has started, and a drag otherwise.
                if (fromUser && activePlayer != null) {
                    activePlayer?.seekTo(progress.toLong())
                    item?.media?.get(selectedMediaTrackPosition)?.let { track ->
                        Analytics.from(mainActivity)?.sendEvent(
                            eventAction = if (shouldUpdateSeekTime) "tap_seek_bar" else "drag_seek_bar",
                            eventLabel = "${track.author}: ${track.title}",
                            eventValue = progress.toLong(),
                            params = hashMapOf(
                                4 to (item?.name ?: ""),
                                8 to Defaults.dateKeyFor(mainActivity.selectedDate),
                                1 to track.audioArticleId.toString(),
                                2 to track.title.toString()
                            )
                        )
                    }
                }
            }
        })
        binding.jumpleft.setOnClickListener {
            activePlayer?.let { player ->
                var newPosition = (if (player.currentPosition == C.TIME_UNSET) 0L else player.currentPosition - 10 * 1000)
                if (newPosition < 0) newPosition = 0
                item?.media?.get(selectedMediaTrackPosition)
                    ?.let { track ->
                        Analytics.from(mainActivity)?.sendEvent(
                            eventAction = "tap_skip_behind",
                            eventLabel = "${track.author}: ${track.title}",
                            eventValue = newPosition,
                            params = hashMapOf(
                                4 to (item?.name ?: ""),
                                8 to Defaults.dateKeyFor(mainActivity.selectedDate),
                                1 to track.audioArticleId.toString(),
                                2 to track.title.toString()
                            )
                        )
                    }
                player.seekTo(newPosition)
            }
        }
        binding.jumpright.setOnClickListener {
            activePlayer?.let { player ->
                var newPosition = (if (player.currentPosition == C.TIME_UNSET) 0L else player.currentPosition) + 10 * 1000
                val maxPosition = if (player.duration == C.TIME_UNSET) newPosition else player.duration
                if (newPosition >= maxPosition) newPosition = maxPosition
                item?.media?.get(selectedMediaTrackPosition)
                    ?.let { track ->
                        Analytics.from(mainActivity)?.sendEvent(
                            eventAction = "tap_skip_ahead",
                            eventLabel = "${track.author}: ${track.title}",
                            eventValue = newPosition,
                            params = hashMapOf(
                                4 to (item?.name ?: ""),
                                8 to Defaults.dateKeyFor(mainActivity.selectedDate),
                                1 to track.audioArticleId.toString(),
                                2 to track.title.toString(),
                                5 to (player.currentPosition.toFloat() / player.duration).toString()
                            )
                        )
                    }
                player.seekTo(newPosition)
            }
        }

        // Logs whether the activity's player is playing, then opens the speed menu anchored to the
        // button.
        binding.speed.setOnClickListener {
            Analytics.from(mainActivity)?.sendEvent(
                eventAction = "tap_rate_button",
                eventLabel = "Playing? " + (mainActivity.getPlayer()?.isPlaying == true).toString(),
                params = hashMapOf(
                    4 to (item?.name ?: ""),
                    8 to Defaults.dateKeyFor(
                        mainActivity.selectedDate
                    )
                )
            )
            openSpeedPopup(it)
        }

        // Swallow clicks on the full player layer
        fullPlayerLayer.setOnClickListener { }
    }

    /**
     * Both the chosen speed and the player's current speed are looked up with
     * PlaybackSpeed.fromFloat, which needs an exact match with an enum value. eventValue truncates
     * the speed, so 1.5 is sent as 1 and 0.75 as 0.
     */
    private fun setSpeed(speed: Float) {
        activePlayer?.let {
            Analytics.from(mainActivity)?.sendEvent(
                eventAction = "select_rate",
                eventLabel = PlaybackSpeed.fromFloat(speed).title,
                eventValue = speed.toLong(),
                params = hashMapOf(
                    4 to (item?.name ?: ""),
                    8 to Defaults.dateKeyFor(
                        mainActivity.selectedDate
                    ),
                    6 to PlaybackSpeed.fromFloat(it.playbackParameters.speed).title
                )
            )
            // Setting the parameters fires onPlaybackParametersChanged, which updates the speed
            // label and stores the speed for later tracks.
            it.playbackParameters = PlaybackParameters(speed)
        }
    }

    private fun openSpeedPopup(v: View) {
        val popup = PopupMenu(mainActivity, v)
        // Each item's id is the speed's order, and order equals the enum ordinal, so
        // values()[itemId] below finds the same speed.
        for (speed in PlaybackSpeed.values()) {
            popup.menu.add(Menu.FIRST, speed.order, speed.order, speed.title)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            setSpeed(PlaybackSpeed.values()[menuItem.itemId].value)
            true
        }
        popup.show()
    }

    /**
     * A manual tap clears the pause-after-timestamps flag, so the tap really toggles playback
     * instead of pausing again at once.
     */
    private val playPauseButtonClickListener =
        View.OnClickListener { button ->
            Log.d(
                TAG, "playPauseButtonClickListener " +
                        "alreadySetup:${playerServiceAlreadySetup} " +
                        "playerIsNull:${activePlayer == null}"
            )
            playerShouldPauseAfterGettingTimestamps = false
            startOrPausePlayer()
        }

    /**
     * Handles picks and subscription toggles from the speaker list; list positions are indexes
     * into item.media.
     */
    private val onAuthorSelectedListener = object : AuthorSelectorListener {
        override fun onSelected(position: Int) {
            if (item == null) return
            val author = item?.media?.get(position)?.author ?: ""
            // Remembers the chosen speaker per lesson name under SELECTED_SPEAKER_ plus that name,
            // which speakerPreference reads back. Blank authors are not stored.
            if (author.isNotBlank()) Defaults.modifyPref(
                "SELECTED_SPEAKER_${item?.name}",
                author
            )
            Analytics.from(mainActivity)?.sendEvent(
                eventAction = "select_track",
                eventLabel = "$author: ${item?.media?.get(position)?.title ?: ""}",
                params = hashMapOf(
                    4 to (item?.name ?: ""),
                    7 to position.toString()
                )
            )
            // Both flags are cleared so showPlayer chooses and labels again, and the next start
            // prepares PlayerService with the new track.
            playerAlreadyShown = false
            val trackIsTheSame = selectedMediaTrackPosition == position
            selectedMediaTrackPosition = position
            playerServiceAlreadySetup = false
            if (view != null) {
                showPlayer(item) // uses selectedMediaTrackPosition
                playerShouldPauseAfterGettingTimestamps = false
                // Picking the track that is already selected only redraws the labels and listener.
                // Playback is toggled, and the subscribe and download state refreshed, only for a
                // different track.
                if (!trackIsTheSame) {
                    startOrPausePlayer()
                    updateIsSubscribed()
                    updateIsDownloaded()
                }
            }
            hideExpandedViews()
            Log.d(TAG, "Track at pos: $position selected")
        }

        // Subscription toggles from the list use track_list as the analytics source and the row's
        // own author.
        override fun onSubscribed(position: Int, subscribed: Boolean) {
            val media = item?.media?.get(position)
            setSubscribed(item?.subject ?: 0L, position, media?.author ?: "", 0L, subscribed, "track_list")
        }
    }

    /**
     * Runs updateSeekTime on the main thread, where views may be changed.
     */
    private val seekTimeHandler = Handler(Looper.getMainLooper())
    /**
     * Each tick shows position and buffer only when the activity reports this track's article as
     * playing; otherwise it shows 0:00 and 0. It then reposts itself after 1000 divided by the
     * speed in ms: 500 ms at 2.0x, 2000 ms at 0.5x. It stops when shouldUpdateSeekTime is false at
     * run time.
     */
    private var updateSeekTime = object: Runnable {
        override fun run() {
            if (shouldUpdateSeekTime) {
                var time: String = "0:00"
                var position: Int = 0
                var bufferedPosition: Int = 0
                activePlayer?.let { player ->
                    item?.media?.get(selectedMediaTrackPosition)?.let { track ->
                        if (mainActivity.isPlayingArticleId(track.audioArticleId)) {
                            time = AppUtil.playerTimeToString(player.currentPosition)
                            position = player.currentPosition.toInt()
                            bufferedPosition = player.bufferedPosition.toInt()
                        }
                    }
                }
                binding.start.text = time
                // The mini player's bar shows position only; the buffered amount goes on the full
                // seek bar alone.
                setOf(binding.seekbar, binding.playerLayerProgressBar).forEach {
                    it.progress = position
                    if (it == binding.seekbar) {
                        it.secondaryProgress = bufferedPosition
                    }
                }
                val playerSpeed = (activePlayer?.playbackParameters?.speed ?: 1.0F)
                val delay = (1.0F / playerSpeed * 1000)
                seekTimeHandler.postDelayed(
                    /* r = */ this,
                    /* delayMillis = */ delay.toLong()
                )
            }
        }
    }

    /**
     * Null whenever the fragment has no activity; otherwise the activity's current player, which
     * may also be null.
     */
    val activePlayer: BasePlayer?
        get() {
            if (activity == null) return null
            return mainActivity.activePlayer
        }

    /**
     * A detached fragment counts as cancelled, so startOrPausePlayer prepares the service again
     * next time.
     */
    private fun checkPlayerCancelled(): Boolean {
        if (activity == null) return true
        return mainActivity.checkPlayerCancelled()
    }

    /**
     * Resets times and both progress bars to zero. The lesson name goes into trackAuthor and
     * fullPlayerTrackTitle, and the loading string into the other two labels, until showPlayer
     * fills them.
     */
    private fun setupPlayerUI() {
        if (view == null && pendingView == null) return

        Log.d(TAG, "setupPlayerUI")
        binding.start.text = "0:00"
        binding.end.text = "0:00"
        binding.trackAuthor.text = item?.name
        binding.trackTitle.text = getString(R.string.loading)
        binding.fullPlayerTrackTitle.text = item?.name
        binding.fullPlayerAuthor.text = getString(R.string.loading)
        setOf(binding.seekbar, binding.playerLayerProgressBar).forEach {
            it.progress = 0
            it.secondaryProgress = 0
        }
    }

    /**
     * True once PlayerService has been prepared for the current track. It is cleared by resetItem,
     * by a new speaker selection, and when the player is missing or cancelled.
     */
    var playerServiceAlreadySetup = false

    /**
     * Prepares the service once per flag cycle with the selected media entry and its article id.
     */
    private fun setupPlayerService() {
        Log.d(TAG, "setupPlayerService alreadySetup:${playerServiceAlreadySetup} $selectedMediaTrackPosition $articleId")
        if (!playerServiceAlreadySetup) {
            PlayerService.preparePlayerService(
                mainActivity,
                item?.media?.get(selectedMediaTrackPosition),
                articleId
            )
            playerServiceAlreadySetup = true
        }
    }

    /**
     * Toggles playWhenReady, preparing the service first if there is no player or it was
     * cancelled. When starting, it shows the duration if known, then either pauses again at once,
     * while the timestamp flag is set, or starts the seek loop. When pausing with the end still at
     * 0:00 and the flag set, it calls itself once. That second call sees playWhenReady false, so
     * it takes the starting branch and ends the recursion.
     */
    private fun startOrPausePlayer() {
        if (activePlayer == null || checkPlayerCancelled()) {
            playerServiceAlreadySetup = false
        }
        if (!playerServiceAlreadySetup) {
            setupPlayerService()
        }
        val playWhenReady = activePlayer?.playWhenReady == true
        activePlayer?.playWhenReady = !playWhenReady
        if (!playWhenReady) {
            if ((activePlayer?.contentDuration ?: 0L) > 0L) {
                binding.end.text =
                    AppUtil.playerTimeToString(activePlayer?.contentDuration!!)
            }
            if (playerShouldPauseAfterGettingTimestamps) {
                // pause quietly to get timestamps
                activePlayer?.playWhenReady = false
                binding.start.text = "0:00"
            } else {
                shouldUpdateSeekTime = true
                updateSeekTime.run()
            }
        } else {
            if (binding.end.text == "0:00" && playerShouldPauseAfterGettingTimestamps) {
                startOrPausePlayer()
            }
        }
    }

    /**
     * Square button shows pause or play. The round button uses a filled play icon with 5 dp of
     * left padding, and no padding while playing.
     */
    fun updatePlayPauseButtons(isPlaying: Boolean) {
        if (view == null && pendingView == null) return

        binding.playPauseButton.setImageDrawable(
            ContextCompat.getDrawable(
                mainActivity,
                if (isPlaying) R.drawable.exo_controls_pause else R.drawable.exo_controls_play
            )
        )
        // Round button setup
        binding.playandpause.setImageDrawable(
            ContextCompat.getDrawable(
                mainActivity,
                if (isPlaying) R.drawable.exo_controls_pause else R.drawable.ic_play_filled
            )
        )
        binding.playandpause.setPadding(
            if (isPlaying) 0 else AppUtil.dpToPixels(5f), 0, 0, 0
        )
    }

    /**
     * On the first call per item it clamps the track index and chooses the remembered speaker's
     * first track when the index is 0. It then slides the player in and fills the labels. On every
     * call it attaches the listener again and applies the stored speed.
     */
    private fun showPlayer(item: Track?) {
        if (view == null && pendingView == null) return

        if (!playerAlreadyShown) {
            val author = speakerPreference
            // Elvis binds tighter than <=, so this reads as (media size or 0) <= index. With 3
            // media entries, index 3 resets to 0; null media also resets it.
            if (item?.media?.size ?: 0 <= selectedMediaTrackPosition) selectedMediaTrackPosition = 0
            if (author.isNotBlank()) {
                // Only an index of 0 is replaced. For example, authors [A, B, C] with B remembered
                // give index 1, and no match gives -1, which the next line turns back into 0.
                if (selectedMediaTrackPosition == 0) selectedMediaTrackPosition = item?.media?.indexOfFirst { it.author == author } ?: 0
                if (selectedMediaTrackPosition == -1) selectedMediaTrackPosition = 0
                animatePlayer(true)
                binding.trackAuthor.text = author
                binding.trackTitle.text =
                    item?.media?.get(selectedMediaTrackPosition)
                        ?.title
                binding.fullPlayerTrackTitle.text = author
                binding.fullPlayerAuthor.text =
                    item?.media?.get(selectedMediaTrackPosition)?.title
            }
            playerAlreadyShown = true
        }

        // Removing before adding keeps a single copy of the listener when showPlayer runs several
        // times. The speed stored under SPEED_ defaults to 1.0.
        activePlayer?.run {
            removeListener(playerEventListener)
            addListener(playerEventListener)
            playbackParameters = PlaybackParameters(
                Defaults.getPref("SPEED_", "1.0").toFloat()
            )
        }
    }

    /**
     * Every batch of player events goes to one handler that redraws from the player's current
     * state, rather than acting on single events.
     */
    private val playerEventListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            super.onEvents(player, events)
            onPlayerStateChangedCatchAll(
                playWhenReady = player.playWhenReady, playbackState = player.playbackState
            )
        }

        // Reads the content duration on each event to set both bars' max and the end label. It
        // then applies the pause-after-timestamps rule, keeps the screen on only while playing,
        // and sets the speed label once the player is ready.
        fun onPlayerStateChangedCatchAll(playWhenReady: Boolean, playbackState: Int) {
            val player = activePlayer ?: return
            view?.let { rootView ->
                val duration: Long = player.contentDuration
                binding.seekbar.max = duration.toInt()
                binding.playerLayerProgressBar.max = duration.toInt()
                binding.end.text = AppUtil.playerTimeToString(duration)
                // Playback started only to read timestamps is paused again; the flag is cleared
                // once the end label shows a real time, not 0:00.
                if (playerShouldPauseAfterGettingTimestamps && playWhenReady) {
                    player.playWhenReady = false
                    if (binding.end.text != "0:00") playerShouldPauseAfterGettingTimestamps = false
                }
                // Buffering counts as playing; only idle or ended with playWhenReady true counts
                // as stopped.
                val isPlaying = playWhenReady && playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED
                rootView.keepScreenOn = isPlaying
                updatePlayPauseButtons(isPlaying)
                if (playbackState == Player.STATE_READY) binding.speed.text =
                    PlaybackSpeed.fromFloat(activePlayer?.playbackParameters?.speed ?: 1.0f).title
            }
        }

        // Uses _binding because parameter changes can arrive after the view is gone. The speed is
        // stored as a string under SPEED_ and read back by showPlayer.
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
            super.onPlaybackParametersChanged(playbackParameters)
            _binding?.speed?.text =
                PlaybackSpeed.fromFloat(playbackParameters.speed).title
            Defaults.modifyPref("SPEED_", playbackParameters.speed.toString())
        }

        // Playback errors are only reported to analytics; the UI is not changed here.
        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)
            Analytics.from(mainActivity)?.sendEvent(
                eventAction = "error_with_media",
                eventLabel = "error_playing_media: " + error.localizedMessage,
                params = hashMapOf(
                    4 to (item?.name ?: ""),
                    8 to Defaults.dateKeyFor(
                        mainActivity.selectedDate
                    )
                )
            )
        }
    }

    /**
     * The listener captures this fragment, so it is removed from the player when the fragment
     * leaves the activity.
     */
    override fun onDetach() {
        super.onDetach()
        activePlayer?.removeListener(playerEventListener)
    }

    /**
     * The order of each speed equals its ordinal (0 to 7), which openSpeedPopup relies on to index
     * values() by menu item id.
     */
    enum class PlaybackSpeed(val order: Int, val title: String, val value: Float) {
        SPEED_0_5(0, "0.5x", 0.5f),
        SPEED_0_75(1, "0.75x", 0.75f),
        SPEED_1_0(2, "1.0x", 1.0f),
        SPEED_1_25(3, "1.25x", 1.25f),
        SPEED_1_5(4, "1.5x", 1.5f),
        SPEED_2_0(5, "2.0x", 2.0f),
        SPEED_2_5(6, "2.5x", 2.5f),
        SPEED_3_0(7, "3.0x", 3.0f);

        companion object {
            /**
             * Exact float equality. A speed that matches no entry makes first throw
             * NoSuchElementException.
             */
            fun fromFloat(speed: Float): PlaybackSpeed = PlaybackSpeed.values().first { it.value == speed }
        }
    }

    /**
     * Stores the subscription and logs it. While a view exists it also sets LAST_LESSON_SYNC_TIME
     * to 0, redraws the subscribe button, asks SyncService for the lesson range of today's date
     * with the source plus Subscribe, and redraws that list row.
     */
    fun setSubscribed(subject: Long, listItemPosition: Int, author: String, bitrate: Long, subscribed: Boolean, sourceForAnalytics: String) {
        Defaults.setSubscribed(subject, author, bitrate, subscribed)
        Analytics.from(mainActivity)?.sendEvent(
            eventAction = "change_subscription",
            eventLabel = author,
            eventValue = if (subscribed) 1L else 0L,
            params = hashMapOf(
                4 to (item?.name ?: ""),
                3 to sourceForAnalytics
            )
        )
        if (view != null) {
            Defaults.modifyPref("LAST_LESSON_SYNC_TIME", 0L)
            updateIsSubscribed()
            SyncService.getLessonRangeForDate(mainActivity, AppUtil.dateKeyFor(Date()), false, sourceForAnalytics + "Subscribe")
            binding.authorSelectorListView.adapter?.notifyItemChanged(listItemPosition)
        }
    }

    /**
     * Article id of the selected media entry, or 0 when there is no item or no media.
     */
    val articleId: Long
        get() {
            return item?.media?.get(selectedMediaTrackPosition)?.audioArticleId ?: 0L
        }

    /**
     * Starts from the first media entry's author, or an empty string. The remembered speaker for
     * this lesson name wins only when some media entry has that exact author.
     */
    private val speakerPreference: String
        get() {
            var author = item?.media?.firstOrNull()?.author ?: ""
            val sharedPrefAuthor = Defaults.getPref("SELECTED_SPEAKER_${item?.name}", author)
            if (item?.media?.filter { it.author == sharedPrefAuthor }?.isNotEmpty() == true) author = sharedPrefAuthor
            return author
        }

    companion object {
        const val TAG: String = "DetailFragment"
        /**
         * Pixel distance used by animatePlayer when it hides the player bar and selector button.
         */
        const val FLOATING_LAYER_ANIMATION_DISTANCE: Float = 250f;
    }
}
