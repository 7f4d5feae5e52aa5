/*
 * Pairs a media id with its bitrate, both read-only outside the class once Jackson fills them.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
class ApiMediaReference {
    @JsonProperty("media-id")
    var mediaId: Long? = null
        private set
    @JsonProperty("bitrate")
    var bitrate: Long? = null
        private set
}
