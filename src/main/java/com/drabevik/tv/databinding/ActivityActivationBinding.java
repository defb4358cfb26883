/*
 * Holds the views of the activation layout. Either inflate overload creates activity_activation
 * unattached, adds it to the parent only when asked, and passes the root to bind. bind looks up
 * each required child by id in a fixed order and builds the holder from them. At the first id that
 * finds no view, bind throws a NullPointerException naming that resource, so a layout edit that
 * drops or renames one of these five views fails as soon as the screen is created.
 */
package com.drabevik.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabevik.tv.R;

/**
 * View binding for activity_activation: the code field, its error line, the progress view and the two buttons.
 */
public final class ActivityActivationBinding implements ViewBinding {
  /**
   * Root of the inflated layout; bind casts the given view to LinearLayout, so the layout's top
   * element must be one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button activateBtn;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final TextView errorMsg;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final Button scanQrBtn;

  private ActivityActivationBinding(@NonNull LinearLayout rootView, @NonNull Button activateBtn, @NonNull EditText codeInput, @NonNull TextView errorMsg, @NonNull ProgressBar loading, @NonNull Button scanQrBtn) {
    this.rootView = rootView;
    this.activateBtn = activateBtn;
    this.codeInput = codeInput;
    this.errorMsg = errorMsg;
    this.loading = loading;
    this.scanQrBtn = scanQrBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityActivationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false makes the call return the layout's own root rather than the
    // parent, which is what bind needs; the add below attaches it instead.
    View root = inflater.inflate(R.layout.activity_activation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityActivationBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it still holds the id that was not found, and
    // the error below can name it.
    missingId: {
      id = R.id.activateBtn;
      Button activateBtn = ViewBindings.findChildViewById(rootView, id);
      if (activateBtn == null) {
        break missingId;
      }

      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.errorMsg;
      TextView errorMsg = ViewBindings.findChildViewById(rootView, id);
      if (errorMsg == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.scanQrBtn;
      Button scanQrBtn = ViewBindings.findChildViewById(rootView, id);
      if (scanQrBtn == null) {
        break missingId;
      }

      return new ActivityActivationBinding((LinearLayout) rootView, activateBtn, codeInput, errorMsg, loading, scanQrBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
