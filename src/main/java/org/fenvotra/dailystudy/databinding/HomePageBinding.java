/*
 * Gives typed access to the views of the home_page layout, so callers read fields instead of
 * looking up ids again. Either inflate overload builds the layout and passes its root to bind.
 * bind finds the eight required children in a fixed order and throws on the first one absent. The
 * constructor is private, so bind is the only way to get an instance, and getRoot returns the
 * LinearLayout that must sit at the top of the layout.
 */
package org.fenvotra.dailystudy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import org.fenvotra.dailystudy.R;

public final class HomePageBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed through getRoot as ViewBinding requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CardView adCard;

  @NonNull
  public final AppCompatImageView adImage;

  @NonNull
  public final TextView adText;

  @NonNull
  public final TextView dayOfWeek;

  @NonNull
  public final RecyclerView itemList;

  @NonNull
  public final TextView jewishCivilDate;

  @NonNull
  public final TextView sponsor;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshHome;

  private HomePageBinding(@NonNull LinearLayout rootView, @NonNull CardView adCard,
      @NonNull AppCompatImageView adImage, @NonNull TextView adText,
      @NonNull TextView dayOfWeek, @NonNull RecyclerView itemList,
      @NonNull TextView jewishCivilDate, @NonNull TextView sponsor,
      @NonNull SwipeRefreshLayout swipeRefreshHome) {
    this.rootView = rootView;
    this.adCard = adCard;
    this.adImage = adImage;
    this.adText = adText;
    this.dayOfWeek = dayOfWeek;
    this.itemList = itemList;
    this.jewishCivilDate = jewishCivilDate;
    this.sponsor = sponsor;
    this.swipeRefreshHome = swipeRefreshHome;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params that suit it. Attaching
    // happens in the explicit addView below, which needs a non-null parent whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.home_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePageBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a failed lookup can report its name.
    int id;
    // Each failed lookup breaks out of this labelled block with id still naming that view, and the
    // method returns from inside the block only when all eight views are found. For example, if
    // adCard and adImage exist but adText does not, the checks stop there and the message names
    // the adText entry.
    missingId: {
      id = R.id.adCard;
      CardView adCard = ViewBindings.findChildViewById(rootView, id);
      if (adCard == null) {
        break missingId;
      }

      id = R.id.adImage;
      AppCompatImageView adImage = ViewBindings.findChildViewById(rootView, id);
      if (adImage == null) {
        break missingId;
      }

      id = R.id.adText;
      TextView adText = ViewBindings.findChildViewById(rootView, id);
      if (adText == null) {
        break missingId;
      }

      id = R.id.dayOfWeek;
      TextView dayOfWeek = ViewBindings.findChildViewById(rootView, id);
      if (dayOfWeek == null) {
        break missingId;
      }

      id = R.id.item_list;
      RecyclerView itemList = ViewBindings.findChildViewById(rootView, id);
      if (itemList == null) {
        break missingId;
      }

      id = R.id.jewishCivilDate;
      TextView jewishCivilDate = ViewBindings.findChildViewById(rootView, id);
      if (jewishCivilDate == null) {
        break missingId;
      }

      id = R.id.sponsor;
      TextView sponsor = ViewBindings.findChildViewById(rootView, id);
      if (sponsor == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_home;
      SwipeRefreshLayout swipeRefreshHome = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshHome == null) {
        break missingId;
      }

      // The cast requires the layout's top view to be a LinearLayout; any other type throws
      // ClassCastException here.
      return new HomePageBinding((LinearLayout) rootView, adCard, adImage, adText, dayOfWeek,
          itemList, jewishCivilDate, sponsor, swipeRefreshHome);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
