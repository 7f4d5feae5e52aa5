package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.fenvotra.dailystudy.R;

/**
 * Holds the views of R.layout.author_list_item, one row of the speaker (track) selector, under a
 * ConstraintLayout root. The three fields are never null once the object is constructed.
 */
public final class AuthorListItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CheckBox subscribedButton;

  @NonNull
  public final TextView trackListItemAuthor;

  @NonNull
  public final TextView trackListItemLesson;

  private AuthorListItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox subscribedButton, @NonNull TextView trackListItemAuthor,
      @NonNull TextView trackListItemLesson) {
    this.rootView = rootView;
    this.subscribedButton = subscribedButton;
    this.trackListItemAuthor = trackListItemAuthor;
    this.trackListItemLesson = trackListItemLesson;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthorListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthorListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here and the view is attached by hand below.
    // attachToParent true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.author_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthorListItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // The first of the three ids not found is the one named in the exception, and later ids are
    // not checked.
    missingId: {
      id = R.id.subscribed_button;
      CheckBox subscribedButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribedButton == null) {
        break missingId;
      }

      id = R.id.track_list_item_author;
      TextView trackListItemAuthor = ViewBindings.findChildViewById(rootView, id);
      if (trackListItemAuthor == null) {
        break missingId;
      }

      id = R.id.track_list_item_lesson;
      TextView trackListItemLesson = ViewBindings.findChildViewById(rootView, id);
      if (trackListItemLesson == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, or this cast throws ClassCastException.
      return new AuthorListItemBinding((ConstraintLayout) rootView, subscribedButton,
          trackListItemAuthor, trackListItemLesson);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
