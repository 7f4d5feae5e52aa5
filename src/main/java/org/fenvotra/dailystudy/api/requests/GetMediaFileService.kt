/*
 * Declares the file download GET by id; @Streaming leaves the body unbuffered for the caller to
 * read.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

interface GetMediaFileService {
    @GET("https://api.fenvotra.org/api/utils/file")
    @Streaming
    fun request(
        @Query("id") mediaId: Long): Call<ResponseBody>
}
