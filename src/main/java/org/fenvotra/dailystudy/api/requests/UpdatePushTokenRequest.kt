/*
 * Builds the device-registration call from the push token and language, either of which may be
 * null, and hands it to HttpRequest.
 */
package org.fenvotra.dailystudy.api.requests

import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.api.http.HttpRequest

class UpdatePushTokenRequest(regId: String?, language: String?, callback: AppHttpCallback<UpdateTokenResponse>) :
    HttpRequest<UpdateTokenResponse, UpdatePushTokenService>(callback, UpdatePushTokenService::class.java) {

    init { setResponse(service.request(regId,language)) }

}
