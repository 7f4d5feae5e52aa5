/*
 * Holds an ad's text, image and link, which Jackson reads from capitalized JSON keys.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unknown keys are skipped rather than failing the read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Ad(
        @JsonProperty("Text") var text: String? = null,
        @JsonProperty("Image") var image: String? = null,
        @JsonProperty("Link") var link: String? = null
)
