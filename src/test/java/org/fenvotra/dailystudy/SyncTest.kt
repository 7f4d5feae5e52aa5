/*
 * Runs the lesson sync of SyncService against the test server and checks what it stores and what
 * it removes. The sync helper asks for the lesson range around a date and waits for the
 * UPDATE_COMPLETE broadcast. It returns every such broadcast caught, so a caller can read an error
 * from it. Tests that expect further broadcasts, such as the text download or the removal of old
 * data, register for them before the sync starts.
 */
package org.fenvotra.dailystudy

import java.io.File
import java.net.ProtocolException
import java.util.Date

import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.Okio

import org.fenvotra.dailystudy.services.SyncService
import org.fenvotra.dailystudy.util.AppUtil
import org.fenvotra.dailystudy.util.Defaults
import org.fenvotra.dailystudy.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

class SyncTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val today get() = AppUtil.dateKeyFor(Date())

    private fun sync(date: String): List<android.content.Intent> {
        // Registered before the sync starts, so the completion cannot arrive unheard.
        val done = broadcasts(SyncService.UPDATE_COMPLETE)
        SyncService.getLessonRangeForDate(app, date, false, "test")
        assertTrue(Host.settle { done.isNotEmpty() })
        return done
    }

    @Test
    fun syncStoresTheRangeAndDownloadsTheDaysText() {
        val texts = broadcasts(SyncService.TEXT_UPDATE_COMPLETE)
        sync(today)
        val day = Defaults.getLessonData(app)[today]!!
        // Subjects 1 to 4 each have a track on the day.
        assertEquals(setOf(1L, 2L, 3L, 4L), day.tracks!!.values.map { it.subject }.toSet())
        assertTrue(day.sponsor?.text!!.isNotBlank())
        assertTrue(Host.settle { texts.any { it.getStringExtra("date") == today } })
        // The saved text file holds the day's JSON, which names subject 1.
        assertTrue(AppUtil.textFileForDate(today, app).readText().contains("\"Subject\":1"))
    }

    @Test
    fun aDayThatDiffersInIsraelAlsoGetsItsIsraelVariant() {
        // the stub server makes every seventh day (by day number) differ in Israel
        val epochDay = Date().time / Defaults.ONE_DAY_IN_MS
        // Gives a day number divisible by 7, 8 to 14 days ahead, at noon UTC so its date is the
        // same in any zone less than 12 hours away. For example, for day 19000 (19000 % 7 = 2),
        // 19000 + 7 − 2 + 7 = 19012 = 7 × 2716.
        val noon = Date((epochDay + 7 - epochDay % 7 + 7) * Defaults.ONE_DAY_IN_MS + Defaults.ONE_DAY_IN_MS / 2)
        val israelDay = AppUtil.dateKeyFor(noon, true)
        sync(israelDay)
        // The Israel variant is stored under the day's key with -il appended.
        assertTrue(Host.settle { Defaults.getLessonData(app).containsKey("$israelDay-il") })
        assertTrue(Defaults.getLessonData(app)[israelDay]!!.isIsraelDifferent == true)
        // with Israel chosen, that day is read under its Israel key, other days under their own
        Defaults.modifyPref(Defaults.switch_preference_israel, true)
        assertEquals("$israelDay-il", Defaults.dateKeyFor(noon))
        // The next day is not divisible by 7, so it keeps its plain key.
        assertEquals(AppUtil.dateKeyFor(Date(noon.time + Defaults.ONE_DAY_IN_MS)), Defaults.dateKeyFor(Date(noon.time + Defaults.ONE_DAY_IN_MS)))
    }

    @Test
    fun aServerErrorEndsTheSyncWithItsMessage() {
        server.stop()
        // With the server down, the sync still ends with UPDATE_COMPLETE, which carries the error.
        val done = sync(today)
        assertTrue(done.single().getStringExtra("errorMessage")!!.isNotBlank())
        assertFalse(Defaults.getLessonData(app).containsKey(today))
    }

    @Test
    fun syncOfTodayRemovesStoredDaysOutsideTheRetentionRange() {
        sync(today)
        val old = AppUtil.dateKeyFor(Date(Date().time - 30 * Defaults.ONE_DAY_IN_MS))
        // A copy of today's data is placed 30 days back with lastAccessed 0, and a text file is
        // written for it; the next sync of today must drop both.
        Defaults.setLessonData(Defaults.getLessonData(app).also { it[old] = it[today]!!.also { d -> d.lastAccessed = 0L } })
        val oldText: File = AppUtil.textFileForDate(old, app).apply { writeText("[]") }
        val removed = broadcasts(SyncService.REMOVE_OLD_DATA_COMPLETE)
        sync(today)
        assertTrue(Host.settle { removed.isNotEmpty() })
        assertFalse(Defaults.getLessonData(app).containsKey(old))
        assertTrue(Defaults.getLessonData(app).containsKey(today))
        assertFalse(oldText.exists())
    }

    @Test
    fun aDownloadCutShortLeavesNoFile() {
        // Built on its own, so writeResponseBodyToDisk can be called without running a sync.
        val service = Robolectric.buildService(SyncService::class.java).create().get()
        val file = AppUtil.textFileForDate(today, app)
        // the body ends before its declared 10 bytes: quietly, or with OkHttp's error
        val cut = object : ForwardingSource(Buffer().writeUtf8("[]")) {
            override fun read(sink: Buffer, byteCount: Long) =
                super.read(sink, byteCount).also { if (it == -1L) throw ProtocolException("unexpected end of stream") }
        }
        for (source in listOf(Buffer().writeUtf8("[]"), Okio.buffer(cut))) {
            // Each body declares 10 bytes but holds only 2; either way of ending short must give
            // false and leave no file behind.
            assertFalse(service.writeResponseBodyToDisk(file, ResponseBody.create(null, 10, source)))
            assertFalse(file.exists())
        }
    }
}
