/*
 * Holds the process-wide context that AppUtil helpers read; init must run before they are used.
 */
package org.fenvotra.dailystudy.util

import android.content.Context
import androidx.annotation.Keep

@Keep
object CommonsCore {

    @JvmField
    var context: Context? = null

    fun init(context: Context) {
        // Keeping the application context avoids holding a reference to a shorter-lived context
        // such as an Activity.
        CommonsCore.context = context.applicationContext
    }

}
