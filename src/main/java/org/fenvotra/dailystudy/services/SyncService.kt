/*
 * Runs lesson synchronization as a JobIntentService. Each queued intent either downloads one media
 * file, or fetches lesson metadata for a date range around a selected date, then the texts for
 * those dates, then subscribed media files. Callers enqueue work through the companion helpers.
 * onHandleWork hands every network request to a shared thread pool, so results arrive in callbacks
 * after it has returned. Metadata is merged into the lesson map from Defaults, texts and media are
 * written as files, and enforceRetentionPolicy prunes both. Two counters and currentMetadataDate
 * hold back new work while a stage runs, and each stage reports through local broadcasts posted on
 * the main looper.
 */
package org.fenvotra.dailystudy.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import okhttp3.ResponseBody

import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.model.Day
import org.fenvotra.dailystudy.api.requests.GetLessonsRangeRequest
import org.fenvotra.dailystudy.api.requests.GetLessonsRangeResponse
import org.fenvotra.dailystudy.api.requests.GetLessonsTextRequest
import org.fenvotra.dailystudy.api.requests.GetMediaFileRequest
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults

import retrofit2.Call
import retrofit2.Response

/**
 * The stages chain: onHandleWork starts the metadata request, its success callback starts
 * downloadTextsForDates, and a text pass that finds nothing left to fetch starts
 * downloadSubscribedMediaForDates, which feeds downloadAudioArticleIds.
 */
class SyncService: JobIntentService() {

    companion object {
        const val TAG = "SyncService"
        /**
         * All work goes through enqueueWork with this one id, so every intent lands in the same
         * JobIntentService queue.
         */
        val JOB_ID = 1000

        const val REFRESH_NOTIFICATION_UNIQUE_WORK = "REFRESH_NOTIFICATION_UNIQUE_WORK"

        /**
         * Action names for the local broadcasts sent by sendBroadcast and writeResponseBodyToDisk;
         * receivers match on these exact strings.
         */
        const val UPDATE_COMPLETE = "update_complete"
        const val MEDIA_DOWNLOADED = "media_downloaded"
        const val TEXT_UPDATE_COMPLETE = "text_update_complete"
        const val REMOVE_OLD_DATA_COMPLETE = "remove_old_data_complete"
        const val MEDIA_DOWNLOAD_COMPLETE = "media_download_complete"
        const val MEDIA_DOWNLOAD_PROGRESS = "media_download_progress"

        const val UPDATE_METADATA_NOTIFICATION_ID = 19276
        const val REMOVE_OLD_DATA_NOTIFICATION_ID = 19277
        const val UPDATE_TEXT_NOTIFICATION_ID = 19278
        const val MEDIA_DOWNLOAD_NOTIFICATION_ID = 19279

        /**
         * Result codes sent as the value of the background_task_ended analytics event, as in
         * syncComplete; the media stage sends 0L, the same value as backgroundFetchResultNewData.
         */
        const val backgroundFetchResultNewData = 0L
        const val backgroundFetchResultNoData = 1L
        const val backgroundFetchResultFailed = 2L

        /**
         * Packs the request into extras that onHandleWork reads. A null date makes onHandleWork
         * use today's key, and pull_to_refresh and is_israel are only added when true, which
         * matches their false defaults on the reading side.
         */
        fun getLessonRangeForDate(context: Context, date:String?, isPulledToRefresh: Boolean, sourceForAnalytics:String) {
            Log.d(TAG, "getLessonRangeForDate $date")
            val intent = Intent(context, SyncService::class.java)
            intent.putExtra("selected_date", date)
            if (isPulledToRefresh) {
                intent.putExtra("pull_to_refresh", true)
            }

            // The Israel flag is read from Defaults at enqueue time, so the intent carries the
            // preference value as it was when queued.
            if (Defaults.isIsraelRequested()) {
                intent.putExtra("is_israel", true)
            }
            intent.putExtra("source_for_analytics", sourceForAnalytics)

            enqueueWork(context, intent)
        }

        /**
         * The id goes in media_articleid; any value above zero makes onHandleWork skip the
         * metadata path and download just that file.
         */
        fun getMediaFile(context: Context, extension: String = "mp3", mediaId: Long) {
            Log.d(TAG, "getMediaFile $mediaId $extension")

            val intent = Intent(context, SyncService::class.java)
            intent.putExtra("media_articleid", mediaId)
            enqueueWork(context, intent)
        }

        /**
         * Wraps JobIntentService.enqueueWork with this service class and the shared JOB_ID.
         */
        private fun enqueueWork(context: Context, work: Intent) {
            enqueueWork(context, SyncService::class.java, JOB_ID, work)
        }

        /**
         * Reports the end of a background run with one of the backgroundFetchResult codes as the
         * event value; nothing is sent when Analytics.from returns null.
         */
        fun syncComplete(context: Context, result: Long, sourceForAnalytics: String) {
            val analytics = Analytics.from(context)
            analytics?.sendEvent( "background_task_ended",
                    sourceForAnalytics, result)
        }

        /**
         * Builds and sends the intent inside handler.post, so the LocalBroadcastManager send
         * happens on the handler's thread (the main looper for mainHandler) whichever pool thread
         * calls it. Extras are added only when non-null, except stayalive, which is always present
         * and defaults to false.
         */
        fun sendBroadcast(context: Context, handler:Handler, intentName:String, stayAlive:Boolean = false, errorMessage:String?=null, date:String?=null, filename:String?=null) {
            handler.post {
                val intent = Intent(intentName)
                if (errorMessage != null) {
                    intent.putExtra("errorMessage", errorMessage)
                }
                if (filename != null) {
                    intent.putExtra("filename", filename)
                }
                if (date != null) {
                    intent.putExtra("date", date)
                }
                intent.putExtra("stayalive", stayAlive)
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }
        }
    }

