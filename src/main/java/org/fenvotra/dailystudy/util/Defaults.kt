/*
 * Keeps the app's settings and cached data in the default SharedPreferences, with string key
 * constants and typed read and write helpers. Every helper goes through the shared prefs field, so
 * initSharedPreferences must run first; until then writes are dropped and reads return the
 * caller's default. Structured values (lesson days, language maps, scroll positions,
 * Israel-different date keys) are stored as Jackson JSON strings. They are changed by reading the
 * whole string, editing the decoded map and writing it all back. Writes use apply(), so they are
 * committed asynchronously.
 */
package org.fenvotra.dailystudy.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue

import java.util.Date

import org.fenvotra.dailystudy.api.model.Day
import org.fenvotra.dailystudy.app.Analytics

object Defaults {

    const val TEXT_SIZE = "TEXT_SIZE"

    const val list_preference_days_ahead = "list_preference_days_ahead"
    const val list_preference_days_behind = "list_preference_days_behind"
    const val THEME = "THEME"
    const val switch_preference_text_size_small = "switch_preference_text_size_small"
    const val switch_preference_text_size_medium = "switch_preference_text_size_medium"
    const val switch_preference_text_size_large = "switch_preference_text_size_large"

    const val switch_preference_theme_light = "switch_preference_theme_light"
    const val switch_preference_theme_dark = "switch_preference_theme_dark"
    const val switch_preference_theme_system = "switch_preference_theme_system"

    const val switch_preference_wifi = "switch_preference_wifi"
    const val switch_preference_wifi_cell = "switch_preference_wifi_cell"

    const val switch_preference_diaspora = "switch_preference_diaspora"
    const val switch_preference_israel = "switch_preference_israel"

    const val switch_preference_lesson_swiping_enabled = "switch_preference_lesson_swiping_enabled"
    const val switch_preference_lesson_swiping_disabled = "switch_preference_lesson_swiping_disabled"

    /**
     * Per-item keys are built by appending an ID to these prefixes; MediaPosition writes the same
     * "POSITION_" form by hand.
     */
    const val PLAYBACK_SPEED_PREFIX = "SPEED_"
    const val PLAYBACK_POSITION_PREFIX = "POSITION_"

    const val SELECTED_DATE = "SELECTED_DATE"
    const val SELECTED_SUBJECT = "SELECTED_SUBJECT"
    const val SELECTED_LESSON = "SELECTED_LESSON"
    const val SELECTED_SPEAKER = "SELECTED_SPEAKER"

    const val AUTH_TIME = "AUTH_TIME"
    const val LAST_LESSON_SYNC_TIME = "LAST_LESSON_SYNC_TIME"
    const val LAST_RUN_TIME = "LAST_RUN_TIME"
    const val LAST_AUTH_TIME_ALERT = "LAST_AUTH_TIME_ALERT"

    /**
     * The value is in milliseconds (86,400,000 ms = 24 hours) and equals ONE_DAY_IN_MS.
     */
    const val ONE_DAY_IN_SECONDS: Long = 86_400_000
    /**
     * 86,400,000 / 4 = 21,600,000 ms, so a run within the last six hours counts as recent.
     */
    private const val RECENT_TIME: Long = ONE_DAY_IN_SECONDS / 4
    /**
     * 15,000 ms, so a run within the last 15 seconds counts as very recent.
     */
    private const val VERY_RECENT_TIME: Long = 15 * 1000
    const val ONE_DAY_IN_MS = 24 * 60 * 60 * 1000L
    const val ONE_HOUR_IN_MS = 1 * 60 * 60 * 1000L
    const val FIVE_MINUTES_IN_MS = 5 * 60 * 1000L

    const val LESSON_DATA = "LESSON_DATA"
    const val AVAILABLE_LANGUAGE_DATA = "AVAILABLE_LANGUAGE_DATA"
    const val LANGUAGE_PREFERENCE_DATA = "LANGUAGE_PREFERENCE_DATA"
    const val ISRAEL_DIFFERENT_DATA = "ISRAEL_DIFFERENT_DATA"

    private const val SUBSCRIBED = "SUBSCRIBED"
    const val DID_GET_LATE_HOUR_WARNING = "DID_GET_LATE_HOUR_WARNING"
    const val SCROLL_POSITION = "SCROLL_POSITION"
    const val CONTINUE_PLAYING_IN_BACKGROUND = "CONTINUE_PLAYING_IN_BACKGROUND"
    const val CUT_OFF_TIME = 5L
    const val did_show_new_swipe_setting_dialog = "did_show_new_swipe_setting_dialog"

    /**
     * Null until initSharedPreferences runs; the helpers use safe calls on it, so they fall back
     * silently while it is null.
     */
    var prefs: SharedPreferences? = null

