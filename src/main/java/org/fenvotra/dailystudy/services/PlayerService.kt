/*
 * Plays one audio or video item at a time in a foreground service built around a single ExoPlayer,
 * using a local file when one exists for the item's media id and an authorized HTTP stream
 * otherwise. Callers start it through preparePlayerService with a serialized Media and article id,
 * and onStartCommand then either switches to that item or acts on a play, pause or stop code.
 * Every switch goes through startNewVideo, which tears down the previous session and notification
 * before building new ones and a new media source. A player listener drives a five-second position
 * timer that saves resume points and sends play, pause, finished and error events to the server,
 * reusing the log id the server returns for the item's later events.
 */
package org.fenvotra.dailystudy.services

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.media.session.MediaButtonReceiver

import com.google.android.exoplayer2.BasePlayer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util

import java.io.Serializable
import java.util.Timer

import okhttp3.ResponseBody

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.ApiHost
import org.fenvotra.dailystudy.api.AuthorizationHeader
import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.model.Media
import org.fenvotra.dailystudy.api.requests.LogMediaRequest
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.ui.MainActivity
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.fenvotra.dailystudy.util.MediaPosition

import retrofit2.Call
import retrofit2.Response

/**
 * Bound clients reach the live player and current Media through PlayerServiceBinder. Because
 * onUnbind returns true, later binds arrive through onRebind.
 */
class PlayerService : Service() {
    /**
     * Created once in onCreate and released only in onDestroy. playerCleanup only pauses it and
     * detaches the listener, so the same instance serves every item.
     */
    private var player: ExoPlayer? = null
    /**
     * Kept as a field so onCreate can derive new parameters from the selector's current ones
     * before handing it to the player.
     */
    private var trackSelector: DefaultTrackSelector? = null

    /**
     * Recreated by each startNewVideo and released by playerCleanup. Its token is handed to the
     * notification so media controls route to this item.
     */
    private var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * Set to null by playerCleanup, so addNotificationManager builds a fresh manager, channel
     * setup and listener for each item.
     */
    private var playerNotificationManager: PlayerNotificationManager? = null

    /**
     * The timer Runnable checks this on every tick. Clearing it ends the loop at the next tick
     * instead of removing the posted callback.
     */
    var positionTimerEnabled: Boolean = false
    /**
     * Last whole second seen by updatePosition. Resetting it to 0 makes the next tick treat any
     * position as new.
     */
    var lastPosition: Long = 0
    private val PLAYBACK_UPDATE_TIME = 5  // time in seconds between position updates
    private val POSITION_MINIMUM_TIME = 20  // minimum position in seconds before it is stored
    private val POSITION_MAXIMUM_TIME = 30 // position is removed when fewer seconds than this remain
    var positionTimer: Timer? = null

    /**
     * The lowercase string in what, not the enum name, is what toString yields and what log sends
     * as the event name.
     */
    enum class LogEvent(val what: String) {
        Play("play"), Pause("pause"), Stop("stop"), Finished("finished"), Error("error");

        fun equalsName(otherName: String) = what == otherName
        override fun toString() = what
    }
    /**
     * 0 means no server entry yet: Pause events are skipped while it is 0, and only the first
     * successful Play response sets it.
     */
    var currentLogPK: Long = 0  //  log entry id returned by the server

    var media:Media? = null
    /**
     * Taken from the start intent when a new article arrives. In this class it is only stored and
     * exposed through the accessors.
     */
    private var overrideAutoPlayForArticleId: Int = 0

    private val PLAY_PAUSE_ACTION = "playPauseAction"

    /**
     * Set before the player is prepared and cleared on the first ready-and-playing state change.
     */
    private var isStartingPlayer = false

    /**
     * Bound to the main looper, so timer ticks read the player on the same thread as the listener
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns 0 when there is no media or no audioArticleId. onStartCommand relies on this to tell
     * whether a requested article is already loaded.
     */
    fun getArticleId():Long
    {
        return if (media != null && media!!.audioArticleId != null) media!!.audioArticleId!! else 0 // Long type, not Int
    }

