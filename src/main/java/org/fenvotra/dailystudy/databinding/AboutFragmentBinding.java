/*
 * Binds R.layout.about_fragment, whose root is a ListView. Both inflate overloads build the tree
 * unattached, add it to the parent only when asked, and pass the root to bind, which wraps it.
 */
package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.fenvotra.dailystudy.R;

/**
 * The layout is a single ListView, so no child views are bound; only the root is kept.
 */
public final class AboutFragmentBinding implements ViewBinding {
  @NonNull
  private final ListView rootView;

  private AboutFragmentBinding(@NonNull ListView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ListView getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here and adding the root afterwards means bind gets about_fragment's own root,
    // not the parent. attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.about_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutFragmentBinding bind(@NonNull View rootView) {
    // @NonNull is not enforced at run time, so a null root is still caught here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the root is not a ListView.
    return new AboutFragmentBinding((ListView) rootView);
  }
}
