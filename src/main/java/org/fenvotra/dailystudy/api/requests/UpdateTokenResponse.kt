/*
 * Holds the status and data strings of the device-registration reply under Gson names; both are
 * private, so only this class can read them.
 */
package org.fenvotra.dailystudy.api.requests

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.fenvotra.dailystudy.api.response.BaseResponseModel

class UpdateTokenResponse : BaseResponseModel() {

    @SerializedName("status")
    @Expose
    private val status: String? = null
    @SerializedName("data")
    @Expose
    private val data: String? = null

}
