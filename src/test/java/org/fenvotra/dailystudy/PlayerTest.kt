/*
 * Drives the lesson screen's audio player under Robolectric and checks playback, server logging,
 * the notification, seeking, speed, speaker choice, stored positions, downloads and subscriptions.
 * Each test first calls openLesson. It sets the controller, activity and player fields that the
 * later steps read, so play and the exo getter cannot work before it. The exo, media and mediaId
 * getters look up the service's current player and media on every read, so they follow a change of
 * track. Steps that wait for background work pass a condition to Host.settle and assert what it
 * returns.
 */
package org.fenvotra.dailystudy

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Message
import android.widget.PopupMenu

import android.app.AlertDialog

import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player

import java.util.Date

import org.fenvotra.dailystudy.databinding.PageFragmentBinding
import org.fenvotra.dailystudy.host.Host
import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.ui.MainActivity
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.fenvotra.dailystudy.util.MediaPosition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

class PlayerTest : AppTest() {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var player: PageFragmentBinding
    /**
     * Read anew on each use, so after a track change it gives the activity's current player; the
     * !! fails if there is none.
     */
    private val exo get() = activity.getPlayer()!!
    private val media get() = Host.playerService!!.media!!
    /**
     * The first media reference id of the playing media, which is the key MediaPosition stores
     * positions under.
     */
    private val mediaId get() = media.mediaReferences!!.values.first()

    /** Opens the Torah Portion lesson (two speakers) and waits for its player. */
    private fun openLesson() {
        controller = startApp()
        activity = controller.get()
        homePage(activity).itemList.getChildAt(0).performClick()
        Host.settle()
        // Binding the fragment's existing view lets the tests reach its buttons and seekbar
        // directly.
        player = PageFragmentBinding.bind(shown(activity).requireView())
    }

    private fun play() {
        player.playPauseButton.performClick()
        // Ready alone is not enough: the player must also report that it is playing, not merely
        // holding buffered data.
        assertTrue(Host.settle { exo.playbackState == Player.STATE_READY && exo.isPlaying })
    }

    /** The position ticks waiting on the main looper. */
    private fun positionTicks(): Int = Looper.getMainLooper().queue.let { queue ->
        synchronized(queue) {
            // Walks the queue's private linked list of messages (mMessages, then each message's
            // next) while holding the queue's own lock, so the list cannot change during the walk.
            // It counts the messages whose callback class name contains startPositionTimer.
            generateSequence(ReflectionHelpers.getField<Message?>(queue, "mMessages")) { ReflectionHelpers.getField(it, "next") }
                .count { it.callback?.javaClass?.name?.contains("startPositionTimer") == true }
        }
    }

    @Test
    fun playStreamsTheSelectedTrackLogsItAndPostsTheNotification() {
        openLesson()
        play()
        assertEquals("Rabbi Avner Tal", media.author)
        // A 64 s track gives a seekbar of 64_000 ms and an end label of 1:04, that is one minute
        // and four seconds.
        assertEquals(64_000, player.seekbar.max)
        assertEquals("1:04", player.end.text.toString())
        // The play log reaches the server in the background, so the test waits for it before
        // reading its logId.
        assertTrue(Host.settle { server.mediaLogs().any { it.what == "play" } })
        val play = server.mediaLogs().first { it.what == "play" }
        assertEquals(media.audioArticleId, play.articleId)
        // a pause is logged only once the play's returned id has arrived
        assertTrue(Host.settle { Host.playerService!!.currentLogPK == play.logId })
        // A second tap on the same button pauses.
        player.playPauseButton.performClick()
        assertTrue(Host.settle { server.mediaLogs().any { it.what == "pause" } })
        // The pause names the play's log through logPk, so both entries refer to one listening.
        assertEquals(play.logId, server.mediaLogs().first { it.what == "pause" }.logPk)
        val notifications = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications
        // The shadow keeps every posted notification; the media one carries the track title as
        // android.title.
        assertTrue(notifications.any { it.extras.getString("android.title") == media.title })
    }