    /**
     * Seeds starting values only for keys that are absent, so values saved on earlier runs are
     * kept. LAST_RUN_TIME seeded to 0 keeps isRunRecently false until a real time is stored.
     */
    fun initSharedPreferences(c: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(c)
        if (prefs?.contains(LAST_RUN_TIME) == false) modifyPref(LAST_RUN_TIME, 0L)
        if (prefs?.contains(SELECTED_DATE) == false) modifyPref(SELECTED_DATE, 0L)
        if (prefs?.contains(SELECTED_SUBJECT) == false) modifyPref(SELECTED_SUBJECT, 0L)
        if (prefs?.contains(SELECTED_LESSON) == false) modifyPref(SELECTED_LESSON, "")
        if (prefs?.contains(SELECTED_SPEAKER) == false) modifyPref(SELECTED_SPEAKER, "")
        // The starting entry is written only when the whole language map key is absent; an
        // existing map without this entry is left unchanged.
        if (prefs?.contains(AVAILABLE_LANGUAGE_DATA) == false) {
            setAvailableLanguage("Chumash with Rashi", "native,mixed,hebrew")
        }
    }

    /**
     * A null value throws at the !! once prefs is set; while prefs is null the safe call skips the
     * argument entirely.
     */
    fun modifyPref(name: String?, value: Boolean?) {
        with(prefs?.edit()) {
            this?.putBoolean(name, value!!)
            this?.apply()
        }
    }

    fun modifyPref(name: String?, value: String?) {
        with(prefs?.edit()) {
            this?.putString(name, value)
            this?.apply()
        }
    }

    fun modifyPref(name: String?, value: Long) {
        with(prefs?.edit()) {
            this?.putLong(name, value)
            this?.apply()
        }
    }

    /**
     * Checks a key's stored type without a typed getter; a missing key, or a null prefs, gives
     * false. The boxed java.lang.Boolean class is compared because all() holds objects.
     */
    fun isPrefBoolean(name: String?): Boolean {
        val entry = prefs?.all?.get(name) ?: return false
        return entry.javaClass == Boolean::class.javaObjectType
    }

    fun isPrefString(name: String?): Boolean {
        val entry = prefs?.all?.get(name) ?: return false
        return entry.javaClass == String::class.java
    }

    /**
     * These overloads return defValue when the key is missing or prefs is still null; the String
     * one also falls back if the store returns null.
     */
    fun getPref(name: String?, defValue: Long) = prefs?.getLong(name, defValue) ?: defValue
    fun getPref(name: String?, defValue: String): String = prefs?.getString(name, defValue)
        ?: defValue
    fun getPref(name: String?, defValue: Boolean) = prefs?.getBoolean(name, defValue)
        ?: defValue

    /**
     * An empty stored string gives an empty map. A decode failure sends an
     * "error_decoding_metadata" analytics event with the exception message and also yields an
     * empty map, so callers never see the exception.
     */
    fun getLessonData(context: Context): MutableMap<String, Day> {
        val metadata = getPref(LESSON_DATA, "")
        var json = mutableMapOf<String, Day>()
        if (metadata != "") {
            try {
                json = (ObjectMapper().readValue<Map<String, Day>>(metadata)).toMutableMap()
            } catch (e: Exception) {
                Analytics.from(context)?.sendEvent("error_decoding_metadata", e.localizedMessage)
                e.printStackTrace()
                json = mutableMapOf()
            }
        }

        return json
    }

    /**
     * Saves, before the day map itself, the keys of days whose isIsraelDifferent is true (null
     * counts as false); dateKeyFor reads that set to decide on the "-il" suffix.
     */
    public fun setLessonData(days: Map<String, Day>) {
        val israelDifferentDays = mutableMapOf<String, Day>()
        for ((k, v) in days) {
            if (v.isIsraelDifferent == true) israelDifferentDays[k] = v
        }

        setIsraelDifferentDates(israelDifferentDays.keys)
        modifyPref(LESSON_DATA, ObjectMapper().writeValueAsString(days))
    }

    public fun clearLessonData() {
        modifyPref(LESSON_DATA, "")
    }

    /**
     * Empty or undecodable stored data gives an empty map, with no analytics event.
     */
    private fun getLanguagePreferences(): MutableMap<String, String> {
        val prefData = getPref(LANGUAGE_PREFERENCE_DATA, "")
        var json = mutableMapOf<String, String>()
        if (prefData != "") {
            try {
                json = (ObjectMapper().readValue<Map<String, String>>(prefData)).toMutableMap()
            } catch (e: Exception) {
                e.printStackTrace()
                json = mutableMapOf()
            }
        }

        return json
    }

    fun getLanguagePreference(key: String, defValue: String): String {
        val languagePreferences = getLanguagePreferences()
        return if (languagePreferences.containsKey(key)) languagePreferences[key]!! else defValue
    }

    /**
     * Only the named key changes; the other entries are written back as they were read.
     */
    fun setLanguagePreference(key: String, value: String) {
        val languagePreferences = getLanguagePreferences()
        languagePreferences[key] = value
        modifyPref(LANGUAGE_PREFERENCE_DATA, ObjectMapper().writeValueAsString(languagePreferences))
    }

