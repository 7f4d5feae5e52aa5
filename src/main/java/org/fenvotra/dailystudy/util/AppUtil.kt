/*
 * Gathers stateless helpers for the app: a connectivity check, locale-aware date formatting and
 * day keys, file paths under the app's external files directory, media storage totals, player-time
 * and size formatting, and a rolling date window. Day keys come from dateFormat with the pattern
 * yyyy-MM-dd. The download and retention key sets step, one day at a time, through a window built
 * from two stored day-count preferences. Several helpers read the context from CommonsCore, so
 * CommonsCore.init must run first; without it isOnLineFromBgThread returns false and dpToPixels
 * uses a density of 1.
 */
package org.fenvotra.dailystudy.util

import android.content.Context
import android.icu.text.DecimalFormat
import android.icu.text.SimpleDateFormat
import android.icu.util.TimeZone
import android.icu.util.ULocale
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import android.widget.Toast
import androidx.annotation.Keep

import java.io.File
import java.net.InetAddress
import java.net.URI
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.log10
import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.api.ApiHost

@Keep
object AppUtil {

    /**
     * Runs the blocking probe on the IO dispatcher so a main-thread caller can await it.
     */
    suspend fun isOnLine(): Boolean = withContext(Dispatchers.IO) { isOnLineFromBgThread() }

