package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.navigation.NavigationView;

import org.fenvotra.dailystudy.R;
import org.fenvotra.dailystudy.ui.CdoDrawerLayout;

/**
 * Holds the views of R.layout.activity_main, whose root is the app's CdoDrawerLayout with the
 * drawerLayout id. contentMain is the binding of the included content_main layout; the navigation
 * header is not part of this binding and is bound from navView.getHeaderView(0).
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CdoDrawerLayout rootView;

  @NonNull
  public final ContentMainBinding contentMain;

  @NonNull
  public final CdoDrawerLayout drawerLayout;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final ImageButton toolbarCollapseButton;

  @NonNull
  public final ImageView toolbarImageFlame;

  @NonNull
  public final ImageView toolbarImageLogo;

  @NonNull
  public final TextView toolbarTitle;

  private ActivityMainBinding(@NonNull CdoDrawerLayout rootView,
      @NonNull ContentMainBinding contentMain, @NonNull CdoDrawerLayout drawerLayout,
      @NonNull NavigationView navView, @NonNull Toolbar toolbar,
      @NonNull ImageButton toolbarCollapseButton, @NonNull ImageView toolbarImageFlame,
      @NonNull ImageView toolbarImageLogo, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.contentMain = contentMain;
    this.drawerLayout = drawerLayout;
    this.navView = navView;
    this.toolbar = toolbar;
    this.toolbarCollapseButton = toolbarCollapseButton;
    this.toolbarImageFlame = toolbarImageFlame;
    this.toolbarImageLogo = toolbarImageLogo;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public CdoDrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params, and the view is attached afterwards if asked.
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // Lookups run in field order. The first missing one ends the block, and only that id is named
    // in the exception.
    missingId: {
      id = R.id.contentMain;
      View contentMain = ViewBindings.findChildViewById(rootView, id);
      if (contentMain == null) {
        break missingId;
      }
      // The include's root carries the contentMain id, so it is bound as content_main's root.
      ContentMainBinding binding_contentMain = ContentMainBinding.bind(contentMain);

      // drawerLayout is the root itself, so it needs no lookup. The cast throws
      // ClassCastException if rootView is not a CdoDrawerLayout.
      CdoDrawerLayout drawerLayout = (CdoDrawerLayout) rootView;

      id = R.id.navView;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbar_collapse_button;
      ImageButton toolbarCollapseButton = ViewBindings.findChildViewById(rootView, id);
      if (toolbarCollapseButton == null) {
        break missingId;
      }

      id = R.id.toolbar_image_flame;
      ImageView toolbarImageFlame = ViewBindings.findChildViewById(rootView, id);
      if (toolbarImageFlame == null) {
        break missingId;
      }

      id = R.id.toolbar_image_logo;
      ImageView toolbarImageLogo = ViewBindings.findChildViewById(rootView, id);
      if (toolbarImageLogo == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      return new ActivityMainBinding((CdoDrawerLayout) rootView, binding_contentMain,
          drawerLayout, navView, toolbar, toolbarCollapseButton, toolbarImageFlame,
          toolbarImageLogo, toolbarTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
