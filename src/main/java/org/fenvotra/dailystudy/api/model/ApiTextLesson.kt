/*
 * Jackson model of a text lesson, holding its date, numeric subject, title, subtitle and a list of
 * ApiTextItem entries, all nullable.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * Unknown JSON keys are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class ApiTextLesson(
    @JsonProperty("Date") var date: Date? = null,
    @JsonProperty("Subject") var subject: Long? = null,
    @JsonProperty("Subtitle") var subtitle: String? = null,
    @JsonProperty("Text") var text: ArrayList<ApiTextItem>? = null,
    @JsonProperty("Title") var title: String? = null
)
