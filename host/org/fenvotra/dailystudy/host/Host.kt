package org.fenvotra.dailystudy.host

import android.app.job.JobInfo
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper

import androidx.core.app.JobIntentService

import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.fenvotra.dailystudy.services.PlayerService
import org.fenvotra.dailystudy.services.SyncService

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Host stand-in shared by the start and the tests: the part of Android's work that Robolectric
 * leaves undone, and nothing of the app's own. It creates the app's real services, hands
 * PlayerService's binder to bindService and delivers started intents to it, runs JobIntentService
 * work off the main thread (see HostJobScheduler), puts the device on Wi-Fi, and lets the main
 * looper's clock move with real time while background work settles. WebView page callbacks are HostWebView's part.
 */
object Host {

    private var jobWork = Executors.newSingleThreadExecutor()
    private var runningJobs = AtomicInteger()
    /** The SyncServices created since [install]; the last is the running one. */
    private val syncServices = mutableListOf<SyncService>()
    private var installed = false
    var playerService: PlayerService? = null
        private set

    /** Call before the activity starts, so its bindService finds PlayerService. */
    fun install() {
        val app = RuntimeEnvironment.getApplication()
        installed = true
        syncServices.clear()
        jobWork = Executors.newSingleThreadExecutor()
        runningJobs = AtomicInteger()
        val player = Robolectric.buildService(PlayerService::class.java).create().get()
        playerService = player
        val component = ComponentName(app, PlayerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(component, player.onBind(Intent().setComponent(component)))
        // the device is on Wi-Fi
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) })
    }

    /**
     * The process ends: the threads of the services created since [install] stop, and are waited
     * for, so that none runs on into the next test.
     */
    fun uninstall() {
        installed = false
        val pools = listOf(jobWork) + syncServices.map { it.executorService }
        pools.forEach { it.shutdownNow() }
        pools.forEach { it.awaitTermination(10, TimeUnit.SECONDS) }
        playerService?.onDestroy()
        playerService = null
    }

    /**
     * JobScheduler's part: the service is created on the main thread when no work of it is
     * running, as the system starts a stopped service, and its work items run one at a time on a
     * worker thread.
     */
    fun enqueueWork(job: JobInfo, work: Intent) {
        if (!installed || job.service.className != SyncService::class.java.name) return
        val jobs = runningJobs
        val worker = jobWork
        val newService = jobs.getAndIncrement() == 0
        Handler(Looper.getMainLooper()).post {
            if (newService || syncServices.isEmpty()) {
                syncServices.add(Robolectric.buildService(SyncService::class.java).create().get())
            }
            val service = syncServices.last()
            worker.execute {
                try {
                    onHandleWork.invoke(service, work)
                } finally {
                    jobs.decrementAndGet()
                }
            }
        }
    }

    /**
     * Runs the main looper, moving its clock with real time, and delivers started service
     * intents, until [done] holds (true) or nothing has happened for [quietMillis] (false when
     * [done] was given), or [timeoutMillis] passed.
     */
    fun settle(timeoutMillis: Long = 30_000, quietMillis: Long = 1_500, done: (() -> Boolean)? = null): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        val app = RuntimeEnvironment.getApplication()
        val end = System.nanoTime() + timeoutMillis * 1_000_000
        var lastBusy = System.nanoTime()
        while (System.nanoTime() < end) {
            var busy = runningJobs.get() > 0 || !looper.isIdle
            looper.idleFor(Duration.ofMillis(20))
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                busy = true
                if (intent.component?.className == PlayerService::class.java.name) {
                    playerService?.onStartCommand(intent, 0, 1)
                }
            }
            if (done?.invoke() == true) return true
            if (busy) lastBusy = System.nanoTime()
            else if (done == null && System.nanoTime() - lastBusy > quietMillis * 1_000_000) return true
            Thread.sleep(20)
        }
        return done == null
    }

    private val onHandleWork = JobIntentService::class.java
        .getDeclaredMethod("onHandleWork", Intent::class.java)
        .apply { isAccessible = true }
}
