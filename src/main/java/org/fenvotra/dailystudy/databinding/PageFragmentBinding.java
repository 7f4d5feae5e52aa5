/*
 * Binds the page_fragment layout to typed, non-null references for its ConstraintLayout root and
 * twenty-six child views. Callers either inflate the layout through one of the inflate overloads,
 * which both end in bind, or pass an already inflated root straight to bind. bind looks each view
 * up by id in a fixed order and stops at the first one it cannot find, throwing an exception that
 * names that id's resource. Only when every lookup succeeds does the private constructor run, so
 * each final field is set once to a view that was found.
 */
package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import org.fenvotra.dailystudy.R;

public final class PageFragmentBinding implements ViewBinding {
  /**
   * Holds the exact view given to bind, cast to ConstraintLayout, and is exposed only through
   * getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout authorSelectorLayer;

  @NonNull
  public final RecyclerView authorSelectorListView;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final ImageButton downloadbutton;

  @NonNull
  public final TextView end;

  @NonNull
  public final TextView fullPlayerAuthor;

  @NonNull
  public final ConstraintLayout fullPlayerLayer;

  @NonNull
  public final TextView fullPlayerTrackTitle;

  @NonNull
  public final ImageButton jumpleft;

  @NonNull
  public final ImageButton jumpright;

  /**
   * Two separate play/pause controls exist, this one from R.id.playPauseButton and playandpause
   * from R.id.playandpause, each with its own field.
   */
  @NonNull
  public final AppCompatImageButton playPauseButton;

  @NonNull
  public final ImageButton playandpause;

  @NonNull
  public final ConstraintLayout playerLayer;

  @NonNull
  public final ProgressBar playerLayerProgressBar;

  @NonNull
  public final SeekBar seekbar;

  @NonNull
  public final Button speed;

  @NonNull
  public final TextView start;

  @NonNull
  public final Button subscribeButtonButton;

  @NonNull
  public final ImageView subscribeButtonImageView;

  @NonNull
  public final TextView subscribeButtonSubtitle;

  @NonNull
  public final TextView subscribeButtonTitle;

  @NonNull
  public final FrameLayout subscribedButton;

  @NonNull
  public final TextView trackAuthor;

  @NonNull
  public final AppCompatImageButton trackSelectorButton;

