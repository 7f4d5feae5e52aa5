/*
 * Drives the navigation drawer of a freshly started MainActivity through the header chevrons, the
 * header calendar, Settings, About and two link items. It checks the selected date, stored
 * preferences, night mode, files and started intents that result. Each test starts the app and
 * keeps the activity in a field that the header and calendar getters read, so those getters only
 * work after startApp. Dates are compared as AppUtil.dateKeyFor keys rather than as Date objects.
 */
package org.fenvotra.dailystudy

import android.content.Intent
import android.view.View
import android.widget.ListView

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.GravityCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

import java.util.Date

import org.fenvotra.dailystudy.databinding.AboutHeaderBinding
import org.fenvotra.dailystudy.databinding.CalendarLayoutBinding
import org.fenvotra.dailystudy.databinding.NavHeaderMainBinding
import org.fenvotra.dailystudy.host.Host
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.ui.MainActivity
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DrawerTest : AppTest() {

    /**
     * Intent extra whose presence marks a link opened in a custom tab rather than by a plain view
     * intent.
     */
    private val CUSTOM_TAB = "android.support.customtabs.extra.SESSION"

    private lateinit var activity: MainActivity
    /**
     * Bound again on each read, so it always holds the current activity's header views; reading it
     * before activity is set throws UninitializedPropertyAccessException.
     */
    private val header get() = NavHeaderMainBinding.bind(activity.binding.navView.getHeaderView(0))
    /**
     * Binds the calendar layout from the first child of the header's calendarView; bind throws if
     * that child lacks any of its six ids.
     */
    private val calendar get() = CalendarLayoutBinding.bind(header.calendarView.getChildAt(0))
    private fun key(date: Date) = AppUtil.dateKeyFor(date)

    /**
     * Starting from today, right moves one day on and left returns. After changeDate jumps to
     * getLatestDate, one more right click must leave the date on that last day.
     */
    @Test
    fun theChevronsMoveTheDateADayAndStopAtTheRangesEnd() {
        activity = startApp().get()
        header.chevronRight.performClick()
        assertEquals(key(Date(Date().time + Defaults.ONE_DAY_IN_MS)), key(activity.selectedDate))
        header.chevronLeft.performClick()
        assertEquals(key(Date()), key(activity.selectedDate))
        activity.changeDate(0, AppUtil.getLatestDate(), sourceForAnalytics = "test")
        header.chevronRight.performClick()
        assertEquals(key(AppUtil.getLatestDate()), key(activity.selectedDate))
    }

    /**
     * Tab 0 titles the month in English and tab 1 in Hebrew, through the true flag of dateFormat.
     * Today is disabled while today is selected and enabled once another date is.
     */
    @Test
    fun theCalendarShowsTheMonthInEnglishAndHebrewAndATapChangesTheDate() {
        activity = startApp().get()
        activity.openCalendar()
        Host.settle()
        assertEquals(View.VISIBLE, header.calendarView.visibility)
        assertEquals(AppUtil.dateFormat(Date(), "MMMM yyyy"), calendar.monthName.text.toString())
        assertFalse(calendar.todayButton.isEnabled)
        calendar.tabs.getTabAt(1)!!.select()
        assertEquals(AppUtil.dateFormat(Date(), "MMMM yyyy", true), calendar.monthName.text.toString())
        calendar.monthChevronRight.performClick()
        // Only checks that the title changed, not which month it now shows.
        assertTrue(calendar.monthName.text != AppUtil.dateFormat(Date(), "MMMM yyyy", true))
        calendar.tabs.getTabAt(0)!!.select()
        // the first cell of the next month's grid
        val cell = calendar.calendarGrid.adapter.getView(10, null, calendar.calendarGrid)
        cell.performClick()
        Host.settle()
        assertEquals(key(Date(cell.tag as Long)), key(activity.selectedDate))
        assertFalse(activity.binding.drawerLayout.isDrawerOpen(GravityCompat.START))
        assertTrue(calendar.todayButton.isEnabled)
        // a month away by chevron, Today shows today's month again
        calendar.monthChevronRight.performClick()
        // Today resets both the selected date and the title, which is English again because tab 0
        // was reselected.
        calendar.todayButton.performClick()
        assertEquals(key(Date()), key(activity.selectedDate))
        assertEquals(AppUtil.dateFormat(Date(), "MMMM yyyy"), calendar.monthName.text.toString())
    }

    /**
     * Each checkbox group is stored as one choice: large text stores 2 under TEXT_SIZE and
     * unchecks small, and the disabled-swiping and wifi-cell boxes turn their enabled keys false.
     * Choosing Israel unchecks diaspora, and leaving Settings must then bring an UPDATE_COMPLETE
     * broadcast.
     */
    @Test
    fun settingsStoreEachGroupAsOneChoiceAndResyncOnLeavingAfterARegionChange() {
        activity = startApp().get()
        selectInDrawer(activity, "Settings")
        val settings = shown(activity) as PreferenceFragmentCompat
        fun box(key: String) = settings.findPreference<CheckBoxPreference>(key)!!
        box(Defaults.switch_preference_text_size_large).performClick()
        assertEquals(2L, Defaults.getPref(Defaults.TEXT_SIZE, 0L))
        assertFalse(box(Defaults.switch_preference_text_size_small).isChecked)
        box(Defaults.switch_preference_lesson_swiping_disabled).performClick()
        assertFalse(Defaults.getPref(Defaults.switch_preference_lesson_swiping_enabled, true))
        box(Defaults.switch_preference_wifi_cell).performClick()
        assertFalse(Defaults.getPref(Defaults.switch_preference_wifi, true))
        settings.findPreference<ListPreference>(Defaults.list_preference_days_ahead)!!.value = "4"
        assertEquals("4", Defaults.getPref(Defaults.list_preference_days_ahead, "6"))
        box(Defaults.switch_preference_israel).performClick()
        assertTrue(Defaults.isIsraelRequested() && !box(Defaults.switch_preference_diaspora).isChecked)
        // Registered before leaving Settings so the resync's broadcast cannot be missed; the list
        // fills as broadcasts arrive.
        val synced = broadcasts(SyncService.UPDATE_COMPLETE)
        activity.onBackPressed()
        assertTrue(Host.settle { synced.isNotEmpty() })
        selectInDrawer(activity, "Settings")
        assertTrue(shown(activity) is PreferenceFragmentCompat)
    }

    /**
     * AppTest's stopServer resets the night mode to follow-system, so this choice does not carry
     * into other tests.
     */
    @Test
    fun theThemeChoiceSetsTheNightMode() {
        activity = startApp().get()
        selectInDrawer(activity, "Settings")
        val settings = shown(activity) as PreferenceFragmentCompat
        settings.findPreference<CheckBoxPreference>(Defaults.switch_preference_theme_dark)!!.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(2L, Defaults.getPref(Defaults.THEME, 0L))
        assertFalse(settings.findPreference<CheckBoxPreference>(Defaults.switch_preference_theme_system)!!.isChecked)
    }

    /**
     * 2,000,000 bytes is about 1.907 MiB, shown to one decimal as 1.9 MB. Clearing removes that
     * file and today's text, empties the stored lessons and brings the summary to 0 MB.
     */
    @Test
    fun clearDataEmptiesTheFilesAndStoredLessonsAndUpdatesTheStorageUsed() {
        activity = startApp().get()
        val media = AppUtil.mediaFile(1L, "mp4", activity).apply { writeBytes(ByteArray(2_000_000)) }
        selectInDrawer(activity, "Settings")
        val settings = shown(activity) as PreferenceFragmentCompat
        assertEquals("1.9 MB", settings.findPreference<androidx.preference.Preference>("storage_used")!!.summary)
        settings.findPreference<androidx.preference.Preference>("switch_clear_data")!!.performClick()
        assertFalse(media.exists() || AppUtil.textFileForDate(key(Date()), activity).exists())
        assertTrue(Defaults.getLessonData(activity).isEmpty())
        assertEquals("0 MB", settings.findPreference<androidx.preference.Preference>("storage_used")!!.summary)
    }

    @Test
    fun aboutShowsTheVersionAndOpensItsFourLinks() {
        activity = startApp().get()
        selectInDrawer(activity, "About")
        val list = shown(activity).requireView() as ListView
        val version = AboutHeaderBinding.bind(list.getChildAt(0)).versionTextview.text.toString()
        assertTrue(version, version.contains("2.2.1") && version.contains("230620017"))
        // (action, address, in a custom tab) of each row's link, read as it opens
        val opened = (1..4).map { row ->
            list.performItemClick(list.getChildAt(row), row, row.toLong())
            shadowOf(activity).nextStartedActivity.let { Triple(it.action, it.data.toString(), it.hasExtra(CUSTOM_TAB)) }
        }
        assertEquals(listOf(Intent.ACTION_VIEW), opened.map { it.first }.distinct())
        assertTrue(opened[0].second.contains("v2.2.1%20(230620017)%20Contact%20Us") && opened[0].third)
        assertTrue(opened[1].second.contains("donate") && opened[1].third)
        assertEquals("https://play.google.com/store/apps/details?id=org.fenvotra.dailystudy", opened[2].second)
        assertFalse(opened[2].third)
        assertTrue(opened[3].second.contains("developer?id=") && opened[3].third)
    }

    /**
     * Sponsor opens a plain view intent, while Report an issue opens a custom tab whose address
     * embeds the encoded version and build.
     */
    @Test
    fun sponsorOpensTheBrowserAndReportAnIssueACustomTabWithTheVersion() {
        activity = startApp().get()
        selectInDrawer(activity, "Sponsor a day of learning")
        val sponsor = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sponsor.action)
        assertTrue(sponsor.data.toString().startsWith("https://www.lessons.example/5330626"))
        selectInDrawer(activity, "Report an issue")
        val report = shadowOf(activity).nextStartedActivity
        assertTrue(report.hasExtra(CUSTOM_TAB))
        assertTrue(report.data.toString().contains("v2.2.1%20(230620017)%20Report%20an%20Issue"))
    }
}
