package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.fenvotra.dailystudy.R;

/**
 * Holds the views of R.layout.content_main under a LinearLayout root. activity_main includes this
 * layout under the contentMain id, so the root there carries that id instead of its own.
 */
public final class ContentMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View alwaysOpenMenu;

  @NonNull
  public final FragmentContainerView navHostFragment;

  private ContentMainBinding(@NonNull LinearLayout rootView, @NonNull View alwaysOpenMenu,
      @NonNull FragmentContainerView navHostFragment) {
    this.rootView = rootView;
    this.alwaysOpenMenu = alwaysOpenMenu;
    this.navHostFragment = navHostFragment;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The FragmentContainerView creates its NavHostFragment while inflating, so the inflater must
    // come from a FragmentActivity. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.content_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentMainBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    missingId: {
      id = R.id.alwaysOpenMenu;
      View alwaysOpenMenu = ViewBindings.findChildViewById(rootView, id);
      if (alwaysOpenMenu == null) {
        break missingId;
      }

      id = R.id.nav_host_fragment;
      FragmentContainerView navHostFragment = ViewBindings.findChildViewById(rootView, id);
      if (navHostFragment == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ContentMainBinding((LinearLayout) rootView, alwaysOpenMenu, navHostFragment);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