    /**
     * Sorts mediaReferences by key and takes the value of the smallest key. Missing media, a
     * missing map or an empty map all give 0L, the id used for the file path, the stream URL and
     * the saved position.
     */
    private fun getMediaId():Long
    {
        return if (media != null && media!!.mediaReferences != null) media!!.mediaReferences!!.toSortedMap().entries.firstOrNull()?.value ?: 0L else 0L // Long type, not Int
    }

    /**
     * Falls back from streamingUrl to audioStreamingUrl to videoStreamingUrl, then to an empty
     * string. In this class the result appears only in a log message.
     */
    private fun getStreamingUrl():String
    {
        return (
                if (media != null && media!!.streamingUrl != null) media!!.streamingUrl
                else if (media != null && media!!.audioStreamingUrl != null) media!!.audioStreamingUrl
                else if (media != null && media!!.videoStreamingUrl != null) media!!.videoStreamingUrl
                else "") as String
    }

    /**
     * Shared preferences are initialized first because onStartCommand reads a preference. The
     * player is given media audio attributes with audio-focus handling on, so it yields to other
     * apps, and it pauses when the audio output becomes noisy, as when headphones are unplugged.
     */
    override fun onCreate() {
        Log.d(TAG, "onCreate")
        Defaults.initSharedPreferences(this)

        trackSelector = DefaultTrackSelector(this)
        trackSelector!!.setParameters(trackSelector!!.buildUponParameters()
            .setMaxVideoSizeSd()) // limit video to SD

        player = ExoPlayer.Builder(this)
            .setTrackSelector(trackSelector!!)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .build()

        setTheme(R.style.AppTheme)

        super.onCreate()
    }

    /**
     * Cleanup runs before release so the listener is removed and the notification and session are
     * detached from a player that is still valid.
     */
    override fun onDestroy() {
        Log.d(TAG, "onDestroy")

        playerCleanup()
        player?.release()

        super.onDestroy()
    }

    fun getOverrideAutoPlayForArticleId(): Int {
        return overrideAutoPlayForArticleId
    }

    fun setOverrideAutoPlayForArticleId(overrideAutoPlayForArticleId: Int) {
        this.overrideAutoPlayForArticleId = overrideAutoPlayForArticleId
    }

    /**
     * True only around the playerCleanup inside startNewVideo. The notification cancellation that
     * cleanup triggers is then not counted as the user dismissing playback.
     */
    var isCleaningPlayer     = false
    /**
     * Set by onNotificationCancelled outside that window. Binder clients read it, and
     * resetHasBeenCancelled clears it.
     */
    var hasBeenCancelledFromNotification = false