    /**
     * Blocks for up to a few seconds on the network. Returns true only when the reachability probe
     * succeeds, the API host name resolves and the transport check passed. Any exception,
     * including a null CommonsCore.context, leaves the result false.
     */
    fun isOnLineFromBgThread(): Boolean {
        var online = false
        try {
            val ctx = CommonsCore.context!!
            val connectivityManager =
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val capabilities = connectivityManager.getNetworkCapabilities(network)

            // Only cellular, Wi-Fi and ethernet connections count as usable
            var hasTransport = true
            // A null capabilities object keeps hasTransport true, so the result then rests on the
            // probes below.
            if (capabilities != null
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            ) {
                Log.i("Internet", "NetworkCapabilities.TRANSPORT_CELLULAR")
                hasTransport = false
            }
            try {
                // With the API setting, both probes go to its server.
                val reachable = InetAddress.getByName(ApiHost.override?.let { URI(it).host } ?: "1.1.1.1").isReachable(TimeUnit.SECONDS.toMillis(3).toInt())
                if (reachable) {
                    // The resolved address is discarded; a failed lookup throws
                    // UnknownHostException, which skips setting online.
                    InetAddress.getByName(URI(ApiHost.rewrite("https://api.lessons.example")).host)
                    online = hasTransport
                }
            } catch (e: UnknownHostException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } catch (e: Exception) {
            KLog.e(e.message)
        }
        return online
    }

    fun dateFormat(date: Date?, format: String, isHebrew: Boolean = false, isGMT: Boolean = false): String {
        // The Hebrew calendar is chosen through the locale keyword; otherwise the default locale
        // applies.
        val locale = if(isHebrew) ULocale("@calendar=hebrew") else ULocale.getDefault()
        val s = SimpleDateFormat(format, locale)
        if (isGMT) s.timeZone = TimeZone.GMT_ZONE
        // A null date yields an empty string instead of throwing.
        return if (date != null) s.format(date).let { d ->
            var str = d
            if (isHebrew) {
                // Align Hebrew month names with the app's spelling
                for ((m, r) in mapOf(
                    "Tishri" to "Tishrei",
                    "Heshvan" to "Cheshvan",
                    "Nisan" to "Nissan",
                    "Tamuz" to "Tammuz"
                )) {
                    str = str.replace(m, r)
                }
            }
            str
        } else ""
    }


    /**
     * Only builds the path lesson-text-<date>.json; the file is neither created nor checked.
     */
    fun textFileForDate(date: String, context: Context): File =
        File(context.getExternalFilesDir(null).toString() + File.separator + "lesson-text-" + date + ".json")

    fun mediaFile(mediaId: Long, extension: String = "mp4", context: Context): File =
        File(context.getExternalFilesDir(null).toString() + File.separator + "media-" + mediaId + "." + extension)

    /**
     * Counts only names containing both media and .mp, so mp4 or mp3 media files are included but
     * other extensions are not. A directory that listFiles cannot read gives 0.
     */
    private fun allMediaFilesSize(context: Context): Long =
        File(context.getExternalFilesDir(null).toString())
            .listFiles()
            ?.filter { it.name.contains("media") && it.name.contains(".mp") }
            ?.map { it.length() }
            ?.sum() ?: 0

    fun allMediaFilesSizeString(context: Context): String = readableFileSize(allMediaFilesSize(context))

    /** This method converts dp unit to equivalent pixels, depending on device density.  */
    fun dpToPixels(dp: Float): Int {
        val density = CommonsCore.context?.resources?.displayMetrics?.density ?: 1.0f
        // Adding 0.5 before truncating rounds positive values to the nearest pixel, e.g. 10dp at
        // density 2.625 gives 26.25 + 0.5, which truncates to 26.
        return (dp * density + 0.5f).toInt()
    }

    /**
     * Minutes are not capped at 60, e.g. 3725000 ms gives 62 minutes and 5 seconds, shown as
     * 62:05. Negative times also show 0:00.
     */
    fun playerTimeToString(playerTime: Long): String {
        // Long.MIN_VALUE + 1 marks an unset player time
        return if (playerTime != Long.MIN_VALUE + 1 && playerTime >= 0) {
            val minutes = TimeUnit.MILLISECONDS.toMinutes(playerTime)
            val seconds =
                TimeUnit.MILLISECONDS.toSeconds(playerTime) - TimeUnit.MINUTES.toSeconds(minutes)
            String.format("%d:%02d", minutes, seconds)
        } else {
            "0:00"
        }
    }


    private fun timeRange(minDays: Int = 0): LongRange {
        val now = Date().time
        // Both preferences are stored as strings; a non-numeric value makes toInt throw
        // NumberFormatException.
        var daysAhead = Defaults.getPref("list_preference_days_ahead", "6").toInt()
        var daysBehind = Defaults.getPref("list_preference_days_behind", "2").toInt()
        // minDays only widens each side, e.g. with the defaults of 6 ahead and 2 behind, minDays 7
        // gives 7 on both sides.
        if (minDays > 0) {
            daysAhead = daysAhead.coerceAtLeast(minDays)
            daysBehind = daysBehind.coerceAtLeast(minDays)
        }
        return LongRange(now - daysBehind.times(Defaults.ONE_DAY_IN_MS), now + daysAhead.times(Defaults.ONE_DAY_IN_MS))
    }

    /**
     * Stepping one day from the start of the range gives one key per day, e.g. 2 behind and 6
     * ahead yields 9 keys.
     */
    private fun dateKeyRange(minDays: Int = 0): Set<String> =
        timeRange(minDays).step(Defaults.ONE_DAY_IN_MS).map { dateKeyFor(Date(it)) }.toSet()


    /**
     * Uses the device's default time zone unless isGMT is set, so the same instant can map to
     * different keys.
     */
    fun dateKeyFor(date: Date, isGMT: Boolean = false): String =
        dateFormat(date, "yyyy-MM-dd", false, isGMT)

    /**
     * Covers at least seven days on each side, so this set is never narrower than the download
     * set.
     */
    fun retentionDateKeyRange(): Set<String> {
        return dateKeyRange(7)
    }

    fun downloadDateKeyRange(): Set<String> {
        return dateKeyRange()
    }
    fun showToast(context: Context, message: String, duration:Int = Toast.LENGTH_SHORT) {
        //toast show
        Toast.makeText(context, message, duration).show()
    }






    /**
     * Both bounds are recomputed from the current time on every call.
     */
    fun getEarliestDate() = Date(Date().time - 31536000000L)

    fun getLatestDate() = Date(Date().time + 28944000000L)

    /**
     * Compares day keys rather than instants, so any time on either boundary day matches.
     */
    fun isEdgeDate(date: Date?) =
        date != null && (dateKeyFor(date) == dateKeyFor(getEarliestDate()) || dateKeyFor(date) == dateKeyFor(
            getLatestDate()
        ))

    fun isEarliestDate(date: Date?) =
        date != null && dateKeyFor(date) == dateKeyFor(getEarliestDate())

    /**
     * The isEdgeDate check also admits times on the boundary days that fall outside the exact
     * instant range.
     */
    fun dateInRange(date: Date?) =
        date != null && (date in getEarliestDate()..getLatestDate() || isEdgeDate(date))

    private fun readableFileSize(size: Long): String {
        // An empty or zero total shows 0 MB, not 0 B.
        if (size <= 0) return "0 MB"
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        // Picks the 1024-based unit, e.g. 1572864 bytes gives a log ratio of about 2.06, so index
        // 2 and the text 1.5 MB.
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }

    /**
     * Returns a resource id as a string: the centre toggle for mixed content, the right toggle for
     * subject 1, and the left toggle otherwise.
     */
    fun getDefaultLanguageForSubject(hasMixed: Boolean, subject: Long?): String = if (hasMixed) R.id.toggle_center.toString()
        else if (subject != null && subject == 1L) R.id.toggle_right.toString()
        else R.id.toggle_left.toString()

}
