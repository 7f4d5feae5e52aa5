package org.fenvotra.dailystudy

import lessonserver.LessonServer

import org.fenvotra.dailystudy.host.Host
import org.fenvotra.dailystudy.ui.MainActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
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
}
