/*
 * Returns below10Value on devices below Android 10 (API 29), otherwise the receiver.
 */
package org.fenvotra.dailystudy.util

import android.os.Build

fun Long.orIfUnderAndroid10(below10Value: Long): Long {
    return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        below10Value
    } else {
        this
    }
}
