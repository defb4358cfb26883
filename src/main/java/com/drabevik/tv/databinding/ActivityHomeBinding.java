/*
 * Binds the six views of the home layout that code reads or clicks: three header texts, the tile
 * row, the expiry line and the notification container. inflate creates activity_home without
 * attaching it, optionally adds it to the given parent, then hands the root to bind. bind looks
 * the views up by id one at a time and returns a holder with all six. Otherwise it throws a
 * NullPointerException carrying the resource name of the first view it cannot find, and any view
 * after that one goes unchecked.
 */
package com.drabevik.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabevik.tv.R;

/**
 * View binding for activity_home: the header buttons, the tile row, the expiry line and the notification area.
 */
public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView expiryText;

  @NonNull
  public final TextView headerPlayerId;

  @NonNull
  public final TextView headerRefresh;

  @NonNull
  public final TextView headerSettings;

  /**
   * HomeActivityTest reads its child count as the number of notifications on screen.
   */
  @NonNull
  public final LinearLayout notifContainer;

  /**
   * Holds the Home tiles in order; HomeActivityTest expects three children and clicks them by
   * index.
   */
  @NonNull
  public final LinearLayout tilesGrid;

  private ActivityHomeBinding(@NonNull LinearLayout rootView, @NonNull TextView expiryText, @NonNull TextView headerPlayerId, @NonNull TextView headerRefresh, @NonNull TextView headerSettings, @NonNull LinearLayout notifContainer, @NonNull LinearLayout tilesGrid) {
    this.rootView = rootView;
    this.expiryText = expiryText;
    this.headerPlayerId = headerPlayerId;
    this.headerRefresh = headerRefresh;
    this.headerSettings = headerSettings;
    this.notifContainer = notifContainer;
    this.tilesGrid = tilesGrid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attaching, the layout comes back detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.expiryText;
      TextView expiryText = ViewBindings.findChildViewById(rootView, id);
      if (expiryText == null) {
        break missingId;
      }

      id = R.id.headerPlayerId;
      TextView headerPlayerId = ViewBindings.findChildViewById(rootView, id);
      if (headerPlayerId == null) {
        break missingId;
      }

      id = R.id.headerRefresh;
      TextView headerRefresh = ViewBindings.findChildViewById(rootView, id);
      if (headerRefresh == null) {
        break missingId;
      }

      id = R.id.headerSettings;
      TextView headerSettings = ViewBindings.findChildViewById(rootView, id);
      if (headerSettings == null) {
        break missingId;
      }

      id = R.id.notifContainer;
      LinearLayout notifContainer = ViewBindings.findChildViewById(rootView, id);
      if (notifContainer == null) {
        break missingId;
      }

      id = R.id.tilesGrid;
      LinearLayout tilesGrid = ViewBindings.findChildViewById(rootView, id);
      if (tilesGrid == null) {
        break missingId;
      }

      // The cast assumes the root passed in is a LinearLayout; any other view type throws a
      // ClassCastException here, after all lookups have passed.
      return new ActivityHomeBinding((LinearLayout) rootView, expiryText, headerPlayerId, headerRefresh, headerSettings, notifContainer, tilesGrid);
    }
    // getResourceName gives the package-qualified name of the id, which makes the crash message
    // readable where the raw integer would not be.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
