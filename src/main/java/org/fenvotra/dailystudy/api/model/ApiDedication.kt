/*
 * Holds a dedication's text and url, either of which may be null.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Unmatched keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ApiDedication(
        @JsonProperty("text") var text: String? = null,
        @JsonProperty("url") var url: String? = null
)
