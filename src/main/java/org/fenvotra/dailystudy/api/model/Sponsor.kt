/*
 * Sponsor text and link, read from capitalized JSON keys Text and Link.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class Sponsor(
    @JsonProperty("Text")var text: String? = null,
    @JsonProperty("Link")var link: String? = null
)
