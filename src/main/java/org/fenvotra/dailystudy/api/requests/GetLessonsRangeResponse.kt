/*
 * Receives one day of the lessons-range reply from JSON and converts it into the app's Day model
 * through toDay. The fields are filled only by deserialization, since their setters are private,
 * and toDay reads them without changing them, putting defaults in place of missing values as it
 * copies.
 */
package org.fenvotra.dailystudy.api.requests

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date
import org.fenvotra.dailystudy.api.model.Ad
import org.fenvotra.dailystudy.api.model.ApiAd
import org.fenvotra.dailystudy.api.model.ApiDedication
import org.fenvotra.dailystudy.api.model.ApiItem
import org.fenvotra.dailystudy.api.model.Day
import org.fenvotra.dailystudy.api.model.JewishCivilDate
import org.fenvotra.dailystudy.api.model.Media
import org.fenvotra.dailystudy.api.model.Sponsor
import org.fenvotra.dailystudy.api.model.Track
import org.fenvotra.dailystudy.api.response.BaseResponseModel

@JsonIgnoreProperties(ignoreUnknown = true)
class GetLessonsRangeResponse : BaseResponseModel() {

    @JsonProperty
    var ad: ApiAd? = null
        private set

    @JsonProperty
    var date: Date? = null
        private set

    @JsonProperty
    var dedication: ApiDedication? = null
        private set

    /**
     * Comes from the hyphenated key is-israel-different; the other fields use their own property
     * names as JSON keys.
     */
    @JsonProperty("is-israel-different")
    var isIsraelDifferent: Boolean? = null
        private set

    @JsonProperty
    var items: ArrayList<ApiItem>? = null
        private set

    @JsonProperty
    var jewishDate: String? = null
        private set

    /**
     * Missing subtitle, subject and author become an empty string, 0 and "Media"; mediaReferences
     * maps bitrate to mediaId, where a null bitrate becomes 0 and a repeated bitrate keeps its
     * last mediaId.
     */
    fun toDay(): Day {
        val day = Day()
        day.jewishCivilDate = JewishCivilDate().also {
            it.jewishDate = jewishDate
            it.gmtDate = date
            // jewishDate is split on "/" and parts 1 and 2 become the display date, so "a/b/c"
            // gives "b, c". Fewer than three parts throws. A null jewishDate leaves it null.
            val parts = jewishDate?.split("/")
            it.jewishDisplayDate = parts?.let { p -> p[1] + ", " + p[2] }
        }
        // Sponsor and Ad are always created; with no dedication or ad in the reply, all their
        // fields are null.
        day.sponsor = Sponsor(dedication?.text, dedication?.url)
        day.ad = Ad(ad?.text, ad?.image, ad?.url)
        day.isIsraelDifferent = isIsraelDifferent
        // Items are sorted by subject, nulls first, before being keyed by title, so subjects 3 and
        // 1 come out as 1 then 3 in iteration order. Because titles are the keys, two items with
        // the same title, or several with none (all "Unknown"), leave only the last one.
        day.tracks = items?.sortedBy { it.subject }?.associate {
            (it.title ?: "Unknown") to Track(
                name = it.title,
                hebrewName = it.shortHebrewTitle,
                subject = it.subject ?: 0,
                description = it.subtitle ?: "",
                textUrl = it.text_url,
                media = it.media?.map { media ->
                    Media(
                        title = media.title,
                        author = media.author ?: "Media",
                        videoArticleId = media.videoArticleId,
                        audioArticleId = media.audioArticleId,
                        primaryMediaArticleId = media.primaryMediaArticleId,
                        videoStreamingUrl = media.videoStreamingUrl,
                        audioStreamingUrl = media.audioStreamingUrl,
                        streamingUrl = media.streamingUrl,
                        mediaReferences = media.mediaReferences?.associate { mr ->
                            (mr.bitrate ?: 0L) to mr.mediaId
                        } as HashMap<Long, Long>?
                    )
                } as ArrayList<Media>?
            )
        } as HashMap<String, Track>?

        return day
    }

}
