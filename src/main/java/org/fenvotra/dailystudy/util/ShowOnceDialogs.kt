/*
 * Shows a one-time dialog about a swipe setting whose positive button navigates to the settings
 * screen, guarded by a stored boolean preference.
 */
package org.fenvotra.dailystudy.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavController
import org.fenvotra.dailystudy.R

fun showNewSwipeSettingDialog(context: Context, navController: NavController) {
    if (!Defaults.getPref("did_show_new_swipe_setting_dialog", false)) {
        AlertDialog.Builder(context)
            .setTitle(R.string.swipe_setting_dialog_title)
            .setMessage(R.string.swipe_setting_dialog_msg)
            .setPositiveButton(R.string.settings) { _, _ ->
                navController.navigate(R.id.settingsFragment)
            }
            .setNegativeButton(R.string.got_it) { _, _ ->
            }
            .show()
        // show() does not block, so the flag is saved as soon as the dialog appears, whichever
        // button is pressed or if none is.
        Defaults.modifyPref("did_show_new_swipe_setting_dialog", true)
    }
}