    @Test
    fun pausingAndPlayingAgainLeavesOnePositionTick() {
        openLesson()
        play()
        // Playing again after a pause must not add a second position timer: exactly one tick
        // message may be waiting afterwards.
        player.playPauseButton.performClick()
        play()
        assertEquals(1, positionTicks())
    }

    @Test
    fun destroyingTheServiceReleasesThePlayer() {
        openLesson()
        play()
        // ExoPlayer's release ends its playback thread, so the thread dying shows the release
        // happened; the thread is taken before onDestroy so it can still be watched afterwards.
        val playback = exo.playbackLooper.thread
        Host.playerService!!.onDestroy()
        assertTrue(Host.settle(timeoutMillis = 5_000) { !playback.isAlive })
    }

    @Test
    fun aStoppedScreenNoLongerHearsThePlayer() {
        openLesson()
        play()
        // Captured now, because the exo getter goes through the activity, which the lines below
        // destroy.
        val exo = exo
        // as on Android, unbinding reports no disconnect
        shadowOf(activity.application).setUnbindServiceCallsOnServiceDisconnected(false)
        controller.pause().stop().destroy()
        // Jumps to 500 ms before the end, so the state soon reaches ENDED; the torn-down screen
        // must show no toast for it.
        exo.seekTo(exo.duration - 500)
        assertTrue(Host.settle { exo.playbackState == Player.STATE_ENDED })
        assertEquals(null, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun seekJumpsAndTheSpeedPopupChangeThePlayer() {
        openLesson()
        play()
        // a drag longer than the timer's tick: once released, the bar follows the play again
        val seekbar = shadowOf(player.seekbar).onSeekBarChangeListener
        seekbar.onStartTrackingTouch(player.seekbar)
        // The player jumps to 30 s at once, while the drag is still held.
        seekbar.onProgressChanged(player.seekbar, 30_000, true)
        assertTrue(exo.currentPosition >= 30_000)
        // Not asserted: this only lets playback run past 31.5 s before the finger is lifted.
        Host.settle { exo.currentPosition >= 31_500 }
        seekbar.onStopTrackingTouch(player.seekbar)
        assertTrue(Host.settle { player.seekbar.progress >= 31_500 })
        player.jumpright.performClick()
        // Starting from at least 31.5 s, the right jump reaches 40 s or more, and the left jump
        // returns below 40 s but not below 30 s.
        assertTrue(exo.currentPosition >= 40_000)
        player.jumpleft.performClick()
        assertTrue(exo.currentPosition in 30_000 until 40_000)
        player.speed.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // Menu item 4 of the speed popup is the one that must set 1.5x.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(4))
        assertEquals(1.5f, exo.playbackParameters.speed)
    }

    @Test
    fun theTrackSelectorListsTheSpeakersAndThePickIsPlayedAndRemembered() {
        openLesson()
        player.trackSelectorButton.performClick()
        Host.settle()
        // The selector has one row per speaker of the lesson, two here.
        assertEquals(2, player.authorSelectorListView.adapter!!.itemCount)
        // Row 1 is the second speaker. Picking it switches the service's media and plays it, and
        // the name is saved under a key that ends in the track name.
        player.authorSelectorListView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertTrue(Host.settle { Host.playerService!!.media?.author == "Dr. Miriam Kessel" && exo.isPlaying })
        assertEquals("Dr. Miriam Kessel", Defaults.getPref("SELECTED_SPEAKER_Torah Portion", ""))
    }

    @Test
    fun thePositionIsStoredWhilePlayingAndRestoredOnTheNextStart() {
        openLesson()
        play()
        // 21 s lies inside the range that may be stored, 20 s up to 64 − 30 = 34 s, so the next
        // store keeps it.
        shadowOf(player.seekbar).onSeekBarChangeListener.onProgressChanged(player.seekbar, 21_000, true)
        // every five seconds of playing, a position between 20 s from the start and 30 s before
        // the end (of 64 s) is stored
        assertTrue(Host.settle { MediaPosition.get(mediaId)!! >= 21 })
        // Positions are stored in whole seconds, hence the stored × 1000 compared with
        // milliseconds below.
        val stored = MediaPosition.get(mediaId)!!
        // A playPauseAction of 1 sent straight to the service; the player must then be ready at or
        // after the stored second.
        Host.playerService!!.onStartCommand(Intent().putExtra("playPauseAction", 1), 0, 2)
        assertTrue(Host.settle { exo.playbackState == Player.STATE_READY })
        assertTrue(exo.currentPosition >= stored * 1000)
    }

    @Test
    fun theDownloadButtonFetchesTheFileWithProgressAndASecondTapDeletesIt() {
        openLesson()
        // Download progress broadcasts are collected from here on.
        val progress = broadcasts(SyncService.MEDIA_DOWNLOAD_PROGRESS)
        player.downloadbutton.performClick()
        val track = Host.settle { progress.isNotEmpty() }
        // The local file for the first media of the Torah Portion track, named by its first media
        // reference id with the mp4 extension.
        val file = AppUtil.mediaFile(activity.getSelectedDay()!!.tracks!!["Torah Portion"]!!.media!![0].mediaReferences!!.values.first(), "mp4", activity)
        // The button's icon turns to the check mark once the download is done.
        assertTrue(track && Host.settle { shadowOf(player.downloadbutton.drawable).createdFromResId == R.drawable.ic_check_circle })
        assertTrue(file.exists())
        // the downloaded file plays without the server
        server.stop()
        play()
        // Paused first; the second download tap then asks before deleting, and the dialog's
        // positive button confirms it.
        player.playPauseButton.performClick()
        player.downloadbutton.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertFalse(file.exists())
    }

    @Test
    fun aDownloadAndASpeedChangeFinishWhileSettingsHidesTheLesson() {
        openLesson()
        play()
        val progress = broadcasts(SyncService.MEDIA_DOWNLOAD_PROGRESS)
        player.downloadbutton.performClick()
        // the first lesson's dialog opens Settings over it
        val lesson = shown(activity)
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The lesson fragment has no view while Settings covers it, yet the download and the speed
        // change must still finish.
        assertTrue(Host.settle { lesson.view == null })
        // Set directly on the player while no lesson screen is shown; the value 1.5 must still end
        // up saved under SPEED_.
        exo.playbackParameters = PlaybackParameters(1.5f)
        // A percent of 100 marks the finished download.
        assertTrue(Host.settle { progress.any { it.getLongExtra("percent", 0L) == 100L } })
        assertEquals("1.5", Defaults.getPref("SPEED_", "1.0"))
    }

    @Test
    fun aSubscribedSeriesIsDownloadedByTheNextSync() {
        openLesson()
        player.subscribeButtonButton.performClick()
        // The subscription is kept per subject number, 1 here, and per speaker name.
        assertTrue(Defaults.isSubscribed(1L, "Rabbi Avner Tal"))
        val day = activity.getSelectedDay()!!
        val subscribed = AppUtil.mediaFile(day.tracks!!["Torah Portion"]!!.media!!.first { it.author == "Rabbi Avner Tal" }.mediaReferences!!.values.first(), "mp4", activity)
        // The file comes only from a background sync, hence the long 40 s timeout.
        assertTrue(Host.settle(timeoutMillis = 40_000) { subscribed.exists() })
        val other = day.tracks!!["Torah Portion"]!!.media!!.first { it.author != "Rabbi Avner Tal" }
        // The other speaker's file for the same day must not be downloaded.
        assertFalse(AppUtil.mediaFile(other.mediaReferences!!.values.first(), "mp4", activity).exists())
        // The selected day is still today.
        assertEquals(AppUtil.dateKeyFor(Date()), AppUtil.dateKeyFor(activity.selectedDate))
    }
}
