/*
 * Holds a GMT date beside its Jewish date in raw, display and month-name string forms, filled by
 * Jackson from JSON.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
class JewishCivilDate {
    @JsonProperty
    var gmtDate: Date? = null

    @JsonProperty
    var jewishDate: String? = null

    @JsonProperty
    var jewishDisplayDate: String? = null

    @JsonProperty
    var jewishMonthName: String? = null
}
