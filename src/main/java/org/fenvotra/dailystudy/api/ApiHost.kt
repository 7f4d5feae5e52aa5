package org.fenvotra.dailystudy.api

import java.net.URI

/**
 * The one setting that points the lesson API at another server: the system property
 * "dailystudy.api" (for example http://127.0.0.1:8080). Unset, every URL keeps its own host.
 */
object ApiHost {

    val override: String?
        get() = System.getProperty("dailystudy.api")

    /** The url with its scheme, host and port replaced by the setting's, when it is set. */
    fun rewrite(url: String): String {
        val base = URI(override ?: return url)
        val u = URI(url)
        return URI(base.scheme, u.userInfo, base.host, base.port, u.path, u.query, u.fragment).toString()
    }
}