    /**
     * This pool is shared by metadata, text and media requests, retention disk work, and every
     * follow-up pass. Its threads end after a minute idle, so none stay on once the work is done.
     */
    val executorService: ExecutorService = (Executors.newFixedThreadPool(11) as ThreadPoolExecutor)
        .apply { setKeepAliveTime(60L, TimeUnit.SECONDS); allowCoreThreadTimeOut(true) }
    /**
     * Main-looper handler created in onCreate; it is lateinit, so anything using it must run after
     * onCreate.
     */
    lateinit var mainHandler : Handler
    var currentMetadataDate = ""
    /**
     * Number of text requests still outstanding in the current pass. downloadTextsForDates sets it
     * to the batch size and each callback decrements it; while it is above zero, new onHandleWork
     * calls and new text passes return early.
     */
    var concurrentDownloads = 0
    /**
     * Number of media ids still missing in the current sequential download chain, reassigned on
     * each step of downloadAudioArticleIds; while it is above zero, onHandleWork and
     * downloadTextsForDates return early.
     */
    var concurrentMediaDownloads = 0
    /**
     * Each counter is read and written under its own monitor, so text and media bookkeeping lock
     * separately.
     */
    private val concurrentDownloadsLock = Any()
    private val concurrentMediaDownloadsLock = Any()
    /**
     * These three are copied from the intent in each onHandleWork call and read later by callbacks
     * and the media stage, so a later intent that gets past the early returns replaces them.
     */
    var forceRefresh = false
    var isIsrael = false
    var sourceForAnalytics = ""

