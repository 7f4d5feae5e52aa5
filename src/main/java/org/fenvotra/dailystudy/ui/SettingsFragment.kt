/*
 * Runs the settings screen. It treats groups of checkbox preferences as single-choice options and
 * stores text size and theme as index numbers. It also shows the storage used by media and can
 * clear that media. onCreatePreferences reads Defaults to set each checkbox.
 * onSharedPreferenceChanged then handles each edit: it keeps each group to a single checked box,
 * applies the theme and records analytics, and it can flag a data sync. onPause carries out that
 * sync. A local broadcast receiver, registered in onCreate and removed in onDestroy, refreshes the
 * storage summary. mainActivity is assigned in onCreate, and later lifecycle calls depend on it.
 */
package org.fenvotra.dailystudy.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import com.google.android.exoplayer2.util.Log
import java.io.File
import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.fenvotra.dailystudy.util.orIfUnderAndroid10

class SettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set when the days-ahead, days-behind or Israel/diaspora settings change. onPause reads it,
     * clears it and then reloads and syncs.
     */
    private var isSyncRequiredDueToSettingsChange = false
    /**
     * Assigned in onCreate. onResume, onPause and onDestroy dereference it, so they depend on
     * onCreate having set it.
     */
    private lateinit var mainActivity: MainActivity

    /**
     * The order matters because a key's index becomes TEXT_SIZE: small is 0, medium is 1 and large
     * is 2.
     */
    private val textSizeArray = arrayOf(
        "switch_preference_text_size_small",
        "switch_preference_text_size_medium",
        "switch_preference_text_size_large"
    )

    /**
     * A key's index becomes THEME. On Android 10 and later, system is 0, light is 1 and dark is 2.
     * Below that, light is 0 and dark is 1, which matches the system checkbox being removed in
     * onCreatePreferences.
     */
    private val themeArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        arrayOf(
            "switch_preference_theme_system",
            "switch_preference_theme_light",
            "switch_preference_theme_dark"
        )
    } else {
        arrayOf(
            "switch_preference_theme_light",
            "switch_preference_theme_dark"
        )
    }

    /**
     * Each of these two-key groups acts as a pair: checking one key unchecks the other through
     * toggleCheckboxPreference.
     */
    private val israelPrefArray =  arrayOf (
        "switch_preference_diaspora",
        "switch_preference_israel"
    )

    private val wifiPrefArray = arrayOf(
        "switch_preference_wifi_cell",
        "switch_preference_wifi"
    )

    private val swipePrefArray = arrayOf(
        "switch_preference_lesson_swiping_disabled",
        "switch_preference_lesson_swiping_enabled"
    )

    companion object {

        const val TAG = "SettingsFragment"
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Removes the system-theme checkbox below Android 10, so the screen matches
            // themeArray, which has no system entry there.
            preferenceScreen.removePreferenceRecursively("switch_preference_theme_system")
        }
        updateStorageSummary()

        // The swiping-disabled box is the inverse of the swiping-enabled pref
        findPreference<CheckBoxPreference>("switch_preference_lesson_swiping_disabled")?.isChecked =
            !Defaults.getPref(
                "switch_preference_lesson_swiping_enabled",
                true
            )
        // The wifi-and-cell box is the inverse of the wifi-only pref
        findPreference<CheckBoxPreference>("switch_preference_wifi_cell")?.isChecked =
            !Defaults.getPref("switch_preference_wifi", true)
        // Israel preference technically means DISABLING diaspora
        findPreference<CheckBoxPreference>("switch_preference_diaspora")?.isChecked =
            !Defaults.getPref("switch_preference_israel", false)

        // TEXT_SIZE holds an index into textSizeArray. For example, a stored 1 checks only the
        // medium box.
        findPreference<CheckBoxPreference>("switch_preference_text_size_small")?.isChecked =
            Defaults.getPref("TEXT_SIZE", 0L) == 0L
        findPreference<CheckBoxPreference>("switch_preference_text_size_medium")?.isChecked =
            Defaults.getPref("TEXT_SIZE", 0L) == 1L
        findPreference<CheckBoxPreference>("switch_preference_text_size_large")?.isChecked =
            Defaults.getPref("TEXT_SIZE", 0L) == 2L

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findPreference<CheckBoxPreference>("switch_preference_theme_system")?.isChecked =
                Defaults.getPref("THEME", 0L) == 0L
        }
        // Light and dark are compared with values from orIfUnderAndroid10, because themeArray puts
        // them at different indexes below Android 10.
        findPreference<CheckBoxPreference>("switch_preference_theme_light")?.isChecked =
            Defaults.getPref("THEME", 0L) == 1L.orIfUnderAndroid10(0L)
        findPreference<CheckBoxPreference>("switch_preference_theme_dark")?.isChecked =
            Defaults.getPref("THEME", 0L) == 2L.orIfUnderAndroid10(1L)

        // Deletes each entry returned by listing the app's external files directory, then clears
        // lesson data, then refreshes the storage text. If the listing returns null, nothing is
        // deleted.
        findPreference<Preference>("switch_clear_data")?.setOnPreferenceClickListener {
            // delete media
            val pathname = context?.getExternalFilesDir(null).toString()
            val dir = File(pathname)
            dir.listFiles()?.forEach { file: File ->
                Log.d(TAG, "deleting: " + file.name)
                file.delete()
            }

            // delete data
            Defaults.clearLessonData()
            updateStorageSummary()
            // Returning true marks the click as handled.
            return@setOnPreferenceClickListener true
        }
    }

    /**
     * Writes the media size into the second child of the sixth top-level preference. This depends
     * on the layout of R.xml.settings, and the cast throws if that entry is not a
     * PreferenceCategory.
     */
    fun updateStorageSummary() {
        // Does nothing when the fragment has no activity.
        activity?.applicationContext?.let { context ->
            // find storage size
            val pref = preferenceScreen.getPreference(5)
            with(pref as PreferenceCategory) {
                // update storage used text
                getPreference(1).summary = AppUtil.allMediaFilesSizeString(context)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        if (activity == null) return

        mainActivity = activity as MainActivity
        // Sets the title only on first creation. onResume sets it again on every resume.
        if (savedInstanceState == null) {
            mainActivity.setToolbarTitle("Settings")
        }
        // Applied before super.onCreate, and so before the preference views are created.
        mainActivity.setTheme(R.style.AppTheme)

        super.onCreate(savedInstanceState)

        // Either action only refreshes the storage summary. The receiver is unregistered in
        // onDestroy.
        LocalBroadcastManager.getInstance(mainActivity.applicationContext).let {
            val filter = IntentFilter().apply {
                addAction("remove_old_data_complete")
                addAction("media_downloaded")
            }
            it.registerReceiver(broadcastReceiver, filter)
        }
    }

    override fun onResume() {
        super.onResume()
        Analytics.from(this)?.setScreenName("settings", activity, javaClass.simpleName)
        updateStorageSummary()
        // The listener is active only while the fragment is resumed, and onPause removes it.
        preferenceManager?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
        mainActivity.setToolbarTitle("Settings")
    }

    override fun onPause() {
        preferenceManager?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        // The flag is cleared before the work starts, so a later pause with no new change does not
        // sync again.
        if (isSyncRequiredDueToSettingsChange) {
            isSyncRequiredDueToSettingsChange = false

            // settings changed, so reload data and fetch new days after a short delay
            mainActivity.reloadLessonData()
            // Posts to the current thread's looper and runs the sync 200 ms after the reload
            // starts. The selected date is read only when the task runs.
            Handler(Looper.myLooper()!!).postDelayed(
                {
                    SyncService.getLessonRangeForDate(
                        mainActivity.applicationContext,
                        AppUtil.dateKeyFor(mainActivity.selectedDate),
                        false,
                        "select_setting"
                    )
                },
                200
            )
        }

        super.onPause()
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(mainActivity.applicationContext)
            .unregisterReceiver(broadcastReceiver)
        super.onDestroy()
    }

    // toggle check box preference
    private fun toggleCheckboxPreference(key: String, preferenceArray: Array<String>) {
        // The listener is removed while sibling checkboxes are changed. Otherwise each isChecked
        // write would re-enter onSharedPreferenceChanged.
        preferenceManager?.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)

        val pref = findPreference<CheckBoxPreference>(key)
        // If the edited box is now checked, or cannot be found, every other key in the group is
        // unchecked. If the user unchecked it, it is checked again, so a group is never left
        // empty. For example, checking switch_preference_wifi unchecks
        // switch_preference_wifi_cell, and unchecking switch_preference_wifi turns it back on.
        if (pref == null || pref.isChecked) {
            // is already true, so turn all the others to false
            val prefArray = preferenceArray.filter { it != key }
            prefArray.forEach { prefKey ->
                findPreference<CheckBoxPreference>(prefKey)?.let {
                    it.isChecked = false
                }
            }
        } else {
            // was not checked, so turn it on
            pref.isChecked = true
        }

        preferenceManager?.sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        if (key == null) return
        // At most one branch runs for each key, and keys in no group fall through to analytics
        // only.
        when {
            key == "list_preference_days_ahead" ||
                    key == "list_preference_days_behind" -> isSyncRequiredDueToSettingsChange = true
            wifiPrefArray.contains(key) -> toggleCheckboxPreference(
                key,
                wifiPrefArray
            )
            swipePrefArray.contains(key) -> toggleCheckboxPreference(
                key,
                swipePrefArray
            )
            israelPrefArray.contains(key) -> {
                isSyncRequiredDueToSettingsChange = true
                toggleCheckboxPreference(key, israelPrefArray)
            }
            textSizeArray.contains(key) -> {
                toggleCheckboxPreference(key, textSizeArray)
                // Saves the key's index; for example, switch_preference_text_size_large saves 2.
                Defaults.modifyPref("TEXT_SIZE", textSizeArray.indexOf(key).toLong())
            }
            themeArray.contains(key) -> {
                toggleCheckboxPreference(key, themeArray)
                // Below Android 10 only the light and dark keys exist, so the system case is not
                // handled there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (key == "switch_preference_theme_light") {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    } else if (key == "switch_preference_theme_dark") {
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                } else {
                    when (key) {
                        "switch_preference_theme_system" ->
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                        "switch_preference_theme_light" ->
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                        "switch_preference_theme_dark" ->
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        else -> {
                            // do nothing
                        }
                    }
                }
                // The saved index depends on the API level. For example, dark is stored as 2 on
                // Android 10 and later and as 1 below it.
                Defaults.modifyPref("THEME", themeArray.indexOf(key).toLong())
            }
        }
        // Unchecking a boolean preference is not reported. In a group, the sibling boxes unchecked
        // by toggleCheckboxPreference never reach this point, because the listener was removed
        // while they changed.
        if (Defaults.isPrefBoolean(key) &&
            !Defaults.getPref(key, false)
        ) {
            // we don't want to send false analytics events
            return
        }

        // send analytics for meaningful user interaction
        Analytics.labelForSettingKeys[key]?.let {
            // Booleans report 1, since only true values get this far. Other non-string settings
            // report their stored long. Strings report 1 when set to a non-empty value and 0 when
            // empty.
            val value =
                if (Defaults.isPrefBoolean(key)) {
                    if (Defaults.getPref(key, false)) 1L
                    else 0L
                } else if (!Defaults.isPrefString(key)) {
                    Defaults.getPref(key, 0L)
                } else {
                    if (Defaults.getPref(key, "") == "") 0L
                    else 1L
                }

            // Sends an event only for keys that have a label in Analytics.labelForSettingKeys.
            Analytics.from(this)?.sendEvent("select_setting", it, value)
        }
    }

    /**
     * Does not check the intent's action. Every broadcast matching the filter registered in
     * onCreate refreshes the storage summary.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "received media downloaded, updating storage used")
            updateStorageSummary()
        }
    }
}