    companion object
    {
        var TAG: String = PlayerService::class.java.simpleName

        // Passes the Media and article id as serializable extras and starts the service in the
        // foreground. Android then expects startForeground soon, which happens once the player
        // notification is posted.
        fun preparePlayerService(context: Context, media: Media?, articleId: Long?)
        {
            Log.d(TAG, "preparePlayerService "+articleId)
            val serviceIntent = Intent(context, PlayerService::class.java)
            serviceIntent.putExtra("media", media as Serializable?)
            serviceIntent.putExtra("article_id", articleId as Serializable?)

            startServiceWithIntent(context, serviceIntent)
        }

        private fun startServiceWithIntent(context: Context, intent: Intent)
        {
            ContextCompat.startForegroundService(context, intent)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand")

        // A null intent arrives when the system restarts the service, and there is nothing to act
        // on.
        if (intent == null)
            return super.onStartCommand(intent, flags, startId)

        // Media button presses go to the current session only; no item switch or action code is
        // read from these intents.
        if (Intent.ACTION_MEDIA_BUTTON == intent.action) {
            MediaButtonReceiver.handleIntent(mediaSession, intent)
            return super.onStartCommand(intent, flags, startId)
        }

        val articleId = intent.getLongExtra("article_id", 0)

        // Switches only when a positive article id differs from the loaded one, or when nothing is
        // loaded. A repeat request for the same article falls through to the action codes below.
        if (articleId > 0 && (media == null || getArticleId() != articleId))
        {
            overrideAutoPlayForArticleId = intent.getIntExtra("overrideAutoPlayForArticleId", 0)

            if (intent.extras != null)
                media = intent.extras!!.getSerializable("media") as Media?
            if (media!= null) {
                startNewVideo()
                return START_NOT_STICKY
            }
        }

        // Code 1 restarts the current media from its saved position. Code 0 pauses it and, unless
        // CONTINUE_PLAYING_IN_BACKGROUND is true, also cleans up. Code 2 always cleans up. A
        // missing code (-1) does nothing.
        when (intent.getIntExtra(PLAY_PAUSE_ACTION, -1))
        {
            1 -> {
                startNewVideo()
            }
            0 -> {
                if (player != null && player!!.playWhenReady) player!!.playWhenReady = false
                if (!Defaults.getPref("CONTINUE_PLAYING_IN_BACKGROUND", false))
                    playerCleanup()
            }
            2 -> {
                playerCleanup()
            }
        }

        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Each getter reads the service's fields on every access, so clients see the current player,
     * media and cancel flag rather than a snapshot.
     */
    inner class PlayerServiceBinder: Binder()
    {
        val exoPlayerInstance: ExoPlayer?
            get() = player

        val hasBeenCancelled: Boolean
            get() = hasBeenCancelledFromNotification

        /**
         * Also drops media, so the next start intent with any positive article id is treated as a
         * new item.
         */
        fun resetHasBeenCancelled()
        {
            hasBeenCancelledFromNotification = false
            this@PlayerService.media = null
            playerCleanup()
        }

        val media: Media?
            get() = this@PlayerService.media
    }

    override fun onBind(intent: Intent?): IBinder {
        Log.d(TAG, "onBind")
        return PlayerServiceBinder()
    }

    override fun onRebind(intent: Intent?) {
        Log.d(TAG, "onRebind")
        super.onRebind(intent)
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    override fun onUnbind(intent: Intent?): Boolean {

        Log.d(TAG, "onUnbind")
        return true
    }

    fun getActivePlayer(): BasePlayer? {

        return player as BasePlayer?
    }

    /**
     * The values of the last successfully sent event joined into one string. log skips a request
     * whose values match it exactly.
     */
    var lastLogInfo: String = ""

    /**
     * The flag is set around cleanup, and the session and queue navigator must exist before
     * prepareExoplayer, which attaches the player and the session token to them.
     */
    fun startNewVideo()
    {
        Log.d(TAG, "startNewVideo")

        isCleaningPlayer = true // keeps the cancelled notification from counting as a user cancel
        playerCleanup()
        isCleaningPlayer = false

        mediaSession = MediaSessionCompat(this, "DailyStudy")
        mediaSession!!.isActive = true // must be activated for media session to be enabled
        mediaSessionConnector = MediaSessionConnector(mediaSession!!)
        // The description is built each time the connector asks, so it reflects whatever media is
        // current, with fixed fallbacks when title or author is missing.
        mediaSessionConnector!!.setQueueNavigator(object : TimelineQueueNavigator(mediaSession!!) {
            override fun getMediaDescription(
                player: Player,
                windowIndex: Int
            ): MediaDescriptionCompat {
                val builder = MediaDescriptionCompat.Builder()
                builder.setTitle(media?.title ?: "DailyStudy Media")
                builder.setSubtitle(media?.author ?: "Study Center")
                builder.setDescription("Study Center DailyStudy")

                return builder.build()
            }
        })

        prepareExoplayer()
    }

    /**
     * A local file for the media id wins over streaming. The notification manager is attached
     * before playback starts so the foreground notification can be posted. The listener is added
     * after prepare, and because playerCleanup removes it first it is never registered twice.
     */
    fun prepareExoplayer()
    {
        //  stored playback position in seconds
        val startPos = MediaPosition.get(getMediaId()) ?: 0L

        Log.d(TAG, "startNewVideo prepare: " + media?.title + ", id:" + getMediaId() + ", pos:" + startPos)

        val mediaSource: MediaSource
        if (!AppUtil.mediaFile(getMediaId(), context = applicationContext).exists()) {
            mediaSource = buildMediaSource(getMediaId())
            com.google.android.exoplayer2.util.Log.d(TAG, "file doesn't exists, prepare streaming url: " + getStreamingUrl())
        } else {
            mediaSource = buildMediaSourceFromFile(getMediaId(), applicationContext)
            com.google.android.exoplayer2.util.Log.d(TAG, "file does exists, preparing file url for media id: " + getMediaId())
        }

        isStartingPlayer = true

        addNotificationManager()

        player!!.setMediaSource(mediaSource)
        player!!.prepare()
        player!!.playWhenReady = true // setPlayWhenReady=true starts playing so we don't need to call player.play
        player!!.addListener(playerEventListener)

        mediaSessionConnector!!.setPlayer(player)

        // The stored position is in seconds and seekTo takes milliseconds, so a saved 95 seeks to
        // 95000.
        player!!.seekTo(startPos * 1000)
    }

    /**
     * The URL is rewritten by ApiHost first, and the Authorization header is signed for that exact
     * rewritten URL. The factory sends it on every request it makes for this source.
     */
    private fun buildMediaSource(mediaId: Long): MediaSource
    {
        val mediaDataSourceFactory = DefaultHttpDataSource.Factory()

        val url = ApiHost.rewrite("https://api.studycenter.example/api/utils/file?id=${mediaId}")
        val authorization =  AuthorizationHeader.getSignatureAuthorizationHeader(url)
        mediaDataSourceFactory.setDefaultRequestProperties(mapOf("Authorization" to authorization))

        val userAgent = Util.getUserAgent(applicationContext, "org.fenvotra.android.DailyStudy")
        mediaDataSourceFactory.setUserAgent(userAgent)

        return ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)))
    }
    /**
     * Reads the same path that prepareExoplayer checked for existence, so both use
     * AppUtil.mediaFile for the media id.
     */
    private fun buildMediaSourceFromFile(mediaId: Long, context: Context): MediaSource
    {
        val mediaDataSourceFactory = FileDataSource.Factory()

        return ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.fromFile(AppUtil.mediaFile(mediaId, context = context))))
    }

    /**
     * The builder block runs only when no manager exists, that is, once per item after cleanup.
     * The stop action, player and session token are set on every call.
     */
    fun addNotificationManager()
    {
        Log.d(TAG, "addNotificationManager")

        val context: Context = this

        if (playerNotificationManager == null)
        {
            val channelId = "org.fenvotra.android.DailyStudy.playernotificationchannel"

            NotificationUtil.createNotificationChannel(context, channelId, R.string.notification_channel_name_background, R.string.notification_channel_description_background, NotificationUtil.IMPORTANCE_LOW)

            val builder = PlayerNotificationManager.Builder(context, 1415, channelId)

            builder.setMediaDescriptionAdapter(object : PlayerNotificationManager.MediaDescriptionAdapter {
                override fun getCurrentContentTitle(player: Player): String {
                    return media?.title ?: "DailyStudy Media"
                }

                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    val notificationIntent = Intent(applicationContext, MainActivity::class.java)
                    notificationIntent.action = Intent.ACTION_MAIN
                    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)

                    notificationIntent.putExtra("article", media as Serializable)

                    notificationIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP

                    // Android 12 and later require a mutability flag on PendingIntents. Since the
                    // two flags are distinct bits, their sum is the same as combining them with
                    // or.
                    var flag = PendingIntent.FLAG_UPDATE_CURRENT
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        flag = PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_MUTABLE
                    return PendingIntent.getActivity(
                        applicationContext, 0, notificationIntent, flag
                    )
                }
                override fun getCurrentContentText(player: Player): String? {
                    return media?.author ?: "Study Center"
                }
                // The placeholder drawable is rendered synchronously at 300 by 300 pixels and
                // returned directly.
                override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                    val icon = ContextCompat.getDrawable(context, R.drawable.placeholder_icon)
                    return icon?.toBitmap(300, 300, Bitmap.Config.ARGB_8888)
                }
            })
            builder.setNotificationListener(object :
                PlayerNotificationManager.NotificationListener {
                // Runs on each post or update of the notification. It starts the service and
                // promotes it to the foreground with the library's notification, which meets the
                // foreground-start requirement set by preparePlayerService.
                override fun onNotificationPosted(
                    notificationId: Int,
                    notification: Notification,
                    ongoing: Boolean
                ) {
                    Log.d(TAG, "onNotificationStarted: $notificationId, ongoing:$ongoing")

                    ContextCompat.startForegroundService(context, Intent(context, PlayerService::class.java))

                    Log.d(TAG, "notification.flags: " + notification.flags)
                    startForeground(notificationId, notification)
                }

                // Stops the timer loop and leaves the foreground, and passing true also removes
                // the notification.
                override fun onNotificationCancelled(
                    notificationId: Int,
                    dismissedByUser: Boolean
                ) {
                    Log.d(TAG, "onNotificationCancelled: $notificationId, dismissedByUser:$dismissedByUser")

                    if (!isCleaningPlayer) {
                        hasBeenCancelledFromNotification = true
                    }

                    positionTimerEnabled = false
                    stopForeground(true)
                }
            })

            playerNotificationManager = builder.build()
            playerNotificationManager!!.setSmallIcon(R.drawable.ic_notification_icon)

            // The notification is colored only when the theme defines iconStyleable's
            // notificationIconColor.
            val typedArray = context.theme.obtainStyledAttributes(null, R.styleable.iconStyleable, 0, 0)
            if (typedArray.hasValue(R.styleable.iconStyleable_notificationIconColor)) {
                // The attribute's resource id is resolved to an actual color before it is applied
                // to the notification.
                val colorResId = typedArray.getResourceId(R.styleable.iconStyleable_notificationIconColor, 0)
                playerNotificationManager!!.setColor(getColor(colorResId))
                playerNotificationManager!!.setColorized(true)
            }
            // TypedArrays must be recycled once read. This one is only needed for the color
            // lookup.
            typedArray.recycle()
        }
        playerNotificationManager!!.setUseStopAction(true)
        playerNotificationManager!!.setPlayer(player)
        playerNotificationManager!!.setMediaSessionToken(mediaSession!!.sessionToken)
    }

    fun turnOnStrictMode() {
    }

    /**
     * Pauses the player without releasing it and releases the session. It also detaches the
     * connector and notification from the player and zeroes lastPosition and currentLogPK, so the
     * next item's first Play creates a new server log entry.
     */
    fun playerCleanup()
    {
        Log.d(TAG, "playerCleanup")

        resetPositionTimer()

        if (player != null) {
            player!!.removeListener(playerEventListener)

            player!!.playWhenReady = false
        }

        if (mediaSession != null) {
            mediaSession!!.release()
        }
        if (mediaSessionConnector != null) {
            mediaSessionConnector!!.setPlayer(null)
        }
        if (playerNotificationManager != null) {
            playerNotificationManager!!.setPlayer(null) // removes notification
            playerNotificationManager = null
        }

        lastPosition = 0

        currentLogPK = 0
    }

    /**
     * One shared listener object, so removeListener in playerCleanup matches the instance added in
     * prepareExoplayer.
     */
    private val playerEventListener: Player.Listener = object: Player.Listener {

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {

            if (getActivePlayer() == null) return

            // Clearing the saved position makes the next start of this media begin at 0.
            if (playbackState == Player.STATE_ENDED)
            {
                val mediaId = getMediaId()
                MediaPosition.remove(mediaId)

                logFinished()
                resetPositionTimer()
            }
            else
            {
                // Every state with playWhenReady false counts as a pause. log still drops the
                // Pause if no Play has produced a server id yet.
                if (!playWhenReady)
                {
                    println("Paused")
                    resetPositionTimer()
                    logPause()

                }
                else if (playbackState == Player.STATE_READY)
                {
                    if (isStartingPlayer)
                    {
                        isStartingPlayer = false
                    }

                    // Starting the timer drops any tick still pending from an earlier start, so
                    // repeated ready events keep one loop running.
                    if (getActivePlayer()!!.playWhenReady) {
                        println("playing")

                        startPositionTimer()
                        logPlay()
                    }
                }
            }
        }
        // Stops the timer and logs the error while the player still holds its position, then
        // cleans up and leaves the foreground.
        override fun onPlayerError(error: PlaybackException) {
            super.onPlayerError(error)

            println("Player Error")

            resetPositionTimer()
            logError()

            playerCleanup()
            stopForeground(true)
        }

    }

    /**
     * Every tick is 5 s apart and reposts itself only while positionTimerEnabled is true. A tick
     * still waiting from an earlier start is dropped, so one loop runs.
     */
    fun startPositionTimer()
    {
        positionTimerEnabled = true
        // Removes every pending callback on this handler, which in this class is used only for the
        // position timer.
        handler.removeCallbacksAndMessages(null)

        val runnable: Runnable = object : Runnable {
            override fun run() {
                if (positionTimerEnabled) {
                    updatePosition()
                    handler.postDelayed(this, PLAYBACK_UPDATE_TIME * 1000L)
                }
            }
        }
        handler.postDelayed(runnable, PLAYBACK_UPDATE_TIME * 1000L)

    }
    /**
     * Leaves any posted tick in the queue. That tick sees the flag false, skips the update and
     * does not repost.
     */
    fun resetPositionTimer()
    {
        if (positionTimerEnabled)
            positionTimerEnabled = false

        lastPosition = 0
    }
    /**
     * With a 600 s duration, a position of 25 s is saved. A position of 15 s is below the 20 s
     * minimum and 575 s is past 600 − 30 = 570, so both remove the saved entry. Each new second
     * also sends a Play event.
     */
    fun updatePosition()
    {
        if (getActivePlayer() == null) return

        val millis = getActivePlayer()!!.currentPosition
        val newPosition = millis / 1000
        if (newPosition != lastPosition)  // only when the position in seconds changed
        {
            lastPosition = newPosition
            logPlay()

            val durationInSeconds = (getActivePlayer()!!.duration / 1000).toInt()

            if (newPosition < POSITION_MINIMUM_TIME || newPosition > durationInSeconds - POSITION_MAXIMUM_TIME)
                MediaPosition.remove(getMediaId())
            else
                MediaPosition.set(getMediaId(), lastPosition)
        }
    }

    fun logPlay() { log(LogEvent.Play) }
    fun logPause() {
        log(LogEvent.Pause)
    }
    fun logFinished() {
        log(LogEvent.Finished)
    }
    fun logError() {
        log(LogEvent.Error)
    }

    /**
     * Position and duration are whole seconds, and percent is derived from them: 90 s of 600 s
     * gives 15. lastLogInfo changes only after a successful response, so a failed send with
     * unchanged values is tried again on the next call.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    fun log(what: LogEvent)
    {
        if (getApplicationContext() == null) return

        val articleId = getArticleId()
        val mediaId = getMediaId()
        val position = player!!.currentPosition / 1000
        val duration = player!!.duration / 1000
        val percent = (position * 100) / duration

        if (what == LogEvent.Pause && currentLogPK == 0L) return  //  don't log Pause if we didn't Play yet
        var logInfo = "" + currentLogPK + articleId + mediaId + position + duration + percent
        if (lastLogInfo == logInfo) return
        var callback: AppHttpCallback<ResponseBody> = object : AppHttpCallback<ResponseBody>(applicationContext) {
            public override fun onSuccess(data: ResponseBody?) {}
            public override fun onError(errorMessage: String?) {}
            public override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful()) {
                    lastLogInfo = "" + currentLogPK + articleId + mediaId + position + duration + percent
                    if (what == LogEvent.Play && currentLogPK == 0L && articleId == getArticleId()) { //  only save it if the user is still on the same article
                        // The response body holds the server's log id. A missing body is read as
                        // "0", which leaves currentLogPK unset.
                        val value = response.body()?.string() ?: "0"
                        currentLogPK = value.toLong()
                    }
                }
                else if (what == LogEvent.Play)
                {
                    // Failed responses are reported to analytics only for Play events. Other event
                    // types fail without a report.
                    val analytics = Analytics.from(this@PlayerService)
                    if (analytics != null) {
                        analytics.sendEvent("error_with_media", "error_logging_play: " + response.message(), null, media)
                    }
                }
            }
        }
        LogMediaRequest(currentLogPK, articleId, mediaId, what.toString(), position, percent, callback).execute()
    }

    /**
     * When the app's task is swiped away, LAST_RUN_TIME is reset to 0 and the service stops
     * itself.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "onTaskRemoved")
        Defaults.modifyPref("LAST_RUN_TIME", 0L)
        stopSelf()
    }

}
