/*
 * Carries one media entry's title, author, article ids, streaming URLs and bitrate references.
 * Jackson fills the annotated fields, and the private setters stop other code from reassigning
 * them.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList

@JsonIgnoreProperties(ignoreUnknown = true)
class ApiMedia {
    /**
     * With no name given, the key is the property name.
     */
    @JsonProperty
    var title: String? = null
        private set
    @JsonProperty
    var author: String? = null
        private set
    @JsonProperty("primary-media-article-id")
    var primaryMediaArticleId: Long? = null
        private set

    @JsonProperty("audio-article-id")
    var audioArticleId: Long? = null
        private set
    @JsonProperty("video-article-id")
    var videoArticleId: Long? = null
        private set

    /**
     * The general, audio and video URLs are separate keys, and any of them may be null.
     */
    @JsonProperty("streaming-url")
    var streamingUrl: String? = null
        private set
    @JsonProperty("audio-streaming-url")
    var audioStreamingUrl: String? = null
        private set
    @JsonProperty("video-streaming-url")
    var videoStreamingUrl: String? = null
        private set

    /**
     * Null when the key is absent, not an empty list.
     */
    @JsonProperty("media-references")
    var mediaReferences: ArrayList<ApiMediaReference>? = null
        private set
}
