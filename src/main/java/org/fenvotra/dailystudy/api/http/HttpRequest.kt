package org.fenvotra.dailystudy.api.http

import android.os.Handler
import android.os.Looper

import java.util.concurrent.TimeUnit

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

import okhttp3.OkHttpClient

import org.fenvotra.dailystudy.api.ApiHost
import org.fenvotra.dailystudy.api.AuthorizationHeader
import org.fenvotra.dailystudy.api.callback.AppHttpCallback
import org.fenvotra.dailystudy.util.RuntimeData

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * One call to the lesson API: the subclass builds its call from service in init and hands it to
 * setResponse; execute sends it, and the callback gets the answer on the main thread, as Retrofit
 * does on Android. Every request is signed (AuthorizationHeader), goes to the host ApiHost gives
 * and through RuntimeData's response cache.
 */
open class HttpRequest<T, S>(
    private val callback: AppHttpCallback<T>,
    serviceClass: Class<S>,
    timeoutSeconds: Long = 30
) {

    val service: S
    private var call: Call<T>? = null

    init {
        val client = sharedClient.newBuilder()
            .cache(RuntimeData.getInstance()?.cache)
            .connectTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()
        val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        service = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .addConverterFactory(JacksonConverterFactory.create(mapper))
            .build()
            .create(serviceClass)
    }

    fun setResponse(call: Call<T>) {
        this.call = call
    }

    fun execute() {
        call?.enqueue(callback)
    }

    companion object {
        const val BASE_URL = "https://api.fenvotra.org/"

        /**
         * Every request's client is built from this one, so all share its connections, threads
         * and the interceptor that sends each call to ApiHost's host and signs it.
         */
        private val sharedClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val url = ApiHost.rewrite(chain.request().url().toString())
                chain.proceed(
                    chain.request().newBuilder()
                        .url(url)
                        .header("Authorization", AuthorizationHeader.getSignatureAuthorizationHeader(url))
                        .build()
                )
            }
            .build()
    }
}
