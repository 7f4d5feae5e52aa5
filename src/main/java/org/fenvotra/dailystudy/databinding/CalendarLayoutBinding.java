/*
 * Binds R.layout.calendar_layout. inflate builds the tree without attaching it, adds it to the
 * parent only when asked, and passes the root to bind. bind looks up six required children by id
 * and keeps them with the root in final fields. A failed lookup leaves the labeled block and
 * becomes a NullPointerException naming that id, so a returned binding never holds a null view.
 */
package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;

import org.fenvotra.dailystudy.R;

/**
 * Holds the views of R.layout.calendar_layout under a LinearLayout root. CalendarView inflates it
 * into itself, and calendarGrid takes a CalendarAdapter whose cells are custom_calendar_day.
 */
public final class CalendarLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final GridView calendarGrid;

  @NonNull
  public final ImageButton monthChevronLeft;

  @NonNull
  public final ImageButton monthChevronRight;

  @NonNull
  public final TextView monthName;

  @NonNull
  public final TabLayout tabs;

  @NonNull
  public final Button todayButton;

  /**
   * Private, so each instance comes from bind after all six lookups have succeeded.
   */
  private CalendarLayoutBinding(@NonNull LinearLayout rootView, @NonNull GridView calendarGrid,
      @NonNull ImageButton monthChevronLeft, @NonNull ImageButton monthChevronRight,
      @NonNull TextView monthName, @NonNull TabLayout tabs, @NonNull Button todayButton) {
    this.rootView = rootView;
    this.calendarGrid = calendarGrid;
    this.monthChevronLeft = monthChevronLeft;
    this.monthChevronRight = monthChevronRight;
    this.monthName = monthName;
    this.tabs = tabs;
    this.todayButton = todayButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes yield no LayoutParams, so whoever adds the view
   * supplies them.
   */
  @NonNull
  public static CalendarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CalendarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false and adding the root afterwards keeps bind working on calendar_layout's own
    // root rather than on the parent. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.calendar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CalendarLayoutBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // Lookups run in field order, from calendar_grid to today_button. The first missing id ends
    // the block, and later ids are not searched.
    missingId: {
      id = R.id.calendar_grid;
      // The lookup's result type is not checked, so a view of another class carrying this id fails
      // here with ClassCastException.
      GridView calendarGrid = ViewBindings.findChildViewById(rootView, id);
      if (calendarGrid == null) {
        break missingId;
      }

      id = R.id.month_chevron_left;
      ImageButton monthChevronLeft = ViewBindings.findChildViewById(rootView, id);
      if (monthChevronLeft == null) {
        break missingId;
      }

      id = R.id.month_chevron_right;
      ImageButton monthChevronRight = ViewBindings.findChildViewById(rootView, id);
      if (monthChevronRight == null) {
        break missingId;
      }

      id = R.id.month_name;
      TextView monthName = ViewBindings.findChildViewById(rootView, id);
      if (monthName == null) {
        break missingId;
      }

      id = R.id.tabs;
      TabLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      id = R.id.today_button;
      Button todayButton = ViewBindings.findChildViewById(rootView, id);
      if (todayButton == null) {
        break missingId;
      }

      // The root cast throws ClassCastException when calendar_layout's root is not a LinearLayout.
      return new CalendarLayoutBinding((LinearLayout) rootView, calendarGrid, monthChevronLeft,
          monthChevronRight, monthName, tabs, todayButton);
    }
    // getResourceName gives the full package:type/entry name, so a missing tabs view is reported
    // with a name ending in id/tabs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
