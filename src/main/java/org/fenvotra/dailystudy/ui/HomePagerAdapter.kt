/*
 * Drives a pager whose pages are consecutive days around the activity's selectedDate, each page
 * showing a date header, an optional sponsor line, an optional ad and the day's track list. A
 * page's day is selectedDate plus (position - initialPosition) days, where initialPosition is 0
 * when the selected date is the earliest date and 1 otherwise, and every method recomputes it the
 * same way. Binding shows cached data at once through dataAvailable; otherwise the selected date's
 * page starts a sync and waits for an "update_complete" local broadcast. Pull-to-refresh does the
 * same for whichever page it is on, and each holder keeps at most one pending receiver, dropping
 * the old one before it registers a new one.
 */
package org.fenvotra.dailystudy.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.ImageViewTarget
import com.bumptech.glide.request.target.Target

import java.util.Calendar
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.model.Track
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.HomePageBinding
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults

/**
 * Holds the MainActivity that supplies the selected date, cached day data, date formatting and the
 * sync trigger; pages never keep their own copy of the selected date.
 */
class HomePagerAdapter(private val activity: MainActivity)
    : RecyclerView.Adapter<HomePagerAdapter.ViewHolder>() {

    val TAG = "HomePagerAdapter"
    val executorService: ExecutorService = Executors.newFixedThreadPool(1)

    /**
     * One day page; because holders are recycled, the same instance may be bound to different
     * positions over time, so any receiver left from a previous position must be removed.
     */
    inner class ViewHolder(view: View)
        :

        RecyclerView.ViewHolder(view) {

        // Receiver waiting for this page's sync to finish, or null; it is replaced, not added to,
        // so only the newest request for this holder can update the page.
        var broadcastReceiver : BroadcastReceiver? = null

        // For example, with a selected date that is not the earliest, initialPosition is 1, so
        // position 0 shows the previous day, position 1 the selected day and position 2 the next
        // day.
        fun bind(position: Int) {
            val binding: HomePageBinding = HomePageBinding.bind(this.itemView)

            //
            // set dates
            //
            val initialPosition = if (!AppUtil.isEarliestDate(mainActivity?.selectedDate)) 1 else 0

            // Falls back to the current time when there is no selected date, so headers still
            // render, though getSelectedDay then yields null.
            val time : Long = (mainActivity?.selectedDate?.time ?: Date().time) + Defaults.ONE_DAY_IN_MS * (position - initialPosition)

            val date = Date(time)
            binding.dayOfWeek.text = mainActivity?.englishDayOfWeek(date).toString()

            val englishDate = mainActivity?.englishDateFormat(date)
            val civilDateTitle = AppUtil.dateFormat(date, "d MMMM, yyyy • '${englishDate}'", true)
            binding.jewishCivilDate.text = civilDateTitle

            // clear the list until the day's data is shown
            binding.itemList.adapter = null

            // The day offset (-1, 0 or +1 in the example above) is what getSelectedDay takes, not
            // the adapter position.
            val selectedDay = mainActivity?.getSelectedDay(position - initialPosition)

            if (selectedDay != null) {

                Log.d(TAG, "updating page: $position")

                // A receiver left from an earlier binding of this holder is dropped here too.
                broadcastReceiver?.let {
                    LocalBroadcastManager.getInstance(activity).unregisterReceiver(it)
                }

                dataAvailable(position)
            }
            else {
                // Only the selected date's own page triggers an automatic sync; neighbouring pages
                // without data stay empty until they are pulled to refresh or selected.
                val periodAutoSync = initialPosition == position
                if (periodAutoSync) {
                    Log.d(TAG, "needs download: $position")

                    binding.swipeRefreshHome.isRefreshing = true

                    registerReceiver(position)

                    // sync the lessons if needed
                    mainActivity?.syncLessonDataIfRequired(true)
                }
                else {
                    Log.d(TAG, "not updating page: $position")

                    broadcastReceiver?.let {
                        LocalBroadcastManager.getInstance(activity).unregisterReceiver(it)
                    }
                }
            }
        }

        // Must run before the sync is started so a fast "update_complete" broadcast is not missed;
        // onRefresh and bind both call it first.
        private fun registerReceiver(position: Int) {
            val binding: HomePageBinding = HomePageBinding.bind(this.itemView)

            val initialPosition = if (!AppUtil.isEarliestDate(mainActivity?.selectedDate)) 1 else 0
            val time: Long = (mainActivity?.selectedDate?.time
                ?: Date().time) + Defaults.ONE_DAY_IN_MS * (position - initialPosition)
            // The date is captured once here, so the receiver keeps judging broadcasts against the
            // day this holder had when it registered.
            val date = Date(time)

            //
            // set up the updated data callback, in place of one still waiting
            //
            broadcastReceiver?.let {
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(it)
            }
            broadcastReceiver = object : BroadcastReceiver() {
                // Reloads the activity's lesson data before checking the cache, so the lookup
                // below sees what the sync just stored.
                override fun onReceive(context: Context?, intent: Intent?) {
                    Log.d(TAG, "received update complete page:$position")
                    mainActivity?.reloadLessonData()

                    // A null intent is treated as an error with the text "Missing intent".
                    val errorMessage = if (intent != null) intent.getStringExtra("errorMessage") else "Missing intent"

                    val broadcastDatePageKey = Defaults.dateKeyFor(date)
                    // The page key with any "-il" suffix removed must equal the broadcast's "date"
                    // extra; with no intent the broadcast always counts as matching.
                    val matchesSelectedDate = if (intent != null) intent.getStringExtra("date") == broadcastDatePageKey.replace("-il", "") else true
                    if (errorMessage.isNullOrEmpty() == false) {
                        mainActivity?.tryPresentingAuthTimeAlert(errorMessage)
                    }

                    // Cached data for this page's full key is what completes the wait, whichever
                    // date the broadcast reports; when data is present but the spinner was already
                    // stopped, the page is not redrawn yet the receiver still unregisters.
                    val haveDataForSelectedDate = Defaults.getLessonData(activity).containsKey(broadcastDatePageKey)
                    if (haveDataForSelectedDate) {
                        if (binding.swipeRefreshHome.isRefreshing) {
                            binding.swipeRefreshHome.isRefreshing = false

                            dataAvailable(position)
                        }
                    }
                    // error: stop listening if this broadcast matches selected date, assume done
                    else if (errorMessage != null && matchesSelectedDate) {
                        binding.swipeRefreshHome.isRefreshing = false

                        binding.sponsor.visibility = View.GONE
                        binding.adText.visibility = View.GONE
                        binding.adImage.visibility = View.GONE

                        // Replaces the list with a single entry keyed "Error" that shows the retry
                        // text.
                        binding.itemList.adapter =
                            HomePageListAdapter(activity, mapOf("Error" to Track(null, null, null, "Error downloading lessons.\nTap here to retry", null, null)))
                    }
                    else {
                        // A broadcast for another date with no data for this page leaves the
                        // receiver registered, so it keeps waiting for a later broadcast.
                        Log.d(TAG, "position:$position, haveDataForSelectedDate:$haveDataForSelectedDate, no error matching today $broadcastDatePageKey then don't unregister, wait for data")
                        return
                    }

                    // unregister
                    context?.let {
                        // Unregisters through the Context given to onReceive; broadcastReceiver
                        // still holds this object, so a later call to registerReceiver or bind
                        // unregisters it again.
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
                    }
                }
            }

            mainActivity?.let {
                LocalBroadcastManager.getInstance(it)
                    .registerReceiver(broadcastReceiver!!, IntentFilter("update_complete"))
            }
        }

        // Uses bindingAdapterPosition, so the date refreshed is the one currently bound to this
        // holder, not the position it was created for.
        fun onRefresh() {

            //
            // set dates
            //
            registerReceiver(bindingAdapterPosition)

            // sync lessons for selected date
            val initialPosition = if (!AppUtil.isEarliestDate(mainActivity?.selectedDate)) 1 else 0

            val time : Long = (mainActivity?.selectedDate?.time ?: Date().time) + Defaults.ONE_DAY_IN_MS * (bindingAdapterPosition - initialPosition)
            val date = Date(time)

            // Requests lessons for this page's date key, which may differ from the selected date
            // when the user pulls on a neighbouring page.
            SyncService.getLessonRangeForDate(activity, AppUtil.dateKeyFor(date), true, "home")

            // The analytics parameter records the selected date, not the refreshed page's date.
            Analytics.from(activity)?.sendEvent("pull_to_refresh_home",
                params = hashMapOf(8 to Defaults.dateKeyFor(activity.selectedDate)))
        }

        // Stops the spinner, then shows the sponsor and ad only on the page that is today, and
        // fills the list with the day's tracks sorted by subject and then by key; a track with a
        // null subject sorts first, because compareBy orders null before any value.
        fun dataAvailable(position: Int) {
            val binding: HomePageBinding = HomePageBinding.bind(this.itemView)

            Log.d(TAG, "dataAvailable page:$position")

            binding.swipeRefreshHome.isRefreshing = false

            val initialPosition = if (!AppUtil.isEarliestDate(mainActivity?.selectedDate)) 1 else 0

            val selectedDay = mainActivity?.getSelectedDay(position - initialPosition)

            if (selectedDay != null) {
                // Cannot be null here, since selectedDay is only non-null when mainActivity was.
                val selectedDate = mainActivity!!.selectedDate
                val selectedDateKey = AppUtil.dateKeyFor(selectedDate)

                // sponsor and ad are only shown on today's page (before 5:00 local time the previous day counts as today)
                val currentCalendar = Calendar.getInstance()
                // An hour earlier than CUT_OFF_TIME moves the current date back by one day, so a
                // page is still "today" late at night until the cut-off passes.
                val currentDate = if (currentCalendar.get(Calendar.HOUR_OF_DAY) < Defaults.CUT_OFF_TIME) Date(currentCalendar.time.time - Defaults.ONE_DAY_IN_MS) else currentCalendar.time
                val currentDateKey = AppUtil.dateKeyFor(currentDate)

                // Compares this page's own day, not the selected date, with the current date; a
                // neighbouring page can therefore be today when the selected date is not.
                val isToday = currentDateKey == Defaults.dateKeyFor(Date(selectedDate.time + (position - initialPosition) * Defaults.ONE_DAY_IN_MS))
                val isSelectedDateToday = selectedDateKey == currentDateKey

                // show sponsor if sponsor text was provided
                val showSponsor = isToday && selectedDay.sponsor?.text?.isNullOrBlank() == false
                binding.sponsor.visibility =
                    if (showSponsor) View.VISIBLE else View.GONE

                if (showSponsor) {
                    // Both not-null assertions hold because showSponsor requires non-blank sponsor
                    // text.
                    var sponsorText: Spanned = SpannedString.valueOf(selectedDay.sponsor!!.text!!)
                    if (sponsorText.contains("<")) {
                        try {
                            // Text containing "<" is parsed as HTML; if parsing throws, the plain
                            // text is shown as it is.
                            sponsorText = Html.fromHtml(sponsorText.toString(), Html.FROM_HTML_MODE_COMPACT)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    binding.sponsor.text = sponsorText

                    binding.sponsor.setOnClickListener {
                        Analytics.from(activity)?.sendEvent("tap_external_link", "Sponsor: ${selectedDay.sponsor?.link}")

                        val intent = Intent(Intent.ACTION_VIEW)
                        // A sponsor without a link opens nothing.
                        selectedDay.sponsor?.link?.let {
                            intent.data = Uri.parse(it)
                            activity.startActivity(intent)
                        }
                    }
                }
                else {
                    // Reached on every page where the sponsor is hidden, including pages that are
                    // not today.
                    Analytics.from(activity)?.sendEvent("error_missing_sponsor" , selectedDay.jewishCivilDate?.gmtDate?.let { Defaults.dateKeyFor(it) })
                }

                // All three flags require isToday, so ads never appear on neighbouring pages.
                val showAdImage = isToday && selectedDay.ad?.image?.isNotBlank() == true
                val showAdText = isToday && selectedDay.ad?.text?.isNotBlank() == true
                val isUrlAvailable = isToday && selectedDay.ad?.link?.isNotBlank() == true

                var adText: Spanned? = selectedDay.ad?.text?.let { SpannedString.valueOf(it) }
                if (adText?.contains("<") == true) {
                    try {
                        adText = Html.fromHtml(adText.toString(), Html.FROM_HTML_MODE_COMPACT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                binding.adImage.visibility = View.GONE
                binding.adText.visibility = View.GONE

                // Deferred text layout: it runs straight away when there is no ad image, and
                // otherwise only if the image load fails, so an image that loads hides the text.
                var layoutAd: () -> Unit = {}

                if (showAdText) {
                    layoutAd = {
                        binding.adText.visibility = View.VISIBLE

                        val layoutParams = binding.adCard.layoutParams
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
                        binding.adCard.layoutParams = layoutParams

                        binding.adText.text = adText
                    }
                }
                if (showAdImage) {
                    //
                    // compute the optimal sizing for the glide load
                    //

                    val metrics = DisplayMetrics()
                    // API 30 and later read the activity's display; earlier versions use the
                    // window manager's default display, and a null display leaves the metrics at
                    // zero.
                    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        mainActivity!!.display
                    else
                        mainActivity!!.windowManager.defaultDisplay
                    // Real metrics include system bars, so the height is that of the whole screen.
                    display?.getRealMetrics(metrics)

                    // 45% of device height
                    val height = (metrics.heightPixels * 0.45).toInt()

                    binding.adImage.visibility = View.VISIBLE
                    // For example, a screen 2400 pixels tall caps the ad image at 1080 pixels.
                    binding.adImage.maxHeight = height

                    val layoutParams = binding.adCard.layoutParams
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    binding.adCard.layoutParams = layoutParams

                    // The image is requested at most 1920 pixels in size with corners rounded by 4
                    // pixels.
                    val glide = Glide.with(activity).load(selectedDay.ad?.image)
                        .listener(object : RequestListener<Drawable> {
                            override fun onLoadFailed(
                                e: GlideException?,
                                model: Any?,
                                target: Target<Drawable>?,
                                isFirstResource: Boolean
                            ) : Boolean
                            {
                                // On failure, the image is hidden and the text layout runs
                                // instead; returning true tells Glide the failure was handled, so
                                // the target gets no error drawable.
                                binding.adImage.visibility = View.GONE
                                layoutAd()

                                return true
                            }

                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean) : Boolean {
                                // Returning false lets Glide deliver the image to the target
                                // below.
                                return false
                            }
                        })
                        .override(1920)
                        .transform(RoundedCorners(4))
                    // The loaded image is drawn over a shape filled with the theme's
                    // colorBackground, so transparent areas of the ad show the page background; a
                    // null resource leaves the view unchanged.
                    glide.into(object : ImageViewTarget<Drawable>(binding.adImage) {
                        override fun setResource(resource: Drawable?) {
                            if (resource != null) {
                                val shapeDrawable = ShapeDrawable()
                                val themedColorValue = TypedValue()
                                mainActivity?.theme?.resolveAttribute(android.R.attr.colorBackground, themedColorValue, true)
                                shapeDrawable.paint.color = themedColorValue.data

                                // now add the drawable
                                val layers = arrayOf<Drawable>(shapeDrawable, resource)
                                val layerDrawable = LayerDrawable(layers)
                                super.setDrawable(layerDrawable)
                            }
                        }
                    })
                }
                else {
                    layoutAd()
                }

                // The card is clickable on every page, but opens the ad link in a custom tab only
                // when a link exists and the image or the text was shown.
                binding.adCard.setOnClickListener(View.OnClickListener { v ->
                    mainActivity?.let {
                        if (isUrlAvailable && (showAdImage || showAdText)) {
                            it.customTabsIntent?.launchUrl(it, Uri.parse(selectedDay.ad?.link))
                        }
                    }
                })

                // apply day trakcer
                binding.itemList.adapter = HomePageListAdapter(activity, selectedDay.tracks?.toSortedMap(compareBy({ selectedDay.tracks?.get(it)?.subject }, { it })))
            }
        }
    }

    /**
     * Exposes the constructor's activity as nullable; the getter returns it every time.
     */
    val mainActivity: MainActivity?
        get() {
            return activity
        }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val binding = HomePageBinding.inflate(LayoutInflater.from(parent.context), parent, false)

        // The holder is created before the listeners so the refresh callback can call back into
        // it.
        val holder = ViewHolder(binding.root)

        // disable scrolling to deal with nested scroll
        binding.itemList.isNestedScrollingEnabled = false

        // Both header labels open the same calendar picker.
        binding.jewishCivilDate.setOnClickListener {
            // open the calendar dialog
            mainActivity?.openCalendar()
        }

        binding.dayOfWeek.setOnClickListener {
            // open the calendar dialog
            mainActivity?.openCalendar()
        }

        //
        // SwipeRefreshView => Update button
        //
        binding.swipeRefreshHome.setProgressViewEndTarget(false, AppUtil.dpToPixels(240f))
        // Spinner colour comes from colorPrimary; a null theme is passed because the colour does
        // not depend on a theme.
        binding.swipeRefreshHome.setColorSchemeColors(
            activity.resources.getColor(
                R.color.colorPrimary,
                null))

        // The refresh runs on the holder, so it acts on whatever date that holder is bound to when
        // the pull happens.
        binding.swipeRefreshHome.setOnRefreshListener {
            // do the refresh
            holder.onRefresh()
        }

        return holder
    }

    override fun getItemCount(): Int {
        // At an edge date there are two pages; at the earliest date initialPosition is 0, so they
        // are the selected day and the next day.
        return if (AppUtil.isEdgeDate(mainActivity?.selectedDate)) 2 else 3
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int)  {
        // update binding or other state as needed
        Log.d(TAG, "onBindViewHolder page:$position")
        // All date and data logic lives in bind, so a rebind after the selected date changes
        // reloads the whole page.
        holder.bind(position)
    }
}
