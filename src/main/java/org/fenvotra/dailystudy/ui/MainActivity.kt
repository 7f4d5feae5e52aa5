/*
 * Runs the main screen of a daily lesson app: it tracks the selected date, keeps the navigation
 * drawer and its date header in step with it, and starts lesson downloads when the stored data
 * lacks that date or is stale. A date change flows through changeDate, which saves the date,
 * refreshes the header and calendar, then on the worker pool asks syncLessonDataIfRequired whether
 * to download. If a download starts, a one-shot local broadcast receiver later reloads data, the
 * track menu and the detail page. Separately, the activity binds to a player service on each start
 * and unbinds on each stop, attaching one listener to the service's shared player. The drawer can
 * be locked open as a side menu when the tablet-landscape resource flag is set.
 */
package org.fenvotra.dailystudy.ui

import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.AlertDialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController

import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import androidx.collection.LruCache

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.model.ApiTextLesson
import org.fenvotra.dailystudy.api.model.Day
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.ActivityMainBinding
import org.fenvotra.dailystudy.databinding.NavHeaderMainBinding
import org.fenvotra.dailystudy.services.PlayerService
import org.fenvotra.dailystudy.services.PlayerService.PlayerServiceBinder
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults

class MainActivity : AppCompatActivity() {

    /**
     * Log tag, used by most but not all of the log calls below.
     */
    val TAG = "MainActivity"
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Lesson data keyed by date key, loaded from preferences by reloadLessonData; null until then,
     * and hasData treats null as no data.
     */
    var lessonData: Map<String, Day>? = null
    var drawerToggle: ActionBarDrawerToggle? = null
    /**
     * Defaults to now, but onCreate replaces it through changeToTodayBasedOnCutoff before it is
     * used for any download.
     */
    var selectedDate: Date = Date()
    var syncInProgress: Boolean = false
    /**
     * -1 means the menu has never been built; resetMenuTracksIfChanged compares the new track
     * count against it.
     */
    private var recentTrackCount: Int = -1  // if track count changes, rebuild menu
    lateinit var binding: ActivityMainBinding
    var customTabsIntent: CustomTabsIntent? = null
    /**
     * Two threads, shared by date changes and the downloads they start. They end after a minute
     * idle, so a finished screen leaves none behind.
     */
    val executorService: ExecutorService = (Executors.newFixedThreadPool(2) as ThreadPoolExecutor)
        .apply { setKeepAliveTime(60L, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
    /**
     * Created only on first access.
     */
    private val adaptiveTrackSelectionFactory: AdaptiveTrackSelection.Factory by lazy { AdaptiveTrackSelection.Factory() }
    /**
     * Exposes the bound player under its base type; null whenever no player has been received or
     * after the service disconnects.
     */
    val activePlayer: BasePlayer?
        get() = player as BasePlayer?
    // lesson text cache, sized by number of lessons
    private val textCache = object : LruCache<String, ArrayList<ApiTextLesson>>(14) {
        // Weights each entry by its lesson count, so the limit of 14 counts lessons rather than
        // dates: two days of 7 lessons fill it, and adding a third evicts the least recently used
        // day.
        override fun sizeOf(key: String, value: ArrayList<ApiTextLesson>): Int {
            return value.size
        }
    }
    // for service binding
    private var connection: ServiceConnection? = null
    private var player: ExoPlayer? = null  // from playerServiceBinder
    private var playerServiceBinder: PlayerServiceBinder? = null
    var overrideAutoPlayForArticleId: Int = 0

    /**
     * Returns null when the date key was never cached or has been evicted.
     */
    fun getTextForDateKey(dateKey: String): ArrayList<ApiTextLesson>? {
        return synchronized(textCache) {
            this.textCache.get(dateKey)
        }
    }

    /**
     * First value wins: once a key is cached, later values for it are ignored until it is evicted.
     * The lock makes the get-then-put a single step, so two threads storing the same key cannot
     * both insert.
     */
    fun setTextCacheForDateKey(dateKey: String, value: ArrayList<ApiTextLesson>) {
        synchronized(textCache) {
            if (this.textCache.get(dateKey) == null) {
                this.textCache.put(dateKey, value)
            }
        }
    }

    /**
     * Distinguishes a quick return from a long absence, using the LAST_RUN_TIME written at the end
     * of this method and in onStop and onCreate.
     */
    override fun onResume() {
        Log.d(TAG, "onResume")
        super.onResume()
        if (Defaults.isRunRecently()) {
            Defaults.isRunVeryRecently()
        } else {
            // full reset
            Defaults.resetScrollPositions()  // reset the scroll positions for all days
            // if selected date is not the current lesson date, reset to today
            if (AppUtil.dateKeyFor(selectedDate) != AppUtil.dateKeyFor(if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < Defaults.CUT_OFF_TIME) Date(Date().time - Defaults.ONE_DAY_IN_MS) else Date())) {
                // Returns the detail area to the home list first, then moves the selected date to
                // the current lesson day, which reloads lists and downloads if needed.
                getDetailNavController().navigate(
                    R.id.homeListDestination,
                    bundleOf("date" to selectedDate),
                    NavOptions.Builder().setLaunchSingleTop(true).build()
                )
                changeToTodayBasedOnCutoff()
            }
        }
        // Stamped on every resume so the next resume can tell how long the app was away.
        Defaults.modifyPref("LAST_RUN_TIME", Date().time)
    }

    /**
     * Binds to the player service on every start; onStop undoes exactly this binding.
     */
    override fun onStart() {
        Log.d("MainActivity", "onStart")
        super.onStart()
        setupServiceConnection()
    }

    override fun onStop() {
        // Unbind from the service
        Log.d("MainActivity", "onStop")
        // Unbinds the connection made by the latest onStart. The service's player outlives this
        // screen, so its listener goes too; the next connection adds it again.
        player?.removeListener(playerEventListener)
        // connection is the object created by the latest setupServiceConnection, so it pairs with
        // the bindService call made in onStart.
        connection?.let { unbindService(it) }
        Defaults.modifyPref("LAST_RUN_TIME", Date().time)
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d("MainActivity", "onCreate start")
        // Called before super.onCreate so any policy would be in place before the framework
        // restores state.
        turnOnStrictMode()

        super.onCreate(savedInstanceState)
        // Loaded before the views exist so the first date change and sync check below can already
        // see stored lessons.
        reloadLessonData()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // for nav header
        val headerBinding = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))

