package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.fenvotra.dailystudy.R;

/**
 * Holds the single version text view of R.layout.about_header under a LinearLayout root. The
 * about list adds the root as its header view.
 */
public final class AboutHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView versionTextview;

  private AboutHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView versionTextview) {
    this.rootView = rootView;
    this.versionTextview = versionTextview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets default layout params, which is what addHeaderView expects.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.about_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutHeaderBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    missingId: {
      id = R.id.version_textview;
      TextView versionTextview = ViewBindings.findChildViewById(rootView, id);
      if (versionTextview == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new AboutHeaderBinding((LinearLayout) rootView, versionTextview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
