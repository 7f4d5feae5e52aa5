/*
 * Declares a GET that sends the article id as the id query parameter and returns the body
 * unparsed.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface GetMediaFileLinkService {
    @GET("https://api.fenvotra.org/api/utils/file/link")
    @Headers("accept: application/json")
    fun request(
        @Query("id") articleId: Long): Call<ResponseBody>
}
