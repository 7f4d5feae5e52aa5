/*
 * Holds an ad's image, text and url, which Jackson binds from lowercase JSON keys.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Each field stays null when its key is absent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ApiAd(
        @JsonProperty("image") var image: String? = null,
        @JsonProperty("text") var text: String? = null,
        @JsonProperty("url") var url: String? = null
)
