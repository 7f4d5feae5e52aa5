/*
 * Opens lesson pages from home rows or drawer tracks and checks the toolbar title, date,
 * description and the HTML loaded into the page's WebView. It also covers the language toggle,
 * swiping, pull-to-refresh, link taps, text size and the one-time swipe-setting dialog. The HTML
 * comes from Robolectric's record of the last loadDataWithBaseURL call on the found WebView.
 * openFromHome waits for the co_content_container marker before any test reads the page.
 */
package org.fenvotra.dailystudy

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2

import java.util.Date

import org.fenvotra.dailystudy.databinding.DetailPageBinding
import org.fenvotra.dailystudy.host.Host
import org.fenvotra.dailystudy.ui.MainActivity
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LessonTest : AppTest() {

    private lateinit var activity: MainActivity
    /**
     * Searched on each read in the view tree of the fragment the navigation host shows; null when
     * that tree has no WebView.
     */
    private val webView get() = findWebView(shown(activity).requireView())

    /**
     * Returns the view if it is a WebView, otherwise the first WebView found depth first among its
     * children in index order, or null.
     */
    private fun findWebView(view: android.view.View): WebView? = view as? WebView
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    /**
     * Empty text when there is no WebView or nothing was loaded, so every contains check stays
     * false until text arrives.
     */
    private fun html() = webView?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } ?: ""

    /**
     * Binds the lesson page at pager position 1, the selected day.
     */
    private fun detail() = DetailPageBinding.bind(page(activity))

    /** Opens the home list's row of this subject and waits for its text. */
    private fun openFromHome(row: Int) {
        activity = startApp().get()
        homePage(activity).itemList.getChildAt(row).performClick()
        assertTrue(Host.settle { html().contains("co_content_container") })
    }

    @Test
    fun tappingARowOpensTheLessonWithItsDateDescriptionAndText() {
        openFromHome(2)
        assertEquals("Proverbs", activity.binding.toolbarTitle.text.toString())
        assertEquals(activity.lessonDate(activity.selectedDate), detail().date.text.toString())
        assertTrue(detail().description.text.startsWith("Chapter "))
        val html = html()
        assertTrue(html.contains("<span lang=\"he\">") && html.contains("<span class=\"co_verse\">"))
        assertTrue(html.contains("Stand-in Edition"))
        assertTrue(html.contains("co_body article-body cf lt-primary"))
    }

    @Test
    fun aDrawerTrackOpensItsLessonInTheSubjectsDefaultLanguage() {
        activity = startApp().get()
        selectInDrawer(activity, "Psalms")
        // Psalms has a mixed text, so the centre toggle (both languages) is the default
        assertTrue(Host.settle { html().contains("co_body article-body cf lt-both") })
        assertEquals("Psalms", activity.binding.toolbarTitle.text.toString())
    }

    @Test
    fun theDefaultLanguageNumbersAreTheToggleIds() {
        // The result is a toggle view id as a string: centre when the first argument is true,
        // right for subject 1 otherwise, left for subject 3.
        assertEquals(R.id.toggle_center.toString(), AppUtil.getDefaultLanguageForSubject(true, 1L))
        assertEquals(R.id.toggle_right.toString(), AppUtil.getDefaultLanguageForSubject(false, 1L))
        assertEquals(R.id.toggle_left.toString(), AppUtil.getDefaultLanguageForSubject(false, 3L))
    }

    @Test
    fun theToggleSwitchesTheLanguageAndIsRememberedForTheSubject() {
        openFromHome(0)
        // Torah Portion has no mixed text and defaults to Hebrew
        assertTrue(html().contains("lt-he"))
        // The left toggle changes the class through JavaScript on the loaded page instead of
        // reloading, and stores its id under subject key "1".
        detail().toggleButtonLanguage.findViewById<android.view.View>(R.id.toggle_left)!!.performClick()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("lt-primary"))
        assertEquals(R.id.toggle_left.toString(), Defaults.getLanguagePreference("1", ""))
        // Reopening the same subject must load it with the remembered primary class rather than
        // the Hebrew default.
        activity.onBackPressed()
        Host.settle()
        homePage(activity).itemList.getChildAt(0).performClick()
        assertTrue(Host.settle { html().contains("co_body article-body cf lt-primary") })
    }

    @Test
    fun swipingShowsTheNextDaysText() {
        openFromHome(2)
        val today = html()
        // Position 2 must change both the date line and the loaded HTML.
        activity.findViewById<ViewPager2>(R.id.view_pager)!!.setCurrentItem(2, false)
        val tomorrow = Date(Date().time + Defaults.ONE_DAY_IN_MS)
        assertTrue(Host.settle { detail().date.text == activity.lessonDate(tomorrow) && html() != today && html().contains("co_content_container") })
    }

    @Test
    fun pullToRefreshFetchesTheTextAgainAndShowsTheErrorPageWhenItCannot() {
        openFromHome(2)
        val text = AppUtil.textFileForDate(AppUtil.dateKeyFor(Date()), activity)
        text.delete()
        // With the server up the refresh writes the deleted file again; with it stopped and the
        // file gone, the refresh must show the error page.
        pullToRefresh(detail().swipeRefreshDetail)
        assertTrue(Host.settle { text.exists() })
        server.stop()
        text.delete()
        pullToRefresh(detail().swipeRefreshDetail)
        assertTrue(Host.settle { html().contains("Error Downloading Text") })
    }

    @Test
    fun aTappedLinkOpensOutsideTheAppAndOneNoAppOpensIsIgnored() {
        openFromHome(2)
        val client = shadowOf(webView).webViewClient
        // Calls the client's shouldOverrideUrlLoading directly with a minimal main-frame GET
        // request made with a gesture.
        fun tap(url: String) = client.shouldOverrideUrlLoading(webView!!, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertTrue(tap("https://example.org/note"))
        assertEquals(Uri.parse("https://example.org/note"), shadowOf(activity).nextStartedActivity.data)
        // Robolectric now requires a matching activity for started intents, so the unknown scheme
        // finds none; the client must still return true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(tap("unknown-scheme:note"))
    }

    @Test
    fun theTextSizeSettingSetsThePagesFontSize() {
        // Set before startApp so the first page is built with size 2, which the page's CSS shows
        // as 120%.
        Defaults.modifyPref(Defaults.TEXT_SIZE, 2L)
        openFromHome(2)
        assertTrue(html().contains("--font-size-iphone: 120%;"))
    }

    @Test
    fun theFirstLessonShowsTheSwipeSettingDialogOnceAndItLeadsToSettings() {
        openFromHome(2)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals(R.id.settingsFragment, activity.supportFragmentManager.primaryNavigationFragment!!
            .let { androidx.navigation.fragment.NavHostFragment.findNavController(it).currentDestination!!.id })
        activity.actionNavToTrack("Psalms")
        Host.settle()
        // no second dialog
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertFalse(dialog.isShowing)
    }
}