    private fun getAvailableLanguages(): MutableMap<String, String> {
        val prefData = getPref(AVAILABLE_LANGUAGE_DATA, "")
        var json = mutableMapOf<String, String>()
        if (prefData != "") {
            try {
                json = (ObjectMapper().readValue<Map<String, String>>(prefData)).toMutableMap()
            } catch (e: Exception) {
                e.printStackTrace()
                json = mutableMapOf()
            }
        }

        return json
    }

    fun getAvailableLanguage(key: String, defValue: String): String {
        val availableLanguages = getAvailableLanguages()
        return if (availableLanguages.containsKey(key)) availableLanguages[key]!! else defValue
    }

    public fun setAvailableLanguage(key: String, value: String) {
        val availableLanguages = getAvailableLanguages()
        availableLanguages[key] = value
        modifyPref(AVAILABLE_LANGUAGE_DATA, ObjectMapper().writeValueAsString(availableLanguages))
    }

    private fun getScrollPosition(): MutableMap<String, Float> {
        val prefData = getPref(SCROLL_POSITION, "")
        var json = mutableMapOf<String, Float>()
        if (prefData != "") {
            try {
                json = (ObjectMapper().readValue<Map<String, Float>>(prefData)).toMutableMap()
            } catch (e: Exception) {
                e.printStackTrace()
                json = mutableMapOf()
            }
        }

        return json
    }

    /**
     * The key is the date key with the lesson number appended directly: dateKey "d" and lesson 12
     * give "d12".
     */
    fun getScrollPosition(dateKey: String, lesson: Long, defValue: Float): Float {
        val scrollPosition = getScrollPosition()
        val key = dateKey + lesson
        return if (scrollPosition.containsKey(key)) scrollPosition[key]!! else defValue
    }

    fun setScrollPosition(dateKey: String, lesson: Long, value: Float) {
        val scrollPositions = getScrollPosition()
        scrollPositions[dateKey + lesson] = value
        modifyPref(SCROLL_POSITION, ObjectMapper().writeValueAsString(scrollPositions))
    }

    /**
     * Writes "{}" instead of removing the key, so later reads decode to an empty map.
     */
    fun resetScrollPositions() {
        modifyPref(SCROLL_POSITION, ObjectMapper().writeValueAsString(emptyMap<String, Float>()))
    }

    /**
     * Compares the millisecond gap between now and LAST_RUN_TIME; with the seeded 0 the gap is the
     * whole epoch time, so this and isRunVeryRecently both return false.
     */
    fun isRunRecently(): Boolean {
        return Date().time - getPref(LAST_RUN_TIME, 0L) < RECENT_TIME
    }

    fun isRunVeryRecently(): Boolean {
        return Date().time - getPref(LAST_RUN_TIME, 0L) < VERY_RECENT_TIME
    }

    /**
     * One boolean key per subject, speaker and bitrate, with spaces in the speaker replaced:
     * subject 7, speaker "A B" and the default bitrate give "SUBSCRIBED_7_A_B_0".
     */
    private fun keyForSubscription(subject: Long, speaker: String, bitrate: Long = 0): String {
        return "${SUBSCRIBED}_${subject}_${speaker.replace(" ", "_")}_$bitrate"
    }

    fun isSubscribed(subject: Long, speaker: String, bitrate: Long = 0): Boolean {
        return getPref(keyForSubscription(subject, speaker, bitrate), false)
    }

    fun setSubscribed(subject: Long, speaker: String, bitrate: Long = 0, subscribed: Boolean) {
        return modifyPref(keyForSubscription(subject, speaker, bitrate), subscribed)
    }

    fun isIsraelRequested(): Boolean {
        return getPref(switch_preference_israel, false)
    }

    /**
     * Stored keys are compared after removing "-il", so a stored "X-il" matches the plain key "X".
     */
    private fun hasIsrael(date: String): Boolean {
        return getIsraelDifferentDates().any { it.replace("-il", "") == date }
    }

    /**
     * Starts from AppUtil.dateKeyFor and appends "-il" only when the Israel switch is on and the
     * date is in the Israel-different set.
     */
    fun dateKeyFor(date: Date): String {
        var dateKey = AppUtil.dateKeyFor(date)
        if (isIsraelRequested() && hasIsrael(dateKey)) dateKey += "-il"
        return dateKey
    }

    /**
     * An empty or undecodable value gives an empty set, so hasIsrael then matches nothing.
     */
    private fun getIsraelDifferentDates(): Set<String> {
        val prefData = getPref(ISRAEL_DIFFERENT_DATA, "")
        var json = setOf<String>()
        if (prefData != "") {
            try {
                json = (ObjectMapper().readValue<Set<String>>(prefData))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return json
    }

    private fun setIsraelDifferentDates(days: Set<String>) {
        modifyPref(ISRAEL_DIFFERENT_DATA, ObjectMapper().writeValueAsString(days))
    }
}
