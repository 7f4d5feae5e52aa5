/*
 * Builds the media file download for one media id and passes the streaming call to HttpRequest
 * with a raw ResponseBody type.
 */
package org.fenvotra.dailystudy.api.requests

import okhttp3.ResponseBody
import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.http.HttpRequest

class GetMediaFileRequest(mediaId: Long, callback: AppHttpCallback<ResponseBody>) :
    HttpRequest<ResponseBody, GetMediaFileService>(callback, GetMediaFileService::class.java, 180) {

    init { setResponse(service.request(mediaId)) }

}
