/*
 * Builds the daily-study texts call from subjects, language, date and the Israel flag, and passes
 * it to HttpRequest typed for a raw ResponseBody.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.http.HttpRequest

class GetLessonsTextRequest(subjects:String, lang:String, date:String, israel:Boolean, callback: AppHttpCallback<ResponseBody>) :
    HttpRequest<ResponseBody, GetLessonsTextService>(
        callback, GetLessonsTextService::class.java, 60) {

    init {
        setResponse((service.request(subjects, lang, date, israel)))
    }

}
