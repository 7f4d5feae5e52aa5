/*
 * Builds the file-link lookup for one article id and passes the call to HttpRequest, typed for an
 * unparsed ResponseBody.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.http.HttpRequest

class GetMediaFileLinkRequest(articleId: Long, callback: AppHttpCallback<ResponseBody>) :
    HttpRequest<ResponseBody, GetMediaFileLinkService>(callback, GetMediaFileLinkService::class.java, 30) {

    init { setResponse(service.request(articleId)) }

}
