/*
 * Describes one dated study item: its titles, description, text link and a list of media entries,
 * bound by Jackson from hyphenated JSON keys.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.util.ArrayList
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class ApiItem(
        @JsonProperty("date") val date: Date? = null,

        @JsonProperty("subject") val subject: Long? = null,
        @JsonProperty("title") val title: String? = null,
        @JsonProperty("short-hebrew-title") val shortHebrewTitle: String? = null,
        @JsonProperty("subtitle") val subtitle: String? = null,

        @JsonProperty("description") val description: String? = null,

        @JsonProperty("text-url") val text_url: String? = null,

        @JsonProperty("media") val media: ArrayList<ApiMedia>? = null
)
