/*
 * Logs analytics events and screen views under the Analytics tag instead of sending them anywhere.
 * Instances come only from the from factories, which keep the application context, and
 * labelForSettingKeys gives the label each reported setting is logged under.
 */
package org.fenvotra.dailystudy.app

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.fragment.app.Fragment

import org.fenvotra.dailystudy.api.model.Media
import org.fenvotra.dailystudy.util.Defaults

/**
 * The app's analytics wrapper. The analytics service itself cannot be had here: this plain
 * stand-in writes each event (action, label, value, dimensions, metrics) and screen to the log.
 */
class Analytics private constructor(private val context: Context) {

    fun sendEvent(
        eventAction: String,
        eventLabel: String? = null,
        eventValue: Long? = null,
        items: Media? = null,
        itemListName: String? = null,
        eventCategory: String? = null,
        params: HashMap<Int, String>? = null,
        customMetrics: HashMap<Int, Long>? = null
    ) {
        // A null argument is written as null, an item only by its title, and the maps in HashMap's
        // {key=value} form.
        Log.i(TAG, "event action=$eventAction label=$eventLabel value=$eventValue " +
                "category=$eventCategory item=${items?.title} list=$itemListName " +
                "dimensions=$params metrics=$customMetrics")
    }

    fun setScreenName(screenName: String, activity: Activity?, screenClass: String) {
        // With no activity, the class name is written as null.
        Log.i(TAG, "screen name=$screenName class=$screenClass activity=${activity?.localClassName}")
    }

    /**
     * labelForSettingKeys keeps insertion order, and if two Defaults keys are equal, the later
     * entry's label wins.
     */
    companion object {
        const val TAG = "Analytics"

        /** The settings whose changes are reported, with the label each is reported under. */
        val labelForSettingKeys = mapOf(
            Defaults.switch_preference_text_size_small to "text_size_small",
            Defaults.switch_preference_text_size_medium to "text_size_medium",
            Defaults.switch_preference_text_size_large to "text_size_large",
            Defaults.switch_preference_theme_light to "theme_light",
            Defaults.switch_preference_theme_dark to "theme_dark",
            Defaults.switch_preference_theme_system to "theme_system",
            Defaults.switch_preference_lesson_swiping_enabled to "lesson_swiping_enabled",
            Defaults.switch_preference_lesson_swiping_disabled to "lesson_swiping_disabled",
            Defaults.switch_preference_diaspora to "diaspora",
            Defaults.switch_preference_israel to "israel",
            Defaults.switch_preference_wifi to "wifi_only",
            Defaults.switch_preference_wifi_cell to "wifi_and_cell",
            Defaults.list_preference_days_ahead to "days_ahead",
            Defaults.list_preference_days_behind to "days_behind",
        )

        /**
         * A null context gives null. Each call makes a new instance that keeps the application
         * context, falling back to the given context when that is null.
         */
        fun from(context: Context?): Analytics? = context?.let { Analytics(it.applicationContext ?: it) }

        /**
         * This gives null while the fragment is not attached, because its context is then null.
         */
        fun from(fragment: Fragment): Analytics? = from(fragment.context)
    }
}
