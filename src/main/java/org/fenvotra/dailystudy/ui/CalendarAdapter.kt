/*
 * Backs a month grid of day cells. Each item is a Date, which getView shows as a TextView with its
 * day of month, styled against three reference dates: the shown month (the offset), today and the
 * selection. Every reference is kept in both a Gregorian and a Hebrew ICU calendar, and the
 * active* methods pick the pair that matches isHebrewCalendar, so each comparison stays within one
 * calendar system. A tap only reports the cell's date to the listener and does not select it.
 */
package org.fenvotra.dailystudy.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.icu.util.Calendar
import android.icu.util.ULocale
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import java.util.ArrayList
import java.util.Date
import org.fenvotra.dailystudy.R

class CalendarAdapter(context: Context,
                      var onDateChangeListener: OnDateChangeListener?) : ArrayAdapter<Date>(context, R.layout.custom_calendar_day, ArrayList<Date>()) {
  /**
   * The renamed getter keeps the Java name getIsHebrewCalendar, and only setupCells changes the
   * value.
   */
  @get:JvmName("getIsHebrewCalendar")
  var isHebrewCalendar: Boolean = false
    private set

  /**
   * getView points this scratch calendar at each cell's date before comparing, so its value holds
   * only within one getView call.
   */
  private val calendar = Calendar.getInstance()
  private val calendarToday = Calendar.getInstance()
  private val calendarOffset = Calendar.getInstance()
  private val calendarSelectedDate = Calendar.getInstance()

  private val calendarHebrew = Calendar.getInstance(ULocale("@calendar=hebrew"))
  private val calendarTodayHebrew = Calendar.getInstance(ULocale("@calendar=hebrew"))
  private val calendarOffsetHebrew = Calendar.getInstance(ULocale("@calendar=hebrew"))
  private val calendarSelectedDateHebrew = Calendar.getInstance(ULocale("@calendar=hebrew"))

  private var offsetDate = Date()
  private var selectedDate = Date()

    /**
     * Today is captured once, when the adapter is built, and the selection and the offset both
     * start at that moment.
     */
    init {
        calendarToday.time = Date()
        calendarTodayHebrew.time = Date()

        setOffsetDate(offsetDate)
        setSelectedDate(selectedDate)
    }

  fun setOffsetDate(newOffsetDate: Date) {
    this.offsetDate = newOffsetDate
    calendarOffset.time = newOffsetDate
    calendarOffsetHebrew.time = this.offsetDate
  }

  fun setupCells(dates: ArrayList<Date>, isHebrew: Boolean) {
    isHebrewCalendar = isHebrew
    clear()
    addAll(dates)
  }

  /**
   * This also moves the offset to the selection, so getView then treats the selected date's month
   * as the displayed month.
   */
  fun setSelectedDate(newSelectedDate: Date) {
    selectedDate = newSelectedDate
    calendarSelectedDate.time = newSelectedDate
    calendarSelectedDateHebrew.time = selectedDate

    setOffsetDate(selectedDate)
  }

  fun getSelectedDate(): Date {
    return selectedDate
  }

  @Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
  fun calendarsHaveSameDate(cal1: Calendar, cal2: Calendar): Boolean {
    return ((cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH))
      && calendarsHaveSameMonth(cal1, cal2))
  }

  fun calendarsHaveSameMonth(cal1: Calendar, cal2: Calendar): Boolean {
    return cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
        && cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
  }

  fun activeCalendar(): Calendar {
    return if (isHebrewCalendar) calendarHebrew else calendar
  }

  fun activeCalendarToday(): Calendar {
    return if (isHebrewCalendar) calendarTodayHebrew else calendarToday
  }

  fun activeCalendarOffset(): Calendar {
    return if (isHebrewCalendar) calendarOffsetHebrew else calendarOffset
  }

  fun activeCalendarSelectedDate(): Calendar {
    return if (isHebrewCalendar) calendarSelectedDateHebrew else calendarSelectedDate
  }

  @SuppressLint("ResourceAsColor")
  override fun getView(position: Int, existingView: View?, parent: ViewGroup): View {
    // Given only a layout resource, ArrayAdapter requires the root of custom_calendar_day to be a
    // TextView, and a recycled view still carries the previous cell's styling.
    val tv = super.getView(position, existingView, parent) as TextView

    val calendarDate = getItem(position)
    activeCalendar().time = calendarDate

    // The style is reset first so that a recycled cell loses the bold text, white text or circle
    // background of the date it showed before.
    tv.setTypeface(null, Typeface.NORMAL)
    tv.setTextColor(context.getColor(R.color.subTitle))
    tv.setBackgroundResource(android.R.color.transparent)
    // The cell's epoch millis go into the tag, and the click handler reads the tag instead of
    // capturing calendarDate, so a recycled view reports the date it currently shows.
    tv.tag = activeCalendar().time.time
    tv.setOnClickListener {
      this.onDateChangeListener?.onSelectedDateChange(Date(it.tag as Long))
    }

    // grayed out if day shown is not in the displayed month
    if (!calendarsHaveSameMonth(activeCalendar(), activeCalendarOffset())) {
      tv.setTextColor(Color.parseColor("#E0E0E0"))
    } else {
      // bold primary-colored text for the current date
      if (calendarsHaveSameDate(activeCalendar(), activeCalendarToday())) {
        tv.setTextColor(context.getColor(R.color.colorPrimary))
        tv.setTypeface(null, Typeface.BOLD)
      }

      // filled circle background for selected date
      if (calendarsHaveSameDate(activeCalendar(), activeCalendarSelectedDate())) {
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundResource(R.drawable.round)
      }
    }

    // set date displayed
    tv.text = activeCalendar().get(Calendar.DAY_OF_MONTH).toString()

    return tv
  }

  interface OnDateChangeListener {
    fun onSelectedDateChange(selectedDate: Date)
  }
}
