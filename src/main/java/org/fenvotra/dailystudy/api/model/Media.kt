/*
 * Serializable Jackson model of one media item, mapping hyphenated JSON keys to separate audio,
 * video and primary article ids and streaming URLs.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.HashMap

@JsonIgnoreProperties(ignoreUnknown = true)
data class Media(
    @JsonProperty("title") val title: String? = null,
    @JsonProperty("author") val author: String? = null,
    @JsonProperty("video-article-id") val videoArticleId: Long? = null,
    @JsonProperty("audio-article-id") val audioArticleId: Long? = null,
    @JsonProperty("primary-media-article-id") val primaryMediaArticleId: Long? = null,
    @JsonProperty("duration") var duration: String? = null,
    @JsonProperty("audio-streaming-url") val audioStreamingUrl: String? = null,
    @JsonProperty("video-streaming-url") val videoStreamingUrl: String? = null,
    @JsonProperty("streaming-url") val streamingUrl: String? = null,
    @JsonProperty("media-references") val mediaReferences: HashMap<Long, Long>? = null
) : Serializable
