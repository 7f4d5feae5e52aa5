/*
 * Checks the pager's home page: its rows for the selected day, the sponsor and ad, swiping to the
 * next day, and pull-to-refresh downloading the day's text again. It also checks the error row
 * shown when the lesson server is down, and that tapping it retries. AuthTimeTest starts the stub
 * server with a one-day clock offset and expects the device-time alert.
 */
package org.fenvotra.dailystudy

import android.app.AlertDialog
import android.view.View
import android.widget.TextView

import androidx.viewpager2.widget.ViewPager2

import java.util.Date

import org.fenvotra.dailystudy.databinding.HomePageListItemBinding
import org.fenvotra.dailystudy.host.Host
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class HomeListTest : AppTest() {

    /**
     * Binds each child of the page's item list, in child order, as a list-item row.
     */
    private fun rows(page: org.fenvotra.dailystudy.databinding.HomePageBinding) =
        (0 until page.itemList.childCount).map { HomePageListItemBinding.bind(page.itemList.getChildAt(it)) }

    @Test
    fun homeListShowsTheDaysLessonsInSubjectOrderWithSponsorAndAd() {
        val activity = startApp().get()
        val page = homePage(activity)
        val rows = rows(page)
        assertEquals(listOf("Torah Portion", "Psalms", "Proverbs", "Ethics of the Fathers"), rows.map { it.idText.text.toString() })
        assertEquals("תורה", rows[0].iconTextOverlay.text.toString())
        assertEquals(View.VISIBLE, page.sponsor.visibility)
        assertTrue(page.adText.isShown || page.adImage.isShown)
        // a sponsor without a link: a tap opens nothing
        activity.getSelectedDay()!!.sponsor!!.link = null
        page.sponsor.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun swipingShowsTheNextDay() {
        val activity = startApp().get()
        // Position 2 is the day after the selected day at position 1; false skips the scroll
        // animation.
        activity.findViewById<ViewPager2>(R.id.view_pager).setCurrentItem(2, false)
        val tomorrow = Date(Date().time + Defaults.ONE_DAY_IN_MS)
        // The new day loads after the swipe, so this waits for tomorrow's weekday and all four
        // rows.
        assertTrue(Host.settle { homePage(activity).dayOfWeek.text == activity.englishDayOfWeek(tomorrow) && rows(homePage(activity)).size == 4 })
        assertEquals(AppUtil.dateKeyFor(tomorrow), AppUtil.dateKeyFor(activity.selectedDate))
    }

    @Test
    fun pullToRefreshFetchesTheDayAgain() {
        val activity = startApp().get()
        val text = AppUtil.textFileForDate(AppUtil.dateKeyFor(Date()), activity)
        assertTrue(Host.settle { text.exists() })
        // Deleting the file first shows that the refresh, not the startup download, writes it
        // again.
        text.delete()
        pullToRefresh(homePage(activity).swipeRefreshHome)
        assertTrue(Host.settle { text.exists() })
    }

    @Test
    fun withTheServerDownTheErrorRowAppearsAndATapRetries() {
        // Keeps the port so the server can restart at the address the app already uses.
        val port = server.baseUrl().substringAfterLast(':').toInt()
        server.stop()
        val activity = startApp().get()
        val error = homePage(activity).itemList.getChildAt(0)
        assertEquals("Error downloading lessons.\nTap here to retry", error.findViewById<TextView>(R.id.content).text.toString())
        server.start(port)
        // The wait covers both the stored lesson data and the four rows that replace the error
        // row.
        error.performClick()
        assertTrue(Host.settle { Defaults.getLessonData(activity).containsKey(AppUtil.dateKeyFor(Date())) })
        assertTrue(Host.settle { homePage(activity).itemList.childCount == 4 })
    }
}

class AuthTimeTest : AppTest() {

    override fun clockOffsetMillis() = Defaults.ONE_DAY_IN_MS

    @Test
    fun aWrongDeviceTimeShowsTheTimeAlert() {
        startApp()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Please ensure the time on your device is set correctly", org.robolectric.Shadows.shadowOf(dialog).message.toString())
    }
}
