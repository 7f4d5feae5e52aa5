package org.fenvotra.dailystudy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.menu.MenuBuilder
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import lessonserver.LessonServer

import org.fenvotra.dailystudy.databinding.HomePageBinding

import org.fenvotra.dailystudy.host.Host
import org.fenvotra.dailystudy.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Runs each test against a fresh stub lesson server, with the host stand-in installed. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: LessonServer

    @Before
    fun startServer() {
        server = LessonServer(clockOffsetMillis())
        server.start()
        System.setProperty("dailystudy.api", server.baseUrl())
        Host.install()
        // Robolectric keeps the external files folder of an earlier test
        RuntimeEnvironment.getApplication().getExternalFilesDir(null)?.listFiles()?.forEach { it.delete() }
    }

    @After
    fun stopServer() {
        Host.uninstall()
        server.stop()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    open fun clockOffsetMillis() = 0L

    fun startApp(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { Host.settle() }

    /** The page at [position] of the shown pager, home or lesson (1 is the selected day). */
    fun page(activity: MainActivity, position: Int = 1): View {
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun homePage(activity: MainActivity, position: Int = 1) = HomePageBinding.bind(page(activity, position))

    /** The fragment the navigation host shows. */
    fun shown(activity: MainActivity): Fragment =
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first()

    /** Taps the drawer item with this title. */
    fun selectInDrawer(activity: MainActivity, title: String) {
        val menu = activity.binding.navView.menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == title }, 0)
        Host.settle()
    }

    /** What pulling the layout down does: its spinner turns on, then its refresh listener runs. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        layout.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(layout)
        (listener as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Every local broadcast with this action from now on. */
    fun broadcasts(action: String): List<Intent> {
        val received = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, IntentFilter(action))
        return received
    }
}
