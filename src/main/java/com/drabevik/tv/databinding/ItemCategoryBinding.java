/*
 * Binds a layout whose root is itself a single TextView, exposing it both through getRoot() and as
 * catName. There are no child lookups, so bind fails only on a null or wrongly typed root.
 */
package com.drabevik.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.drabevik.tv.R;

public final class ItemCategoryBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView catName;

  private ItemCategoryBinding(@NonNull TextView rootView, @NonNull TextView catName) {
    this.rootView = rootView;
    this.catName = catName;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCategoryBinding bind(@NonNull View rootView) {
    // An explicit check, since there is no child lookup to catch a missing view; a null root fails
    // here with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // catName is the root itself, so it and getRoot() return the same TextView; a root of another
    // class throws ClassCastException.
    TextView catName = (TextView) rootView;

    return new ItemCategoryBinding((TextView) rootView, catName);
  }
}
