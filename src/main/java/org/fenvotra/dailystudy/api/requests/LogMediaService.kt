/*
 * Declares a form-encoded POST for media log entries; logpk, articleid, mediaid, what, position
 * and percent go in the body, while articleId and authenticate go in the URL.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface LogMediaService {
    /**
     * Callers that omit authenticate, such as LogMediaRequest, send authenticate=true.
     */
    @FormUrlEncoded
    @Headers("accept: text/plain", "Cookie: dev-branch=")
    @POST("https://api.fenvotra.org/api/content/multimedia/log")
    fun request(
        @Query("articleId") articleId: Long,
        @Field("logpk") logPk: Long,
        @Field("articleid") articleIdAgain: Long,
        @Field("mediaid") mediaId: Long,
        @Field("what") what: String,
        @Field("position") position: Long,
        @Field("percent") percent: Long,
        @Query("authenticate") authenticate: Boolean = true
    ): Call<ResponseBody>
}
