/*
 * Holds a text's title and its Hebrew, Mixed and Native versions, which Jackson reads from
 * capitalized keys.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

@JsonIgnoreProperties(ignoreUnknown = true)
data class ApiTextItem(
        @JsonProperty("Title") var title: String? = null,

        @JsonProperty("Hebrew") var hebrew: String? = null,
        @JsonProperty("Mixed") var mixed: String? = null,
        @JsonProperty("Native") var native: String? = null,

        @JsonProperty("HebrewPublisher") var hebrewPublisher: String? = null,
        @JsonProperty("MixedPublisher") var mixedPublisher: String? = null,
        @JsonProperty("NativePublisher") var nativePublisher: String? = null
)
