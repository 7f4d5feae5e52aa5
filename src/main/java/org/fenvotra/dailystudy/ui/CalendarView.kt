/*
 * A card that shows a six-week grid through a CalendarAdapter, with English/Hebrew tabs, month
 * chevrons and a today button. updateCalendar is the single rebuild path: it creates the adapter
 * on its first call, chooses the calendar system, fills 42 dates and hands them to the adapter.
 * offsetDate holds the month reached with the chevrons; while it is null the grid follows the
 * adapter's selection, and passing a selectedDate clears it.
 */
package org.fenvotra.dailystudy.ui

import android.content.Context
import android.icu.util.Calendar
import android.icu.util.ULocale
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.cardview.widget.CardView
import com.google.android.material.tabs.TabLayout
import java.util.ArrayList
import java.util.Date
import org.fenvotra.dailystudy.app.Analytics
import org.fenvotra.dailystudy.databinding.CalendarLayoutBinding
import org.fenvotra.dailystudy.util.AppUtil

class CalendarView(context: Context, attrs: AttributeSet): CardView(context, attrs) {
  private var _binding: CalendarLayoutBinding? = null
  /**
   * This getter throws until init has inflated the layout.
   */
  private val binding: CalendarLayoutBinding get() = _binding!!

  @get:JvmName("getIsHebrewCalendar")
  val isHebrewCalendar: Boolean
    get() = (binding.calendarGrid.adapter as CalendarAdapter?)?.isHebrewCalendar ?: false

  private var DAYS_COUNT: Int
  private var offsetDate: Date? = null

  private fun activeULocale(isHebrew: Boolean): ULocale {
    return if (isHebrew) ULocale("@calendar=hebrew") else ULocale.getDefault()
  }

  private fun activeCalendar(isHebrew: Boolean): Calendar {
    return Calendar.getInstance(activeULocale(isHebrew))
  }

  /**
   * The adapter is cast without a null check, so updateCalendar must run first. For example,
   * moving one month ahead from 31 January pins the date to the end of February, and the day does
   * not matter because the rebuild starts from the 1st.
   */
  private fun setOffsetDate(monthOffset: Int? = null, monthNum: Int? = null) {
    val adapter = binding.calendarGrid.adapter as CalendarAdapter
    val calendar = activeCalendar(adapter.isHebrewCalendar)
    calendar.time = offsetDate ?: adapter.getSelectedDate()

    if (monthOffset != null) {
      calendar.add(Calendar.MONTH, monthOffset)
    } else if (monthNum != null) {
      calendar.set(Calendar.MONTH, monthNum)
    }

    offsetDate = calendar.time
    // The adapter receives the new offset before the rebuild so that its graying uses the newly
    // shown month, and no selectedDate is passed, so offsetDate and the selection survive.
    adapter.setOffsetDate(offsetDate!!)
    updateCalendar(isHebrew = isHebrewCalendar)
    adapter.notifyDataSetChanged()
  }

  fun updateCalendar(
    selectedDate: Date? = null,
    isHebrew: Boolean? = null,
    onDateChangeListener: CalendarAdapter.OnDateChangeListener? = null
  ) {
    // On later calls a passed listener does not replace the adapter's listener and is used only by
    // the today button.
    val adapter = binding.calendarGrid.adapter as CalendarAdapter?
      ?: CalendarAdapter(context, onDateChangeListener)

    binding.todayButton.setOnClickListener {
      (onDateChangeListener ?: adapter.onDateChangeListener)?.onSelectedDateChange(Date())
    }
    // The button is disabled only when a date was passed and its date key equals today's key.
    binding.todayButton.isEnabled = selectedDate == null || AppUtil.dateKeyFor(selectedDate) != AppUtil.dateKeyFor(Date())

    if (binding.calendarGrid.adapter == null) {
      binding.calendarGrid.adapter = adapter
    }

    // populate dates
    val cells = ArrayList<Date>()
    val currentCalendar = activeCalendar(isHebrew == true)
    // A passed date comes first, since it clears offsetDate below; then offsetDate, then the
    // adapter's current selection. A null isHebrew means Gregorian.
    currentCalendar.time = selectedDate ?: offsetDate ?: adapter.getSelectedDate()

    // populate month text
    binding.monthName.text = AppUtil.dateFormat(
      currentCalendar.time,
      "MMMM yyyy",
      isHebrew == true
    )

    // back up to the first day of the week containing the first day of the month
    currentCalendar.set(Calendar.DAY_OF_MONTH, 1)
    // ICU numbers Sunday as 1, so this moves back to the Sunday on or before the 1st: if the 1st
    // is a Wednesday (4), it moves back 3 days. At most 6 leading days plus 31 month days fit
    // within the 42 cells.
    currentCalendar.add(Calendar.DATE, -(currentCalendar[Calendar.DAY_OF_WEEK] - 1))

    // fill 6 week calendar
    while (cells.size < DAYS_COUNT) {
      cells.add(currentCalendar.time)
      currentCalendar.add(Calendar.DATE, 1)
    }

    // only reset these if the adapter date was reset from outside
    if (selectedDate != null) {
      offsetDate = null
      // This runs after the cells were built from selectedDate, and it also moves the adapter's
      // offset to that date.
      adapter.setSelectedDate(selectedDate)
    }

    // A null isHebrew becomes Gregorian here as well, so a redraw must pass the current mode to
    // keep the Hebrew grid.
    adapter.setupCells(cells, isHebrew ?: false)
  }

  init {
    // inflate views
    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    _binding = CalendarLayoutBinding.inflate(inflater, this, true)

    binding.tabs.addTab(binding.tabs.newTab().setText("English"))
    binding.tabs.addTab(binding.tabs.newTab().setText("Hebrew"))
    binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
      override fun onTabSelected(tab: TabLayout.Tab?) {
        Analytics.from(context)?.sendEvent("select_calendar_language", tab?.text.toString())

        // Position 1 is the Hebrew tab added above.
        updateCalendar(isHebrew = binding.tabs.selectedTabPosition == 1)
      }

      override fun onTabUnselected(tab: TabLayout.Tab?) {}
      override fun onTabReselected(tab: TabLayout.Tab?) {}
    })

    binding.monthChevronLeft.setOnClickListener {
      setOffsetDate(monthOffset = -1)

      // The event is sent after setOffsetDate, so it carries the new month's title.
      Analytics.from(context)?.sendEvent(
        "tap_calendar_month_behind", (binding.monthName.text ?: "").toString()
      )
    }

    binding.monthChevronRight.setOnClickListener {
      setOffsetDate(monthOffset = 1)

      Analytics.from(context)?.sendEvent(
        "tap_calendar_month_ahead", (binding.monthName.text ?: "").toString()
      )
    }

    // DAYS_COUNT is assigned last in init, and only the rebuilds that the listeners trigger later
    // read it.
    DAYS_COUNT = 7 * 6
  }
}
