/*
 * Starts the app and checks the main screen: the toolbar's title, and that the drawer menu
 * contains the five expected titles.
 */
package org.fenvotra.dailystudy

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainActivityTest : AppTest() {

    @Test
    fun startShowsToolbarAndDrawerMenu() {
        val activity = startApp().get()
        assertEquals("Daily Study", activity.binding.toolbarTitle.text.toString())
        val menu = activity.binding.navView.menu
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        // Extra menu items still pass; on failure, the message lists every title found.
        assertTrue(titles.toString(), titles.containsAll(listOf("Home", "Sponsor a day of learning", "About", "Settings", "Report an issue")))
    }
}
