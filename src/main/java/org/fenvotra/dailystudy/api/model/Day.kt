/*
 * Jackson model of one day's payload, grouping an ad, sponsor, combined Jewish and civil date and
 * string-keyed tracks; fields stay null when absent.
 */
package org.fenvotra.dailystudy.api.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.HashMap

@JsonIgnoreProperties(ignoreUnknown = true)
class Day {
    @JsonProperty
    var ad: Ad? = null

    @JsonProperty("isIsraelDifferent")
    var isIsraelDifferent: Boolean? = null

    @JsonProperty
    var jewishCivilDate: JewishCivilDate? = null

    @JsonProperty("lastAccessed")
    var lastAccessed: Long? = null

    @JsonProperty
    var sponsor: Sponsor? = null

    /**
     * Keys come from the field names of the JSON tracks object.
     */
    @JsonProperty
    var tracks: HashMap<String, Track>? = null
}
