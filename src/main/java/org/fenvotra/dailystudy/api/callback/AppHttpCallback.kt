package org.fenvotra.dailystudy.api.callback

import android.content.Context

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A successful response goes to onSuccess with its body. A failed one goes to onError with the
 * server's error text (for example "AUTH_TIME"), or the HTTP message when the body is empty; a
 * failed call with the exception's message.
 */
open class AppHttpCallback<T>(val context: Context) : Callback<T> {

    open fun onSuccess(data: T?) {}

    open fun onError(errorMessage: String?) {}

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            onSuccess(response.body())
        } else {
            onError(response.errorBody()?.string()?.takeIf { it.isNotBlank() } ?: response.message())
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        onError(t.localizedMessage ?: t.toString())
    }
}