        setSupportActionBar(binding.toolbar)  // allows showing arrow / drawer

        // set up the title bar on first load
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation onRestoreInstanceState sets the same title.
            setToolbarTitle("Daily Study")
        }

        // toggle based on screen size
        resetDrawerAlwaysOpen(if (shouldShowAlwaysOpenMenu()) View.VISIBLE else View.GONE)

        // Set up navigation drawer
        // wire the nav drawer and the toolbar
        drawerToggle =
            ActionBarDrawerToggle(
                this,
                binding.drawerLayout,
                binding.toolbar,
                R.string.nav_app_bar_open_drawer_description,
                R.string.navigation_drawer_close
            )
        // connect under the hood
        binding.drawerLayout.addDrawerListener(drawerToggle as ActionBarDrawerToggle)
        // listen to nav drawer so we can hide/show side menu
        binding.drawerLayout.addDrawerListener(drawerListener)

        // scroll arrows
        headerBinding.chevronLeft.setOnClickListener {
            // Steps one day back with list and detail reload requested; false means the new date
            // failed the range check and nothing changed.
            if (changeDate(-1, null, true, true, "sidemenu_previous")) {}
            else {
                // the date is out of range:
                // flash the blue bar from alpha 0.14 back to 1 as an error animation
                val animator =
                    ObjectAnimator.ofFloat(headerBinding.blueBar, "alpha", 0.14f, 1f).apply {
                        duration = 300L
                    }
                animator.start()
            }
        }

        headerBinding.chevronRight.setOnClickListener {
            // Same as the left arrow but one day forward; out of range it flashes the bar instead.
            if (changeDate(1, null, true, true, "sidemenu_next")) {}
            else {
                // the date is out of range
                val animator =
                    ObjectAnimator.ofFloat(headerBinding.blueBar, "alpha", 0.14f, 1f).apply {
                        duration = 300L
                    }
                animator.start()  // animation
            }
        }

        // Expand the calendar
        headerBinding.calendar.setOnClickListener {
            toggleCalendar()
        }

        // Sidebar toggle button on menu when it's always open
        // collapse side menu in large screen + landscape
        binding.toolbarCollapseButton.setOnClickListener {
            // Only visible while the menu is locked open (see resetDrawerAlwaysOpen); closing the
            // drawer fires onDrawerClosed, which hides the side menu.
            binding.drawerLayout.closeDrawer(binding.navView)
        }

        // Startup order: clear saved scroll positions, pick the current lesson day, check whether
        // a download is needed, then stamp the run time so a later onResume sees a recent run.
        Defaults.isRunVeryRecently()
        Defaults.resetScrollPositions()  // reset the scroll positions for all days
        changeToTodayBasedOnCutoff()
        // Here the menu is rebuilt right away when sync reports true, that is when the data for
        // the date is missing; the completion receiver may rebuild it again later.
        if (syncLessonDataIfRequired(false)) {
            resetMenuTracksIfChanged()
        }
        Defaults.modifyPref("LAST_RUN_TIME", Date().time)

        val primaryColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        // Built once and reused by the report-an-issue menu item to open pages in a tab tinted
        // with the app's dark primary color.
        customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(primaryColor)
                    .build()
            )
            .setToolbarColor(primaryColor)
            .build()

        Log.d(TAG, "onCreate end $selectedDate")  // debugging

        // Create a channel (required for Android O and above)
        createNotificationChannel()
    }

    /**
     * Registers the notification channel on every create; the system keeps one channel per ID, so
     * repeats only update its name and description.
     */
    private fun createNotificationChannel() {
        val name = getString(R.string.notification_channel_name) // Strings are defined in res/values/strings.xml
        val description = getString(R.string.notification_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channelId = "DailyStudyChannel" // This is a unique ID for the app's notification channel
        val channel = NotificationChannel(channelId, name, importance).apply {
            this.description = description
        }

        // Register the channel with the system
        val notificationManager: NotificationManager? = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // drawerToggle is a DrawerListener (calls these functions when nav opens & closes)
        drawerToggle?.syncState()  // Return drawer icon to an arrow if nav is open
    }

    /**
     * Resets the toolbar to the home title after recreation, matching the fresh-start case in
     * onCreate.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setToolbarTitle("Daily Study")
    }

    /**
     * Only the "AUTH_TIME" error code produces an alert, and at most once an hour: with the last
     * alert at 10:00, an error at 10:30 gives a 30 minute gap and stays silent. abs also covers a
     * stored time that lies ahead of the device clock.
     */
    fun tryPresentingAuthTimeAlert(errorMessage: String) {
        if (errorMessage == "AUTH_TIME") {
            val lastPrompt = Defaults.getPref("LAST_AUTH_TIME_ALERT", 0L)
            if (abs(Date().time - lastPrompt) > Defaults.ONE_HOUR_IN_MS) {
                AlertDialog.Builder(this).setTitle("Error downloading lessons").setMessage("Please ensure the time on your device is set correctly").setPositiveButton(
                    android.R.string.ok) { _, _ -> }.show()
                Defaults.modifyPref("LAST_AUTH_TIME_ALERT", Date().time)
            }
        }
    }

    /**
     * Shows once per install: the flag is set after the first display and never cleared here.
     * Before the cutoff hour the message names yesterday as the lessons shown and today as the
     * next swipe.
     */
    fun tryPresentingLateHourWarning() {
        val todayDate = Date()
        val isLateInTheEvening = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < Defaults.CUT_OFF_TIME

        val prevDidOccur = Defaults.getPref("DID_GET_LATE_HOUR_WARNING", false)
        if (!prevDidOccur && isLateInTheEvening) {  // before 5 a.m.
            val cutoffDate = Date(todayDate.time - Defaults.ONE_DAY_IN_MS)
            val format = SimpleDateFormat("EEEE", Locale.getDefault())
            val message = """
            You are now viewing lessons for ${format.format(cutoffDate)}
            Swipe to see lessons for ${format.format(todayDate)}
            Lessons update at 5 a.m.
            """.trimIndent()
            AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> }.show()
            Defaults.modifyPref("DID_GET_LATE_HOUR_WARNING", true)
        }
    }

    /**
     * Picks the current lesson day: with a cutoff hour of 5, at 02:30 on Tuesday the hour 2 is
     * below 5, so Monday's date is selected; at 06:00 Tuesday stays.
     */
    fun changeToTodayBasedOnCutoff() {
        // lessons update at 5:00 a.m. device time
        var todayDate = Date()
        val isLateInTheEvening = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < Defaults.CUT_OFF_TIME
        if (isLateInTheEvening) {
            tryPresentingLateHourWarning()
            // before 5 a.m., show the lessons of the previous day
            todayDate = Date(todayDate.time - Defaults.ONE_DAY_IN_MS)
        }
        val reloadListBeforeDownloadWhenNoData = false
        // Passes the absolute date with numDays 0 and no detail reload, so only the menu, calendar
        // and sync check run.
        changeDate(0, todayDate, reloadListBeforeDownloadWhenNoData, false, "reset")
    }

    /**
     * numDays takes priority over date: a non-zero numDays shifts the current selection, otherwise
     * date replaces it, and with both at their defaults the current date is reselected. Example:
     * selected March 10 with numDays -1 gives March 9. Returns false without side effects when the
     * new date fails AppUtil.dateInRange.
     */
    fun changeDate(numDays: Int = 0, date: Date? = null, reloadListBeforeDownloadWhenNoData: Boolean = false, reloadDetail: Boolean = false, sourceForAnalytics: String): Boolean {
        Log.d(TAG, "changeDate $numDays $date")
        var newDate = selectedDate
        if (numDays != 0) {
            newDate = Date(selectedDate.time + (numDays * Defaults.ONE_DAY_IN_MS))
        } else {
            newDate = date ?: newDate  // could be null
        }
        if (AppUtil.dateInRange(newDate)) {
            selectedDate = newDate

            // save the selected date
            if (selectedDate.time > 0) {
                // Persisted only for positive times, so a date at or before the epoch is kept in
                // memory but never saved.
                Defaults.modifyPref("SELECTED_DATE", selectedDate.time)
            }
            updateMenuDate()
            updateCalendar()
            Analytics.from(this)?.sendEvent(
                "change_date",
                selectedDate.toString(),
                params = hashMapOf(
                    3 to sourceForAnalytics,
                )
            )

            // With no lessons yet for the new date, the detail is reloaded at once on the main
            // thread so it shows an empty state instead of the previous day while the download
            // runs.
            if (reloadDetail && reloadListBeforeDownloadWhenNoData && !hasData()) {
                Handler(Looper.getMainLooper()).post {
                    reloadDetail()
                }
            }

            // The sync check runs on a worker thread. When it reports false, the menu and detail
            // are refreshed from here; when true, a download was started and the update_complete
            // receiver handles the refresh.
            executorService.execute {
                if (!syncLessonDataIfRequired(reloadDetail)) {
                    resetMenuTracksIfChanged()
                    Log.d(TAG, "changeDate reloadDetail:$reloadDetail")
                    if (reloadDetail) {
                        reloadDetail()
                    }
                }
            }

            return true
        }

        Log.d(TAG, "won't changeDate to $newDate")
        return false
    }

    /**
     * Sorts the day's track names by their subject value and rebuilds the drawer menu on the main
     * thread, but only when the count differs. Trace: from -1, an empty day gives 0 and builds; a
     * day with 3 tracks then rebuilds; a later empty day (0 while the stored count is 3) returns
     * early, so the old tracks stay listed.
     */
    private fun resetMenuTracksIfChanged() {
        Log.d(TAG, "resetMenuTracksIfChanged")
        val day = getSelectedDay()
        val tracks = day?.tracks?.toSortedMap(compareBy<String> { day?.tracks?.get(it)?.subject })
        val trackKeys: Set<String> = tracks?.keys ?: LinkedHashSet()
        Log.d(TAG, "recentTrackCount: $recentTrackCount, newCount: ${trackKeys.size}")
        // only if track count has changed..
        if (!(trackKeys.size != recentTrackCount && !(trackKeys.isEmpty() && recentTrackCount != -1))) return
        Handler(Looper.getMainLooper()).post {
            // Updated inside the posted block, so the stored count changes only when the rebuild
            // actually runs.
            recentTrackCount = trackKeys.size
            setupNewAppBarConfiguration(  // call after populating tracks
                setOf(
                    R.id.homeListDestination,
                    R.id.detailDestination,
                    R.id.aboutFragment,
                    R.id.settingsFragment,
                ), trackKeys
            )
        }
    }

    /**
     * Opens the drawer and flips the calendar; if the calendar was already shown it is hidden
     * instead.
     */
    fun openCalendar() {
        binding.drawerLayout.openDrawer(binding.navView)
        toggleCalendar()
    }

    /**
     * Writes the header date and weekday, then fades both texts from transparent to white in 50
     * ms. ArgbEvaluator blends each color channel, which plain int interpolation from 0 to white
     * would not.
     */
    private fun updateMenuDate() {
        val headerBinding = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))
        headerBinding.dayOfMonth.text = menuDate(selectedDate)
        headerBinding.dayOfWeek.text = englishDayOfWeek(selectedDate).uppercase(Locale.getDefault())
        Log.d(TAG, "updateMenuDate")

        // A color animation
        val textColorAnimatorSet = AnimatorSet()

        val textColorEvaluator = ArgbEvaluator()
        val dayOfWeekAnimator =
            ObjectAnimator.ofInt(headerBinding.dayOfWeek, "textColor", 0, Color.WHITE).apply {
                setEvaluator(textColorEvaluator)
            }
        val dayOfMonthAnimator =
            ObjectAnimator.ofInt(headerBinding.dayOfMonth, "textColor", 0, Color.WHITE).apply {
                setEvaluator(textColorEvaluator)
            }
        textColorAnimatorSet.playTogether(dayOfWeekAnimator, dayOfMonthAnimator)
        textColorAnimatorSet.setDuration(50).start()
    }

    /**
     * Passes the calendar's own isHebrewCalendar value back in, so redrawing for a new date keeps
     * the current calendar mode.
     */
    private fun updateCalendar() {
        Log.d(TAG, "updateCalendar")
        val headerBinding = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))
        headerBinding.calendarView.updateCalendar(
            selectedDate,
            headerBinding.calendarView.isHebrewCalendar,
            onDateChangeListener,
        )
    }

    /**
     * A calendar pick that passes the range check closes the drawer on phones, or just folds the
     * calendar when the menu is locked open; a rejected pick flashes the calendar from alpha 0.14
     * back to 1 over 300 ms.
     */
    private var onDateChangeListener = object : CalendarAdapter.OnDateChangeListener {
        override fun onSelectedDateChange(newSelectedDate: Date) {
            if (changeDate(0, newSelectedDate, true, true, "sidemenu_calendar")) {
                if (!isMenuAlwaysOpen()) {
                    // close the nav when the user selects a calendar date
                    binding.drawerLayout.closeDrawer(binding.navView)
                } else {
                    // keep the menu open and close the calendar
                    toggleCalendar(forceClose = true)
                }
            } else {  // could not change the date (out of range?)
                // flash the calendar as an error animation
                val headerBinding = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))
                val flashAnimator =
                    ObjectAnimator.ofFloat(headerBinding.calendarView, "alpha", 0.14f, 1f).setDuration(300L)
                flashAnimator.start()
            }
        }
    }

    /**
     * With no current destination, navigates to the home list for the selected date; when the
     * nested primary fragment is a PagerFragment its reload is posted to the main thread; any
     * other destination is left unchanged.
     */
    fun reloadDetail() {
        Log.d(TAG, "reloadDetail")
        val currentDestination = getDetailNavController().currentDestination
        // Looks two levels deep: the nav host is the activity's primary fragment and the page
        // shown is that host's primary child.
        val containerChild = if (currentDestination == null) null else supportFragmentManager.primaryNavigationFragment?.childFragmentManager?.primaryNavigationFragment
        if (currentDestination == null) {
            getDetailNavController().navigate(
                R.id.homeListDestination,
                bundleOf("date" to selectedDate),
                NavOptions.Builder().setLaunchSingleTop(true).build()
            )
        } else if (containerChild is PagerFragment) {
            Handler(Looper.getMainLooper()).post {
                containerChild.onReloadDetail()
            }
        }
    }

    /**
     * An empty track ID returns before anything is saved, which is how blank placeholder menu
     * items end up doing nothing.
     */
    fun actionNavToTrack(trackId: String) {
        if (trackId == "") {
            return
        }
        Defaults.modifyPref("SELECTED_LESSON", trackId)
        val day = getSelectedDay()
        // Stores 0 as the subject when the track is missing from the selected day.
        val subject = day?.tracks?.get(trackId)?.subject ?: 0L
        Defaults.modifyPref("SELECTED_SUBJECT", subject)
        resetMenuTracksIfChanged()
        // Pops back to the home list without removing it, so Back from any track returns to the
        // list rather than to a previous track.
        getDetailNavController().navigate(
            R.id.detailDestination,
            DetailFragmentArgs(trackId).toBundle(),  // typesafe
            NavOptions.Builder().setPopUpTo(R.id.homeListDestination, false).build()
        )
    }

    /**
     * Checks only the in-memory map, so data saved by a download counts only after
     * reloadLessonData runs.
     */
    private fun hasData(): Boolean {
        val dateKey = Defaults.dateKeyFor(selectedDate)
        return lessonData?.containsKey(dateKey) ?: false
    }

    /**
     * Refreshes only today's lessons and only once the last sync is over a day old; other dates
     * never count as stale here.
     */
    private fun isTimeToRefresh(): Boolean {
        val dateKey = AppUtil.dateKeyFor(selectedDate)
        val todayKey = AppUtil.dateKeyFor(Date())
        val lastSyncTime = Defaults.getPref("LAST_LESSON_SYNC_TIME", 0L)
        val elapsedLastSyncTime = Date().time - lastSyncTime
        return dateKey == todayKey && elapsedLastSyncTime > Defaults.ONE_DAY_IN_MS
    }

    fun reloadLessonData() {
        this.lessonData = Defaults.getLessonData(this)
    }

    /**
     * Each call registers a fresh receiver that removes itself on the first update_complete
     * broadcast, so one receiver handles exactly one sync result. The reloadDetail flag of the
     * sync that created it is captured for that result.
     */
    private fun registerUpdateCompleteReceiver(reloadDetail: Boolean) {
        // Register BroadcastReceiver to listen for update completion
        val updateCompleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // unregister update complete receiver
                if (context != null) {
                    val localBroadcastManager = LocalBroadcastManager.getInstance(context)
                    localBroadcastManager.unregisterReceiver(this)
                }
                val errorMessage: String? = intent?.getStringExtra("errorMessage")
                Log.d("MainActivity", "received update complete with error:$errorMessage")
                syncInProgress = false
                // Any non-empty errorMessage ends the handling here; only "AUTH_TIME" produces an
                // alert, other codes just clear syncInProgress.
                if (!errorMessage.isNullOrEmpty()) {
                    this@MainActivity.tryPresentingAuthTimeAlert(errorMessage)
                    return
                }
                // errorMessage is empty when it's successful
                if (!hasData()) {
                    reloadLessonData()
                    resetMenuTracksIfChanged()
                    if (reloadDetail) {
                        this@MainActivity.reloadDetail()  // calls getSelectedDay
                    }
                }
            }
        }
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(updateCompleteReceiver, IntentFilter("update_complete"))
    }

    /**
     * Returns false without doing anything when the date has data and is not stale. Otherwise
     * marks a sync in progress, registers the completion receiver before queueing the download so
     * the broadcast cannot be missed, and starts SyncService on the worker pool for the selected
     * date's key.
     */
    fun syncLessonDataIfRequired(reloadDetail: Boolean): Boolean {
        if (hasData() && !isTimeToRefresh()) {
            return false
        }
        syncInProgress = true
        this.registerUpdateCompleteReceiver(reloadDetail)
        executorService.execute {
            SyncService.getLessonRangeForDate(
                this,
                AppUtil.dateKeyFor(selectedDate),
                false,
                "home"
            )
        }
        // Evaluated right after queueing: true when the date has no data yet, false when existing
        // data is being refreshed because it is stale.
        return !hasData() || !isTimeToRefresh()
    }

    /**
     * Rebuilds the whole drawer: Home first, then one item per track, then four fixed items. Needs
     * the nav host to already have a current destination, since the check step below dereferences
     * it.
     */
    fun setupNewAppBarConfiguration(topLevelDestinations: Set<Int>, topLevelTracks: Set<String>) {
        val navController = getDetailNavController()
        // Nav Drawer items
        appBarConfiguration = AppBarConfiguration
            .Builder(topLevelDestinations)  // top-level destinations...
            .setOpenableLayout(binding.drawerLayout) // to open drawer
            .setFallbackOnNavigateUpListener {  // dummy
                false
            }.build()
        setupActionBarWithNavController(navController, appBarConfiguration)

        // Cleared first so repeated calls never stack duplicate items.
        binding.navView.menu.clear()
        // add home button
        binding.navView.menu
            .add(R.id.firstGroup, R.id.homeListDestination, Menu.NONE, "Home")
            .apply {
                isCheckable = true
            }
        // from the lesson data for the day
        for (trackName in topLevelTracks) {
            // Every track item shares the detailDestination ID and is told apart only by its
            // title, which is the track key; order 1 puts tracks after Home (Menu.NONE, which is
            // 0) and before the fixed items at 99.
            binding.navView.menu
                .add(R.id.firstGroup, R.id.detailDestination, 1, trackName)
                .apply {
                    isCheckable = true
                    // hide placeholder tracks
                    if ("empty" in trackName.lowercase()) {
                        // A blank title leaves a spacer; if tapped, "" reaches actionNavToTrack
                        // and returns there.
                        setTitle("")  // placeholder
                    }
                }
        }

        binding.navView.menu
            .add(R.id.secondGroup, R.id.sponsorFragment, 99, "Sponsor a day of learning")
            .apply {
                icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_gift, theme)
                isCheckable = true
            }

        // static items
        binding.navView.menu
            .add(R.id.secondGroup, R.id.aboutFragment, 99, "About")
            .apply {
                icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_info, theme)
                isCheckable = true
            }

        binding.navView.menu
            .add(R.id.secondGroup, R.id.settingsFragment, 99, "Settings")
            .apply {
                icon = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.ic_settings,
                    theme
                )
                isCheckable = true
            }

        binding.navView.menu
            .add(R.id.secondGroup, R.id.reportAnIssueFragment, 99, "Report an issue")
            .apply {
                icon = ResourcesCompat.getDrawable(resources, R.drawable.ic_mail, theme)
                isCheckable = true
            }

        // bind navigator to view
        binding.navView.setupWithNavController(navController)
        // mark the selected track as checked
        val dest = getDetailNavController().currentDestination!!
        when (dest.id) {
            R.id.detailDestination -> {
                // Since all tracks share one ID, the right item is found by comparing titles with
                // the saved track key.
                val selectedTrack = Defaults.getPref("SELECTED_LESSON", "")
                for (i in 0 until binding.navView.menu.size()) {
                    val item = binding.navView.menu.getItem(i)
                    item.isChecked = item.title == selectedTrack
                }
            }
        }

        // Returning true marks the item selected. Tracks, sponsor and report are handled here;
        // Home is navigated here and then also passed to NavigationUI, as are unknown IDs.
        binding.navView.setNavigationItemSelectedListener {
            var isSelected = true
            when (it.itemId) {
                // Titles containing "empty" are skipped; blank placeholder titles pass this check
                // but stop in actionNavToTrack.
                R.id.detailDestination -> if (!"${it.title}".contains("empty", ignoreCase = true)) {
                    actionNavToTrack("${it.title}")
                    Analytics.from(this)
                        ?.sendEvent("select_lesson", eventLabel="${it.title}", params = hashMapOf(3 to "sidemenu_list"))
                }
                R.id.homeListDestination -> {
                    // Pops the home list itself before navigating to it, leaving a single fresh
                    // copy at the bottom of the stack.
                    navController.navigate(
                        R.id.homeListDestination,
                        null,
                        NavOptions.Builder().setPopUpTo(
                            R.id.homeListDestination,
                            inclusive = true,
                            saveState = false
                        ).build()
                    )
                    setToolbarTitle("Daily Study")
                    isSelected = false  // also call onNavDestinationSelected
                }
                R.id.sponsorFragment -> {
                    val context = this
                    Analytics.from(context)?.sendEvent(
                        "tap_external_link",
                        "${it.title}",
                    )
                    val url = "https://www.lessons.example/5330626#utm_source=android&utm_medium=app&utm_campaign=dailystudy_app"

                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // Opened in an external app; with no app able to show the link, a toast with
                    // the error text appears instead of a crash.
                    try {
                        startActivity(intent)
                    } catch (rae: ActivityNotFoundException) {
                        AppUtil.showToast(context, rae.localizedMessage ?: rae.message ?: "Could not open sponsor page")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                R.id.reportAnIssueFragment -> {
                    // open the report-an-issue page
                    val context = this
                    Analytics.from(context)?.sendEvent(
                        "tap_external_link",
                        "${it.title}",
                    )
                    val subject = "tools/feedback_cdo/subject/" + "DailyStudy Android v%s (%s) Report an Issue".format("2.2.1", 230620017)
                    // Whitespace in the subject is replaced with %20, so "DailyStudy Android"
                    // becomes "DailyStudy%20Android" in the path.
                    val url = "https://www.lessons.example/" + subject.replace(Regex("\\s"), "%20") + "#utm_source=android&utm_medium=app&utm_campaign=dailystudy_app"
                    customTabsIntent?.launchUrl(context, Uri.parse(url))
                }
                else -> isSelected = false
            }
            // Pass the remaining items to the `NavController` to update the selection within the Navigation drawer.
            if (!isSelected) {
                isSelected = NavigationUI.onNavDestinationSelected(it, navController)
            }
            // close drawer automatically
            if (isSelected && !isMenuAlwaysOpen()) {  // if in phone mode
                binding.drawerLayout.closeDrawer(binding.navView)
            }
            isSelected
        }

        // keep the checked track in sync with the detail destination
        navController.addOnDestinationChangedListener { _, destination, arguments ->
            if (arguments != null && destination.id == R.id.detailDestination) {
                for (i in 0 until binding.navView.menu.size()) {
                    val item = binding.navView.menu.getItem(i)
                    val trackName = DetailFragmentArgs.fromBundle(arguments).trackId  // typesafe
                    item.isChecked = item.title == trackName
                }
            }
        }
        // The rebuilt menu shares the header, so its date and calendar are rewritten too.
        updateMenuDate()
        updateCalendar()
    }

    /**
     * forceClose true always hides the calendar; null or false flips it. Example: calendar shown
     * and forceClose null gives expandCalendar false, so it hides. Forced closes send no analytics
     * event.
     */
    fun toggleCalendar(forceClose: Boolean? = null) {
        val headerBinding = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))
        val expandCalendar = !(forceClose == true || headerBinding.calendarView.visibility != View.GONE)
        headerBinding.calendarView.visibility =
            if (expandCalendar) View.VISIBLE else View.GONE
        if (forceClose != true) {
            val analytics = Analytics.from(this)
            analytics?.sendEvent(
                "tap_calendar_toggle", eventValue = if (expandCalendar) 1L else 0L
            )
        }
    }

    private fun getDetailNavController(): NavController {
        return binding.contentMain.navHostFragment.findNavController()
    }

    private fun shouldShowAlwaysOpenMenu(): Boolean {
        return resources.getBoolean(R.bool.is_tablet_landscape)
    }

    /**
     * Reads the side menu's actual visibility, while shouldShowAlwaysOpenMenu reads the resource
     * flag for the current configuration; the two can differ until resetDrawerAlwaysOpen syncs
     * them.
     */
    private fun isMenuAlwaysOpen(): Boolean {
        return binding.contentMain.alwaysOpenMenu.visibility == View.VISIBLE
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = getDetailNavController()
        // Falls back to the default handling when the controller does not consume the up action.
        return navController.navigateUp(appBarConfiguration) || super.onSupportNavigateUp()
    }

    /**
     * Keeps the locked-open side menu in step with the drawer: opening it on tablet landscape
     * shows the side menu, and closing it folds the calendar and hides the side menu.
     */
    var drawerListener: DrawerLayout.DrawerListener = object : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            // does nothing
        }

        override fun onDrawerOpened(drawerView: View) {
            if (shouldShowAlwaysOpenMenu()) {
                resetDrawerAlwaysOpen(View.VISIBLE)
            }

            // Forces the drawer to measure again after the side menu state may have changed.
            binding.navView.requestLayout()
        }

        override fun onDrawerStateChanged(newState: Int) {
            // does nothing
        }

        override fun onDrawerClosed(drawerView: View) {
            // close calendar if user manually closes menu
            toggleCalendar(true)
            // also hide the always-open menu
            if (shouldShowAlwaysOpenMenu()) {
                resetDrawerAlwaysOpen(View.GONE)
            }
        }
    }

    override fun onBackPressed() {
        // In phone mode an open drawer is closed first; otherwise the normal back handling runs
        // and the toolbar returns to the home title.
        if (binding.drawerLayout.isDrawerOpen(GravityCompat.START) && !isMenuAlwaysOpen()) {
            binding.drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
            setToolbarTitle("Daily Study")
        }
    }

    /**
     * Compares the side menu's current state with the one the new configuration wants, and only
     * acts when they differ.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // ensure drawer is always open only in landscape
        val alwaysOpen = isMenuAlwaysOpen()
        val shouldBeAlwaysOpen = shouldShowAlwaysOpenMenu()
        val changed = alwaysOpen != shouldBeAlwaysOpen
        // must call this first so that drawer doesn't show
        if (changed) {
            // Applied before super so the drawer does not briefly appear in the wrong mode.
            resetDrawerAlwaysOpen(if (!shouldShowAlwaysOpenMenu()) View.GONE else View.VISIBLE)
        }
        super.onConfigurationChanged(newConfig)
        binding.drawerLayout.recomputeViewAttributes(binding.navView)
        if (changed) {
            // Navigates to the current destination again as single top, so the page refreshes for
            // the new layout without stacking a copy.
            getDetailNavController().navigate(
                getDetailNavController().currentDestination!!.id,
                null,
                NavOptions.Builder().setLaunchSingleTop(true).build()
            )
        }
    }

    /**
     * A null visibility leaves the side menu as it is and only reapplies the dependent settings:
     * logo, scrim, lock mode, toolbar inset and collapse button. becameInvisible is taken before
     * the change so the drawer is closed only when hiding it while shown.
     */
    fun resetDrawerAlwaysOpen(visibility: Int? = null) {
        val becameInvisible = visibility == View.GONE && binding.drawerLayout.isShown
        if (visibility != null) {
            binding.contentMain.alwaysOpenMenu.visibility = visibility
            if (becameInvisible) {
                binding.drawerLayout.closeDrawer(binding.navView)
            }
        }
        // this should be called on toolbar and always open change
        val isAlwaysOpen = isMenuAlwaysOpen()
        val headerBinding = NavHeaderMainBinding.bind(binding.navView.getHeaderView(0))
        headerBinding.sideLogo.visibility =
            if (isAlwaysOpen || shouldShowAlwaysOpenMenu()) View.GONE else View.VISIBLE
        // No dimming scrim when the menu is locked open or should be; otherwise a translucent
        // black scrim covers the content.
        binding.drawerLayout.setScrimColor(
            if (isAlwaysOpen || shouldShowAlwaysOpenMenu()) Color.TRANSPARENT else Color.parseColor(
                "#99000000"
            )
        )
        // Locked open keeps the drawer from being swiped shut; the collapse button is the way out.
        binding.drawerLayout.setDrawerLockMode(
            if (isAlwaysOpen) DrawerLayout.LOCK_MODE_LOCKED_OPEN
            else DrawerLayout.LOCK_MODE_UNLOCKED
        )

        // Shifts the toolbar content right by 400 dp so the title clears the side menu.
        binding.toolbar.setContentInsetsRelative(
            if (isAlwaysOpen) AppUtil.dpToPixels(400f) else 0,
            binding.toolbar.contentInsetEnd
        )
        // show the button for collapsing the always-open menu into a drawer only when the menu is always open
        binding.toolbarCollapseButton.visibility =
            if (isAlwaysOpen) View.VISIBLE else View.GONE
    }

    /**
     * Only the exact title "Daily Study" gets the home style: logo and italic text. Any other
     * title shows the flame icon in bold. The inset is recomputed here too, since title changes
     * can happen after the side menu changes.
     */
    fun setToolbarTitle(title: String) {
        val flame = binding.toolbarImageFlame
        val logo = binding.toolbarImageLogo
        val isHome = title == "Daily Study"
        val textStyle: Int
        if (isHome) {
            // home - title = Daily Study
            logo.visibility = View.VISIBLE
            flame.visibility = View.GONE // home
            textStyle = Typeface.ITALIC
        } else {
            logo.visibility = View.GONE
            flame.visibility = View.VISIBLE
            textStyle = Typeface.BOLD
        }
        binding.toolbarTitle.text = title
        binding.toolbarTitle.setTypeface(null, textStyle)
        binding.toolbar.setContentInsetsRelative(
            if (isMenuAlwaysOpen()) AppUtil.dpToPixels(420f) else 0,
            binding.toolbar.contentInsetEnd
        )
        // forceful request apply insets
        binding.toolbar.requestApplyInsets()
        binding.toolbar.requestLayout()
    }

    /**
     * Reads the day that is daysAhead after the selection from the in-memory map. When that day
     * has no lastAccessed or one older than a day, the time is written to a fresh copy loaded from
     * preferences and saved as JSON, so the returned object and lessonData keep their previous
     * lastAccessed.
     */
    fun getSelectedDay(daysAhead: Int = 0): Day? {
        // avoid rewriting lessonData when lastAccessed was set within the last day
        val dateKey = Defaults.dateKeyFor(Date(selectedDate.time + daysAhead * Defaults.ONE_DAY_IN_MS))
        val dayData = lessonData?.get(dateKey)
        if (dayData != null) {
            // update lastAccessed if it's unset for the selected day, or older than a day
            if ((daysAhead == 0 && dayData.lastAccessed == null) || (dayData.lastAccessed ?: 0L) < Date().time - Defaults.ONE_DAY_IN_MS) {
                val storedLessonData = Defaults.getLessonData(this)
                val storedDayData = storedLessonData[dateKey]
                storedDayData?.lastAccessed = Date().time
                val lessonDataJson = ObjectMapper().writeValueAsString(storedLessonData)
                Defaults.modifyPref("LESSON_DATA", lessonDataJson)
            }
        }
        return dayData
    }

    fun englishDateFormat(date: Date): String {
        return AppUtil.dateFormat(date, "MMM. d, yyyy")
    }

    fun englishDayOfWeek(date: Date): String {
        return AppUtil.dateFormat(date, "EEEE")
    }

    /**
     * Joins the hebrewDate and English forms with a bullet; when the English part is empty the
     * result is the empty string.
     */
    fun menuDate(date: Date): String {
        val englishDate = AppUtil.dateFormat(date, "MMMM d")
        val hebrewDate = AppUtil.dateFormat(date, "d MMMM", true)
        val withBullet = hebrewDate + " • " + englishDate
        return if (englishDate != "") {
            withBullet
        } else {
            englishDate
        }
    }

    /**
     * Same joining as menuDate, with the weekday and year added; empty English date gives an empty
     * string.
     */
    fun lessonDate(date: Date): String {
        // get for example, August 17, 2021
        val englishDate = AppUtil.dateFormat(date, "MMMM d, yyyy")
        val hebrewDate = AppUtil.dateFormat(date, "d MMMM", true)
        // Tuesday, 17 Av 5781 • August 17, 2021
        val withBullet = englishDayOfWeek(date) + ", " + hebrewDate + " • " + englishDate
        return if (englishDate != "") {
            withBullet
        } else {
            englishDate
        }
    }

    fun getPlayer(): ExoPlayer? {
        return player
    }

    fun setPlayer(player: ExoPlayer?) {
        this.player = player
    }

    fun getPlayerServiceBinder(): PlayerServiceBinder? {
        return playerServiceBinder
    }

    fun setPlayerServiceBinder(playerServiceBinder: PlayerServiceBinder?) {
        this.playerServiceBinder = playerServiceBinder
    }

    // Media Player Service
    fun setupServiceConnection() {
        connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder) {
                Log.d(TAG, "onServiceConnected")
                // Any other binder type is ignored, leaving the previous binder and player in
                // place.
                if (service !is PlayerServiceBinder) return
                // Stored and wired on the main thread, where the player listener and UI code run.
                Handler(Looper.getMainLooper()).post {
                    playerServiceBinder = service
                    setupPlayerFromServiceConnection()
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                Log.d(TAG, "onServiceDisconnected")
                System.out.println("onServiceDisconnected")
                // Only the player is cleared; the binder is kept until the next connection
                // replaces it.
                player = null
            }

            override fun onBindingDied(name: ComponentName) {
                Log.d(TAG, "onBindingDied")
            }

            override fun onNullBinding(name: ComponentName) {
                Log.d(TAG, "onNullBinding")
            }
        }

        // bind to the service
        val intent = Intent(this, PlayerService::class.java)  // context + class name
        val serviceBoundSuccessfuly = bindService(intent, connection as ServiceConnection, Context.BIND_AUTO_CREATE)
        Log.d(TAG, "serviceBoundSuccessfuly: $serviceBoundSuccessfuly")
    }

    /**
     * Needs a connected binder. Removing before adding keeps exactly one listener even when the
     * same shared player arrives on several connections.
     */
    fun setupPlayerFromServiceConnection() {
        player = playerServiceBinder!!.exoPlayerInstance
        // there's only one instance of player sent from service, so don't add the listener twice
        player!!.removeListener(playerEventListener)
        player!!.addListener(playerEventListener)
    }

    /**
     * Reacts only while a player is attached: a toast when playback ends; playing and paused
     * states are only logged.
     */
    private val playerEventListener: Player.Listener = object : Player.Listener {
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            if (activePlayer == null) {
                return
            }
            if (playbackState == Player.STATE_ENDED) {
                Toast.makeText(this@MainActivity, "playback completed", Toast.LENGTH_LONG).show()
            } else if (!playWhenReady) {
                System.out.println("Paused")
            } else if (playbackState == Player.STATE_READY) {
                if (activePlayer!!.playWhenReady) {
                    // play
                    System.out.println("playing")
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            System.out.println("Player Error")
            Toast.makeText(
                this@MainActivity.applicationContext,
                "Player Error: " + error.localizedMessage,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Reads and clears the service's cancelled flag, so it reports true once per cancellation;
     * requires a connected binder.
     */
    fun checkPlayerCancelled(): Boolean {
        return if (playerServiceBinder!!.hasBeenCancelled) {
            playerServiceBinder!!.resetHasBeenCancelled()
            true
        } else false
    }

    /**
     * Compares with the article of the service's current media; with no media the left side is
     * null, so a null articleId also gives true.
     */
    fun isPlayingArticleId(articleId: Long?): Boolean {
        return playerServiceBinder!!.media?.audioArticleId == articleId
    }

    /**
     * Adds or clears the window flag that keeps the display awake while this activity is visible.
     */
    fun keepScreenOn(on: Boolean) {
        if (on) {
            this.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            this.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun turnOnStrictMode() {
    }


}
