/*
 * Binds the settings screen layout to typed fields. An inflate overload inflates the layout and
 * passes its root to bind, or a caller passes an existing root straight to bind. bind looks up
 * each child by id under the ScrollView root, in a fixed order. It either constructs the binding
 * with all of them or throws, naming the first one it could not find. The fields are final and set
 * once, so the binding reflects the tree as it was at bind time.
 */
package com.drabevik.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabevik.tv.R;

/**
 * Instances come only from bind through the private constructor. Implementing ViewBinding lets
 * shared code obtain the root through getRoot().
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The ScrollView at the top of the layout; no public field holds the root, so getRoot() is the
   * only way to reach it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Uses the AndroidX GridLayout, not android.widget.GridLayout. The layout must declare the same
   * class or the lookup in bind fails with ClassCastException.
   */
  @NonNull
  public final GridLayout actionsGrid;

  @NonNull
  public final TextView actionsLabel;

  @NonNull
  public final FrameLayout btnAutoStart;

  @NonNull
  public final TextView btnAutoStartState;

  @NonNull
  public final FrameLayout btnConnectionProfile;

  @NonNull
  public final FrameLayout btnMaxQuality;

  @NonNull
  public final FrameLayout btnPairDevice;

  @NonNull
  public final FrameLayout btnRefresh;

  @NonNull
  public final FrameLayout btnSignOut;

  @NonNull
  public final FrameLayout btnSpeedTest;

  @NonNull
  public final FrameLayout btnSupport;

  @NonNull
  public final FrameLayout btnTextSize;

  @NonNull
  public final FrameLayout btnUpdate;

  @NonNull
  public final LinearLayout cardAccount;

  @NonNull
  public final LinearLayout cardDevice;

  @NonNull
  public final LinearLayout headerBlock;

  @NonNull
  public final TextView headerSubtitle;

  @NonNull
  public final TextView headerTitle;

  @NonNull
  public final TextView infoConnection;

  @NonNull
  public final TextView infoCustomer;

  @NonNull
  public final TextView infoDevice;

  @NonNull
  public final TextView infoExpiry;

  @NonNull
  public final TextView infoPanel;

  @NonNull
  public final TextView infoProvider;

  @NonNull
  public final TextView infoServer;

  @NonNull
  public final TextView infoVersion;

  /**
   * Plain assignment of views that bind has already checked. Parameter order must match the
   * argument order in bind. Many parameters are TextView or FrameLayout, so the compiler catches
   * only some swaps.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull GridLayout actionsGrid,
      @NonNull TextView actionsLabel, @NonNull FrameLayout btnAutoStart,
      @NonNull TextView btnAutoStartState, @NonNull FrameLayout btnConnectionProfile,
      @NonNull FrameLayout btnMaxQuality, @NonNull FrameLayout btnPairDevice,
      @NonNull FrameLayout btnRefresh, @NonNull FrameLayout btnSignOut,
      @NonNull FrameLayout btnSpeedTest, @NonNull FrameLayout btnSupport,
      @NonNull FrameLayout btnTextSize, @NonNull FrameLayout btnUpdate,
      @NonNull LinearLayout cardAccount, @NonNull LinearLayout cardDevice,
      @NonNull LinearLayout headerBlock, @NonNull TextView headerSubtitle,
      @NonNull TextView headerTitle, @NonNull TextView infoConnection,
      @NonNull TextView infoCustomer, @NonNull TextView infoDevice, @NonNull TextView infoExpiry,
      @NonNull TextView infoPanel, @NonNull TextView infoProvider, @NonNull TextView infoServer,
      @NonNull TextView infoVersion) {
    this.rootView = rootView;
    this.actionsGrid = actionsGrid;
    this.actionsLabel = actionsLabel;
    this.btnAutoStart = btnAutoStart;
    this.btnAutoStartState = btnAutoStartState;
    this.btnConnectionProfile = btnConnectionProfile;
    this.btnMaxQuality = btnMaxQuality;
    this.btnPairDevice = btnPairDevice;
    this.btnRefresh = btnRefresh;
    this.btnSignOut = btnSignOut;
    this.btnSpeedTest = btnSpeedTest;
    this.btnSupport = btnSupport;
    this.btnTextSize = btnTextSize;
    this.btnUpdate = btnUpdate;
    this.cardAccount = cardAccount;
    this.cardDevice = cardDevice;
    this.headerBlock = headerBlock;
    this.headerSubtitle = headerSubtitle;
    this.headerTitle = headerTitle;
    this.infoConnection = infoConnection;
    this.infoCustomer = infoCustomer;
    this.infoDevice = infoDevice;
    this.infoExpiry = infoExpiry;
    this.infoPanel = infoPanel;
    this.infoProvider = infoProvider;
    this.infoServer = infoServer;
    this.infoVersion = infoVersion;
  }

  /**
   * Narrowed to ScrollView so callers can use ScrollView methods on the root without a cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Overload with no parent and no attaching; the root's layout_ attributes are then ignored by
   * the inflater.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because addView is called on it directly.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout root rather than the parent, and bind
    // depends on receiving that root.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // Attaching here instead of through the inflater gives the same end result while keeping root
    // pointing at the layout root.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be this layout's ScrollView root or the cast at construction throws
   * ClassCastException. Every child is required, so a layout that lacks any of them cannot be
   * bound.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A failed lookup breaks out of this block and falls through to the throw, while success
    // returns from inside it. If several ids are missing, only the first one in this order is
    // reported.
    missingId: {
      // Setting id before the lookup keeps the last attempted id available after the break, which
      // is how the error names the missing view.
      id = R.id.actionsGrid;
      // Returns null when no descendant of rootView has this id; rootView itself is not searched.
      GridLayout actionsGrid = ViewBindings.findChildViewById(rootView, id);
      if (actionsGrid == null) {
        break missingId;
      }

      id = R.id.actionsLabel;
      TextView actionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (actionsLabel == null) {
        break missingId;
      }

      id = R.id.btnAutoStart;
      FrameLayout btnAutoStart = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoStart == null) {
        break missingId;
      }

      // Looked up from rootView like the others, not from within btnAutoStart, so it is found
      // wherever it sits in the tree.
      id = R.id.btnAutoStartState;
      TextView btnAutoStartState = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoStartState == null) {
        break missingId;
      }

      id = R.id.btnConnectionProfile;
      FrameLayout btnConnectionProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnConnectionProfile == null) {
        break missingId;
      }

      id = R.id.btnMaxQuality;
      FrameLayout btnMaxQuality = ViewBindings.findChildViewById(rootView, id);
      if (btnMaxQuality == null) {
        break missingId;
      }

      id = R.id.btnPairDevice;
      FrameLayout btnPairDevice = ViewBindings.findChildViewById(rootView, id);
      if (btnPairDevice == null) {
        break missingId;
      }

      id = R.id.btnRefresh;
      FrameLayout btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.btnSignOut;
      FrameLayout btnSignOut = ViewBindings.findChildViewById(rootView, id);
      if (btnSignOut == null) {
        break missingId;
      }

      id = R.id.btnSpeedTest;
      FrameLayout btnSpeedTest = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeedTest == null) {
        break missingId;
      }

      id = R.id.btnSupport;
      FrameLayout btnSupport = ViewBindings.findChildViewById(rootView, id);
      if (btnSupport == null) {
        break missingId;
      }

      id = R.id.btnTextSize;
      FrameLayout btnTextSize = ViewBindings.findChildViewById(rootView, id);
      if (btnTextSize == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      FrameLayout btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.cardAccount;
      LinearLayout cardAccount = ViewBindings.findChildViewById(rootView, id);
      if (cardAccount == null) {
        break missingId;
      }

      id = R.id.cardDevice;
      LinearLayout cardDevice = ViewBindings.findChildViewById(rootView, id);
      if (cardDevice == null) {
        break missingId;
      }

      id = R.id.headerBlock;
      LinearLayout headerBlock = ViewBindings.findChildViewById(rootView, id);
      if (headerBlock == null) {
        break missingId;
      }

      id = R.id.headerSubtitle;
      TextView headerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (headerSubtitle == null) {
        break missingId;
      }

      id = R.id.headerTitle;
      TextView headerTitle = ViewBindings.findChildViewById(rootView, id);
      if (headerTitle == null) {
        break missingId;
      }

      id = R.id.infoConnection;
      TextView infoConnection = ViewBindings.findChildViewById(rootView, id);
      if (infoConnection == null) {
        break missingId;
      }

      id = R.id.infoCustomer;
      TextView infoCustomer = ViewBindings.findChildViewById(rootView, id);
      if (infoCustomer == null) {
        break missingId;
      }

      id = R.id.infoDevice;
      TextView infoDevice = ViewBindings.findChildViewById(rootView, id);
      if (infoDevice == null) {
        break missingId;
      }

      id = R.id.infoExpiry;
      TextView infoExpiry = ViewBindings.findChildViewById(rootView, id);
      if (infoExpiry == null) {
        break missingId;
      }

      id = R.id.infoPanel;
      TextView infoPanel = ViewBindings.findChildViewById(rootView, id);
      if (infoPanel == null) {
        break missingId;
      }

      id = R.id.infoProvider;
      TextView infoProvider = ViewBindings.findChildViewById(rootView, id);
      if (infoProvider == null) {
        break missingId;
      }

      id = R.id.infoServer;
      TextView infoServer = ViewBindings.findChildViewById(rootView, id);
      if (infoServer == null) {
        break missingId;
      }

      id = R.id.infoVersion;
      TextView infoVersion = ViewBindings.findChildViewById(rootView, id);
      if (infoVersion == null) {
        break missingId;
      }

      // Only reached after all lookups return non-null, so every field of the new binding
      // satisfies its @NonNull annotation. The root cast happens here, after the lookups.
      return new ActivitySettingsBinding((ScrollView) rootView, actionsGrid, actionsLabel,
          btnAutoStart, btnAutoStartState, btnConnectionProfile, btnMaxQuality, btnPairDevice,
          btnRefresh, btnSignOut, btnSpeedTest, btnSupport, btnTextSize, btnUpdate, cardAccount,
          cardDevice, headerBlock, headerSubtitle, headerTitle, infoConnection, infoCustomer,
          infoDevice, infoExpiry, infoPanel, infoProvider, infoServer, infoVersion);
    }
    // Turns the failing id into its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown with the view's name, so callers see the failure at bind time rather than on first
    // use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
