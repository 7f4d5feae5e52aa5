package org.fenvotra.dailystudy.api

import java.net.URL
import java.security.MessageDigest
import java.util.Date

/**
 * The Authorization header the lesson server asks for: the device time in seconds and a SHA-256
 * signature of that time with the URL's path and query, "Signature time=T, signature=HEX". The
 * server answers "AUTH_TIME" when T is far from its own time.
 */
object AuthorizationHeader {

    @JvmStatic
    fun getSignatureAuthorizationHeader(url: String): String {
        val time = Date().time / 1000
        val digest = MessageDigest.getInstance("SHA-256").digest("$time:${URL(url).file}".toByteArray())
        return "Signature time=$time, signature=" + digest.joinToString("") { "%02x".format(it) }
    }
}
