/*
 * Stand-in for com.savvyapps:togglebuttonlayout, which no registry serves: only the members the
 * app calls. It shows the app's three language toggles (toggle_left = native, toggle_center =
 * mixed, toggle_right = Hebrew) in a row, each drawn with the app's language_toggle_button_view
 * layout and a word, and keeps one of them toggled.
 */
package com.savvyapps.togglebuttonlayout

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import org.fenvotra.dailystudy.R
import org.fenvotra.dailystudy.databinding.LanguageToggleButtonViewBinding

class ToggleButtonLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val toggles = listOf(
        Toggle(R.id.toggle_left, "English"),
        Toggle(R.id.toggle_center, "Both"),
        Toggle(R.id.toggle_right, "עברית")
    )
    private var onToggledListener: ((ToggleButtonLayout, Toggle, Boolean) -> Unit)? = null

    /** The colour of the lines between the toggles. */
    var dividerColor: Int = Color.GRAY
        set(value) {
            field = value
            dividerDrawable = ColorDrawable(value).apply { setBounds(0, 0, 2, 0) }
        }

    init {
        orientation = HORIZONTAL
        showDividers = SHOW_DIVIDER_MIDDLE
        dividerColor = dividerColor
        for (toggle in toggles) {
            val binding = LanguageToggleButtonViewBinding.inflate(LayoutInflater.from(context), this, false)
            binding.root.id = toggle.id
            binding.root.addView(TextView(context).apply { text = toggle.title })
            binding.root.layoutParams = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            binding.root.setOnClickListener {
                setToggled(toggle.id, true)
                onToggledListener?.invoke(this, toggle, true)
            }
            toggle.toggleView = binding.root
            addView(binding.root)
        }
    }

    fun setOnToggledListener(listener: (ToggleButtonLayout, Toggle, Boolean) -> Unit) {
        onToggledListener = listener
    }

    /** Toggles the one with this id on (and the others off), or only it off. */
    fun setToggled(id: Int, toggled: Boolean) {
        for (toggle in toggles) {
            val on = if (toggle.id == id) toggled else toggled.not() && toggle.toggleView?.isSelected == true
            toggle.toggleView?.isSelected = on
            toggle.toggleView?.setBackgroundColor(if (on) Color.parseColor("#FFBBD4F2") else Color.TRANSPARENT)
        }
    }

    fun getToggles(): List<Toggle> = toggles
}
