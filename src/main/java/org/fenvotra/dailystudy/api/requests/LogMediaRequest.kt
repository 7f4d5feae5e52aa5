/*
 * Sends one media log entry: the constructor forwards its values to LogMediaService, using
 * articleId both as query and as form field, and leaves authenticate at its default.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.http.HttpRequest

class LogMediaRequest(
    logPk: Long,
    articleId: Long,
    mediaId: Long,
    what: String,
    position: Long,
    percent: Long,
    callback: AppHttpCallback<ResponseBody>
) :
    HttpRequest<ResponseBody, LogMediaService>(callback, LogMediaService::class.java) {

    init {
        setResponse(service.request(articleId,logPk,articleId,mediaId,what,position,percent))
    }

}
