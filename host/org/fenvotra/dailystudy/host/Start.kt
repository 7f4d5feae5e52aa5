/*
 * Runs the app's main screen once, off any device, and reports what it shows. start brings up a
 * stub lesson server and points the API at it, installs Host, builds MainActivity and waits for
 * the app to go quiet. It then prints the toolbar, drawer and home list and draws the window into
 * a PNG. main runs it through JUnit as a program.
 */
package org.fenvotra.dailystudy.host

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FileOutputStream

import kotlin.system.exitProcess

import lessonserver.LessonServer

import org.fenvotra.dailystudy.databinding.NavHeaderMainBinding
import org.fenvotra.dailystudy.ui.MainActivity

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the stub lesson server, launches MainActivity under Robolectric (the host) with
 * the host stand-in, prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
class Start {

    @Test
    fun start() {
        val server = LessonServer()
        server.start()
        // This is set before the activity is built, so every request from then on is rewritten by
        // ApiHost to the stub's scheme, host and port.
        System.setProperty("dailystudy.api", server.baseUrl())
        println("Lesson server (stub): ${server.baseUrl()}")
        try {
            // This must come before buildActivity, because the activity's bindService needs
            // PlayerService's binder to be registered already.
            Host.install()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // With its defaults this returns once nothing has run for 1.5 seconds, or after 30
            // seconds, and its result is not checked.
            Host.settle()
            val header = NavHeaderMainBinding.bind(activity.binding.navView.getHeaderView(0))
            println("Toolbar title: ${activity.binding.toolbarTitle.text}")
            println("Drawer header: ${header.dayOfWeek.text} ${header.dayOfMonth.text}")
            val menu = activity.binding.navView.menu
            println("Drawer menu: " + (0 until menu.size()).map { menu.getItem(it).title }.filter { !it.isNullOrEmpty() }.joinToString(" | "))
            println("Home list:")
            // This skips the RecyclerView that ViewPager2 keeps inside itself and any list with a
            // FragmentStateAdapter, so the first other shown list, found depth-first, is the one
            // printed.
            val list = findAll(activity.window.decorView, RecyclerView::class.java)
                .firstOrNull { it.isShown && it.adapter !is androidx.viewpager2.adapter.FragmentStateAdapter && it.parent !is androidx.viewpager2.widget.ViewPager2 }
            // Only the rows laid out as children are printed, not every adapter item, and when no
            // list is found nothing is printed.
            list?.let { rv -> (0 until rv.childCount).forEach { println("  - " + texts(rv.getChildAt(it)).joinToString(" | ")) } }
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val png = File("target/main-screen.png")
            FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${png.absolutePath}")
        } finally {
            server.stop()
        }
    }

    /**
     * The search is depth-first and takes the view itself before its children, so results come in
     * layout tree order.
     */
    private fun <T : View> findAll(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)) else emptyList()) +
            ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { findAll(g.getChildAt(it), type) } } ?: emptyList())

    private fun texts(view: View): List<String> =
        findAll(view, TextView::class.java).filter { it.isShown && it.text.isNotBlank() }.map { it.text.toString() }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // exitProcess ends the JVM with 1 on any failure, even while other threads are still
            // running.
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
