/*
 * Declares the texts GET with four required query parameters; @Streaming makes Retrofit return the
 * body without reading it into memory, so the receiver must read and close it.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import retrofit2.http.Streaming

interface GetLessonsTextService {
    @GET("https://api.fenvotra.org/api/content/dailystudytexts")
    @Headers("accept: application/json", "Content-Type: application/json")
    @Streaming
    fun request(
        @Query("subjects") subjects:String,
        @Query("lang") lang:String,
        @Query("date") date:String,
        @Query("israel") israel:Boolean): Call<ResponseBody>

}
