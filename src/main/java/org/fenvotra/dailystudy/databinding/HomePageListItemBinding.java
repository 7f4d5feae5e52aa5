/*
 * Binds the home_page_list_item layout to four typed view fields on a ConstraintLayout root.
 * inflate builds the layout and passes its root to bind. bind looks up content, icon_text_overlay,
 * id_text and parent_layout in that order and returns an instance only if all four are present.
 */
package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.fenvotra.dailystudy.R;

public final class HomePageListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final TextView iconTextOverlay;

  @NonNull
  public final TextView idText;

  @NonNull
  public final CardView parentLayout;

  private HomePageListItemBinding(@NonNull ConstraintLayout rootView, @NonNull TextView content,
      @NonNull TextView iconTextOverlay, @NonNull TextView idText,
      @NonNull CardView parentLayout) {
    this.rootView = rootView;
    this.content = content;
    this.iconTextOverlay = iconTextOverlay;
    this.idText = idText;
    this.parentLayout = parentLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePageListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePageListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is decided by attachToParent rather than by the inflater call, so a true value
    // with a null parent fails at addView.
    View root = inflater.inflate(R.layout.home_page_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePageListItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // Leaving the block by break skips the return, so reaching the lines after it means the view
    // named by id was not found. Its resource name goes into the exception message; for example,
    // the message names id_text when only content and icon_text_overlay were found.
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

      id = R.id.parent_layout;
      CardView parentLayout = ViewBindings.findChildViewById(rootView, id);
      if (parentLayout == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout makes this cast throw ClassCastException.
      return new HomePageListItemBinding((ConstraintLayout) rootView, content, iconTextOverlay,
          idText, parentLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
