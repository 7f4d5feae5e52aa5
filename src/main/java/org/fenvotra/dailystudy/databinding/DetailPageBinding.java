package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.savvyapps.togglebuttonlayout.ToggleButtonLayout;

import org.fenvotra.dailystudy.R;

/**
 * Holds the views of R.layout.detail_page, one page of the lesson pager. The root is the
 * SwipeRefreshLayout with the swipe_refresh_detail id. webViewContainerConstraintLayout is the
 * scroll view's only child; the shared WebView is added to it at index 3, after the date,
 * description and language toggle container and before afterWebViewSpace.
 */
public final class DetailPageBinding implements ViewBinding {
  @NonNull
  private final SwipeRefreshLayout rootView;

  @NonNull
  public final Space afterWebViewSpace;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView description;

  @NonNull
  public final NestedScrollView detailPageScrollView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshDetail;

  @NonNull
  public final ToggleButtonLayout toggleButtonLanguage;

  @NonNull
  public final FrameLayout toggleButtonLanguageContainer;

  @NonNull
  public final ConstraintLayout webViewContainerConstraintLayout;

  private DetailPageBinding(@NonNull SwipeRefreshLayout rootView,
      @NonNull Space afterWebViewSpace, @NonNull TextView date, @NonNull TextView description,
      @NonNull NestedScrollView detailPageScrollView,
      @NonNull SwipeRefreshLayout swipeRefreshDetail,
      @NonNull ToggleButtonLayout toggleButtonLanguage,
      @NonNull FrameLayout toggleButtonLanguageContainer,
      @NonNull ConstraintLayout webViewContainerConstraintLayout) {
    this.rootView = rootView;
    this.afterWebViewSpace = afterWebViewSpace;
    this.date = date;
    this.description = description;
    this.detailPageScrollView = detailPageScrollView;
    this.swipeRefreshDetail = swipeRefreshDetail;
    this.toggleButtonLanguage = toggleButtonLanguage;
    this.toggleButtonLanguageContainer = toggleButtonLanguageContainer;
    this.webViewContainerConstraintLayout = webViewContainerConstraintLayout;
  }

  @Override
  @NonNull
  public SwipeRefreshLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DetailPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DetailPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent (the pager's RecyclerView) only supplies layout params; pages must fill it.
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.detail_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DetailPageBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // Lookups run in field order, and the first missing one breaks out to the throw below.
    missingId: {
      id = R.id.after_web_view_space;
      Space afterWebViewSpace = ViewBindings.findChildViewById(rootView, id);
      if (afterWebViewSpace == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.detail_page_scroll_view;
      NestedScrollView detailPageScrollView = ViewBindings.findChildViewById(rootView, id);
      if (detailPageScrollView == null) {
        break missingId;
      }

      // swipeRefreshDetail is the root itself, so it needs no lookup. The cast throws
      // ClassCastException if rootView is not a SwipeRefreshLayout.
      SwipeRefreshLayout swipeRefreshDetail = (SwipeRefreshLayout) rootView;

      id = R.id.toggle_button_language;
      ToggleButtonLayout toggleButtonLanguage = ViewBindings.findChildViewById(rootView, id);
      if (toggleButtonLanguage == null) {
        break missingId;
      }

      id = R.id.toggle_button_language_container;
      FrameLayout toggleButtonLanguageContainer = ViewBindings.findChildViewById(rootView, id);
      if (toggleButtonLanguageContainer == null) {
        break missingId;
      }

      id = R.id.web_view_container_constraint_layout;
      ConstraintLayout webViewContainerConstraintLayout =
          ViewBindings.findChildViewById(rootView, id);
      if (webViewContainerConstraintLayout == null) {
        break missingId;
      }

      return new DetailPageBinding((SwipeRefreshLayout) rootView, afterWebViewSpace, date,
          description, detailPageScrollView, swipeRefreshDetail, toggleButtonLanguage,
          toggleButtonLanguageContainer, webViewContainerConstraintLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
