/*
 * Holds one study track read from JSON with capitalized keys, skipping unknown keys;
 * GetLessonsRangeResponse.toDay builds these from each API item, leaving media null when the item
 * has none.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Track (
    @JsonProperty("Name")
    var name: String? = null,

    @JsonProperty("HebrewName")
    var hebrewName: String? = null,

    @JsonProperty("Subject")
    var subject : Long? = null,

    @JsonProperty("Description")
    var description: String? = null,

    @JsonProperty("TextUrl")
    var textUrl: String? = null,

    @JsonProperty("Media")
    var media: ArrayList<Media>? = null
)