  @NonNull
  public final TextView trackTitle;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private so that instances come only from bind, which calls it after all twenty-six lookups
   * have returned non-null views.
   */
  private PageFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout authorSelectorLayer,
      @NonNull RecyclerView authorSelectorListView, @NonNull ProgressBar downloadProgress,
      @NonNull ImageButton downloadbutton, @NonNull TextView end,
      @NonNull TextView fullPlayerAuthor, @NonNull ConstraintLayout fullPlayerLayer,
      @NonNull TextView fullPlayerTrackTitle, @NonNull ImageButton jumpleft,
      @NonNull ImageButton jumpright, @NonNull AppCompatImageButton playPauseButton,
      @NonNull ImageButton playandpause, @NonNull ConstraintLayout playerLayer,
      @NonNull ProgressBar playerLayerProgressBar, @NonNull SeekBar seekbar, @NonNull Button speed,
      @NonNull TextView start, @NonNull Button subscribeButtonButton,
      @NonNull ImageView subscribeButtonImageView, @NonNull TextView subscribeButtonSubtitle,
      @NonNull TextView subscribeButtonTitle, @NonNull FrameLayout subscribedButton,
      @NonNull TextView trackAuthor, @NonNull AppCompatImageButton trackSelectorButton,
      @NonNull TextView trackTitle, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.authorSelectorLayer = authorSelectorLayer;
    this.authorSelectorListView = authorSelectorListView;
    this.downloadProgress = downloadProgress;
    this.downloadbutton = downloadbutton;
    this.end = end;
    this.fullPlayerAuthor = fullPlayerAuthor;
    this.fullPlayerLayer = fullPlayerLayer;
    this.fullPlayerTrackTitle = fullPlayerTrackTitle;
    this.jumpleft = jumpleft;
    this.jumpright = jumpright;
    this.playPauseButton = playPauseButton;
    this.playandpause = playandpause;
    this.playerLayer = playerLayer;
    this.playerLayerProgressBar = playerLayerProgressBar;
    this.seekbar = seekbar;
    this.speed = speed;
    this.start = start;
    this.subscribeButtonButton = subscribeButtonButton;
    this.subscribeButtonImageView = subscribeButtonImageView;
    this.subscribeButtonSubtitle = subscribeButtonSubtitle;
    this.subscribeButtonTitle = subscribeButtonTitle;
    this.subscribedButton = subscribedButton;
    this.trackAuthor = trackAuthor;
    this.trackSelectorButton = trackSelectorButton;
    this.trackTitle = trackTitle;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passing a null parent means the root's layout attributes are not turned into layout params
   * until the caller adds it somewhere.
   */
  @NonNull
  public static PageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the parent only supplies layout params here; attaching is done separately
    // below when requested.
    View root = inflater.inflate(R.layout.page_fragment, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageFragmentBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the id of the view
    // whose lookup failed.
    int id;
    // Every failed lookup breaks out of this block to the throw below; the return inside is
    // reached only if all lookups succeed.
    missingId: {
      id = R.id.authorSelectorLayer;
      // findChildViewById returns null when no matching view is found, and that null is what
      // triggers the break.
      ConstraintLayout authorSelectorLayer = ViewBindings.findChildViewById(rootView, id);
      if (authorSelectorLayer == null) {
        break missingId;
      }

      id = R.id.authorSelectorListView;
      RecyclerView authorSelectorListView = ViewBindings.findChildViewById(rootView, id);
      if (authorSelectorListView == null) {
        break missingId;
      }

      id = R.id.downloadProgress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.downloadbutton;
      ImageButton downloadbutton = ViewBindings.findChildViewById(rootView, id);
      if (downloadbutton == null) {
        break missingId;
      }

      id = R.id.end;
      TextView end = ViewBindings.findChildViewById(rootView, id);
      if (end == null) {
        break missingId;
      }

      // Ids mix underscore names such as full_player_author with camelCase ones such as
      // fullPlayerLayer; the fields are camelCase either way.
      id = R.id.full_player_author;
      TextView fullPlayerAuthor = ViewBindings.findChildViewById(rootView, id);
      if (fullPlayerAuthor == null) {
        break missingId;
      }

      id = R.id.fullPlayerLayer;
      ConstraintLayout fullPlayerLayer = ViewBindings.findChildViewById(rootView, id);
      if (fullPlayerLayer == null) {
        break missingId;
      }

      id = R.id.full_player_track_title;
      TextView fullPlayerTrackTitle = ViewBindings.findChildViewById(rootView, id);
      if (fullPlayerTrackTitle == null) {
        break missingId;
      }

      id = R.id.jumpleft;
      ImageButton jumpleft = ViewBindings.findChildViewById(rootView, id);
      if (jumpleft == null) {
        break missingId;
      }

      id = R.id.jumpright;
      ImageButton jumpright = ViewBindings.findChildViewById(rootView, id);
      if (jumpright == null) {
        break missingId;
      }

      id = R.id.playPauseButton;
      AppCompatImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.playandpause;
      ImageButton playandpause = ViewBindings.findChildViewById(rootView, id);
      if (playandpause == null) {
        break missingId;
      }

      id = R.id.playerLayer;
      ConstraintLayout playerLayer = ViewBindings.findChildViewById(rootView, id);
      if (playerLayer == null) {
        break missingId;
      }

      id = R.id.playerLayerProgressBar;
      ProgressBar playerLayerProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (playerLayerProgressBar == null) {
        break missingId;
      }

      id = R.id.seekbar;
      SeekBar seekbar = ViewBindings.findChildViewById(rootView, id);
      if (seekbar == null) {
        break missingId;
      }

      id = R.id.speed;
      Button speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.start;
      TextView start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      id = R.id.subscribeButtonButton;
      Button subscribeButtonButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButtonButton == null) {
        break missingId;
      }

      id = R.id.subscribeButtonImageView;
      ImageView subscribeButtonImageView = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButtonImageView == null) {
        break missingId;
      }

      id = R.id.subscribeButtonSubtitle;
      TextView subscribeButtonSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButtonSubtitle == null) {
        break missingId;
      }

      id = R.id.subscribeButtonTitle;
      TextView subscribeButtonTitle = ViewBindings.findChildViewById(rootView, id);
      if (subscribeButtonTitle == null) {
        break missingId;
      }

      id = R.id.subscribedButton;
      FrameLayout subscribedButton = ViewBindings.findChildViewById(rootView, id);
      if (subscribedButton == null) {
        break missingId;
      }

      id = R.id.track_author;
      TextView trackAuthor = ViewBindings.findChildViewById(rootView, id);
      if (trackAuthor == null) {
        break missingId;
      }

      id = R.id.track_selector_button;
      AppCompatImageButton trackSelectorButton = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectorButton == null) {
        break missingId;
      }

      id = R.id.track_title;
      TextView trackTitle = ViewBindings.findChildViewById(rootView, id);
      if (trackTitle == null) {
        break missingId;
      }

      // Last lookup in the chain. If the layout has every other view but lacks this one, the 25
      // earlier checks pass, the break leaves id set to R.id.view_pager, and the message ends in
      // "id/view_pager".
      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a ConstraintLayout; none of the
      // child lookups check the root's own type.
      return new PageFragmentBinding((ConstraintLayout) rootView, authorSelectorLayer,
          authorSelectorListView, downloadProgress, downloadbutton, end, fullPlayerAuthor,
          fullPlayerLayer, fullPlayerTrackTitle, jumpleft, jumpright, playPauseButton, playandpause,
          playerLayer, playerLayerProgressBar, seekbar, speed, start, subscribeButtonButton,
          subscribeButtonImageView, subscribeButtonSubtitle, subscribeButtonTitle, subscribedButton,
          trackAuthor, trackSelectorButton, trackTitle, viewPager);
    }
    // Turns the numeric id into its resource name in package:type/entry form, for example
    // "org.fenvotra.dailystudy:id/seekbar", so the message names the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, even if several are absent from the
    // layout.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
