/*
 * Posts the device token and language as form fields, omitting null ones; the path is relative, so
 * Retrofit resolves it against the client's base URL.
 */
package org.fenvotra.dailystudy.api.requests

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface UpdatePushTokenService {
    @FormUrlEncoded
    @Headers("accept: application/json")
    @POST("/api/utils/deviceregistration")
    fun request(
        @Field("device_token") token:String?,
        @Field("language") language:String?): Call<UpdateTokenResponse>

}
