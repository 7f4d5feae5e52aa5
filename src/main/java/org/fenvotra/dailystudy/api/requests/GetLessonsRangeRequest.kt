/*
 * Wraps the lessons-range call: the constructor builds the Retrofit call from its four optional
 * arguments and hands it to HttpRequest through setResponse, typed as a list of
 * GetLessonsRangeResponse.
 */
package org.fenvotra.dailystudy.api.requests

import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.http.HttpRequest

class GetLessonsRangeRequest(back:Int?, forward:Int?, date:String?, israel:Boolean?, callback: AppHttpCallback<ArrayList<GetLessonsRangeResponse>>) :
    HttpRequest<ArrayList<GetLessonsRangeResponse>, GetLessonsRangeService>(
        callback, GetLessonsRangeService::class.java, 60) {

    init {
        setResponse((service.request(back, forward, date, israel)))
    }

}