    override fun onCreate() {
        super.onCreate()

        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Builds an ongoing minimum-priority service notification on the channel from
     * createNotificationChannel and moves the service to the foreground under the given id; a null
     * title leaves both title and text unset.
     */
    private fun startForegroundWithNotification(id: Int, title: String?) {
        val channelId = createNotificationChannel()
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
        notificationBuilder.setOngoing(true)
        if (title != null) {
            notificationBuilder
                .setContentTitle(title)
                .setContentText(title)
        }
        notificationBuilder.priority = NotificationCompat.PRIORITY_MIN
        notificationBuilder.setCategory(Notification.CATEGORY_SERVICE)
        val notification = notificationBuilder.build()
        startForeground(id, notification)
    }

    private fun createNotificationChannel(): String {
        // NotificationChannels are required for Notifications on O (API 26) and above.

        // The id of the channel.
        val channelId = "dailystudy_sync_service"
        // The user-visible name of the channel.
        val channelName = "DailyStudy Sync Service"
        // IMPORTANCE_NONE keeps this channel's notifications out of the shade. Creating a channel
        // whose id already exists does not add a second one, so this can run on every start.
        val importance = NotificationManager.IMPORTANCE_NONE
        val notificationChannel = NotificationChannel(channelId, channelName, importance)
        notificationChannel.lightColor = Color.BLUE
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(notificationChannel)
        return channelId
    }

    /**
     * Runs on the JobIntentService background thread for each queued intent and decides which
     * stage to start. The network requests go to executorService, so this returns before any
     * response arrives.
     */
    override fun onHandleWork(intent: Intent) {
        // A missing date falls back to today's key, which makes the isToday check below true.
        val selectedDate = intent.getStringExtra("selected_date") ?: AppUtil.dateKeyFor(Date())

        val mediaArticleId = intent.getLongExtra("media_articleid", 0L)
        // Media requests bypass the date checks and the counter gates and go straight to the
        // sequential media download with a single id.
        if (mediaArticleId > 0L) {
            Log.d(TAG, "onHandleWork media $mediaArticleId")
            downloadAudioArticleIds(setOf(mediaArticleId))
            return
        }

        // A request for the date whose metadata is being fetched returns early. The field stays
        // set until the metadata response, successful or not, or the stored-date shortcut below,
        // resets it to "".
        synchronized(currentMetadataDate) {
            if (selectedDate == currentMetadataDate) {
                Log.d(TAG, "onHandleWork $selectedDate but already downloading metadata")
                return
            } else {
                currentMetadataDate = selectedDate
            }
        }

        // While a text or media pass is still counting down, a new metadata request is dropped
        // rather than queued.
        synchronized(concurrentDownloadsLock) {
            if (concurrentDownloads > 0) {
                Log.d(TAG, "onHandleWork $selectedDate but already downloading text")
                return
            }
        }

        synchronized(concurrentMediaDownloadsLock) {
            if (concurrentMediaDownloads > 0) {
                Log.d(TAG, "onHandleWork $selectedDate but already downloading media")
                return
            }
        }

        sourceForAnalytics = intent.getStringExtra("source_for_analytics")?:""
        forceRefresh = intent.getBooleanExtra("pull_to_refresh", false)
        isIsrael =  intent.getBooleanExtra("is_israel", false)

        val analytics = Analytics.from(this)
        analytics?.sendEvent( "background_task_began", sourceForAnalytics)
        Log.d(TAG, "onHandleWork $selectedDate")

        val isToday = selectedDate == AppUtil.dateKeyFor(Date())
        // Stored lessons are keyed by date key plus -il for the Israel variant, so the lookup uses
        // the same suffix as the request flag.
        val hasStoredLessons = Defaults.getLessonData(this).containsKey("$selectedDate${if (isIsrael) "-il" else ""}")
        val isTodayHasData = isToday && hasStoredLessons

        // Today with stored lessons and no refresh uses the preferences (defaults 2 back, 6
        // ahead). Today without stored lessons, or any forced refresh, fetches only the selected
        // date (0, 0). Any other date that reaches the request has no stored lessons and fetches
        // one day on either side (1, 1).
        var daysBack = 1
        var daysForward = 1
        if (isTodayHasData && !forceRefresh) {
            daysBack = Defaults.getPref("list_preference_days_behind", "2").toInt()
            daysForward = Defaults.getPref("list_preference_days_ahead", "6").toInt()
        } else if (isToday || forceRefresh) {
            daysBack = 0
            daysForward = 0
        }

        // Reached only by a date other than today that already has stored lessons, with no forced
        // refresh.
        if (!isTodayHasData && hasStoredLessons && !forceRefresh) {
            currentMetadataDate = ""

            downloadTextsForDates(setOf(selectedDate), forceRefresh)
            // metadata for this date is already stored, so only the text is fetched
            return;
        }

        // The metadata request runs on a pool thread. Its callbacks update the lesson data, reset
        // currentMetadataDate and start the text stage.
        executorService.execute{
            GetLessonsRangeRequest(daysBack, daysForward, selectedDate, isIsrael, object : AppHttpCallback<ArrayList<GetLessonsRangeResponse>>(this@SyncService) {
                // Merges each returned day into the stored lesson map under its date key and
                // collects every key whose text should be fetched next.
                override fun onSuccess(data: ArrayList<GetLessonsRangeResponse>?) {
                    Log.d(TAG, "onSuccess metadata")
                    val lessonData = Defaults.getLessonData(this@SyncService)

                    val updatedKeys = mutableSetOf<String>()
                    val retentionKeys = AppUtil.retentionDateKeyRange()
                    val downloadKeys = AppUtil.downloadDateKeyRange()
                    var hasIsraelDateResponse = false
                    data?.forEach {
                        // A response day without a date falls back to now.
                        val date = Date((it.date ?: Date()).time)
                        val day = it.toDay()
                        var key = AppUtil.dateKeyFor(date, true)
                        // The -il suffix is added only when this day differs for Israel and the
                        // request asked for the Israel variant; otherwise the plain key is used.
                        if (day.isIsraelDifferent == true && isIsrael) {
                            key += "-il"
                        }
                        updatedKeys.add(key)
                        Log.d(TAG, "data.forEach ${date} key: $key")
                        // An existing lastAccessed value is carried over. A new entry outside both
                        // the retention and download ranges is stamped with now, which keeps it
                        // through enforceRetentionPolicy's three-day window. A new entry inside a
                        // range gets 0 and is kept by the range instead.
                        val lastAccess = lessonData[key]?.lastAccessed ?: if (!retentionKeys.contains(key.replace("-il", "")) && !downloadKeys.contains(key.replace("-il", ""))) Date().time else 0L
                        lessonData[key] = day
                        lessonData[key]?.lastAccessed = lastAccess
                        // When a day differs for Israel, the other variant's key is queued too, so
                        // texts for both the plain and -il keys are requested; an Israel request
                        // for key K-il also adds K.
                        if (lessonData[key]?.isIsraelDifferent == true) {
                            hasIsraelDateResponse = true
                            updatedKeys.add(if (isIsrael) key.replace("-il", "") else "$key-il")
                        }
                    }
                    Defaults.setLessonData(lessonData)

                    currentMetadataDate = ""

                    // Success broadcasts always set stayalive to true; the error path below passes
                    // isTodayHasData instead.
                    sendBroadcast(this@SyncService, mainHandler, UPDATE_COMPLETE, true, date=selectedDate)

                    if (isTodayHasData) {
                        // Recorded only when the request was for today and today already had
                        // stored lessons, whatever range was used.
                        Defaults.modifyPref("LAST_LESSON_SYNC_TIME", Date().time)
                    }

                    // Posted to the same handler after the UPDATE_COMPLETE broadcast, so the text
                    // stage and, for today with stored data, retention both run on the main thread
                    // 200 ms after that broadcast is sent.
                    mainHandler.postDelayed({
                        downloadTextsForDates(updatedKeys, forceRefresh)

                        if (isTodayHasData) {
                            enforceRetentionPolicy()
                        }
                    }, 200L)

                    // A second request with the opposite Israel flag fills in the other variant's
                    // entries for days that differ in Israel.
                    if (hasIsraelDateResponse) {
                        getAlternateMetadata(selectedDate, daysBack, daysForward, !isIsrael)
                    }
                }

                // Reports the failure both as error_getting_metadata and as background_task_ended
                // with the failed code, then broadcasts UPDATE_COMPLETE carrying the message, with
                // stayalive set to isTodayHasData.
                override fun onError(errorMessage: String?) {
                    Log.d(TAG, "onError $errorMessage")
                    currentMetadataDate = ""
                    val analytics = Analytics.from(this@SyncService)
                    analytics?.sendEvent( "error_getting_metadata", "$selectedDate&back=$daysBack&forward=$daysForward: $errorMessage")
                    syncComplete(this@SyncService, backgroundFetchResultFailed, sourceForAnalytics)
                    sendBroadcast(this@SyncService, mainHandler, UPDATE_COMPLETE, isTodayHasData, errorMessage, selectedDate)
                    // Retention still runs on other errors for today with stored data. A null
                    // message counts as not matching the host text, so retention runs then too.
                    if (isTodayHasData && errorMessage?.contains("Unable to resolve host") != true) {
                        // cleanup is skipped when the host could not be resolved
                        enforceRetentionPolicy()
                    }
                }

            }).execute()
        }
    }

    /**
     * Fetches the same range with the given Israel flag and stores only the days marked as
     * different for Israel. It sends no broadcast and starts no text download, and errors are only
     * logged.
     */
    fun getAlternateMetadata(date: String, daysBack:Int, daysForward:Int, isIsrael: Boolean) {
        Log.d(TAG, "getAlternateMetadata date: $date, daysBack: $daysBack, daysForward: $daysForward, isIsrael: $isIsrael")
        executorService.execute{
            GetLessonsRangeRequest(daysBack, daysForward, date, isIsrael, object : AppHttpCallback<ArrayList<GetLessonsRangeResponse>>(this@SyncService) {
                override fun onSuccess(data: ArrayList<GetLessonsRangeResponse>?) {

                    Log.d(TAG, "onSuccess extra metadata")
                    val retentionKeys = AppUtil.retentionDateKeyRange()
                    val downloadKeys = AppUtil.downloadDateKeyRange()
                    val lessonData = Defaults.getLessonData(this@SyncService)

                    data?.filter { it.isIsraelDifferent == true }
                            ?.forEach {
                        val date =  Date((it.date ?: Date()).time + 25200000 /* shifted by 7 hours */)
                        // The suffix follows the isIsrael parameter, which the caller passes
                        // inverted, so after a plain request these entries land under -il keys and
                        // the other way round.
                        val key = AppUtil.dateKeyFor(date) + "${if (isIsrael) "-il" else ""}"
                        Log.d(TAG, "data.forEach ${date} key: $key")
                        // Same lastAccessed rule as the main metadata merge: keep the existing
                        // value, else now for dates outside both ranges, else 0.
                        val lastAccess = lessonData[key]?.lastAccessed ?: if (!retentionKeys.contains(key.replace("-il", "")) && !downloadKeys.contains(key.replace("-il", ""))) Date().time else 0L
                        lessonData[key] = it.toDay()
                        lessonData[key]?.lastAccessed = lastAccess
                            }
                    Defaults.setLessonData(lessonData)

                }

                override fun onError(errorMessage: String?) {
                    Log.d(TAG, "onError extra metadata: $errorMessage")
                }

            }).execute()
        }
    }

    /**
     * Logs the action and unregisters itself on the first broadcast it receives; with a null
     * context it stays registered.
     */
    private val updateCompleteReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "received update complete ${intent?.action}")

