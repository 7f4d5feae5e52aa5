package org.fenvotra.dailystudy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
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
    }

    @After
    fun stopServer() {
        server.stop()
    }

    open fun clockOffsetMillis() = 0L

    fun startApp(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { Host.settle() }

    /** The home page at [position] of the pager (1 is the selected day). */
    fun homePage(activity: MainActivity, position: Int = 1): HomePageBinding {
        val pager = activity.findViewById<ViewPager2>(R.id.view_pager)
        val holder = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(position)!!
        return HomePageBinding.bind(holder.itemView)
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
