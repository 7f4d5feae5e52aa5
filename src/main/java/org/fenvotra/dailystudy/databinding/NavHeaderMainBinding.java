/*
 * Binds the nav_header_main layout to eight typed views, among them the app's own CalendarView, a
 * calendar button, two chevron buttons and text views for the day of month and day of week.
 * inflate builds the layout without attaching it unless asked, then hands it to bind. bind
 * resolves each view in a fixed order and either returns a binding that holds all of them or
 * throws an exception naming the first one absent. The private constructor makes bind the only
 * source of instances.
 */
package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.fenvotra.dailystudy.R;
import org.fenvotra.dailystudy.ui.CalendarView;

public final class NavHeaderMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout blueBar;

  @NonNull
  public final ImageButton calendar;

  /**
   * Typed as the app's CalendarView class, so the view at this id must be that class for the
   * lookup to be assigned without a ClassCastException.
   */
  @NonNull
  public final CalendarView calendarView;

  @NonNull
  public final ImageButton chevronLeft;

  @NonNull
  public final ImageButton chevronRight;

  @NonNull
  public final TextView dayOfMonth;

  @NonNull
  public final TextView dayOfWeek;

  @NonNull
  public final ImageView sideLogo;

  private NavHeaderMainBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout blueBar,
      @NonNull ImageButton calendar, @NonNull CalendarView calendarView,
      @NonNull ImageButton chevronLeft, @NonNull ImageButton chevronRight,
      @NonNull TextView dayOfMonth, @NonNull TextView dayOfWeek, @NonNull ImageView sideLogo) {
    this.rootView = rootView;
    this.blueBar = blueBar;
    this.calendar = calendar;
    this.calendarView = calendarView;
    this.chevronLeft = chevronLeft;
    this.chevronRight = chevronRight;
    this.dayOfMonth = dayOfMonth;
    this.dayOfWeek = dayOfWeek;
    this.sideLogo = sideLogo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NavHeaderMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only for layout params; attachToParent below decides whether
    // the root is added to it.
    View root = inflater.inflate(R.layout.nav_header_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NavHeaderMainBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // Eight lookups run in order, each setting id first, and the first null breaks out with id
    // naming that view. So a header that lacks side_logo but holds the other seven reports the
    // side_logo entry after seven successful lookups.
    missingId: {
      id = R.id.blueBar;
      LinearLayout blueBar = ViewBindings.findChildViewById(rootView, id);
      if (blueBar == null) {
        break missingId;
      }

      id = R.id.calendar;
      ImageButton calendar = ViewBindings.findChildViewById(rootView, id);
      if (calendar == null) {
        break missingId;
      }

      id = R.id.calendarView;
      CalendarView calendarView = ViewBindings.findChildViewById(rootView, id);
      if (calendarView == null) {
        break missingId;
      }

      id = R.id.chevron_left;
      ImageButton chevronLeft = ViewBindings.findChildViewById(rootView, id);
      if (chevronLeft == null) {
        break missingId;
      }

      id = R.id.chevron_right;
      ImageButton chevronRight = ViewBindings.findChildViewById(rootView, id);
      if (chevronRight == null) {
        break missingId;
      }

      id = R.id.day_of_month;
      TextView dayOfMonth = ViewBindings.findChildViewById(rootView, id);
      if (dayOfMonth == null) {
        break missingId;
      }

      id = R.id.day_of_week;
      TextView dayOfWeek = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek == null) {
        break missingId;
      }

      id = R.id.side_logo;
      ImageView sideLogo = ViewBindings.findChildViewById(rootView, id);
      if (sideLogo == null) {
        break missingId;
      }

      return new NavHeaderMainBinding((LinearLayout) rootView, blueBar, calendar, calendarView,
          chevronLeft, chevronRight, dayOfMonth, dayOfWeek, sideLogo);
    }
    // getResourceName turns the numeric id into its package:type/entry name so the message is
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
