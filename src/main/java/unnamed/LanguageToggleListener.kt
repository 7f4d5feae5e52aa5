/*
 * Saves the chosen toggle id as the language preference for the held item's subject and applies it
 * to the shared web view; nothing happens while the holder has no item.
 */
package unnamed

import com.savvyapps.togglebuttonlayout.Toggle
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout

import org.fenvotra.dailystudy.util.Defaults

class LanguageToggleListener (
    private val viewHolder: DetailPagerAdapter.ViewHolder,
    private val adapter: DetailPagerAdapter
) : ((ToggleButtonLayout, Toggle, Boolean) -> Unit) {
    override fun invoke(layout: ToggleButtonLayout, toggle: Toggle, selected: Boolean) {
        viewHolder.item?.let {
            Defaults.setLanguagePreference(it.subject.toString(), toggle.id.toString())
            viewHolder.setLanguageToggle(adapter.oneWebview, toggle.id.toString())
        }
    }
}
