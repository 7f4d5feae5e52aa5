/*
 * Binds the home_page_list_item_error layout, which uses the same content, icon_text_overlay and
 * id_text ids as the list item binding but has a LinearLayout root and no parent_layout card.
 * Inflation feeds bind, which resolves the three views in order and throws an exception naming the
 * first one absent.
 */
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

public final class HomePageListItemErrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView iconTextOverlay;

  @NonNull
  public final TextView idText;

  private HomePageListItemErrorBinding(@NonNull LinearLayout rootView, @NonNull TextView content,
      @NonNull TextView iconTextOverlay, @NonNull TextView idText) {
    this.rootView = rootView;
    this.content = content;
    this.iconTextOverlay = iconTextOverlay;
    this.idText = idText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePageListItemErrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePageListItemErrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater size the root for that container without adding
    // it; addView below adds it only when asked.
    View root = inflater.inflate(R.layout.home_page_list_item_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePageListItemErrorBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // A null lookup breaks out here with id left at that view, so the exception after the block
    // names the first missing one, for example content when it is absent even though the other two
    // exist.
    missingId: {
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.icon_text_overlay;
      TextView iconTextOverlay = ViewBindings.findChildViewById(rootView, id);
      if (iconTextOverlay == null) {
        break missingId;
      }

      id = R.id.id_text;
      TextView idText = ViewBindings.findChildViewById(rootView, id);
      if (idText == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new HomePageListItemErrorBinding((LinearLayout) rootView, content, iconTextOverlay,
          idText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
