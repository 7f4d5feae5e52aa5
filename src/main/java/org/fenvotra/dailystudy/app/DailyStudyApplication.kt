/*
 * Sets up the app's shared preferences, common core and runtime data, in that order, once when the
 * process is created.
 */
package org.fenvotra.dailystudy.app

import android.app.Application

import org.fenvotra.dailystudy.util.CommonsCore
import org.fenvotra.dailystudy.util.Defaults
import org.fenvotra.dailystudy.util.RuntimeData

class DailyStudyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Defaults.initSharedPreferences(this)
        CommonsCore.init(this)
        RuntimeData.init(this)
    }
}
