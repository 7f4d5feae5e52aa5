/*
 * Declares the lessons-range GET; Retrofit drops any null query argument from the URL, so back,
 * forward, date and israel are each optional.
 */
package org.fenvotra.dailystudy.api.requests

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface GetLessonsRangeService {
    @GET("https://api.fenvotra.org/api/v2/calendar/dailystudy/range")
    @Headers("accept: application/json")
    fun request(
        @Query("back") back:Int?,
        @Query("forward") forward:Int?,
        @Query("date") date:String?,
        @Query("israel") israel:Boolean?): Call<ArrayList<GetLessonsRangeResponse>>

}
