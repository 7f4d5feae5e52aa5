/*
 * Wraps android.util.Log with one shared tag and an on/off switch; each level method drops null
 * messages and writes nothing while disabled.
 */
package org.fenvotra.dailystudy.util

import android.util.Log

@Suppress("MemberVisibilityCanBePrivate")
object KLog {
  /**
   * Stays "TAG" until setTAG changes it for all later calls.
   */
  private var TAG = "TAG"
  private var writeLogs = true

  fun setEnabled(enabled: Boolean) {
    writeLogs = enabled
  }

  fun setTAG(TAG: String) {
    KLog.TAG = TAG
  }

  fun d(logMessage: String?) {
    if (writeLogs && logMessage != null) {
      Log.d(TAG, logMessage)
    }
  }

  fun e(logMessage: String?) {
    if (writeLogs && logMessage != null) {
      Log.e(TAG, logMessage)
    }
  }

  fun i(logMessage: String?) {
    if (writeLogs && logMessage != null) {
      Log.i(TAG, logMessage)
    }
  }
}
