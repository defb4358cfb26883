/*
 * Wraps the view tree of the player screen layout so callers get typed, non-null fields instead of
 * repeated id lookups. Either inflate overload inflates the layout and hands its root to bind. A
 * caller that already has a root can call bind directly. bind resolves each child by id and passes
 * them all to the private constructor. If any expected child is absent, bind throws instead of
 * returning a partly filled binding. The fields are final and set once, so later changes to the
 * tree are not reflected in them.
 */
package com.drabevik.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabevik.tv.R;

/**
 * Implements ViewBinding so generic code can use getRoot() without knowing the concrete layout.
 * Instances come only from bind, since the constructor is private.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * The top-level FrameLayout of the layout; bind also stores this same object in the public
   * playerRoot field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView epgChannelName;

  @NonNull
  public final TextView epgClock;

  @NonNull
  public final TextView epgEnd;

  @NonNull
  public final TextView epgNext;

  @NonNull
  public final TextView epgNow;

  @NonNull
  public final LinearLayout epgOverlay;

  @NonNull
  public final TextView epgPercent;

  @NonNull
  public final ProgressBar epgProgress;

  @NonNull
  public final LinearLayout epgProgressRow;

  @NonNull
  public final TextView epgStart;

  @NonNull
  public final FrameLayout notifContainer;

  @NonNull
  public final TextView playPauseIndicator;

  /**
   * Not found by an id lookup: bind assigns the root view itself here, so playerRoot and getRoot()
   * always return the same object.
   */
  @NonNull
  public final FrameLayout playerRoot;

  @NonNull
  public final TextView playerStatus;

  /**
   * Media3 player surface found by id among the root's descendants; nothing in this class connects
   * a Player to it.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final LinearLayout topPicker;

  @NonNull
  public final TextView topPickerAudioNext;

  @NonNull
  public final TextView topPickerAudioPrev;

  @NonNull
  public final LinearLayout topPickerAudioRow;

  @NonNull
  public final TextView topPickerAudioValue;

  @NonNull
  public final TextView topPickerSubsNext;

  @NonNull
  public final TextView topPickerSubsPrev;

  @NonNull
  public final LinearLayout topPickerSubsRow;

  @NonNull
  public final TextView topPickerSubsValue;

  @NonNull
  public final TextView vodClock;

  @NonNull
  public final TextView vodDuration;

  @NonNull
  public final TextView vodHints;

  @NonNull
  public final LinearLayout vodOverlay;

  @NonNull
  public final TextView vodPercent;

  @NonNull
  public final TextView vodPlot;

  @NonNull
  public final TextView vodPosition;

  @NonNull
  public final ProgressBar vodProgress;

  @NonNull
  public final TextView vodTitle;

  /**
   * Stores views that bind has already resolved and checked for null. The positional parameter
   * list must stay in the exact order bind passes its arguments. Most parameters share the
   * TextView type, so a swap would still compile and silently bind the wrong view.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView epgChannelName,
      @NonNull TextView epgClock, @NonNull TextView epgEnd, @NonNull TextView epgNext,
      @NonNull TextView epgNow, @NonNull LinearLayout epgOverlay, @NonNull TextView epgPercent,
      @NonNull ProgressBar epgProgress, @NonNull LinearLayout epgProgressRow,
      @NonNull TextView epgStart, @NonNull FrameLayout notifContainer,
      @NonNull TextView playPauseIndicator, @NonNull FrameLayout playerRoot,
      @NonNull TextView playerStatus, @NonNull PlayerView playerView,
      @NonNull LinearLayout topPicker, @NonNull TextView topPickerAudioNext,
      @NonNull TextView topPickerAudioPrev, @NonNull LinearLayout topPickerAudioRow,
      @NonNull TextView topPickerAudioValue, @NonNull TextView topPickerSubsNext,
      @NonNull TextView topPickerSubsPrev, @NonNull LinearLayout topPickerSubsRow,
      @NonNull TextView topPickerSubsValue, @NonNull TextView vodClock,
      @NonNull TextView vodDuration, @NonNull TextView vodHints, @NonNull LinearLayout vodOverlay,
      @NonNull TextView vodPercent, @NonNull TextView vodPlot, @NonNull TextView vodPosition,
      @NonNull ProgressBar vodProgress, @NonNull TextView vodTitle) {
    this.rootView = rootView;
    this.epgChannelName = epgChannelName;
    this.epgClock = epgClock;
    this.epgEnd = epgEnd;
    this.epgNext = epgNext;
    this.epgNow = epgNow;
    this.epgOverlay = epgOverlay;
    this.epgPercent = epgPercent;
    this.epgProgress = epgProgress;
    this.epgProgressRow = epgProgressRow;
    this.epgStart = epgStart;
    this.notifContainer = notifContainer;
    this.playPauseIndicator = playPauseIndicator;
    this.playerRoot = playerRoot;
    this.playerStatus = playerStatus;
    this.playerView = playerView;
    this.topPicker = topPicker;
    this.topPickerAudioNext = topPickerAudioNext;
    this.topPickerAudioPrev = topPickerAudioPrev;
    this.topPickerAudioRow = topPickerAudioRow;
    this.topPickerAudioValue = topPickerAudioValue;
    this.topPickerSubsNext = topPickerSubsNext;
    this.topPickerSubsPrev = topPickerSubsPrev;
    this.topPickerSubsRow = topPickerSubsRow;
    this.topPickerSubsValue = topPickerSubsValue;
    this.vodClock = vodClock;
    this.vodDuration = vodDuration;
    this.vodHints = vodHints;
    this.vodOverlay = vodOverlay;
    this.vodPercent = vodPercent;
    this.vodPlot = vodPlot;
    this.vodPosition = vodPosition;
    this.vodProgress = vodProgress;
    this.vodTitle = vodTitle;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout so callers need no cast to use the root as
   * a FrameLayout.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attaching. LayoutInflater then has no parent to build layout
   * params from, so the root's layout_ attributes are ignored by this call.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false. With attachToParent true and a null
   * parent, the addView call below throws a NullPointerException.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the parent is used only to build layout params for the root.
    // LayoutInflater therefore returns the layout root rather than the parent, which is what bind
    // needs; attaching is done separately below.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves every required child by id under rootView and builds the binding. rootView must be
   * the FrameLayout root of this layout or the casts throw ClassCastException. It works the same
   * on a tree inflated here or one a caller already holds.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A missing view breaks out of this labelled block and skips the return, so control reaches
    // the throw after the block only on failure. Lookups run in a fixed order, so when several
    // views are missing only the first one in this sequence is reported.
    missingId: {
      // id is assigned before each lookup so that, after a failed lookup, it still holds the
      // missing id and the error message can name it.
      id = R.id.epgChannelName;
      // findChildViewById searches rootView's descendants, not rootView itself, and returns null
      // when no view has that id. The result is cast to the declared type, so a view of another
      // class under this id fails with ClassCastException rather than null.
      TextView epgChannelName = ViewBindings.findChildViewById(rootView, id);
      if (epgChannelName == null) {
        break missingId;
      }

      id = R.id.epgClock;
      TextView epgClock = ViewBindings.findChildViewById(rootView, id);
      if (epgClock == null) {
        break missingId;
      }

      id = R.id.epgEnd;
      TextView epgEnd = ViewBindings.findChildViewById(rootView, id);
      if (epgEnd == null) {
        break missingId;
      }

      id = R.id.epgNext;
      TextView epgNext = ViewBindings.findChildViewById(rootView, id);
      if (epgNext == null) {
        break missingId;
      }

      id = R.id.epgNow;
      TextView epgNow = ViewBindings.findChildViewById(rootView, id);
      if (epgNow == null) {
        break missingId;
      }

      id = R.id.epgOverlay;
      LinearLayout epgOverlay = ViewBindings.findChildViewById(rootView, id);
      if (epgOverlay == null) {
        break missingId;
      }

      id = R.id.epgPercent;
      TextView epgPercent = ViewBindings.findChildViewById(rootView, id);
      if (epgPercent == null) {
        break missingId;
      }

      id = R.id.epgProgress;
      ProgressBar epgProgress = ViewBindings.findChildViewById(rootView, id);
      if (epgProgress == null) {
        break missingId;
      }

      id = R.id.epgProgressRow;
      LinearLayout epgProgressRow = ViewBindings.findChildViewById(rootView, id);
      if (epgProgressRow == null) {
        break missingId;
      }

      id = R.id.epgStart;
      TextView epgStart = ViewBindings.findChildViewById(rootView, id);
      if (epgStart == null) {
        break missingId;
      }

      id = R.id.notifContainer;
      FrameLayout notifContainer = ViewBindings.findChildViewById(rootView, id);
      if (notifContainer == null) {
        break missingId;
      }

      id = R.id.playPauseIndicator;
      TextView playPauseIndicator = ViewBindings.findChildViewById(rootView, id);
      if (playPauseIndicator == null) {
        break missingId;
      }

      // Uses the root directly rather than searching, so this step cannot take the break path; a
      // root that is not a FrameLayout throws ClassCastException here instead.
      FrameLayout playerRoot = (FrameLayout) rootView;

      id = R.id.playerStatus;
      TextView playerStatus = ViewBindings.findChildViewById(rootView, id);
      if (playerStatus == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.topPicker;
      LinearLayout topPicker = ViewBindings.findChildViewById(rootView, id);
      if (topPicker == null) {
        break missingId;
      }

      id = R.id.topPickerAudioNext;
      TextView topPickerAudioNext = ViewBindings.findChildViewById(rootView, id);
      if (topPickerAudioNext == null) {
        break missingId;
      }

      id = R.id.topPickerAudioPrev;
      TextView topPickerAudioPrev = ViewBindings.findChildViewById(rootView, id);
      if (topPickerAudioPrev == null) {
        break missingId;
      }

      id = R.id.topPickerAudioRow;
      LinearLayout topPickerAudioRow = ViewBindings.findChildViewById(rootView, id);
      if (topPickerAudioRow == null) {
        break missingId;
      }

      id = R.id.topPickerAudioValue;
      TextView topPickerAudioValue = ViewBindings.findChildViewById(rootView, id);
      if (topPickerAudioValue == null) {
        break missingId;
      }

      id = R.id.topPickerSubsNext;
      TextView topPickerSubsNext = ViewBindings.findChildViewById(rootView, id);
      if (topPickerSubsNext == null) {
        break missingId;
      }

      id = R.id.topPickerSubsPrev;
      TextView topPickerSubsPrev = ViewBindings.findChildViewById(rootView, id);
      if (topPickerSubsPrev == null) {
        break missingId;
      }

      id = R.id.topPickerSubsRow;
      LinearLayout topPickerSubsRow = ViewBindings.findChildViewById(rootView, id);
      if (topPickerSubsRow == null) {
        break missingId;
      }

      id = R.id.topPickerSubsValue;
      TextView topPickerSubsValue = ViewBindings.findChildViewById(rootView, id);
      if (topPickerSubsValue == null) {
        break missingId;
      }

      id = R.id.vodClock;
      TextView vodClock = ViewBindings.findChildViewById(rootView, id);
      if (vodClock == null) {
        break missingId;
      }

      id = R.id.vodDuration;
      TextView vodDuration = ViewBindings.findChildViewById(rootView, id);
      if (vodDuration == null) {
        break missingId;
      }

      id = R.id.vodHints;
      TextView vodHints = ViewBindings.findChildViewById(rootView, id);
      if (vodHints == null) {
        break missingId;
      }

      id = R.id.vodOverlay;
      LinearLayout vodOverlay = ViewBindings.findChildViewById(rootView, id);
      if (vodOverlay == null) {
        break missingId;
      }

      id = R.id.vodPercent;
      TextView vodPercent = ViewBindings.findChildViewById(rootView, id);
      if (vodPercent == null) {
        break missingId;
      }

      id = R.id.vodPlot;
      TextView vodPlot = ViewBindings.findChildViewById(rootView, id);
      if (vodPlot == null) {
        break missingId;
      }

      id = R.id.vodPosition;
      TextView vodPosition = ViewBindings.findChildViewById(rootView, id);
      if (vodPosition == null) {
        break missingId;
      }

      id = R.id.vodProgress;
      ProgressBar vodProgress = ViewBindings.findChildViewById(rootView, id);
      if (vodProgress == null) {
        break missingId;
      }

      id = R.id.vodTitle;
      TextView vodTitle = ViewBindings.findChildViewById(rootView, id);
      if (vodTitle == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded, so all fields of the result are non-null as
      // their @NonNull annotations promise.
      return new ActivityPlayerBinding((FrameLayout) rootView, epgChannelName, epgClock, epgEnd,
          epgNext, epgNow, epgOverlay, epgPercent, epgProgress, epgProgressRow, epgStart,
          notifContainer, playPauseIndicator, playerRoot, playerStatus, playerView, topPicker,
          topPickerAudioNext, topPickerAudioPrev, topPickerAudioRow, topPickerAudioValue,
          topPickerSubsNext, topPickerSubsPrev, topPickerSubsRow, topPickerSubsValue, vodClock,
          vodDuration, vodHints, vodOverlay, vodPercent, vodPlot, vodPosition, vodProgress,
          vodTitle);
    }
    // Converts the numeric id left over from the failed step into its resource name, so the
    // exception names the view rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here, at bind time, surfaces a layout that lacks a required view before any field is
    // used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
