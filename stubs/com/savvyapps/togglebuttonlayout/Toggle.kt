/*
 * Stand-in for com.savvyapps:togglebuttonlayout, which no registry serves: only the members the
 * app calls. See ToggleButtonLayout.
 */
package com.savvyapps.togglebuttonlayout

import android.view.View

/** One toggle of a ToggleButtonLayout: its id and the view drawn for it. */
class Toggle(val id: Int, val title: String) {
    var toggleView: View? = null
}
