/*
 * Binds the item_content layout, a LinearLayout root holding one image view and two text views, to
 * public fields. The short inflate delegates to the three-argument inflate, which inflates and
 * optionally attaches before handing the root to bind. bind resolves contentIcon, contentMeta and
 * contentTitle in that order and either returns a filled instance or throws.
 */
package com.drabevik.tv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.drabevik.tv.R;

public final class ItemContentBinding implements ViewBinding {
    public final ImageView contentIcon;

    public final TextView contentMeta;

    public final TextView contentTitle;

    private final LinearLayout rootView;

    private ItemContentBinding(
            final LinearLayout rootView, final ImageView contentIcon,
            final TextView contentMeta, final TextView contentTitle
    ) {
        this.rootView = rootView;this.contentIcon = contentIcon;
        this.contentMeta = contentMeta;this.contentTitle = contentTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemContentBinding inflate(@NonNull final LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemContentBinding inflate(
            @NonNull final LayoutInflater inflater, @Nullable final ViewGroup parent,
            final boolean attachToParent) {
        // attachToParent is not passed to the inflater. Attachment happens by addView just after,
        // and parent must be non-null whenever attachToParent is true.
        final View root = inflater.inflate(R.layout.item_content, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemContentBinding bind(@NonNull final View rootView) {
        int id;
        missingId:
        {
            id = R.id.contentIcon;
            final ImageView contentIcon = ViewBindings.findChildViewById(rootView, id);
            if (contentIcon != null) {
                id = R.id.contentMeta;
                final TextView contentMeta = ViewBindings.findChildViewById(rootView, id);
                if (contentMeta != null) {
                    id = R.id.contentTitle;
                    final TextView contentTitle = ViewBindings.findChildViewById(rootView, id);
                    if (contentTitle != null) {
                        // Reached only when all three lookups succeeded. The cast fails with
                        // ClassCastException if the root is not a LinearLayout.
                        return new ItemContentBinding((LinearLayout) rootView, contentIcon,
                                contentMeta, contentTitle);
                    }
                }
            }
        }
        // Here id still holds the id of the lookup that returned null, so the message names that
        // view. getResourceName turns the numeric id into its package:type/name form.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