            if (context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this)
            }
        }
    }

    /**
     * Keeps lesson entries whose date, ignoring -il, is in the retention or download range or was
     * accessed in the last three days. It then deletes every file in the external files directory
     * that is not tied to a kept entry. The map filtering runs on the caller's thread, while
     * saving and deleting run on the pool.
     */
    fun enforceRetentionPolicy() {
        val fileNamesToKeep = mutableSetOf<String>()
        val retentionDates = AppUtil.retentionDateKeyRange()
        val downloadDates = AppUtil.downloadDateKeyRange()
        val threeDaysAgo = Date().time - 259200000L // keep things for at least 3 days from being shown

        // An entry outside both ranges with lastAccessed 0 is dropped, while the same entry
        // stamped with now by the metadata merge survives until three days later.
        val lessonData = Defaults.getLessonData(this)
                .filter {it.
                        let { (key, _) -> retentionDates.contains(key.replace("-il", "")) || downloadDates.contains(key.replace("-il", ""))
                        } ||
                        (it.value.lastAccessed ?: 0L) > threeDaysAgo} as MutableMap<String, Day>

        lessonData.forEach { dayEntry ->

            fileNamesToKeep.add(AppUtil.textFileForDate(dayEntry.key, this).name)
            // Media files are kept only for days in the download range or accessed within three
            // days, so a day kept only by the retention range keeps its text file but not its
            // media. The filter tests the day, not the track, so it keeps either all of a day's
            // tracks or none.
            for ((_, track) in (dayEntry.value.tracks ?: hashMapOf()).filter {
                downloadDates.contains(dayEntry.key.replace("-il", "")) ||
                (dayEntry.value.lastAccessed ?: 0L) > threeDaysAgo
            }) {
                // The first entry of mediaReferences gives the article id, as in
                // downloadSubscribedMediaForDates, and only files already on disk are added to the
                // keep set.
                track.media?.forEach { it.mediaReferences?.toList()?.firstOrNull()?.second?.let {extractedReference -> AppUtil.mediaFile(extractedReference, "mp4", this)}?.let {mediaFile -> if (mediaFile.exists()) {
                    fileNamesToKeep.add(mediaFile.name)
                } }
                }
            }
        }
        executorService.execute {
            // don't execute on main thread!
            Defaults.setLessonData(lessonData)

            // listFiles returns null when the directory cannot be listed, and then nothing is
            // deleted.
            File("${this.getExternalFilesDir(null)}").listFiles()?.filterNot { fileNamesToKeep.contains(it.name) }?.forEach {
                Log.d(TAG, "deleting: ${it.name}")
                it.delete()
            }


            // Sent from the same pool task after the deletions finish.
            sendBroadcast(this, mainHandler, REMOVE_OLD_DATA_COMPLETE)
        }
    }

    /**
     * Runs one pass of text downloads: every date whose text file is missing, or every date when
     * forced, is fetched in parallel on the pool. When the last response of the pass arrives,
     * another pass over the same set is started. A pass with nothing to fetch starts the media
     * stage for those dates.
     */
    fun downloadTextsForDates(dates: Set<String>, forceRefresh: Boolean) {
        Log.d("SyncService-text", "downloadTextsForDates $dates")
        // The diff is computed before the gates, so a rejected pass still logs its size.
        val diff = dates.filter { forceRefresh || !AppUtil.textFileForDate(it, this).exists() }
        synchronized(concurrentMediaDownloadsLock) {
            if (concurrentMediaDownloads > 0) {
                Log.d(TAG, "downloadTextsForDates " + diff.size +  " but already downloading media")
                return
            }
        }

        synchronized(concurrentDownloadsLock) {
            if (concurrentDownloads > 0) {
                Log.d(TAG, "downloadTextsForDates " + diff.size +  " but already downloading text")
                return
            }
            // The counter is set inside the same lock that tested it, so once a non-empty batch is
            // registered, a concurrent caller sees it and returns.
            concurrentDownloads = diff.size
        }

        Log.d("SyncService-text", "downloading ${diff.size} texts")

        for (date in diff) {
            executorService.execute {
                // The -il suffix is stripped from the date and passed as the Israel flag, while
                // the text file path uses the full key with its suffix.
                GetLessonsTextRequest("", "eng", date.replace("-il", ""), date.contains("-il"), object : AppHttpCallback<ResponseBody>(this@SyncService) {
                    // The work happens in onResponse, which Retrofit calls for HTTP error
                    // responses as well as successes; onSuccess is left empty.
                    override fun onSuccess(data: ResponseBody?) { }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        // Reading the body and writing the file are moved to the pool, off
                        // whatever thread delivered the response.
                        this@SyncService.executorService.execute {
                            val resultText = if (response.isSuccessful) {
                                "success and has file"
                            } else {
                                "failed"
                            }
                            val errorText = response.errorBody()?.string()?:""
                            Log.d("SyncService-text", "server contact $resultText for date $date $errorText")
                            var writeDiskSuccess = false
                            if (response.isSuccessful) {
                                writeDiskSuccess = writeResponseBodyToDisk(AppUtil.textFileForDate(date, this@SyncService), response.body())
                                Log.d("SyncService-text",  "file download for date $date was a success? $writeDiskSuccess")
                            }
                            // The server's error body on an HTTP failure, write failed when the
                            // file could not be written, and null on success.
                            val errorMessage = if (!response.isSuccessful) {
                                response.errorBody()?.string()
                            } else {
                                if (!writeDiskSuccess) {
                                    "write failed"
                                } else {
                                    null
                                }
                            }

                            if (errorMessage != null) {
                                val analytics = Analytics.from(this@SyncService)
                                analytics?.sendEvent("error_getting_text", "$date: $errorMessage")
                            }
                            sendBroadcast(this@SyncService, mainHandler, TEXT_UPDATE_COMPLETE, errorMessage = errorMessage, date = date)

                            // When the decrement reaches zero the pass is over and a new one is
                            // queued. Its date set keeps every date if this last response
                            // succeeded, otherwise it drops only this date, and the new pass skips
                            // dates whose files now exist. For example, dates {A, B} both fetched
                            // and written give a second pass over {A, B} with an empty diff, which
                            // then starts the media stage.
                            synchronized(concurrentDownloadsLock) {
                                concurrentDownloads--
                                Log.d("SyncService-text",  "concurrentDownloads: $concurrentDownloads")

                                if (concurrentDownloads == 0) {
                                    executorService.execute {
                                        val incompleted = dates.filter { (response.isSuccessful && writeDiskSuccess) || it != date }
                                        // forceRefresh is false for the follow-up, so files that
                                        // now exist are not fetched again.
                                        downloadTextsForDates(incompleted.toSet(), false)
                                    }
                                }
                            }
                        }

                    }

                    // A transport failure also counts down the batch. When it was the last one,
                    // the next pass excludes this date but keeps the original forceRefresh, and
                    // the broadcast goes out from that pool task.
                    override fun onError(errorMessage: String?) {
                        synchronized(concurrentDownloadsLock) {
                            concurrentDownloads--
                            Log.d("SyncService-text",  "concurrentDownloads: $concurrentDownloads")

                            executorService.execute {
                                if (concurrentDownloads == 0) {
                                    downloadTextsForDates(dates.filter { it != date }.toSet(), forceRefresh)
                                }

                                sendBroadcast(this@SyncService, mainHandler, TEXT_UPDATE_COMPLETE, errorMessage = errorMessage, date = date)
                            }
                        }

                        val analytics = Analytics.from(this@SyncService)
                        analytics?.sendEvent("error_getting_text", "$date: $errorMessage")
                        Log.d("SyncService-text",  "error getting text for date $date: $errorMessage")
                    }

                }).execute()
            }
        }

        // With an empty diff the counter stays at zero here, and the media stage starts for the
        // same dates.
        if (concurrentDownloads == 0) {
            downloadSubscribedMediaForDates(dates)
        }
    }
    /**
     * Collects the article id of each subscribed media item on the given dates that fall in the
     * download range, then hands the set to downloadAudioArticleIds.
     */
    private fun downloadSubscribedMediaForDates(dates: Set<String>) {
        val mediaArticleIds = mutableSetOf<Long>()
        val lessonData = Defaults.getLessonData(this)

        // Keys are matched against dates with their -il suffix, but against the download range
        // without it.
        lessonData.filter {
            dates.contains(it.key) && AppUtil.downloadDateKeyRange().contains(it.key.replace("-il", ""))
        }.forEach { dayGroup ->
            dayGroup.value.tracks?.forEach { trackGroup ->
                trackGroup.value.media?.filter {
                    val subject = trackGroup.value.subject ?: 0L
                    Defaults.isSubscribed(subject, it.author ?: "")
                }?.forEach {
                    it.mediaReferences?.toList()?.firstOrNull()?.second?.let {articleId -> mediaArticleIds.add(articleId)}
                }
            }
        }

        downloadAudioArticleIds(mediaArticleIds)
    }

    /**
     * True only when the active network's capabilities include Wi-Fi transport; no active network
     * or no capabilities gives false.
     */
    private fun networkIsWifi(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork
        val networkCapabilities = cm.getNetworkCapabilities(network)
        return networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * Downloads media one file at a time. Each step counts the ids whose mp4 file is missing,
     * fetches only the first, and when that finishes calls itself again with the same set, minus
     * the id on failure. For example, ids {1, 2, 3} with none on disk set the counter to 3 and
     * fetch 1; after success the next call finds 1 on disk, sets the counter to 2 and fetches 2,
     * and so on until the counter is 0.
     */
    fun downloadAudioArticleIds(mediaIds: Set<Long>) {
        // When the Wi-Fi-only preference (default true) is on and the network is not Wi-Fi, the
        // filter empties diff, so the counter becomes 0 and completion is reported at once with no
        // download.
        val wifiOnly = Defaults.getPref("switch_preference_wifi", true) && !networkIsWifi()
        val diff = mediaIds.filter { !AppUtil.mediaFile(it, "mp4", this@SyncService).exists() && !wifiOnly }
        synchronized(concurrentMediaDownloadsLock) {
            // The counter is assigned, not added to, so each step replaces the previous value with
            // the number still missing.
            concurrentMediaDownloads = diff.size
        }
        Log.d(TAG, "downloading ${diff.size} media")

        diff.firstOrNull()?.let { mediaArticleId ->
            val file = AppUtil.mediaFile(mediaArticleId, "mp4", this)

            executorService.execute {
                GetMediaFileRequest(mediaArticleId, object : AppHttpCallback<ResponseBody>(this@SyncService) {
                    override fun onSuccess(data: ResponseBody?) { }

                    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                        this@SyncService.executorService.execute {
                            val resultText = if (response.isSuccessful) "success and has file" else "failed"
                            Log.d("SyncService-download", "server contact $resultText for media $mediaArticleId ${response.errorBody()?.string()}")
                            var writeDiskSuccess = false
                            if (response.isSuccessful) {
                                writeDiskSuccess = writeResponseBodyToDisk(file, response.body())
                                Log.d("SyncService-download",  "file download for media $mediaArticleId was a success? $writeDiskSuccess")
                            }

                            val errorMessage = if (!response.isSuccessful) {
                                response.errorBody()?.string()
                            } else {
                                if (!writeDiskSuccess) {
                                    "write failed"
                                } else {
                                    null
                                }
                            }

                            if (errorMessage != null) {
                                val analytics = Analytics.from(this@SyncService)
                                analytics?.sendEvent("error_getting_media", "$mediaArticleId: $errorMessage")
                            }
                            sendBroadcast(this@SyncService, mainHandler, MEDIA_DOWNLOADED, filename = file.name)

                            this@SyncService.executorService.execute {
                                // A failed id is removed because its file still does not exist and
                                // the next step would otherwise fetch it again; on success the id
                                // stays and the existence check skips it.
                                val incomplete = mediaIds.filter { ( response.isSuccessful && writeDiskSuccess) || it != mediaArticleId }
                                downloadAudioArticleIds(incomplete.toSet())
                            }
                        }
                    }

                    // A transport failure drops this id and continues the chain with the rest.
                    override fun onError(errorMessage: String?) {
                        val analytics = Analytics.from(this@SyncService)
                        analytics?.sendEvent("error_getting_media", "$mediaArticleId: $errorMessage")
                        Log.d("SyncService-download",  "error getting file ${file.name} : $errorMessage")
                        sendBroadcast(this@SyncService, mainHandler, MEDIA_DOWNLOADED, errorMessage = errorMessage, filename = file.name)

                        executorService.execute {
                            downloadAudioArticleIds(mediaIds.filter { it != mediaArticleId }.toSet())
                        }
                    }

                }).execute()
            }
        }

        // At zero the chain has ended: the run is reported as background_task_ended with value 0
        // and MEDIA_DOWNLOAD_COMPLETE is broadcast.
        if (concurrentMediaDownloads == 0) {
            val analytics = Analytics.from(this)
            analytics?.sendEvent( "background_task_ended",
                    sourceForAnalytics, 0L)
            sendBroadcast(this@SyncService, mainHandler, MEDIA_DOWNLOAD_COMPLETE)
        }
    }

    /**
     * Streams the body into file in 4096-byte chunks. It returns true only when the stream ended
     * and the byte count matches a known content length, or when the length is unknown.
     */
    fun writeResponseBodyToDisk(file: File, body: ResponseBody?): Boolean {
        try {
            if (body == null)
                return false
            var inputStream: InputStream? = null
            var outputStream: OutputStream? = null

            try {
                val fileSize = body.contentLength()


                val buffer = ByteArray(4096)
                var fileSizeDownloaded: Long = 0
                var progress = 0L

                inputStream = body.byteStream()
                outputStream = FileOutputStream(file)
                var prevProgress = 0L

                while (true) {
                    val read = inputStream.read(buffer)

                    if (read == -1) {
                        break
                    }

                    outputStream.write(buffer, 0, read)

                    fileSizeDownloaded += read.toLong()
                    // Progress is broadcast only for bodies longer than 500,000 bytes, so an
                    // unknown length of -1 gives none, and it moves in 10 percent steps. With
                    // fileSize 1,000,000 and 250,000 bytes written, progress is 2 and percent is
                    // 20, and a broadcast goes out only when the step changes.
                    if (fileSize > 500_000L) {
                        progress = (fileSizeDownloaded / fileSize.toFloat() * 10f).toLong()
                        if (progress != prevProgress) {
                            Log.d(TAG, "media progress ${progress * 10}% : $fileSizeDownloaded / $fileSize ${file.name}")
                            val percent = progress * 10
                            mainHandler.post {
                                val intent = Intent(MEDIA_DOWNLOAD_PROGRESS)
                                intent.putExtra("filename", file.name)
                                intent.putExtra("filesize", fileSize)
                                intent.putExtra("percent", percent)

                                // sendBroadcastSync delivers to registered receivers right away on
                                // the main thread, inside this posted task.
                                LocalBroadcastManager.getInstance(this@SyncService).sendBroadcastSync(intent)
                            }
                            prevProgress = progress
                        }

                    }
                }

                outputStream.flush()

                // contentLength() is -1 when the length is unknown, so any complete read counts as
                // success. A known length that does not match the bytes read deletes the file and
                // returns false.
                return if (fileSize == -1L || fileSize == fileSizeDownloaded) {
                    true
                } else {
                    file.delete()
                    false
                }
            } catch (e: IOException) {
                // Any IOException while reading or writing, such as a body cut short, deletes the
                // file and returns false. The finally block closes both streams.
                file.delete()
                return false
            } finally {
                inputStream?.close()
                outputStream?.close()
            }
        } catch (e: IOException) {
            // Reached by an IOException from close() in the finally block, which replaces any
            // pending return value with false.
            return false
        }
    }


}
